package game;

final class BlockState {
	/**
	 * Only states 0 and 1 set a hold time; other states keep the current hold time.
	 */
	public static void setState(Actor2 actor, int state) {
		actor.holdMode = state;
		switch (actor.holdMode) {
			case 0:
				actor.holdTime = 0;
				break;
			case 1:
				actor.holdTime = 25000;
				break;
		}
	}
}
