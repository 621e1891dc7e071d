/*
 * Checks through GameDriver that finishing level 13 ends the game: after key presses and a wait,
 * only Save and Main Menu are enabled, and leaving without saving shows the YOU WIN form and
 * stores a score record.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class WinTest {
    @Test
    public void finishingTheLastLevelLeadsToYouWin() throws Exception {
        GameDriver.start();
        GameScreen game = GameDriver.game;
        GameDriver.loadLevel(13);
        GameDriver.press(50, 2);
        GameDriver.waitForState(55, 40000);

        GameDriver.press(53);
        assertTrue(GameDriver.enabled("Save") && GameDriver.enabled("Main Menu"));
        assertFalse(GameDriver.enabled("Next") || GameDriver.enabled("Retry"));
        GameDriver.choose("Main Menu");
        assertEquals("Game Not Save", GameDriver.field(game, "messageTitle"));
        GameDriver.press(54);
        Form form = GameDriver.form();
        assertEquals("YOU WIN", form.getTitle());
        GameDriver.ok("WIN");
        // Record 1 of ScoreDatas must join WIN, lv14 and the total score with commas.
        assertEquals("WIN,lv14," + game.totalScore, GameDriver.record("ScoreDatas", 1, "UUI"));
    }
}
