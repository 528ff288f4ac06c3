/*
 * Builds animation files in the binary layout that Sequence and Frame read, and writes them to the
 * class-path root. It then drives them through ScriptWriter.invoke using script call ids. setUp
 * starts the emulator, sets the screen globals and builds the effect tables once. Each case loads
 * a player, plays or seeks it, draws into a fresh 24 x 16 canvas, and checks pixel colours and the
 * events reported. Time moves only through GameScreen's tick count, so results depend on tick
 * calls, not on the clock.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Fixed.ONE;

import java.io.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Animations written here in the stream format, played and drawn through the script calls. */
public class AnimTest {
	/**
	 * Ids that ScriptWriter.invoke dispatches on, one for each script call used here; they are
	 * used as given.
	 */
	static final int LOAD = 377700778, PLAY = 2101559457, LOOP = 2101559459, SEEK = 1614625563, DRAW = 1231986261,
			DRAW_DIR = 1231986262, EVENTS = -61787980, NOW = -1545521604, REPLACE = -1700757819, SET = 1354659517,
			LAYER = 522728746, MUL = -691396262, DIV = -682736691, PARSE = -1531722680, INT = -1175111130;
	/**
	 * RGB values, compared after px drops the alpha.
	 */
	static final int R = 0xff0000, G = 0xff00;
	static ScriptHost host;
	static int[] px;

	// Sequence: solid, period, entry count, nine shorts per entry, then its events.
	static byte[] an(String[] names, int[]... seqs) throws IOException {
		// Writes a leading int, the names of nested animations, one image path and the sequence
		// count. Each sequence follows as Sequence reads it: one row holding one Frame, whose data
		// is the entry count, the entries and the period. Then come the events, the looping flag
		// taken from s[0], and four zero header shorts.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(0x6E);
		o.writeShort(names.length);
		for (String n : names) o.writeUTF(n);
		o.writeShort(1);
		o.writeUTF("/q.png");
		o.writeShort(seqs.length);
		for (int[] s : seqs) {
			// s[3] up to end holds the entries, nine shorts each, and everything after that is
			// events.
			int end = 3 + 9 * s[2];
			o.writeShort(1);
			o.writeShort(1);
			o.writeShort(s[2]);
			for (int i = 3; i < end; i++) o.writeShort(s[i]);
			o.writeShort(s[1]);
			o.writeShort(s.length - end);
			for (int i = end; i < s.length; i++) o.writeShort(s[i]);
			o.writeBoolean(s[0] != 0);
			for (int i = 0; i < 4; i++) o.writeShort(0);
		}
		return b.toByteArray();
	}

	static void put(String path, byte[] data) throws IOException {
		// Written into the directory that getResource("/") names, which the loads by "/a.an" read
		// from.
		FileOutputStream f = new FileOutputStream(new File(AnimTest.class.getResource("/").getFile(), path));
		f.write(data);
		f.close();
	}

	@BeforeClass
	public static void setUp() throws IOException {
		Emulator.start();
		// ScreenW, ScreenH and PixelByte size the canvas and Picture's byte charge. The effect
		// tables must exist before any Sprite draws.
		Emulator.config();
		String[] names = { "ScreenW", "ScreenH", "PixelByte" };
		int[] values = { 24, 16, 2 };
		for (int i = 0; i < 3; i++) ScriptInstance.setGlobal(names[i], new Value(values[i]));
		CachedImage.initEffectTables();
		host = new ScriptHost(null);
		// 0: q.png at 0,0 from tick 0, at 4,2 moving 1 px a tick from tick 2, events 5 at 1, 7 at 3.
		// 1 (looping, period 2): sequence 0 shifted 8 right, one tick ahead; event 9 at 0.
		// 2: the animation /b.an, whose only sequence draws q.png 8 down.
		byte[] a = an(new String[] { "/b.an" }, new int[] { 0, 4, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 4, 2, 0, 0, 4096,
				0, 1 << 10 | 5, 3 << 10 | 7 }, new int[] { 1, 2, 1, 0, 0, 0, 8, 0, 0, 1, 0, 0, 9 },
				new int[] { 0, 1, 1, 0, -1, 0, 0, 0, 0, 0, 0, 0 });
		// Sequence 0's two entries start at ticks 0 and 2. Each event short packs its tick above
		// bit 10, so 3 << 10 | 7 is event 7 at tick 3. f.an holds the same bytes under another
		// name and is loaded with the fast flag.
		put("a.an", a);
		put("f.an", a);
		// b.an and c.an differ only in one entry short, 8 or 12, which shows as the image drawn 8
		// or 12 rows down.
		put("b.an", an(new String[0], new int[] { 0, 1, 1, 0, 1, 0, 0, 8, 0, 0, 0, 0 }));
		put("c.an", an(new String[0], new int[] { 0, 1, 1, 0, 1, 0, 0, 12, 0, 0, 0, 0 }));
	}

	static Value call(int hash, Object... args) {
		return ScriptWriter.invoke(host, hash, args);
	}

	static AnimationPlayer load(String name, boolean fast) {
		// The player comes back wrapped in the call's Value.
		return (AnimationPlayer) call(LOAD, name, fast).value;
	}

	static void draw(Object... args) {
		// Four arguments pick DRAW; five pick DRAW_DIR, with a direction code last.
		call(args.length == 4 ? DRAW : DRAW_DIR, args);
		Image canvas = Image.createImage(24, 16);
		// Filled with the default colour, black, so 0 marks a pixel nothing was drawn on.
		canvas.getGraphics().fillRect(0, 0, 24, 16);
		DrawCommands.render(canvas.getGraphics());
		// Queued commands are rendered and then dropped, so each canvas shows only this call.
		DrawCommands.reset();
		px = new int[24 * 16];
		canvas.getRGB(px, 0, 24, 0, 0, 24, 16);
	}

	static int px(int x, int y) {
		// Masks off the alpha so pixels compare with plain RGB values.
		return px[y * 24 + x] & 0xffffff;
	}

	static String events(AnimationPlayer player) {
		return call(EVENTS, player).toString();
	}

	static void tick(int n) {
		while (n-- > 0) GameScreen.incrementTickCount();
	}

	@Test
	public void playOnceFrameByFrame() {
		AnimationPlayer player = load("/a.an", false);
		call(PLAY, player, 0);
		// At tick 0 the first entry draws at 0,0 and no event has fired yet.
		draw(player, -1, 0, 0);
		assertEquals(R, px(0, 0));
		assertEquals("[]", events(player));
		tick(1);
		// Event 5 fires at tick 1.
		assertEquals("[5]", events(player));
		tick(1);
		draw(player, -1, 0, 0);
		// Tick 2 starts the second entry at 4,2, and the first one no longer draws.
		assertEquals(R, px(4, 2));
		assertEquals(0, px(0, 0));
		tick(1);
		draw(player, -1, 0, 0);
		// One tick later it has moved 1 px to 5,2, and event 7 fires.
		assertEquals(R, px(5, 2));
		assertEquals("[7]", events(player));
		tick(3);
		// Six ticks in, past the period of 4, the non-looping player holds frame 3.
		assertSame(player, call(NOW, player).value);
		assertEquals(3, player.frame);
	}

	@Test
	public void loopNestedSequence() {
		AnimationPlayer player = load("/a.an", false);
		call(LOOP, player, 1, true, true);
		// Sequence 1 runs sequence 0 one tick ahead, so at its tick 0 both its own event 9 and the
		// nested event 5 fire.
		assertEquals("[5,9]", events(player));
		draw(player, -1, 0, 0);
		assertEquals(R, px(8, 0));
		tick(3);
		// Three ticks on, with period 2, the player is at frame 3 % 2 = 1.
		call(LOOP, player, 1, true, false);
		assertEquals(1, player.frame);
		// At time 1 the nested sequence 0 is at its time 2.
		draw(player, -1, 0, 0);
		assertEquals(R, px(12, 2));
	}

	@Test
	public void keptHandleDrawsAfterHarvest() {
		AnimationPlayer player = load("/b.an", false);
		call(LOOP, player, 0, true, true);
		draw(player, -1, 0, 0);
		tick(1);
		// The call made between the two draws must still leave the player drawing b.an's image 8
		// rows down.
		call(477813502);
		draw(player, -1, 0, 0);
		assertEquals(R, px(0, 8));
	}

	@Test
	public void holdAndWrapOutsidePeriod() {
		AnimationPlayer player = load("/a.an", false);
		// Tick 11 lies past sequence 0's period of 4, so it holds its last tick, 3, at 5,2.
		call(SEEK, player, 0, 11);
		draw(player, -1, 0, 0);
		assertEquals(R, px(5, 2));
		// Sequence 1 loops with period 2, so tick 3 wraps to 1. There the nested sequence is at
		// its tick 2, which draws at x 4 + 8 = 12.
		call(SEEK, player, 1, 3);
		draw(player, -1, 0, 0);
		assertEquals(R, px(12, 2));
	}

	@Test
	public void directionMirrors() {
		AnimationPlayer player = load("/a.an", false);
		call(SEEK, player, 0, 0);
		// Direction code 4 mirrors x (TRANSFORMS bit 0), placed so that the mirrored image ends at
		// x 10.
		draw(player, -1, 10, 0, 4);
		// Mirrored: red, the left column, ends at x (MicroEmulator's drawRegion may put it one right).
		int x = px(9, 0) == R ? 9 : 10;
		assertEquals(R, px(x, 0));
		assertEquals(G, px(x - 1, 0));
	}

	@Test
	public void scaleMirrorAndLayer() {
		AnimationPlayer player = load("/f.an", true);
		call(SEEK, player, 0, 2);
		// Scale 2 both ways doubles the image and its offset: 4,2 becomes 8,4, red covers columns
		// 8 and 9, and green starts at 10.
		call(SET, player, 2 * ONE, 2 * ONE, 3);
		draw(player, -1, 0, 0);
		assertEquals(R, px(9, 5));
		assertEquals(G, px(10, 4));
		// Stretched down only: the offset 4,2 becomes 4,4.
		call(SET, player, ONE, 2 * ONE, 3);
		draw(player, -1, 0, 0);
		assertEquals(R, px(4, 5));
		assertEquals(0, px(4, 3));
		// Scale -1 mirrors x about 10: the offset of 4 lands at 6, the red left column at 5 and
		// green at 4.
		call(SET, player, -ONE, ONE, 3);
		draw(player, -1, 10, 0);
		assertEquals(R, px(5, 2));
		assertEquals(G, px(4, 2));
		call(LAYER, player);
		// The layer given to SET is the draw queue. The shared static queue is put at 5
		// afterwards.
		assertEquals(3, DrawCommands.getQueue());
		DrawCommands.setQueue(5);
	}

	@Test
	public void replacedNestedAnimation() {
		AnimationPlayer player = load("/a.an", false);
		// Sequence 2 draws the nested /b.an, 8 rows down.
		call(SEEK, player, 2, 0);
		draw(player, -1, 0, 0);
		assertEquals(R, px(0, 8));
		// Replacing /b.an with /c.an moves the nested image to 12 rows down and leaves row 8
		// empty.
		call(REPLACE, player, "/b.an", "/c.an");
		draw(player, -1, 0, 0);
		assertEquals(R, px(0, 12));
		assertEquals(0, px(0, 8));
	}

	@Test
	public void frameIndexOf() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// A Frame read on its own: entry count 2, then two entries of nine shorts that start at
		// ticks 1 and 3, then period 5.
		o.writeShort(2);
		for (int i = 0; i < 18; i++) o.writeShort(i == 0 ? 1 : i == 9 ? 3 : 0);
		o.writeShort(5);
		Frame f = new Frame(Animation.load("/a.an", false), new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
		assertEquals(5, f.period);
		int[] want = { -1, 0, 0, 9, 9 };
		// indexOf gives the short offset of the entry active at t: -1 before tick 1, 0 for ticks 1
		// and 2, and 9 from tick 3.
		for (int t = 0; t < 5; t++) assertEquals(want[t], f.indexOf(t));
	}

	@Test
	public void fixedPoint() {
		// PARSE reads decimal text into fixed point, with the sign and a missing leading digit
		// allowed.
		int x = call(PARSE, "1.5").num;
		assertEquals(3 * ONE / 2, x);
		assertEquals(-11 * ONE / 4, call(PARSE, "-2.75").num);
		assertEquals(-ONE / 2, call(PARSE, "-.5").num);
		assertEquals(3 * ONE, call(MUL, x, 2 * ONE).num);
		assertEquals(3 * ONE / 4, call(DIV, x, 2 * ONE).num);
		assertEquals(1, call(INT, x).num);
		// INT rounds toward negative infinity: -2.75 gives -3, while 1.5 gives 1.
		assertEquals(-3, call(INT, -11 * ONE / 4).num);
	}
}
