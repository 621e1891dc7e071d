/*
 * Chooses Play then New Game and checks that level 1 opens in the intro state 6, with the game
 * screen in front and the menu inactive, and that 5 then starts play in state 2 at speed 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void playNewGameShowsTheIntroThenFiveStarts() throws Exception {
        GameDriver.start();
        GameScreen game = GameDriver.game;
        GameDriver.choose("Play");
        GameDriver.choose("New Game");
        assertEquals(6, game.state);
        assertEquals(0, game.level);
        assertEquals("Level 1", GameDriver.field(game, "levelText"));
        assertSame(game, GameDriver.app.currentScreen);
        assertFalse(GameDriver.app.menuScreen.active);

        // "Loading" shows until the images are in, then "5 to continue"
        GameDriver.playIntro();
        assertEquals(2, game.state);
        assertEquals(1, GameDriver.player().speed);
    }
}
