/*
 * Plays audio through MMAPI Players built from resource streams, choosing the content type by file
 * extension. The music player is kept in music, and sound players in sounds keyed by channel, so
 * replacing either one closes the old player first. pause keeps the players and the state, stop
 * also clears the state, and release closes everything.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The phone's sound and vibration: one music and the sound effects by channel, played from the
 * suite's resources. The state is 1 while the music is meant to play, else 0. Where the phone
 * cannot mix (MixSE false), starting a player stops the others. A player that fails is logged.
 */
public final class Device {

	private static MIDlet midlet;
	static Player music;
	static HashTable sounds = new HashTable();
	private static int volume = 100;
	private static int state;

	public static void init(MIDlet m) {
		// vibrate uses this MIDlet's display, so init must run before vibrate.
		midlet = m;
	}

	public static void playMusic(String name, int loops) {
		stopMusic();
		music = play(name, loops);
		state = 1;
	}

	public static void playSound(String name, int channel) {
		stopSound(channel);
		Player p = play(name, 1);
		// A sound that failed to start is not stored, so its channel stays empty.
		if (p != null)
			sounds.put(new Integer(channel), p);
	}

	// loops is the MIDP loop count: -1 plays until stopped.
	private static Player play(String name, int loops) {
		// Pausing before creating leaves the new player the only one sounding. Paused players stay
		// stored and are not closed.
		if (!Settings.getBool("MixSE"))
			pause();
		try {
			Player p = Manager.createPlayer(Device.class.getResourceAsStream(name),
					name.endsWith(".mid") ? "audio/midi" : name.endsWith(".wav") ? "audio/x-wav"
							: name.endsWith(".amr") ? "audio/amr" : "audio/mpeg");
			// realize comes before setLoopCount and getControl, since MMAPI refuses controls on an
			// unrealized player.
			p.realize();
			p.setLoopCount(loops);
			setLevel(p);
			p.start();
			return p;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void setLevel(Player p) {
		// A phone without a VolumeControl plays at its own level.
		VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
		if (control != null)
			control.setLevel(volume);
	}

	public static void stopMusic() {
		if (music != null)
			music.close();
		music = null;
		state = 0;
	}

	public static void stopSound(int channel) {
		Player p = (Player) sounds.remove(new Integer(channel));
		if (p != null)
			p.close();
	}

	public static void stopAll() {
		stop();
		release();
	}

	public static void setVolume(int level) {
		volume = level;
		// Only the music takes the new level at once; sounds take it when next started.
		if (music != null)
			setLevel(music);
	}

	public static int getVolume() {
		return volume;
	}

	public static void vibrate(int ms) {
		Display.getDisplay(midlet).vibrate(ms);
	}

	// Stops every player where it is; the state is kept, so setState can start the music again.
	public static void pause() {
		try {
			if (music != null)
				music.stop();
			for (Enumeration e = sounds.elements(); e.hasMoreElements();)
				((Player) e.nextElement()).stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stop() {
		pause();
		state = 0;
	}

	// Closes and drops every player.
	public static void release() {
		for (Enumeration e = sounds.elements(); e.hasMoreElements();)
			((Player) e.nextElement()).close();
		sounds.clear();
		// stopMusic also sets the state back to 0.
		stopMusic();
	}

	public static int getState() {
		return state;
	}

	// A state equal to the current one changes nothing; 0 pauses, any other starts the music.
	public static void setState(int s) {
		if (s == state)
			return;
		state = s;
		if (s == 0) {
			pause();
			return;
		}
		try {
			// With no music player, the state still changes but nothing starts.
			if (music != null)
				music.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
