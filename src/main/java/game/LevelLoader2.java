package game;

public final class LevelLoader2 {
    private static Stats defaultMotion;

    private static Triplet defaultJump;

    private static Rect defaultSpring;

    private static IntTable defaultCurve;

    private static SpawnInfo levelDef;

    private static Triple levelGroup;

    static Stats motion;

    static Triplet jump;

    static Rect spring;

    static IntTable curve;

    static int initialValue;

    static int eventCount;

    static int elapsed;

    private static int pendingDelta;

    static int bonusCount;

    static int lives;

    static int combo;

    static int kills;

    static int shots;

    static int hits;

    static int misses;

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
        levelDef = GameWorld.objects[level];
        if (defaultMotion == null) {
            (defaultMotion = new Stats()).primary = 880;
            defaultMotion.secondary = 737;
            defaultMotion.tertiary = 491;
            defaultMotion.quaternary = 368;
            defaultMotion.quinary = 245;
            defaultMotion.senary = 122;

            defaultMotion.septenary = 0;

            (defaultJump = new Triplet()).first = 5000;
            defaultJump.second = 15000;
            defaultJump.third = 512;

            (defaultSpring = new Rect()).depth0Chance = 10;
            defaultSpring.depth1Chance = 40;
            defaultSpring.depth2Chance = 163;
            defaultSpring.depth3Chance = 327;
            defaultSpring.depth4Chance = 655;
            defaultSpring.deeperChance = 1024;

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

        if (levelDef != null) {
            levelGroup = GameWorld.ranges[levelDef.rangeIndex];

            if (levelDef.motionIndex == -1) {
                motion = defaultMotion;
            } else {
                motion = GameWorld.actors[levelDef.motionIndex];
            }

            if (levelDef.jumpIndex == -1) {
                jump = defaultJump;
            } else {
                jump = GameWorld.links[levelDef.jumpIndex];
            }

            if (levelDef.springIndex == -1) {
                spring = defaultSpring;
            } else {
                spring = GameWorld.zones[levelDef.springIndex];
            }

            if (levelDef.curveIndex == -1) {
                curve = defaultCurve;
            } else {
                curve = GameWorld.palettes[levelDef.curveIndex];
            }
        } else {
            levelGroup = null;
            motion = defaultMotion;
            jump = defaultJump;
            spring = defaultSpring;
            curve = defaultCurve;
        }

        initialValue = randomOffset();
        resetCounters();
    }

    private static void resetCounters() {
        elapsed = 0;
        pendingDelta = 0;

        bonusCount = 0;
        lives = 0;
        combo = 0;
        kills = 0;

        shots = 0;
        hits = 0;
        misses = 0;

        eventCount = 0;
    }

    public static void spawnGroup() {
        resetCounters();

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

    static int getMotionStep() {
        if (levelDef != null) {
            return levelDef.motionStep;
        }

        return 1024;
    }

    static int getMaxSpeed() {
        if (levelDef != null) {
            return levelDef.maxSpeed;
        }

        return 1000;
    }

    public static int getBackground() {
        if (levelDef != null) {
            return levelDef.background;
        }

        return TrackConstants.trackLimit;
    }

    public static void addPending(int val) {
        pendingDelta += val;
    }

    static int randomOffset() {
        int offset = 0;

        if (jump != null) {
            offset = Utils.randomInt(jump.first, jump.second);
        }

        return offset;
    }

    static void countEvent() {
        eventCount++;
    }
}
