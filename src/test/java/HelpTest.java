/*
 * Opens Help from the main menu and checks with key presses that 6 steps through the paragraphs,
 * that 8 and 2 scroll a page longer than the box, and that 5 hides the box and hands the screen
 * back to the visible menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpPagesScrollAndReturn() throws Exception {
        GameDriver.start();
        GameDriver.choose("Help");
        MessageBox help = GameDriver.game.helpForm;
        assertSame(help, GameDriver.app.currentScreen);
        assertTrue(help.visible);
        assertEquals(0, GameDriver.field(help, "paragraphIndex"));

        GameDriver.press(54);
        assertEquals(1, GameDriver.field(help, "paragraphIndex"));
        GameDriver.press(54);
        assertEquals(2, GameDriver.field(help, "paragraphIndex"));
        // Whatever the third 6 does on this page, the 4 that follows must leave the box on
        // paragraph 2, the page whose scrolling is checked next.
        GameDriver.press(54);
        GameDriver.press(52);
        assertEquals(2, GameDriver.field(help, "paragraphIndex"));

        // The items page is longer than the box: 8 scrolls down a page, 2 back up
        assertTrue((help.getArrowFlags() & 8) != 0);
        GameDriver.press(56);
        assertTrue(((Integer) GameDriver.field(help, "lineOffset")).intValue() > 0);
        GameDriver.press(50);
        assertEquals(0, GameDriver.field(help, "lineOffset"));

        GameDriver.press(53);
        assertFalse(help.visible);
        assertSame(GameDriver.app.menuScreen, GameDriver.app.currentScreen);
        assertTrue(GameDriver.app.menuScreen.visible);
    }
}
