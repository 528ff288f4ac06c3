/*
 * Assembles test scripts in memory and writes them as packed files the engine can load. It also
 * builds function names with a chosen String.hashCode, so tests can reach built-ins that are
 * looked up by hash. Fn collects one function's code words, string constants and large ints. pack
 * merges all strings into one table and writes, in order, the names, the table, per-function index
 * maps, int tables and code. invoke calls a built-in straight from Java without a script.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes compiled scripts (.cs) in the format PackedData.load reads: an int N, then N bytes XOR-ed
 * with the ASCII digits of N. Functions are assembled word by word: low 5 bits the opcode, upper
 * 11 bits the argument biased by 0x400 (jumps take the unbiased target).
 */
public final class ScriptWriter {

	/** One script function and its own string and int tables. */
	public static final class Fn {
		final String name;
		final List<String> strings = new ArrayList<String>();
		final List<Integer> ints = new ArrayList<Integer>();
		/**
		 * Each entry becomes one 16-bit word, so after biasing an argument must fit 11 bits: -1024
		 * through 1023.
		 */
		final List<Integer> code = new ArrayList<Integer>();

		public Fn(String name) {
			this.name = name;
		}

		/** Emits opcode with a biased argument. */
		public Fn op(int opcode, int arg) {
			// For example op(2, 5) gives ((5 + 1024) << 5) | 2 = 32930.
			code.add(((arg + 0x400) << 5) | opcode);
			return this;
		}

		/** Emits a jump (15, 16, 17, 24, 25) to an absolute word position. */
		public Fn jump(int opcode, int target) {
			code.add((target << 5) | opcode);
			return this;
		}

		/** The position of the next word, for jump targets. */
		public int here() {
			return code.size();
		}

		/** Sets the target of the jump at position at. */
		public Fn patch(int at, int target) {
			// Only the low 5 opcode bits of the old word are kept, so the placeholder target given
			// to jump is thrown away.
			code.set(at, (target << 5) | (code.get(at) & 0x1F));
			return this;
		}

		public int constant(String s) {
			// Strings are shared within one function: asking twice for the same text answers the
			// first index.
			int i = strings.indexOf(s);
			if (i < 0) {
				strings.add(s);
				i = strings.size() - 1;
			}
			return i;
		}

		/** Pushes a string. */
		public Fn str(String s) {
			return op(4, constant(s));
		}

		/** Pushes an int. */
		public Fn num(int n) {
			// Values in the 11-bit range go inline; larger ones, such as 5000, go into the ints
			// table and are pushed by their index.
			if (n >= -1024 && n < 1024) {
				return op(2, n);
			}
			ints.add(n);
			return op(3, ints.size() - 1);
		}

		/** Pushes a boolean. */
		public Fn bool(boolean b) {
			return op(1, b ? 1 : 0);
		}

		/** Pushes a variable. */
		public Fn load(int var) {
			return op(5, var);
		}

		/** Pops into a variable. */
		public Fn store(int var) {
			return op(7, var);
		}

		/**
		 * Calls name with the arguments already pushed; the callee's variables start varOffset
		 * slots above this function's.
		 */
		public Fn call(String name, int varOffset) {
			num(varOffset);
			return op(13, constant(name));
		}

		/** Calls name and drops its result. */
		public Fn run(String name) {
			return call(name, 0).op(9, 0);
		}

		public Fn ret() {
			return op(14, 0);
		}
	}

	/**
	 * A name of our own that ends in the argument count and has the given hash code: seven letters
	 * 'A'..'_' chosen so that the whole name hashes to hash.
	 */
	public static String hashed(int hash, int argc) {
		String tail = "_" + argc;
		int factor = 961; // 31 * 31, inverted mod 2^32 below
		int inverse = factor;
		// Newton's iteration for the inverse of an odd number mod 2^32: 961 * 961 is 1 mod 8, so
		// the start is right in 3 bits, and each step doubles that, past 32 after five steps.
		for (int i = 0; i < 5; i++) {
			inverse *= 2 - factor * inverse;
		}
		// The whole name hashes to prefixHash * 31^2 + tail.hashCode(), which holds only for a
		// two-char tail, that is argc 0 to 9; other counts are caught by the check below.
		int prefixHash = (hash - tail.hashCode()) * inverse;
		int base = 0;
		// base is the hash of "AAAAAAA", so prefixHash - base is what the seven letters must add
		// above 'A'.
		for (int i = 0; i < 7; i++) {
			base = base * 31 + 'A';
		}
		long digits = (prefixHash - base) & 0xFFFFFFFFL;
		char[] c = new char[7];
		// Writes the difference in base 31, last letter first; 31^7 is over 2^32, so any unsigned
		// 32-bit difference fits in seven letters from 'A' to '_'.
		for (int i = 6; i >= 0; i--) {
			c[i] = (char) ('A' + digits % 31);
			digits /= 31;
		}
		String name = new String(c) + tail;
		if (name.hashCode() != hash) {
			throw new IllegalStateException(name);
		}
		return name;
	}

	/**
	 * Calls the built-in of the given hash on host with Java arguments (an int[] is an array of
	 * numbers) and answers a copy of its result, or null.
	 */
	public static Value invoke(ScriptHost host, int hash, Object... args) {
		Value[] v = new Value[args.length];
		for (int i = 0; i < args.length; i++) {
			Object o = args[i];
			v[i] = new Value();
			// A null argument fails every instanceof and falls through to setObject.
			if (o instanceof Integer) v[i].setInt((Integer) o);
			else if (o instanceof Boolean) v[i].setBool((Boolean) o);
			else if (o instanceof String) v[i].setString((String) o);
			else if (o instanceof int[]) {
				ObjectList list = new ObjectList();
				for (int n : (int[]) o) list.add(new Value(n));
				v[i].setArray(list);
			} else v[i].setObject(o);
		}
		Value r = host.invoke(null, hashed(hash, args.length), v);
		return r == null ? null : new Value(r);
	}

	/** The packed bytes of a script holding fns. */
	public static byte[] pack(Fn... fns) throws IOException {
		List<String> table = new ArrayList<String>();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(fns.length);
		for (Fn f : fns) {
			out.writeUTF(f.name);
			for (String s : f.strings) {
				if (!table.contains(s)) {
					table.add(s);
				}
			}
		}
		// Strings of all functions are merged into one table without duplicates; each function
		// then gets a list mapping its own indexes into that table.
		out.writeShort(table.size());
		for (String s : table) {
			out.writeUTF(s);
		}
		out.writeShort(fns.length);
		for (Fn f : fns) {
			out.writeShort(f.strings.size());
			for (String s : f.strings) {
				out.writeShort(table.indexOf(s));
			}
		}
		out.writeShort(fns.length);
		for (Fn f : fns) {
			out.writeShort(f.ints.size());
			for (int i : f.ints) {
				out.writeInt(i);
			}
		}
		out.writeShort(fns.length);
		for (Fn f : fns) {
			out.writeShort(f.code.size());
			for (int w : f.code) {
				out.writeShort(w);
			}
		}
		byte[] data = bytes.toByteArray();
		// The key is the decimal text of the data length, "123" for 123 bytes, which is why the
		// length is written unencrypted in front.
		Utils.xorInPlace(data, String.valueOf(data.length).getBytes());
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream fileOut = new DataOutputStream(file);
		fileOut.writeInt(data.length);
		fileOut.write(data);
		return file.toByteArray();
	}

	/** Writes a script to a file. */
	public static void write(File file, Fn... fns) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(pack(fns));
		out.close();
	}

	/**
	 * Writes a script where the suite finds it as a resource: path is absolute ("/t.cs") under
	 * the test classes folder.
	 */
	public static void install(String path, Fn... fns) throws IOException {
		// The leading slash is dropped so the file lands under the test classes root, where
		// getResource finds it.
		write(new File(new File(ScriptWriter.class.getResource("/").getFile()), path.substring(1)), fns);
	}
}
