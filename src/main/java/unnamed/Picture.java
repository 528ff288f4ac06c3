/*
 * Loads a PNG once and keeps a frame size taken from the packed argument. It draws parts of the
 * image with a direction and an anchor. Its bytes are charged to the ext pool until reset drops
 * the image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Kind 3: a PNG of the size loadPicture packed (0 takes the image's own), drawn by region.
 */
public final class Picture extends CachedImage {
	public int width;
	public int height;
	private Image image;
	private int size;

	public Picture(String path, int arg) {
		image = loadImage(path);
		// The high 16 bits give the width and the low 16 bits the height, so 16 << 16 | 8 means 16
		// by 8.
		width = sizeOr(arg >>> 16, image.getWidth());
		height = sizeOr(arg & 0xffff, image.getHeight());
		// Charged to the image pool; the cache gives it back when it frees the image.
		ResourcePool.consumeExt(size = image.getWidth() * image.getHeight() * Settings.getInt("PixelByte"));
	}

	// dir is a direction code (rotationOrder), anchor an anchor code as getDeltaX/Y take it. Placed
	// by its top-left corner, as Bitmap does.
	public void drawRegion(Graphics g, int srcX, int srcY, int w, int h, int dir, int x, int y, int anchor) {
		// Odd direction codes swap the axes, as Sprite's TRANSFORMS shows, so the anchor offset
		// takes h as the width and w as the height.
		g.drawRegion(image, srcX, srcY, w, h, rotationOrder[dir], x + getDeltaX(anchor, (dir & 1) == 0 ? w : h),
				y + getDeltaY(anchor, (dir & 1) == 0 ? h : w), Graphics.TOP | Graphics.LEFT);
	}

	public int getWidth(int frame) {
		return width;
	}

	public int getHeight(int frame) {
		return height;
	}

	public int getSysSize() {
		// Zero, because the whole image is charged to the ext pool.
		return 0;
	}

	public int getExtSize() {
		return size;
	}

	public void reset() {
		image = null;
	}
}
