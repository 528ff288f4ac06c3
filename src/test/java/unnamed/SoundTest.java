/*
 * Starts a real GameScreen thread on an empty scene script, then calls sound built-ins by hash
 * with that scene as host and checks the MIDI players kept in Device. start blocks until the loop
 * has made its first scene, because every call needs a host. The players and the MixSE setting are
 * static, so what one test leaves is seen by the next.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import engine.GsMIDlet;

/** Music, sound effects, volume and vibration through the script calls and GameScreen (MIDI players). */
public class SoundTest {

	static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		ScriptWriter.install("/snd.cs", new ScriptWriter.Fn("Main_0").ret());
		screen = new GameScreen(new GsMIDlet());
		Settings.setText("sceneScript", "/snd.cs");
		new Thread(screen).start();
		// Polls every 10 ms until the screen thread has a current scene to act as host.
		while (screen.getCurrentScene() == null) {
			Thread.sleep(10);
		}
	}

	@AfterClass
	public static void stop() {
		screen.stopLoop();
	}

	static Value call(int hash, Object... args) {
		return ScriptWriter.invoke(screen.getCurrentScene(), hash, args);
	}

	static Player sound(int channel) {
		// Sound players are keyed by channel number; a missing entry means that channel was
		// stopped.
		return (Player) Device.sounds.get(new Integer(channel));
	}

	@Test
	public void playLoopAndStopMusicAndSounds() throws Exception {
		Settings.setBool("MixSE", true);
		call(1878694585, "/snd.mid", -1); // play music, looping
		Player music = Device.music;
		assertEquals(Player.STARTED, music.getState());
		// The loop count is private to the player, so it is read by reflection; -1 is the endless
		// loop asked for.
		java.lang.reflect.Field loops = music.getClass().getDeclaredField("iLoopCount");
		loops.setAccessible(true);
		assertEquals(-1, loops.get(music));
		call(-1905666137, "/snd.mid", 2); // a sound on channel 2 mixes with the music
		Player two = sound(2);
		assertEquals(Player.STARTED, two.getState());
		assertEquals(Player.STARTED, music.getState());
		Settings.setBool("MixSE", false);
		call(-1905666137, "/snd.mid", 3); // without mixing, the others stop
		assertEquals(Player.STARTED, sound(3).getState());
		// PREFETCHED shows the others were stopped but not closed, unlike channel 2 below.
		assertEquals(Player.PREFETCHED, music.getState());
		assertEquals(Player.PREFETCHED, two.getState());
		call(1681701536, 2); // stop sound 2
		assertNull(sound(2));
		assertEquals(Player.CLOSED, two.getState());
		call(1601973143); // stop music
		assertNull(Device.music);
		assertEquals(0, Device.getState());
		call(1714749573); // stop all
		assertNull(sound(3));
	}

	@Test
	public void volumeAndVibrate() {
		call(1562633074, 40);
		assertEquals(40, call(208130497).getInt());
		call(119550670, 100);
	}

	@Test
	public void hiddenPausesAndPauseScreenResumes() throws Exception {
		call(1878694585, "/snd.mid", 1);
		Player music = Device.music;
		screen.hideNotify();
		assertEquals(Player.PREFETCHED, music.getState());
		screen.showNotify();
		screen.keyPressed('5');
		// The pause screen resumes the music from the screen thread, so this waits up to 3 seconds
		// (300 x 10 ms).
		for (int i = 0; i < 300 && music.getState() != Player.STARTED; i++) {
			Thread.sleep(10);
		}
		assertEquals(Player.STARTED, music.getState());
		screen.keyReleased('5');
		screen.beginLoading(); // loading stops and releases
		assertEquals(Player.CLOSED, music.getState());
		assertNull(Device.music);
	}
}
