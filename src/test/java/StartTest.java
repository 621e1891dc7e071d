import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenMenuAndKeys() throws Exception {
        long started = System.currentTimeMillis();
        GameDriver.start();
        MainApp app = GameDriver.app;
        assertTrue("the splash stays about two seconds", System.currentTimeMillis() - started >= 1900);
        assertEquals(10, app.mainScreen.state);
        assertEquals("Dribble", app.menuScreen.currentMenu.title);
        Player music = (Player) GameDriver.field(app.settings, "player");
        assertEquals(Player.STARTED, music.getState());

        // Play (entry 1) is selected; Continue (entry 0) is disabled before a game, so up skips it
        // and wraps to Quit, and down wraps back past it to Play
        assertEquals(1, app.menuScreen.currentMenu.selectedIndex);
        GameDriver.press(-1);
        assertEquals(10, app.menuScreen.currentMenu.selectedIndex);
        GameDriver.press(56);
        assertEquals(1, app.menuScreen.currentMenu.selectedIndex);

        GameDriver.press(53);
        assertEquals("Play", app.menuScreen.currentMenu.title);
        GameDriver.press(50);
        assertEquals("Back", ((Event) app.menuScreen.currentMenu.entries.elementAt(app.menuScreen.currentMenu.selectedIndex)).name);
        GameDriver.press(53);
        assertEquals("Dribble", app.menuScreen.currentMenu.title);

        // A bundle entry passed over by name is skipped whole, past what the stream has buffered
        File dir = new File(StartTest.class.getResource("StartTest.class").toURI()).getParentFile();
        byte[] png = Files.readAllBytes(new File(StartTest.class.getResource("/arrow.png").toURI()).toPath());
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "big.res")));
        out.writeInt(2);
        out.write(new byte[20]);
        out.writeInt(9000);
        out.write(new byte[9000]);
        out.write("arrow.png".getBytes());
        out.write(new byte[11]);
        out.writeInt(png.length);
        out.write(png);
        out.close();
        assertNotNull(AnimatedItem.loadResources(app, "big.res", "arrow.png").get("arrow.png"));
    }
}
