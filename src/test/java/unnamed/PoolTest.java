/*
 * Tests the shared resource pool by writing small scripts, loading them into script instances and
 * watching either the pool level or whether a reload picks up a rewritten file. A script still
 * held in memory keeps its old value of global pv, so pv after a reload shows whether the pool
 * freed it. Every test starts with pool, and the class ends with pool(0), because the pool is
 * static and shared with other suites.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

import unnamed.ScriptWriter.Fn;

/** The memory pool: scripts charge it, drain frees the unused ones, harvest frees all. */
public class PoolTest {

	static final String PAD = new String(new char[1000]).replace('\0', 'x');

	/** A script whose constructor sets global pv to v; its 1000-char string costs 2040. */
	static void script(String path, int v, Fn... more) throws Exception {
		// The two fixed functions come first, so the extra functions from more start at index 2.
		Fn[] fns = new Fn[more.length + 2];
		// The padding string is pushed and dropped only to give the script a known memory cost;
		// the rest stores v into global pv.
		fns[0] = new Fn("Construct_0").str(PAD).op(9, 0).str("pv").num(1).num(v).op(8, -2).ret();
		fns[1] = new Fn("Main_0");
		System.arraycopy(more, 0, fns, 2, more.length);
		ScriptWriter.install(path, fns);
	}

	/** Frees what is unused, then gives the pool kb KB as the program does. */
	static void pool(int kb) {
		ResourcePool.harvest();
		// The refill is computed from the current level, so the starting amount does not depend on
		// what earlier tests left.
		ResourcePool.refillSys(-1 - ResourcePool.getSysPool());
		ResourcePool.addCapacity(kb, 0);
	}

	static ScriptInstance make() {
		return ScriptInstance.create(new ScriptHost(null), 8, 12, 16, false);
	}

	static int pv() {
		return ScriptInstance.getGlobal("pv").num;
	}

	@AfterClass
	public static void noPool() {
		pool(0);
	}

	@Test
	public void drainFreesUnusedKeepsUsedAndFailsWhenShort() throws Exception {
		pool(256);
		script("/d1.cs", 1);
		script("/d2.cs", 2);
		script("/d3.cs", 3);
		ScriptInstance a = make(), b = make();
		a.load("/d1.cs");
		b.load("/d2.cs");
		// Shrinks the pool to 3 KB while a holds /d1.cs and b holds /d2.cs, so the next load has
		// to drain.
		pool(3);
		a.load("/d3.cs");
		try {
			// 1 << 20 is 1048576, which a 3 KB pool cannot hold, so the message must start with
			// exactly that amount.
			ResourcePool.consumeSys(1 << 20);
			fail();
		} catch (EngineException e) {
			assertTrue(e.getMessage().startsWith("Need 1048576"));
		}
		pool(256);
		// The rewritten files only show up after a reload if the copy in memory was freed.
		script("/d1.cs", 11);
		script("/d2.cs", 22);
		a.load("/d1.cs");
		assertEquals(11, pv()); // freed by the drain, so loaded again
		a.load("/d2.cs");
		assertEquals(2, pv()); // in use by b, so kept
	}

	@Test
	public void drainAsksTheLargestForWhatIsShort() {
		pool(1);
		// Arrays let the anonymous user record what it was asked for and report that it gave
		// everything back.
		final int[] held = { 5000 }, asked = { 0 };
		ResourcePool.register(new MemoryUser() {
			public int getSysMemory() { return held[0]; }
			public int getExtMemory() { return 0; }
			public void freeSys(int amount) { asked[0] = amount; ResourcePool.refillSys(held[0]); held[0] = 0; }
			public void freeExt(int amount) {}
			public int[] releaseAll() { return new int[2]; }
		});
		ResourcePool.consumeSys(2000);
		// pool(1) leaves 1023 free, so the shortfall asked of the only user is 2000 - 1023 = 977.
		assertEquals(2000 - 1023, asked[0]);
	}

	@Test
	public void subScriptDestroyedTwiceIsRefundedOnce() throws Exception {
		pool(256);
		ScriptWriter.install("/k.cs", new Fn("Main_0"), new Fn("Q_0").ret(),
				new Fn("Go_0").str("Q").call(ScriptWriter.hashed(-906673664, 1), 0).ret(),
				new Fn("K_1").run(ScriptWriter.hashed(464674174, 1)).ret());
		ScriptInstance a = make();
		a.load("/k.cs");
		Value[] c = { new Value(a.call("Go_0", null)) };
		a.call("K_1", c);
		// The second K_1 call with the same handle must leave the pool level untouched.
		int once = ResourcePool.getSysPool();
		a.call("K_1", c);
		assertEquals(once, ResourcePool.getSysPool());
	}

	@Test
	public void harvestCallFreesAllUnused() throws Exception {
		pool(256);
		script("/h1.cs", 1);
		script("/h2.cs", 2);
		script("/h3.cs", 3, new Fn("H_0").run(ScriptWriter.hashed(477813502, 0)).ret());
		ScriptInstance a = make();
		a.load("/h1.cs");
		a.load("/h2.cs");
		a.load("/h3.cs");
		int before = ResourcePool.getSysPool();
		a.call("H_0", null);
		// More than 2 * 2040 coming back means at least two of the loaded scripts were freed.
		assertTrue(ResourcePool.getSysPool() - before > 2 * 2040);
		script("/h1.cs", 11);
		script("/h2.cs", 22);
		a.load("/h1.cs");
		assertEquals(11, pv());
		a.load("/h2.cs");
		assertEquals(22, pv());
	}
}
