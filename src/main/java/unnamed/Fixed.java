/*
 * Converts and combines 16.16 values. Products and quotients use long intermediates so they do not
 * overflow 32 bits before the shift.
 */
package unnamed;

/**
 * 16.16 fixed-point arithmetic: ONE is 1.0. SCALE is one hundredth, rounded up so that a
 * whole-number percentage multiplied by it never draws a pixel short (100 gives ONE + 64).
 */
public final class Fixed {
	public static final int ONE = 1 << 16;
	public static final int SCALE = (ONE + 99) / 100;

	public static int toFixed(int value) {
		return value << 16;
	}

	// Rounds towards minus infinity, so -1.5 gives -2.
	public static int toInt(int value) {
		return value >> 16;
	}

	public static int multiply(int a, int b) {
		// Example: 1.5 times 2.0 is 98304 * 131072 >> 16 = 196608, which is 3.0.
		return (int) (((long) a * b) >> 16);
	}

	public static int div(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	// A decimal text such as "-2.75"; digits past the fourth decimal are dropped.
	public static int parse(String text) {
		int dot = text.indexOf('.');
		if (dot < 0) {
			return toFixed(Integer.parseInt(text));
		}
		boolean negative = text.charAt(0) == '-';
		// The sign is handled apart from the whole part, so "-0.5" keeps its minus, which
		// parseInt("-0") would lose.
		int whole = dot == 0 || (negative && dot == 1) ? 0 : Math.abs(Integer.parseInt(text.substring(0, dot)));
		String digits = (text.substring(dot + 1) + "0000").substring(0, 4);
		// Example: "0.5" pads to "5000", and 5000 * 65536 / 10000 = 32768, half of ONE.
		int fraction = (int) (((long) Integer.parseInt(digits) << 16) / 10000);
		int value = toFixed(whole) + fraction;
		return negative ? -value : value;
	}
}
