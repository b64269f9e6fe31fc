package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static helpers that treat GameState.channels as a polyline of TrackNode entries. Node shorts are
 * scaled by << 6 into fixed point, so a posX of 10 becomes 640. Segment n runs from node n to node
 * n + 1. Segment -1 is a lead-in of FixedMath.toFixed(1000) that ends at node 0.
 */
public final class TrackMotion {
	/**
	 * Shared result fields. getSegmentFrame writes segmentDelta and segmentHeight, advanceDistance
	 * writes lookupIndex and lookupOffset, and retreatDistance writes lookupSegment and
	 * lookupRemainder. Read them right after the call, before any other call overwrites them.
	 */
	private static int segmentDelta;
	public static int segmentHeight;
	public static int lookupIndex;
	public static int lookupOffset;
	public static int lookupSegment;
	public static int lookupRemainder;
	private static int distanceLeft;
	private static int accumulated;
	/**
	 * Reused scratch points, so one call of each kind must finish before the next one reads them.
	 */
	private static Point startPoint;
	private static Point startFrame;
	private static Point tmpFrame;
	private static Point tmpDelta;
	private static Point startNode;
	private static Point delta;
	private static Point scratchA;
	private static Point scratchB;
	private static Point scratchC;
	private static Point scratchD;
	private static Point scratchE;
	private static int offsetInSegment;
	private static int segmentIndex;

	static {
		startPoint = new Point();
		startFrame = new Point();
		tmpFrame = new Point();
		tmpDelta = new Point();
		startNode = new Point();
		delta = new Point();
		scratchA = new Point();
		scratchB = new Point();
		scratchC = new Point();
		scratchD = new Point();
		scratchE = new Point();
	}

	/**
	 * With activeCount 0 this returns -1.
	 */
	public static int lastSegmentIndex(GameState gameState) { return gameState.activeCount - 1; }

    public static void applyLinkState(Actor2 actor, GameState gameState)
    {
        Link link = actor.route;
        LinkUtil.insertAfter(gameState.audioOutput, link);
    }

    public static void advanceState(Pending pending, GameState gameState) {
		switch (gameState.volume) {
		    default:
            case 31: {
                stepPhysics(pending, gameState);
                break;
            }
		}
	}

	/**
	 * The stream holds the list fields first, and only when type is 31. After them come count
	 * records of four shorts each: posX, posY, span, height. The read order must match the writer.
	 */
	public static void readState(int type, int count, final DataInputStream dataInputStream, final GameState gameState) throws IOException {
		// Links and the step state are cleared before any reading. A read that fails partway
		// therefore leaves a cleared track with activeCount already set.
		releaseLinks(gameState);
		setState(0, gameState);
		gameState.activeCount = count;
        switch (type) {
            case 31:
                gameState.listA.x = dataInputStream.readInt();
                gameState.listA.y = dataInputStream.readInt();
                gameState.listB.x = dataInputStream.readInt();
                gameState.listB.y = dataInputStream.readInt();
                gameState.listC.x = dataInputStream.readInt();
                gameState.listC.y = dataInputStream.readInt();
                break;
        }
		// channels must already hold at least count nodes; this loop fills them and does not
		// allocate any.
		for (int index = 0; index < gameState.activeCount; ++index) {
			final TrackNode node = gameState.channels[index];
			node.posX = dataInputStream.readShort();
			node.posY = dataInputStream.readShort();
			node.span = dataInputStream.readShort();
			node.height = dataInputStream.readShort();
		}
		// volume is set only after all reads succeed, so advanceState and applyPhysics keep the
		// old mode if reading throws.
		gameState.volume = type;
		switch (gameState.volume) {
            case 31:
                gameState.soundMixer.mode = 3;
                break;
		    default:
                break;
		}
		gameState.paused = true;
		gameState.delay = 0;
		gameState.current = 0;
		gameState.running = false;
		gameState.busy = false;
		gameState.stepA = 0;
	}

	public static void setSegment(final Segment segment, final GameState gameState) {
		setState(0, gameState);
		gameState.listener = segment;
		// The record is taken from start by default. When end > 0, the player is seeked to width
		// and the record comes from the player's duration instead.
		PackedRecord record = GameWorld.walls[gameState.listener.start];
		if (gameState.listener.end > 0) {
			gameState.player.seek(gameState.listener.width);
			record = GameWorld.walls[gameState.player.getDuration()];
		}
		else {
			gameState.player.seek(-1);
		}
		gameState.soundMixer.setProfile(record);
		gameState.delay = 0;
		gameState.current = 0;
		gameState.running = false;
		gameState.stepA = 0;
	}

	public static void reset(final GameState gameState) {
		releaseLinks(gameState);
		gameState.paused = false;
		gameState.activeCount = 0;
		gameState.primary.release();
		gameState.secondary = null;
	}

	/**
	 * stepA is reloaded from column 0 of UnitStats.table for the new state, so state must be a
	 * valid row index.
	 */
	public static void setState(int state, final GameState gameState) {
		gameState.stepB = state;
		gameState.stepA = UnitStats.table[gameState.stepB][0];
	}

	public static void resetPosition(final GameState gameState) {
		gameState.soundMixer.mode = 3;
		setState(3, gameState);
	}

	public static void setIdle(final GameState gameState) {
		gameState.soundMixer.mode = 3;
	}

	/**
	 * next is read before destroy. The loop stops at null or when it returns to the sentinel
	 * audioOutput, and the sentinel is then relinked to itself.
	 */
	public static void releaseLinks(GameState gameState) {
		Link link = gameState.audioOutput.next;
		while (link != null && link != gameState.audioOutput) {
			Link current = link;
			link = link.next;
			OrbitSimulation.destroy(current.entry);
		}
		LinkUtil.initSelf(gameState.audioOutput);
	}

	/**
	 * Runs only while paused is true, which readState sets. pending.target is set for the duration
	 * of the updates and cleared at the end.
	 */
	private static void stepPhysics(Pending pending, GameState gameState) {
		if (!gameState.paused)
			return;

		pending.target = gameState;
		int arrived = 0;

		Link next = gameState.audioOutput.next;
		while (next != null && next != gameState.audioOutput) {
			Link current = next;
			// next comes from updateEntity, not from current.next, so the update decides where
			// traversal continues.
			next = OrbitSimulation.updateEntity(next.entry, pending);
			if (current.entry.state == 14) {
				OrbitSimulation.recycle(current.entry);
				continue;
			}
			// Entries that have not reached the last segment keep moving. Those that reach it are
			// snapped to the end point, and delay is set to 1024.
			if (current.entry.segmentIndex < gameState.activeCount - 1) {
				continue;
			}
			if (12 != GameFlow.getState()) {
				getEndPoint(scratchA, gameState);
				PointMath.setPosition(current.entry, scratchA.x, scratchA.y);
				gameState.delay = 1024;
				++arrived;
			}
			else {
				OrbitSimulation.setState(current.entry, 14);
				OrbitSimulation.recycle(current.entry);
				while (next != null && next != gameState.audioOutput) {
					current = next;
					next = current.next;
					OrbitSimulation.setState(current.entry, 14);
					OrbitSimulation.recycle(current.entry);
				}
				break;
			}
		}
		if (12 != GameFlow.getState()) {
			if (arrived > 0) {
				gameState.lastCount += pending.offsetX;
				// Game state 12 is entered once lastCount passes 1500, or when more than 4 entries
				// arrive in one pass. Arrivals are then recycled from the tail backward until the
				// first entry not at the end. lastCount goes back to 0 on any pass with no
				// arrivals.
				if (gameState.lastCount > 1500 || arrived > 4) {
					Link link = gameState.audioOutput.prev;
					while (link != null && link != gameState.audioOutput) {
						Link current = link;
						link = link.prev;
						if (current.entry.segmentIndex < gameState.activeCount - 1) {
							break;
						}
						OrbitSimulation.setState(current.entry, 14);
						OrbitSimulation.recycle(current.entry);
					}
					GameFlow.setState(12);
				}
			}
			else {
				gameState.lastCount = 0;
			}
		}
		if (!LinkUtil.isSingle(gameState.audioOutput) && gameState.secondary != null) {
			ChannelState channel = gameState.secondary;
			// The secondary timer only grows, to at least delay, and only while the list holds
			// more than the sentinel.
			channel.timer = Math.max(gameState.delay, channel.timer);
		}
		pending.target = null;
	}

	/**
	 * The default branch ticks step timers, the primary channel, ring states, the player, the
	 * sound mixer agent and the delay curve. Type 31 only updates ring states.
	 */
	public static void applyPhysics(Pending pending, GameState gameState) {
		switch (gameState.volume) {
            default: {
                if (!gameState.paused || gameState.channels == null)
                    return;

                if (gameState.lastCount > 0)
                    gameState.delay = 1024;

                // A stepA of -1 is left alone. When stepA reaches 0, stepB drops to state 0;
                // otherwise stepA counts down and is clamped at 0.
                if (gameState.stepA != -1) {
                    if (gameState.stepA == 0) {
                        gameState.stepB = 0;
                    }
                    else {
                        gameState.stepA -= pending.offsetX;
                        if (gameState.stepA < 0) {
                            gameState.stepA = 0;
                        }
                    }
                }
                Navigator.setState(1);
                pending.target = gameState;
                if (gameState.primary.hasTrack()) {
                    final ChannelState channelState = gameState.primary;
                    if (channelState.track != null) {
                        channelState.track.advance(pending.offsetX);
                    }
                    // While the timer is above 716, index counts down by the elapsed time and
                    // wraps by adding 2000 once it is at or below 0.
                    if (channelState.timer > 716) {
                        if (channelState.index <= 0) {
                            channelState.index += 2000;
                        }
                        channelState.index -= pending.offsetX;
                    }
                }
                OrbitSimulation.updateRingStates(gameState.audioOutput, pending);
                // delay is forced to 1024 again after updateRingStates, because that call may have
                // changed it.
                if (gameState.lastCount > 0) {
                    gameState.delay = 1024;
                }
                if (gameState.listener != null && gameState.listener.end > 0) {
                    gameState.player.addSteps(pending.offsetX);
                    int advance;
                    // Player length 1 advances while the offset is behind ScoreBoard.getScore().
                    // Length 2 advances while it is behind the player's own steps. Any other
                    // length never advances.
                    switch (gameState.player.getLength()) {
                        case 1: {
                            final int score = ScoreBoard.getScore();
                            final int offset = gameState.player.getOffset();
                            advance = (offset < score) ? 1 : 0;
                            break;
                        }
                        case 2: {
                            final int steps = gameState.player.steps;
                            final int offset = gameState.player.getOffset();
                            advance = (offset < steps) ? 1 : 0;
                            break;
                        }
                        default: {
                            advance = 0;
                            break;
                        }
                    }
                    if (advance != 0) {
                        final PackedRecord packedRecord = GameWorld.walls[gameState.player.next()];
                        gameState.soundMixer.setProfile(packedRecord);
                    }
                }
                final Agent agent = gameState.soundMixer;
                switch (agent.mode) {
                    default: {
                        agent.cooldown -= pending.offsetX;
                        if (agent.isBlocked(pending.target)) {
                            agent.act(pending.target, 0);
                        }
                        agent.updateTimer(pending);
                        break;
                    }
                    case 1: {
                        agent.cooldown -= pending.offsetX;
                        if (agent.isBlocked(pending.target)) {
                            agent.act(pending.target, 1);
                        }
                        agent.updateTimer(pending);
                        break;
                    }
                    case 2: {
                        final GameState target = pending.target;
                        // Mode 2 acts only when the agent is blocked. It acts with 1 until
                        // running, and running starts once delay exceeds profile.end. After that
                        // it alternates, acting with 2 while busy until delay passes the stat
                        // scaled by 614.
                        if (agent.isBlocked(target)) {
                            if (target.running) {
                                if (target.busy) {
                                    if (target.delay > FixedMath.fixedMultiply(target.soundMixer.getStat(), 614)) {
                                        target.busy = false;
                                        agent.act(target, 0);
                                    }
                                    else {
                                        agent.act(target, 2);
                                    }
                                }
                                else {
                                    agent.act(target, 0);
                                    if (FixedMath.fixedMultiply(target.delay, FixedMath.toFixed(100)) < 10) {
                                        target.busy = true;
                                    }
                                }
                            }
                            else {
                                agent.act(target, 1);
                            }
                        }
                        if (target.delay > agent.profile.end) {
                            target.running = true;
                        }
                        agent.updateTimer(pending);
                        break;
                    }
                    case 3: {
                        break;
                    }
                }
                // The curve holds (threshold, chance) pairs; find the band the delay falls into.
                final int delay = gameState.delay;
                int index = 0;
                // curve.table is read up to index 14. When values stop increasing, the last band
                // runs up to 1024. A delay below values[0] stays in band 0.
                if (LevelLoader2.curve != null) {
                    if (delay >= LevelLoader2.curve.table[0]) {
                        for (int j = 0; j < 14; j += 2) {
                            if (LevelLoader2.curve.table[j] > LevelLoader2.curve.table[j + 2]) {
                                if (LevelLoader2.curve.table[j] <= delay && delay < 1024) {
                                    index = j + 1;
                                }
                                break;
                            }
                            else if (LevelLoader2.curve.table[j] <= delay && delay < LevelLoader2.curve.table[j + 2]) {
                                // index is j + 1, so it is 0 only when no band matched.
                                index = j + 1;
                                break;
                            }
                        }
                    }
                }
                final int band = index;
                // current records the highest band reached. The event roll happens only on a rise
                // into a higher band, and falling to band 0 resets current.
                if (index == 0 && gameState.current != 0) {
                    gameState.current = 0;
                }
                else if (band > 0 && band > gameState.current) {
                    gameState.current = band;
                    final int delay2 = gameState.delay;
                    int triggered = 0;
                    if (LevelLoader2.curve != null) {
                        int chance = 0;
                        for (int k = 0; k < 14; k += 2) {
                            if (LevelLoader2.curve.table[k] > LevelLoader2.curve.table[k + 2]) {
                                if (LevelLoader2.curve.table[k] <= delay2 && delay2 < 1024) {
                                    chance = LevelLoader2.curve.table[k + 1];
                                }
                                break;
                            }
                            else if (LevelLoader2.curve.table[k] <= delay2 && delay2 < LevelLoader2.curve.table[k + 2]) {
                                chance = LevelLoader2.curve.table[k + 1];
                                break;
                            }
                        }
                        // chance is taken out of 1024, so a chance of 256 triggers about one time
                        // in four.
                        if (Utils.randomInt(0, 1024) < chance) {
                            triggered = 1;
                        }
                    }
                    if (triggered != 0) {
                        LevelLoader2.countEvent();
                    }
                }
                break;
            }
		    case 31: {
                pending.target = gameState;
                OrbitSimulation.updateRingStates(gameState.audioOutput, pending);
                break;
            }
		}
		pending.target = null;
	}

	public static int getLastNodeOffset(final GameState gameState) {
		// Each of these helpers assumes activeCount >= 1; with 0 the index is -1 and the array
		// access throws.
		return gameState.channels[gameState.activeCount - 1].span << 6;
	}

	public static void getStartPoint(final Point point, final GameState gameState) {
		point.x = gameState.channels[0].posX << 6;
		point.y = gameState.channels[0].posY << 6;
	}

	public static void getEndPoint(final Point point, final GameState gameState) {
		point.x = gameState.channels[gameState.activeCount - 1].posX << 6;
		point.y = gameState.channels[gameState.activeCount - 1].posY << 6;
	}

	public static int clampOffset(final int n, final GameState gameState) {
		return FixedMath.lerp(0, getLastNodeOffset(gameState), n);
	}

	/**
	 * Maps a fixed-point distance along the track to a point. It searches spans for the segment,
	 * stores segmentIndex and offsetInSegment, and then walks from that node along its heading.
	 */
	public static void interpolatePoint(final Point point, final int n, final GameState gameState) {
		final short target = FixedMath.toShortScaled(n);
		final TrackNode[] nodes = gameState.channels;
		int high = gameState.activeCount;
		int low = -1;
		int mid = (high - 1) / 2;
		// Binary search for the node whose span matches the requested offset.
		while (low + 1 < high) {
			mid = (low + high) / 2;
			if (nodes[mid].span < target) {
				low = mid;
			}
			else {
				high = mid;
			}
		}
		int found;
		// After the search, high is the first node whose span is not below target.
		if (nodes[high].span > target) {
			found = mid;
		}
		else {
			found = high;
		}
		if (found != -1) {
			if (found >= 0) {
				if (found < gameState.activeCount - 1) {
					if (gameState.channels[found].span > target) {
						--found;
					}
					else if (gameState.channels[found].span < target) {
						++found;
					}
					final int nodeOffset = gameState.channels[found].span << 6;
					segmentIndex = found;
					offsetInSegment = n - nodeOffset;
				}
				else if (n < (gameState.channels[gameState.activeCount - 1].span << 6)) {
					if (n >= (gameState.channels[gameState.activeCount - 2].span << 6)) {
						final int node = gameState.activeCount - 2;
						final int nodeOffset = gameState.channels[node].span << 6;
						segmentIndex = node;
						offsetInSegment = n - nodeOffset;
					}
					else if (n >= (gameState.channels[gameState.activeCount - 3].span << 6)) {
						final int node = gameState.activeCount - 3;
						final int nodeOffset = gameState.channels[node].span << 6;
						segmentIndex = node;
						offsetInSegment = n - nodeOffset;
					}
					else {
						segmentIndex = gameState.activeCount - 2;
						// The span difference is cast to short before the shift, so the length
						// wraps if two spans differ by more than the short range.
						offsetInSegment = (short)(gameState.channels[gameState.activeCount - 1].span - gameState.channels[gameState.activeCount - 2].span) << 6;
					}
				}
				else {
					segmentIndex = gameState.activeCount - 2;
					offsetInSegment = (short)(gameState.channels[gameState.activeCount - 1].span - gameState.channels[gameState.activeCount - 2].span) << 6;
				}
			}
			else {
				segmentIndex = 0;
				offsetInSegment = 0;
			}
		}
		else {
			segmentIndex = gameState.activeCount - 2;
			offsetInSegment = (short)(gameState.channels[gameState.activeCount - 1].span - gameState.channels[gameState.activeCount - 2].span) << 6;
		}
		getPointAt(point, offsetInSegment, segmentIndex, gameState);
	}

	/**
	 * n >= activeCount gives the last segment, and n < 0 gives the lead-in segment ending at node
	 * 0. Otherwise nodes n and n + 1 must both exist.
	 */
	static void getSegmentEnds(final Point start, final Point end, final int n, final GameState gameState) {
		if (n >= gameState.activeCount) {
			start.x = gameState.channels[gameState.activeCount - 2].posX << 6;
			start.y = gameState.channels[gameState.activeCount - 2].posY << 6;
			end.x = gameState.channels[gameState.activeCount - 1].posX << 6;
			end.y = gameState.channels[gameState.activeCount - 1].posY << 6;
			return;
		}
		if (n < 0) {
			final int height = gameState.channels[0].height << 6;

			final int length = FixedMath.toFixed(1000);
			// The lead-in starts FixedMath.toFixed(1000) back from node 0, along node 0's height
			// turned by a fixed angle.
			scratchB.setAngle(FixedMath.wrapAngle(height - 184320));
			scratchC.set(FixedMath.fixedMultiply(scratchB.x, length), FixedMath.fixedMultiply(scratchB.y, length));
			end.x = gameState.channels[0].posX << 6;
			end.y = gameState.channels[0].posY << 6;
			start.x = end.x + scratchC.x;
			start.y = end.y + scratchC.y;
			return;
		}
		start.x = gameState.channels[n].posX << 6;
		start.y = gameState.channels[n].posY << 6;
		end.x = gameState.channels[n + 1].posX << 6;
		end.y = gameState.channels[n + 1].posY << 6;
	}

	/**
	 * Like getSegmentEnds, but it also returns the offset from start to end and the heading, and
	 * it sets segmentDelta and segmentHeight.
	 */
	static void getSegmentFrame(final Point start, final Point end, final Point offset, final Point heading, final int n, final GameState gameState) {
		if (n >= gameState.activeCount) {
			start.x = gameState.channels[gameState.activeCount - 2].posX << 6;
			start.y = gameState.channels[gameState.activeCount - 2].posY << 6;
			end.x = gameState.channels[gameState.activeCount - 1].posX << 6;
			end.y = gameState.channels[gameState.activeCount - 1].posY << 6;
			TrackMotion.segmentDelta = (short)(gameState.channels[gameState.activeCount - 1].span - gameState.channels[gameState.activeCount - 2].span) << 6;
			TrackMotion.segmentHeight = gameState.channels[gameState.activeCount - 1].height << 6;
		}
		else if (n < 0) {
			TrackMotion.segmentHeight = gameState.channels[0].height << 6;

			TrackMotion.segmentDelta = FixedMath.toFixed(1000);
			scratchD.setAngle(FixedMath.wrapAngle(TrackMotion.segmentHeight - 184320));
			scratchE.set(FixedMath.fixedMultiply(scratchD.x, TrackMotion.segmentDelta), FixedMath.fixedMultiply(scratchD.y, TrackMotion.segmentDelta));
			end.x = gameState.channels[0].posX << 6;
			end.y = gameState.channels[0].posY << 6;
			start.x = end.x + scratchE.x;
			start.y = end.y + scratchE.y;
		}
		else {
			start.x = gameState.channels[n].posX << 6;
			start.y = gameState.channels[n].posY << 6;
			end.x = gameState.channels[n + 1].posX << 6;
			end.y = gameState.channels[n + 1].posY << 6;
			TrackMotion.segmentDelta = (short)(gameState.channels[n + 1].span - gameState.channels[n].span) << 6;
			TrackMotion.segmentHeight = gameState.channels[n].height << 6;
		}
		offset.x = end.x - start.x;
		offset.y = end.y - start.y;
		heading.setAngle(TrackMotion.segmentHeight);
	}

	static int getNodeOffset(final int n, final GameState gameState) {
		if (n >= gameState.activeCount) {
			return gameState.channels[gameState.activeCount - 1].span << 6;
		}
		if (n < 0) {
			return 0;
		}
		return gameState.channels[n].span << 6;
	}

	/**
	 * Lengths come from span differences, not from positions. The lead-in is always
	 * FixedMath.toFixed(1000) long.
	 */
	static int getSegmentLength(final int n, final GameState gameState) {
		if (n >= gameState.activeCount) {
			return (short)(gameState.channels[gameState.activeCount - 1].span - gameState.channels[gameState.activeCount - 2].span) << 6;
		}
		if (n < 0) {
			return FixedMath.toFixed(1000);
		}
		return (short)(gameState.channels[n + 1].span - gameState.channels[n].span) << 6;
	}

	static int getNodeHeight(final int n, final GameState gameState) {
		if (n >= gameState.activeCount) {
			return gameState.channels[gameState.activeCount - 1].height << 6;
		}
		if (n < 0) {
			return gameState.channels[0].height << 6;
		}
		return gameState.channels[n].height << 6;
	}

	/**
	 * Walks forward distance from (segment, offset). It stores the landing point in lookupIndex
	 * and lookupOffset, and the distance actually covered in distanceLeft. A distance <= 0 or a
	 * segment outside -1..activeCount-1 leaves the results untouched.
	 */
	public static void advanceDistance(int segment, int offset, int distance, final GameState gameState) {
		if (distance <= 0) {
			return;
		}
		if (segment >= -1 && segment < gameState.activeCount) {
			if (segment < 0) {
				TrackMotion.distanceLeft = 0;
				for (int length = getSegmentLength(segment, gameState) - offset; distance >= length; length = getSegmentLength(segment, gameState)) {
					if (segment >= gameState.activeCount - 1) {
						// Running past the last segment stops at the end, and the last segment's
						// length is added to the covered distance.
						TrackMotion.lookupOffset = getSegmentLength(TrackMotion.lookupIndex = gameState.activeCount - 1, gameState);
						TrackMotion.distanceLeft += TrackMotion.lookupOffset;
						return;
					}
					TrackMotion.distanceLeft += length;
					distance -= length;
					++segment;
					offset = 0;
				}
				TrackMotion.lookupIndex = segment;
				TrackMotion.lookupOffset = offset + distance;
				TrackMotion.distanceLeft += distance;
				return;
			}
			if (segment < gameState.activeCount - 1) {
				TrackMotion.distanceLeft = 0;
				for (int length = ((short)(gameState.channels[segment + 1].span - gameState.channels[segment].span) << 6) - offset; distance >= length; length = (short)(gameState.channels[segment + 1].span - gameState.channels[segment].span) << 6) {
					if (segment >= gameState.activeCount - 1) {
						TrackMotion.lookupIndex = gameState.activeCount - 1;
						TrackMotion.lookupOffset = 0;
						TrackMotion.distanceLeft += TrackMotion.lookupOffset;
						return;
					}
					TrackMotion.distanceLeft += length;
					distance -= length;
					++segment;
					offset = 0;
				}
				TrackMotion.lookupIndex = segment;
				TrackMotion.lookupOffset = offset + distance;
				TrackMotion.distanceLeft += distance;
				return;
			}
			if (segment < gameState.activeCount - 1) {
				TrackMotion.distanceLeft = 0;
				final int length = ((short)(gameState.channels[gameState.activeCount - 1].span - gameState.channels[gameState.activeCount - 2].span) << 6) - offset;
				TrackMotion.lookupIndex = gameState.activeCount - 1;
				if (distance >= length) {
					TrackMotion.lookupOffset = gameState.channels[gameState.activeCount - 1].span << 6;
					TrackMotion.distanceLeft = length;
					return;
				}
				TrackMotion.lookupOffset = offset + distance;
				TrackMotion.distanceLeft = distance;
				return;
			}
			TrackMotion.lookupIndex = gameState.activeCount - 1;
			TrackMotion.lookupOffset = (short)(gameState.channels[gameState.activeCount - 1].span - gameState.channels[gameState.activeCount - 2].span) << 6;
			TrackMotion.distanceLeft = 0;
		}
	}

	/**
	 * Walks backward by distance, starting from a segment with length remaining. lookupRemainder
	 * is the offset left in lookupSegment. The walk stops at segment -1 with remainder 0.
	 */
	static void retreatDistance(int segment, int length, int distance, final GameState gameState) {
		if (distance <= 0) {
			return;
		}
		if (segment >= -1 && segment < gameState.activeCount) {
			TrackMotion.accumulated = 0;
			for (; distance >= length; length = getSegmentLength(segment, gameState)) {
				TrackMotion.accumulated += length;
				distance -= length;
				if (segment <= -1) {
					TrackMotion.lookupSegment = -1;
					TrackMotion.lookupRemainder = 0;
					return;
				}
				--segment;
			}
			TrackMotion.lookupSegment = segment;
			TrackMotion.lookupRemainder = length - distance;
			TrackMotion.accumulated += distance;
		}
	}

	/**
	 * The point is the segment's start node moved offsetInSegment along that node's heading.
	 * Beyond the last node, the heading of the last node is used instead.
	 */
	static void getPointAt(final Point point, final int offsetInSegment, final int n, final GameState gameState) {
		if (n >= gameState.activeCount) {
			TrackMotion.startPoint.x = gameState.channels[gameState.activeCount - 2].posX << 6;
			TrackMotion.startPoint.y = gameState.channels[gameState.activeCount - 2].posY << 6;
			TrackMotion.startFrame.setAngle(gameState.channels[gameState.activeCount - 1].height << 6);
		}
		else if (n < 0) {
			final int height = gameState.channels[0].height << 6;

			final int length = FixedMath.toFixed(1000);
			tmpFrame.setAngle(FixedMath.wrapAngle(height - 184320));
			TrackMotion.tmpDelta.set(FixedMath.fixedMultiply(tmpFrame.x, length), FixedMath.fixedMultiply(tmpFrame.y, length));
			TrackMotion.startNode.x = gameState.channels[0].posX << 6;
			TrackMotion.startNode.y = gameState.channels[0].posY << 6;
			TrackMotion.startPoint.x = TrackMotion.startNode.x + TrackMotion.tmpDelta.x;
			TrackMotion.startPoint.y = TrackMotion.startNode.y + TrackMotion.tmpDelta.y;
			TrackMotion.startFrame.setAngle(height);
		}
		else {
			TrackMotion.startPoint.x = gameState.channels[n].posX << 6;
			TrackMotion.startPoint.y = gameState.channels[n].posY << 6;
			TrackMotion.startFrame.setAngle(gameState.channels[n].height << 6);
		}
		TrackMotion.delta.set(FixedMath.fixedMultiply(TrackMotion.startFrame.x, offsetInSegment), FixedMath.fixedMultiply(TrackMotion.startFrame.y, offsetInSegment));
		point.x = TrackMotion.startPoint.x + TrackMotion.delta.x;
		point.y = TrackMotion.startPoint.y + TrackMotion.delta.y;
	}

	static int getOffsetAt(final int n, final int segment, final GameState gameState) {
		final int offset = getNodeOffset(segment, gameState) + n;
		// Returns the fraction of the total track length reached, as given by FixedMath.ratio.
		return FixedMath.ratio(0, getLastNodeOffset(gameState), offset);
	}

	/**
	 * Both positions are turned into absolute offsets from node 0. A result is negative when "to"
	 * lies behind "from".
	 */
	public static int getDistanceBetween(final int fromOffset, final int fromSegment, final int toOffset, final int toSegment, final GameState gameState) {
		final int from = getNodeOffset(fromSegment, gameState) + fromOffset;
		return getNodeOffset(toSegment, gameState) + toOffset - from;
	}
}
