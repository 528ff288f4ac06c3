/*
 * Tracks two memory budgets, sys and ext, both starting at -1, and reclaims memory from registered
 * MemoryUser producers when a request would exhaust one. consume subtracts after draining whenever
 * the pool is between zero and the amount; the try variants only drain; refill and harvest add
 * back.
 */
package unnamed;

public final class ResourcePool {
	private static ObjectList producers = new ObjectList();
	private static int sysPool = -1;
	private static int extPool = -1;

	/**
	 * Amounts are multiplied by 1024 through the shift; addCapacity(2, 0) adds 2048 to sysPool.
	 */
	public static void addCapacity(int sysAmount, int extAmount) {
		sysPool += sysAmount << 10;
		extPool += extAmount << 10;
	}

	public static void register(MemoryUser p) {
		if(producers.indexOf(p) < 0) producers.add(p);
	}

	/**
	 * A negative pool skips draining and simply goes further below zero; a critical drain that
	 * finds no producer throws before the subtraction.
	 */
	public synchronized static void consumeSys(int amount) {
		if(sysPool <= amount && sysPool >= 0) {
			drain(true, amount, true);
			sysPool -= amount;
		} else
			sysPool -= amount;
	}

	public synchronized static void tryConsumeSys(int amount) {
		if(sysPool <= amount && sysPool >= 0) drain(true, amount, false);
	}

	public synchronized static void refillSys(int amount) {
		sysPool += amount;
	}

	public synchronized static void consumeExt(int amount) {
		if(extPool <= amount && extPool >= 0) {
			drain(false, amount, true);
			extPool -= amount;
		} else
			extPool -= amount;
	}

	public synchronized static void tryConsumeExt(int amount) {
		if(extPool <= amount && extPool >= 0) drain(false, amount, false);
	}

	public synchronized static void refillExt(int amount) {
		extPool += amount;
	}

	/**
	 * Each round picks the producer reporting the most memory and asks it for what the pool
	 * lacks, at most its lead over the next largest. It stops once the pool exceeds amount, or
	 * when no producer reports above zero; in that case it throws error 4 only when crit.
	 */
	private static void drain(boolean sys, int amount, boolean crit) {
		do {
			MemoryUser target = null;
			int first = 0;
			int second = 0;

			for(int i = 0; i < producers.size; i++) {
				MemoryUser producer = (MemoryUser) producers.items[i];
				int level = sys ? producer.getSysMemory() : producer.getExtMemory();

				if(level > first) {
					target = producer;
					second = first;
					first = level;
				} else if(level > second)
					second = level;
			}

			if(target == null) {
				if(crit) throw new EngineException(4, "Need " + amount + " sys:" + sysPool + " ext:" + extPool);
				return;
			}

			if(sys) {
				// Frees the shortfall capped at the lead over the runner-up: levels 900 and 600
				// with a shortfall of 500 request 300.
				target.freeSys(Math.min(amount - sysPool, first - second));
				if(sysPool > amount) return;
			} else {
				target.freeExt(Math.min(amount - extPool, first - second));
				if(extPool > amount) return;
			}
		}
		while(true);
	}

	public static int getSysPool() {
		return sysPool;
	}

	public static int getExtPool() {
		return extPool;
	}

	public synchronized static void harvest() {
		for(int i = 0; i < producers.size; i++) {
			MemoryUser producer = (MemoryUser) producers.items[i];
			// Element 0 of each returned pair is added to sys, element 1 to ext.
			int[] delta = producer.releaseAll();
			sysPool += delta[0];
			extPool += delta[1];
		}

		System.gc();
	}
}
