/*
 * Wraps one image loaded from path and cut into a grid of equal modules. Each module's size comes
 * from the two halves of arg, passed to sizeOr together with the image's own width or height.
 * Every draw goes through drawRegion, which finds the module's cell from its index and the column
 * count, then shifts the position by the anchor against the drawn size. The image's bytes are
 * charged to the ext pool, and reset drops the image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Kind 1: a PNG drawn with Graphics, cut into equal modules numbered row by row. Frames are
 * modules.
 */
public final class Bitmap extends CachedImage {
	private Image image;
	private int size;
	private int moduleW;
	private int moduleH;

	// The module size as Resource.arg holds it: width in the high 16 bits, height in the low 16.
	public static int pack(int width, int height) {
		// Example: 16 by 24 packs to 0x00100018. The masks keep a negative height from spilling
		// into the width bits.
		return (width & 0xffff) << 16 | height & 0xffff;
	}

	public Bitmap(String path, int arg) {
		image = loadImage(path);
		// The unsigned shift keeps a width of 0x8000 or more from turning negative.
		moduleW = sizeOr(arg >>> 16, image.getWidth());
		moduleH = sizeOr(arg & 0xffff, image.getHeight());
		// Charged to the image pool; the cache gives it back when it frees the image.
		ResourcePool.consumeExt(size = image.getWidth() * image.getHeight() * Settings.getInt("PixelByte"));
	}

	public Object getData() {
		return image;
	}

	public int moduleWidth(int module) {
		return moduleW;
	}

	public int moduleHeight(int module) {
		return moduleH;
	}

	public int getWidth(int frame) {
		return moduleW;
	}

	public int getHeight(int frame) {
		return moduleH;
	}

	// anchor is an anchor code as getDeltaX/Y take it (0 top-left ... 8 centre).
	public void drawModule(Graphics g, int module, int x, int y, int anchor) {
		drawRegion(g, module, moduleW, moduleH, 0, x, y, anchor);
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
		drawModule(g, frame, x, y, anchor);
	}

	// dir is a direction code (rotationOrder); the module's own top-left corner stays at x, y.
	public void draw(Graphics g, int frame, int x, int y, int dir) {
		drawRegion(g, frame, moduleW, moduleH, dir, x, y, cornerOf(dir));
	}

	// Draws the top-left width x height part of the frame at x, y, mirrored when flip.
	public void drawFlipped(Graphics g, int frame, boolean flip, int x, int y, int width, int height) {
		drawRegion(g, frame, width, height, flip ? 4 : 0, x, y, 0);
	}

	// Places the region by its top-left corner, since phones do not all place the other anchors of
	// Graphics.drawRegion alike (MicroEmulator puts a right edge one pixel further).
	private void drawRegion(Graphics g, int module, int width, int height, int dir, int x, int y, int anchor) {
		// Example: a 96-pixel-wide image with 32-pixel modules has 3 columns, so module 4 is
		// column 1, row 1, read from source x 32 and y moduleH.
		int columns = image.getWidth() / moduleW;
		// Odd directions turn a quarter, so the drawn width is the region's height.
		int drawnW = (dir & 1) == 0 ? width : height;
		int drawnH = (dir & 1) == 0 ? height : width;
		// The source width and height are those of the unturned region, and Graphics.drawRegion
		// rotates it. That is why the anchor offset uses drawnW and drawnH.
		g.drawRegion(image, module % columns * moduleW, module / columns * moduleH, width, height, rotationOrder[dir],
				x + getDeltaX(anchor, drawnW), y + getDeltaY(anchor, drawnH), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Only ext memory is reported for a bitmap.
	 */
	public int getSysSize() {
		return 0;
	}

	public int getExtSize() {
		return size;
	}

	public void reset() {
		// After reset the object holds no image and cannot draw. Cache calls this just before
		// dropping the slot.
		image = null;
	}
}
