/*
 * Holds three plain mutable int fields, x, y and z, with no behavior.
 */
package game;

final class IntTriple {
   int x;
   int y;
   int z;
}
