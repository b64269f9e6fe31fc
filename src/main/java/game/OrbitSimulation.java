/*
 * Runs the per-frame state machine for actors linked into rings, where each ring is a circular
 * list whose head link is a sentinel that ends every walk. setState swaps sprites and countdowns
 * on each transition, and updateRing, updateRingStates and renderRing walk a ring from head.next,
 * dispatching on actor.state. updateEntity returns the link the walk should continue from, so a
 * state that removes or jumps over links can steer the walk. Same-id runs of three or more are
 * scored and removed from the head states 3 and 4; the init, launch and removal helpers put actors
 * into or take them out of those rings. Every method shares the static scratch points and the fwd
 * and back lookup results, so each caller reads them right after the call that fills them.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class OrbitSimulation {

    /**
     * Scratch points reused on every call instead of allocated per frame; a value held in one is
     * overwritten by the next method that writes the same point, so it must be read first.
     */
    private static Point tmpVecA = new Point();
    private static Point tmpB = new Point();
    private static Point tmpC = new Point();
    private static Point tmpD = new Point();
    private static Point tmpE = new Point();
    private static Point tmpF = new Point();
    private static Point tmpG = new Point();
    private static Point tmpH = new Point();
    private static Point tmpI = new Point();
    private static Point fwdStart = new Point();
    private static Point fwdEnd = new Point();
    private static Point fwdOut = new Point();
    private static Point backStart = new Point();
    private static Point backEnd = new Point();
    private static Point backOut = new Point();
    /**
     * Track position found by computeForwardPoint; aimForward and state 6 read it right after the
     * call. It keeps the previous call's value when that call's offset is zero or less.
     */
    private static int fwdIndex;
    private static int fwdOffset;
    private static Point rotatorFwd = new Point();
    private static Point anchorFwd = new Point();
    /**
     * Track position found by computeBackPoint, read by aimBackward and state 5; like fwdIndex it
     * is left unchanged when the computed offset is not positive.
     */
    private static int backIndex;
    private static int backOffset;
    private static Point rotatorBack = new Point();
    private static Point anchorBack = new Point();
    private static Point startPt = new Point();
    private static Point endPt = new Point();
    private static Point deltaPt = new Point();
    private static Point unitDelta = new Point();
    private static Point renderPos = new Point();
    private static Point renderStart = new Point();
    private static Point renderEnd = new Point();
    private static Point startPtB = new Point();
    private static Point endPtB = new Point();
    private static Point deltaB = new Point();
    private static Point unitB = new Point();
    private static Point renderTmp = new Point();
    private static Point renderStartB = new Point();
    private static Point renderEndB = new Point();
    private static Point resetPt = new Point();
    private static Point segStart = new Point();
    private static Point segEnd = new Point();
    private static Point segA = new Point();
    private static Point segB = new Point();
    /**
     * Holds up to six candidate ids, 0 to 5, gathered by updateWander before one is picked at
     * random.
     */
    private static int[] candidateIds = new int[6];
    private static Point cameraPos = new Point();
    private static Point rotation = new Point();

    // Changes the state of the given actor with the specified value.
    public static void setState(Actor2 actor, int newState) {
        int oldState = actor.state;
        // Exit handling runs before the new state is stored; a sprite is dropped only when moving
        // outside the state's own family, so 0, 1 and 2 keep one looping animation across their
        // transitions.
        switch (actor.state) {
        case 0:
            if (1 != newState && 0 != newState && 2 != newState) {
                resetSprite(actor);
            }
            break;
        case 1:
        case 2:
            if (1 != newState && 0 != newState) {
                resetSprite(actor);
            }
            break;
        case 7:
        case 8:
            // Actors with kind -1 in states 7 or 8 always keep their sprite; others keep it only
            // when moving among 7, 8 and 9.
            if (-1 != actor.kind && 8 != newState && 9 != newState && 7 != newState) {
                resetSprite(actor);
            }
            break;
        case 10:
            System.out.println("end state explosion for projectile " + actor.poolIndex);
            resetSprite(actor);
            break;
        case 11:
            resetSprite(actor);
            break;
        case 12:
            resetSprite(actor);
            break;
        default:
            break;
        }
        // The state is written before the entry switch, so every branch below reads the new state
        // while oldState keeps the previous one for the "was already animating" checks.
        actor.state = newState;
        // Every transition, including one to -1 during removal, calls setUnitState with 7 and the
        // actor's current kind.
        UnitController.setUnitState(actor, 7, actor.kind);
        switch (actor.state) {
        case 0:
            // With no sprite a slot is allocated; when allocSlot returns -1 the actor stays
            // without a sprite, and every later use checks for null.
            if (null == actor.sprite) {
                int slot;
                if (-1 != (slot = GameWorld.allocSlot())) {
                    actor.sprite = GameWorld.getSlot(slot);
                    actor.sprite.setFrames(GameAssets.digitIcons, 200, true);
                }
                return;
            }
            if (1 != oldState && 0 != oldState && 2 != oldState) {
                actor.sprite.setFrames(GameAssets.digitIcons, 200, true);
            }
            return;
        case 1:
        case 2:
            if (null == actor.sprite) {
                int slot;
                if (-1 != (slot = GameWorld.allocSlot())) {
                    actor.sprite = GameWorld.getSlot(slot);
                    actor.sprite.setFrames(GameAssets.digitIcons, 200, true);
                }
                return;
            }
            if (1 != oldState && 0 != oldState) {
                actor.sprite.setFrames(GameAssets.digitIcons, 200, true);
            }
            return;
        case 7:
        case 8: {
            final int kind = actor.kind;
            if (-1 != kind) {
                if (null == actor.sprite) {
                    // kind indexes GameAssets.textRows, so it must be a valid row whenever it is
                    // not -1.
                    TileImage[] frames = GameAssets.textRows[kind];
                    int slot;
                    if (-1 != (slot = GameWorld.allocSlot())) {
                        actor.sprite = GameWorld.getSlot(slot);
                        actor.sprite.setFrames(frames, 200, true);
                    }
                    return;
                }
                if (8 != oldState && 9 != oldState && 7 != oldState) {
                    TileImage[] frames = GameAssets.textRows[kind];
                    actor.sprite.setFrames(frames, 200, true);
                }
            }
            break;
        }
        case 10: {
            int kind = actor.kind;
            // countdown is zeroed first, so a kind -1 actor ends with countdown 0 and no new
            // frames; state 10 in updateRingStates then discards it once its sprite is null or
            // finished.
            actor.countdown = 0;
            if (-1 != kind) {
                TileImage[] frames = GameAssets.iconRows[kind];
                int slot;
                if (null == actor.sprite && -1 != (slot = GameWorld.allocSlot())) {
                    actor.sprite = GameWorld.getSlot(slot);
                }
                if (null != actor.sprite) {
                    actor.sprite.setFrames(frames, 200, false);
                }
                // countdown covers the whole non-looping animation at 200 per frame: 6 frames give
                // 1200.
                actor.countdown = 200 * frames.length;
            }
            return;
        }
        case 11: {
            int slot;
            if (null == actor.sprite && -1 != (slot = GameWorld.allocSlot())) {
                actor.sprite = GameWorld.getSlot(slot);
            }
            if (null != actor.sprite) {
                actor.sprite.setFrames(GameAssets.tileIcons[actor.id], 125, false);
            }
            // One frame is left out of the countdown: 8 frames at 125 give 875.
            actor.countdown = 125 * GameAssets.tileIcons[actor.id].length - 125;
            return;
        }
        case 12: {
            int slot;
            if (null == actor.sprite && -1 != (slot = GameWorld.allocSlot())) {
                actor.sprite = GameWorld.getSlot(slot);
            }
            if (null != actor.sprite) {
                actor.sprite.setFrames(GameAssets.fontLabels, 125, false);
            }
            actor.countdown = 125 * GameAssets.fontLabels.length - 125;
            return;
        }
        default:
            break;
        }
    }

    // Checks if the actor's segment index is at least -1, used for path membership.
    private static boolean isOnPath(Actor2 actor) {
        // Negative values below -1 mark off-track actors in this class: -5 parked, -6 captured, -7
        // freshly orbiting.
        return (actor.segmentIndex >= -1);
    }

    // Checks if the actor's state is either 11 or 12.
    private static boolean isOrbiting(Actor2 actor) {
        return (11 == actor.state ||
                12 == actor.state);
    }

    // Updates a ring of entities connected via links, traversal stops when the next link equals the head or null.
    public static void updateRing(Link head, Pending pending) {
        // updateEntity hands back the next link, so a matched run is jumped over and a removed
        // actor never ends the walk early; a null link also stops it.
        Link current = head.next;
        while (null != current &&
               current != head)
        {
            current = updateEntity(current.entry, pending);
        }
    }

    // Updates state of each entity in a ring based on its state.
    public static void updateRingStates(Link head, Pending pending) {
        Link next;
        // Each case picks next before any discard, because discard unlinks the actor and its
        // route.next would no longer lead along the ring.
        for (Link current = head.next; null != current && current != head; current = next) {
            Actor2 actor = current.entry;
            switch (actor.state) {
            case 0: {
                GameState state = pending.target;
                state.leader = actor;
                if (null != actor.sprite) {
                    actor.sprite.advance(pending.elapsed);
                }
                // progress is a fixed-point fraction where 1024 is the whole route; multiplying by
                // 100 gives a percentage, so this fires below 10 percent progress.
                if (FixedMath.fixedMultiply(state.progress, FixedMath.toFixed(100)) < FixedMath.toFixed(10)) {
                    setState(actor, 2);
                    state.busy = true;
                }
                next = updateCoasting(actor, pending);
                break;
            }
            case 1: {
                GameState state = pending.target;
                state.leader = actor;
                if (null != actor.sprite) {
                    actor.sprite.advance(pending.elapsed);
                }
                // State 1 falls back to 0 once the track distance at the actor's segment and
                // offset reaches the emitter's stat.
                final int length = state.emitter.getStat();
                final int distance = TrackMotion.getOffsetAt(actor.segmentOffset, actor.segmentIndex, state);
                if (distance >= length) {
                    setState(actor, 0);
                }
                next = updateCoasting(actor, pending);
                break;
            }
            case 2: {
                GameState state = pending.target;
                state.leader = actor;
                if (null != actor.sprite) {
                    actor.sprite.advance(pending.elapsed);
                }
                // Dividing the route length by 614 in fixed point gives about length times 1.67;
                // state 2 reverts to 0 once progress passes that threshold.
                final int limit = FixedMath.fixedDivide(state.emitter.getStat(), 614);
                if (state.progress > limit) {
                    setState(actor, 0);
                }
                next = updateCoasting(actor, pending);
                break;
            }
            case 3:
            case 4: {
                GameState state = pending.target;
                Link sentinel = state.chain;
                Link prevLink = actor.route.prev;
                Link nextLink = actor.route.next;
                // A departing (11 or 12) link in front freezes this countdown; the sentinel in
                // front does not.
                if (prevLink == sentinel || !isOrbiting(prevLink.entry)) {
                    // prevBlocking needs a same-id facing link in front; selfBlocking needs this
                    // actor to face with a same-id follower that is not in state 0.
                    boolean sameOwner = prevLink != sentinel && prevLink.entry.id == actor.id;
                    boolean prevBlocking = sameOwner && 1 == prevLink.entry.facing;
                    boolean nextSameOwner = nextLink != sentinel && nextLink.entry.id == actor.id;
                    boolean selfBlocking = 1 == actor.facing && nextSameOwner && nextLink.entry.state != 0;
                    // The countdown only runs while neither side holds the chain.
                    if (!prevBlocking && !selfBlocking && actor.countdown > 0) {
                        actor.countdown -= pending.elapsed;
                    }
                }
                next = updateCoasting(actor, pending);
                break;
            }
            case 5:
                next = updateCoasting(actor, pending);
                break;
            case 6:
                next = updateCoasting(actor, pending);
                break;
            case 7:
            case 8: {
                Link following = actor.route.next;
                // Off-screen actors in 7 or 8 are discarded and the tick count reset; on-screen
                // ones save their position for the next frame.
                if (PointMath.isOffScreen(actor)) {
                    GameWorld.resetTick();
                    discard(actor);
                } else {
                    PointMath.savePosition(actor);
                }
                if (null != actor.sprite) {
                    actor.sprite.advance(pending.elapsed);
                }
                next = following;
                break;
            }
            case 9: {
                Link following = actor.route.next;
                PointMath.savePosition(actor);
                next = following;
                break;
            }
            case 10: {
                Link following = actor.route.next;
                // The explosion ends once its sprite finishes or when no sprite could be
                // allocated.
                if (null == actor.sprite || actor.sprite.finished) {
                    discard(actor);
                }
                actor.countdown -= pending.elapsed;
                if (null != actor.sprite) {
                    actor.sprite.advance(pending.elapsed);
                }
                next = following;
                break;
            }
            case 11:
                next = updateDeparting(actor, pending);
                break;
            case 12:
                next = updateDeparting(actor, pending);
                break;
            default:
                next = updateCoasting(actor, pending);
                break;
            }
            switch (actor.holdMode) {
            case 0:
                // The mode-0 roll only applies to actors in state 16 while events remain; a roll
                // of hits - 1 gives roughly one chance in hits.
                if (actor.state == 16 && 0 < LevelLoader2.eventCount) {
                    int hits = GameWorld.getTotalHits();
                    int roll = hits > 0 ? Utils.randomInt(0, hits) : 0;
                    if (roll == hits - 1) {
                        int kind = -1;
                        // chance is compared against the thresholds in order and the first it
                        // exceeds picks the kind; for example a chance of 900 above primary gives
                        // kind 4. If none is exceeded or no table is loaded, kind stays -1.
                        if (LevelLoader2.kindThresholds != null) {
                            int chance = Utils.randomInt(0, 1024);
                            if (chance > LevelLoader2.kindThresholds.primary) {
                                kind = 4;
                            } else if (chance > LevelLoader2.kindThresholds.secondary) {
                                kind = 6;
                            } else if (chance > LevelLoader2.kindThresholds.tertiary) {
                                kind = 3;
                            } else if (chance > LevelLoader2.kindThresholds.quaternary) {
                                kind = 5;
                            } else if (chance > LevelLoader2.kindThresholds.quinary) {
                                kind = 0;
                            } else if (chance > LevelLoader2.kindThresholds.senary) {
                                kind = 2;
                            } else if (chance > LevelLoader2.kindThresholds.septenary) {
                                kind = 1;
                            }
                        }
                        UnitController.setUnitState(actor, 7, kind);
                        BlockState.setState(actor, 1);
                        // eventCount is decremented and then clamped so it never goes below zero.
                        if (LevelLoader2.eventCount > 0) {
                            --LevelLoader2.eventCount;
                        }
                        if (LevelLoader2.eventCount < 0) {
                            LevelLoader2.eventCount = 0;
                        }
                    }
                }
                break;
            case 1:
                // Mode 1 counts holdTime down by elapsed; on the frame it is at or below zero the
                // unit and block states reset instead of decrementing.
                if (actor.holdTime <= 0) {
                    UnitController.setUnitState(actor, 0, -1);
                    BlockState.setState(actor, 0);
                    break;
                }
                actor.holdTime -= pending.elapsed;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Entries are drawn in ring order from head.next, so later links are painted over earlier
     * ones.
     */
    public static void renderRing(Link head, Graphics g) {
        for (Link link = head.next; null != link && link != head; link = link.next) {
            renderEntity(link.entry, g);
        }
    }

    /**
     * Returns the link the ring walk continues from: usually route.next, the link after a removed
     * run when a match resolves, or the result of a seeking or shot helper.
     */
    public static Link updateEntity(Actor2 actor, Pending pending) {
        Link linkRef;
        switch (actor.state) {
        case 0:
            linkRef = actor.route.next;
            // SpeedController.mode tells Navigator which of the three follower states is being updated.
            SpeedController.mode = 0;
            Navigator.updateNavigation(actor, pending);
            // Only visible, on-track actors that face queue a trail entry.
            if (actor.visible && isOnPath(actor) && actor.facing == 1) {
                recordTrail(actor, pending);
            }
            break;
        case 1:
            linkRef = actor.route.next;
            SpeedController.mode = 1;
            Navigator.updateNavigation(actor, pending);
            if (actor.visible && isOnPath(actor) && actor.facing == 1) {
                recordTrail(actor, pending);
            }
            break;
        case 2: {
            linkRef = actor.route.next;
            SpeedController.mode = 2;
            Navigator.updateNavigation(actor, pending);
            GameState target = pending.target;
            if (target.progress > FixedMath.fixedDivide(target.emitter.getStat(), 614)) {
                setState(actor, 0);
            }
            if (actor.visible && isOnPath(actor) && actor.facing == 1) {
                recordTrail(actor, pending);
            }
            break;
        }
        case 3:
        case 4: {
            // States 3 and 4 mark a chain head that waits on its countdown and then checks its
            // neighbourhood for a same-id run.
            linkRef = actor.route.next;
            GameState target = pending.target;
            Link sentinel = target.chain;
            Link route = actor.route;
            Link prevLink = route.prev;
            boolean prevFacing = false;
            // The first link in the chain has no previous actor, so prevFacing stays false.
            if (prevLink != sentinel) {
                prevFacing = prevLink.entry.facing == 1;
            }
            // While the countdown is running the head keeps moving as a seeker and no match is
            // tested.
            if (actor.countdown > 0) {
                linkRef = updateSeeking(actor, pending);
                break;
            }
            // A chained head behind a facing link keeps seeking; if neither neighbour shares its
            // id the chain breaks into state 16 with zero speed.
            if (actor.chainDepth > 0 && prevFacing && 4 != actor.state) {
                linkRef = updateSeeking(actor, pending);
                Link nextLink;
                if (!isOrbiting(prevLink.entry) && prevLink.entry.id != actor.id
                        && ((nextLink = route.next) == sentinel || nextLink.entry.id != actor.id)) {
                    setState(actor, 16);
                    actor.speed = 0;
                }
                break;
            }
            // Matches resolve only while GameFlow.getState() is not 12; otherwise linkRef stays
            // route.next and the head waits.
            if (GameFlow.getState() != 12) {
                Link resume = actor.route.next;
                // A state-4 head with a follower stops that follower in 16 and itself becomes a
                // pusher in state 0; any other head stops in 16.
                if (4 == actor.state && resume != sentinel) {
                    setState(resume.entry, 16);
                    resume.entry.speed = 0;
                    setState(actor, 0);
                    actor.speed = 0;
                } else {
                    setState(actor, 16);
                    actor.speed = 0;
                }
                int id = actor.id;
                int runLength = 1;
                Link afterRun = actor.route.next;
                Link beforeRun = actor.route.prev;
                // Count same-id neighbours forward until a facing link or another id.
                for (Link scan = afterRun; scan != sentinel; ) {
                    boolean prevFaces = false;
                    if (scan.prev != sentinel) {
                        prevFaces = scan.prev.entry.facing == 1;
                    }
                    if (prevFaces || scan.entry.id != id) {
                        break;
                    }
                    ++runLength;
                    afterRun = scan = scan.next;
                }
                // Count same-id neighbours backward, stopping at followers.
                for (Link scan = beforeRun; scan != sentinel; ) {
                    boolean faces = scan.entry.facing == 1;
                    boolean pusher = scan.entry.state == 0 ||
                                  scan.entry.state == 1 ||
                                  scan.entry.state == 2;
                    boolean sameId = scan.entry.id == id;
                    if (faces || pusher || !sameId) {
                        break;
                    }
                    ++runLength;
                    beforeRun = scan = scan.prev;
                }
                // Three or more same-id neighbours form a match; runLength counts the actor plus the
                // forward and backward runs, and resume jumps past the consumed run.
                if (runLength >= 3) {
                    int alive = 0;
                    resume = afterRun;
                    Link following;
                    // Walks the consumed run from beforeRun.next up to, but not including,
                    // afterRun; each piece with a kind spawns a shape delayed 650 after the
                    // previous one, so the first shows at 0 and the second at 650.
                    for (Link scan = beforeRun.next; scan != afterRun; scan = following) {
                        following = scan.next;
                        if (scan.entry.kind != -1) {
                            TileImage icon = GameAssets.dialogIcons[scan.entry.kind];
                            PointMath.copyPosition(scan.entry, tmpI);
                            ScoreBoard.spawnShape(tmpI.x, tmpI.y, FixedMath.toFixed(30), icon, alive);
                            alive += 650;
                        }
                    }
                    // advanceTick on a match pairs with resetTick when no run forms; the resulting
                    // getTickCount drives the streak bonus below.
                    GameWorld.advanceTick();
                    int extra = runLength - 3;
                    byte depth = actor.chainDepth;
                    int ticks = GameWorld.getTickCount();
                    byte gaps = actor.gapCount;
                    byte blocks = actor.blocked;
                    byte laps = actor.laps;
                    // Base score is 50 plus 10 for each piece past three: a run of 5 gives 70.
                    int score = 50 + extra * 10;
                    int hundred = FixedMath.toFixed(100);
                    // Chain depth scales the score: depths 1 to 4 use 150, 200, 250 and 300
                    // percent and deeper chains 350, then the result is divided by 100; 70 at
                    // depth 2 becomes 140.
                    if (depth > 0) {
                        int base = FixedMath.toFixed(score);
                        int scaled = base;
                        if (depth <= 4) {
                            switch (depth) {
                            case 1:
                                GameFlow.clearPendingEvent();
                                scaled = FixedMath.fixedMultiply(base, FixedMath.toFixed(150));
                                break;
                            case 2:
                                GameFlow.clearPendingEvent();
                                scaled = FixedMath.fixedMultiply(base, FixedMath.toFixed(200));
                                break;
                            case 3:
                                GameFlow.clearPendingEvent();
                                scaled = FixedMath.fixedMultiply(base, FixedMath.toFixed(250));
                                break;
                            case 4:
                                GameFlow.clearPendingEvent();
                                scaled = FixedMath.fixedMultiply(base, FixedMath.toFixed(300));
                                break;
                            default:
                                break;
                            }
                        } else {
                            GameFlow.clearPendingEvent();
                            scaled = FixedMath.fixedMultiply(base, FixedMath.toFixed(350));
                        }
                        score = FixedMath.fromFixed(FixedMath.fixedDivide(scaled, hundred));
                        ScoreBoard.spawnText(actor.x, actor.y, FixedMath.toFixed(30), actor.id,
                                             GameStrings.chainLabel, depth, score, alive);
                        alive += 650; // duration
                        ++LevelLoader2.chainCount;
                        if (depth > LevelLoader2.longestChain) {
                            LevelLoader2.longestChain = depth;
                        }
                    } else {
                        ScoreBoard.spawnText(actor.x, actor.y, FixedMath.toFixed(30), actor.id,
                                             null, 0, score, alive);
                        alive += 650; // duration
                        GameFlow.clearPendingEvent();
                    }
                    // A tick count above 5 adds a 100-point streak line and 100 to the score.
                    if (ticks > 5) {
                        ScoreBoard.spawnText(actor.x, actor.y, FixedMath.toFixed(30), actor.id,
                                             GameStrings.streakLabel, ticks, 100, alive);
                        alive += 650; // duration
                        ++LevelLoader2.streakCount;
                        score += 100;
                    }
                    if (ticks > LevelLoader2.longestStreak) {
                        LevelLoader2.longestStreak = ticks;
                    }
                    // gapCount is raised by addTag; one gap scores 100, two score 200 and three or
                    // more score 300.
                    if (gaps > 0) {
                        System.out.println("scored on gap count " + gaps);
                        int gapScore = 0;
                        if (gaps <= 2) {
                            switch (gaps) {
                            case 1:
                                gapScore = 100;
                                break;
                            case 2:
                                gapScore = 200;
                                break;
                            default:
                                break;
                            }
                        } else {
                            gapScore = 300;
                        }
                        ScoreBoard.spawnText(actor.x, actor.y, FixedMath.toFixed(30), actor.id,
                                             GameStrings.gapLabel, gaps, gapScore, alive);
                        alive += 650; // duration
                        score += gapScore;
                        LevelLoader2.gapTotal += gaps;
                    }
                    // Each blocked deflection counted by steerTo scores 100, and blocked is
                    // cleared after scoring.
                    if (blocks > 0) {
                        int blockedScore = blocks * 100;
                        ScoreBoard.spawnText(actor.x, actor.y, FixedMath.toFixed(30), actor.id,
                                             GameStrings.blockedLabel, blocks, blockedScore, alive);
                        alive += 650; // duration
                        score += blockedScore;
                        LevelLoader2.addPending(blocks);
                        actor.blocked = 0;
                    }
                    if (laps > 0) {
                        int lapScore = laps * 100;
                        ScoreBoard.spawnText(actor.x, actor.y, FixedMath.toFixed(30), actor.id,
                                             GameStrings.lapLabel, laps, lapScore, alive);
                        LevelLoader2.addPending(laps);
                        score += lapScore;
                    }
                    // The combined total is added once, while each ScoreBoard text line shows only
                    // its own part.
                    ScoreBoard.addScore(score);
                    boolean extraEvent = false;
                    if (LevelLoader2.depthChances != null) {
                        int roll = Utils.randomInt(0, 1024);
                        // The extra-event roll uses the chance for the chain depth, with deeperChance
                        // for depths of 5 and above; it is skipped when no chance table is loaded.
                        if (depth < 5) {
                            switch (depth) {
                            case 0:
                                extraEvent = roll < LevelLoader2.depthChances.depth0Chance;
                                break;
                            case 1:
                                extraEvent = roll < LevelLoader2.depthChances.depth1Chance;
                                break;
                            case 2:
                                extraEvent = roll < LevelLoader2.depthChances.depth2Chance;
                                break;
                            case 3:
                                extraEvent = roll < LevelLoader2.depthChances.depth3Chance;
                                break;
                            case 4:
                                extraEvent = roll < LevelLoader2.depthChances.depth4Chance;
                                break;
                            default:
                                break;
                            }
                        } else {
                            extraEvent = roll < LevelLoader2.depthChances.deeperChance;
                        }
                    }
                    if (extraEvent) {
                        LevelLoader2.countEvent();
                    }
                    // Both sides of the removed run share an id: they join into a new chain.
                    if (afterRun != sentinel && beforeRun != sentinel
                            && afterRun.entry.state != 0 && beforeRun.entry.state != 0
                            && afterRun.entry.id == beforeRun.entry.id) {
                        setState(afterRun.entry, 3);
                        afterRun.entry.speed = 0;
                        // Depth grows by one so the next match from this join gets the higher
                        // multiplier; the 300 countdown holds the new head before it tests.
                        afterRun.entry.chainDepth = (byte) (depth + 1);
                        afterRun.entry.blocked = 0;
                        afterRun.entry.countdown = 300;
                    }
                    Link nextPiece;
                    // Consumed pieces other than pushers (states 0 to 2) start departing as state
                    // 11 through setStateWithDelay.
                    for (Link scan = beforeRun.next; scan != afterRun; scan = nextPiece) {
                        nextPiece = scan.next;
                        if (scan.entry.state != 0 && scan.entry.state != 1 && scan.entry.state != 2) {
                            setStateWithDelay(scan.entry, 11);
                        }
                    }
                } else {
                    GameWorld.resetTick();
                }
                // resume is afterRun after a match, or else the route.next read after the state
                // change above.
                linkRef = resume;
            }
            break;
        }
        // State 5 slides the actor into place next to the link after it and, when its countdown
        // ends, turns into a chain head.
        case 5: {
            linkRef = actor.route.next;
            GameState target = pending.target;
            Link sentinel = target.chain;
            Link nextLink = actor.route.next;
            if (actor.countdown > 0 && nextLink != sentinel) {
                actor.countdown -= pending.elapsed;
                computeBackPoint(nextLink.entry, startPt, endPt, target, actor.flipped);
                // The lookup result is copied at once, before any other call can overwrite
                // backIndex and backOffset.
                int index = OrbitSimulation.backIndex;
                int offset = OrbitSimulation.backOffset;
                FixedMath.subtractVectors(deltaPt, startPt, endPt);
                int length = FixedMath.sqrt(FixedMath.lengthSquared(deltaPt)) << 5;
                if (length > 0) {
                    unitDelta.x = FixedMath.fixedDivide(deltaPt.x, length);
                    unitDelta.y = FixedMath.fixedDivide(deltaPt.y, length);
                    // fraction is countdown over 300 on a 1024 scale, clamped: a countdown of 150
                    // gives 512 and a slide of half the length.
                    int fraction = FixedMath.ratio(0, FixedMath.toFixed(300), FixedMath.toFixed(actor.countdown));
                    if (fraction > 1024) {
                        fraction = 1024;
                    }
                    if (fraction < 0) {
                        fraction = 0;
                    }
                    int slide = FixedMath.lerp(0, length, fraction);
                    if (slide < 0) {
                        slide = 0;
                    }
                    if (slide > length) {
                        slide = length;
                    }
                    // At the full countdown the actor sits one length from endPt along deltaPt; as
                    // the countdown falls it reaches endPt.
                    PointMath.setPosition(actor,
                                          endPt.x + FixedMath.fixedMultiply(unitDelta.x, slide),
                                          endPt.y + FixedMath.fixedMultiply(unitDelta.y, slide));
                } else {
                    PointMath.setPosition(actor, endPt.x, endPt.y);
                }
                actor.segmentIndex = index;
                actor.segmentOffset = offset;
            } else if (nextLink != sentinel && 0 == nextLink.entry.state) {
                Link after = actor.route.next;
                if (GameFlow.getState() != 12) {
                    setState(actor, 4);
                    actor.countdown = 300;
                } else {
                    setState(actor, 16);
                }
                actor.speed = 0;
                actor.chainDepth = 0;
                linkRef = after;
            } else {
                linkRef = skipToNext(actor);
            }
            if (actor.visible && isOnPath(actor) && actor.facing == 1) {
                recordTrail(actor, pending);
            }
            break;
        }
        // Mirror of state 5 using the previous link and computeForwardPoint; when the slide ends
        // it always goes through skipToNext.
        case 6: {
            linkRef = actor.route.next;
            GameState target = pending.target;
            Link sentinel = target.chain;
            Link prevLink = actor.route.prev;
            if (actor.countdown > 0 && prevLink != sentinel) {
                actor.countdown -= pending.elapsed;
                computeForwardPoint(prevLink.entry, startPtB, endPtB, target, actor.flipped);
                int index = OrbitSimulation.fwdIndex;
                int offset = OrbitSimulation.fwdOffset;
                FixedMath.subtractVectors(deltaB, startPtB, endPtB);
                int length = FixedMath.sqrt(FixedMath.lengthSquared(deltaB)) << 5;
                if (length > 0) {
                    unitB.x = FixedMath.fixedDivide(deltaB.x, length);
                    unitB.y = FixedMath.fixedDivide(deltaB.y, length);
                    int fraction = FixedMath.ratio(0, FixedMath.toFixed(300), FixedMath.toFixed(actor.countdown));
                    if (fraction > 1024) {
                        fraction = 1024;
                    }
                    if (fraction < 0) {
                        fraction = 0;
                    }
                    int slide = FixedMath.lerp(0, length, fraction);
                    if (slide < 0) {
                        slide = 0;
                    }
                    if (slide > length) {
                        slide = length;
                    }
                    PointMath.setPosition(actor,
                                          endPtB.x + FixedMath.fixedMultiply(unitB.x, slide),
                                          endPtB.y + FixedMath.fixedMultiply(unitB.y, slide));
                } else {
                    PointMath.setPosition(actor, endPtB.x, endPtB.y);
                }
                actor.segmentIndex = index;
                actor.segmentOffset = offset;
            } else {
                linkRef = skipToNext(actor);
            }
            if (actor.visible && isOnPath(actor) && actor.facing == 1) {
                recordTrail(actor, pending);
            }
            break;
        }
        case 7:
            linkRef = updateWander(actor, pending);
            break;
        case 8:
            linkRef = actor.route.next;
            // State 8 is free flight: position moves by the actor's own velocity for
            // pending.seconds, off the track.
            PointMath.advance(actor, pending.seconds);
            break;
        case 9: {
            linkRef = actor.route.next;
            GameState target = pending.target;
            // Drift speed gains the unit's acceleration per frame step and is clamped to the
            // symmetric range given by getDriftLimit.
            actor.speed += FixedMath.fixedMultiply(UnitStats.table[target.state][7], pending.seconds);
            if (actor.speed > UnitStats.getDriftLimit(target)) {
                actor.speed = UnitStats.getDriftLimit(target);
            }
            if (actor.speed < -UnitStats.getDriftLimit(target)) {
                actor.speed = -UnitStats.getDriftLimit(target);
            }
            final int step = FixedMath.fixedMultiply(actor.speed, pending.seconds);
            // Only zero or forward speed moves the actor along the track; a negative speed leaves
            // its track position unchanged.
            if (actor.speed >= 0) {
                Navigator.setState(1);
                // advanceAlong may turn this actor into a flying state 8 when it runs past the
                // last segment.
                advanceAlong(actor, target, actor.segmentIndex, actor.segmentOffset, step);
            }
            if (actor.segmentIndex >= -1 && actor.segmentIndex < TrackMotion.lastSegmentIndex(target)) {
                updateHeading(actor, target);
            }
            break;
        }
        case 10:
            linkRef = actor.route.next;
            break;
        case 11:
            linkRef = actor.route.next;
            break;
        default:
            // Any other state, including 16, moves as a seeker behind the previous link.
            linkRef = updateSeeking(actor, pending);
            break;
        }
        return linkRef;
    }

    /**
     * Picks a draw call by state; states 5 and 6 also rerun the side-point lookup against their
     * neighbour.
     */
    public static void renderEntity(Actor2 actor, Graphics g) {
        switch (actor.state) {
        case 0:
        case 1:
        case 2:
            ActorRenderer.drawActorIcon(g, actor);
            return;
        case 3:
        case 4:
            ActorRenderer.drawActorHead(g, actor);
            return;
        case 5: {
            PointMath.copyPosition(actor, renderPos);
            GameState selected = SelectedUnit.unit;
            ActorRenderer.drawActorBody(g, actor);
            Link nextLink = actor.route.next;
            // A null entry is read as the sentinel, so there is no neighbour to measure against.
            if (nextLink.entry == null) {
                System.out.println("_Render_OrbiterOrbitsNext bailing");
                return;
            }
            computeBackPoint(nextLink.entry, renderStart, renderEnd, selected, actor.flipped);
            return;
        }
        case 6: {
            PointMath.copyPosition(actor, renderTmp);
            GameState selected = SelectedUnit.unit;
            ActorRenderer.drawActorFace(g, actor);
            Link prevLink = actor.route.prev;
            if (prevLink.entry == null) {
                System.out.println("_Render_OrbiterOrbitsPrev bailing");
                return;
            }
            computeForwardPoint(prevLink.entry, renderStartB, renderEndB, selected, actor.flipped);
            return;
        }
        case 7:
            ActorRenderer.drawActorMarker(g, actor);
            return;
        case 8:
            ActorRenderer.drawActor(g, actor);
            return;
        case 9:
            ActorRenderer.drawActor(g, actor);
            return;
        case 10:
            ActorRenderer.drawActor(g, actor);
            return;
        case 11:
            ActorRenderer.drawActorOverlay(g, actor);
            return;
        case 12:
            // State 12 draws legs under the overlay only for its first three frames.
            if (null != actor.sprite && actor.sprite.frameIndex < 3) {
                ActorRenderer.drawActorLegs(g, actor);
            }
            ActorRenderer.drawActorOverlay(g, actor);
            return;
        default:
            ActorRenderer.drawActorLegs(g, actor);
            return;
        }
    }

    /**
     * Checks the four fixed slots; since -1 marks an empty slot, hasTag(actor, -1) is true
     * whenever a slot is free.
     */
    public static boolean hasTag(Actor2 actor,
                          int tag)
    {
        if (actor.tags[0] == tag) {
            return true;
        }
        if (actor.tags[1] == tag) {
            return true;
        }
        if (actor.tags[2] == tag) {
            return true;
        }
        if (actor.tags[3] == tag) {
            return true;
        }
        return false;
    }

    /**
     * Fills the first empty slot and bumps gapCount; once all four are used the tag is dropped and
     * gapCount stays the same. Duplicates are not checked, so the same tag added twice takes two
     * slots.
     */
    public static void addTag(Actor2 actor,
                       int tag)
    {
        if (actor.tags[0] == -1) {
            actor.tags[0] = (short) tag; actor.gapCount++;
            return;
        }
        if (actor.tags[1] == -1) {
            actor.tags[1] = (short) tag; actor.gapCount++;
            return;
        }
        if (actor.tags[2] == -1) {
            actor.tags[2] = (short) tag; actor.gapCount++;
            return;
        }
        if (actor.tags[3] == -1) {
            actor.tags[3] = (short) tag; actor.gapCount++;
            return;
        }
    }

    /**
     * playing is cleared before the reference is dropped, so the sprite object stops animating.
     */
    private static void resetSprite(Actor2 body) {
        if (body.sprite != null) {
            body.sprite.playing = false;
            body.sprite = null;
        }
    }

    /**
     * Bodies with a kind are discarded rather than bounced. Otherwise the angle is mirrored about
     * curEnd's heading, previous and current positions both move to curStart, one flight step
     * runs, and blocked grows by one, worth 100 points at the next match.
     */
    public static void steerTo(Actor2 body, Point curStart, Point curEnd, Pending pending) {
        if (body.kind != -1) {
            discard(body);
            return;
        }
        int heading = FixedMath.angleOf(curEnd);
        body.angle = FixedMath.mirrorAngle(body.angle, heading);
        body.prevX = curStart.x;
        body.prevY = curStart.y;
        body.x = curStart.x;
        body.y = curStart.y;
        PointMath.advance(body, pending.seconds);
        body.blocked++;
    }

    public static void applyInfluence(Actor2 actor,
                                      Actor2 influenced,
                                      GameState gs,
                                      Pending pending,
                                      int magnitude)
    {
        // Actors in states 0, 1, 2, 7, 11 or 12 exert no influence; for others the influenced
        // body's kind picks motion update (kind -1) or action handling.
        switch (actor.state) {
        case 0:
        case 1:
        case 2:
        case 7:
        case 11:
        case 12:
            return;
        default:
            if (influenced.kind == -1) {
                UnitController.updateMotion(influenced, actor, gs, pending, magnitude);
                return;
            }
            UnitController.handleAction(influenced, actor, gs, pending, magnitude);
            return;
        }
    }

    /**
     * Puts a fresh actor at the track start, segment 0 offset 0, with every chain, bonus and
     * motion field cleared.
     */
    public static void launch(Actor2 actor, GameState gs, int id, int state) {
        setState(actor, state);
        BlockState.setState(actor, 0);
        actor.visible = true;
        UnitController.setUnitState(actor, 7, -1);
        actor.id = id;
        actor.radius = GameAssets.defaultRadius;
        actor.facing = 0;
        actor.chainDepth = 0;
        actor.blocked = 0;
        actor.laps = 0;
        actor.gapCount = 0;
        actor.countdown = 0;
        actor.angle = 0;
        actor.speed = 0;
        actor.pushed = false;
        actor.segmentIndex = 0;
        actor.segmentOffset = 0;
        TrackMotion.getStartPoint(tmpVecA, gs);
        PointMath.setPosition(actor, tmpVecA.x, tmpVecA.y);
    }

    /**
     * Prepares an actor in state 7 off the track at segmentIndex -7, with countdown at the stage's
     * maximum delay that updateWander uses for placement. All four tags are set to -1 so addTag
     * sees empty slots.
     */
    public static void initOrbit(Actor2 actor, int id, int kind) {
        UnitController.setUnitState(actor, 7, kind);
        setState(actor, 7);
        BlockState.setState(actor, 2);
        actor.visible = true;
        actor.id = id;
        actor.radius = GameAssets.orbitRadius;
        actor.facing = 0;
        actor.segmentIndex = -7;
        actor.chainDepth = 0;
        actor.blocked = 0;
        actor.laps = 0;
        actor.gapCount = 0;
        actor.countdown = StageController.getMaxDelay();
        actor.angle = 0;
        actor.speed = 0;
        actor.pushed = false;
        PointMath.setPosition(actor, 0, 0);
        for (int i = 0; i < 4; i++) {
            actor.tags[i] = -1;
        }
    }

    /**
     * Starts a free-flying capture in state 8 at x, y with velocity from angle and speed;
     * segmentIndex -6 keeps it off the track.
     */
    public static void initCapture(Actor2 actor,
                            int x,
                            int y,
                            int angle,
                            int speed,
                            int id,
                            int kind)
    {
        UnitController.setUnitState(actor, 7, kind);
        setState(actor, 8);
        BlockState.setState(actor, 2);
        actor.visible = true;
        actor.id = id;
        actor.radius = GameAssets.captureRadius;
        actor.facing = 0;
        actor.segmentIndex = -6;
        actor.angle = angle;
        actor.chainDepth = 0;
        actor.blocked = 0;
        actor.gapCount = 0;
        actor.laps = 0;
        actor.countdown = 0;
        actor.pushed = false;
        PointMath.setPosition(actor, x, y);
        PointMath.setVelocity(actor, angle, speed);
        for (int i = 0; i < 4; i++) {
            actor.tags[i] = -1;
        }
    }

    private static void setStateWithDelay(Actor2 body,
                                   int stateId) {
        // For states 11 and 12, setState's entry branch then replaces this 425 with its
        // frame-based countdown.
        body.countdown = 300 + 125;
        setState(body, stateId);
    }

    /**
     * Returns route.next as read before the state change. Outside GameFlow state 12 the actor
     * scores 10, departs into the given state, resets the tick count, and may let its neighbours
     * join.
     */
    public static Link tryLaunchShot(Actor2 actor, GameState context, int state, boolean force) {
        Link next = actor.route.next;
        if (GameFlow.getState() != 12) {
            Link stopLink = context.chain;
            Link prevLink = actor.route.prev;
            Link nextLink = actor.route.next;
            int spawnDelay = 0;
            // A kind spawns its shape first, and the score text follows 650 later.
            if (actor.kind != -1) {
                TileImage icon = GameAssets.dialogIcons[actor.kind];
                ScoreBoard.spawnShape(actor.x, actor.y, FixedMath.toFixed(30), icon, 0);
                spawnDelay += 650;
            }
            ScoreBoard.spawnText(actor.x, actor.y, FixedMath.toFixed(30), actor.id, null, 0, 10, spawnDelay);
            ScoreBoard.addScore(10);
            next = actor.route.next;
            setStateWithDelay(actor, state);
            GameWorld.resetTick();
            // Departing neighbours are skipped on both sides to reach the nearest live links or
            // the sentinel.
            while (nextLink != stopLink &&
                   isOrbiting(nextLink.entry)) {
                nextLink = nextLink.next;
            }
            while (prevLink != stopLink &&
                   isOrbiting(prevLink.entry)) {
                prevLink = prevLink.prev;
            }
            // When the live neighbours on both sides share an id they become a new state-3 head
            // that waits 300 before matching; a pusher (states 0 to 2) stays one.
            if (nextLink != stopLink &&
                prevLink != stopLink && prevLink.entry.state > 2 &&
                nextLink.entry.id == prevLink.entry.id)
            {
                setState(prevLink.entry, 3);
                prevLink.entry.chainDepth = 0;
                prevLink.entry.speed = 0;
                prevLink.entry.countdown = 300;
            }
        }
        return next;
    }

    public static void recycle(Actor2 body) {
        // Unlinks, drops the sprite, hides the body and parks it at segmentIndex -5; setState runs
        // after the sprite is cleared, so its exit handling finds nothing to drop.
        LinkUtil.unlink(body.route);
        if (body.sprite != null) {
            body.sprite.playing = false;
            body.sprite = null;
        }
        body.visible = false;
        setState(body, -1);
        body.segmentIndex = -5;
        GameWorld.parkBody(body);
    }

    public static void discard(Actor2 body) {
        LinkUtil.unlink(body.route);
        if (body.sprite != null) {
            body.sprite.playing = false;
            body.sprite = null;
        }
        body.visible = false;
        setState(body, -1);
        body.segmentIndex = -5;
        GameWorld.parkBody(body);
    }

    /**
     * The sprite and visibility are kept; state 10 plays the explosion frames, and
     * updateRingStates discards the body when they finish.
     */
    public static void markDocked(Actor2 body) {
        LinkUtil.unlink(body.route);
        setState(body, 10);
        GameWorld.addToExplodingRing(body);
    }

    public static void destroy(Actor2 body) {
        LinkUtil.unlink(body.route);
        if (body.sprite != null) {
            body.sprite.playing = false;
            body.sprite = null;
        }
        body.visible = false;
        setState(body, -1);
        body.segmentIndex = -5;
        GameWorld.parkBody(body);
        if (body.sprite != null) {
            body.sprite.playing = false;
            body.sprite = null;
        }
    }

    // Queues the actor's link when its successor is a live chain member.
    private static void recordTrail(Actor2 body,
                             Pending pending) {
        GameState gameState = pending.target;
        Link stopLink = gameState.chain;
        Link neighbor;
        int neighborState;
        if ((neighbor = body.route.next) != null &&
            neighbor.entry != null &&
            neighbor != stopLink &&
            (neighborState = neighbor.entry.state) != 0 &&
            neighborState != 4)
        {
            Link trail = body.route;
            GameState target = pending.target;
            // When SessionList is full the link is not queued; followers in state 0 or 4 are never
            // queued.
            if (SessionList.counter < SessionList.entries.length) {
                SessionList.entries[SessionList.counter].body = trail;
                SessionList.entries[SessionList.counter].state = target;
                SessionList.counter++;
            }
        }
    }

    /**
     * Returns true when the segment lineStart-lineEnd crosses the track between this body's point
     * and the next body's point. This is tested only when the body faces and has a next actor, and
     * both are visible and on the track.
     */
    public static boolean hasClearLine(Actor2 body,
                                Point lineStart,
                                Point lineEnd,
                                Pending pending)
    {
        boolean queryResult = false;
        GameState queryState = pending.target;
        Link neighbor = body.route.next;
        if (neighbor.entry == null) {
            return false;
        }
        Actor2 other = neighbor.entry;
        if (!isOnPath(body) || !isOnPath(other) || !body.visible || !other.visible) {
            return false;
        }
        if (body.facing == 1 && neighbor != queryState.chain) {
            int segment = body.segmentIndex;
            int offset = body.segmentOffset;
            TrackMotion.getPointAt(tmpD, offset, segment, queryState);
            int otherSegment = other.segmentIndex;
            int otherOffset = other.segmentOffset;
            TrackMotion.getPointAt(tmpE, otherOffset, otherSegment, queryState);
            // Out-of-range segments return false, even though the points were already looked up.
            if (segment < 0 || segment > TrackMotion.lastSegmentIndex(queryState)
                    || otherSegment < 0 || otherSegment > TrackMotion.lastSegmentIndex(queryState)) {
                return false;
            }
            // Same segment: one straight piece. Adjacent segments: body to segment end, then
            // segment end to other. Otherwise the first piece, every whole middle segment, then
            // the other segment's start to the other point.
            if (segment == otherSegment) {
                if (Geometry.intersectSegments(null, tmpD, tmpE, lineStart, lineEnd)) {
                    queryResult = true;
                }
            } else if (segment == otherSegment - 1) {
                TrackMotion.getSegmentEnds(tmpB, tmpC, segment, queryState);
                if (Geometry.intersectSegments(null, tmpD, tmpC, lineStart, lineEnd)) {
                    queryResult = true;
                } else if (Geometry.intersectSegments(null, tmpC, tmpE, lineStart, lineEnd)) {
                    queryResult = true;
                }
            } else {
                TrackMotion.getSegmentEnds(tmpB, tmpC, segment, queryState);
                if (!Geometry.intersectSegments(null, tmpD, tmpC, lineStart, lineEnd)) {
                    segment++;
                    for (; segment < otherSegment; segment++) {
                        TrackMotion.getSegmentEnds(tmpB, tmpC, segment, queryState);
                        if (Geometry.intersectSegments(null, tmpB, tmpC, lineStart, lineEnd)) {
                            queryResult = true;
                            break;
                        }
                    }
                    if (!queryResult) {
                        TrackMotion.getSegmentEnds(tmpB, tmpC, otherSegment, queryState);
                        if (Geometry.intersectSegments(null, tmpB, tmpE, lineStart, lineEnd)) {
                            return true;
                        }
                    }
                    return queryResult;
                }
                queryResult = true;
            }
        }
        return queryResult;
    }

    public static Link chooseAction(Actor2 body,
                             Throttle throttle,
                             Pending pending,
                             int down)
    {
        // Pushers and departing actors never fire and just pass the walk to route.next.
        switch (body.state) {
        case 0:
        case 1:
        case 2:
        case 11:
        case 12:
            return body.route.next;
        default:
            Link neighbor = body.route.next;
            // Shots only fire for on-screen bodies while the limiter is active; value 1 locks onto
            // the first id it meets and fires only for that id afterwards.
            if (!PointMath.isOffScreen(body) && throttle.limiter.active) {
                switch (throttle.getTargetValue()) {
                case 0:
                    neighbor = tryLaunchShot(body, pending.target, 12, false);
                    break;
                case 1:
                    if (throttle.getCurrentValue() == -1) {
                        throttle.setCurrentValue(body.id);
                        neighbor = tryLaunchShot(body, pending.target, 11, false);
                        break;
                    }
                    if (throttle.getCurrentValue() == body.id) {
                        neighbor = tryLaunchShot(body, pending.target, 11, false);
                    }
                    break;
                default:
                    break;
                }
            }
            return neighbor;
        }
    }

    public static void updateHeading(Actor2 entity,
                              GameState gameState)
    {
        // Only indices from -1 up to one below the last segment are snapped; the actor takes that
        // node's heading and the track point at its offset.
        if (entity.segmentIndex >= -1 &&
            entity.segmentIndex < TrackMotion.lastSegmentIndex(gameState))
        {
            entity.angle = TrackMotion.getNodeHeading(entity.segmentIndex, gameState);
            TrackMotion.getPointAt(tmpF, entity.segmentOffset, entity.segmentIndex, gameState);
            PointMath.setPosition(entity, tmpF.x, tmpF.y);
        }
    }

    public static void computePosition(Actor2 body,
                                Point out,
                                GameState queryState)
    {
        TrackMotion.getPointAt(out,
                               body.segmentOffset,
                               body.segmentIndex,
                               queryState);
    }

    public static void advanceAlong(Actor2 body,
                             GameState gs,
                             int segment,
                             int offset,
                             int scaled)
    {
        // A zero or negative distance does nothing; the lookup results are read from TrackMotion's
        // statics right after the call.
        if (scaled > 0) {
            TrackMotion.advanceDistance(segment, offset, scaled, gs);
            int newIndex = TrackMotion.lookupIndex;
            int newOffset = TrackMotion.lookupOffset;
            boolean stillOnTrack = true;
            if (newIndex >= TrackMotion.lastSegmentIndex(gs)) {
                body.segmentOffset = newOffset;
                body.segmentIndex = newIndex;
                // A drifting body leaving the track turns into a free capture.
                if (body.state == 9) {
                    int lastIndex = TrackMotion.lastSegmentIndex(gs);
                    TrackMotion.getSegmentFrame(segStart, segEnd, segA, segB, lastIndex - 1, gs);
                    int heading = TrackMotion.segmentHeading;
                    PointMath.setPosition(body, segEnd.x, segEnd.y);
                    body.angle = heading;
                    LinkUtil.unlink(body.route);
                    setState(body, 8);
                    GameWorld.addToFlyingRing(body);
                    body.facing = 0;
                    body.segmentIndex = -6;
                    body.chainDepth = 0;
                    body.pushed = false;
                    for (int t = 0; t < 4; t++) {
                        body.tags[t] = -1;
                    }
                }
                stillOnTrack = false;
            }
            if (stillOnTrack) {
                body.segmentOffset = newOffset;
                body.segmentIndex = newIndex;
            }
        }
    }

    public static void advanceBack(Actor2 body,
                                   GameState gs,
                                   int segmentIndex,
                                   int startOffset,
                                   int moveDistance)
    {
        // No backward move happens while progress is zero or less, or for a non-positive distance.
        if (gs.progress <= 0) {
            return;
        }
        if (moveDistance > 0) {
            TrackMotion.retreatDistance(segmentIndex, startOffset, moveDistance, gs);
            int segment = TrackMotion.lookupSegment;
            body.segmentOffset = TrackMotion.lookupRemainder;
            body.segmentIndex = segment;
        }
    }

    private static Link updateSeeking(Actor2 actor,
                               Pending pending)
    {
        Link neighbor = actor.route.next;
        GameState target = pending.target;
        Link sentinel = target.chain;
        Link route = actor.route;
        Link prevLink = route.prev;
        // With no actor in front a stopped body in 16 becomes a pusher again.
        if (prevLink == sentinel) {
            if (16 == actor.state) {
                setState(actor, 0);
            }
        } else {
            PointMath.copyPosition(actor, tmpG);
            computePosition(prevLink.entry, tmpH, target);
            int id = route.entry.id;
            int other = prevLink.entry.id;
            int radius = actor.radius;
            int prevState = prevLink.entry.state;
            boolean prevPusher = prevState == 0;
            boolean prevOrbitsNext = prevState == 5;
            boolean prevFacing = prevLink.entry.facing == 1;
            boolean sameId = id == other;
            boolean prevAhead = false;
            // prevAhead means the previous link is ahead on the track, comparing segment first and then
            // offset.
            if (prevLink.entry.segmentIndex > actor.segmentIndex) {
                prevAhead = true;
            } else if (prevLink.entry.segmentIndex == actor.segmentIndex && prevLink.entry.segmentOffset > actor.segmentOffset) {
                prevAhead = true;
            }
            // Both circles use this actor's radius.
            boolean touching = Geometry.withinRadius(tmpG.x, tmpG.y, radius, tmpH.x, tmpH.y, radius);
            boolean handled = false;
            Link prevPrev;
            // When the actor in front is in state 5 and the link before it faces, Navigator state
            // 0 runs and the checks below are skipped.
            if (prevOrbitsNext && (prevPrev = prevLink.prev) != sentinel && prevPrev.entry.facing == 1) {
                Navigator.setState(0);
                Navigator.runState(actor, pending);
                handled = true;
            }
            if (!handled) {
                if (prevFacing) {
                    if (!prevAhead && !touching) {
                        if (!sameId && !prevPusher) {
                            Navigator.setState(0);
                            Navigator.runState(actor, pending);
                            Navigator.setState(1);
                        } else {
                            Navigator.setState(2);
                            Navigator.runState(actor, pending);
                            Navigator.setState(1);
                        }
                    } else {
                        // On contact with a facing link in front, both flags clear and this
                        // actor's speed moves to the chain ahead before it stops.
                        actor.pushed = false;
                        prevLink.entry.facing = 0;
                        if (actor.speed != 0) {
                            // Hand the remaining speed to the link after the nearest facing one behind.
                            int remainingSpeed = actor.speed;
                            Link facingLink;
                            // Walks back from the front actor's link to the nearest facing link or
                            // the sentinel; the link after it receives the speed.
                            for (facingLink = prevLink.entry.route; facingLink != sentinel && facingLink.entry.facing != 1; facingLink = facingLink.prev) {
                            }
                            Link receiver;
                            if ((receiver = facingLink.next) != sentinel) {
                                receiver.entry.pushed = true;
                                receiver.entry.speed = receiver.entry.speed + remainingSpeed;
                            }
                        }
                        actor.speed = 0;
                        Navigator.runState(actor, pending);
                    }
                } else {
                    // With a non-facing actor in front, Navigator switches to state 1 only when
                    // that actor is ahead or touching; otherwise the last state set is reused.
                    if (prevAhead || touching) {
                        Navigator.setState(1);
                    }
                    Navigator.runState(actor, pending);
                }
            }
        }
        if (actor.visible && isOnPath(actor) && actor.facing == 1) {
            recordTrail(actor, pending);
        }
        return neighbor;
    }

    private static Link updateCoasting(Actor2 actor,
                                Pending pending)
    {
        Link neighbor = actor.route.next;
        GameState currentState = pending.target;
        Link stopLink = currentState.chain;
        // A non-pusher fires with 4 in 100 odds each frame while a round is active and the score
        // is zero or less, and only if tickRound agrees.
        if (0 != actor.state &&
            GameWorld.isRoundActive() &&
            GameWorld.getScore() <= 0 &&
            Utils.randomInt(0, 100) < 4)
        {
            if (GameWorld.tickRound()) {
                neighbor = tryLaunchShot(actor, currentState, 11, false);
            }
        } else {
            // The last link before the sentinel sets progress to the chain's distance as a fraction
            // of the track on a 1024 scale.
            if (actor.route.next == stopLink) {
                if (actor.segmentIndex >= 0) {
                    int nodeOffset = TrackMotion.getNodeOffset(actor.segmentIndex, currentState);
                    int distance = nodeOffset + actor.segmentOffset;
                    // For example a distance of 640 on a track whose last node offset is 1280
                    // gives progress 512.
                    currentState.progress = FixedMath.ratio(0, TrackMotion.getLastNodeOffset(currentState), distance);
                } else {
                    currentState.progress = 0;
                }
            }
            Link prevLink = actor.route.prev;
            // The actor right behind a facing link becomes the state's leader.
            if (prevLink != stopLink && prevLink.entry.facing == 1) {
                currentState.leader = actor;
            }
        }
        PointMath.savePosition(actor);
        return neighbor;
    }

    /**
     * Returns route.next and turns the body into a state-3 head waiting 300, or into a stopped 16
     * when GameFlow is 12.
     */
    private static Link skipToNext(Actor2 body) {
        Link neighbor = body.route.next;
        if (GameFlow.getState() != 12) {
            setState(body, 3);
            body.countdown = 300;
        } else {
            setState(body, 16);
        }
        body.speed = 0;
        body.chainDepth = 0;
        return neighbor;
    }

    public static void aimForward(Actor2 body,
                           boolean rotation,
                           Point anchor,
                           Actor2 forwardEntity,
                           GameState queryState)
    {
        body.countdown = 300;
        body.flipped = rotation;
        computeForwardPoint(forwardEntity, fwdStart, fwdEnd, queryState, body.flipped);
        int index = fwdIndex;
        int offset = fwdOffset;
        int proj = Geometry.projectOnSegment(fwdOut, fwdStart, fwdEnd, anchor);
        // countdown becomes 300 times the unprojected part: a projection of 768 gives 75. State 6
        // turns it back into a slide fraction of countdown/300.
        body.countdown = FixedMath.fromFixed(FixedMath.lerp(0, FixedMath.toFixed(300), 1024 - proj));
        body.segmentIndex = index;
        body.segmentOffset = offset;
        PointMath.setPosition(body, fwdOut.x, fwdOut.y);
    }

    public static void aimBackward(Actor2 body,
                            boolean rotation,
                            Point anchor,
                            Actor2 backwardEntity,
                            GameState currentState)
    {
        body.countdown = 300;
        body.flipped = rotation;
        computeBackPoint(backwardEntity, backStart, backEnd, currentState, body.flipped);
        int index = backIndex;
        int offset = backOffset;
        int proj = Geometry.projectOnSegment(backOut, backStart, backEnd, anchor);
        // Same mapping as aimForward: a projection of 512 gives a countdown of 150.
        body.countdown = FixedMath.fromFixed(FixedMath.lerp(0, FixedMath.toFixed(300), 1024 - proj));
        body.segmentIndex = index;
        body.segmentOffset = offset;
        PointMath.setPosition(body, backOut.x, backOut.y);
    }

    // Computes the point ahead of the entity on the track and the point beside it.
    private static void computeForwardPoint(Actor2 entity,
                                     Point outStart,
                                     Point outEnd,
                                     GameState context,
                                     boolean appearBelow)
    {
        // reach is twice the radius; offset shrinks to half the gap when the link past the
        // neighbour is within two reaches. Radius 10 gives reach 20, so a span of 30 gives offset
        // 15.
        int reach = entity.radius << 1;
        int offset = reach;
        // entity.route.next is the orbiting actor itself, so next.next is the link beyond it whose
        // gap is measured.
        Link other = entity.route.next.next;
        if (other != context.chain) {
            int span = Math.abs(TrackMotion.getDistanceBetween(entity.segmentOffset,
                                                               entity.segmentIndex,
                                                               other.entry.segmentOffset,
                                                               other.entry.segmentIndex,
                                                               context));
            if (span > (reach << 1)) {
                offset = reach;
            } else {
                offset = span / 2;
            }
        }
        if (offset > 0) {
            TrackMotion.advanceDistance(entity.segmentIndex, entity.segmentOffset, offset, context);
            fwdIndex = TrackMotion.lookupIndex;
            fwdOffset = TrackMotion.lookupOffset;
        }
        // outEnd lies on the track at the looked-up position; outStart lies reach away from the
        // entity, turned 90 fixed-point angle units to one side chosen by appearBelow.
        TrackMotion.getPointAt(outEnd, fwdOffset, fwdIndex, context);
        int heading = TrackMotion.getNodeHeading(entity.segmentIndex, context);
        int rotationFixed;
        if (appearBelow) {
            rotationFixed = FixedMath.wrapAngle(heading - 90 * 1024);
        } else {
            rotationFixed = FixedMath.wrapAngle(heading + 90 * 1024);
        }
        rotatorFwd.setAngle(rotationFixed);
        PointMath.copyPosition(entity, anchorFwd);
        outStart.x = anchorFwd.x + FixedMath.fixedMultiply(rotatorFwd.x, reach);
        outStart.y = anchorFwd.y + FixedMath.fixedMultiply(rotatorFwd.y, reach);
    }

    // Computes the point behind the entity on the track and the point beside it.
    private static void computeBackPoint(Actor2 entity,
                                  Point outStart,
                                  Point outEnd,
                                  GameState context,
                                  boolean flipAngle)
    {
        int reach = entity.radius << 1;
        int offset = reach;
        // entity.route.prev is the orbiting actor, so prev.prev is the link beyond it on the other
        // side.
        Link other = entity.route.prev.prev;
        if (other != context.chain) {
            int span = Math.abs(TrackMotion.getDistanceBetween(other.entry.segmentOffset, other.entry.segmentIndex,
                                                               entity.segmentOffset, entity.segmentIndex, context));
            if (span > (reach << 1)) {
                offset = reach;
            } else {
                offset = span / 2;
            }
        }
        if (offset > 0) {
            TrackMotion.retreatDistance(entity.segmentIndex, entity.segmentOffset, offset, context);
            backIndex = TrackMotion.lookupSegment;
            backOffset = TrackMotion.lookupRemainder;
        }
        TrackMotion.getPointAt(outEnd, backOffset, backIndex, context);
        int heading = TrackMotion.getNodeHeading(entity.segmentIndex, context);
        int rotationFixed;
        if (flipAngle) {
            rotationFixed = FixedMath.wrapAngle(heading - 90 * 1024);
        } else {
            rotationFixed = FixedMath.wrapAngle(heading + 90 * 1024);
        }
        rotatorBack.setAngle(rotationFixed);
        PointMath.copyPosition(entity, anchorBack);
        outStart.x = anchorBack.x + FixedMath.fixedMultiply(rotatorBack.x, reach);
        outStart.y = anchorBack.y + FixedMath.fixedMultiply(rotatorBack.y, reach);
    }

    public static void startDrift(Actor2 body,
                           GameState gameState)
    {
        // Leaves the chain and restarts drifting in state 9 from the track start; laps grows by
        // one and scores 100 at the next match.
        LinkUtil.unlink(body.route);
        setState(body, 9);
        TrackMotion.applyLinkState(body, gameState);
        body.facing = 0;
        body.chainDepth = 0;
        body.pushed = false;
        body.laps++;
        body.segmentIndex = 0;
        body.segmentOffset = 0;
        TrackMotion.getStartPoint(resetPt, gameState);
        PointMath.setPosition(body, resetPt.x, resetPt.y);
    }

    private static Link updateDeparting(Actor2 actor,
                                 Pending pending)
    {
        Link neighbor = actor.route.next;
        // When the countdown ends, the previous live link is marked facing, which the run scans
        // and updateSeeking treat as a boundary. The body then passes through state 14, where exit
        // handling for 11 and 12 drops its sprite, and is parked at -5.
        UnitController.runAction(actor);
        if (actor.countdown <= 0) {
            GameState gs = pending.target;
            Link prevLink = actor.route.prev;
            if (prevLink != gs.chain) {
                prevLink.entry.facing = 1;
            }
            LinkUtil.unlink(actor.route);
            setState(actor, 14);
            setState(actor, -1);
            actor.visible = false;
            actor.segmentIndex = -5;
            GameWorld.parkBody(actor);
        }
        actor.countdown -= pending.elapsed;
        if (actor.sprite != null) {
            actor.sprite.advance(pending.elapsed);
        }
        return neighbor;
    }

    private static Link updateWander(Actor2 actor,
                              Pending pending)
    {
        int chosenId;
        int originalId = chosenId = actor.id;
        int validCount = 0;
        // Switch to an id that still has targets when the current one has none.
        if (GameWorld.getTotalHits() != 0) {
            if (0 == GameWorld.getHitCount(chosenId)) {
                for (int i = 5; i >= 0; i--) {
                    chosenId = i;
                    if (GameWorld.getHitCount(i) > 0) {
                        candidateIds[validCount] = chosenId;
                        validCount++;
                    }
                }
                if (1 == validCount) {
                    chosenId = candidateIds[0];
                } else if (1 < validCount) {
                    chosenId = candidateIds[Utils.randomInt(0, validCount)];
                }
            }
        } else if (GameWorld.getTotalMisses() != 0 && 0 == GameWorld.getMissCount(chosenId)) {
            for (int i = 5; i >= 0; i--) {
                chosenId = i;
                if (GameWorld.getMissCount(i) > 0) {
                    candidateIds[validCount] = chosenId;
                    validCount++;
                }
            }
            if (1 == validCount) {
                chosenId = candidateIds[0];
            } else if (1 < validCount) {
                chosenId = candidateIds[Utils.randomInt(0, validCount)];
            }
        }
        if (chosenId != originalId) {
            actor.id = chosenId;
        }
        if (actor.countdown > 0) {
            actor.countdown -= pending.elapsed;
        }
        Camera2.getPosition(cameraPos);
        actor.angle = Camera2.snappedHeading();
        rotation.setAngle(actor.angle);
        int maxDelay = StageController.getMaxDelay();
        int sinceLastShot = Camera2.sinceLastShot;
        // For pacing 1 the distance from the camera shrinks by up to two thirds and one third of
        // the line height as the time since the last shot and the countdown advance.
        int vVerticalAmount = -(GameAssets.cellHeight * pending.count - 16);
        if (1 == pending.count) {
            int timerScale = 1024;
            if (actor.countdown > 0) {
                timerScale = 1024 - FixedMath.ratio(0, FixedMath.toFixed(maxDelay), FixedMath.toFixed(actor.countdown));
            }
            int scrollScale = 1024;
            if (sinceLastShot < maxDelay) {
                scrollScale = FixedMath.ratio(0, FixedMath.toFixed(maxDelay), FixedMath.toFixed(sinceLastShot));
            }
            vVerticalAmount =
                FixedMath.fromFixed(FixedMath.fixedMultiply(scrollScale,
                                                            FixedMath.toFixed((GameAssets.cellHeight << 1) / 3)))
                + FixedMath.fromFixed(FixedMath.fixedMultiply(timerScale,
                                                              FixedMath.toFixed(GameAssets.cellHeight / 3)))
                - (GameAssets.cellHeight * pending.count - 22);
        }
        // The actor is placed that distance from the camera along the snapped heading.
        PointMath.setPosition(actor,
                              cameraPos.x + FixedMath.fixedMultiply(rotation.x, FixedMath.toFixed(vVerticalAmount)),
                              cameraPos.y + FixedMath.fixedMultiply(rotation.y, FixedMath.toFixed(vVerticalAmount)));
        return actor.route.prev;
    }
}
