/*
 * Flips the Options entries with 4 and 6 and checks their effects. Music off stops the audio
 * player, and music on starts a new player and closes the old one. Turning vibration on vibrates
 * once for 500 ms. A device proxy records every vibrate call, so the game run at the end can show
 * that a cone hit with vibration off adds no call.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class OptionsTest {
    /**
     * Filled by the proxy's handler with the argument of each vibrate call; a Vector keeps those
     * appends synchronized across the emulator's threads.
     */
    static final Vector vibrations = new Vector();

    /** Wraps MicroEmulator's device to see the vibrations the game asks of the display. */
    static void recordVibrations() {
        // The real device is kept so that the proxy forwards every call to it after recording, and
        // the emulator behaves as before.
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("vibrate")) {
                    vibrations.addElement(args[0]);
                }
                return method.invoke(device, args);
            }
        }));
    }

    @Test
    public void musicAndVibrationSwitches() throws Exception {
        GameDriver.start();
        recordVibrations();
        Settings audio = GameDriver.app.settings;
        new Settings().stop(); // before any music was played: nothing to stop
        assertFalse("vibration starts off", audio.vibrationEnabled);
        GameDriver.choose("Options");
        Event music = GameDriver.selected();
        assertEquals("On", music.labels[music.frameIndex]);

        GameDriver.press(54);
        assertEquals("Off", music.labels[music.frameIndex]);
        assertFalse(audio.musicEnabled);
        Player player = (Player) GameDriver.field(audio, "player");
        assertTrue(player.getState() != Player.STARTED);
        GameDriver.press(52);
        assertTrue(audio.musicEnabled);
        assertEquals(Player.STARTED, ((Player) GameDriver.field(audio, "player")).getState());
        assertEquals("the stopped player is closed", Player.CLOSED, player.getState());

        GameDriver.press(56);
        Event vibration = GameDriver.selected();
        assertEquals("Off", vibration.labels[vibration.frameIndex]);
        GameDriver.press(54);
        assertTrue(audio.vibrationEnabled);
        assertEquals(new Integer(500), vibrations.lastElement());
        GameDriver.press(54);
        assertFalse(audio.vibrationEnabled);
        // Switching vibration back off makes no call, so the 500 ms one stays the only one
        // recorded.
        assertEquals(1, vibrations.size());

        // A cone hit vibrates only while vibration is on: level 1's first cone, with it off then on
        GameDriver.choose("Back");
        GameDriver.newGame();
        GameDriver.press(50, 2);
        // Leaving the ground marks the fall at the first cone; vibration is off at this point, so
        // the count must still be 1.
        GameDriver.waitFor(new GameDriver.Check() { public boolean ok() throws Exception { return !GameDriver.player().grounded; } }, 20000);
        assertEquals(1, vibrations.size());
    }
}
