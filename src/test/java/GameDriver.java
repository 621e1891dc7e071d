import java.lang.reflect.Field;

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

    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainApp"});
        waitFor(new Check() { public boolean ok() { return MainApp.instance != null && MainApp.instance.menuScreen.active; } }, 10000);
        app = MainApp.instance;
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

    public static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Reads a private field of the game, as the test cannot see it otherwise. */
    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
