/*
 * Builds small scripts with ScriptWriter, installs each under its own resource path, loads it into
 * a ScriptInstance and calls its functions, then checks the returned value's text, globals read
 * back through the static getGlobal, or the message of an EngineException. Globals are read
 * through static calls, so each test writes global names no other test uses. Spawned scripts and
 * waits only advance when tick calls tickAll. The last group of tests loads the program's classes
 * again through ShortStreams, so that resource reads meet a stream whose available() is always 1.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

import unnamed.ScriptWriter.Fn;

/** The script VM's jobs, run from scripts written by ScriptWriter. */
public class VmTest {

	/**
	 * Load counter, static so it keeps counting across tests: the paths go "/vm0.cs", "/vm1.cs"
	 * and so on, and no two loads in a run share a path.
	 */
	static int n;

	/**
	 * Builtins are named by a hash and an argument count, which ScriptWriter.hashed combines; the
	 * hashes are used as they stand.
	 */
	static String h(int hash, int argc) {
		return ScriptWriter.hashed(hash, argc);
	}

	static final String PUSH = h(-1893054355, 2), POP = h(77299107, 1), INS = h(606431309, 3),
			REM = h(-448178345, 2), LEN = h(2001045816, 1), REG = h(557520195, 2), BIND = h(1600144837, 2),
			SNAME = h(1256577949, 1), DYN = h(-1442983381 + 2, 3), SPAWN = h(-906673664, 1),
			SCOPED = h(-791767488, 1), WAIT = h(1252859529, 0);

	/**
	 * The instance comes back already loaded, so its functions can be called at once and any
	 * globals it writes can be read with g.
	 */
	static ScriptInstance load(Fn... fns) throws Exception {
		String p = "/vm" + n++ + ".cs";
		ScriptWriter.install(p, fns);
		ScriptInstance si = ScriptInstance.create(new Scene1(null), 8, 32, 32, false);
		si.load(p);
		return si;
	}

	static String run(Fn f) throws Exception {
		// Every load in this class has a Main_0, so run puts an empty one ahead of f, then calls f
		// by name with no arguments.
		return load(new Fn("Main_0"), f).call(f.name, null).toString();
	}

	/** A function that first clears variables 0 and 1, which the executor keeps between calls. */
	static Fn fn(String name) {
		return new Fn(name).op(10, 0).op(22, 0).op(10, 0).op(22, 1);
	}

	/** Appends s (or 1) to global k. */
	static Fn add(Fn f, String k, String s) {
		f.str(k).num(1);
		// With s null the global grows by one per call, which is how tc and w count passes; with a
		// string it gains that text, giving "CMD" in loadUnloadAndOrder.
		return (s == null ? f.num(1) : f.str(s)).num(11).op(12, -2);
	}

	static String g(String k) {
		return ScriptInstance.getGlobal(k).toString();
	}

	static void tick(int times) {
		while (times-- > 0) ScriptInstance.tickAll();
	}

	@Test
	public void operatorsOnEveryKind() throws Exception {
		// Each group pushes its operands, applies one operator and stores the result, so the
		// expected list holds twelve results in the order the groups are written.
		assertEquals("[2,1,true,false,a1,false,5,false,-5,false,false,2]", run(fn("A_0")
				.num(7).num(3).op(19, 14).op(23, 0).num(7).num(3).op(19, 16).op(23, 0)
				.num(2).num(3).op(19, 3).op(23, 0).bool(true).bool(false).op(19, 9).op(23, 0)
				.str("a").num(1).op(19, 11).op(23, 0).str("x").str("x").op(19, 7).op(23, 0)
				.op(10, 0).num(5).op(19, 11).op(23, 0).num(5).op(10, 0).op(19, 3).op(23, 0)
				.num(5).op(18, 15).op(23, 0).bool(true).op(18, 10).op(23, 0)
				.num(1).bool(true).op(19, 4).op(23, 0).num(6).num(3).op(19, 18).op(23, 0).load(0).ret()));
	}

	@Test
	public void variablesReferencesLocalsGlobals() throws Exception {
		assertEquals("[12,5,8]", run(fn("V_0").num(4).store(1).op(20, 1).op(22, 2).num(9).store(2)
				.num(3).num(11).op(11, 2).load(1).op(23, 0).str("L").num(1).num(5).op(8, -1)
				.str("L").num(1).op(6, -1).op(23, 0).str("L").num(1).op(21, -1).op(22, 2).num(8).store(2)
				.str("L").num(1).op(6, -1).op(23, 0).str("Gv").num(1).num(6).op(8, -2).load(0).ret()));
		// Gv was written by the script, yet it is read here after the call has returned.
		assertEquals("6", g("Gv"));
	}

	@Test
	public void arraysAndStructs() throws Exception {
		// Going by the builtin names and the expected list, pushes make the array [1,2,3,4], INS
		// gives [0,1,2,3,4], REM with 1 gives [0,2,3,4], POP answers 4, LEN then answers 3,
		// element 1 is 2, and writing 7 at element 0 leaves [7,2,3].
		assertEquals("[4,3,2,[7,2,3]]", run(fn("R_0").num(1).op(23, 0).num(2).op(23, 0)
				.op(20, 0).num(3).run(PUSH).op(20, 0).num(4).run(PUSH).op(20, 0).num(0).num(0).run(INS)
				.op(20, 0).num(1).run(REM).op(20, 0).call(POP, 0).op(23, 1).load(0).call(LEN, 0).op(23, 1)
				.num(1).num(1).op(6, 0).op(23, 1).num(0).num(1).num(7).op(8, 0).load(0).op(23, 1).load(1).ret()));
		assertEquals("[5,Pt]", run(fn("S_0").str("Pt").str("x,y").run(REG).op(20, 0).str("Pt").run(BIND)
				.str("y").num(1).num(5).op(8, 0).str("y").num(1).op(6, 0).op(23, 1)
				.load(0).call(SNAME, 0).op(23, 1).load(1).ret()));
	}

	@Test
	public void callsAndDynamicCall() throws Exception {
		// Add_2 stores its arguments in reverse, because the last one pushed is popped first: with
		// 2 and 3 pushed, variable 1 gets 3 and variable 0 gets 2.
		ScriptInstance si = load(new Fn("Main_0"), new Fn("Add_2").store(1).store(0).load(0).load(1).op(19, 11).ret(),
				fn("F_0").num(2).num(3).call("Add_2", 4).op(23, 0).str("Add").num(2).num(5).call(DYN, 4)
						.op(23, 0).load(0).ret());
		assertEquals("[5,7]", si.call("F_0", null).toString());
	}

	@Test
	public void stringBuiltins() throws Exception {
		assertEquals("[bcd,3,a+b,A,66,string,35]", run(fn("T_0")
				.str("abcdef").num(1).num(4).call(h(-2061096091, 3), 0).op(23, 0)
				.str("a,b,c").str(",").call(h(-2001811379, 2), 0).call(LEN, 0).op(23, 0)
				.str("a-b").str("-").str("+").call(h(-455417496, 3), 0).op(23, 0)
				.num(65).call(h(502825731, 1), 0).op(23, 0).str("AB").num(1).call(h(509367259, 2), 0).op(23, 0)
				.num(12).call(h(-526561474, 1), 0).call(h(-611829181, 1), 0).op(23, 0)
				.str("34").call(h(86957174, 1), 0).num(1).op(19, 11).op(23, 0).load(0).ret()));
	}

	@Test
	public void subScriptThreads() throws Exception {
		ScriptInstance si = load(new Fn("Main_0").run(WAIT).jump(16, 0),
				add(new Fn("Loop_0"), "tc", null).run(WAIT).jump(16, 0),
				new Fn("Go_1").call(SPAWN, 0).ret(), new Fn("In_0").str("Loop").call(SCOPED, 0).ret(),
				new Fn("Sc_0").call("In_0", 0).ret(),
				new Fn("Pz_1").call(h(-615940232, 1), 0).ret(), new Fn("Rz_1").call(h(-771474775, 1), 0).ret(),
				new Fn("PA_0").call(h(-615940233, 0), 0).ret(), new Fn("RA_0").call(h(-771474776, 0), 0).ret(),
				new Fn("K_1").call(h(464674174, 1), 0).ret(),
				new Fn("Tp_0").run(h(-240364744, 0)).run(WAIT).run(h(-2060038241, 0)).run(WAIT).ret(),
				new Fn("Sz_0").num(8).num(12).num(40).run(h(168237322, 3)).str("V").call(SPAWN, 0).ret(),
				fn("V_0").num(7).store(39).str("tv").num(1).load(39).op(8, -2).ret());
		Value[] a = { new Value("Loop") };
		// The spawned child is copied back into a[0], so the later calls to Pz_1, Rz_1 and K_1 get
		// the child itself as their argument.
		a[0].copyFrom(si.call("Go_1", a));
		ScriptInstance c = (ScriptInstance) a[0].value;
		tick(2);
		assertEquals("2", g("tc"));
		si.call("Pz_1", a);
		tick(2);
		assertEquals("2", g("tc"));
		si.call("Rz_1", a);
		tick(2);
		assertEquals("3", g("tc"));
		si.call("PA_0", null);
		tick(2);
		si.call("RA_0", null);
		tick(3);
		assertEquals("4", g("tc"));
		// The child that In_0 spawns through SCOPED is already dead once Sc_0 returns.
		assertFalse(((ScriptInstance) si.call("Sc_0", null).value).isAlive());
		si.call("Go_1", new Value[] { new Value("Tp") });
		tick(1);
		assertFalse(c.isActiveInStack());
		tick(1);
		assertTrue(c.isActiveInStack());
		si.call("Sz_0", null);
		tick(1);
		assertEquals("7", g("tv"));
		si.call("K_1", a);
		assertFalse(c.isAlive());
		ScriptInstance d = (ScriptInstance) si.call("Go_1", new Value[] { new Value("Loop") }).value;
		// Destroying the parent also ends a child it spawned through Go_1.
		si.destroy();
		assertFalse(d.isAlive());
	}

	@Test
	public void waits() throws Exception {
		ScriptInstance.setGlobal("PerSecondFrame", new Value(30));
		// Seven ticks give "1122234": the first wait, given 2, holds w at 1 for two ticks; the
		// second, given 100 with PerSecondFrame at 30, holds it at 2 for three ticks; the plain
		// WAIT holds it at 3 for one tick.
		Fn m = add(new Fn("Main_0"), "w", null).num(2).run(h(1252859530, 1));
		m = add(add(m, "w", null).num(100).run(h(1541639476, 1)), "w", null).run(WAIT);
		load(add(m, "w", null).ret());
		StringBuffer seen = new StringBuffer();
		for (int i = 0; i < 7; i++) {
			ScriptInstance.tickAll();
			seen.append(g("w"));
		}
		assertEquals("1122234", seen.toString());
	}

	@Test(timeout = 5000)
	public void waitInsideCallEndsAtOnce() throws Exception {
		// The timeout stops the test if a wait inside a direct call blocks; the expected 5 shows
		// both waits pass without a tick.
		assertEquals("5", run(new Fn("Wt_0").num(2).run(h(1252859530, 1)).run(WAIT).num(5).ret()));
	}

	/** The program's classes again, with resource streams that report one byte available. */
	static class ShortStreams extends URLClassLoader {
		ShortStreams() {
			// The search path is the location of the program's own classes, and the parent is the
			// loader that loaded them.
			super(new URL[] { Utils.class.getProtectionDomain().getCodeSource().getLocation() },
					Utils.class.getClassLoader());
		}

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			Class<?> c = findLoadedClass(name);
			// Classes in package unnamed are defined again here rather than asked of the parent,
			// so their resource reads pass through the wrapped stream below; every other class is
			// delegated.
			return c != null ? c : name.startsWith("unnamed.") ? findClass(name) : super.loadClass(name, resolve);
		}

		public InputStream getResourceAsStream(String name) {
			// Reads still reach the whole resource; only available() is fixed at 1, so any code
			// that sized a read by it would get a single byte.
			return new FilterInputStream(super.getResourceAsStream(name)) {
				public int available() {
					return 1;
				}
			};
		}
	}

	static String resourceHash(ClassLoader l) throws Exception {
		// Looked up by name through the given loader, because the ShortStreams copy is a different
		// class; the method is private, hence setAccessible.
		Method m = Class.forName("unnamed.ScriptObject", true, l).getDeclaredMethod("hashResource", String.class);
		m.setAccessible(true);
		return (String) m.invoke(null, "/config.cs");
	}

	@Test
	public void resourceHashAndTextReadTheWholeFile() throws Exception {
		String whole = resourceHash(Utils.class.getClassLoader());
		assertEquals(8, whole.length());
		// The hash must equal the one computed over the whole file, even when available() reports
		// a single byte.
		assertEquals(whole, resourceHash(new ShortStreams()));
		Method text = Class.forName("unnamed.Font", true, new ShortStreams()).getMethod("load", String.class);
		assertEquals(Font.load("/config.cs"), text.invoke(null, "/config.cs"));
	}

	@Test
	public void loadUnloadAndOrder() throws Exception {
		// The library is installed at a fixed path outside the counter's, and is loaded and
		// unloaded by name at run time.
		ScriptWriter.install("/vmlib.cs", new Fn("Lib_0").num(42).ret());
		ScriptInstance si = load(add(new Fn("Construct_0"), "o", "C").ret(), add(new Fn("Main_0"), "o", "M").ret(),
				add(new Fn("Destroy_0"), "o", "D").ret(), new Fn("Ld_1").call(h(205528677, 1), 0).ret(),
				new Fn("Un_1").call(h(2004637079, 1), 0).ret(), new Fn("Def_1").call(h(1264181185, 1), 0).ret());
		Value[] lib = { new Value("/vmlib.cs") }, fn = { new Value("Lib_0") };
		si.call("Ld_1", lib);
		assertEquals(42, si.call("Lib_0", null).num);
		assertTrue(si.call("Def_1", fn).isTrue());
		si.call("Un_1", lib);
		assertFalse(si.call("Def_1", fn).isTrue());
		// Construct has already run during load, but Main and Destroy have not; the first tick
		// runs Main and then Destroy, giving "CMD".
		assertEquals("C", g("o"));
		tick(1);
		assertEquals("CMD", g("o"));
	}

	@Test
	public void errors() throws Exception {
		ScriptInstance si = load(new Fn("Main_0"), new Fn("Bad_0").op(26, 0), new Fn("Rec_0").call("Rec_0", 0),
				new Fn("Self_0").op(20, 0).op(22, 0).load(0), new Fn("Op_0").str("a").num(1).op(19, 12));
		String[][] cases = { { "No_0", "Invalid function No_0" }, { "Bad_0", "Invalid command 26" },
				{ "Rec_0", "Function stack overflow" }, { "Self_0", "Self refer error" },
				{ "Op_0", "Invalid operation: string - number" } };
		// The same instance is used for every case, so each error must leave it fit for the next
		// call; fail throws an AssertionError, which the catch below lets through.
		for (int i = 0; i < cases.length; i++) {
			try {
				si.call(cases[i][0], null);
				fail(cases[i][0]);
			} catch (EngineException e) {
				assertEquals(cases[i][1], e.getMessage());
			}
		}
	}
}
