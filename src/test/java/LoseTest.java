/*
 * Loads level 11 from a saved slot and lets its time run out with distance still to go. The end
 * menu must allow Retry but not Next or Save, and Retry restarts the same level with its full time
 * from LevelData.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LoseTest {
    @Test
    public void outOfTimeLosesAndRetryReplaysTheLevel() throws Exception {
        GameDriver.start();
        GameScreen game = GameDriver.game;
        GameDriver.loadLevel(10);

        // Level 11 is too long to finish at speed 1 within its time
        GameDriver.waitForState(54, 15000);
        assertTrue(GameDriver.num("remainingDistance") > 0);

        GameDriver.press(53);
        assertTrue(GameDriver.enabled("Retry") && GameDriver.enabled("Main Menu"));
        assertFalse(GameDriver.enabled("Next") || GameDriver.enabled("Save"));
        GameDriver.choose("Retry");
        assertEquals(6, game.state);
        assertEquals(10, game.level);
        assertEquals(LevelData.times[10], GameDriver.num("remainingTime"));
    }
}
