/*
 * Holds a mutable integer x and y pair with no behavior.
 */
package game;

final class Coords
{

    int x;
    int y;

    Coords()
    {
    }
}
