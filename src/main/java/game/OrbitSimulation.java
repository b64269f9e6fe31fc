package game;

import javax.microedition.lcdui.Graphics;

public final class OrbitSimulation {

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
    private static int fwdIndex;
    private static int fwdOffset;
    private static Point rotatorFwd = new Point();
    private static Point anchorFwd = new Point();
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
    private static int[] candidateStates = new int[6];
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
            // A kind of -1 has no text row, so an actor without a kind keeps whatever sprite it
            // holds when leaving 7 or 8.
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
        UnitController.setUnitState(actor, 7, actor.kind);
        switch (actor.state) {
        case 0:
            if (null == actor.sprite) {
                int slot;
                // allocSlot returns -1 when no slot is free; the actor then simply stays without a
                // sprite, and every later sprite use checks for null.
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
            final int k = actor.kind;
            if (-1 != k) {
                if (null == actor.sprite) {
                    TileImage[] tis = GameAssets.textRows[k];
                    int slot;
                    if (-1 != (slot = GameWorld.allocSlot())) {
                        actor.sprite = GameWorld.getSlot(slot);
                        actor.sprite.setFrames(tis, 200, true);
                    }
                    return;
                }
                if (8 != oldState && 9 != oldState && 7 != oldState) {
                    TileImage[] tis = GameAssets.textRows[k];
                    actor.sprite.setFrames(tis, 200, true);
                }
            }
            break;
        }
        case 10: {
            int kn = actor.kind;
            actor.countdown = 0;
            if (-1 != kn) {
                TileImage[] tis = GameAssets.iconRows[kn];
                int slot;
                if (null == actor.sprite && -1 != (slot = GameWorld.allocSlot())) {
                    actor.sprite = GameWorld.getSlot(slot);
                }
                if (null != actor.sprite) {
                    actor.sprite.setFrames(tis, 200, false);
                }
                // The lifetime equals one pass through the frames at 200 per frame, e.g. 6 frames
                // give a timer of 1200; with a kind of -1 the timer stays 0.
                actor.countdown = 200 * tis.length;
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
            // One frame shorter than the full animation, e.g. 8 frames at 125 give 875, so the
            // timer reaches zero as the last frame begins.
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
        // Values of -1 and above count as on the path; the off-path markers set elsewhere are -5,
        // -6 and -7.
        return (actor.segmentIndex >= -1);
    }

    // Checks if the actor's state is either 11 or 12.
    private static boolean isOrbiting(Actor2 actor) {
        return (11 == actor.state ||
                12 == actor.state);
    }

    // Updates a ring of entities connected via links, traversal stops when the next link equals the head or null.
    public static void updateRing(Link head, Pending pending) {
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
        // next is taken from each state handler before the mode switch, since a handler may unlink
        // the actor and its own route links become unreliable.
        for (Link current = head.next; null != current && current != head; current = next) {
            Actor2 actor = current.entry;
            switch (actor.state) {
            case 0: {
                GameState state = pending.target;
                state.screen = actor;
                if (null != actor.sprite) {
                    actor.sprite.advance(pending.offsetX);
                }
                // delay is a fixed-point fraction where 1024 is the whole route; multiplying by
                // 100 gives a percentage, so this fires below 10 percent progress.
                if (FixedMath.fixedMultiply(state.delay, FixedMath.toFixed(100)) < FixedMath.toFixed(10)) {
                    setState(actor, 2);
                    state.busy = true;
                }
                next = updateCoasting(actor, pending);
                break;
            }
            case 1: {
                GameState state = pending.target;
                state.screen = actor;
                if (null != actor.sprite) {
                    actor.sprite.advance(pending.offsetX);
                }
                final int length = state.soundMixer.getStat();
                final int distance = TrackMotion.getOffsetAt(actor.segmentOffset, actor.segmentIndex, state);
                // Once the actor's distance along the track reaches the route length, it drops
                // from state 1 back to 0.
                if (distance >= length) {
                    setState(actor, 0);
                }
                next = updateCoasting(actor, pending);
                break;
            }
            case 2: {
                GameState state = pending.target;
                state.screen = actor;
                if (null != actor.sprite) {
                    actor.sprite.advance(pending.offsetX);
                }
                // Dividing the route length by 614 in fixed point gives about length times 1.67;
                // state 2 reverts to 0 once delay passes that threshold.
                final int limit = FixedMath.fixedDivide(state.soundMixer.getStat(), 614);
                if (state.delay > limit) {
                    setState(actor, 0);
                }
                next = updateCoasting(actor, pending);
                break;
            }
            case 3:
            case 4: {
                GameState state = pending.target;
                Link sentinel = state.audioOutput;
                Link prevLink = actor.route.prev;
                Link nextLink = actor.route.next;
                // The countdown freezes while the previous link is in a departing state 11 or 12.
                if (prevLink == sentinel || !isOrbiting(prevLink.entry)) {
                    boolean sameOwner = prevLink != sentinel && prevLink.entry.id == actor.id;
                    boolean prevBlocking = sameOwner && 1 == prevLink.entry.facing;
                    boolean nextSameOwner = nextLink != sentinel && nextLink.entry.id == actor.id;
                    boolean selfBlocking = 1 == actor.facing && nextSameOwner && nextLink.entry.state != 0;
                    // The countdown only runs while neither side holds the chain.
                    if (!prevBlocking && !selfBlocking && actor.countdown > 0) {
                        actor.countdown -= pending.offsetX;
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
                // A state-7 or 8 actor leaving the screen is discarded and resets the tick; the
                // following link is read first because discard unlinks the route.
                if (PointMath.isOffScreen(actor)) {
                    GameWorld.resetTick();
                    discard(actor);
                } else {
                    PointMath.savePosition(actor);
                }
                if (null != actor.sprite) {
                    actor.sprite.advance(pending.offsetX);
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
                // The explosion ends when the sprite finishes or when there was never a sprite to
                // play it.
                if (null == actor.sprite || actor.sprite.finished) {
                    discard(actor);
                }
                actor.countdown -= pending.offsetX;
                if (null != actor.sprite) {
                    actor.sprite.advance(pending.offsetX);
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
                        if (LevelLoader2.motion != null) {
                            // The thresholds are checked from first to seventh, so they must be in
                            // descending order for each kind to get a band; a roll at or below
                            // seventh leaves kind -1.
                            int chance = Utils.randomInt(0, 1024);
                            if (chance > LevelLoader2.motion.primary) {
                                kind = 4;
                            } else if (chance > LevelLoader2.motion.secondary) {
                                kind = 6;
                            } else if (chance > LevelLoader2.motion.tertiary) {
                                kind = 3;
                            } else if (chance > LevelLoader2.motion.quaternary) {
                                kind = 5;
                            } else if (chance > LevelLoader2.motion.quinary) {
                                kind = 0;
                            } else if (chance > LevelLoader2.motion.senary) {
                                kind = 2;
                            } else if (chance > LevelLoader2.motion.septenary) {
                                kind = 1;
                            }
                        }
                        UnitController.setUnitState(actor, 7, kind);
                        BlockState.setState(actor, 1);
                        // The two guards keep eventCount from ever dropping below zero.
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
                // A held actor returns to mode 0 once holdTime runs out; holdTime counts down by
                // the frame step.
                if (actor.holdTime <= 0) {
                    UnitController.setUnitState(actor, 0, -1);
                    BlockState.setState(actor, 0);
                    break;
                }
                actor.holdTime -= pending.offsetX;
                break;
            default:
                break;
            }
        }
    }

    public static void renderRing(Link body, Graphics g) {
        for (Link em = body.next; null != em && em != body; em = em.next) {
            renderEntity(em.entry, g);
        }
    }

    public static Link updateEntity(Actor2 actor, Pending pending) {
        Link linkRef;
        switch (actor.state) {
        case 0:
            linkRef = actor.route.next;
            // SpeedController.mode tells Navigator which of the three follower states is being updated.
            SpeedController.mode = 0;
            Navigator.updateNavigation(actor, pending);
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
            GameState kl = pending.target;
            // This repeats the state-2 exit test from updateRingStates so the switch happens in
            // the same frame as navigation.
            if (kl.delay > FixedMath.fixedDivide(kl.soundMixer.getStat(), 614)) {
                setState(actor, 0);
            }
            if (actor.visible && isOnPath(actor) && actor.facing == 1) {
                recordTrail(actor, pending);
            }
            break;
        }
        case 3:
        case 4: {
            linkRef = actor.route.next;
            GameState rtg = pending.target;
            Link rds = rtg.audioOutput;
            Link route = actor.route;
            Link npl = route.prev;
            boolean xy = false;
            if (npl != rds) {
                xy = npl.entry.facing == 1;
            }
            if (actor.countdown > 0) {
                linkRef = updateSeeking(actor, pending);
                break;
            }
            // A chain actor with a positive depth whose previous link faces forward keeps seeking;
            // when neither neighbour shares its id it settles into state 16.
            if (actor.chainDepth > 0 && xy && 4 != actor.state) {
                linkRef = updateSeeking(actor, pending);
                Link kl;
                if (!isOrbiting(npl.entry) && npl.entry.id != actor.id
                        && ((kl = route.next) == rds || kl.entry.id != actor.id)) {
                    setState(actor, 16);
                    actor.speed = 0;
                }
                break;
            }
            // Mode 12 skips all matching, so the head simply keeps its state there.
            if (GameFlow.getState() != 12) {
                Link resume = actor.route.next;
                // A state-4 head with a follower hands the settle state to that follower and
                // itself returns to state 0.
                if (4 == actor.state && resume != rds) {
                    setState(resume.entry, 16);
                    resume.entry.speed = 0;
                    setState(actor, 0);
                    actor.speed = 0;
                } else {
                    setState(actor, 16);
                    actor.speed = 0;
                }
                int id = actor.id;
                int fs = 1;
                Link consumed = actor.route.next;
                Link vxc = actor.route.prev;
                // Count same-id neighbours forward until a facing link or another id.
                for (Link scan = consumed; scan != rds; ) {
                    boolean rdz = false;
                    if (scan.prev != rds) {
                        rdz = scan.prev.entry.facing == 1;
                    }
                    if (rdz || scan.entry.id != id) {
                        break;
                    }
                    ++fs;
                    consumed = scan = scan.next;
                }
                // Count same-id neighbours backward, stopping at followers.
                for (Link scan = vxc; scan != rds; ) {
                    boolean rjo = scan.entry.facing == 1;
                    boolean aqb = scan.entry.state == 0 ||
                                  scan.entry.state == 1 ||
                                  scan.entry.state == 2;
                    boolean psq = scan.entry.id == id;
                    if (rjo || aqb || !psq) {
                        break;
                    }
                    ++fs;
                    vxc = scan = scan.prev;
                }
                // Three or more same-id neighbours form a match; fs counts the actor plus the
                // forward and backward runs, and resume jumps past the consumed run.
                if (fs >= 3) {
                    int alive = 0;
                    resume = consumed;
                    Link gbk;
                    // Each removed piece spawns a shape, with every next one delayed 650 more than
                    // the last so they appear in sequence.
                    for (Link scan = vxc.next; scan != consumed; scan = gbk) {
                        gbk = scan.next;
                        if (scan.entry.kind != -1) {
                            TileImage ii = GameAssets.dialogIcons[scan.entry.kind];
                            PointMath.copyPosition(scan.entry, tmpI);
                            ScoreBoard.spawnShape(tmpI.x, tmpI.y, FixedMath.toFixed(30), ii, alive);
                            alive += 650;
                        }
                    }
                    GameWorld.advanceTick();
                    // Base score is 50 plus 10 per piece beyond three, e.g. a run of 5 gives 70.
                    int zs = fs - 3;
                    byte depth = actor.chainDepth;
                    int ticks = GameWorld.getTickCount();
                    byte fq = actor.gapCount;
                    byte aBlocked = actor.blocked;
                    byte nq = actor.laps;
                    int score = 50 + zs * 10;
                    int uy = FixedMath.toFixed(100);
                    if (depth > 0) {
                        int base = FixedMath.toFixed(score);
                        int mft = base;
                        // Depth scales the base by 150, 200, 250 or 300 percent for depths 1 to 4
                        // and 350 beyond, then the product is divided by 100; e.g. depth 2 turns
                        // 70 into 140.
                        if (depth <= 4) {
                            switch (depth) {
                            case 1:
                                GameFlow.clearPendingEvent();
                                mft = FixedMath.fixedMultiply(base, FixedMath.toFixed(150));
                                break;
                            case 2:
                                GameFlow.clearPendingEvent();
                                mft = FixedMath.fixedMultiply(base, FixedMath.toFixed(200));
                                break;
                            case 3:
                                GameFlow.clearPendingEvent();
                                mft = FixedMath.fixedMultiply(base, FixedMath.toFixed(250));
                                break;
                            case 4:
                                GameFlow.clearPendingEvent();
                                mft = FixedMath.fixedMultiply(base, FixedMath.toFixed(300));
                                break;
                            default:
                                break;
                            }
                        } else {
                            GameFlow.clearPendingEvent();
                            mft = FixedMath.fixedMultiply(base, FixedMath.toFixed(350));
                        }
                        score = FixedMath.fromFixed(FixedMath.fixedDivide(mft, uy));
                        ScoreBoard.spawnText(actor.x, actor.y, FixedMath.toFixed(30), actor.id,
                                             GameStrings.chainLabel, depth, score, alive);
                        alive += 650; // duration
                        ++LevelLoader2.combo;
                        if (depth > LevelLoader2.kills) {
                            LevelLoader2.kills = depth;
                        }
                    } else {
                        ScoreBoard.spawnText(actor.x, actor.y, FixedMath.toFixed(30), actor.id,
                                             null, 0, score, alive);
                        alive += 650; // duration
                        GameFlow.clearPendingEvent();
                    }
                    // More than 5 ticks in a row adds a streak label and a flat 100.
                    if (ticks > 5) {
                        ScoreBoard.spawnText(actor.x, actor.y, FixedMath.toFixed(30), actor.id,
                                             GameStrings.streakLabel, ticks, 100, alive);
                        alive += 650; // duration
                        ++LevelLoader2.bonusCount;
                        score += 100;
                    }
                    if (ticks > LevelLoader2.shots) {
                        LevelLoader2.shots = ticks;
                    }
                    if (fq > 0) {
                        System.out.println("scored on gap count " + fq);
                        int gapScore = 0;
                        // The gap bonus is 100 for one gap, 200 for two and 300 for three or more.
                        if (fq <= 2) {
                            switch (fq) {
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
                                             GameStrings.gapLabel, fq, gapScore, alive);
                        alive += 650; // duration
                        score += gapScore;
                        LevelLoader2.lives += fq;
                    }
                    if (aBlocked > 0) {
                        int blockedScore = aBlocked * 100;
                        ScoreBoard.spawnText(actor.x, actor.y, FixedMath.toFixed(30), actor.id,
                                             GameStrings.blockedLabel, aBlocked, blockedScore, alive);
                        alive += 650; // duration
                        score += blockedScore;
                        LevelLoader2.addPending(aBlocked);
                        actor.blocked = 0;
                    }
                    if (nq > 0) {
                        int lapScore = nq * 100;
                        ScoreBoard.spawnText(actor.x, actor.y, FixedMath.toFixed(30), actor.id,
                                             GameStrings.lapLabel, nq, lapScore, alive);
                        LevelLoader2.addPending(nq);
                        score += lapScore;
                    }
                    ScoreBoard.addScore(score);
                    boolean edv = false;
                    if (LevelLoader2.spring != null) {
                        int roll = Utils.randomInt(0, 1024);
                        // The extra-event roll uses the chance for the chain depth, with levelMax
                        // for depths of 5 and above; it is skipped when no chance table is loaded.
                        if (depth < 5) {
                            switch (depth) {
                            case 0:
                                edv = roll < LevelLoader2.spring.left;
                                break;
                            case 1:
                                edv = roll < LevelLoader2.spring.top;
                                break;
                            case 2:
                                edv = roll < LevelLoader2.spring.right;
                                break;
                            case 3:
                                edv = roll < LevelLoader2.spring.bottom;
                                break;
                            case 4:
                                edv = roll < LevelLoader2.spring.width;
                                break;
                            default:
                                break;
                            }
                        } else {
                            edv = roll < LevelLoader2.spring.height;
                        }
                    }
                    if (edv) {
                        LevelLoader2.countEvent();
                    }
                    // Both sides of the removed run share an id: they join into a new chain.
                    if (consumed != rds && vxc != rds
                            && consumed.entry.state != 0 && vxc.entry.state != 0
                            && consumed.entry.id == vxc.entry.id) {
                        setState(consumed.entry, 3);
                        consumed.entry.speed = 0;
                        consumed.entry.chainDepth = (byte) (depth + 1);
                        consumed.entry.blocked = 0;
                        consumed.entry.countdown = 300;
                    }
                    Link sx;
                    // Pieces in the removed run move to state 11 with the longer delay, except
                    // follower states 0, 1 and 2, which stay.
                    for (Link scan = vxc.next; scan != consumed; scan = sx) {
                        sx = scan.next;
                        if (scan.entry.state != 0 && scan.entry.state != 1 && scan.entry.state != 2) {
                            setStateWithDelay(scan.entry, 11);
                        }
                    }
                } else {
                    // A run shorter than three breaks the tick streak.
                    GameWorld.resetTick();
                }
                linkRef = resume;
            }
            break;
        }
        case 5: {
            linkRef = actor.route.next;
            GameState rtgs = pending.target;
            Link jj = rtgs.audioOutput;
            Link nk = actor.route.next;
            // While the timer runs, the orbiter slides from endPt toward startPt alongside the
            // next link; the slide goes further the more timer remains.
            if (actor.countdown > 0 && nk != jj) {
                actor.countdown -= pending.offsetX;
                computeBackPoint(nk.entry, startPt, endPt, rtgs, actor.flipped);
                int index = OrbitSimulation.backIndex;
                int offset = OrbitSimulation.backOffset;
                FixedMath.subtractVectors(deltaPt, startPt, endPt);
                // isqrt of the squared length gives a plain length; the shift by 5 converts it
                // back to the fixed scale used for dividing the components.
                int whj = FixedMath.sqrt(FixedMath.lengthSquared(deltaPt)) << 5;
                if (whj > 0) {
                    unitDelta.x = FixedMath.fixedDivide(deltaPt.x, whj);
                    unitDelta.y = FixedMath.fixedDivide(deltaPt.y, whj);
                    // ratio turns the remaining timer into a fraction of 300 on a 1024 scale, e.g.
                    // a timer of 150 gives 512, placing the actor halfway along the span.
                    int qh = FixedMath.ratio(0, FixedMath.toFixed(300), FixedMath.toFixed(actor.countdown));
                    if (qh > 1024) {
                        qh = 1024;
                    }
                    if (qh < 0) {
                        qh = 0;
                    }
                    int qhi = FixedMath.lerp(0, whj, qh);
                    if (qhi < 0) {
                        qhi = 0;
                    }
                    if (qhi > whj) {
                        qhi = whj;
                    }
                    PointMath.setPosition(actor,
                                          endPt.x + FixedMath.fixedMultiply(unitDelta.x, qhi),
                                          endPt.y + FixedMath.fixedMultiply(unitDelta.y, qhi));
                } else {
                    PointMath.setPosition(actor, endPt.x, endPt.y);
                }
                actor.segmentIndex = index;
                actor.segmentOffset = offset;
            } else if (nk != jj && 0 == nk.entry.state) {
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
        case 6: {
            linkRef = actor.route.next;
            GameState jlm = pending.target;
            Link rs = jlm.audioOutput;
            Link je = actor.route.prev;
            // State 6 mirrors state 5 but places itself relative to the previous link, using the
            // forward point.
            if (actor.countdown > 0 && je != rs) {
                actor.countdown -= pending.offsetX;
                computeForwardPoint(je.entry, startPtB, endPtB, jlm, actor.flipped);
                int index = OrbitSimulation.fwdIndex;
                int offset = OrbitSimulation.fwdOffset;
                FixedMath.subtractVectors(deltaB, startPtB, endPtB);
                int whj = FixedMath.sqrt(FixedMath.lengthSquared(deltaB)) << 5;
                if (whj > 0) {
                    unitB.x = FixedMath.fixedDivide(deltaB.x, whj);
                    unitB.y = FixedMath.fixedDivide(deltaB.y, whj);
                    int qh = FixedMath.ratio(0, FixedMath.toFixed(300), FixedMath.toFixed(actor.countdown));
                    if (qh > 1024) {
                        qh = 1024;
                    }
                    if (qh < 0) {
                        qh = 0;
                    }
                    int qhi = FixedMath.lerp(0, whj, qh);
                    if (qhi < 0) {
                        qhi = 0;
                    }
                    if (qhi > whj) {
                        qhi = whj;
                    }
                    PointMath.setPosition(actor,
                                          endPtB.x + FixedMath.fixedMultiply(unitB.x, qhi),
                                          endPtB.y + FixedMath.fixedMultiply(unitB.y, qhi));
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
            PointMath.advance(actor, pending.offsetY);
            break;
        case 9: {
            linkRef = actor.route.next;
            GameState st = pending.target;
            // Drift speed gains the unit's acceleration per frame step and is clamped to the
            // symmetric range given by getRange.
            actor.speed += FixedMath.fixedMultiply(UnitStats.table[st.stepB][7], pending.offsetY);
            if (actor.speed > UnitStats.getRange(st)) {
                actor.speed = UnitStats.getRange(st);
            }
            if (actor.speed < -UnitStats.getRange(st)) {
                actor.speed = -UnitStats.getRange(st);
            }
            final int dp = FixedMath.fixedMultiply(actor.speed, pending.offsetY);
            // Only non-negative speed moves the body; a negative speed leaves it in place for this
            // frame.
            if (actor.speed >= 0) {
                Navigator.setState(1);
                advanceAlong(actor, st, actor.segmentIndex, actor.segmentOffset, dp);
            }
            if (actor.segmentIndex >= -1 && actor.segmentIndex < TrackMotion.lastSegmentIndex(st)) {
                updateHeading(actor, st);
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
            linkRef = updateSeeking(actor, pending);
            break;
        }
        return linkRef;
    }

    public static void renderEntity(Actor2 cj, Graphics g) {
        switch (cj.state) {
        case 0:
        case 1:
        case 2:
            ActorRenderer.drawActorIcon(g, cj);
            return;
        case 3:
        case 4:
            ActorRenderer.drawActorHead(g, cj);
            return;
        case 5: {
            PointMath.copyPosition(cj, renderPos);
            GameState dguy = SelectedUnit.unit;
            ActorRenderer.drawActorBody(g, cj);
            Link dnk = cj.route.next;
            // An entry of null marks the sentinel link, so there is no neighbour to orbit around.
            if (dnk.entry == null) {
                System.out.println("_Render_OrbiterOrbitsNext bailing");
                return;
            }
            computeBackPoint(dnk.entry, renderStart, renderEnd, dguy, cj.flipped);
            return;
        }
        case 6: {
            PointMath.copyPosition(cj, renderTmp);
            GameState glb = SelectedUnit.unit;
            ActorRenderer.drawActorFace(g, cj);
            Link prevLink = cj.route.prev;
            if (prevLink.entry == null) {
                System.out.println("_Render_OrbiterOrbitsPrev bailing");
                return;
            }
            computeForwardPoint(prevLink.entry, renderStartB, renderEndB, glb, cj.flipped);
            return;
        }
        case 7:
            ActorRenderer.drawActorMarker(g, cj);
            return;
        case 8:
            ActorRenderer.drawActor(g, cj);
            return;
        case 9:
            ActorRenderer.drawActor(g, cj);
            return;
        case 10:
            ActorRenderer.drawActor(g, cj);
            return;
        case 11:
            ActorRenderer.drawActorOverlay(g, cj);
            return;
        case 12:
            // Legs are drawn only during the first three frames of the state-12 sprite.
            if (null != cj.sprite && cj.sprite.frameIndex < 3) {
                ActorRenderer.drawActorLegs(g, cj);
            }
            ActorRenderer.drawActorOverlay(g, cj);
            return;
        default:
            ActorRenderer.drawActorLegs(g, cj);
            return;
        }
    }

    public static boolean hasTag(Actor2 actor,
                          int cc)
    {
        // Exactly four tag slots are checked; -1 in a slot means empty.
        if (actor.tiles[0] == cc) {
            return true;
        }
        if (actor.tiles[1] == cc) {
            return true;
        }
        if (actor.tiles[2] == cc) {
            return true;
        }
        if (actor.tiles[3] == cc) {
            return true;
        }
        return false;
    }

    public static void addTag(Actor2 actor,
                       int tag)
    {
        // Each tag fills the first empty slot and counts as one gap; with all four slots full the
        // tag is dropped and gapCount is left as is.
        if (actor.tiles[0] == -1) {
            actor.tiles[0] = (short) tag; actor.gapCount++;
            return;
        }
        if (actor.tiles[1] == -1) {
            actor.tiles[1] = (short) tag; actor.gapCount++;
            return;
        }
        if (actor.tiles[2] == -1) {
            actor.tiles[2] = (short) tag; actor.gapCount++;
            return;
        }
        if (actor.tiles[3] == -1) {
            actor.tiles[3] = (short) tag; actor.gapCount++;
            return;
        }
    }

    private static void resetSprite(Actor2 body) {
        if (body.sprite != null) {
            body.sprite.playing = false;
            body.sprite = null;
        }
    }

    public static void steerTo(Actor2 body, Point curStart, Point curEnd, Pending pending) {
        // A body with a kind is discarded instead of being steered.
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
        // The body is moved from curStart along its new angle, and each steer adds to the blocked
        // count used later for the blocked bonus.
        PointMath.advance(body, pending.offsetY);
        body.blocked++;
    }

    public static void applyInfluence(Actor2 actor,
                                      Actor2 dv,
                                      GameState gs,
                                      Pending pending,
                                      int magnitude)
    {
        // Follower, orbit and departing states ignore influence; otherwise a body without a kind
        // is moved and one with a kind gets an action.
        switch (actor.state) {
        case 0:
        case 1:
        case 2:
        case 7:
        case 11:
        case 12:
            return;
        default:
            if (dv.kind == -1) {
                UnitController.updateMotion(dv, actor, gs, pending, magnitude);
                return;
            }
            UnitController.handleAction(dv, actor, gs, pending, magnitude);
            return;
        }
    }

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
        actor.active = false;
        actor.segmentIndex = 0;
        actor.segmentOffset = 0;
        TrackMotion.getStartPoint(tmpVecA, gs);
        PointMath.setPosition(actor, tmpVecA.x, tmpVecA.y);
    }

    public static void initOrbit(Actor2 actor, int id, int kind) {
        UnitController.setUnitState(actor, 7, kind);
        setState(actor, 7);
        BlockState.setState(actor, 2);
        actor.visible = true;
        actor.id = id;
        actor.radius = GameAssets.orbitRadius;
        actor.facing = 0;
        // The off-path marker -7 keeps this actor out of path checks until it gets a segment.
        actor.segmentIndex = -7;
        actor.chainDepth = 0;
        actor.blocked = 0;
        actor.laps = 0;
        actor.gapCount = 0;
        actor.countdown = StageController.getMaxDelay();
        actor.angle = 0;
        actor.speed = 0;
        actor.active = false;
        PointMath.setPosition(actor, 0, 0);
        for (int i = 0; i < 4; i++) {
            actor.tiles[i] = -1;
        }
    }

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
        actor.active = false;
        PointMath.setPosition(actor, x, y);
        PointMath.setVelocity(actor, angle, speed);
        for (int i = 0; i < 4; i++) {
            actor.tiles[i] = -1;
        }
    }

    private static void setStateWithDelay(Actor2 body,
                                   int stateId) {
        // The delay is 300 plus 125, longer than the one-frame-short timer that states 11 and 12
        // set in setState, so the value written here is overwritten by setState for those states
        // and only survives for other state ids.
        body.countdown = 300 + 125;
        setState(body, stateId);
    }

    public static Link tryLaunchShot(Actor2 actor, GameState context, int state, boolean force) {
        Link next = actor.route.next;
        if (GameFlow.getState() != 12) {
            Link stopLink = context.audioOutput;
            Link rtl = actor.route.prev;
            Link rtr = actor.route.next;
            int oy = 0;
            if (actor.kind != -1) {
                TileImage ico = GameAssets.dialogIcons[actor.kind];
                ScoreBoard.spawnShape(actor.x, actor.y, FixedMath.toFixed(30), ico, 0);
                oy += 650;
            }
            ScoreBoard.spawnText(actor.x, actor.y, FixedMath.toFixed(30), actor.id, null, 0, 10, oy);
            ScoreBoard.addScore(10);
            next = actor.route.next;
            setStateWithDelay(actor, state);
            GameWorld.resetTick();
            // Departing neighbours in states 11 and 12 are skipped so the check compares the
            // nearest live links on each side.
            while (rtr != stopLink &&
                   isOrbiting(rtr.entry)) {
                rtr = rtr.next;
            }
            while (rtl != stopLink &&
                   isOrbiting(rtl.entry)) {
                rtl = rtl.prev;
            }
            // When the live neighbours on both sides share an id they become a new state-3 head
            // that waits 300 before matching; a pusher (states 0 to 2) stays one.
            if (rtr != stopLink &&
                rtl != stopLink && rtl.entry.state > 2 &&
                rtr.entry.id == rtl.entry.id)
            {
                setState(rtl.entry, 3);
                rtl.entry.chainDepth = 0;
                rtl.entry.speed = 0;
                rtl.entry.countdown = 300;
            }
        }
        return next;
    }

    public static void recycle(Actor2 body) {
        LinkUtil.unlink(body.route);
        if (body.sprite != null) {
            body.sprite.playing = false;
            body.sprite = null;
        }
        body.visible = false;
        setState(body, -1);
        body.segmentIndex = -5;
        GameWorld.addToActiveList(body);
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
        GameWorld.addToActiveList(body);
    }

    public static void markDocked(Actor2 body) {
        LinkUtil.unlink(body.route);
        setState(body, 10);
        GameWorld.addToRemovedList(body);
    }

    /**
     * The second sprite check repeats the first, after setState(body, -1) has run.
     */
    public static void destroy(Actor2 body) {
        LinkUtil.unlink(body.route);
        if (body.sprite != null) {
            body.sprite.playing = false;
            body.sprite = null;
        }
        body.visible = false;
        setState(body, -1);
        body.segmentIndex = -5;
        GameWorld.addToActiveList(body);
        if (body.sprite != null) {
            body.sprite.playing = false;
            body.sprite = null;
        }
    }

    // Queues the actor's link when its successor is a live chain member.
    private static void recordTrail(Actor2 body,
                             Pending pending) {
        GameState gameState = pending.target;
        Link stopLink = gameState.audioOutput;
        Link neighbor;
        int neighborState;
        if ((neighbor = body.route.next) != null &&
            neighbor.entry != null &&
            neighbor != stopLink &&
            (neighborState = neighbor.entry.state) != 0 &&
            neighborState != 4)
        {
            Link entry2 = body.route;
            GameState state2 = pending.target;
            // Entries past the queue capacity are silently dropped.
            if (SessionList.counter < SessionList.entries.length) {
                SessionList.entries[SessionList.counter].body = entry2;
                SessionList.entries[SessionList.counter].state = state2;
                SessionList.counter++;
            }
        }
    }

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
        // Both bodies must be on the path and visible before any line test.
        if (!isOnPath(body) || !isOnPath(other) || !body.visible || !other.visible) {
            return false;
        }
        if (body.facing == 1 && neighbor != queryState.audioOutput) {
            int segment = body.segmentIndex;
            int offset = body.segmentOffset;
            TrackMotion.getPointAt(tmpD, offset, segment, queryState);
            int otherSegment = other.segmentIndex;
            int otherOffset = other.segmentOffset;
            TrackMotion.getPointAt(tmpE, otherOffset, otherSegment, queryState);
            if (segment < 0 || segment > TrackMotion.lastSegmentIndex(queryState)
                    || otherSegment < 0 || otherSegment > TrackMotion.lastSegmentIndex(queryState)) {
                return false;
            }
            // The test walks the track from this body to its neighbour: the same segment is one
            // piece, adjacent segments are split at the shared end, and longer spans test every
            // segment between.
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
                             Throttle tls,
                             Pending pending,
                             int down)
    {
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
            if (!PointMath.isOffScreen(body) && tls.limiter.active) {
                switch (tls.getTargetValue()) {
                case 0:
                    neighbor = tryLaunchShot(body, pending.target, 12, false);
                    break;
                case 1:
                    if (tls.getCurrentValue() == -1) {
                        tls.setCurrentValue(body.id);
                        neighbor = tryLaunchShot(body, pending.target, 11, false);
                        break;
                    }
                    if (tls.getCurrentValue() == body.id) {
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
        if (entity.segmentIndex >= -1 &&
            entity.segmentIndex < TrackMotion.lastSegmentIndex(gameState))
        {
            entity.angle = TrackMotion.getNodeHeight(entity.segmentIndex, gameState);
            TrackMotion.getPointAt(tmpF, entity.segmentOffset, entity.segmentIndex, gameState);
            PointMath.setPosition(entity, tmpF.x, tmpF.y);
        }
    }

    public static void computePosition(Actor2 body,
                                Point whv,
                                GameState queryState)
    {
        TrackMotion.getPointAt(whv,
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
        if (scaled > 0) {
            TrackMotion.advanceDistance(segment, offset, scaled, gs);
            int odm = TrackMotion.lookupIndex;
            int yet = TrackMotion.lookupOffset;
            boolean stillOnTrack = true;
            // Reaching the last segment ends track movement; a drifting body becomes a free
            // state-8 capture at the end of the last segment, facing along it.
            if (odm >= TrackMotion.lastSegmentIndex(gs)) {
                body.segmentOffset = yet;
                body.segmentIndex = odm;
                // A drifting body leaving the track turns into a free capture.
                if (body.state == 9) {
                    int nx = TrackMotion.lastSegmentIndex(gs);
                    TrackMotion.getSegmentFrame(segStart, segEnd, segA, segB, nx - 1, gs);
                    int tv = TrackMotion.segmentHeight;
                    PointMath.setPosition(body, segEnd.x, segEnd.y);
                    body.angle = tv;
                    LinkUtil.unlink(body.route);
                    setState(body, 8);
                    GameWorld.addToSleepList(body);
                    body.facing = 0;
                    body.segmentIndex = -6;
                    body.chainDepth = 0;
                    body.active = false;
                    for (int t = 0; t < 4; t++) {
                        body.tiles[t] = -1;
                    }
                }
                stillOnTrack = false;
            }
            if (stillOnTrack) {
                body.segmentOffset = yet;
                body.segmentIndex = odm;
            }
        }
    }

    public static void advanceBack(Actor2 body,
                                   GameState gs,
                                   int segmentIndex,
                                   int startOffset,
                                   int moveDistance)
    {
        // With no progress yet there is nothing to retreat along.
        if (gs.delay <= 0) {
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
        GameState gm = pending.target;
        Link rs = gm.audioOutput;
        Link route = actor.route;
        Link prevLink = route.prev;
        if (prevLink == rs) {
            if (16 == actor.state) {
                setState(actor, 0);
            }
        } else {
            PointMath.copyPosition(actor, tmpG);
            computePosition(prevLink.entry, tmpH, gm);
            int p = route.entry.id;
            int other = prevLink.entry.id;
            int sq = actor.radius;
            int prevColumn = prevLink.entry.state;
            boolean guzb = prevColumn == 0;
            boolean kno = prevColumn == 5;
            boolean facing = prevLink.entry.facing == 1;
            boolean tid = p == other;
            boolean phq = false;
            // phq means the previous link is ahead on the track, comparing segment first and then
            // offset.
            if (prevLink.entry.segmentIndex > actor.segmentIndex) {
                phq = true;
            } else if (prevLink.entry.segmentIndex == actor.segmentIndex && prevLink.entry.segmentOffset > actor.segmentOffset) {
                phq = true;
            }
            boolean jsn = Geometry.withinRadius(tmpG.x, tmpG.y, sq, tmpH.x, tmpH.y, sq);
            boolean wst = false;
            Link nw;
            // An orbiting previous link whose own previous link faces forward forces Navigator
            // state 0.
            if (kno && (nw = prevLink.prev) != rs && nw.entry.facing == 1) {
                Navigator.setState(0);
                Navigator.runState(actor, pending);
                wst = true;
            }
            if (!wst) {
                if (facing) {
                    if (!phq && !jsn) {
                        if (!tid && !guzb) {
                            Navigator.setState(0);
                            Navigator.runState(actor, pending);
                            Navigator.setState(1);
                        } else {
                            Navigator.setState(2);
                            Navigator.runState(actor, pending);
                            Navigator.setState(1);
                        }
                    } else {
                        actor.active = false;
                        prevLink.entry.facing = 0;
                        if (actor.speed != 0) {
                            // Hand the remaining speed to the link after the nearest facing one behind.
                            int v = actor.speed;
                            Link np;
                            // The empty loop walks back to the nearest forward-facing link or the
                            // sentinel.
                            for (np = prevLink.entry.route; np != rs && np.entry.facing != 1; np = np.prev) {
                            }
                            Link dp;
                            if ((dp = np.next) != rs) {
                                dp.entry.active = true;
                                dp.entry.speed = dp.entry.speed + v;
                            }
                        }
                        actor.speed = 0;
                        Navigator.runState(actor, pending);
                    }
                } else {
                    if (phq || jsn) {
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
        Link stopLink = currentState.audioOutput;
        // With the score at zero or below during a round, each non-follower has a 4 in 100 chance
        // per frame to fire a shot, if tickRound allows.
        if (0 != actor.state &&
            GameWorld.isRoundActive() &&
            GameWorld.getScore() <= 0 &&
            Utils.randomInt(0, 100) < 4)
        {
            if (GameWorld.tickRound()) {
                neighbor = tryLaunchShot(actor, currentState, 11, false);
            }
        } else {
            // The last link before the sentinel sets delay to the chain's progress as a fraction
            // of the track on a 1024 scale.
            if (actor.route.next == stopLink) {
                if (actor.segmentIndex >= 0) {
                    int z = TrackMotion.getNodeOffset(actor.segmentIndex, currentState);
                    int y = z + actor.segmentOffset;
                    currentState.delay = FixedMath.ratio(0, TrackMotion.getLastNodeOffset(currentState), y);
                } else {
                    currentState.delay = 0;
                }
            }
            Link pl = actor.route.prev;
            if (pl != stopLink && pl.entry.facing == 1) {
                currentState.screen = actor;
            }
        }
        PointMath.savePosition(actor);
        return neighbor;
    }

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
        // The projection is a 0 to 1024 fraction; the timer becomes 300 times its complement, e.g.
        // a projection of 256 gives about 225.
        body.countdown = FixedMath.fromFixed(FixedMath.lerp(0, FixedMath.toFixed(300), 1024 - proj));
        body.segmentIndex = index;
        body.segmentOffset = offset;
        PointMath.setPosition(body, fwdOut.x, fwdOut.y);
    }

    public static void aimBackward(Actor2 body,
                            boolean rotation2,
                            Point anchor2,
                            Actor2 backwardEntity,
                            GameState currentState)
    {
        body.countdown = 300;
        body.flipped = rotation2;
        computeBackPoint(backwardEntity, backStart, backEnd, currentState, body.flipped);
        int index = backIndex;
        int offset = backOffset;
        int proj = Geometry.projectOnSegment(backOut, backStart, backEnd, anchor2);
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
        // The reach is twice the radius; when the link two ahead is closer than twice the reach,
        // the step is half that span so the point stays between them.
        int reach = entity.radius << 1;
        int offset = reach;
        Link other = entity.route.next.next;
        if (other != context.audioOutput) {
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
        // When the offset is 0 fwdIndex and fwdOffset keep their last values, and the point is
        // taken from there.
        if (offset > 0) {
            TrackMotion.advanceDistance(entity.segmentIndex, entity.segmentOffset, offset, context);
            fwdIndex = TrackMotion.lookupIndex;
            fwdOffset = TrackMotion.lookupOffset;
        }
        TrackMotion.getPointAt(outEnd, fwdOffset, fwdIndex, context);
        int heading = TrackMotion.getNodeHeight(entity.segmentIndex, context);
        int rotationFixed;
        if (appearBelow) {
            // Angles are fixed-point degrees with 1024 per degree, so this turns the heading a
            // quarter turn to either side.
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
        Link other = entity.route.prev.prev;
        if (other != context.audioOutput) {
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
        int heading = TrackMotion.getNodeHeight(entity.segmentIndex, context);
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
                           GameState sel)
    {
        LinkUtil.unlink(body.route);
        setState(body, 9);
        TrackMotion.applyLinkState(body, sel);
        body.facing = 0;
        body.chainDepth = 0;
        body.active = false;
        body.laps++;
        body.segmentIndex = 0;
        body.segmentOffset = 0;
        TrackMotion.getStartPoint(resetPt, sel);
        PointMath.setPosition(body, resetPt.x, resetPt.y);
    }

    private static Link updateDeparting(Actor2 actor,
                                 Pending pending)
    {
        Link neighbor = actor.route.next;
        UnitController.runAction(actor);
        // Once the timer runs out the previous link faces forward again, the actor is unlinked and
        // it is parked as invisible with the off-path marker -5.
        if (actor.countdown <= 0) {
            GameState gs = pending.target;
            Link prevLink = actor.route.prev;
            if (prevLink != gs.audioOutput) {
                prevLink.entry.facing = 1;
            }
            LinkUtil.unlink(actor.route);
            setState(actor, 14);
            setState(actor, -1);
            actor.visible = false;
            actor.segmentIndex = -5;
            GameWorld.addToActiveList(actor);
        }
        actor.countdown -= pending.offsetX;
        if (actor.sprite != null) {
            actor.sprite.advance(pending.offsetX);
        }
        return neighbor;
    }

    private static Link updateWander(Actor2 actor,
                              Pending pending)
    {
        int lastState;
        int originalState = lastState = actor.id;
        int validCount = 0;
        // Switch to an id that still has targets when the current one has none.
        if (GameWorld.getTotalHits() != 0) {
            if (0 == GameWorld.getHitCount(lastState)) {
                for (int i = 5; i >= 0; i--) {
                    lastState = i;
                    if (GameWorld.getHitCount(i) > 0) {
                        candidateStates[validCount] = lastState;
                        validCount++;
                    }
                }
                if (1 == validCount) {
                    lastState = candidateStates[0];
                } else if (1 < validCount) {
                    // randomInt's upper bound is taken as exclusive here, so the index stays below
                    // validCount.
                    lastState = candidateStates[Utils.randomInt(0, validCount)];
                }
            }
        } else if (GameWorld.getTotalMisses() != 0 && 0 == GameWorld.getMissCount(lastState)) {
            for (int i = 5; i >= 0; i--) {
                lastState = i;
                if (GameWorld.getMissCount(i) > 0) {
                    candidateStates[validCount] = lastState;
                    validCount++;
                }
            }
            if (1 == validCount) {
                lastState = candidateStates[0];
            } else if (1 < validCount) {
                lastState = candidateStates[Utils.randomInt(0, validCount)];
            }
        }
        if (lastState != originalState) {
            actor.id = lastState;
        }
        if (actor.countdown > 0) {
            actor.countdown -= pending.offsetX;
        }
        Camera2.getPosition(cameraPos);
        actor.angle = Camera2.currentFrame();
        rotation.setAngle(actor.angle);
        int nv = StageController.getMaxDelay();
        int iw = Camera2.scrollOffset;
        // For pacing 1 the distance from the camera shrinks by up to two thirds and one third of
        // the line height as scroll and timer advance.
        int vVerticalAmount = -(GameAssets.cellHeight * pending.count - 16);
        if (1 == pending.count) {
            int timerScale = 1024;
            if (actor.countdown > 0) {
                timerScale = 1024 - FixedMath.ratio(0, FixedMath.toFixed(nv), FixedMath.toFixed(actor.countdown));
            }
            int scrollScale = 1024;
            if (iw < nv) {
                scrollScale = FixedMath.ratio(0, FixedMath.toFixed(nv), FixedMath.toFixed(iw));
            }
            vVerticalAmount =
                FixedMath.fromFixed(FixedMath.fixedMultiply(scrollScale,
                                                            FixedMath.toFixed((GameAssets.cellHeight << 1) / 3)))
                + FixedMath.fromFixed(FixedMath.fixedMultiply(timerScale,
                                                              FixedMath.toFixed(GameAssets.cellHeight / 3)))
                - (GameAssets.cellHeight * pending.count - 22);
        }
        PointMath.setPosition(actor,
                              cameraPos.x + FixedMath.fixedMultiply(rotation.x, FixedMath.toFixed(vVerticalAmount)),
                              cameraPos.y + FixedMath.fixedMultiply(rotation.y, FixedMath.toFixed(vVerticalAmount)));
        // The previous link is returned, so the ring walk moves backward from a wandering actor.
        return actor.route.prev;
    }
}
