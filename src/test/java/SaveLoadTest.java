/*
 * Checks that an empty slot shows a message box that 5 closes back to the Load page. After level
 * 1, Save must write level 0 and its title to the chosen slot and show Game Saved. Load Game then
 * lists the slot by that title and starts the saved level's intro.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void saveAfterALevelThenLoadIt() throws Exception {
        GameDriver.start();
        GameScreen game = GameDriver.game;

        // A slot never saved shows "Not Available"; 5 goes back to the menu
        GameDriver.choose("Load Game");
        GameDriver.choose("Slot 1");
        assertTrue(GameDriver.app.currentScreen instanceof MessageBox);
        assertTrue(GameDriver.app.currentScreen.visible);
        GameDriver.press(53);
        assertSame(GameDriver.app.menuScreen, GameDriver.app.currentScreen);
        assertEquals("Load", GameDriver.app.menuScreen.currentMenu.title);
        GameDriver.choose("Back");

        GameDriver.newGame();
        GameDriver.press(50, 2);
        GameDriver.waitForState(50, 60000);
        GameDriver.press(53);
        GameDriver.choose("Save");
        assertEquals("Load", GameDriver.app.menuScreen.currentMenu.title);
        GameDriver.choose("Slot 2");
        assertEquals(53, game.state);
        assertEquals("Game Saved", GameDriver.field(game, "messageTitle"));
        // The second slot is record 2 and holds the level index, then its name, which becomes the
        // slot's menu entry.
        assertEquals("0,Level 1", GameDriver.record("SaveData", 2, "IU"));
        GameDriver.press(53);
        assertEquals("Dribble", GameDriver.app.menuScreen.currentMenu.title);

        GameDriver.choose("Main Menu");
        GameDriver.choose("Load Game");
        GameDriver.choose("Level 1");
        assertEquals(6, game.state);
        assertEquals(0, game.level);
    }
}
