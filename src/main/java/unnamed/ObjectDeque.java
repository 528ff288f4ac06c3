/*
 * Keeps objects in a circular doubly linked list around one sentinel node, whose next is the first
 * element and whose prev is the last. An empty deque has the sentinel linked to itself.
 */
package unnamed;

// double-ended queue
public final class ObjectDeque {
  public Node sentinel;

  public ObjectDeque() {
    super();
    sentinel = new Node(null, null, null);
    sentinel.next = sentinel.prev = sentinel;
  }

  public void insertBefore(Object value, Node before) {
    Node n = new Node(value, before, before.prev);
    n.prev.next = n;
    n.next.prev = n;
    size++;
  }

  public final void addLast(Object value) {
    insertBefore(value, sentinel);
  }

  public int size = 0;

  private Node nodeAt(int i) {
    Node node = sentinel;
    // Walks from the nearer end: with size 10 and i 7, three prev steps from the sentinel reach
    // index 7.
    if (i >= size >> 1) {
      for (int j = size; j > i; j--) {
        node = node.prev;
      }
    } else {
      for (int j = 0; j <= i; j++) {
        node = node.next;
      }
    }
    return node;
  }

  public final Object get(int i) {
    return nodeAt(i).value;
  }

  public final Object removeAt(int i) {
    return unlink(nodeAt(i));
  }

  public Object unlink(Node node) {
    // Refusing the sentinel makes removeFirst and removeLast on an empty deque throw.
    if (node == sentinel) {
      throw new NullPointerException();
    }
    node.prev.next = node.next;
    node.next.prev = node.prev;
    size--;
    return node.value;
  }

  public final Object removeFirst() {
    return unlink(sentinel.next);
  }

  public final Object removeLast() {
    return unlink(sentinel.prev);
  }

}
