/*
 * Keys the image cache. hashCode sums the same three fields that equals compares, so equal keys
 * always hash alike.
 */
package unnamed;

/**
 * The key of a cached image: its path, its kind (1 Bitmap, 2 Sprite, 3 Picture) and the argument
 * it was made with. Equal when all three are.
 */
public final class Resource {
	public String path;
	public int kind;
	public int arg;

	public Resource(String path, int kind, int arg) {
		this.path = path;
		this.kind = kind;
		this.arg = arg;
	}

	public boolean equals(Object o) {
		// A non-Resource argument throws ClassCastException.
		Resource r = (Resource) o;
		return kind == r.kind && arg == r.arg && path.equals(r.path);
	}

	public int hashCode() {
		return path.hashCode() + kind * 31 + arg;
	}
}
