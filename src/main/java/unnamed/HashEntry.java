/*
 * Node in a hash table bucket chain with cached hash, fixed key, mutable value and next node;
 * equals expects another HashEntry and matches key and value, null equal to null.
 */
package unnamed;

final class HashEntry {

  public  final int   hash;
  public  final Object key;
  public        Object value;
  public        HashEntry  next;

  HashEntry(int hash, Object key, Object value, HashEntry next) {
    this.hash = hash;
    this.key = key;
    this.value = value;
    this.next = next;
  }

  public boolean equals(Object o) {
    HashEntry entry = (HashEntry) o;

    if (key == entry.key || (key != null && key.equals(entry.key))) {
      if (value == entry.value || (value != null && value.equals(entry.value))) return true;
    }
    return false;
  }
}
