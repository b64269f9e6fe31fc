/*
 * Shares a SessionHolder array and a counter as public static state.
 */
package game;

public final class SessionList
{

    public static SessionHolder entries[];
    public static int counter;
}
