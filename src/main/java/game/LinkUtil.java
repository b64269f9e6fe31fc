/*
 * Keeps lists of Link and Node2 nodes in which a head that points to itself in both directions
 * means the list is empty. Inserts and unlinks skip null neighbours, and unlinking also nulls the
 * node's own pointers.
 */
package game;

public final class LinkUtil {
	public static void unlinkSelf(Link n) {
		n.prev = n.next = null;
	}

	public static void initSelf(Link n) {
		n.next = n.prev = n;
	}

	/**
	 * True for a head set up by initSelf with nothing inserted. A node detached by unlink has null
	 * pointers and gives false.
	 */
	public static boolean isSingle(Link n) {
		return n.next == n && n.prev == n;
	}

	public static void insertAfter(Link n, Link link) {
		// n= insertion point
		link.prev = n;
		link.next = n.next;
		if (link.prev != null) link.prev.next = link;
		if (link.next != null) link.next.prev = link;
	}

	public static void insertBefore(Link n, Link link) {
		// n= insertion point
		link.next = n;
		link.prev = n.prev;
		if (link.next != null) link.next.prev = link;
		if (link.prev != null) link.prev.next = link;
	}

	public static void unlink(Link n) {
		if (n.next != null) n.next.prev = n.prev;
		if (n.prev != null) n.prev.next = n.next;
		unlinkSelf(n);
	}

	/**
	 * Returns the actor stored in the node after the head. On an empty self-linked head this is
	 * the head's own entry.
	 */
	public static Actor2 getEntry(Link n) {
		if (n.next != null) return n.next.entry;
		return null;
	}

	public static void unlinkSelfNode(Node2 n) {
		n.prev = n.next = null;
	}

	public static void initSelfNode(Node2 n) {
		n.prev = n.next = n;
	}

	public static void insertAfterNode(Node2 n, Node2 node) {
		// n= insertion point
		node.prev = n;
		node.next = n.next;
		if (node.prev != null) node.prev.next = node;
		if (node.next != null) node.next.prev = node;
	}

	/**
	 * The neighbours are rejoined before the node's pointers are cleared, and clearing them first
	 * would lose them.
	 */
	public static void unlinkNode(Node2 n) {
		if (n.prev != null) n.prev.next = n.next;
		if (n.next != null) n.next.prev = n.prev;
		unlinkSelfNode(n);
	}
}
