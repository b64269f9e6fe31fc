/*
 * Pairs a Link with a GameState and has no behaviour of its own.
 */
package game;

final class SessionHolder {
    Link body;

    GameState state;
}
