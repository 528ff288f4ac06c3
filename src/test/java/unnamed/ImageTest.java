/*
 * Loads /q.png as Bitmap, Sprite and Picture through script calls, checks their sizes, and checks
 * drawing by module, direction, scale and region, release, and text through DrawCommands. Each
 * test gets a new black 24x16 canvas. shot renders the queued commands onto it, empties the queue
 * and returns RGB pixels row by row. px calls shot, so each px call renders and empties the queue,
 * while the canvas keeps whatever earlier calls drew.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Images of each kind and the drawing font, called as scripts call them and read back. */
public class ImageTest {
	static final int R = 0xff0000, G = 0xff00, B = 0xff, Y = 0xffff00, C = 0xffff;
	static ScriptHost host;
	Image canvas;

	@BeforeClass
	public static void setUp() {
		Emulator.start();
		Emulator.config();
		String[] names = { "ScreenW", "ScreenH", "PixelByte" };
		int[] values = { 24, 16, 2 };
		// The screen size and pixel size globals are set before any image is loaded.
		for (int i = 0; i < 3; i++) ScriptInstance.setGlobal(names[i], new Value(values[i]));
		CachedImage.initEffectTables();
		Font.init();
		host = new ScriptHost(null);
	}

	@Before
	public void clear() {
		canvas = Image.createImage(24, 16);
		Graphics g = canvas.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 24, 16);
		DrawCommands.reset();
	}

	static Object call(int hash, Object... args) {
		Value r = ScriptWriter.invoke(host, hash, args);
		// Object values come back as their object and others as their num boxed to Integer, so
		// assertEquals(2, call(...)) compares Integers.
		return r == null ? null : r.kind == Value.object ? r.value : (Object) r.num;
	}

	int[] shot() {
		DrawCommands.render(canvas.getGraphics());
		DrawCommands.reset();
		int[] p = new int[24 * 16];
		canvas.getRGB(p, 0, 24, 0, 0, 24, 16);
		// Alpha masked off, so pixels compare as plain RGB.
		for (int i = 0; i < p.length; i++) p[i] &= 0xffffff;
		return p;
	}

	int px(int x, int y) {
		return shot()[y * 24 + x];
	}

	// How many pixels of the colour lie in columns x0 to x1 - 1.
	static int count(int[] p, int color, int x0, int x1) {
		int n = 0;
		// i % 24 is the column, because shot returns rows of 24 pixels.
		for (int i = 0; i < p.length; i++) if (p[i] == color && i % 24 >= x0 && i % 24 < x1) n++;
		return n;
	}

	// /q.png is 4x2: rows R G B a and Y C B a, where a is white at alpha 0x80.
	static Object bitmap() { return call(1127706988, "/q.png", 2, 2, true); }

	static Object sprite() { return call(1127720442, "/q.png", 0, 0, true); }

	@Test
	public void loadsEachKindWithItsSize() {
		Object b = bitmap(), s = call(1127720442, "/q.png", 0, 1, true), p = call(1127704104, "/q.png", 0, 0);
		assertTrue(call(-1346173417, b) instanceof Bitmap);
		assertTrue(call(-1346173417, s) instanceof Sprite);
		assertTrue(call(-1346173417, p) instanceof Picture);
		assertEquals(2, call(1218290820, b));
		assertEquals(4, call(1218290820, s));
		assertEquals(1, call(1218276405, s));
		assertEquals(2, call(1218276405, p));
	}

	@Test
	public void drawsBitmapByModuleAndDirection() {
		call(1053982829, bitmap(), 1, 0, 0, 0);
		// Mirrored (direction 4) about x = 8: the module ends there.
		call(1053982829, bitmap(), 0, 8, 0, 4);
		int[] p = shot();
		// Module 1 is columns 2 and 3, so (0,0) gets B; (1,1) is the white pixel at alpha 0x80
		// over black, which gives 0x80 in each channel.
		assertEquals(B, p[0]);
		assertEquals(0x80, p[25] & 0xff);
		// Mirrored module 0 covers x 6 and 7, with its colours reversed: G then R.
		assertEquals(G, p[6]);
		assertEquals(R, p[7]);
	}

	@Test
	public void drawsFlippedPart() {
		call(1581860389, bitmap(), 0, true, 0, 4, 2, 1);
		assertEquals(R, px(1, 4));
		// The frame covers one row at y 4; the row below stays black.
		assertEquals(0, px(0, 5));
		call(1581860390, sprite(), 0, true, 10, 4, 3, 2, 0);
		assertEquals(B, px(10, 5));
		assertEquals(Y, px(12, 5));
	}

	@Test
	public void drawsSpriteScaledAndMirrored() {
		// 200% gives 7 x 3 pixels (SCALE is a truncated hundredth).
		call(1053982831, sprite(), 0, 0, 8, 200, 200, 0);
		call(1053982831, sprite(), 0, 20, 0, -200, 200, 0);
		int[] p = shot();
		int[] row = { R, R, G, G, B, B };
		for (int i = 0; i < 6; i++) assertEquals(row[i], p[8 * 24 + i]);
		// The seventh column is the half-alpha white, so its blue byte is 0x80 over black.
		assertEquals(0x80, p[8 * 24 + 6] & 0xff);
		assertEquals(Y, p[10 * 24]);
		// A negative x scale mirrors the sprite to the left of x 20: column 19 gets R and column
		// 20 stays black.
		assertEquals(R, p[19]);
		assertEquals(0, p[20]);
	}

	@Test
	public void drawsPictureRegion() {
		call(1053982833, call(1127704104, "/q.png", 0, 0), 1, 0, 2, 2, 0, 5, 5, 0);
		assertEquals(G, px(5, 5));
		assertEquals(C, px(5, 6));
	}

	@Test
	public void releasedImageIsBuiltAgainAndGivesItsBytesBack() {
		Object r = call(1127706988, "/q.png", 1, 1, true);
		int pool = ResourcePool.getExtPool();
		Bitmap b = (Bitmap) call(-1346173417, r);
		call(1809349185, r);
		// Release gives 16 bytes back to the ext pool and clears the Bitmap's data; the next
		// lookup builds a new Bitmap and takes the bytes again.
		assertEquals(pool + 16, ResourcePool.getExtPool());
		assertNull(b.getData());
		assertNotSame(b, call(-1346173417, r));
		assertEquals(pool, ResourcePool.getExtPool());
	}

	@Test
	public void drawsTextWithColourOutlineAndStyleStack() {
		Settings.palette[2] = R;
		Settings.palette[3] = G;
		DrawCommands.beginText(2, -1, 0);
		// Style calls nest: the inner style (colour 3, outline 2) draws the first H in green and
		// red; after endText the outer style draws the second H in red with no green.
		DrawCommands.beginText(3, 2, 0);
		DrawCommands.drawString("H", 0, 2, 0);
		DrawCommands.endText();
		DrawCommands.drawString("H", 12, 2, 0);
		DrawCommands.endText();
		int[] p = shot();
		assertTrue(count(p, G, 0, 12) > 0 && count(p, R, 0, 12) > 0);
		assertTrue(count(p, R, 12, 24) > 0 && count(p, G, 12, 24) == 0);
		DrawCommands.beginText(1, -1, 1);
		DrawCommands.drawString("H", 0, 2, 0);
		DrawCommands.endText();
		DrawCommands.beginText(1, -1, -1);
		DrawCommands.drawString("H", 12, 2, 0);
		DrawCommands.endText();
		p = shot();
		// The same colour with 1 instead of -1 as the third argument gives more white pixels.
		assertTrue(count(p, 0xffffff, 0, 12) > count(p, 0xffffff, 12, 24));
	}

	@Test
	public void drawsNumbersAnchoredByTheirWidth() {
		DrawCommands.setTextStyle(1, -1, -1);
		DrawCommands.drawString("+12", 20, 0, 2);
		int[] text = shot();
		// Anchor 2 ends the text at x 20, so ink lies in columns 14 to 19 and none from 20 on.
		assertTrue(count(text, 0xffffff, 14, 20) > 0);
		assertEquals(0, count(text, 0xffffff, 20, 24));
		clear();
		DrawCommands.setTextStyle(1, -1, -1);
		DrawCommands.drawNumber(12, true, 20, 0, 2);
		// drawNumber with its flag set gives exactly the pixels of the string "+12".
		assertArrayEquals(text, shot());
	}
}
