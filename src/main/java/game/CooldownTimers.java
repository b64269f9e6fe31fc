/*
 * Keeps five static countdown slots in three parallel arrays indexed alike. start arms a slot, and
 * tick subtracts elapsed time and returns true on expiry. An expired slot then stops, or rearms
 * when its reload is positive.
 */
package game;

public final class CooldownTimers {
	private static boolean[] active;
	private static int[] remaining;
	private static int[] reload;

	public static boolean isPrimaryActive() { return CooldownTimers.active[0]; }

	public static void start(final int index, final int duration) {
		CooldownTimers.reload[index] = 0;
		CooldownTimers.remaining[index] = duration;
		CooldownTimers.active[index] = true;
	}

	public static void startDefault() {
		start(1, 250);
		// Set after start, because start zeroes reload, so slot 1 repeats every 250.
		CooldownTimers.reload[1] = 250;
	}

	public static boolean tick(final int index, final int elapsed) {
		boolean expired = false;
		if (CooldownTimers.active[index]) {
			CooldownTimers.remaining[index] -= elapsed;
			if (CooldownTimers.remaining[index] <= 0) {
				if (CooldownTimers.reload[index] > 0) {
					// Adding keeps the overshoot: remaining 10, elapsed 30 and reload 250 give
					// 230.
					CooldownTimers.remaining[index] += CooldownTimers.reload[index];
				}
				else {
					CooldownTimers.active[index] = false;
				}
				expired = true;
			}
		}
		return expired;
	}

	static {
		CooldownTimers.active = new boolean[5];
		CooldownTimers.remaining = new int[5];
		CooldownTimers.reload = new int[5];
	}
}
