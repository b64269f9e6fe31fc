/*
 * Selects per-level tuning tables and holds the counters that a level run updates. loadLevel
 * points kindThresholds, eventTiming, depthChances and curve either at GameWorld tables named by
 * the level definition or at built-in defaults, then draws the first event delay and zeroes the
 * counters. spawnGroup hands the level's trigger segments to the units in LevelLoader. The getters
 * fall back to fixed values when there is no level definition.
 */
package game;

public final class LevelLoader2 {
    private static Stats defaultKindThresholds;

    private static Triplet defaultEventTiming;

    private static Rect defaultDepthChances;

    private static IntTable defaultCurve;

    private static SpawnInfo levelDef;

    private static Triple levelGroup;

    static Stats kindThresholds;

    static Triplet eventTiming;

    static Rect depthChances;

    static IntTable curve;

    static int eventTimer;

    static int eventCount;

    static int elapsed;

    /**
     * Grows through addPending and is cleared along with the other counters.
     */
    private static int pendingDelta;

    static int streakCount;

    static int gapTotal;

    static int chainCount;

    static int longestChain;

    static int longestStreak;

    static int speedUpTimer;

    static int speedBonus;

    /**
     * Kind 2 is true on the first active actor in that state, kind 0 needs at least two, and any
     * other kind always gives false.
     */
    public static boolean hasActiveKind(int kind) {
        int cnt = 0;
        Actor[] actors = LevelLoader.paths;
        for (int k = 0; k < actors.length; k++) {
            if (actors[k].isActive() && actors[k].state == kind) {
                if (kind == 2) return true;
                if (kind == 0 && ++cnt >= 2) return true;
            }
        }
        return false;
    }

    public static void loadLevel(int level) {
        levelDef = GameWorld.levelDefs[level];
        // The defaults are built once and then shared by every level whose index is -1, so
        // changing a selected table in place also changes it for later levels that use the
        // default.
        if (defaultKindThresholds == null) {
            (defaultKindThresholds = new Stats()).primary = 880;
            defaultKindThresholds.secondary = 737;
            defaultKindThresholds.tertiary = 491;
            defaultKindThresholds.quaternary = 368;
            defaultKindThresholds.quinary = 245;
            defaultKindThresholds.senary = 122;

            defaultKindThresholds.septenary = 0;

            (defaultEventTiming = new Triplet()).first = 5000;
            defaultEventTiming.second = 15000;
            defaultEventTiming.third = 512;

            (defaultDepthChances = new Rect()).depth0Chance = 10;
            defaultDepthChances.depth1Chance = 40;
            defaultDepthChances.depth2Chance = 163;
            defaultDepthChances.depth3Chance = 327;
            defaultDepthChances.depth4Chance = 655;
            defaultDepthChances.deeperChance = 1024;

            (defaultCurve = new IntTable()).table[0] = 512;
            defaultCurve.table[1] = 0;
            defaultCurve.table[2] = 716;
            defaultCurve.table[3] = 512;
            defaultCurve.table[4] = 819;
            defaultCurve.table[5] = 716;
            defaultCurve.table[6] = 921;
            defaultCurve.table[7] = 1024;
            defaultCurve.table[8] = 0;
            defaultCurve.table[9] = 0;
            defaultCurve.table[10] = 0;
            defaultCurve.table[11] = 0;
            defaultCurve.table[12] = 0;
            defaultCurve.table[13] = 0;
            defaultCurve.table[14] = 0;
            defaultCurve.table[15] = 0;
        }

        // With no definition every table is a default and there is no group, so spawnGroup then
        // places nothing.
        if (levelDef != null) {
            levelGroup = GameWorld.ranges[levelDef.rangeIndex];

            if (levelDef.kindThresholdIndex == -1) {
                kindThresholds = defaultKindThresholds;
            } else {
                kindThresholds = GameWorld.kindThresholds[levelDef.kindThresholdIndex];
            }

            if (levelDef.eventTimingIndex == -1) {
                eventTiming = defaultEventTiming;
            } else {
                eventTiming = GameWorld.eventTimings[levelDef.eventTimingIndex];
            }

            if (levelDef.depthChanceIndex == -1) {
                depthChances = defaultDepthChances;
            } else {
                depthChances = GameWorld.depthChances[levelDef.depthChanceIndex];
            }

            if (levelDef.curveIndex == -1) {
                curve = defaultCurve;
            } else {
                curve = GameWorld.curves[levelDef.curveIndex];
            }
        } else {
            levelGroup = null;
            kindThresholds = defaultKindThresholds;
            eventTiming = defaultEventTiming;
            depthChances = defaultDepthChances;
            curve = defaultCurve;
        }

        // Must come after eventTiming is chosen, because the delay is drawn between its first and
        // second values (5000 and 15000 with the defaults).
        eventTimer = randomEventDelay();
        resetCounters();
    }

    private static void resetCounters() {
        elapsed = 0;
        pendingDelta = 0;

        streakCount = 0;
        gapTotal = 0;
        chainCount = 0;
        longestChain = 0;

        longestStreak = 0;
        speedUpTimer = 0;
        speedBonus = 0;

        eventCount = 0;
    }

    /**
     * Counters are reset even when there is nothing to place. The group's first value gives how
     * many segments to place, taken from GameWorld.triggers starting at its second value. They go
     * to the units in order, skipping units of type 31, and placing stops once the fifth unit is
     * passed even if segments remain. Example: first 2, second 4 and unit 0 of type 31 put trigger
     * 4 on unit 1 and trigger 5 on unit 2.
     */
    public static void spawnGroup() {
        resetCounters();

        // A negative start index means the group has no segments.
        if (levelGroup == null || levelGroup.second < 0) {
            return;
        }

        // assign each segment of the group to the next unit whose type is not 31
        for (int idx = 0, s = 0; s < levelGroup.first; ) {
            Segment seg = GameWorld.triggers[levelGroup.second + s];

            GameState unit;

            for (; (unit = LevelLoader.units[idx]).type == 31; ) {
                if (++idx >= 5) {
                    return;
                }
            }

            TrackMotion.setSegment(seg, unit);

            if (++idx >= 5) {
                return;
            }

            s++;
        }
    }

    /**
     * Without a definition the defaults are motion step 1024, target score 1000 and time limit
     * TrackConstants.trackLimit.
     */
    static int getMotionStep() {
        if (levelDef != null) {
            return levelDef.motionStep;
        }

        return 1024;
    }

    static int getTargetScore() {
        if (levelDef != null) {
            return levelDef.targetScore;
        }

        return 1000;
    }

    public static int getTimeLimit() {
        if (levelDef != null) {
            return levelDef.timeLimit;
        }

        return TrackConstants.trackLimit;
    }

    public static void addPending(int val) {
        pendingDelta += val;
    }

    /**
     * Returns 0 while no timing table has been chosen, which is the case before the first
     * loadLevel.
     */
    static int randomEventDelay() {
        int offset = 0;

        if (eventTiming != null) {
            offset = Utils.randomInt(eventTiming.first, eventTiming.second);
        }

        return offset;
    }

    static void countEvent() {
        eventCount++;
    }
}
