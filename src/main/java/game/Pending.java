package game;

/**
 * Per-step input for timers. elapsed is the step count added to a timer.
 */
final class Pending {
	int		elapsed;
	int		seconds;
	int		count;
	GameState target;
}
