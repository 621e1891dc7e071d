/*
 * Loading level 2 from a slot leaves two levels in the Time Attack entry; 6 picks level 2 and 5
 * starts it. When the run ends in state 4, the time left is the score. The GAME END form stores it
 * under the name FAST in that level's time table, and the time-attack high-score view lists it for
 * that level.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class TimeAttackTest {
    @Test
    public void playAnUnlockedLevelAgainstTheClockAndSeeItsTimes() throws Exception {
        GameDriver.start();
        GameScreen game = GameDriver.game;
        // Starting level 2 unlocks it for time attack
        GameDriver.loadLevel(1);
        GameDriver.press(48);
        GameDriver.choose("Main Menu");

        GameDriver.choose("Play");
        GameDriver.choose("Time Attack");
        assertEquals("Time Attack", GameDriver.app.menuScreen.currentMenu.title);
        Event levels = GameDriver.selected();
        assertEquals(2, levels.frameCount);
        GameDriver.press(54);
        assertEquals("2", levels.labels[levels.frameIndex]);
        GameDriver.press(53);
        assertEquals(1, game.level);
        GameDriver.playIntro();
        GameDriver.press(50, 2);
        GameDriver.waitForState(4, 30000);
        long time = game.totalScore;
        assertEquals(GameDriver.num("remainingTime"), time);

        GameDriver.press(53);
        Form form = GameDriver.form();
        assertEquals("GAME END", form.getTitle());
        GameDriver.ok("FAST");
        // Times for level index 1 are kept in TimeScoreDatas1, each as a name, then the time.
        assertEquals("FAST," + time, GameDriver.record("TimeScoreDatas1", 1, "UI"));

        GameDriver.choose("High Score");
        GameDriver.choose("Time Attack");
        assertEquals(52, game.state);
        GameDriver.press(54);
        // 6 steps the view to level index 1, where the new time is first.
        assertEquals(1, GameDriver.num("selectedIndex"));
        String[][][] times = (String[][][]) GameDriver.field(game, "timeScores");
        assertEquals("FAST", times[1][0][0]);
        GameDriver.press(52);
        assertEquals(0, GameDriver.num("selectedIndex"));
        GameDriver.press(53);
        assertEquals("High Score", GameDriver.app.menuScreen.currentMenu.title);
    }
}
