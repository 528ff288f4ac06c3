/*
 * Boots the whole program through the headless MicroEmulator and reads what the scripts print from
 * a captured System.out. adapter.cs prints globals at each boot stage, copies testRotate and
 * testScale into Rotate and Scale, and points sceneScript at /t.cs; /t.cs prints load, scene and
 * tick and ends once global quit is set. The tests share one running program, so their order
 * matters: a and b watch it run, c ends it, and d and e build new screens and scenes afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import engine.GsMIDlet;
import unnamed.ScriptWriter.Fn;

/** The program as GsMIDlet starts it, with a test adapter.cs and scene script; in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	/**
	 * Collects everything the program prints; tests search it for whole lines.
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	static final PrintStream stdout = System.out;
	static GsMIDlet midlet;
	static GameScreen screen;

	static String h(int hash, int argc) {
		return ScriptWriter.hashed(hash, argc);
	}

	static Fn print(Fn f, String s) {
		return f.str(s).run(h(896593483, 1));
	}

	static Fn global(Fn f, String name) {
		// Pushes the global's value; the 176 at the start of the boot log comes from this.
		return f.str(name).num(1).op(6, -2);
	}

	@BeforeClass
	public static void start() throws Exception {
		// Main_0 prints ScreenW and sceneScript before config.cs has run, the first part of the
		// boot log checked in aBootLoadingAndScene.
		Fn main = global(global(new Fn("Main_0"), "ScreenW").run(h(896593483, 1)), "sceneScript").run(h(896593483, 1));
		// Copies testRotate and testScale into Rotate and Scale, so a test picks rotation or
		// doubling by setting those before it creates a GameScreen.
		global(global(main.str("Rotate").num(1), "testRotate").op(8, -2).str("Scale").num(1), "testScale").op(8, -2).ret();
		Fn after = global(new Fn("afterConfig_0"), "sceneScript").run(h(896593483, 1));
		// afterConfig_0 prints the configured scene script, then replaces it with /t.cs.
		ScriptWriter.install("/adapter.cs", main, ShippedScripts.set(after, "sceneScript", "/t.cs").ret(),
				print(new Fn("initResource_0"), "init").ret(), new Fn("beforeUpdate_0").ret(),
				print(new Fn("afterPaint_0"), "paint").ret());
		Fn scene = print(new Fn("Main_0"), "load").run(h(757325680, 0)).run(h(1647745739, 0));
		int loop = print(scene, "scene").here();
		// end marks the jump after the push of quit; it is patched below to skip the ending call
		// and ret, and cScriptEndsProgram sets quit to take that ending path.
		int end = global(print(scene, "tick"), "quit").here();
		scene.jump(15, 0).run(h(-210896415, 0)).ret();
		scene.patch(end, scene.here()).run(h(1252859529, 0)).jump(16, loop);
		ScriptWriter.install("/t.cs", scene);
		ScriptWriter.install("/b.cs", print(new Fn("Main_0"), "b").ret());
		Settings.remove("sceneScript"); // as other tests' boots may have left it
		System.setOut(new PrintStream(out, true));
		// Runs GsMIDlet in this process with the system class loader, so it shares Settings and
		// other statics with the test, and keeps records in memory.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "engine.GsMIDlet" });
		midlet = (GsMIDlet) MIDletBridge.getCurrentMIDlet();
		// The screen is private in GsMIDlet, so it is read by reflection.
		screen = (GameScreen) field(GsMIDlet.class, "screen", midlet);
	}

	@AfterClass
	public static void after() {
		System.setOut(stdout);
		// Deleting adapter.cs keeps later suites from booting with this adapter.
		new java.io.File(ScriptWriter.class.getResource("/adapter.cs").getFile()).delete();
	}

	static int count(String text, String line) {
		int n = 0;
		// Only exact whole lines count, so "tick" inside a longer line is not counted.
		for (String l : text.split("\n")) {
			n += l.equals(line) ? 1 : 0;
		}
		return n;
	}

	static String waitFor(String line) throws Exception {
		// The surrounding newlines match only a whole line, one with a newline both before and
		// after it.
		while (!out.toString().contains("\n" + line + "\n")) {
			Thread.sleep(10);
		}
		return out.toString();
	}

	@Test
	public void aBootLoadingAndScene() throws Exception {
		String log = waitFor("tick");
		// edition.cs ran before the adapter's Main_0, config.cs after it and before afterConfig_0
		assertTrue(log.contains("176\njsnull\n/scene.cs\ninit\n"));
		// endLoading returned after a second (20 frames) of loading; the last may print after it
		assertTrue(count(log.substring(log.indexOf("\nload\n"), log.indexOf("\nscene\n") + 1), "paint") >= 19);
		assertTrue(screen.getCurrentScene() instanceof Scene1);
		// a second startApp after pauseApp boots nothing
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		// The short sleep gives any second boot time to print init again.
		Thread.sleep(100);
		assertEquals(1, count(out.toString(), "init"));
	}

	@Test
	public void bHideShowsPauseUntilKey() throws Exception {
		screen.hideNotify();
		screen.showNotify();
		Thread.sleep(200);
		// After hide and show the pause screen holds the scene, so no tick may appear in the next
		// 300 ms.
		int ticks = count(out.toString(), "tick");
		Thread.sleep(300);
		assertEquals(ticks, count(out.toString(), "tick"));
		screen.keyPressed('5');
		Thread.sleep(200);
		screen.keyReleased('5');
		Thread.sleep(200);
		// The key dismisses the pause screen and ticks start again.
		assertTrue(count(out.toString(), "tick") > ticks);
	}

	@Test
	public void cScriptEndsProgram() throws Exception {
		Settings.setBool("quit", true);
		// Setting quit sends /t.cs into its ending call; the wait lasts until the emulator has
		// dropped this MIDlet.
		while (MIDletBridge.getCurrentMIDlet() == midlet) {
			Thread.sleep(10);
		}
		assertFalse(GameScreen.isRunning(screen));
	}

	static int pixel(GameScreen s, int x, int y) {
		// 400 x 460 is large enough for the doubled 352 x 440 frame.
		Image image = Image.createImage(400, 460);
		s.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void dRotatedAndDoubled() {
		Settings.setBool("testRotate", true);
		GameScreen rotated = new GameScreen(midlet);
		Settings.setBool("testRotate", false);
		Settings.setBool("testScale", true);
		GameScreen doubled = new GameScreen(new GsMIDlet() {
			public void paintOverlay(javax.microedition.lcdui.Graphics g) {
				g.setColor(0xff0000);
				g.fillRect(0, 0, 4, 4);
			}
		});
		Settings.setBool("testScale", false);
		// The loading screen fills ScreenW x ScreenH (176 x 220) with 0x000080
		assertEquals(0x000080, pixel(rotated, 10, 170));
		// Rotated, the frame is 220 wide and 176 tall, so y 170 lies inside it and y 200 below it.
		assertNotEquals(0x000080, pixel(rotated, 10, 200));
		// Doubled, it is 352 x 440, so 300, 400 is still inside.
		assertEquals(0x000080, pixel(doubled, 300, 400));
		// The overlay is drawn over the doubled copy, not into the buffer
		assertEquals(0xff0000, pixel(doubled, 1, 1));
		rotated.pointerPressed(100, 30);
		assertEquals(30, TouchRegions.getLastX());
		// A rotated press maps x to y and y to 176 - x: (100, 30) gives (30, 176 - 100 = 76).
		assertEquals(76, TouchRegions.getLastY());
		doubled.pointerPressed(108, 60);
		// A doubled press is halved: (108, 60) gives (54, 30).
		assertEquals(54, TouchRegions.getLastX());
		assertEquals(30, TouchRegions.getLastY());
	}

	static Object field(Class<?> c, String name, Object o) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static ScriptInstance script(ScriptHost host) throws Exception {
		// The script instance behind a host is private, so it is read by reflection.
		return (ScriptInstance) field(ScriptHost.class, "scene", host);
	}

	static void call(ScriptHost host, int hash, Object... args) {
		ScriptWriter.invoke(host, hash, args);
	}

	@Test
	public void eScenesFromScript() throws Exception {
		Settings.setText("sceneScript", "/b.cs");
		screen.startInitialScene();
		ScriptHost one = screen.getCurrentScene();
		TouchRegions.updateTouch(1, 1, true);
		call(one, 1745270073, "Scene_2", true); // switch, keeping Scene_1 paused
		// Switching scenes resets the touch mode set by updateTouch just before.
		assertEquals(0, TouchRegions.getMode());
		ScriptHost two = screen.getCurrentScene();
		call(two, 1745270073, "Scene_3", true);
		ScriptHost three = screen.getCurrentScene();
		assertTrue(two instanceof Scene2 && three instanceof Scene3 && script(one).isPaused() && script(two).isPaused());
		call(three, 350226482, true); // return to the last kept, keeping Scene_3 pending
		assertSame(two, screen.getCurrentScene());
		assertTrue(!script(two).isPaused() && script(three).isPaused());
		call(two, 350226482, false); // return, stopping Scene_2
		assertSame(one, screen.getCurrentScene());
		assertTrue(!script(one).isPaused() && !script(two).isAlive());
		call(one, 350226482, false); // nothing kept: nothing changes
		assertSame(one, screen.getCurrentScene());
		call(one, 1745270073, "Scene_3", true); // the pending Scene_3 is resumed
		assertSame(three, screen.getCurrentScene());
		assertFalse(script(three).isPaused());
		call(three, -1921341406); // clear the kept Scene_1
		assertTrue(!script(one).isAlive() && script(three).isAlive());
		call(three, 1745270073, "Scene_2", false); // switch, stopping Scene_3
		ScriptHost last = screen.getCurrentScene();
		assertTrue(last instanceof Scene2 && !script(three).isAlive());
		call(last, -1163155950); // restart from Scene_1
		ScriptHost first = screen.getCurrentScene();
		assertTrue(first instanceof Scene1 && first != one && !script(last).isAlive());
		ScriptInstance old = script(first);
		call(first, 1581741119, "/b.cs"); // play with this scene's sizes
		assertTrue(script(first) != old && !old.isAlive());
		// The one-argument call takes the current scene's sizes, which for this Scene1 are 16, 32
		// and 128.
		assertArrayEquals(new int[] { 16, 32, 128 }, script(first).getSizes());
		call(first, 1581741122, "/b.cs", 20, 40, 200);
		assertArrayEquals(new int[] { 20, 40, 200 }, script(first).getSizes());
		int runs = count(out.toString(), "b");
		// One tickAll makes the played /b.cs print b exactly once more.
		ScriptInstance.tickAll();
		assertEquals(runs + 1, count(out.toString(), "b"));
	}
}
