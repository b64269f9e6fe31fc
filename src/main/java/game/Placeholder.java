/*
 * Declares an empty package-private class with no members.
 */
package game;

final class Placeholder{}
