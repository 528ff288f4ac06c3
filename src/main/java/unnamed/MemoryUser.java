/*
 * Lets ResourcePool read how much a holder uses of the sys and ext pools, and take back part or
 * all of it.
 */
package unnamed;

/**
 * A holder of memory that ResourcePool may ask to give some back.
 */
public interface MemoryUser {
	int getSysMemory();

	int getExtMemory();

	void freeSys(int amount);

	void freeExt(int amount);

	/**
	 * Frees all it can and returns the amounts freed: index 0 sys, index 1 ext.
	 */
	int[] releaseAll();
}
