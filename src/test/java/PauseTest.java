import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void zeroPausesAndContinueResumesWithoutCountingThePause() throws Exception {
        GameDriver.start();
        GameScreen game = GameDriver.game;
        GameDriver.newGame();
        Thread.sleep(500);

        GameDriver.press(48);
        assertEquals(10, game.state);
        assertEquals("Dribble", GameDriver.app.menuScreen.currentMenu.title);
        assertTrue(GameDriver.enabled("Continue"));
        int time = GameDriver.num("remainingTime");
        int distance = GameDriver.num("remainingDistance");
        Thread.sleep(1500);
        assertEquals(time, GameDriver.num("remainingTime"));

        // The pause selects Continue, so 5 at once resumes; the time is read as play resumes,
        // while 5 is still held
        GameDriver.display().keyPressed(53);
        GameDriver.waitForState(2, 1000);
        assertTrue(GameDriver.num("remainingTime") >= time - 3);
        GameDriver.display().keyReleased(53);
        Thread.sleep(500);
        assertTrue(GameDriver.num("remainingDistance") < distance);

        // The MIDlet being hidden pauses too
        GameDriver.app.pauseApp();
        assertEquals(10, game.state);
        assertTrue(GameDriver.enabled("Continue"));

        // The platform resumes the MIDlet with startApp: the same screens go on, and Continue resumes
        int screens = GameDriver.app.screens.length;
        MIDletBridge.getMIDletAccess(GameDriver.app).startApp();
        assertEquals(screens, GameDriver.app.screens.length);
        assertSame(game, GameDriver.app.mainScreen);
        GameDriver.press(53);
        GameDriver.waitForState(2, 1000);
    }
}
