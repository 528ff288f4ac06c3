/*
 * Copies a PNG into an ARGB array and cuts it into equal modules. offset finds a module's first
 * pixel. Every draw goes through blit, which samples the pixels into effectBuffer one band of rows
 * at a time, stretching, mirroring or swapping axes as it goes. Each band is drawn as an image
 * with alpha on. fillAlphaRect uses the same band drawing for plain colour. The pixels are charged
 * to the sys pool until reset drops them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Kind 2: a PNG kept as ARGB pixels and cut into equal modules like Bitmap, drawn from them so
 * that it can be scaled and mirrored and its alpha blended. Drawing goes through effectBuffer, so
 * the effect tables must exist.
 */
public final class Sprite extends CachedImage {
	// Per direction code (rotationOrder): bit 0 mirrors x, bit 1 mirrors y, bit 2 swaps the axes.
	private static final int[] TRANSFORMS = { 0, 6, 3, 5, 1, 7, 2, 4 };
	private int[] pixels;
	private int size;
	private int imageW;
	private int moduleW;
	private int moduleH;

	public static int pack(int width, int height) {
		// Packed as Bitmap packs it: width in the high 16 bits, height in the low 16 bits.
		return Bitmap.pack(width, height);
	}

	public Sprite(String path, int arg) {
		Image image = loadImage(path);
		int imageH = image.getHeight();
		imageW = image.getWidth();
		// Rows are imageW apart, which offset and blit both use to index into this array.
		pixels = new int[imageW * imageH];
		image.getRGB(pixels, 0, imageW, 0, 0, imageW, imageH);
		// A zero half of arg takes the whole image's size, so one module then covers the image.
		moduleW = sizeOr(arg >>> 16, imageW);
		moduleH = sizeOr(arg & 0xffff, imageH);
		// The pixels are charged to the system pool; the cache gives them back when it frees them.
		ResourcePool.consumeSys(size = pixels.length << 2);
	}

	// Fills the rectangle with an ARGB colour, blended by its alpha.
	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		// How many rows of width w fit in effectBuffer. With a buffer of 1024 ints and w 24 that
		// is 42 rows, so h 100 is drawn as 42, 42 and 16.
		int rows = effectBuffer.length / Math.max(w, 1);
		// Filled once, for one band only: every band has the same colour, so later bands reuse it.
		for (int i = Math.min(rows, h) * w - 1; i >= 0; i--) {
			effectBuffer[i] = argb;
		}
		// A zero width draws nothing.
		for (int top = 0; w > 0 && top < h; top += rows) {
			drawBand(g, w, Math.min(rows, h - top), x, y + top);
		}
	}

	// Draws the first w x h pixels of effectBuffer. drawRGB would do, but not every phone blends
	// its alpha (MicroEmulator does not), while an image made from them is blended.
	private static void drawBand(Graphics g, int w, int h, int x, int y) {
		// processAlpha is true, so the alpha of each pixel is kept when blending.
		g.drawImage(Image.createRGBImage(effectBuffer, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public Object getData() {
		return pixels;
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

	private int offset(int module) {
		// Modules run left to right and then down. With imageW 32 and 8 x 8 modules there are 4
		// columns, so module 5 starts at row 8, column 8: 1 * 8 * 32 + 8 = 264.
		int columns = imageW / moduleW;
		return module / columns * moduleH * imageW + module % columns * moduleW;
	}

	// anchor is an anchor code, an index into directionOffsets (0 top-left ... 8 centre).
	public void drawModule(Graphics g, int module, int x, int y, int anchor) {
		blit(g, module, x + getDeltaX(anchor, moduleW), y + getDeltaY(anchor, moduleH), 0, moduleW, moduleH, moduleW,
				moduleH);
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
		drawModule(g, frame, x, y, anchor);
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int scaleX, int scaleY) {
		drawMirrored(g, frame, x, y, scaleX, scaleY);
	}

	// dir is a direction code (rotationOrder); the module's own top-left corner stays at x, y.
	public void draw(Graphics g, int frame, int x, int y, int dir) {
		blit(g, frame, x, y, dir, moduleW, moduleH, moduleW, moduleH);
	}

	// Fixed-point scales; a negative one mirrors that axis about x, y.
	public void drawMirrored(Graphics g, int frame, int x, int y, int scaleX, int scaleY) {
		// Both scales negative use code 2, x only 4, y only 6; TRANSFORMS turns these into mirror
		// bits 3, 1 and 2. A moduleW of 8 at scale 2 * ONE draws 16 wide.
		blit(g, frame, x, y, scaleX < 0 ? (scaleY < 0 ? 2 : 4) : (scaleY < 0 ? 6 : 0), moduleW, moduleH,
				Fixed.toInt(Fixed.multiply(Fixed.toFixed(moduleW), Math.abs(scaleX))),
				Fixed.toInt(Fixed.multiply(Fixed.toFixed(moduleH), Math.abs(scaleY))));
	}

	// Draws the top-left width x height part of the frame at x, y, mirrored when flip.
	public void drawFlipped(Graphics g, int frame, boolean flip, int x, int y, int width, int height) {
		// Code 4 mirrors x about the given x, so starting at x + width keeps the flipped part on x
		// to x + width.
		blit(g, frame, flip ? x + width : x, y, flip ? 4 : 0, width, height, width, height);
	}

	// Draws the top-left srcW x srcH part of the module stretched to w x h and turned by dir, with
	// the part's own top-left corner at x, y.
	private void blit(Graphics g, int module, int x, int y, int dir, int srcW, int srcH, int w, int h) {
		int flags = TRANSFORMS[dir];
		// With the axes swapped, the drawn part is h wide and w high.
		boolean swap = (flags & 4) != 0;
		int drawW = swap ? h : w;
		int drawH = swap ? w : h;
		int base = offset(module);
		// Rows per band, as in fillAlphaRect.
		int rows = effectBuffer.length / Math.max(drawW, 1);
		x += getDeltaX(cornerOf(dir), drawW);
		y += getDeltaY(cornerOf(dir), drawH);
		// A band of rows at a time, as many as effectBuffer holds.
		for (int top = 0; drawW > 0 && top < drawH; top += rows) {
			int count = Math.min(rows, drawH - top);
			for (int k = count * drawW - 1; k >= 0; k--) {
				// i and j are the column and row being drawn. With swap they read the source
				// transposed.
				int i = k % drawW;
				int j = top + k / drawW;
				// Takes the nearest source pixel: column 5 of a 16-wide draw from srcW 8 reads
				// source column 5 * 8 / 16 = 2.
				int u = (swap ? j : i) * srcW / w;
				int v = (swap ? i : j) * srcH / h;
				// A mirrored axis counts back from the part's far edge: with srcH 8, v 0 reads row
				// 7.
				effectBuffer[k] = pixels[base + ((flags & 2) != 0 ? srcH - 1 - v : v) * imageW
						+ ((flags & 1) != 0 ? srcW - 1 - u : u)];
			}
			// Each band is drawn before the next one overwrites effectBuffer.
			drawBand(g, drawW, count, x, y + top);
		}
	}

	public int getSysSize() {
		// Four bytes for each pixel, all charged to the sys pool.
		return size;
	}

	public int getExtSize() {
		return 0;
	}

	public void reset() {
		pixels = null;
	}
}
