import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts MainApp in MicroEmulator without a window and presses keys the way a user does.
 * MicroEmulator keeps its state in statics, so each test class runs in a JVM of its own.
 */
public class GameDriver {
    public interface Check {
        boolean ok() throws Exception;
    }

    public static MainApp app;
    public static GameScreen game;

    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainApp"});
        waitFor(new Check() { public boolean ok() { return MainApp.instance != null && MainApp.instance.menuScreen.active; } }, 10000);
        app = MainApp.instance;
        game = (GameScreen) app.mainScreen;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    /** Presses and releases a key, with the time a thumb takes. */
    public static void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(150);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    public static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    public static Event selected() {
        Menu menu = app.menuScreen.currentMenu;
        return (Event) menu.entries.elementAt(menu.selectedIndex);
    }

    /** Whether the entry of that name on the current menu page is enabled. */
    public static boolean enabled(String name) {
        for (int i = 0; i < app.menuScreen.currentMenu.entries.size(); i++) {
            Event e = (Event) app.menuScreen.currentMenu.entries.elementAt(i);
            if (e.name.equals(name)) {
                return e.enabled;
            }
        }
        throw new AssertionError(name);
    }

    /** Moves down the current menu page to the entry of that name and presses 5 on it. */
    public static void choose(String name) throws Exception {
        for (int i = 0; i < 12 && !selected().name.equals(name); i++) {
            press(56);
        }
        if (!selected().name.equals(name)) {
            throw new AssertionError("no entry " + name + " on " + app.menuScreen.currentMenu.title);
        }
        press(53);
    }

    /** From the main menu: Play, New Game, then 5 on the level intro once it has loaded. */
    public static void newGame() throws Exception {
        choose("Play");
        choose("New Game");
        playIntro();
    }

    public static void playIntro() throws Exception {
        waitFor(new Check() { public boolean ok() throws Exception { return game.state == 6 && flag("imagesLoaded"); } }, 5000);
        press(53);
        waitFor(new Check() { public boolean ok() { return game.state == 2; } }, 2000);
    }

    public static void waitForState(final int state, long millis) throws Exception {
        waitFor(new Check() { public boolean ok() { return game.state == state; } }, millis);
    }

    public static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Writes a saved game into a slot of SaveData, as Save does, to start from a later level. */
    public static void saveSlot(int slot, int level) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(level);
        out.writeUTF("Level " + (level + 1));
        RecordStore store = RecordStore.openRecordStore("SaveData", true);
        store.setRecord(slot + 1, bytes.toByteArray(), 0, bytes.size());
    }

    /** Types a name into the shown Form's text field, if it has one, and presses its Ok command. */
    public static Form form() throws Exception {
        waitFor(new Check() { public boolean ok() { return display().getCurrent() instanceof Form; } }, 2000);
        return (Form) display().getCurrent();
    }

    public static void ok(String name) throws Exception {
        Form form = form();
        if (name != null) {
            ((TextField) form.get(1)).setString(name);
        }
        Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        commands.setAccessible(true);
        Command ok = (Command) ((Vector) commands.invoke(form, new Object[0])).elementAt(0);
        display().commandAction(ok, form);
        waitFor(new Check() { public boolean ok() { return display().getCurrent() == app.gameCanvas; } }, 2000);
    }

    /** Decodes one record of a store as DataInputStream fields: 'U' a UTF string, 'I' an int. */
    public static String record(String store, int id, String types) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore(store, false).getRecord(id)));
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < types.length(); i++) {
            out.append(i > 0 ? "," : "").append(types.charAt(i) == 'U' ? in.readUTF() : String.valueOf(in.readInt()));
        }
        return out.toString();
    }

    /** Starts a later level as a player does who saved it before: Load Game, then its slot. */
    public static void loadLevel(int level) throws Exception {
        saveSlot(0, level);
        choose("Load Game");
        choose("Level " + (level + 1));
        assertEquals(level, game.level);
        playIntro();
    }

    /** Reads a private field of the game, as the test cannot see it otherwise. */
    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static int num(String name) throws Exception {
        return ((Integer) field(game, name)).intValue();
    }

    public static boolean flag(String name) throws Exception {
        return ((Boolean) field(game, name)).booleanValue();
    }

    public static PlayerSprite player() throws Exception {
        return (PlayerSprite) field(game, "player");
    }
}
