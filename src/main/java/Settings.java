/*
 * Holds the music, vibration and effect switches and owns one looping MIDI Player. playMusic
 * leaves an already started player running; otherwise it closes the stopped one and builds a new
 * player from the named .mid resource and loops it forever. stop halts the player only while it is
 * in the STARTED state, and does nothing before a player exists.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Music and vibration settings
 */
public class Settings {
	private boolean muted = false;
	
	public Hashtable sounds = new Hashtable();
	
	public boolean musicEnabled = true;
	public boolean vibrationEnabled = true;
	public boolean effectsEnabled = false;

	private Player player;

	
	public void stop() {
		if (player == null) {
			return;
		}
		int state = player.getState();
		
		if (state == Player.STARTED) {
			try {
				player.stop();
			} 
			catch (MediaException e) {
			}
		}
	}
	

	public void playMusic(String file) {
		if (!musicEnabled) {
			return;
		}

		if (player != null) {
			int state = player.getState();
			
			if (state == Player.STARTED) {
				return;
			}
			player.close();
		}
		
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/").append(file).append(".mid").toString()), "audio/midi");
			player.realize();
			player.setLoopCount(-1);
			player.start();
		} 
		catch (IOException e) {
		}
		catch (MediaException e) {
		}
	}


	public void vibrate(int id, long duration) {
		if (!vibrationEnabled) {
			return;
		}
		
		// The long duration is cast to int for Display.vibrate, which takes milliseconds.
		MainApp.instance.display.vibrate((int )duration);
	}

}
