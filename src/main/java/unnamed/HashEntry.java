package unnamed;

final class HashEntry {

  public  final int   hash;
  public  final Object key;
  public        Object value;
  public        HashEntry  next;

  HashEntry(HashTable t,int hash, Object key, Object value, HashEntry next) {
    this.hash = hash;
    this.key = key;
    this.value = value;
    this.next = next;
  }

  /**
   * Keys and values must both be identical or equal. A null or non-HashEntry argument throws.
   */
  public boolean equals(Object o) {
    HashEntry entry = (HashEntry) o;
    Object k1 = key, k2 = entry.key;

    if (k1 == k2 || (key != null && key.equals(k2))) {
      k1 = value; k2 = entry.value;
      if (k1 == k2 || (k1 != null && k1.equals(k2))) return true;
    }
    return false;
  }
}
