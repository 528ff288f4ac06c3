/*
 * Maps keys into bucket chains by hashCode and equals, adding new entries at the head of a chain.
 * Before a new entry is added, the table grows to twice plus one buckets once it is three-quarters
 * full; it never shrinks. A null key fails, since every lookup calls its hashCode.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Chained hash map; elements() enumerates the values.
 */
public final class HashTable {

	public HashEntry[] buckets;
	public int size;

	public HashTable(int capacity) {
		buckets = new HashEntry[capacity];
	}

	public HashTable() {
		this(16);
	}

	public final int size() {
		return size;
	}

	private int indexFor(int hash) {
		// Masking the sign bit keeps the index non-negative when a hash code is negative.
		return (hash & 0x7fffffff) % buckets.length;
	}

	private HashEntry entry(Object key) {
		int hash = key.hashCode();
		for (HashEntry e = buckets[indexFor(hash)]; e != null; e = e.next) {
			// The stored hash is compared first, so equals runs only on likely matches.
			if (e.hash == hash && e.key.equals(key)) {
				return e;
			}
		}
		return null;
	}

	public final Object get(Object key) {
		HashEntry e = entry(key);
		return e == null ? null : e.value;
	}

	public final boolean containsKey(Object key) {
		return entry(key) != null;
	}

	/**
	 * An existing key keeps its entry and returns the old value; a new key returns null.
	 */
	public final Object put(Object key, Object value) {
		HashEntry e = entry(key);
		if (e != null) {
			Object old = e.value;
			e.value = value;
			return old;
		}
		// Example: 16 buckets take 12 entries, and the 13th new key grows the table to 33.
		if (size >= buckets.length * 3 / 4) {
			HashEntry[] old = buckets;
			buckets = new HashEntry[old.length * 2 + 1];
			for (int i = 0; i < old.length; i++) {
				for (HashEntry n = old[i], next; n != null; n = next) {
					next = n.next;
					// Entries keep their stored hash, so moving them calls no hashCode.
					n.next = buckets[indexFor(n.hash)];
					buckets[indexFor(n.hash)] = n;
				}
			}
		}
		int hash = key.hashCode(), i = indexFor(hash);
		buckets[i] = new HashEntry(hash, key, value, buckets[i]);
		size++;
		return null;
	}

	public final Object remove(Object key) {
		int hash = key.hashCode(), i = indexFor(hash);
		for (HashEntry e = buckets[i], prev = null; e != null; prev = e, e = e.next) {
			if (e.hash == hash && e.key.equals(key)) {
				if (prev == null) {
					buckets[i] = e.next;
				} else {
					prev.next = e.next;
				}
				size--;
				return e.value;
			}
		}
		return null;
	}

	public final void clear() {
		for (int i = 0; i < buckets.length; i++) {
			buckets[i] = null;
		}
		size = 0;
	}

	public final Enumeration elements() {
		return new HashEnumerator(this, false);
	}
}
