/*
 * Gathers static helpers: a 64-slot ring of reusable Values that addEntry, addObject and copyInto
 * fill in turn, random ints, time since class load, classpath resources, and digit, string and
 * byte routines. A pool index stays meaningful only until the ring wraps, because a later addition
 * reuses that slot.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

public final class Utils {
  public final static Object lock = new Object();
  private static Value[] pool = new Value[64];
  private static int poolIndex;

  static {
    for (int i = 0; i < pool.length; i++) {
      pool[i] = new Value();
    }
  }

  public static int addEntry(Value v) {
    // A number value returns its own num rather than a pool index, so what the result means
    // depends on kind.
    if (v.kind == Value.number) return v.num;
    int index = poolIndex++;
    if (poolIndex == pool.length) {
      poolIndex = 0;
    }
    pool[index].copyFrom(v);
    return index;
  }

  public static int addObject(Object obj) {
    int index = poolIndex++;
    if (poolIndex == pool.length) {
      poolIndex = 0;
    }
    pool[index].setObject(obj);
    return index;
  }

  public static Value getEntry(int index) {
    return pool[index];
  }

  private static Random random = new Random();

  public static int randomInt(int max) {
    return Math.abs(random.nextInt()) % max;
  }

  private static long startTime = System.currentTimeMillis();

  public static int elapsedMillis() {
    return (int) (System.currentTimeMillis() - startTime);
  }

  public static DataInputStream openResource(String path) {
    // Asks a class of the suite, so relative paths resolve under unnamed; pass an absolute path
    // starting with '/'.
    return new DataInputStream(Utils.class.getResourceAsStream(path));
  }

  public static boolean resourceExists(String path) {
    try {
      // A missing resource gives a null stream, so close throws NullPointerException and the catch
      // returns false.
      openResource(path).close();
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  private static int[] digits = new int[13];

  public static int[] toDigits(int val) {
    // The result holds the digit count at 0, 1 for non-negative at 1, and digits from index 2.
    // Example -305 gives {3, 0, 3, 0, 5, ...}. The array is shared and overwritten by each call.
    digits[1] = val >= 0 ? 1 : 0;
    val = Math.abs(val);
    int i = 0;
    while (true) {
      int next = val / 10;
      digits[digits.length - 1 - i] = val - next * 10;
      i++;
      if (next == 0) break;
      val = next;
    }
    System.arraycopy(digits, digits.length - i, digits, 2, i);
    digits[0] = i; // number of digits
    return digits;
  }

  public static int parseInt(String str, int start, int end) {
    boolean neg = false;
    if (str.charAt(start) == '-') {
      neg = true;
      start++;
    }
    int value = 0;
    // Digits are read from end - 1 back to start with a rising place value. Example "x-42" with
    // start 1 and end 4 skips the sign and reads 2, then 4, giving -42.
    for (int i = 1; end-- > start; i *= 10) {
      int n = str.charAt(end) - '0';
      value += n * i;
    }
    if (neg) value = -value;
    return value;
  }

  public static String[] split(String str, String delim) {
    ObjectList chunks = new ObjectList();
    int prev = 0;
    int next = str.indexOf(delim);
    // The text after the last delimiter is always added, so "a,,b" gives {"a", "", "b"} and text
    // without the delimiter gives one piece.
    while (next < str.length() && next != -1) {
      chunks.add(str.substring(prev, next));
      prev = next + delim.length();
      next = str.indexOf(delim, prev);
    }
    chunks.add(str.substring(prev));
    String[] out = new String[chunks.size];
    for (int i = 0; i < chunks.size; i++) {
      out[i] = (String) chunks.items[i];
    }
    return out;
  }

  /**
   * Replaces every delim in text with the with string.
   */
  public static String replaceAll(String text, String delim, String with) {
    StringBuffer out = new StringBuffer();
    String[] s = split(text, delim);
    for (int i = 0; i < s.length; i++) {
      out.append(s[i]);
      if (i != s.length - 1) out.append(with);
    }
    return out.toString();
  }

  public static void xorInPlace(byte[] buff, byte[] key) {
    int len = buff.length;
    int klen = key.length;
    int ki = 0;
    for (int i = 0; i < len; i++) {
      // The key repeats cyclically: with 5 bytes and a 2-byte key, key indexes run 0, 1, 0, 1, 0.
      buff[i] ^= key[ki];
      ki++;
      if (ki == klen) ki = 0;
    }
  }

  public static void copyInto(IntStack s, ObjectList out) {
    for (int i = 0; i < s.count; i++) {
      int si = poolIndex++;
      if (poolIndex == pool.length) {
        poolIndex = 0;
      }
      // out holds the pooled Values themselves, so after 64 more pool additions these entries are
      // overwritten.
      Value v = pool[si];
      v.setInt(s.data[i]);
      out.add(v);
    }
  }

  /**
   * True when the text reads as an int, as the script's number conversion parses it.
   */
  public static boolean isNumeric(String text) {
    try {
      Integer.parseInt(text);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
