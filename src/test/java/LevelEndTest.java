/*
 * Finishes level 1 after two presses of 2 and checks the level-end state 50. The player stops, the
 * time left becomes a bonus added to the 550 points already scored, and the menu then offers only
 * Next, Save and Main Menu. Choosing Next without saving shows the Game Not Save message, and 6
 * goes on to the intro of level 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndTest {
    static GameScreen game;

    @Test
    public void levelCompleteThenNextWithoutSaving() throws Exception {
        GameDriver.start();
        game = GameDriver.game;
        GameDriver.newGame();
        GameDriver.press(50, 2);
        GameDriver.waitForState(50, 60000);
        assertEquals(0, GameDriver.player().speed);
        int bonus = GameDriver.num("levelBonus");
        // The bonus equals the time left when the level ends, so both the running score and the
        // total must be 550 plus that bonus.
        assertEquals(GameDriver.num("remainingTime"), bonus);
        assertTrue(bonus > 0);
        assertEquals(550 + bonus, GameDriver.num("coinScore"));
        assertEquals(550 + bonus, game.totalScore);

        GameDriver.press(53);
        assertEquals("Dribble", GameDriver.app.menuScreen.currentMenu.title);
        assertTrue(GameDriver.enabled("Next") && GameDriver.enabled("Save") && GameDriver.enabled("Main Menu"));
        assertFalse(GameDriver.enabled("Play") || GameDriver.enabled("Retry") || GameDriver.enabled("Continue") || GameDriver.enabled("Quit"));

        // The level end selects Save, so 5 at once opens the slots in save mode
        GameDriver.press(53);
        assertEquals("Load", GameDriver.app.menuScreen.currentMenu.title);
        assertEquals(2, GameDriver.num("saveChoice"));
        GameDriver.choose("Back");
        assertEquals("Dribble", GameDriver.app.menuScreen.currentMenu.title);

        GameDriver.choose("Next");
        assertEquals(53, game.state);
        assertEquals("Game Not Save", GameDriver.field(game, "messageTitle"));
        GameDriver.press(54);
        assertEquals(6, game.state);
        assertEquals(1, game.level);
        assertEquals("Level 2", GameDriver.field(game, "levelText"));
    }
}
