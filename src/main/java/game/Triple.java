/*
 * Groups three mutable integer fields with no behavior of their own.
 */
package game;

final class Triple
{

    int first;
    int second;
    int third;

    Triple()
    {
    }
}
