/*
 * Sends each message to standard output through println, with no prefix and a line separator after
 * it.
 */
package unnamed;

/**
 * The program's log: one line a message on standard output.
 */
public final class Log {

	public static void print(String message) {
		System.out.println(message);
	}
}
