/*
 * Drives the save store through script calls: each helper call builds a one-function script that
 * pushes the arguments and calls a built-in by hash, then runs it in a fresh instance. Within a
 * test the order matters: a store is selected, filled, saved, changed and loaded again, so each
 * check shows which values came from the save. The store state is static in SaveDataManager, and
 * the two tests use different store names.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.ScriptWriter.Fn;

public class SaveTest {
	static int n;

	/** Runs the built-in of the given hash from a script with the arguments (int[] is an array). */
	static Value run(ScriptHost host, int hash, Object... a) throws Exception {
		Emulator.start();
		Fn f = new Fn("F_0").op(10, 0).op(22, 1);
		for (Object o : a) {
			if (o instanceof String) {
				f.str((String) o);
			} else if (o instanceof Boolean) {
				f.bool((Boolean) o);
			} else if (o instanceof int[]) {
				for (int i = 0; i < ((int[]) o).length; i++) {
					f.num(i).num(1).num(((int[]) o)[i]).op(8, 1);
				}
				// The element values go into variable 1 one by one, then the whole array is pushed
				// as a single argument.
				f.load(1);
			} else {
				f.num((Integer) o);
			}
		}
		// A new path on every call keeps a script from an earlier call, still held under the same
		// name, from being run instead.
		String path = "/x" + n++ + ".cs";
		ScriptWriter.install(path, new Fn("Main_0").ret(), f.call(ScriptWriter.hashed(hash, a.length), 2).ret());
		ScriptInstance si = ScriptInstance.create(host, 0, 0, 0, false);
		si.load(path);
		return new Value(si.call("F_0", null));
	}

	static Value run(int hash, Object... a) throws Exception {
		return run(new ScriptHost(null), hash, a);
	}

	static final int SELECT = -1482170790, DELETE = -1700387016, PUT = 142479327, GET = 357096402,
			REMOVE = -1320569657, SAVE = 1358862922, LOAD = -413788113;

	@Test
	public void noStoreSelected() throws Exception {
		java.lang.reflect.Field f = SaveDataManager.class.getDeclaredField("currentName");
		f.setAccessible(true);
		// Clearing the private current store name by reflection stands for no SELECT having been
		// made.
		f.set(null, null);
		try {
			run(SAVE);
			fail();
		} catch (EngineException e) {
			assertTrue(e.getMessage().indexOf("select") > 0);
		}
	}

	@Test
	public void jobs() throws Exception {
		// False shows s1 did not exist yet; after SAVE the same select answers true.
		assertFalse(run(SELECT, "s1").isTrue());
		run(PUT, "a", 7);
		assertEquals(7, run(GET, "a").getInt());
		run(PUT, "b", "x");
		run(REMOVE, "b");
		assertEquals(Value._null, run(GET, "b").kind);
		run(SAVE);
		assertTrue(run(SELECT, "s1").isTrue());
		run(PUT, "a", 8);
		// LOAD answers true and brings back the 7 saved before a was set to 8.
		assertTrue(run(LOAD).isTrue());
		assertEquals(7, run(GET, "a").getInt());
		run(DELETE);
		assertFalse(run(SELECT, "s1").isTrue());
		assertFalse(run(LOAD).isTrue());
	}

	@Test
	public void eachKindRoundTrips() throws Exception {
		run(SELECT, "s2");
		run(PUT, "t", true);
		run(PUT, "i", -5);
		run(PUT, "s", "hi");
		run(PUT, "a", new int[] { 3, 4 });
		Value o = new Value();
		o.setObject(this);
		// A script cannot build a Java object, so it is put in directly; after LOAD it reads back
		// as null.
		SaveDataManager.put("o", o);
		run(SAVE);
		run(PUT, "i", 0);
		run(LOAD);
		assertTrue(run(GET, "t").isTrue());
		assertEquals(-5, run(GET, "i").getInt());
		assertEquals("hi", run(GET, "s").getString());
		Value a = run(GET, "a");
		assertEquals(Value.arrays, a.kind);
		assertEquals(4, ((Value) a.getArray().items[1]).getInt());
		assertEquals(Value._null, run(GET, "o").kind);
	}
}
