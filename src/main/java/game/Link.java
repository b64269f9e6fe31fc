/*
 * A doubly linked node that carries one Actor2 entry.
 */
package game;

final class Link {
	public Actor2	entry;
	public Link		prev;
	public Link		next;
}
