package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Kind 2: a PNG kept as ARGB pixels and cut into equal modules like Bitmap, drawn with drawRGB so
 * that it can be scaled and mirrored and its alpha blended. Scaled and turned drawing goes row by
 * row through scratchBuffer, so the effect tables must exist.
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
		return Bitmap.pack(width, height);
	}

	public Sprite(String path, int arg) {
		Image image = loadImage(path);
		int imageH = image.getHeight();
		imageW = image.getWidth();
		pixels = new int[imageW * imageH];
		image.getRGB(pixels, 0, imageW, 0, 0, imageW, imageH);
		moduleW = sizeOr(arg >>> 16, imageW);
		moduleH = sizeOr(arg & 0xffff, imageH);
		// The pixels are charged to the system pool; the cache gives them back when it frees them.
		ResourcePool.consumeSys(size = pixels.length << 2);
	}

	// Fills the rectangle with an ARGB colour, blended by its alpha, through effectBuffer.
	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		for (int i = Math.min(w, effectBuffer.length) - 1; i >= 0; i--) {
			effectBuffer[i] = argb;
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(effectBuffer, 0, w, x, y + j, w, 1, true);
		}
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

	public int getOffsetX(int frame) {
		return moduleW;
	}

	public int getOffsetY(int frame) {
		return moduleH;
	}

	private int offset(int module) {
		int columns = imageW / moduleW;
		return module / columns * moduleH * imageW + module % columns * moduleW;
	}

	// anchor is an anchor code, an index into directionOffsets (0 top-left ... 8 centre).
	public void drawModule(Graphics g, int module, int x, int y, int anchor) {
		g.drawRGB(pixels, offset(module), imageW, x + getDeltaX(anchor, moduleW), y + getDeltaY(anchor, moduleH),
				moduleW, moduleH, true);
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
		blit(g, frame, x, y, scaleX < 0 ? (scaleY < 0 ? 2 : 4) : (scaleY < 0 ? 6 : 0), moduleW, moduleH,
				Fixed.toInt(Fixed.multiply(Fixed.toFixed(moduleW), Math.abs(scaleX))),
				Fixed.toInt(Fixed.multiply(Fixed.toFixed(moduleH), Math.abs(scaleY))));
	}

	// Draws the top-left width x height part of the frame at x, y, mirrored when flip.
	public void drawFlipped(Graphics g, int frame, boolean flip, int x, int y, int width, int height) {
		blit(g, frame, flip ? x + width : x, y, flip ? 4 : 0, width, height, width, height);
	}

	// Draws the top-left srcW x srcH part of the module stretched to w x h and turned by dir, with
	// the part's own top-left corner at x, y.
	private void blit(Graphics g, int module, int x, int y, int dir, int srcW, int srcH, int w, int h) {
		int flags = TRANSFORMS[dir];
		boolean swap = (flags & 4) != 0;
		int drawW = swap ? h : w;
		int drawH = swap ? w : h;
		int base = offset(module);
		x += getDeltaX(cornerOf(dir), drawW);
		y += getDeltaY(cornerOf(dir), drawH);
		for (int j = 0; j < drawH; j++) {
			for (int i = 0; i < drawW; i++) {
				int u = (swap ? j : i) * srcW / w;
				int v = (swap ? i : j) * srcH / h;
				scratchBuffer[i] = pixels[base + ((flags & 2) != 0 ? srcH - 1 - v : v) * imageW
						+ ((flags & 1) != 0 ? srcW - 1 - u : u)];
			}
			g.drawRGB(scratchBuffer, 0, drawW, x, y + j, drawW, 1, true);
		}
	}

	public int getIndex() {
		return size;
	}

	public int getSize() {
		return 0;
	}

	public void reset() {
		pixels = null;
	}
}
