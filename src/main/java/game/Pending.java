package game;

/**
 * Per-step input for timers. offsetX is the step count added to a timer.
 */
final class Pending {
	int		offsetX;
	int		offsetY;
	int		count;
	GameState target;
}
