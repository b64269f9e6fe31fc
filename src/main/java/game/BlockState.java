package game;

final class BlockState {
	/**
	 * Only states 0 and 1 set a speed; other states keep the current speed.
	 */
	public static void setState(Actor2 actor, int state) {
		actor.delay = state;
		switch (actor.delay) {
			case 0:
				actor.speed = 0;
				break;
			case 1:
				actor.speed = 25000;
				break;
		}
	}
}
