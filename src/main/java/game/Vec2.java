package game;

/**
 * A moving point of a pooled particle, entry, emitter or cannon: position, previous position,
 * speed (velX) and angle (velY), and the flag that marks it in use.
 */
final class Vec2 {
	boolean	active;
	/**
	 * velY holds an angle, not a vertical speed.
	 */
	int		x, y, prevX, prevY, velX, velY;
}
