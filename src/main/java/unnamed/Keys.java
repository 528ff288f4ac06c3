/*
 * Keeps per-key state indexed by logical code: down follows press and release, hit lasts one
 * frame, and counters time the repeats of isHeld. A phone key event goes through mapKeyCode to a
 * logical code, then to setKey. update advances the counters and endFrame clears the hits, so both
 * belong once in each frame. setKey, setEnabled, endFrame and reset are synchronized, since key
 * events may arrive on another thread.
 */
package unnamed;

/**
 * Logical keys, indexed by their code: 1 to 7 are up, down, left, right, fire and the two soft
 * keys (ActArray gives them to the phone's key codes in KeyArray), 10 to 19 the digits, 20 '*' and
 * 21 '#'; QWERTY letters with no digit keep their character code and have no name. The digits 2, 8,
 * 4, 6 and 5 are linked both ways with the direction and fire they stand for.
 */
public final class Keys {
	public static String[] names = new String[128];
	private static int[] linked = new int[128];
	private static boolean[] down = new boolean[128];
	// Set by a press and kept until endFrame, so a press and release within one frame still reads
	// as pressed.
	private static boolean[] hit = new boolean[128];
	private static boolean[] disabled = new boolean[128];
	// Repeat counters of isHeld, advanced by update once started; 0 means not yet fired.
	private static int[] counters = new int[128];
	private static int[] keyCodes;
	private static int[] actCodes;
	private static int lastPressed;
	private static int pressedKey;

	public static void setMappings(int[] keys, int[] acts) {
		keyCodes = keys;
		actCodes = acts;
	}

	public static int mapKeyCode(int keyCode) {
		// This searches the parallel arrays set by setMappings, which must run first. A key code
		// not found gives 0, the unnamed code.
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCodes[i] == keyCode) {
				return actCodes[i];
			}
		}
		return 0;
	}

	/**
	 * A press of a disabled key is dropped. A release clears the repeat counter, so the next press
	 * fires at once. Of a linked pair, the key pressed first stays the last pressed.
	 */
	public static synchronized void setKey(int code, boolean pressed) {
		if (!pressed) {
			down[code] = false;
			counters[code] = 0;
		} else if (!disabled[code]) {
			// If the linked key is already down, lastPressed keeps it. Example: hold the digit 4
			// (14), then press LEFT (3): lastPressed stays 14.
			if (!down[linked[code]]) {
				lastPressed = code;
			}
			down[code] = true;
			hit[code] = true;
			pressedKey = code;
		}
	}

	public static int getLinkedKey(int code) {
		return linked[code];
	}

	/**
	 * An unknown name gives 0, a key that is never pressed.
	 */
	public static int indexOf(String name) {
		// The search starts at 1, so slot 0 is never matched. Unnamed codes hold null, which
		// equals no name.
		for (int i = 1; i < names.length; i++) {
			if (name.equals(names[i])) {
				return i;
			}
		}
		return 0;
	}

	public static boolean isPressed(int index) {
		return down[index] || hit[index];
	}

	/**
	 * Fires on the first call while pressed, then every interval frames after delay, as
	 * TouchRegions.isTriggered does.
	 */
	public static boolean isHeld(int index, int delay, int interval) {
		if (!isPressed(index)) {
			return false;
		} else if (counters[index] == 0) {
			counters[index] = 1;
			return true;
		}
		// Example: delay 10, interval 5: it fires on the first call, then when the counter reaches
		// 15, 20 and so on.
		return counters[index] > delay && (counters[index] - delay) % interval == 0;
	}

	/**
	 * The last key pressed, kept until reset.
	 */
	public static int getLastPressed() {
		return lastPressed;
	}

	/**
	 * The key pressed last while it is down or within the frame of its press; 0 when none.
	 */
	public static int getPressedKey() {
		return pressedKey;
	}

	/**
	 * Disabling a key also drops its held state.
	 */
	public static synchronized void setEnabled(int index, boolean enabled) {
		disabled[index] = !enabled;
		if (!enabled) {
			down[index] = hit[index] = false;
		}
	}

	public static void update() {
		for (int i = 0; i < counters.length; i++) {
			if (counters[i] > 0) {
				// A counter runs only once isHeld has started it, and a release in setKey sets it
				// back to 0.
				++counters[i];
			}
		}
	}

	public static synchronized void endFrame() {
		for (int i = 0; i < hit.length; i++) {
			hit[i] = false;
		}
		if (!down[pressedKey]) {
			pressedKey = 0;
		}
	}

	/**
	 * Clears the pressed state and the last key; enabled keys stay as set.
	 */
	public static synchronized void reset() {
		for (int i = 0; i < down.length; i++) {
			down[i] = hit[i] = false;
			counters[i] = 0;
		}
		lastPressed = 0;
		pressedKey = 0;
	}

	static {
		// Codes 1 to 7 get the direction and soft key names; code 0 stays unnamed.
		String[] directions = { "UP", "DOWN", "LEFT", "RIGHT", "FIRE", "SOFT1", "SOFT2" };
		for (int i = 0; i < directions.length; i++) {
			names[i + 1] = directions[i];
		}
		for (int i = 0; i < 10; i++) {
			names[i + 10] = String.valueOf(i);
		}
		names[20] = "*";
		names[21] = "#";
		// Each pair is a digit code followed by its direction code, so 12, the digit 2, is linked
		// with 1, UP.
		int[] pairs = { 12, 1, 18, 2, 14, 3, 16, 4, 15, 5 };
		for (int i = 0; i < pairs.length; i += 2) {
			linked[pairs[i]] = pairs[i + 1];
			linked[pairs[i + 1]] = pairs[i];
		}
	}
}
