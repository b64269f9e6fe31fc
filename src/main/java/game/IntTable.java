/*
 * Holds a fixed table of sixteen ints, all zero until written.
 */
package game;

public final class IntTable {
    int table[] = new int[16];
}
