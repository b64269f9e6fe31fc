/*
 * Links a Slot item into a doubly linked chain through prev and next.
 */
package game;

final class Node2
{

    Node2 prev;
    Node2 next;
    Slot item;

    Node2()
    {
    }
}
