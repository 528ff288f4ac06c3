package unnamed;

/**
 * Implementations report the bytes they hold of the sys and ext pools and whether they may be
 * freed, and can be reset.
 */
public interface Slot {
	int getSysSize();

	int getExtSize();

	boolean isFreeable();

	void reset();
}
