/*
 * Drives level 1 to its last curve and checks each pickup through the running coin score. A coin,
 * +time, stone, -time, powerup and speed shoes each add 100, and a cone fall costs 50. It also
 * checks steering by 4 per key, the speed keys, that the shield breaks a later cone without a
 * fall, and that the closing left curve pushes the player left.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class PlayTest {
    static GameScreen game;

    static void waitForScore(final int score) throws Exception {
        GameDriver.waitFor(new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.num("coinScore") == score; } }, 15000);
    }

    /** Whether a cone, whole or broken, is still among the level's objects. */
    static boolean coneLeft() throws Exception {
        // A copy is scanned because the game thread may change the objects Vector while this check
        // runs.
        Vector objects = (Vector) ((Vector) GameDriver.field(game, "objects")).clone();
        for (int i = 0; i < objects.size(); i++) {
            if (((Cell) objects.elementAt(i)).kind == 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void steeringSpeedItemsAndCurves() throws Exception {
        GameDriver.start();
        game = GameDriver.game;
        GameDriver.newGame();
        PlayerSprite player = GameDriver.player();

        GameDriver.press(52);
        assertEquals(4, GameDriver.num("steerOffset"));
        GameDriver.press(54);
        assertEquals(0, GameDriver.num("steerOffset"));
        GameDriver.press(50, 3);
        assertEquals(3, player.speed);
        GameDriver.press(56);
        assertEquals(2, player.speed);
        GameDriver.press(50);

        int time = GameDriver.num("remainingTime");
        Thread.sleep(500);
        assertTrue("the time bar runs down", GameDriver.num("remainingTime") < time);

        waitForScore(100); // coin
        time = GameDriver.num("remainingTime");
        waitForScore(200); // +time
        assertTrue(GameDriver.num("remainingTime") > time + 25);

        // After a cone hit the player is airborne, and on landing the speed is back to 1, so 2 is
        // pressed twice to regain pace.
        waitForScore(150); // cone: a fall that costs 50
        assertFalse(player.grounded);
        GameDriver.waitFor(new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.player().grounded; } }, 2000);
        assertEquals(1, player.speed);
        GameDriver.press(50, 2);

        waitForScore(250); // stone
        assertEquals(1, player.speed);
        time = GameDriver.num("remainingTime");
        waitForScore(350); // -time
        assertTrue(GameDriver.num("remainingTime") < time - 40);

        waitForScore(450); // powerup
        assertTrue(player.shielded);
        // Once the remaining distance drops below 195, that is 500 - 305, the player must still be
        // grounded and the score unchanged at 450.
        GameDriver.waitFor(new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.num("remainingDistance") < 500 - 305; } }, 15000);
        assertTrue("the shield breaks the cone", player.grounded);
        assertEquals(450, GameDriver.num("coinScore"));
        GameDriver.waitFor(new GameDriver.Check() { public boolean ok() throws Exception { return !coneLeft(); } }, 3000);

        waitForScore(550); // speed shoes
        assertEquals(6, player.speed);
        GameDriver.waitFor(new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.num("remainingDistance") < 140; } }, 15000);
        Thread.sleep(300);
        assertTrue("the left curve pushes the player", GameDriver.num("steerOffset") < 0);
    }
}
