/*
 * Enumerates a HashTable's keys or values, picked by keysMode, bucket by bucket and then along
 * each chain. index always points past the bucket being walked; nextElement must only follow a
 * true hasMoreElements, since current is null at the end.
 */
package unnamed;

import java.util.Enumeration;

public final class HashEnumerator implements Enumeration {

  private final HashTable table;
  private boolean keysMode;
  private int     index;
  private HashEntry      current;

  public HashEnumerator(HashTable table, boolean keysMode) {
    this.table = table; this.keysMode = keysMode;

    if (table.size > 0) {
      HashEntry[] buckets = table.buckets;
      while (index < buckets.length && (current = buckets[index++]) == null);
    }
  }

  public boolean hasMoreElements() { return current != null; }

  public Object nextElement() {
    Object result = keysMode ? current.key : current.value;
    HashEntry[]    buckets;

    if ((current = current.next) == null) {
      for (buckets = this.table.buckets;
           index < buckets.length && (current = buckets[index++]) == null; );
    }
    return result;
  }
}
