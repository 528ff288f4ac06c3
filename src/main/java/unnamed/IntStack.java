/*
 * A growable int array that serves as both list and stack; count marks the live entries at the
 * front of data, which may be longer.
 */
package unnamed;

public final class IntStack {

	public int[] data;
	public int count;

	public IntStack(int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException();
		}
		this.data = new int[capacity];
	}

	public IntStack() {
		this(16);
	}

	private void ensureCapacity(int minCapacity) {
		int length = this.data.length;
		if (minCapacity <= length) {
			return;
		}
		int[] old = this.data;
		int newLength;
		// Grows to 1.5 times plus one, or straight to minCapacity if that is larger: 16 becomes
		// 25, and 0 becomes 1.
		if ((newLength = length * 3 / 2 + 1) < minCapacity) {
			newLength = minCapacity;
		}
		this.data = new int[newLength];
		System.arraycopy(old, 0, this.data, 0, this.count);
	}

	public final int size() {
		return this.count;
	}

	public final int get(int index) {
		// Checks only the array bounds, not count.
		return this.data[index];
	}

	public final void append(int value) {
		this.ensureCapacity(this.count + 1);
		this.data[this.count++] = value;
	}

	public final int removeAt(int index) {
		int removed = this.data[index];
		int moved;
		if ((moved = this.count - index - 1) > 0) {
			System.arraycopy(this.data, index + 1, this.data, index, moved);
		}
		// Later entries shift left, and the freed last slot is zeroed.
		this.data[--this.count] = 0;
		return removed;
	}

	public final void clear() {
		// Leaves old values in data; only count is reset.
		this.count = 0;
	}

	public final void push(int value) {
		this.ensureCapacity(this.count + 1);
		this.data[this.count++] = value;
	}

	public final int pop() {
		// An empty pop throws EngineException instead of an array index error.
		if (this.count == 0) {
			throw new EngineException(4, "Nothing to pop");
		}
		int value = this.data[--this.count];
		this.data[this.count] = 0;
		return value;
	}
}
