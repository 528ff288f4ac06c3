package unnamed;

/**
 * Implementations report an index, a size and readiness, and can be reset.
 */
public interface Slot {
	int getIndex();

	int getSize();

	boolean isReady();

	void reset();
}
