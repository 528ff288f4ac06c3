/*
 * Keeps slots in one list, searched by key, for the resource pool to measure and shrink. freeSys
 * and freeExt free slots in list order until that kind of memory reaches the amount, then give
 * both freed amounts back to ResourcePool. releaseAll frees every freeable slot and only returns
 * the amounts.
 */
package unnamed;

/**
 * Slots found by key. As a MemoryUser it reports and frees only its freeable slots.
 */
public final class Cache implements MemoryUser {

	private final ObjectList slots = new ObjectList();

	public Slot get(Object key) {
		return (Slot) slots.find(key);
	}

	public void add(Slot slot) {
		slots.add(slot);
	}

	public void remove(Object key) {
		slots.remove(key);
	}

	private int held(boolean sys) {
		int total = 0;
		for (int i = 0; i < slots.size; i++) {
			Slot s = (Slot) slots.items[i];
			if (s.isFreeable()) total += sys ? s.getSysSize() : s.getExtSize();
		}
		return total;
	}

	public int getSysMemory() {
		return held(true);
	}

	public int getExtMemory() {
		return held(false);
	}

	/**
	 * Frees freeable slots holding memory of the pool until amount is freed, at least one; with all
	 * true, frees every freeable slot. Returns the sys and ext amounts freed.
	 */
	private int[] free(boolean sys, int amount, boolean all) {
		int[] freed = new int[2];
		for (int i = 0; i < slots.size; i++) {
			Slot s = (Slot) slots.items[i];
			// Unless all is set, a slot holding none of the asked kind of memory is kept, since
			// freeing it would not help.
			if (s.isFreeable() && (all || (sys ? s.getSysSize() : s.getExtSize()) > 0)) {
				freed[0] += s.getSysSize();
				freed[1] += s.getExtSize();
				s.reset();
				// i-- makes the loop revisit the index that the next slot has shifted into.
				slots.removeAt(i--);
				// Example: ext slots of 300 and 500 bytes with amount 400: both are freed, 800 in
				// all, since the first alone falls short.
				if (!all && (sys ? freed[0] : freed[1]) >= amount) break;
			}
		}
		return freed;
	}

	public void freeSys(int amount) {
		refill(free(true, amount, false));
	}

	public void freeExt(int amount) {
		refill(free(false, amount, false));
	}

	private static void refill(int[] freed) {
		ResourcePool.refillSys(freed[0]);
		ResourcePool.refillExt(freed[1]);
	}

	public int[] releaseAll() {
		return free(true, 0, true);
	}
}
