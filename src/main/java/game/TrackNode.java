/*
 * Holds one track node as four shorts, which the track readers shift by << 6 into fixed point.
 */
package game;

final class TrackNode {
	short posX;
	short posY;
	short span;
	short heading;
}
