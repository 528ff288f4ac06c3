/*
 * Wraps a system font that is rebuilt whenever its style or size changes; the colours are plain
 * fields read at draw time. push and pop must pair up: push appends four ints, and pop takes them
 * back in reverse order, then rebuilds the font. Drawing measures the text, moves the position by
 * the anchor code, then draws with a top-left anchor, first the outline around the point and then
 * the text in its own colour.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The drawing font: one shared instance over a system javax.microedition.lcdui.Font, with a colour,
 * an outline colour (-1 for none), a style and a size that push and pop save and restore.
 */
public final class Font {
	private static Font instance;
	private javax.microedition.lcdui.Font font;
	private int color;
	private int outlineColor = -1;
	private int style;
	private int size;
	// Saved states, four ints each: colour, outline colour, style, size.
	private IntStack saved = new IntStack();

	public static void init() {
		instance = new Font();
		// update must run once here, since the system font is only made there.
		instance.update();
	}

	public static Font getInstance() {
		return instance;
	}

	// The width of a wide (non-Latin) character, square and as tall as a line, since text areas
	// also step lines by it; Latin ones take half of it.
	public static int getCharWidth() {
		return instance.font.getHeight();
	}

	// Reads a UTF-8 text resource, such as a long text for a TextMovie.
	public static String load(String name) {
		try {
			DataInputStream in = Utils.openResource(name);
			// available() may tell less than the whole file, so the stream is read to its end.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;)
				out.write(b);
			in.close();
			// The bytes are decoded only after the whole file is read, so a multi-byte character
			// is never split.
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			// The underlying error is printed, then replaced by an unchecked one naming the
			// resource.
			throw new EngineException(1, "Don't load text " + name);
		}
	}

	private void update() {
		font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, style, size);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setOutlineColor(int color) {
		outlineColor = color;
	}

	// A combination of the lcdui STYLE_ flags.
	public void setStyle(int style) {
		this.style = style;
		update();
	}

	// An lcdui SIZE_ value.
	public void setSize(int size) {
		this.size = size;
		update();
	}

	public void push() {
		saved.append(color);
		saved.append(outlineColor);
		saved.append(style);
		saved.append(size);
	}

	public void pop() {
		// Values come off in reverse of push's order, since size was appended last.
		size = saved.removeAt(saved.count - 1);
		style = saved.removeAt(saved.count - 1);
		outlineColor = saved.removeAt(saved.count - 1);
		color = saved.removeAt(saved.count - 1);
		update();
	}

	// Draws the number in decimal, with a '+' before a positive one when signed.
	public void drawNumber(Graphics g, int number, boolean signed, int x, int y, int anchor) {
		// Zero gets no sign, and a negative number keeps its own minus.
		drawString(signed && number > 0 ? "+" + number : String.valueOf(number), g, x, y, anchor);
	}

	public void drawString(String text, Graphics g, int x, int y, int anchor) {
		drawChars(text.toCharArray(), 0, text.length(), g, x, y, anchor);
	}

	// anchor is an anchor code as CachedImage.getDeltaX/Y take it (0 top-left ... 8 centre).
	public void drawChars(char[] data, int offset, int length, Graphics g, int x, int y, int anchor) {
		// The width is measured over just the given range, so the anchor aligns only the
		// characters drawn.
		x += CachedImage.getDeltaX(anchor, font.charsWidth(data, offset, length));
		y += CachedImage.getDeltaY(anchor, font.getHeight());
		g.setFont(font);
		if (outlineColor != -1) {
			g.setColor(outlineColor);
			for (int i = 0; i < 9; i++) {
				// i from 0 to 8 gives offsets -1 to 1 on each axis, for example i = 5 draws at (x
				// + 1, y). The centre pass is then covered by the text.
				g.drawChars(data, offset, length, x + i % 3 - 1, y + i / 3 - 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setColor(color);
		g.drawChars(data, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
