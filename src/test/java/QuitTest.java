/*
 * Selects Quit on the main menu and checks that 5 destroys the MIDlet: its list of open record
 * stores empties, its game timer refuses new tasks and the emulator drops its context.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void quitDestroysTheMidlet() throws Exception {
        GameDriver.start();
        assertFalse(GameDriver.app.recordStores.isEmpty());
        while (!GameDriver.selected().name.equals("Quit")) {
            GameDriver.press(56);
        }
        // the MIDlet is gone before the key comes up
        GameDriver.display().keyPressed(53);
        Thread.sleep(300);
        assertTrue(GameDriver.app.recordStores.isEmpty());
        try {
            // Timer.schedule throws IllegalStateException once the timer has been cancelled.
            GameDriver.app.gameTimer.schedule(new AnimationTask(), 10);
            fail("the game timer still runs");
        } catch (IllegalStateException e) {
        }
        assertNull(MIDletBridge.getMIDletContext(GameDriver.app));
    }
}
