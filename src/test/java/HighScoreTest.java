/*
 * Plays level 11 until it reaches state 54, the same end LoseTest waits for when time runs out. It
 * then leaves through Main Menu and checks that the GAME OVER form takes a name, stores it as the
 * first ScoreDatas record and shows it in the single-player high-score table.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HighScoreTest {
    @Test
    public void lostGameEntersTheTableThenSinglePlayerShowsIt() throws Exception {
        GameDriver.start();
        GameScreen game = GameDriver.game;
        GameDriver.loadLevel(10);
        GameDriver.waitForState(54, 15000);
        final int score = GameDriver.num("coinScore");
        assertTrue(score > 0);

        GameDriver.press(53);
        GameDriver.choose("Main Menu");
        Form form = GameDriver.form();
        assertEquals("GAME OVER", form.getTitle());
        assertEquals(2, form.size());
        GameDriver.ok("ANN");
        // The record holds name, level text and score, with level index 10 shown as lv11; record 2
        // is still an empty entry of two blank strings and a score of 0.
        assertEquals("ANN,lv11," + score, GameDriver.record("ScoreDatas", 1, "UUI"));
        assertEquals(",,0", GameDriver.record("ScoreDatas", 2, "UUI"));
        assertSame(GameDriver.app.gameCanvas, GameDriver.display().getCurrent());
        assertSame(GameDriver.app.menuScreen, GameDriver.app.currentScreen);

        GameDriver.choose("High Score");
        GameDriver.choose("Single Player");
        assertEquals(51, game.state);
        String[][] table = (String[][]) GameDriver.field(game, "highScores");
        assertEquals("ANN", table[0][0]);
        assertEquals(String.valueOf(score), table[0][2]);
        GameDriver.press(56);
        assertEquals(1, GameDriver.num("selectedIndex"));
        GameDriver.press(50);
        assertEquals(0, GameDriver.num("selectedIndex"));
        GameDriver.press(53);
        assertEquals(10, game.state);
        assertEquals("High Score", GameDriver.app.menuScreen.currentMenu.title);
    }
}
