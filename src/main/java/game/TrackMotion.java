package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static helpers that treat GameState.nodes as a polyline of TrackNode entries. Node shorts are
 * scaled by << 6 into fixed point, so a posX of 10 becomes 640. Segment n runs from node n to node
 * n + 1. Segment -1 is a lead-in of FixedMath.toFixed(1000) that ends at node 0.
 */
public final class TrackMotion {
	/**
	 * Shared result fields. getSegmentFrame writes segmentLength and segmentHeading, advanceDistance
	 * writes lookupIndex and lookupOffset, and retreatDistance writes lookupSegment and
	 * lookupRemainder. Read them right after the call, before any other call overwrites them.
	 */
	private static int segmentLength;
	public static int segmentHeading;
	public static int lookupIndex;
	public static int lookupOffset;
	public static int lookupSegment;
	public static int lookupRemainder;
	private static int distanceCovered;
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
	 * With nodeCount 0 this returns -1.
	 */
	public static int lastSegmentIndex(GameState gameState) { return gameState.nodeCount - 1; }

    public static void applyLinkState(Actor2 actor, GameState gameState)
    {
        Link link = actor.route;
        LinkUtil.insertAfter(gameState.chain, link);
    }

    public static void advanceState(Pending pending, GameState gameState) {
		switch (gameState.type) {
		    default:
            case 31: {
                stepPhysics(pending, gameState);
                break;
            }
		}
	}

	/**
	 * The stream holds the list fields first, and only when type is 31. After them come count
	 * records of four shorts each: posX, posY, span, heading. The read order must match the writer.
	 */
	public static void readState(int type, int count, final DataInputStream dataInputStream, final GameState gameState) throws IOException {
		// Links and the step state are cleared before any reading. A read that fails partway
		// therefore leaves a cleared track with nodeCount already set.
		releaseLinks(gameState);
		setState(0, gameState);
		gameState.nodeCount = count;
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
		// nodes must already hold at least count nodes; this loop fills them and does not
		// allocate any.
		for (int index = 0; index < gameState.nodeCount; ++index) {
			final TrackNode node = gameState.nodes[index];
			node.posX = dataInputStream.readShort();
			node.posY = dataInputStream.readShort();
			node.span = dataInputStream.readShort();
			node.heading = dataInputStream.readShort();
		}
		// type is set only after all reads succeed, so advanceState and applyPhysics keep the
		// old mode if reading throws.
		gameState.type = type;
		switch (gameState.type) {
            case 31:
                gameState.emitter.mode = 3;
                break;
		    default:
                break;
		}
		gameState.active = true;
		gameState.progress = 0;
		gameState.highestBand = 0;
		gameState.running = false;
		gameState.busy = false;
		gameState.cooldown = 0;
	}

	public static void setSegment(final Segment segment, final GameState gameState) {
		setState(0, gameState);
		gameState.segment = segment;
		// The record is taken from start by default. When end > 0, the cursor is seeked to width
		// and the record comes from the cursor's record index instead.
		PackedRecord record = GameWorld.walls[gameState.segment.start];
		if (gameState.segment.end > 0) {
			gameState.cursor.seek(gameState.segment.width);
			record = GameWorld.walls[gameState.cursor.getRecordIndex()];
		}
		else {
			gameState.cursor.seek(-1);
		}
		gameState.emitter.setProfile(record);
		gameState.progress = 0;
		gameState.highestBand = 0;
		gameState.running = false;
		gameState.cooldown = 0;
	}

	public static void reset(final GameState gameState) {
		releaseLinks(gameState);
		gameState.active = false;
		gameState.nodeCount = 0;
		gameState.primary.release();
		gameState.secondary = null;
	}

	/**
	 * cooldown is reloaded from column 0 of UnitStats.table for the new state, so state must be a
	 * valid row index.
	 */
	public static void setState(int state, final GameState gameState) {
		gameState.state = state;
		gameState.cooldown = UnitStats.table[gameState.state][0];
	}

	public static void resetPosition(final GameState gameState) {
		gameState.emitter.mode = 3;
		setState(3, gameState);
	}

	public static void setIdle(final GameState gameState) {
		gameState.emitter.mode = 3;
	}

	/**
	 * next is read before destroy. The loop stops at null or when it returns to the sentinel
	 * chain, and the sentinel is then relinked to itself.
	 */
	public static void releaseLinks(GameState gameState) {
		Link link = gameState.chain.next;
		while (link != null && link != gameState.chain) {
			Link current = link;
			link = link.next;
			OrbitSimulation.destroy(current.entry);
		}
		LinkUtil.initSelf(gameState.chain);
	}

	/**
	 * Runs only while active is true, which readState sets. pending.target is set for the duration
	 * of the updates and cleared at the end.
	 */
	private static void stepPhysics(Pending pending, GameState gameState) {
		if (!gameState.active)
			return;

		pending.target = gameState;
		int arrived = 0;

		Link next = gameState.chain.next;
		while (next != null && next != gameState.chain) {
			Link current = next;
			// next comes from updateEntity, not from current.next, so the update decides where
			// traversal continues.
			next = OrbitSimulation.updateEntity(next.entry, pending);
			if (current.entry.state == 14) {
				OrbitSimulation.recycle(current.entry);
				continue;
			}
			// Entries that have not reached the last segment keep moving. Those that reach it are
			// snapped to the end point, and progress is set to 1024.
			if (current.entry.segmentIndex < gameState.nodeCount - 1) {
				continue;
			}
			if (12 != GameFlow.getState()) {
				getEndPoint(scratchA, gameState);
				PointMath.setPosition(current.entry, scratchA.x, scratchA.y);
				gameState.progress = 1024;
				++arrived;
			}
			else {
				OrbitSimulation.setState(current.entry, 14);
				OrbitSimulation.recycle(current.entry);
				while (next != null && next != gameState.chain) {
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
				gameState.arrivalTime += pending.elapsed;
				// Game state 12 is entered once arrivalTime passes 1500, or when more than 4 entries
				// arrive in one pass. Arrivals are then recycled from the tail backward until the
				// first entry not at the end. arrivalTime goes back to 0 on any pass with no
				// arrivals.
				if (gameState.arrivalTime > 1500 || arrived > 4) {
					Link link = gameState.chain.prev;
					while (link != null && link != gameState.chain) {
						Link current = link;
						link = link.prev;
						if (current.entry.segmentIndex < gameState.nodeCount - 1) {
							break;
						}
						OrbitSimulation.setState(current.entry, 14);
						OrbitSimulation.recycle(current.entry);
					}
					GameFlow.setState(12);
				}
			}
			else {
				gameState.arrivalTime = 0;
			}
		}
		if (!LinkUtil.isSingle(gameState.chain) && gameState.secondary != null) {
			ChannelState channel = gameState.secondary;
			// The secondary timer only grows, to at least progress, and only while the list holds
			// more than the sentinel.
			channel.timer = Math.max(gameState.progress, channel.timer);
		}
		pending.target = null;
	}

	/**
	 * The default branch ticks step timers, the primary channel, ring states, the cursor, the
	 * emitter agent and the progress curve. Type 31 only updates ring states.
	 */
	public static void applyPhysics(Pending pending, GameState gameState) {
		switch (gameState.type) {
            default: {
                if (!gameState.active || gameState.nodes == null)
                    return;

                if (gameState.arrivalTime > 0)
                    gameState.progress = 1024;

                // A cooldown of -1 is left alone. When cooldown reaches 0, state drops to 0;
                // otherwise cooldown counts down and is clamped at 0.
                if (gameState.cooldown != -1) {
                    if (gameState.cooldown == 0) {
                        gameState.state = 0;
                    }
                    else {
                        gameState.cooldown -= pending.elapsed;
                        if (gameState.cooldown < 0) {
                            gameState.cooldown = 0;
                        }
                    }
                }
                Navigator.setState(1);
                pending.target = gameState;
                if (gameState.primary.hasTrack()) {
                    final ChannelState channelState = gameState.primary;
                    if (channelState.track != null) {
                        channelState.track.advance(pending.elapsed);
                    }
                    // While the timer is above 716, index counts down by the elapsed time and
                    // wraps by adding 2000 once it is at or below 0.
                    if (channelState.timer > 716) {
                        if (channelState.index <= 0) {
                            channelState.index += 2000;
                        }
                        channelState.index -= pending.elapsed;
                    }
                }
                OrbitSimulation.updateRingStates(gameState.chain, pending);
                // progress is forced to 1024 again after updateRingStates, because that call may have
                // changed it.
                if (gameState.arrivalTime > 0) {
                    gameState.progress = 1024;
                }
                if (gameState.segment != null && gameState.segment.end > 0) {
                    gameState.cursor.addSteps(pending.elapsed);
                    int advance;
                    // Trigger 1 advances while the threshold is behind ScoreBoard.getScore().
                    // Trigger 2 advances while it is behind the cursor's own steps. Any other
                    // trigger never advances.
                    switch (gameState.cursor.getTrigger()) {
                        case 1: {
                            final int score = ScoreBoard.getScore();
                            final int threshold = gameState.cursor.getThreshold();
                            advance = (threshold < score) ? 1 : 0;
                            break;
                        }
                        case 2: {
                            final int steps = gameState.cursor.steps;
                            final int threshold = gameState.cursor.getThreshold();
                            advance = (threshold < steps) ? 1 : 0;
                            break;
                        }
                        default: {
                            advance = 0;
                            break;
                        }
                    }
                    if (advance != 0) {
                        final PackedRecord packedRecord = GameWorld.walls[gameState.cursor.next()];
                        gameState.emitter.setProfile(packedRecord);
                    }
                }
                final Agent agent = gameState.emitter;
                switch (agent.mode) {
                    default: {
                        agent.cooldown -= pending.elapsed;
                        if (agent.isBlocked(pending.target)) {
                            agent.act(pending.target, 0);
                        }
                        agent.updateTimer(pending);
                        break;
                    }
                    case 1: {
                        agent.cooldown -= pending.elapsed;
                        if (agent.isBlocked(pending.target)) {
                            agent.act(pending.target, 1);
                        }
                        agent.updateTimer(pending);
                        break;
                    }
                    case 2: {
                        final GameState target = pending.target;
                        // Mode 2 acts only when the agent is blocked. It acts with 1 until
                        // running, and running starts once progress exceeds profile.end. After that
                        // it alternates, acting with 2 while busy until progress passes the stat
                        // scaled by 614.
                        if (agent.isBlocked(target)) {
                            if (target.running) {
                                if (target.busy) {
                                    if (target.progress > FixedMath.fixedMultiply(target.emitter.getStat(), 614)) {
                                        target.busy = false;
                                        agent.act(target, 0);
                                    }
                                    else {
                                        agent.act(target, 2);
                                    }
                                }
                                else {
                                    agent.act(target, 0);
                                    if (FixedMath.fixedMultiply(target.progress, FixedMath.toFixed(100)) < 10) {
                                        target.busy = true;
                                    }
                                }
                            }
                            else {
                                agent.act(target, 1);
                            }
                        }
                        if (target.progress > agent.profile.end) {
                            target.running = true;
                        }
                        agent.updateTimer(pending);
                        break;
                    }
                    case 3: {
                        break;
                    }
                }
                // The curve holds (threshold, chance) pairs; find the band the progress falls into.
                final int progress = gameState.progress;
                int index = 0;
                // curve.table is read up to index 14. When values stop increasing, the last band
                // runs up to 1024. A progress below values[0] stays in band 0.
                if (LevelLoader2.curve != null) {
                    if (progress >= LevelLoader2.curve.table[0]) {
                        for (int j = 0; j < 14; j += 2) {
                            if (LevelLoader2.curve.table[j] > LevelLoader2.curve.table[j + 2]) {
                                if (LevelLoader2.curve.table[j] <= progress && progress < 1024) {
                                    index = j + 1;
                                }
                                break;
                            }
                            else if (LevelLoader2.curve.table[j] <= progress && progress < LevelLoader2.curve.table[j + 2]) {
                                // index is j + 1, so it is 0 only when no band matched.
                                index = j + 1;
                                break;
                            }
                        }
                    }
                }
                final int band = index;
                // highestBand records the highest band reached. The event roll happens only on a rise
                // into a higher band, and falling to band 0 resets highestBand.
                if (index == 0 && gameState.highestBand != 0) {
                    gameState.highestBand = 0;
                }
                else if (band > 0 && band > gameState.highestBand) {
                    gameState.highestBand = band;
                    final int progress2 = gameState.progress;
                    int triggered = 0;
                    if (LevelLoader2.curve != null) {
                        int chance = 0;
                        for (int k = 0; k < 14; k += 2) {
                            if (LevelLoader2.curve.table[k] > LevelLoader2.curve.table[k + 2]) {
                                if (LevelLoader2.curve.table[k] <= progress2 && progress2 < 1024) {
                                    chance = LevelLoader2.curve.table[k + 1];
                                }
                                break;
                            }
                            else if (LevelLoader2.curve.table[k] <= progress2 && progress2 < LevelLoader2.curve.table[k + 2]) {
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
                OrbitSimulation.updateRingStates(gameState.chain, pending);
                break;
            }
		}
		pending.target = null;
	}

	public static int getLastNodeOffset(final GameState gameState) {
		// Each of these helpers assumes nodeCount >= 1; with 0 the index is -1 and the array
		// access throws.
		return gameState.nodes[gameState.nodeCount - 1].span << 6;
	}

	public static void getStartPoint(final Point point, final GameState gameState) {
		point.x = gameState.nodes[0].posX << 6;
		point.y = gameState.nodes[0].posY << 6;
	}

	public static void getEndPoint(final Point point, final GameState gameState) {
		point.x = gameState.nodes[gameState.nodeCount - 1].posX << 6;
		point.y = gameState.nodes[gameState.nodeCount - 1].posY << 6;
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
		final TrackNode[] nodes = gameState.nodes;
		int high = gameState.nodeCount;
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
				if (found < gameState.nodeCount - 1) {
					if (gameState.nodes[found].span > target) {
						--found;
					}
					else if (gameState.nodes[found].span < target) {
						++found;
					}
					final int nodeOffset = gameState.nodes[found].span << 6;
					segmentIndex = found;
					offsetInSegment = n - nodeOffset;
				}
				else if (n < (gameState.nodes[gameState.nodeCount - 1].span << 6)) {
					if (n >= (gameState.nodes[gameState.nodeCount - 2].span << 6)) {
						final int node = gameState.nodeCount - 2;
						final int nodeOffset = gameState.nodes[node].span << 6;
						segmentIndex = node;
						offsetInSegment = n - nodeOffset;
					}
					else if (n >= (gameState.nodes[gameState.nodeCount - 3].span << 6)) {
						final int node = gameState.nodeCount - 3;
						final int nodeOffset = gameState.nodes[node].span << 6;
						segmentIndex = node;
						offsetInSegment = n - nodeOffset;
					}
					else {
						segmentIndex = gameState.nodeCount - 2;
						// The span difference is cast to short before the shift, so the length
						// wraps if two spans differ by more than the short range.
						offsetInSegment = (short)(gameState.nodes[gameState.nodeCount - 1].span - gameState.nodes[gameState.nodeCount - 2].span) << 6;
					}
				}
				else {
					segmentIndex = gameState.nodeCount - 2;
					offsetInSegment = (short)(gameState.nodes[gameState.nodeCount - 1].span - gameState.nodes[gameState.nodeCount - 2].span) << 6;
				}
			}
			else {
				segmentIndex = 0;
				offsetInSegment = 0;
			}
		}
		else {
			segmentIndex = gameState.nodeCount - 2;
			offsetInSegment = (short)(gameState.nodes[gameState.nodeCount - 1].span - gameState.nodes[gameState.nodeCount - 2].span) << 6;
		}
		getPointAt(point, offsetInSegment, segmentIndex, gameState);
	}

	/**
	 * n >= nodeCount gives the last segment, and n < 0 gives the lead-in segment ending at node
	 * 0. Otherwise nodes n and n + 1 must both exist.
	 */
	static void getSegmentEnds(final Point start, final Point end, final int n, final GameState gameState) {
		if (n >= gameState.nodeCount) {
			start.x = gameState.nodes[gameState.nodeCount - 2].posX << 6;
			start.y = gameState.nodes[gameState.nodeCount - 2].posY << 6;
			end.x = gameState.nodes[gameState.nodeCount - 1].posX << 6;
			end.y = gameState.nodes[gameState.nodeCount - 1].posY << 6;
			return;
		}
		if (n < 0) {
			final int heading = gameState.nodes[0].heading << 6;

			final int length = FixedMath.toFixed(1000);
			// The lead-in starts FixedMath.toFixed(1000) back from node 0, along node 0's heading
			// turned by a fixed angle.
			scratchB.setAngle(FixedMath.wrapAngle(heading - 184320));
			scratchC.set(FixedMath.fixedMultiply(scratchB.x, length), FixedMath.fixedMultiply(scratchB.y, length));
			end.x = gameState.nodes[0].posX << 6;
			end.y = gameState.nodes[0].posY << 6;
			start.x = end.x + scratchC.x;
			start.y = end.y + scratchC.y;
			return;
		}
		start.x = gameState.nodes[n].posX << 6;
		start.y = gameState.nodes[n].posY << 6;
		end.x = gameState.nodes[n + 1].posX << 6;
		end.y = gameState.nodes[n + 1].posY << 6;
	}

	/**
	 * Like getSegmentEnds, but it also returns the offset from start to end and the heading, and
	 * it sets segmentLength and segmentHeading.
	 */
	static void getSegmentFrame(final Point start, final Point end, final Point offset, final Point heading, final int n, final GameState gameState) {
		if (n >= gameState.nodeCount) {
			start.x = gameState.nodes[gameState.nodeCount - 2].posX << 6;
			start.y = gameState.nodes[gameState.nodeCount - 2].posY << 6;
			end.x = gameState.nodes[gameState.nodeCount - 1].posX << 6;
			end.y = gameState.nodes[gameState.nodeCount - 1].posY << 6;
			TrackMotion.segmentLength = (short)(gameState.nodes[gameState.nodeCount - 1].span - gameState.nodes[gameState.nodeCount - 2].span) << 6;
			TrackMotion.segmentHeading = gameState.nodes[gameState.nodeCount - 1].heading << 6;
		}
		else if (n < 0) {
			TrackMotion.segmentHeading = gameState.nodes[0].heading << 6;

			TrackMotion.segmentLength = FixedMath.toFixed(1000);
			scratchD.setAngle(FixedMath.wrapAngle(TrackMotion.segmentHeading - 184320));
			scratchE.set(FixedMath.fixedMultiply(scratchD.x, TrackMotion.segmentLength), FixedMath.fixedMultiply(scratchD.y, TrackMotion.segmentLength));
			end.x = gameState.nodes[0].posX << 6;
			end.y = gameState.nodes[0].posY << 6;
			start.x = end.x + scratchE.x;
			start.y = end.y + scratchE.y;
		}
		else {
			start.x = gameState.nodes[n].posX << 6;
			start.y = gameState.nodes[n].posY << 6;
			end.x = gameState.nodes[n + 1].posX << 6;
			end.y = gameState.nodes[n + 1].posY << 6;
			TrackMotion.segmentLength = (short)(gameState.nodes[n + 1].span - gameState.nodes[n].span) << 6;
			TrackMotion.segmentHeading = gameState.nodes[n].heading << 6;
		}
		offset.x = end.x - start.x;
		offset.y = end.y - start.y;
		heading.setAngle(TrackMotion.segmentHeading);
	}

	static int getNodeOffset(final int n, final GameState gameState) {
		if (n >= gameState.nodeCount) {
			return gameState.nodes[gameState.nodeCount - 1].span << 6;
		}
		if (n < 0) {
			return 0;
		}
		return gameState.nodes[n].span << 6;
	}

	/**
	 * Lengths come from span differences, not from positions. The lead-in is always
	 * FixedMath.toFixed(1000) long.
	 */
	static int getSegmentLength(final int n, final GameState gameState) {
		if (n >= gameState.nodeCount) {
			return (short)(gameState.nodes[gameState.nodeCount - 1].span - gameState.nodes[gameState.nodeCount - 2].span) << 6;
		}
		if (n < 0) {
			return FixedMath.toFixed(1000);
		}
		return (short)(gameState.nodes[n + 1].span - gameState.nodes[n].span) << 6;
	}

	static int getNodeHeading(final int n, final GameState gameState) {
		if (n >= gameState.nodeCount) {
			return gameState.nodes[gameState.nodeCount - 1].heading << 6;
		}
		if (n < 0) {
			return gameState.nodes[0].heading << 6;
		}
		return gameState.nodes[n].heading << 6;
	}

	/**
	 * Walks forward distance from (segment, offset). It stores the landing point in lookupIndex
	 * and lookupOffset, and the distance actually covered in distanceCovered. A distance <= 0 or a
	 * segment outside -1..nodeCount-1 leaves the results untouched.
	 */
	public static void advanceDistance(int segment, int offset, int distance, final GameState gameState) {
		if (distance <= 0) {
			return;
		}
		if (segment >= -1 && segment < gameState.nodeCount) {
			if (segment < 0) {
				TrackMotion.distanceCovered = 0;
				for (int length = getSegmentLength(segment, gameState) - offset; distance >= length; length = getSegmentLength(segment, gameState)) {
					if (segment >= gameState.nodeCount - 1) {
						// Running past the last segment stops at the end, and the last segment's
						// length is added to the covered distance.
						TrackMotion.lookupOffset = getSegmentLength(TrackMotion.lookupIndex = gameState.nodeCount - 1, gameState);
						TrackMotion.distanceCovered += TrackMotion.lookupOffset;
						return;
					}
					TrackMotion.distanceCovered += length;
					distance -= length;
					++segment;
					offset = 0;
				}
				TrackMotion.lookupIndex = segment;
				TrackMotion.lookupOffset = offset + distance;
				TrackMotion.distanceCovered += distance;
				return;
			}
			if (segment < gameState.nodeCount - 1) {
				TrackMotion.distanceCovered = 0;
				for (int length = ((short)(gameState.nodes[segment + 1].span - gameState.nodes[segment].span) << 6) - offset; distance >= length; length = (short)(gameState.nodes[segment + 1].span - gameState.nodes[segment].span) << 6) {
					if (segment >= gameState.nodeCount - 1) {
						TrackMotion.lookupIndex = gameState.nodeCount - 1;
						TrackMotion.lookupOffset = 0;
						TrackMotion.distanceCovered += TrackMotion.lookupOffset;
						return;
					}
					TrackMotion.distanceCovered += length;
					distance -= length;
					++segment;
					offset = 0;
				}
				TrackMotion.lookupIndex = segment;
				TrackMotion.lookupOffset = offset + distance;
				TrackMotion.distanceCovered += distance;
				return;
			}
			if (segment < gameState.nodeCount - 1) {
				TrackMotion.distanceCovered = 0;
				final int length = ((short)(gameState.nodes[gameState.nodeCount - 1].span - gameState.nodes[gameState.nodeCount - 2].span) << 6) - offset;
				TrackMotion.lookupIndex = gameState.nodeCount - 1;
				if (distance >= length) {
					TrackMotion.lookupOffset = gameState.nodes[gameState.nodeCount - 1].span << 6;
					TrackMotion.distanceCovered = length;
					return;
				}
				TrackMotion.lookupOffset = offset + distance;
				TrackMotion.distanceCovered = distance;
				return;
			}
			TrackMotion.lookupIndex = gameState.nodeCount - 1;
			TrackMotion.lookupOffset = (short)(gameState.nodes[gameState.nodeCount - 1].span - gameState.nodes[gameState.nodeCount - 2].span) << 6;
			TrackMotion.distanceCovered = 0;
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
		if (segment >= -1 && segment < gameState.nodeCount) {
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
		if (n >= gameState.nodeCount) {
			TrackMotion.startPoint.x = gameState.nodes[gameState.nodeCount - 2].posX << 6;
			TrackMotion.startPoint.y = gameState.nodes[gameState.nodeCount - 2].posY << 6;
			TrackMotion.startFrame.setAngle(gameState.nodes[gameState.nodeCount - 1].heading << 6);
		}
		else if (n < 0) {
			final int heading = gameState.nodes[0].heading << 6;

			final int length = FixedMath.toFixed(1000);
			tmpFrame.setAngle(FixedMath.wrapAngle(heading - 184320));
			TrackMotion.tmpDelta.set(FixedMath.fixedMultiply(tmpFrame.x, length), FixedMath.fixedMultiply(tmpFrame.y, length));
			TrackMotion.startNode.x = gameState.nodes[0].posX << 6;
			TrackMotion.startNode.y = gameState.nodes[0].posY << 6;
			TrackMotion.startPoint.x = TrackMotion.startNode.x + TrackMotion.tmpDelta.x;
			TrackMotion.startPoint.y = TrackMotion.startNode.y + TrackMotion.tmpDelta.y;
			TrackMotion.startFrame.setAngle(heading);
		}
		else {
			TrackMotion.startPoint.x = gameState.nodes[n].posX << 6;
			TrackMotion.startPoint.y = gameState.nodes[n].posY << 6;
			TrackMotion.startFrame.setAngle(gameState.nodes[n].heading << 6);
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
