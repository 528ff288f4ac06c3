/*
 * Caches images of three kinds, keyed by Resource objects built from a path, a kind and a packed
 * size. The load methods register a key once, charge its bookkeeping to ResourcePool, and may
 * build the image at once. getImage builds a registered key on demand and stamps it with
 * GameScreen's tick count, and releaseImage drops it from the cache and refills the pool. An image
 * reports itself freeable once the tick count has passed its stamp. Static helpers hold direction
 * arithmetic and the effect buffers and alpha table that initEffectTables sizes from Settings.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class CachedImage implements Slot {

	public static final int[] rotationOrder = { 0, 5, 3, 6, 2, 7, 1, 4 };
	public static final int[] directionOffsets = { 0x14, 0x11, 0x18, 0xa, 0x28, 0x21, 0x24, 0x6, 0x3 };
	/**
	 * The effect buffers and alpha table stay null unless initEffectTables finds a positive
	 * EffectBuffer setting.
	 */
	public static int[] effectBuffer;
	public static int[] columnBuffer;
	public static int[] rowBuffer;
	public static byte[][] alphaTable;
	public static int[] scratchBuffer;
	private static Cache imageCache;
	/**
	 * Every key registered by the load methods, each held once; a key stays here after
	 * releaseImage, so getImage can rebuild its image.
	 */
	private static ObjectList imageKeys;
	private int type;
	private int lastUsed;
	// The key this image was built from; the cache finds an image by comparing it.
	protected Resource key;

	public static void initEffectTables() {
		int effectSize;
		if ((effectSize = Settings.getInt("EffectBuffer")) <= 0) {
			return;
		}
		int screenW = Settings.getInt("ScreenW");
		int screenH = Settings.getInt("ScreenH");
		// Charges 4 bytes per int of the three buffers; the two 4096 terms equal the sizes of the
		// 64×64 byte table and the 1024-int scratch buffer.
		ResourcePool.consumeSys(effectSize * 4 + screenW * 4 + screenH * 4 + 4096 + 4096 + 128);
		effectBuffer = new int[effectSize];
		columnBuffer = new int[screenW];
		rowBuffer = new int[screenH];
		alphaTable = new byte[64][];
		scratchBuffer = new int[1024];
		for (int i = 0; i < 64; i++) {
			alphaTable[i] = new byte[64];
			for (int j = 0; j < 64; j++) {
				// Scales the product of two 0..63 levels back to 0..63 and shifts it left by 2;
				// for i=21 and j=30, 630/63=10 is stored as 40. Results of 128 and up wrap
				// negative in the byte cast.
				alphaTable[i][j] = (byte) ((i * j / 63) << 2);
			}
		}
	}

	/**
	 * Directions 1, 8 and 5 move x back by half the step, and 2, 3 and 4 by the whole step; with
	 * step 10, direction 3 gives x −10 here and y −5 from getDeltaY.
	 */
	public static int getDeltaX(int direction, int step) {
		if (direction == 1 || direction == 8 || direction == 5) {
			return -step / 2;
		} else if (direction == 2 || direction == 3 || direction == 4) {
			return -step;
		}
		return 0;
	}

	public static int getDeltaY(int direction, int step) {
		if (direction == 7 || direction == 8 || direction == 3) {
			return -step / 2;
		} else if (direction == 6 || direction == 5 || direction == 4) {
			return -step;
		}
		return 0;
	}

	// Applies the codes in path[1..path[0]] to the direction, last code first
	public static final int remapDirection(int[] path, int direction) {
		// Example: for path {2, 4, 2} and direction 2, code 2 turns 2 into 0; then code 4 meets
		// direction 0, which no case lists, so 4 is returned.
		for (int k = path[0]; k > 0; k--) {
			int code = path[k];
			int current = direction;
			int next;
			if (code == 0) {
				next = current;
			} else {
				switch (current) {
					case 2:
						next = (code == 4) ? 6 : (code == 2) ? 0 : 4;
						break;
					case 4:
						next = (code == 4) ? 0 : (code == 2) ? 6 : 2;
						break;
					case 6:
						next = (code == 4) ? 2 : (code == 2) ? 4 : 0;
						break;
					default:
						next = code;
						break;
				}
			}
			direction = next;
		}
		return direction;
	}

	public static synchronized Resource loadPicture(String path, int width, int height) {
		Resource resource;
		// Width fills the high 16 bits and height the low 16, so 100×50 packs to 0x00640032; the
		// image is always built, and the key, not the image, is returned.
		CachedImage.lookupOrCreate(resource = new Resource(path, 3,
						((width & 0xffff) << 16) | (height & 0xffff)),
				true);
		return resource;
	}

	public static synchronized Resource loadBitmap(String path, int width, int height, boolean create) {
		int packed = Bitmap.pack(width, height);
		Resource resource;
		CachedImage.lookupOrCreate(resource = new Resource(path, 1, packed), create);
		return resource;
	}

	public static synchronized Resource loadSprite(String path, int width, int height, boolean create) {
		int packed = Sprite.pack(width, height);
		Resource resource;
		CachedImage.lookupOrCreate(resource = new Resource(path, 2, packed), create);
		return resource;
	}

	private static CachedImage lookupOrCreate(Resource key, boolean create) {
		CachedImage image;
		if ((image = (CachedImage) imageCache.get(key)) != null) {
			return image;
		}
		// A key is registered and charged only once, at 28 + 2 × path length + 40, so a
		// 10-character path costs 88.
		if (imageKeys.find(key) == null) {
			imageKeys.add(key);
			ResourcePool.consumeSys(28 + (key.path.length() << 1) + 40);
		}
		// Without create the result stays null, and the key waits in imageKeys for getImage to
		// build it.
		if (create) {
			image = CachedImage.createFromKey(key);
		}
		return image;
	}

	public static synchronized CachedImage getImage(Resource key) {
		CachedImage image;
		Resource resource;
		if ((image = (CachedImage) imageCache.get(key)) == null
				&& (resource = (Resource) imageKeys.find(key)) != null) {
			// The stored key from imageKeys, not the argument, becomes the new image's key.
			image = CachedImage.createFromKey(resource);
		}
		if (image == null) {
			String message = new StringBuffer().append("Image No mark : path=").append(key.path)
					.append(", arg=").append(key.arg).toString();
			throw new EngineException(4, message);
		}
		// Marks the image used this tick, so isFreeable stays false until the tick count advances.
		image.lastUsed = GameScreen.getTickCount();
		return image;
	}

	public static synchronized void releaseImage(Resource key) {
		// Going through getImage means an unregistered key throws, and a registered but unbuilt
		// one is built before it is released.
		CachedImage image = CachedImage.getImage(key);
		image.reset();
		imageCache.remove(key);
		// The image's own size figures go back to both pools once it has left the cache.
		ResourcePool.refillSys(image.getSysSize());
		ResourcePool.refillExt(image.getExtSize());
		System.gc();
	}

	private static CachedImage createFromKey(Resource key) {
		String path = key.path;
		int kind = key.kind;
		int arg = key.arg;
		CachedImage image;
		switch (kind) {
			case 1:
				image = new Bitmap(path, arg);
				break;
			case 2:
				image = new Sprite(path, arg);
				break;
			case 3:
				image = new Picture(path, arg);
				break;
			default:
				throw new EngineException(2, new StringBuffer().append("Invalid type ").append(kind).toString());
		}
		// Type and key are set before the image enters the cache, since cache lookups compare
		// keys.
		image.type = kind;
		image.key = key;
		System.gc();
		imageCache.add(image);
		return image;
	}

	public final int getType() {
		return this.type;
	}

	// Loads a PNG of the suite.
	static Image loadImage(String path) {
		try {
			return Image.createImage(Utils.openResource(path));
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from opening or decoding becomes EngineException code 1 naming the
			// path.
			throw new EngineException(1, "Don't load image " + path);
		}
	}

	// A packed size of 0 takes the whole image's.
	static int sizeOr(int packed, int whole) {
		return packed == 0 ? whole : packed;
	}

	// The anchor code (directionOffsets) of the corner where a module's top-left lands when drawn
	// with direction dir (rotationOrder): 0 top-left, 2 top-right, 4 bottom-right, 6 bottom-left.
	static int cornerOf(int dir) {
		return (dir + (dir >> 2) & 3) << 1;
	}

	public boolean equals(Object o) {
		return key.equals(o);
	}

	public abstract int getWidth(int frame);
	public abstract int getHeight(int frame);

	@Override
	public boolean isFreeable() {
		// Example: an image last used at tick 5 is freeable from tick 6 on.
		if (this.lastUsed < GameScreen.getTickCount()) {
			return true;
		}
		return false;
	}

	static {
		// Registered with ResourcePool before any image lookup can run.
		ResourcePool.register(imageCache = new Cache());
		imageKeys = new ObjectList();
	}
}
