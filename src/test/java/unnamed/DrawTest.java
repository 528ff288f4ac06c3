/*
 * Checks that drawing jobs queued by script calls come out as the expected pixels. Each test
 * queues commands with run; render then replays DrawCommands onto a new 40x40 image, and px reads
 * a pixel back with its alpha masked off. clear runs before every test: it resets the queue and
 * the screen-size globals and sets palette entries 2 and 3 to red and blue, which most expected
 * colours depend on. png writes d.png at the class-path root so the loaders find it as /d.png.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The drawing jobs through ScriptHost.invoke and DrawCommands.render on MicroEmulator's Graphics. */
public class DrawTest {
	/**
	 * Script calls as the ints ScriptWriter.invoke takes; CUSTOM's first argument picks a further
	 * routine, shown in customDraws.
	 */
	static final int LINE = -618663940, ARC = 118998693, FARC = 2017901986, TRI = -1143648826, FILL = -299064051,
			RECT = -131296515, COLOR = -1149837685, PAL = 867433675, CLR = -371755117, RGB = -371755115,
			ALPHA = 1100481719, CLIP = 123695623, FULL = -1042738811, LAYER = 412644619, GETL = -2050879850,
			SHOW = -2110871157, FLUSH = -410738487, TBEGIN = 1757908724, TSTYLE = 727202108, TEND = -175776350,
			FONT = -1547797377, STR = 968341738, NUM = 1581860387, TM = 1189648669, TMSTART = 176865300,
			TMRUN = 1744591371, TMLINES = 260900758, TMDRAW = 1475611894, CUSTOM = -44017969, LOADB = 1127706988,
			LOADS = 1127720442, LOADP = 1127704104, WIDTH = 1218290820, HEIGHT = 1218276405, RELEASE = 1809349185,
			BMP = 1053982829, SPR = 1053982831, PIC = 1053982833, BFRAME = 1581860389, SFRAME = 1581860390;
	static ScriptHost h;
	static Image img;

	static Value run(int hash, Object... a) {
		return ScriptWriter.invoke(h, hash, a);
	}

	static void render() {
		// A new mutable image each time, so nothing from an earlier render carries over; untouched
		// pixels read white, 0xffffff.
		img = Image.createImage(40, 40);
		DrawCommands.render(img.getGraphics());
	}

	static int px(int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		// Dropping the alpha byte lets tests compare plain RGB values.
		return p[0] & 0xffffff;
	}

	/** Pixels of colour c in the rows y0..y1-1. */
	static int ink(int c, int y0, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = 0; x < 40; x++)
				n += px(x, y) == c ? 1 : 0;
		return n;
	}

	@BeforeClass
	public static void boot() {
		Emulator.start();
		Emulator.config();
		CachedImage.initEffectTables();
		Font.init();
		h = new ScriptObject(null) {
		};
	}

	@Before
	public void clear() {
		ScriptInstance.setGlobal("ScreenW", new Value(40));
		ScriptInstance.setGlobal("ScreenH", new Value(40));
		DrawCommands.reset();
		// Tests expect colour 2 as red and 3 as blue, so each test starts with these two entries
		// set again.
		Settings.palette[2] = 0xff0000;
		Settings.palette[3] = 0x0000ff;
	}

	@Test
	public void shapesAndColours() {
		run(COLOR, 2);
		run(LINE, 0, 0, 39, 0);
		run(FILL, 0, 2, 4, 4);
		run(RECT, 10, 2, 5, 5);
		run(TRI, 20, 2, 30, 2, 20, 12);
		run(FARC, 0, 20, 10, 10, 0, 360);
		run(ARC, 20, 20, 10, 10, 0, 180);
		// PAL redefines entry 3 as green after clear set it to blue, so the last fill reads
		// 0x00ff00.
		run(PAL, 3, 0x00ff00);
		run(COLOR, 3);
		run(FILL, 35, 35, 2, 2);
		render();
		assertEquals(0xff0000, px(20, 0));
		assertEquals(0xff0000, px(2, 4));
		assertEquals(0xff0000, px(10, 4));
		// RECT draws only the outline: the edge at x 10 is red while (12,4) inside the 5x5 square
		// stays white.
		assertEquals(0xffffff, px(12, 4));
		assertEquals(0xff0000, px(22, 4));
		assertEquals(0xff0000, px(5, 25));
		// The 0 to 180 degree arc in the box from 20 to 30 covers only the upper half, so its top
		// (25,20) is red and the bottom (25,30) stays white.
		assertEquals(0xff0000, px(25, 20));
		assertEquals(0xffffff, px(25, 30));
		assertEquals(0x00ff00, px(36, 36));
	}

	@Test
	public void clearClipAndAlpha() {
		run(RGB, 0, 0, 255);
		run(CLIP, 0, 0, 10, 10);
		run(CLR, 2);
		run(FULL);
		run(FILL, 30, 30, 5, 5);
		run(ALPHA, 20, 0, 5, 5, 2, 128);
		render();
		// CLR fills only the 10x10 clip with entry 2; outside it the blue from RGB remains, and
		// after FULL lifts the clip the fill at 30,30 draws red.
		assertEquals(0xff0000, px(5, 5));
		assertEquals(0x0000ff, px(15, 15));
		assertEquals(0xff0000, px(32, 32));
		// Half-alpha red over blue blends.
		assertEquals(0x80007f, px(22, 2));
		assertEquals(0x0000ff, px(26, 2));
	}

	@Test
	public void layers() {
		run(LAYER, 2);
		run(COLOR, 2);
		run(FILL, 0, 0, 10, 10);
		run(LAYER, 1);
		assertEquals(1, run(GETL).getInt());
		run(COLOR, 3);
		run(FILL, 0, 0, 10, 10);
		render();
		// The same square is filled red on layer 2 and blue on layer 1; red shows, so layer 2 is
		// drawn above layer 1.
		assertEquals(0xff0000, px(5, 5));
		run(SHOW, 2, false);
		render();
		run(SHOW, 2, true);
		// px reads the image from the render made while layer 2 was hidden, so showing the layer
		// again does not change it.
		assertEquals(0x0000ff, px(5, 5));
		try {
			// A layer number of 10 is refused with IllegalArgumentException.
			run(LAYER, 10);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void buffer() {
		run(COLOR, 2);
		run(FILL, 0, 0, 40, 40);
		img = Image.createImage(40, 40);
		// From here commands go to img's Graphics; the red full-screen fill queued before this
		// point is not part of the buffer.
		DrawCommands.beginBuffer(img.getGraphics());
		run(COLOR, 3);
		run(FILL, 0, 0, 5, 5);
		try {
			// Changing layer while buffering raises EngineException.
			run(LAYER, 3);
			fail();
		} catch (EngineException e) {
		}
		run(FLUSH);
		// FLUSH drew only the buffered blue fill, so the rest of img stays white.
		assertEquals(0x0000ff, px(2, 2));
		assertEquals(0xffffff, px(20, 20));
		assertEquals(5, run(GETL).getInt());
		render();
		// The blue fill went only to the buffer, so the normal render shows just the earlier red
		// fill.
		assertEquals(0xff0000, px(2, 2));
	}

	@Test
	public void text() {
		run(TBEGIN, 2, 3, 1);
		run(STR, "WW", 0, 0, 0);
		run(TEND);
		run(NUM, 42, true, 0, 20, 0);
		render();
		// Text style 2, 3 puts red and blue ink in the top rows, while the number drawn after TEND
		// uses the default black and no red.
		assertTrue(ink(0xff0000, 0, 18) > 0);
		assertTrue(ink(0x0000ff, 0, 18) > 0);
		assertTrue(ink(0, 20, 40) > 0);
		assertEquals(0, ink(0xff0000, 20, 40));
		int small = ink(0, 20, 40);
		DrawCommands.reset();
		// With UseEffect and font 16 the same number in colour 2 covers more red pixels than the
		// first render's black pixels.
		Settings.setBool("UseEffect", true);
		run(TBEGIN, -1, -1, -1);
		run(FONT, 16);
		run(TSTYLE, 2, -1, -1);
		run(NUM, 42, true, 0, 20, 0);
		run(TEND);
		render();
		assertTrue(ink(0xff0000, 20, 40) > small);
	}

	@Test
	public void textArea() {
		Settings.palette[5] = 0xff0000;
		TextMovie m = (TextMovie) run(TM, "$C05ab$ncd", null, 10, 1).getObject();
		// The first char packs 'a' into the high 16 bits and the $C05 colour at bit 6; $n splits
		// the text into two lines.
		assertEquals('a' << 16 | 5 << 6, m.chars.data[0]);
		assertEquals(2, run(TMLINES, m).getInt());
		run(TMSTART, m, 2, 1);
		run(TMDRAW, m, 0, -1, 0, 0, 0, 0);
		int[] shown = new int[4];
		for (int i = 0; i < 4; i++) {
			assertTrue(run(TMRUN, m).isTrue());
			render();
			shown[i] = m.elapsed;
		}
		// elapsed rises by one every second render: 1, 1, 2, 2.
		assertArrayEquals(new int[] { 1, 1, 2, 2 }, shown);
		for (int i = 0; i < 4; i++)
			render();
		// After four more renders the movie has finished, and the text in colour 5 shows as red
		// ink from wideWidth on.
		assertFalse(run(TMRUN, m).isTrue());
		assertTrue(ink(0xff0000, m.wideWidth, 40) > 0);
	}

	@Test
	public void colourRunsApart() {
		run(TMDRAW, run(TM, "Text$C02a", null, 10, 3).getObject(), 0, -1, 0, 0, 0, 0);
		render();
		int red = 40;
		for (int i = 0; i < 1600; i++)
			red = px(i % 40, i / 40) == 0xff0000 ? Math.min(red, i % 40) : red;
		int w = javax.microedition.lcdui.Font.getDefaultFont().stringWidth("Text");
		// The red run starts no earlier than the default font's width of "Text", so the colour
		// change applies only to what follows it.
		assertTrue(red + " " + w, w <= red && red < 40);
	}

	@Test
	public void runsAndIconsOnCells() throws Exception {
		png();
		TextMovie m = (TextMovie) run(TM, "ii$C03ii$I00i", run(LOADB, "/d.png", 2, 2, true).getObject(), 10, 0).getObject();
		run(TMDRAW, m, 0, -1, 0, 0, 0, 0);
		render();
		int n = m.narrowWidth, blue = 0;
		// Counts blue pixels in the fourth narrow cell, the first i after $C03, over the top 14
		// rows.
		for (int i = 0; i < n * 14; i++)
			blue += px(3 * n + i % n, i / n) == 0xff ? 1 : 0;
		assertTrue("no blue in the fourth cell", blue > 0);
		// $I00 draws module 0 in the fifth cell, and that module's left column is green.
		assertEquals(0xff00, px(4 * n, 0));
	}

	static TextMovie lay(String s, int w) {
		TextMovie m = new TextMovie();
		m.layout(s, null, w, 0);
		return m;
	}

	static int[] lines(String s, int w) {
		TextMovie m = lay(s, w);
		int[] r = new int[m.getLineCount() * 2];
		for (int i = 0; i < r.length; i++)
			r[i] = m.lineBreaks.data[i] / (i % 2 == 0 ? 1 : m.narrowWidth);
		return r;
	}

	@Test
	public void wrapping() {
		assertArrayEquals(new int[] { 0, 2, 2, 5 }, lines("a bcdef", 5));
		// A trailing blank counts in the line's width, so "ab cd " measures 6 cells at a width of
		// 5.
		assertArrayEquals(new int[] { 0, 6, 6, 2 }, lines("ab cd ef", 5));
		assertArrayEquals(new int[] { 0, 3, 3, 3 }, lines("ab (cd", 4));
		assertArrayEquals(new int[] { 0, 1, 1, 0, 1, 1 }, lines("a$n$nb", 9));
		assertArrayEquals(new int[] { 0, 1 }, lines("a$n", 9));
		// Each CJK char takes two cells, so at width 3 each goes on its own line: starts 0 and 1,
		// each 2 cells wide.
		assertArrayEquals(new int[] { 0, 2, 1, 2 }, lines("\u4e00\u4e01", 3));
		TextMovie m = lay("$A01$I02x", 9);
		assertEquals(0x3000 << 16 | 1 << 12 | 3, m.chars.data[0]);
		assertEquals('x' << 16 | 1 << 12, m.chars.data[1]);
		assertEquals(1, m.getLineCount());
	}

	@Test
	public void longWordAndBlanksAtWrap() {
		// A word wider than the line is cut every 5 cells: 5, 5, then the last 2.
		assertArrayEquals(new int[] { 0, 5, 5, 5, 10, 2 }, lines("abcdefghijkl", 5));
		assertArrayEquals(new int[] { 0, 6, 6, 3 }, lines("abcde   x", 5));
	}

	/** d.png: 6x6, nine 2x2 modules, red when even and blue when odd, each with a green left column. */
	static void png() throws Exception {
		java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(6, 6, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 36; i++)
			b.setRGB(i % 6, i / 6, i % 2 == 0 ? 0xff00ff00 : (i % 6 / 2 + i / 12 * 3) % 2 == 0 ? 0xffff0000 : 0xff0000ff);
		// Written under the class-path root that ScriptWriter's resource lookup uses, so "/d.png"
		// resolves as a resource.
		javax.imageio.ImageIO.write(b, "png", new File(ScriptWriter.class.getResource("/").getFile(), "d.png"));
	}

	@Test
	public void images() throws Exception {
		png();
		Object b = run(LOADB, "/d.png", 2, 2, true).getObject(), s = run(LOADS, "/d.png", 2, 2, true).getObject(),
				p = run(LOADP, "/d.png", 0, 0).getObject();
		assertEquals(2, run(WIDTH, b).getInt());
		assertEquals(6, run(HEIGHT, p).getInt());
		run(BMP, b, 1, 0, 0, 0);
		run(BFRAME, b, 0, true, 4, 0, 2, 2);
		run(SPR, s, 1, 8, 0, 200, 200, 255);
		run(SFRAME, s, 0, true, 14, 0, 2, 2, 255);
		run(PIC, p, 2, 0, 2, 2, 0, 20, 0, 0);
		render();
		// Row 1 read from x 0 to 22 across the bitmap module, the bitmap frame, the scaled sprite,
		// the sprite frame and the picture region.
		int[] want = { 0xff00, 0xff, 0xffffff, 0xffffff, 0xff0000, 0xff00, 0xffffff, 0xffffff, 0xff00, 0xff00, 0xff, 0xff,
				0xffffff, 0xffffff, 0xff0000, 0xff00, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xff00, 0xff, 0xffffff };
		for (int x = 0; x < want.length; x++)
			assertEquals("x " + x, want[x], px(x, 1));
		run(RELEASE, b);
	}

	static ObjectList list(int... n) {
		ObjectList l = new ObjectList();
		for (int i : n)
			l.add(new Value(i));
		return l;
	}

	static void custom(int hash, Object... a) {
		// Slot 0 is the routine number from ScriptWriter.hashed, the given arguments fill slots
		// from 1 and the rest stay 0, so CUSTOM always gets nine arguments.
		Object[] v = { ScriptWriter.hashed(hash, 0), 0, 0, 0, 0, 0, 0, 0, 0 };
		System.arraycopy(a, 0, v, 1, a.length);
		run(CUSTOM, v);
	}

	@Test
	public void customDraws() throws Exception {
		png();
		Object r = run(LOADB, "/d.png", 2, 2, true).getObject(), b = CachedImage.getImage((Resource) r);
		Settings.palette[6] = 0xffff;
		custom(1344910080, r, 3, 0, 0, 2, 0);
		custom(616450334, r, list(1, 0), list(0, 1), 0, 4, 2, 2);
		custom(-1786637950, r, list(1, 0), 10, 0, 2, 2, 1);
		custom(-2033873560, " !", r, 20, 0);
		custom(136286369, b, 2, 2, 30, 0);
		custom(132355872, b, 10, 30, 4, 4, 6);
		render();
		assertEquals(0xff0000, px(5, 0));
		assertEquals(0xffffff, px(7, 0));
		assertEquals(0xff, px(1, 4));
		assertEquals(0xff0000, px(3, 7));
		assertEquals(0xffffff, px(3, 5));
		assertEquals(0xff, px(11, 1));
		assertEquals(0xff0000, px(11, 3));
		assertEquals(0xffffff, px(21, 0));
		assertEquals(0xff, px(23, 0));
		assertEquals(0xff0000, px(33, 3));
		assertEquals(0xffffff, px(34, 3));
		assertEquals(0xffff, px(10, 30));
		assertEquals(0xff0000, px(13, 29));
		// An unknown routine name is queued without complaint; the EngineException comes from
		// render, and its message ends with "customDraw: x".
		DrawCommands.drawCustom(new ScriptHost(null), "x", 0, 0, 0, 0, 0, 0, 0, 0);
		try {
			render();
			fail();
		} catch (EngineException e) {
			assertTrue(e.getMessage().endsWith("customDraw: x"));
		}
	}

	@Test
	public void propertyAndPlatform() {
		engine.GsMIDlet m = new engine.GsMIDlet();
		ScriptHost old = h;
		// A host with a screen for these two calls; the shared ScriptObject is put back afterwards
		// so other tests keep it.
		h = new ScriptHost(new GameScreen(m));
		assertEquals("MIDP-2.0", run(-1223786435, "microedition.profiles").getString());
		// An unknown property gives a null Value instead of a string.
		assertEquals(Value._null, run(-1223786435, "no such").kind);
		// MicroEmulator hands the URL on and asks no exit first.
		assertFalse(run(681844558, "http://localhost/").isTrue());
		h = old;
	}
}
