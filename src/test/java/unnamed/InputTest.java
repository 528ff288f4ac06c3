/*
 * Drives key and pointer events through GameScreen's handlers and reads them back through the
 * input script calls and directly through Keys and TouchRegions. clear resets both before every
 * test. frame advances the input state between frames the way the game loop does, so a press or
 * release is only dropped once frame has run. The last test builds two scripts with ScriptWriter
 * to show that only the top script on the active stack sees a pressed key.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class InputTest {
	static GameScreen s;
	static ScriptHost h;

	/**
	 * Script calls as the ints run passes to SaveTest.run.
	 */
	static final int LAST = -1819965287, PRESSED = -1819965286, HELD = -1819965284, ENABLE = -1045834073,
			RESET = 2002429648, KEYS_ON = -2032088526, POINTER_ON = 275219180, ADD = 672219523,
			REMOVE = -2014179500, ACTIVE = -1499974880, TRIGGERED = -1499974878, DX = -1122668441,
			DY = -1122667480, X = 704152902, Y = 704153863, TOUCHING = -498610017, CLEAR = -1241136214,
			TOUCH_RESET = -971182378;

	static Value run(int hash, Object... a) throws Exception {
		return SaveTest.run(h, hash, a);
	}

	static boolean is(int hash, Object... a) throws Exception {
		return run(hash, a).isTrue();
	}

	/** Ends this frame and starts the next, as GameScreen.run does. */
	static void frame() {
		// The order follows GameScreen.run: the current frame is closed before the next frame's
		// key and touch state is computed.
		TouchRegions.endFrame();
		Keys.endFrame();
		Keys.update();
		TouchRegions.tick();
	}

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
		s = new GameScreen(new engine.GsMIDlet());
		h = new ScriptHost(s);
	}

	@Before
	public void clear() {
		Keys.reset();
		TouchRegions.clear();
		TouchRegions.reset();
	}

	@Test
	public void keyJobs() throws Exception {
		// Key code -5 reads back as FIRE; after its release and a frame it is no longer pressed.
		s.keyPressed(-5);
		assertEquals("FIRE", run(LAST).getString());
		assertTrue(is(PRESSED, "FIRE"));
		assertTrue(is(HELD, "FIRE", 2, 1));
		s.keyReleased(-5);
		frame();
		assertFalse(is(PRESSED, "FIRE"));
		run(RESET);
		assertEquals(Value._null, run(LAST).kind);
		s.keyPressed(-9);
		// Key code -9 gives no key: getPressedKey reads 0.
		assertEquals(0, Keys.getPressedKey());
		s.keyPressed('y');
		assertEquals("1", run(LAST).getString());
		s.keyPressed('*');
		assertEquals("*", run(LAST).getString());
		s.keyPressed('#');
		assertEquals("#", run(LAST).getString());
		// Disabling UP also hides '2' until '2' is enabled again; KEYS_ON false then hides every
		// key.
		run(ENABLE, "UP", false);
		s.keyPressed('2');
		assertFalse(is(PRESSED, "2"));
		run(ENABLE, "2", true);
		run(KEYS_ON, false);
		s.keyPressed('2');
		assertFalse(is(PRESSED, "2"));
		run(KEYS_ON, true);
		s.keyPressed('2');
		assertTrue(is(PRESSED, "2"));
	}

	@Test
	public void repeatAndLinks() {
		s.keyPressed(-1);
		assertTrue(Keys.isPressed(12));
		String r = "";
		for (int i = 0; i < 8; i++, Keys.update()) {
			r += Keys.isHeld(12, 3, 2) ? 1 : 0;
		}
		// isHeld(12, 3, 2) is true on the press, after three more updates, and then every second
		// update: 1, 0, 0, 0, 1, 0, 1, 0.
		assertEquals("10001010", r);
		s.keyReleased('2');
		frame();
		assertFalse(Keys.isPressed(1));
		s.keyPressed('5');
		s.keyReleased('5');
		// A press and release within one frame still counts as held until frame runs.
		assertTrue(Keys.isHeld(5, 3, 2));
		frame();
		assertFalse(Keys.isPressed(5));
	}

	@Test
	public void touchJobs() throws Exception {
		run(ADD, "b", 10, 20, 30, 40, 0);
		s.pointerPressed(15, 25);
		assertTrue(is(ACTIVE, "b"));
		// TRIGGERED answers true once per press; the second call returns false.
		assertTrue(is(TRIGGERED, "b", 5, 5));
		assertFalse(is(TRIGGERED, "b", 5, 5));
		assertEquals(15, run(X).getInt());
		assertEquals(25, run(Y).getInt());
		// DX and DY are taken from the region's corner: 15 - 10 = 5 and 25 - 20 = 5.
		assertEquals(5, run(DX, "b", false).getInt());
		assertEquals(5, run(DY, "b", false).getInt());
		assertTrue(is(TOUCHING));
		run(REMOVE, "b");
		assertFalse(is(ACTIVE, "b"));
		run(ADD, "c", 10, 20, 30, 40, 0);
		// A second ADD with the same label replaces the first, so a press at (15,25) misses "c"
		// while one at (105,25) hits it.
		run(ADD, "c", 100, 20, 30, 40, 0);
		run(TOUCH_RESET);
		frame();
		assertFalse(is(TOUCHING));
		s.pointerPressed(15, 25);
		assertFalse(is(ACTIVE, "c"));
		s.pointerReleased(15, 25);
		frame();
		frame();
		s.pointerPressed(105, 25);
		assertTrue(is(ACTIVE, "c"));
		run(CLEAR);
		assertFalse(is(ACTIVE, "c"));
		run(POINTER_ON, false);
		s.pointerReleased(15, 25);
		// With POINTER_ON false the release is ignored and the mode stays 1.
		assertEquals(1, TouchRegions.getMode());
		run(POINTER_ON, true);
	}

	@Test
	public void widgetsEqualByLabel() {
		Widget w = new Widget(null, "b", 10, 20, 30, 40, 0);
		java.util.Vector v = new java.util.Vector();
		v.addElement(w);
		assertTrue(v.contains(w));
		// Widgets are equal by label alone, and a plain String with that label counts as equal
		// too.
		assertTrue(w.equals(new Widget(null, "b", 0, 0, 1, 1, 0)));
		assertTrue(w.equals("b"));
	}

	@Test
	public void edgesAndRelease() throws Exception {
		run(ADD, "b", 10, 20, 30, 40, 0);
		// x 10, the region's left edge, does not activate it; x 11 does.
		s.pointerPressed(10, 25);
		assertFalse(is(ACTIVE, "b"));
		s.pointerReleased(10, 25);
		frame();
		frame();
		s.pointerPressed(11, 25);
		s.pointerReleased(11, 25);
		assertTrue(is(ACTIVE, "b"));
		frame();
		// After the release the mode is 2 for one frame and 0 after the next.
		assertEquals(2, TouchRegions.getMode());
		assertFalse(is(ACTIVE, "b"));
		frame();
		assertEquals(0, TouchRegions.getMode());
	}

	@Test
	public void imageRegionAndPausedScript() {
		ScriptInstance si = ScriptInstance.create(h, 0, 0, 0, false);
		Value[] a = { new Value("i"), new Value(10), new Value(20), new Value(), new Value(6), new Value(8), new Value(0) };
		// The region's fourth argument is a Picture held in a Value.
		a[3].setObject(CachedImage.loadPicture("/q.png", 0, 0));
		h.invoke(si, ScriptWriter.hashed(672219524, 7), a);
		ScriptInstance p = ScriptInstance.create(h, 0, 0, 0, false);
		p.pause();
		TouchRegions.addRegion(p, "p", 10, 20, 30, 40, 0);
		s.pointerPressed(19, 29);
		assertTrue(TouchRegions.isRegionActive(si, "i"));
		// A region added for a paused script stays inactive even when pressed inside it.
		assertFalse(TouchRegions.isRegionActive(p, "p"));
	}

	/** Stores whether FIRE is pressed into the global g. */
	static ScriptWriter.Fn pressedInto(ScriptWriter.Fn f, String g) {
		return f.str(g).num(1).str("FIRE").call(ScriptWriter.hashed(PRESSED, 1), 0).op(8, -2);
	}

	@Test
	public void onlyTheTopScriptGetsInput() throws Exception {
		// Main starts Kid, which moves to the top of the active stack and waits; Main waits a frame.
		ScriptWriter.Fn main = new ScriptWriter.Fn("Main_0").str("Kid").call(ScriptWriter.hashed(-906673663, 1), 0)
				.op(9, 0).call(ScriptWriter.hashed(1252859529, 0), 0).op(9, 0);
		ScriptWriter.Fn kid = new ScriptWriter.Fn("Kid_0").call(ScriptWriter.hashed(-240364744, 0), 0).op(9, 0);
		ScriptWriter.install("/top.cs", pressedInto(main, "p").ret(),
				pressedInto(kid, "k").num(5).call(ScriptWriter.hashed(1252859530, 1), 0).op(9, 0).ret());
		// FIRE is pressed before either script runs, so both see the same key state.
		s.keyPressed(-5);
		ScriptInstance.create(h, 0, 0, 0, false).load("/top.cs");
		ScriptInstance.tickAll();
		ScriptInstance.tickAll();
		// Only Kid, on top of the stack, sees FIRE; Main's global p stays false.
		assertTrue(ScriptInstance.getGlobal("k").isTrue());
		assertFalse(ScriptInstance.getGlobal("p").isTrue());
	}
}
