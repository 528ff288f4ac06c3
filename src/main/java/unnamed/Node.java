/*
 * Holds one value with a link each way, so a neighbour can be reached or unlinked without a
 * search.
 */
package unnamed;

/**
 * A link of ObjectDeque's circular list.
 */
final class Node {

	public Object value;
	public Node next;
	public Node prev;

	Node(Object value, Node next, Node prev) {
		this.value = value;
		this.next = next;
		this.prev = prev;
	}
}
