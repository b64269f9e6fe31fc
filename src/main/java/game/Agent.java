package game;

public final class Agent {
	private ShuffleState sequence;
	private int tick;						/* number of emitted particles */
	int cooldown;
	private int sequenceLength;
	PackedRecord profile;
	private TrackCursor cursor;
	int mode;

	private Point scratchA = new Point();
	private Point scratchB = new Point();
	private Point scratchC = new Point();

	/**
	 * The shuffle state and the cursor are created once and reused on every setProfile.
	 */
	public Agent() {
		cursor = new TrackCursor();
		sequence = new ShuffleState();
	}

	/**
	 * Falls back to 0x99 while no profile is set.
	 */
	public final int getStat() {
		int ret = 0x99;
		if (profile != null) ret = profile.end;
		return ret;
	}

	/**
	 * Returns true when emission must wait: the chain is empty, the cooldown has expired, or the
	 * head actor is too far from the start point.
	 */
	final boolean isBlocked(GameState state) {
		switch (mode) {
			case 1: {
				Link chain = state.chain;
				if (LinkUtil.isSingle(chain)) return true;
				else {
					Actor2 actor;
					actor = LinkUtil.getEntry(chain);

					// A segmentIndex of -1 means the head actor places no limit.
					if (-1 != actor.segmentIndex) {
						if (cooldown > 0) {
							if (profile != null) {
								if (tick % profile.position != 0) {
									// check proximity
									TrackMotion.getStartPoint(scratchA, state);
									PointMath.copyPosition(actor, scratchB);
									FixedMath.subtractVectors(scratchC, scratchB, scratchA);
									int maxThreshold = (actor.radius << 1);
									// The distance is scaled by 32 (<< 5) and compared with twice
									// the actor's radius.
									if (FixedMath.sqrt(FixedMath.lengthSquared(scratchC)) << 5 > maxThreshold) return true;
								}
							} else {
								// check proximity
								TrackMotion.getStartPoint(scratchA, state);
								PointMath.copyPosition(actor, scratchB);
								FixedMath.subtractVectors(scratchC, scratchB, scratchA);
								int maxThreshold = (actor.radius << 1);
								if (FixedMath.sqrt(FixedMath.lengthSquared(scratchC)) << 5 > maxThreshold) return true;
							}
						} else return true;
					}
					return false;
				}
			}
			case 3: {
				return false;
			}
			case 2: {
				Link chain = state.chain;
				if (LinkUtil.isSingle(chain)) return true;
				else {
					Actor2 actor;
					actor = LinkUtil.getEntry(chain);

					if (-1 != actor.segmentIndex) {
						// check proximity
						TrackMotion.getStartPoint(scratchA, state);
						PointMath.copyPosition(actor, scratchB);
						// This mode subtracts in the opposite order. The length, and so the
						// result, is the same.
						FixedMath.subtractVectors(scratchC, scratchA, scratchB);

						int disThreshold = FixedMath.sqrt(FixedMath.lengthSquared(scratchC));
						disThreshold = disThreshold << 5;
						int maxThreshold = (actor.radius << 1);

						if (disThreshold > maxThreshold) return true;
					}
					return false;
				}
			}
			default: {
				Link chain = state.chain;
				if (LinkUtil.isSingle(chain)) return true;
				else {
					Actor2 actor;
					actor = LinkUtil.getEntry(chain);

					if (-1 != actor.segmentIndex) {
						// blocked for the first 17 emissions
						if (tick < 17) return true;
						if (cooldown <= 0) return true;
						// every 17th emission skips the proximity check
						if ((tick % 17) != 0) {
							// check proximity
							TrackMotion.getStartPoint(scratchA, state);
							PointMath.copyPosition(actor, scratchB);
							FixedMath.subtractVectors(scratchC, scratchB, scratchA);

							int maxThreshold = (actor.radius << 1);
							if (FixedMath.sqrt(FixedMath.lengthSquared(scratchC)) << 5 > maxThreshold) return true;
						}
					}
					return false;
				}
			}
		}
	}

	/**
	 * Picks the next particle type from the sequence, advances it, then launches two bodies from
	 * the world. profile must be set, since the id is read from it.
	 */
	final void act(GameState state, int secondState) {
		int particleType, i, sum;
		boolean found;

		// Mode 3 never emits.
		if (mode == 3) return;

		// begin
		particleType = -1;

		int seqLen = sequenceLength;

		// pick the next sequence entry
		switch (sequence.header.originX) {
			// -------------------------------------------
			case 170: {
				RawImage image = sequence.header;
				// use the frame at sequence.frame
				particleType = image.pixels[sequence.frame];
				sequence.index++;
			}
				break;
			// -------------------------------------------
			case 171: {
				particleType = 0;
				// rand lies in [1, 99]. Cumulative weights choose the entry. Example: weights 30,
				// 50 with rand 40 pick index 1.
				int rand = Utils.randomInt(1, 100);
				found = false;
				for (i = 0, sum = 0; i < seqLen && i < sequence.header.pixels.length; i++) {
					sum += sequence.header.pixels[i];
					if (rand < sum) {
						particleType = i;
						found = true;
						break;
					}
				}
				if (!found && i < seqLen) {
					// spread the remaining weight evenly
					int step = (100 - sequence.weightSum) / (seqLen - i);
					for (; i < seqLen; i++) {
						sum += step;
						if (rand < sum) {
							particleType = i;
							break;
						}
					}
				}

				sequence.index++;

				// The result is 1-based, because profile.data is indexed with particleType - 1.
				particleType = particleType + 1;
			}
				break;
			// -------------------------------------------
			case 172:
				particleType = 0;
				int rand = Utils.randomInt(1, 100);
				found = false;
				for (i = 0, sum = 0; i < seqLen && i < sequence.header.pixels.length; i++) {
					sum += sequence.header.pixels[i];
					if (rand < sum) {
						particleType = i;
						found = true;
						break;
					}
				}
				if (!found && i < seqLen) {
					// spread the remaining weight evenly
					int step = (100 - sequence.weightSum) / (seqLen - i);
					for (; i < seqLen; i++) {
						sum += step;
						if (rand < sum) {
							particleType = i;
							break;
						}
					}
				}
				sequence.index++;

				// Type 172 maps the chosen index through the shuffled permutation.
				particleType = sequence.permutation[particleType];
				break;
		}

		byte id = profile.data[particleType - 1];

		// advance the sequence
		switch (sequence.header.originX) {
			// -------------------------------------------
			case 170: {
				sequence.frame = (byte) (sequence.frame + 1);
				// When the frames wrap, passes counts the completed passes. updateTimer case 3
				// reads it.
				if (sequence.frame >= sequence.header.height) {
					sequence.frame = 0;
					sequence.index = 0;
					sequence.passes++;
				}
			}
				break;
			// -------------------------------------------
			case 171: {
				if (sequence.index >= sequence.header.width) {
					// reset sequence
					sequence.index = 0;
					sequence.passes++;
				}
			}
				break;
			// -------------------------------------------
			case 172: {
				if (sequence.index >= sequence.header.width) {
					// reshuffle sequence
					sequence.shuffle(sequence.length);
					sequence.index = 0;
					sequence.passes++;
				}
			}
				break;
		}

		int firstState = 16;
		int firstActor = -1, secondActor = -1, direction = 0;
		// create particles
		if ((firstActor = GameWorld.takeSleepingBody()) != -1) {
			// Only one free body was found. It is hidden and handed back to the sleep ring
			// instead of being launched alone.
			if ((secondActor = GameWorld.takeSleepingBody()) == -1) {
				// only one body available
				Actor2 actor = GameWorld.getBody(firstActor);
				actor.visible = false;
				GameWorld.parkBody(actor);
			} else {
				if (firstActor != secondActor) {
					// get initial direction
					direction = 0;

					Link chain = state.chain;
					// The second particle inherits the head actor's horizontal direction, or 0
					// when the chain is empty.
					if (chain.next != chain) {
						direction = chain.next.entry.speed;
					}

					final Actor2 actor1 = GameWorld.getBody(firstActor);
					// The first body starts in a fixed state 16, the second in the caller's
					// secondState.
					OrbitSimulation.launch(actor1, state, id, firstState);
					TrackMotion.applyLinkState(actor1, state);

					final Actor2 actor2 = GameWorld.getBody(secondActor);
					OrbitSimulation.launch(actor2, state, id, secondState);
					TrackMotion.applyLinkState(actor2, state);

					actor2.speed = direction;

					tick++;

					// Without a profile, the cooldown defaults to 25000.
					if (profile != null) cooldown = profile.start;
					else cooldown = 25000;
				} else {
					Actor2 actor = GameWorld.getBody(firstActor);
					actor.visible = false;
					GameWorld.parkBody(actor);
				}
			}
		}
	}

	/**
	 * Resets counters and the sequence. record must not be null.
	 */
	public final void setProfile(PackedRecord record) {
		profile = record;
		mode = profile.count;
		tick = 0;
		cooldown = 0;

		sequenceLength = profile.data.length;

		RawImage image = GameWorld.samples[profile.stride];

		// custom timer
		if (profile.flags > 0) {
			cursor.seek(profile.checksum);
			image = GameWorld.samples[cursor.getRecordIndex()];
		} else cursor.seek(-1);

		sequence.reset(image, sequenceLength);
	}

	/**
	 * Only profiles with positive flags have a timer. When the timer fires, the sequence restarts
	 * on the next animation.
	 */
	final void updateTimer(Pending pending) {
		if (profile != null && profile.flags > 0) {
			boolean fire = false;
			cursor.addSteps(pending.elapsed);

			switch (cursor.getTrigger()) {
				case 1:
					// score threshold
					fire = false;
					if (ScoreBoard.getScore() > cursor.getThreshold()) {
						fire = true;
					}
					break;
				case 2:
					// step threshold
					fire = false;
					if (cursor.steps > cursor.getThreshold()) {
						fire = true;
					}
					break;
				case 3: {
					// the sequence's passes reached its position

					// A position of -1 disables this trigger.
					if (sequence.passes >= sequence.header.originY & sequence.header.originY != -1) fire = true;
				}
					break;
			}
			if (fire) {
				// switch to the next sequence
				cursor.next();
				RawImage image = GameWorld.samples[cursor.getRecordIndex()];
				sequence.reset(image, sequenceLength);
			}
		}
	}
}
