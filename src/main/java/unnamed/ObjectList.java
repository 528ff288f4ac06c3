/*
 * Keeps its elements in items[0..size) and grows the array when it is full. The stack, vector and
 * list names all go through the same add, removeAt and indexOf. Removing an element shifts the
 * later ones down and nulls the slot that was freed.
 */
package unnamed;

/**
 * Growable array. find, indexOf and remove(Object) ask the stored element's equals with the key as
 * argument, so an element may match a key of another type.
 */
public final class ObjectList {

	public Object[] items;
	public int size;

	public ObjectList(int capacity) {
		items = new Object[capacity];
	}

	public ObjectList() {
		this(10);
	}

	public final int size() {
		return size;
	}

	public final void ensureCapacity(int minCapacity) {
		if (minCapacity > items.length) {
			Object[] old = items;
			// Grows to half again plus one, or to minCapacity if that is larger: a capacity of 10
			// becomes 16, and a list made with capacity 0 goes to 1.
			items = new Object[Math.max(minCapacity, old.length * 3 / 2 + 1)];
			System.arraycopy(old, 0, items, 0, size);
		}
	}

	public final void add(Object o) {
		ensureCapacity(size + 1);
		items[size++] = o;
	}

	public final void addElement(Object o) {
		add(o);
	}

	public final void push(Object o) {
		add(o);
	}

	public final Object get(int index) {
		return items[index];
	}

	public final Object elementAt(int index) {
		return items[index];
	}

	/**
	 * The last element, or null when empty.
	 */
	public final Object peek() {
		return size == 0 ? null : items[size - 1];
	}

	public final Object pop() {
		return removeLast();
	}

	/**
	 * Removes and returns the last element, or null when empty.
	 */
	public final Object removeLast() {
		return size == 0 ? null : removeAt(size - 1);
	}

	public final Object removeAt(int index) {
		Object removed = items[index];
		// Moves the elements after index down one place, so index must be below size: removing
		// index 1 of 4 moves 2 elements.
		System.arraycopy(items, index + 1, items, index, size - index - 1);
		// Nulling the old last slot drops the reference to it; the capacity stays the same.
		items[--size] = null;
		return removed;
	}

	public final int indexOf(Object key) {
		for (int i = 0; i < size; i++) {
			// Identity is checked first, so a null key matches a null element without calling
			// equals.
			if (items[i] == key || (items[i] != null && items[i].equals(key))) {
				return i;
			}
		}
		return -1;
	}

	public final Object find(Object key) {
		int i = indexOf(key);
		return i < 0 ? null : items[i];
	}

	public final boolean remove(Object key) {
		int i = indexOf(key);
		if (i >= 0) {
			removeAt(i);
		}
		return i >= 0;
	}

	public final void clear() {
		// Only the used slots are nulled; the array keeps its length for the next adds.
		for (int i = 0; i < size; i++) {
			items[i] = null;
		}
		size = 0;
	}

	public final void removeAllElements() {
		clear();
	}
}
