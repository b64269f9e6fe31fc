/*
 * Keeps one shared, static game world: fixed pools of animations, bodies, particles, emitters and
 * cannons; the per-map tables read from a level binary; and the round and timer counters.
 * loadWorld must run first, because it builds the pools on its first call (while flyingRing is
 * null), reads the map when the resource id changes and rebuilds the level. update then moves
 * every ring, unit, path, cannon and emitter once per frame, sweeps each flying body against
 * walls, unit bodies, sessions and paths, and counts down the timers. render draws a cached
 * background built once per map, then the moving parts on top. Bodies move between the sleep,
 * flying and exploding rings through their route links, and particles move between the free list
 * and the emitter lists through their Node2 links.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so callers share one world; pools are allocated once and reused on every
 * later map or level load.
 */
final class GameWorld {

    // -- static lists, pools, and scratch state --
    private static ObjectPool[] emitters;            // particle emitters
    /**
     * Holds 5 << 2 = 20 nodes, and each node's Slot carries index equal to its array position, so
     * an index from allocParticle can be passed straight to getParticle.
     */
    private static Node2[] particleNodes;       // pre-allocated particle list nodes
    /**
     * allocParticle takes nodes from the prev side of this ring, while linkParticle and
     * freeParticles put nodes in on the next side.
     */
    private static Node2 particleList;          // head sentinel of the free particle list
    /**
     * Holds 40 animations whose tag equals their array index; allocSlot claims one by its playing
     * flag.
     */
    private static Animation[] slots;                      // pooled animations
    /**
     * Holds 90 links, each owning one Actor2 whose route field points back at the link, so code
     * holding either the body or the link can reach the other.
     */
    private static Link[] bodyLinks;                 // pre-allocated body links
    /**
     * update moves and renders this ring and updates its states, but only flyingRing is swept for
     * collisions.
     */
    private static Link explodingRing;               // sentinel of the first body ring
    /**
     * flyingRing also marks one-time setup: loadWorld allocates every pool only while this field
     * is still null.
     */
    private static Link flyingRing;                  // sentinel of the second body ring
    /**
     * Unused bodies wait here; clearLists parks all 90 in it, and takeSleepingBody hands them out
     * from the front.
     */
    private static Link sleepList;                   // head sentinel of the sleep ring
    /**
     * Four cannons, claimed through limiter.active; in update an active cannon with a positive
     * limiter.velX tests unit bodies within that radius of limiter.x and limiter.y.
     */
    private static Throttle[] cannons;
    /**
     * Six slots, one per type 0 to 5; countHit and countMiss send any other type only to the
     * totals, and render sets all of these back to zero on each call.
     */
    private static int[] hitCounts, missCounts;        // per-type tallies
    private static int totalHits, totalMisses;       // overall tallies

    // round loop state
    private static int tickCount;
    /**
     * Set by startTimers and cleared by resetTimers; while true, update watches unit cooldowns and
     * counts pauseTimer down.
     */
    private static boolean timerActive;
    /**
     * Set by spawnEmitter and cleared by endRound; while true, update counts bonusTimer and score
     * down.
     */
    private static boolean roundActive;
    /**
     * Counts tickRound calls in the current round; tickRound takes one back when it holds the
     * round for the bonus timer.
     */
    private static int roundTimer;
    /**
     * Holds the value of totalHits at the moment spawnEmitter started the round; zero makes the
     * next tickRound end the round.
     */
    private static int targetScore;
    /**
     * Starts at 3000 in spawnEmitter and drops by tick.elapsed in update; once it is zero or
     * below, update ends the round.
     */
    private static int bonusTimer;
    /**
     * Rises by 100 on each tickRound and drops by tick.elapsed in update while it is positive, so
     * it can end slightly below zero.
     */
    private static int score;
    /**
     * Set to 7500 by startTimers; update ends the timer phase when this reaches zero or below
     * before every unit is idle.
     */
    private static int pauseTimer;

    // -- per-map data model: arrays loaded from the level binary --
    private static int sceneIndex = 0, levelDefIndex = 0, pathIndex = 0, rangeIndex = 0, triggerIndex = 0,
            wallIndex = 0, sampleIndex = 0, kindThresholdIndex = 0, eventTimingIndex = 0, depthChanceIndex = 0, curveIndex = 0,
            checkpointIndex = 0;
    /**
     * Scene records are counted and allocated, but their two ints are read and dropped.
     */
    private static Placeholder[] scenes;
    /**
     * Indexed by Phase.levelIndex; the pathIndex of the chosen entry selects the paths entry whose
     * x and y pick the level, grid and frame resources.
     */
    public static SpawnInfo[] levelDefs;
    /**
     * x is the base for the level and grid resource ids, and y minus one is the frame set passed
     * to TileMap.loadFrames.
     */
    private static Coords[] paths;
    /**
     * first is the length of the inclusive range second..third; for example second 3 and third 7
     * give first 7 - 3 + 1 = 5.
     */
    public static Triple[] ranges;
    /**
     * width holds the checkpoint count at the moment the trigger was read when end is positive,
     * and -1 otherwise.
     */
    public static Segment[] triggers;
    public static PackedRecord[] walls;
    public static RawImage[] samples;
    public static Stats[] kindThresholds;
    public static Triplet[] eventTimings;
    public static Rect[] depthChances;
    public static IntTable[] curves;
    /**
     * Sized to a fixed 40 rather than from the header, and checkpoint records do not take part in
     * the loop test that ends the read.
     */
    public static Bounds[] checkpoints;
    /**
     * Example: if a trigger with a positive end is read after three checkpoints, mapOffset becomes
     * 3, and a later checkpoint whose link reads 2 stores 5.
     */
    private static int mapOffset;   // checkpoint index added to checkpoint links while reading

    // -- resource id of the loaded map --
    private static int loadedId = -1;
    // reusable sweep scratch points to avoid per-frame allocation
    private static Point scratchA = new Point();
    private static Point scratchB = new Point();
    private static final Point scratchC = new Point();
    private static final Point scratchD = new Point();
    private static final Point scratchE = new Point();
    private static final Point scratchF = new Point();
    private static final Point scratchG = new Point();
    private static final Point scratchH = new Point();
    private static final Point scratchI = new Point();
    private static final Point scratchJ = new Point();

    static {
        new Point();
    }

    /**
     * There is no bounds check; valid ids are the 0 to 39 returned by allocSlot.
     */
    public static Animation getSlot(int id) {
        return slots[id];
    }

    /**
     * Scans from index 0 and claims the first animation whose playing flag is false, so low
     * indexes are reused first; -1 means all 40 are playing, and a slot becomes claimable again
     * once its flag is false.
     */
    public static int allocSlot() {
        for (int i = 0; i < 40; i++) {
            if (slots[i].playing == false) {
                slots[i].playing = true;
                return i;
            }
        }
        return -1;
    }

    public static ObjectPool getEmitter(int id) {
        return emitters[id];
    }

    /**
     * Expects an index from allocParticle, 0 to 19.
     */
    public static Slot getParticle(int id) {
        return particleNodes[id].item;
    }

    public static Throttle getCannon(int id) {
        return cannons[id];
    }

    /**
     * Expects a poolIndex from takeSleepingBody, 0 to 89.
     */
    public static Actor2 getBody(int id) {
        return bodyLinks[id].entry;
    }

    /**
     * tickCount is set back to zero by loadWorld and resetWorld and grows only through
     * advanceTick.
     */
    public static int getTickCount() {
        return tickCount;
    }

    public static void advanceTick() {
        tickCount++;
    }

    public static void resetTick() {
        tickCount = 0;
    }

    public static boolean isRoundActive() {
        return roundActive;
    }

    public static int getScore() {
        return score;
    }

    // loadWorld builds the pools once, reads the map binary when the map id
    // changed, and then sets up the current level.
    public static void loadWorld() {
        // ── one-time init ──────────────────────────────────────
        if (flyingRing == null) {
            // Four rows of eight unit values; rows 0 and 3 hold -1 in column 0, rows 1 and 2 keep
            // columns 0 to 2 as plain ints, and the remaining entries go through
            // FixedMath.toFixed.
            UnitStats.table = new int[4][8];
            final int k1 = 12, k2 = 2750, k3 = 200, k4 = 2000, k5 = 950, k6 = 225, k7 = 0;
            UnitStats.table[0][0] = -1;
            UnitStats.table[0][1] = FixedMath.toFixed(k1);
            UnitStats.table[0][2] = FixedMath.toFixed(k2);
            UnitStats.table[0][3] = FixedMath.toFixed(k3);
            UnitStats.table[0][4] = FixedMath.toFixed(k4);
            UnitStats.table[0][5] = FixedMath.toFixed(k5);
            UnitStats.table[0][6] = FixedMath.toFixed(k6);
            UnitStats.table[0][7] = FixedMath.toFixed(k7);

            final int g1 = 3500, g2 = 0, g3 = 0, g4 = 200, g5 = 2000, g6 = 950, g7 = 225, g8 = 0;
            UnitStats.table[1][0] = g1;
            UnitStats.table[1][1] = g2;
            UnitStats.table[1][2] = g3;
            UnitStats.table[1][3] = FixedMath.toFixed(g4);
            UnitStats.table[1][4] = FixedMath.toFixed(g5);
            UnitStats.table[1][5] = FixedMath.toFixed(g6);
            UnitStats.table[1][6] = FixedMath.toFixed(g7);
            UnitStats.table[1][7] = FixedMath.toFixed(g8);

            final int r1 = 3750, r2 = 12, r3 = 2750, r4 = 200, r5 = 2000, r6 = 950, r7 = 225, r8 = 0;
            UnitStats.table[2][0] = r1;
            // Row 2 stores column 1 as the fixed value of 12 shifted left once (doubled) and
            // negated, and column 2 as the negated fixed value of 2750.
            UnitStats.table[2][1] = -(FixedMath.toFixed(r2) << 1);
            UnitStats.table[2][2] = -FixedMath.toFixed(r3);
            UnitStats.table[2][3] = FixedMath.toFixed(r4);
            UnitStats.table[2][4] = FixedMath.toFixed(r5);
            UnitStats.table[2][5] = FixedMath.toFixed(r6);
            UnitStats.table[2][6] = FixedMath.toFixed(r7);
            UnitStats.table[2][7] = FixedMath.toFixed(r8);

            final int b1 = 800, b2 = 5500, b3 = 200, b4 = 2000, b5 = 950, b6 = 225, b7 = 0;
            UnitStats.table[3][0] = -1;
            UnitStats.table[3][1] = FixedMath.toFixed(b1);
            UnitStats.table[3][2] = FixedMath.toFixed(b2);
            UnitStats.table[3][3] = FixedMath.toFixed(b3);
            UnitStats.table[3][4] = FixedMath.toFixed(b4);
            UnitStats.table[3][5] = FixedMath.toFixed(b5);
            UnitStats.table[3][6] = FixedMath.toFixed(b6);
            UnitStats.table[3][7] = FixedMath.toFixed(b7);

            // 4 << 2 gives 16 session holders; the tag loop in update only reads the first
            // SessionList.counter of them.
            SessionList.entries = new SessionHolder[4 << 2];
            // Every holder is created up front, so the tag loop in update can read any entry below
            // SessionList.counter without a null test.
            for (int i = 0; i < SessionList.entries.length; i++) {
                SessionList.entries[i] = new SessionHolder();
            }

            // These round fields are cleared here only on the first call; later loads clear them
            // through resetTimers and endRound.
            tickCount = 0;
            timerActive = false;
            roundActive = false;
            roundTimer = 0;
            targetScore = 0;
            bonusTimer = 0;
            score = 0;
            // The three ring sentinels and the particle sentinel are only created here; clearLists
            // and freeParticles make them empty self-linked rings on every load.
            explodingRing = new Link();
            flyingRing = new Link();
            sleepList = new Link();
            particleList = new Node2();
            emitters = new ObjectPool[8];
            particleNodes = new Node2[5 << 2];
            slots = new Animation[40];
            // 18 * 5 gives 90 pooled bodies; each body's poolIndex field holds its own index, which
            // takeSleepingBody returns and getBody accepts.
            bodyLinks = new Link[18 * 5];
            cannons = new Throttle[4];
            // Six entries, matching the 0 to 5 range that countHit and countMiss accept.
            hitCounts = new int[6];
            missCounts = new int[6];
            // 8 * 4 gives 32 entry slots, and render walks all of them each frame.
            EntryPool.entries = new EntrySlot[8 * 4];
            for (int i = 0; i < EntryPool.entries.length; i++) {
                EntryPool.entries[i] = new EntrySlot();
            }
            for (int i = 0; i < emitters.length; i++) {
                emitters[i] = new ObjectPool();
            }
            for (int i = 0; i < slots.length; i++) {
                slots[i] = new Animation();
                slots[i].tag = i;
            }
            // Each body and its link point at each other, so parkBody and addToFlyingRing can move
            // a body by its route link, and getBody can find it by poolIndex.
            for (int i = 0; i < bodyLinks.length; i++) {
                Actor2 body = new Actor2();
                Link entry = new Link();
                entry.entry = body;
                body.route = entry;
                body.poolIndex = i;
                bodyLinks[i] = entry;
            }
            // Particles are wired the same way: node.item reaches the Slot, slot.link reaches the
            // node, and slot.index is the id used by getParticle.
            for (int i = 0; i < particleNodes.length; i++) {
                Slot slot = new Slot();
                Node2 node = new Node2();
                node.item = slot;
                slot.link = node;
                slot.index = i;
                particleNodes[i] = node;
            }
            for (int i = 0; i < cannons.length; i++) {
                cannons[i] = new Throttle();
            }
        }
        // Thread.yield between the heavy steps lets other threads run while a level loads.
        Thread.yield();
        // The binary is read again only when the requested map id differs from the loaded one, so
        // reloading the same map keeps its tables.
        if (loadedId != Screen.pendingCode) {
            // The id is recorded before the read, so a second call with the same code skips the
            // read whatever the outcome of the first.
            loadedId = Screen.pendingCode;
            DataInputStream in = null;
            ByteArrayInputStream bais = null;
            // mapOffset starts at zero for each map, so checkpoint links read before any trigger
            // or wall with a positive flag are stored unshifted; each table fills from its start.
            mapOffset = 0;
            sceneIndex = levelDefIndex = pathIndex = rangeIndex = triggerIndex = wallIndex = sampleIndex = 0;
            kindThresholdIndex = eventTimingIndex = depthChanceIndex = curveIndex = checkpointIndex = 0;
            try {
                byte[] data = ResourceLoader.readResource(loadedId);
                bais = new ByteArrayInputStream(data);
                in = new DataInputStream(bais);
                // two header ints are skipped, then one record count per table
                in.readInt();
                in.readInt();
                // The eleven counts must come in this table order; each one sizes its table, and
                // readRecord fills the tables in any order after that.
                scenes = new Placeholder[in.readInt()];
                levelDefs = new SpawnInfo[in.readInt()];
                paths = new Coords[in.readInt()];
                ranges = new Triple[in.readInt()];
                triggers = new Segment[in.readInt()];
                walls = new PackedRecord[in.readInt()];
                samples = new RawImage[in.readInt()];
                kindThresholds = new Stats[in.readInt()];
                eventTimings = new Triplet[in.readInt()];
                depthChances = new Rect[in.readInt()];
                curves = new IntTable[in.readInt()];
                checkpoints = new Bounds[40];
                // The non-short-circuit | checks every counter, and the loop runs until every
                // table has reached its header count; for example, counts of 1 scene and 2 paths
                // end the loop only after three matching records.
                while (sceneIndex < scenes.length | levelDefIndex < levelDefs.length | pathIndex < paths.length
                        | rangeIndex < ranges.length | triggerIndex < triggers.length | wallIndex < walls.length
                        | sampleIndex < samples.length
                        | kindThresholdIndex < kindThresholds.length | eventTimingIndex < eventTimings.length | depthChanceIndex < depthChances.length
                        | curveIndex < curves.length) {
                    readRecord(in);
                }
            } catch (IOException ex) {
                // Read errors are only printed; the code after the block still indexes paths and
                // levelDefs, so a failed load surfaces later as a null or index failure.
                System.out.println(ex);
            } finally {
                // Both streams are closed in finally, so they are closed after a read error too.
                TimeFormat.closeQuietly(in);
                TimeFormat.closeQuietly(bais);
            }
        }
        Thread.yield();
        // With the map tables ready, the per-level state is rebuilt from scratch: loader,
        // scoreboard, entities, body rings and particles.
        LevelLoader.reset();

        ScoreBoard.resetState();
        EntityList.clearEntities();
        // Resets the three rings and parks all 90 bodies in the sleep ring, so no body from the
        // previous level stays in the flying or exploding ring.
        clearLists();
        Thread.yield();

        // Returns all 20 particles to the free list and empties every emitter list.
        freeParticles();
        EntityList.queueAtBack(-1);
        LevelLoader2.loadLevel(0);
        // resetTimers and endRound together clear the emitters tagged 1 and 0 and zero the timer
        // and round fields.
        resetTimers();
        endRound();
        Thread.yield();
        // Dropping the cached image makes the next render build it again from the new map's tiles,
        // walls and units.
        GameAssets.splashImage = null;

        // resource ids of the level data and of the tile grid for the current map
        int path = paths[levelDefs[Phase.levelIndex].pathIndex].x;
        // One map code uses its own bases; for example, with that code and path 3, levelRsc is 3 +
        // 50331926 - 1 = 50331928, and for any other code it is 3 + 50331993 = 50331996.
        int levelRsc = Screen.pendingCode == 50331957 ? path + 50331926 - 1 : path + 50331993;
        int gridRsc = Screen.pendingCode == 50331957 ? path + 50332124 - 1 : path + 50331963;
        // Screen.mode % 3 gives 0 to 2 for a non-negative mode; for example, mode 3 uses 0.
        TileMap.loadFrames(paths[levelDefs[Phase.levelIndex].pathIndex].y - 1, Screen.mode % 3);
        TileMap.loadGrid(gridRsc);
        Thread.yield();
        LevelLoader.load(levelRsc);
        LevelLoader.updatePaths();
        Camera2.reset();
        Camera2.resetCursor();
        tickCount = 0;
        Thread.yield();
        // resetWorld then sets the round state, score target and bonus time for this level before
        // GameFlow goes back to state 0.
        resetWorld();
        GameFlow.state = 0;
        GameFlow.enterState();
        LevelLoader2.loadLevel(Phase.levelIndex);
        LevelLoader2.spawnGroup();
        Thread.yield();
    }

    // resetWorld resets the round state of the current map.
    public static void resetWorld() {
        resetTimers();
        endRound();
        LevelLoader2.spawnGroup();
        tickCount = 0;
        // The current score is saved before it is cleared below.
        ScoreBoard.saveScore();
        // In mode 3 the score is cleared before the target is set; every mode then clears the
        // score and elapsed time again after this branch.
        if (Screen.mode != 3) {
            ScoreBoard.setTarget(LevelLoader2.getTargetScore());
        } else {
            ScoreBoard.resetScore();
            ScoreBoard.setTarget(LevelLoader2.getTargetScore());
        }
        ScoreBoard.resetScore();
        ScoreBoard.resetElapsed();
        StageController.setStage(0);
        EntityList.clearEntities();
        ScoreBoard.setBonus(LevelLoader2.getTimeLimit());
        // The target is shown only when no active unit of a type other than 31 exists.
        if (countActiveUnits() == 0) {
            ScoreBoard.setShowTarget(true);
        } else {
            ScoreBoard.setShowTarget(false);
        }
        // Bodies still in the flying or exploding ring and the links held by the five units are
        // released before the entry pool is freed.
        releaseAll();
        EntryPool.freeAll();
    }

    /**
     * Claims the first of four cannons whose limiter is not active; -1 means all four are taken.
     */
    public static int allocCannon() {
        // Like allocEmitter and allocSlot, this returns the lowest free index.
        for (int i = 0; i < 4; i++) {
            if (!(cannons[i].limiter.active)) {
                cannons[i].limiter.active = true;
                return i;
            }
        }
        return -1;
    }

    /**
     * Claims the first of eight emitters whose state is inactive and marks it active; -1 means all
     * eight are busy, and the caller then sets the emitter's tag and list.
     */
    public static int allocEmitter() {
        for (int i = 0; i < 8; i++) {
            if (!(emitters[i].state.active)) {
                emitters[i].state.active = true;
                return i;
            }
        }
        return -1;
    }

    public static int takeSleepingBody() {
        // take the first body parked in the sleep ring; otherwise unlink
        // every hidden body that is still linked into a ring
        if (sleepList.next != null && sleepList.next != sleepList) {
            Link link = sleepList.next;
            LinkUtil.unlink(link);
            // poolIndex holds the body's pool index, so the caller can look the body up again with
            // getBody.
            return link.entry.poolIndex;
        }
        // The sweep unlinks hidden bodies that still have both neighbours, and this call returns
        // -1 even after the sweep.
        for (int i = 0; i < bodyLinks.length; i++) {
            if (!(bodyLinks[i].entry.visible) && bodyLinks[i].next != null && bodyLinks[i].prev != null) {
                LinkUtil.unlink(bodyLinks[i]);
            }
        }
        return -1;
    }

    /**
     * The node on the prev side of the sentinel is handed out; prev equal to the sentinel means
     * the free list is empty and -1 is returned.
     */
    public static int allocParticle() {
        if (particleList.prev != particleList) {
            Node2 particle = particleList.prev;
            LinkUtil.unlinkNode(particle);
            return particle.item.index;
        }
        return -1;
    }

    /**
     * This method and parkBody both put the link into the sleep ring, just before its sentinel.
     */
    public static void parkLink(final Link link) {
        LinkUtil.insertBefore(sleepList, link);
    }

    public static void parkBody(final Actor2 body) {
        LinkUtil.insertBefore(sleepList, body.route);
    }

    /**
     * Freed particles go in on the next side while allocParticle takes from the prev side, so a
     * returned particle is handed out again only after the ones already waiting.
     */
    public static void linkParticle(Slot particle) {
        // insert the particle's node right after the free-list sentinel
        particle.link.prev = particleList;
        particle.link.next = particleList.next;
        // The null checks leave a neighbour untouched when its pointer was never set.
        if (particle.link.prev != null) {
            particle.link.prev.next = particle.link;
        }
        if (particle.link.next != null) {
            particle.link.next.prev = particle.link;
        }
    }

    /**
     * This puts the body into flyingRing, the ring update sweeps for wall and unit collisions.
     */
    public static void addToFlyingRing(final Actor2 body) {
        LinkUtil.insertBefore(flyingRing, body.route);
    }

    /**
     * This puts the body into the ring headed by explodingRing.
     */
    public static void addToExplodingRing(final Actor2 body) {
        LinkUtil.insertBefore(explodingRing, body.route);
    }

    /**
     * Types 0 to 5 add to their own tally and to totalHits; any other type counts as a miss
     * instead, so countHit(7) only raises totalMisses.
     */
    public static void countHit(final int type) {
        if (type >= 0 && type < 6) {
            hitCounts[type]++;
            totalHits++;
        } else {
            totalMisses++;
        }
    }

    /**
     * totalMisses rises for every call; the per-type tally rises only for types 0 to 5.
     */
    public static void countMiss(final int type) {
        if (type >= 0 && type < 6) {
            missCounts[type]++;
        }
        totalMisses++;
    }

    /**
     * No bounds check; type must be 0 to 5.
     */
    public static int getHitCount(int type) {
        return hitCounts[type];
    }

    public static int getMissCount(int type) {
        return missCounts[type];
    }

    public static int getTotalHits() {
        return totalHits;
    }

    public static int getTotalMisses() {
        return totalMisses;
    }

    /**
     * Must run before bodies are used on a new level, because it decides which ring every body
     * starts in.
     */
    private static void clearLists() {
        // exploding / flying / sleep rings: sentinel with self-pointers (empty ring)
        LinkUtil.initSelf(explodingRing);
        LinkUtil.initSelf(flyingRing);
        LinkUtil.initSelf(sleepList);
        // all pooled bodies start hidden and parked in the sleep ring
        for (int i = 0; i < bodyLinks.length; i++) {
            bodyLinks[i].entry.visible = false;
            // Each link is detached on its own before parking, because the rings it belonged to
            // were just reset above.
            LinkUtil.unlinkSelf(bodyLinks[i]);
            LinkUtil.insertAfter(sleepList, bodyLinks[i]);
        }
    }

    private static void freeParticles() {
        // particle list sentinel: self-referencing (empty ring)
        LinkUtil.initSelfNode(particleList);
        // emitter list sentinels: self-referencing (empty)
        for (int i = 0; i < emitters.length; i++) {
            LinkUtil.initSelfNode(emitters[i].sentinel);
        }
        // all 20 particles in pool: inactive, parked in free list
        for (int i = 0; i < particleNodes.length; i++) {
            particleNodes[i].item.motion.active = false;
            LinkUtil.unlinkSelfNode(particleNodes[i]);
            LinkUtil.insertAfterNode(particleList, particleNodes[i]);
        }
        // Logs the free list after the reset.
        TimeFormat.printList("free particles", particleList);
    }

    // readRecord parses a single tagged record at the current stream
    // position: an int id followed by a per-structure payload. Each case
    // fills the next slot of its table and advances that table's counter.
    private static void readRecord(DataInputStream in) throws IOException {
        // The id picks the table; an unknown id throws IOException, which ends the read loop in
        // loadWorld through its catch.
        final int id = in.readInt();
        switch (id) {
            // Scene records carry two ints, and neither is kept.
            case 0xb4: {
                scenes[sceneIndex] = new Placeholder();
                in.readInt();
                in.readInt();
                sceneIndex++;
                break;
            }
            // Nine ints in fixed order; pathIndex is used by loadWorld as an index into paths.
            case 0x6e: {
                levelDefs[levelDefIndex] = new SpawnInfo();
                levelDefs[levelDefIndex].pathIndex = in.readInt();
                levelDefs[levelDefIndex].rangeIndex = in.readInt();
                levelDefs[levelDefIndex].kindThresholdIndex = in.readInt();
                levelDefs[levelDefIndex].eventTimingIndex = in.readInt();
                levelDefs[levelDefIndex].depthChanceIndex = in.readInt();
                levelDefs[levelDefIndex].curveIndex = in.readInt();
                levelDefs[levelDefIndex].motionStep = in.readInt();
                levelDefs[levelDefIndex].targetScore = in.readInt();
                levelDefs[levelDefIndex].timeLimit = in.readInt();
                levelDefIndex++;
                break;
            }
            case 0x78: {
                paths[pathIndex] = new Coords();
                paths[pathIndex].x = in.readInt();
                paths[pathIndex].y = in.readInt();
                // two trailing ints are not stored
                in.readInt();
                in.readInt();
                pathIndex++;
                break;
            }
            // Only the bounds are read; first is derived from them.
            case 0x82: {
                ranges[rangeIndex] = new Triple();
                ranges[rangeIndex].second = in.readInt();
                ranges[rangeIndex].third = in.readInt();
                ranges[rangeIndex].first = ranges[rangeIndex].third - ranges[rangeIndex].second + 1;
                rangeIndex++;
                break;
            }
            // Example: with four checkpoints already read and end 1, width and mapOffset both
            // become 4; with end 0, width is -1 and mapOffset keeps its value.
            case 0x8c: {
                triggers[triggerIndex] = new Segment();
                triggers[triggerIndex].start = in.readInt();
                triggers[triggerIndex].end = in.readInt();
                if (triggers[triggerIndex].end > 0) {
                    triggers[triggerIndex].width = checkpointIndex;
                    mapOffset = triggers[triggerIndex].width;
                } else {
                    triggers[triggerIndex].width = -1;
                }
                triggerIndex++;
                break;
            }
            case 0x96: {
                walls[wallIndex] = new PackedRecord();
                walls[wallIndex].count = in.readInt();
                // keep only positive bytes, stored minus one
                final byte[] dest = new byte[6];
                int ofs = 0;
                for (int i = 0; i < dest.length; i++) {
                    byte b;
                    if ((b = in.readByte()) > 0) {
                        dest[ofs] = (byte) (b - 1);
                        ofs++;
                    }
                }
                walls[wallIndex].data = new byte[ofs];
                System.arraycopy(dest, 0, walls[wallIndex].data, 0, ofs);
                // Two more bytes follow the six flag bytes and are not stored.
                in.readByte();
                in.readByte();
                walls[wallIndex].position = in.readInt();
                walls[wallIndex].start = in.readInt();
                walls[wallIndex].end = in.readInt();
                walls[wallIndex].stride = in.readInt();
                walls[wallIndex].flags = in.readInt();
                // A positive flags value moves mapOffset to the current checkpoint count, just as
                // a trigger with a positive end does.
                if (walls[wallIndex].flags > 0) {
                    walls[wallIndex].checksum = checkpointIndex;
                    mapOffset = walls[wallIndex].checksum;
                } else {
                    walls[wallIndex].checksum = -1;
                }
                wallIndex++;
                break;
            }
            // The leading int is dropped; trigger, threshold, link and recordIndex follow.
            case 0xa0: {
                checkpoints[checkpointIndex] = new Bounds();
                in.readInt();
                checkpoints[checkpointIndex].trigger = in.readInt();
                checkpoints[checkpointIndex].threshold = in.readInt();
                // link to another checkpoint, relative to the current offset
                int v = in.readInt();
                // -1 is kept as-is, and any other value is shifted by the current mapOffset; for
                // example, 2 with mapOffset 3 becomes 5.
                if (v != -1) {
                    v += mapOffset;
                }
                checkpoints[checkpointIndex].link = v;
                checkpoints[checkpointIndex].recordIndex = in.readInt();

                checkpointIndex++;
                break;
            }
            case 0xaa:
            case 0xab:
            case 0xac: {
                samples[sampleIndex] = new RawImage();
                // originX first holds the record id itself.
                samples[sampleIndex].originX = id;
                samples[sampleIndex].originY = in.readInt();
                samples[sampleIndex].width = in.readInt();
                samples[sampleIndex].height = in.readInt();

                if (id == 0xaa) {
                    samples[sampleIndex].pixels = new byte[samples[sampleIndex].width];
                    byte b;
                    for (int i = 0; i < samples[sampleIndex].height; i++) {
                        b = in.readByte();
                        samples[sampleIndex].pixels[i] = b;
                    }
                    // payload is padded to a multiple of four bytes
                    for (int i = 0; i < (4 - (samples[sampleIndex].width % 4)) % 4; i++) {
                        in.readByte();
                    }
                } else {
                    // Each byte except -125 is counted; a non-negative byte sets originX to 0xab,
                    // and a negative byte sets it to 0xac and is stored as -b - 1, so -3 becomes
                    // 2.
                    int realCount = 0;
                    byte[] src = new byte[samples[sampleIndex].height];
                    for (int i = 0; i < src.length; i++) {
                        src[i] = in.readByte();
                        if (src[i] != -125) {
                            realCount++;
                            if (src[i] >= 0) {
                                samples[sampleIndex].originX = 0xab;
                            } else {
                                samples[sampleIndex].originX = 0xac;
                                src[i] = (byte) ((-src[i]) - 1);
                            }
                        }
                        samples[sampleIndex].pixels = new byte[realCount];
                        System.arraycopy(src, 0, samples[sampleIndex].pixels, 0, realCount);
                    }
                }
                sampleIndex++;
                break;
            }
            // Java matches cases regardless of their order, so the cases listed after default are
            // still reached.
            default: {
                throw new IOException(new StringBuffer()
                        .append("invalid structure id: ").append(id).toString());
            }
            // Ten ints are read; the first, fifth and tenth are dropped, and the other seven fill
            // the Stats fields in order.
            case 0x12c: {
                kindThresholds[kindThresholdIndex] = new Stats();
                in.readInt(); // skip
                kindThresholds[kindThresholdIndex].primary = in.readInt();
                kindThresholds[kindThresholdIndex].secondary = in.readInt();
                kindThresholds[kindThresholdIndex].tertiary = in.readInt();
                in.readInt(); // skip
                kindThresholds[kindThresholdIndex].quaternary = in.readInt();
                kindThresholds[kindThresholdIndex].quinary = in.readInt();
                kindThresholds[kindThresholdIndex].senary = in.readInt();
                kindThresholds[kindThresholdIndex].septenary = in.readInt();
                in.readInt(); // skip
                kindThresholdIndex++;
                break;
            }
            // update uses third as the chance, out of 1024, of adding an extra event.
            case 0x136: {
                eventTimings[eventTimingIndex] = new Triplet();
                eventTimings[eventTimingIndex].first = in.readInt();
                eventTimings[eventTimingIndex].second = in.readInt();
                eventTimings[eventTimingIndex].third = in.readInt();
                eventTimingIndex++;
                break;
            }
            // Six ints fill the six depth chance fields in order.
            case 0x140: {
                depthChances[depthChanceIndex] = new Rect();
                depthChances[depthChanceIndex].depth0Chance = in.readInt();
                depthChances[depthChanceIndex].depth1Chance = in.readInt();
                depthChances[depthChanceIndex].depth2Chance = in.readInt();
                depthChances[depthChanceIndex].depth3Chance = in.readInt();
                depthChances[depthChanceIndex].depth4Chance = in.readInt();
                depthChances[depthChanceIndex].deeperChance = in.readInt();
                depthChanceIndex++;
                break;
            }
            case 0x14a: {
                curves[curveIndex] = new IntTable();
                // Each curve holds 4 << 2 = 16 ints.
                curves[curveIndex].table = new int[4 << 2];
                for (int p = 0; p < curves[curveIndex].table.length; p++) {
                    curves[curveIndex].table[p] = in.readInt();
                }
                curveIndex++;
                break;
            }
        }
    }

    /**
     * All five units release their links, then every body in the flying and exploding rings is
     * discarded.
     */
    public static void releaseAll() {
        for (int i = 0; i < 5; i++) {
            TrackMotion.releaseLinks(LevelLoader.units[i]);
        }
        for (Link link = flyingRing.next; link != flyingRing; ) {
            // next is read before discard, so the walk does not depend on the link's pointers
            // after the discard.
            final Link next = link.next;
            OrbitSimulation.discard(link.entry);
            link = next;
        }
        for (Link link = explodingRing.next; link != explodingRing; ) {
            final Link next = link.next;
            OrbitSimulation.discard(link.entry);
            link = next;
        }
    }

    /**
     * Counts units that are active and not of type 31, out of the five in LevelLoader.units.
     */
    public static int countActiveUnits() {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (LevelLoader.units[i].active && LevelLoader.units[i].type != 31) {
                count++;
            }
        }
        return count;
    }

    /**
     * Uses the same filter as countActiveUnits.
     */
    public static void setActiveUnitsState(int state) {
        for (int i = 0; i < 5; i++) {
            if (LevelLoader.units[i].active && LevelLoader.units[i].type != 31) {
                TrackMotion.setState(state, LevelLoader.units[i]);
            }
        }
    }

    /**
     * Repeated calls while timerActive is true do nothing, so only one tag-1 emitter is started
     * per timer phase.
     */
    public static void startTimers() {
        if (!timerActive) {
            GameFlow.clearPendingEvent();
            timerActive = true;
            // Example: at 50 time units per frame, 7500 lasts 150 frames before update ends the
            // timer phase.
            pauseTimer = 7500;
            int emitterId = allocEmitter();
            if (emitterId != -1) {
                ObjectPool emitter = emitters[emitterId];
                // Tag 1 makes update spawn particles at the right edge of the screen.
                emitter.tag = 1;
                emitter.state.active = true;
                LinkUtil.initSelfNode(emitter.sentinel);
                emitter.elapsed = 0;
                emitter.spawnDelay = 0;
            }
        }
    }

    /**
     * Only emitters tagged 1 are cleared, so emitters started by spawnEmitter keep running.
     */
    private static void resetTimers() {
        timerActive = false;
        pauseTimer = 0;
        for (int i = 0; i < 8; i++) {
            if (emitters[i].state.active && 1 == emitters[i].tag) {
                emitters[i].clearList();
            }
        }
    }

    /**
     * The round starts only on the first call, but every call claims another tag-0 emitter while
     * any are free.
     */
    public static void spawnEmitter() {
        if (!roundActive) {
            GameFlow.clearPendingEvent();
            roundActive = true;
            roundTimer = 0;
            // The round measures hits from this point, against the totalHits value at its start.
            targetScore = totalHits;
            bonusTimer = 1000 * 3;
            score = 0;
        }
        int emitterId = allocEmitter();
        if (emitterId != -1) {
            ObjectPool emitter = emitters[emitterId];
            emitter.tag = 0;
            emitter.state.active = true;
            LinkUtil.initSelfNode(emitter.sentinel);
            emitter.elapsed = 0;
            emitter.spawnDelay = 0;
        }
    }

    /**
     * Clears only the emitters tagged 0, leaving the timer emitters to resetTimers.
     */
    private static void endRound() {
        roundActive = false;
        roundTimer = 0;
        targetScore = 0;
        bonusTimer = 0;
        score = 0;
        for (int i = 0; i < 8; i++) {
            if (emitters[i].state.active && 0 == emitters[i].tag) {
                emitters[i].clearList();
            }
        }
    }

    /**
     * Each call adds one to roundTimer and 100 to score; with targetScore zero the round ends at
     * once and true is returned.
     */
    public static boolean tickRound() {
        boolean advance = true;
        roundTimer++;
        score += 100;
        if (targetScore > 0) {
            int passTarget = FixedMath.ratio(0, FixedMath.toFixed(targetScore), FixedMath.toFixed(roundTimer));
            // Below 307 the round keeps going and true is returned.
            if (passTarget < 307) {
                return advance;
            }
            // While the bonus timer runs, the round is held: roundTimer takes back its step and
            // false is returned, although score keeps the 100 it gained.
            if (bonusTimer > 0) {
                advance = false;
                roundTimer--;
                return advance;
            }
        }
        endRound();
        return advance;
    }

    /**
     * Order matters: motion comes first, then collision tests on the new positions, then physics
     * and states, then the counters.
     */
    public static void update(Pending tick) {
        int n;
        // tick.seconds is the elapsed time divided by 1000 in fixed point; for example, an elapsed
        // of 50 gives the fixed form of 0.05.
        tick.seconds = FixedMath.fixedDivide(FixedMath.toFixed(tick.elapsed), FixedMath.toFixed(1000));

        Camera2.update(tick);

        // Both rings move before the sweep below, so each body has a fresh previous and current
        // position to test.
        OrbitSimulation.updateRing(explodingRing, tick);

        OrbitSimulation.updateRing(flyingRing, tick);

        for (n = 0; n < 5; n++) {
            if (!(LevelLoader.units[n].active)) {
                continue;
            }
            TrackMotion.advanceState(tick, LevelLoader.units[n]);
        }

        // Only active paths with a non-zero state move.
        for (n = 0; n < 16; n++) {
            if (LevelLoader.paths[n].isActive() && 0 != LevelLoader.paths[n].getState()) {
                LevelLoader.paths[n].updateMovement(tick);
            }
        }

        // tick the 4 cannon emitter slots
        for (n = 0; n < 4; n++) {
            if (!(cannons[n].limiter.active)) {
                continue;
            }
            cannons[n].step(tick);
        }

        // tick particle emitters
        for (int i = 0; i < 8; i++) {
            if (!(emitters[i].state.active)) { continue; }
            final ObjectPool emitter = emitters[i];
            switch (emitter.tag) {
                case 0: {
                    // spawn particles at random screen positions, then move them
                    // elapsed accumulates time and spawnDelay holds the next spawn delay, so a
                    // new particle appears every 10 to 40 time units.
                    emitter.elapsed += tick.elapsed;
                    if (emitter.elapsed >= emitter.spawnDelay) {
                        final Node2 sentinel = emitter.sentinel;
                        // Tag-0 particles share one horizontal speed and get a random vertical
                        // speed from 45 to 70.
                        final int vx = FixedMath.toFixed(130);
                        final int vy = FixedMath.toFixed(Utils.randomInt(45, 70));
                        final int sx = Utils.randomInt(0, Control.canvasWidth);
                        final int sy = Utils.randomInt(0, Control.canvasHeight);
                        // When the free list is empty, no particle spawns but the next delay is
                        // still drawn.
                        final int particle = allocParticle();
                        if (particle != -1) {
                            final Slot p = getParticle(particle);
                            p.motion.active = true;
                            p.image = GameAssets.mapIcon[Utils.randomInt(0, GameAssets.mapIcon.length)];
                            PointMath.setPosition(p.motion, FixedMath.toFixed(sx), FixedMath.toFixed(sy));
                            PointMath.setVelocity(p.motion, vx, vy);
                            LinkUtil.insertAfterNode(sentinel, p.link);
                        }
                        emitter.spawnDelay = Utils.randomInt(10, 40);
                        emitter.elapsed = 0;
                    }
                    // Walking from the prev side visits the oldest particles first, because new
                    // particles go in on the next side.
                    Node2 cur = emitter.sentinel.prev;
                    while (cur != null && cur != emitter.sentinel) {
                        // The walk reads cur.prev before release, so it keeps going even if
                        // release moves the node.
                        final Node2 next = cur.prev;
                        PointMath.advance(cur.item.motion, tick.seconds);
                        if (PointMath.isOffScreen(cur.item.motion)) { cur.item.release(); }
                        else { PointMath.savePosition(cur.item.motion); }
                        cur = next;
                    }
                    break;
                }
                case 1: {
                    // spawn particles at the right screen edge, then move them
                    emitter.elapsed += tick.elapsed;
                    if (emitter.elapsed >= emitter.spawnDelay) {
                        final Node2 sentinel = emitter.sentinel;
                        // Tag-1 particles start at x equal to the canvas width and use this fixed
                        // horizontal speed.
                        final int vx = 0x2D000;
                        final int vy = FixedMath.toFixed(Utils.randomInt(35, 50));
                        final int sx = Control.canvasWidth;
                        final int sy = Utils.randomInt(0, Control.canvasHeight);
                        final int particle = allocParticle();
                        if (particle != -1) {
                            final Slot p = getParticle(particle);
                            p.motion.active = true;
                            p.image = GameAssets.weaponIcons[Utils.randomInt(0, GameAssets.weaponIcons.length)];
                            PointMath.setPosition(p.motion, FixedMath.toFixed(sx), FixedMath.toFixed(sy));
                            PointMath.setVelocity(p.motion, vx, vy);
                            LinkUtil.insertAfterNode(sentinel, p.link);
                        }
                        // Tag-1 particles appear every 20 to 75 time units.
                        emitter.spawnDelay = Utils.randomInt(20, 75);
                        emitter.elapsed = 0;
                    }
                    Node2 cur = emitter.sentinel.prev;
                    while (cur != null && cur != emitter.sentinel) {
                        final Node2 next = cur.prev;
                        PointMath.advance(cur.item.motion, tick.seconds);
                        // The particle is released once its fixed x, held in motion.x, falls below
                        // zero.
                        if (FixedMath.fromFixed(cur.item.motion.x) < 0) { cur.item.release(); }
                        else { PointMath.savePosition(cur.item.motion); }
                        cur = next;
                    }
                    break;
                }
                case 3: {
                    // move existing particles only (no spawning) until the timer runs out
                    Node2 cur = emitter.sentinel.prev;
                    while (cur != null && cur != emitter.sentinel) {
                        final Node2 next = cur.prev;
                        PointMath.advance(cur.item.motion, tick.seconds);
                        if (FixedMath.fromFixed(cur.item.motion.x) < 0) { cur.item.release(); }
                        else { PointMath.savePosition(cur.item.motion); }
                        cur = next;
                    }
                    // emitter.timer counts down by the elapsed time, and the whole list is cleared
                    // once it is zero or below.
                    emitter.timer -= tick.elapsed;
                    if (emitter.timer <= 0) { emitter.clearList(); }
                    break;
                }
                default:
                    break;
            }
        }

        ScoreBoard.updateFloats(tick);

        // For each flying body, the walls are tested first; then, for a visible body, either a
        // unit body hit, a type-31 unit crossing, or session tagging followed by a path test is
        // applied.
        for (Link link = flyingRing.next; link != flyingRing; ) {
            final Link next = link.next;
            boolean hitWall = false;
            int hitT = 0;
            int bestDistance = 0;
            // Every wall of the ten that is solid is swept against the segment the body moved
            // along this frame.
            for (int w = 0; w < 5 + 5; w++) {
                if (LevelLoader.walls[w].solid) {
                    PointMath.copyPrevPosition(link.entry, scratchE);
                    PointMath.copyPosition(link.entry, scratchF);
                    if (Geometry.sweepSegment(scratchC, scratchD,
                            new Point[]{LevelLoader.walls[w].start, LevelLoader.walls[w].end}, 1, scratchE, scratchF)) {
                        // The hit nearest the previous position, by squared distance, wins; for
                        // example, hits at squared distances 400 and 100 keep the second.
                        if (hitWall) {
                            {
                                PointMath.copyPrevPosition(link.entry, scratchH);
                                FixedMath.subtractVectors(scratchG, scratchC, scratchH);
                                final int distance = FixedMath.lengthSquared(scratchG);
                                if (distance < bestDistance) {
                                    // The best hit is copied, as a later sweep writes C and D
                                    // again.
                                    scratchA.copyFrom(scratchC);
                                    scratchB.copyFrom(scratchD);
                                    bestDistance = distance;
                                }
                            }
                        } else {
                            hitWall = true;
                            scratchA.copyFrom(scratchC);
                            scratchB.copyFrom(scratchD);
                            PointMath.copyPrevPosition(link.entry, scratchH);
                            FixedMath.subtractVectors(scratchG, scratchC, scratchH);
                            bestDistance = FixedMath.lengthSquared(scratchG);
                        }
                    }
                }
            }
            if (hitWall) {
                {
                    FixedMath.clampVector(scratchB);
                    OrbitSimulation.steerTo(link.entry, scratchA, scratchB, tick);
                }
            }
            if (link.entry.visible) {
                GameState wallUnit = null;
                GameState hitUnit = null;
                int count = 0;
                int earliestHit = 0;
                Link hitLink = null;
                int u = 0;
                // The loop stops at the first inactive unit, so active units must sit at the front
                // of LevelLoader.units.
                for (u = 0; u < 5 && LevelLoader.units[u].active; u++) {
                    tick.target = LevelLoader.units[u];
                    if (tick.target.type != 31) {
                        int segCount = TrackMotion.lastSegmentIndex(tick.target);
                        hitT = Integer.MIN_VALUE;
                        Link nextBody = null;
                        // The earliest hit time over all bodies of all units wins, and on a tie
                        // the first one found is kept.
                        for (Link bodyLink = tick.target.chain.next; bodyLink != tick.target.chain; ) {
                            nextBody = bodyLink.next;
                            if (14 != bodyLink.entry.state) {
                                // Only unit bodies before the unit's last segment and not in
                                // state 14 are tested.
                                if (bodyLink.entry.segmentIndex < segCount) {
                                    boolean hit = SweepCollider.sweepIntersect(
                                            new int[]{link.entry.prevX, link.entry.prevY},
                                            new int[]{link.entry.x, link.entry.y},
                                            new int[]{bodyLink.entry.prevX, bodyLink.entry.prevY},
                                            new int[]{bodyLink.entry.x, bodyLink.entry.y},
                                            link.entry.radius, bodyLink.entry.radius, tick.elapsed);
                                    hitT = Integer.MIN_VALUE;
                                    if (hit) {
                                        hitT = SweepCollider.hitTime;
                                    }
                                    if (hitT != Integer.MIN_VALUE) {
                                        count++;
                                        if (count == 1) {
                                            hitLink = bodyLink;
                                            earliestHit = hitT;
                                            hitUnit = LevelLoader.units[u];
                                        } else {
                                            if (hitT < earliestHit) {
                                                hitLink = bodyLink;
                                                earliestHit = hitT;
                                                hitUnit = LevelLoader.units[u];
                                            }
                                        }
                                    }
                                }
                            }
                            bodyLink = nextBody;
                        }
                    } else {
                        // A type-31 unit is tested as the line from listA to listB against the
                        // body's step; when several cross, the last one is kept.
                        PointMath.copyPrevPosition(link.entry, scratchH);
                        PointMath.copyPosition(link.entry, scratchI);
                        if (Geometry.intersectSegments(scratchC, tick.target.listA, tick.target.listB, scratchH, scratchI)) {
                            wallUnit = tick.target;
                        }
                    }
                }

                // A hit on a unit body takes priority over a type-31 crossing, and sessions and
                // paths are checked only when neither happened.
                tick.target = null;
                if (hitLink != null) {
                    OrbitSimulation.applyInfluence(hitLink.entry, link.entry, hitUnit, tick, earliestHit);
                } else {
                    if (wallUnit != null) {
                        OrbitSimulation.startDrift(link.entry, wallUnit);
                    } else {
                        if (SessionList.counter != 0) {
                            for (int s = 0; s < SessionList.counter; s++) {
                                final SessionHolder session = SessionList.entries[s];
                                final Link sessionBody = session.body;
                                // Each session body tags a visible body at most once, and only
                                // when checked is 1 and a clear line from the camera exists.
                                if (!OrbitSimulation.hasTag(link.entry, sessionBody.entry.poolIndex)) {
                                    // tick.target carries the session state into hasClearLine and
                                    // is cleared after each session.
                                    tick.target = session.state;
                                    if (session.body.entry.checked == 1) {
                                        PointMath.copyPosition(link.entry, scratchI);
                                        Camera2.getPosition(scratchJ);
                                        if (OrbitSimulation.hasClearLine(session.body.entry, scratchJ, scratchI, tick)) {
                                            OrbitSimulation.addTag(link.entry, sessionBody.entry.poolIndex);
                                        }
                                    }
                                }
                                tick.target = null;
                            }
                        }
                        // visible is read again after the tagging loop, and paths are tested only
                        // if the body is still visible.
                        if (link.entry.visible) {
                            count = 0;
                            Actor hitPath = null;
                            int p = 0;
                            for (p = 0; p < 16; p++) {
                                if (LevelLoader.paths[p].isActive()) {
                                    {
                                        // Only paths in state 2 or 3 are tested, each as a still
                                        // circle: its position serves as both start and end of the
                                        // sweep.
                                        if (2 == LevelLoader.paths[p].getState() || 3 == LevelLoader.paths[p].getState()) {
                                            {
                                                boolean hit = SweepCollider.sweepIntersect(
                                                        new int[]{LevelLoader.paths[p].getPosition().x, LevelLoader.paths[p].getPosition().y},
                                                        new int[]{LevelLoader.paths[p].getPosition().x, LevelLoader.paths[p].getPosition().y},
                                                        new int[]{link.entry.prevX, link.entry.prevY},
                                                        new int[]{link.entry.x, link.entry.y},
                                                        LevelLoader.paths[p].getRadius(), link.entry.radius, tick.elapsed);
                                                hitT = Integer.MIN_VALUE;
                                                if (hit) {
                                                    hitT = SweepCollider.hitTime;
                                                }
                                            }
                                            if (hitT != Integer.MIN_VALUE) {
                                                count++;
                                                if (count == 1) {
                                                    earliestHit = hitT;
                                                    hitPath = LevelLoader.paths[p];
                                                } else {
                                                    if (hitT < earliestHit) {
                                                        earliestHit = hitT;
                                                        hitPath = LevelLoader.paths[p];
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Only the path with the earliest hit time gets updateAttack.
                            if (count > 0) {
                                FixedMath.clampVector(scratchB);
                                hitPath.updateAttack(link.entry);
                            }
                        }
                    }
                }
            }
            link = next;
        }

        for (int i = 0; i < 4; i++) {
            final Throttle cannon = cannons[i];
            if (!(cannon.limiter.active)) {
                continue;
            }
            // velX serves as the radius in the test below, so a cannon with no positive radius is
            // skipped.
            if (cannon.limiter.velX <= 0) {
                continue;
            }
            for (int u = 0; u < 5 && LevelLoader.units[u].active; u++) {
                tick.target = LevelLoader.units[u];
                if (tick.target.type == 31) {
                    continue;
                }
                Link nextBody = null;
                for (Link bodyLink = tick.target.chain.next; bodyLink != tick.target.chain; ) {
                    nextBody = bodyLink.next;
                    if (Geometry.withinRadius(cannon.limiter.x, cannon.limiter.y, cannon.limiter.velX, bodyLink.entry.x, bodyLink.entry.y, bodyLink.entry.radius)) {
                        // chooseAction returns the next link to visit, replacing the one saved
                        // before, so the walk follows any change it makes to the chain.
                        nextBody = OrbitSimulation.chooseAction(bodyLink.entry, cannon, tick, 0);
                    }
                    bodyLink = nextBody;
                }
            }
            tick.target = null;
        }

        Camera2.updateWorld(tick);

        // Physics runs for all five units, including inactive ones.
        for (n = 0; n < 5; n++) {
            TrackMotion.applyPhysics(tick, LevelLoader.units[n]);
        }

        OrbitSimulation.updateRingStates(explodingRing, tick);

        OrbitSimulation.updateRingStates(flyingRing, tick);

        for (n = 0; n < 16; n++) {
            if (!LevelLoader.paths[n].isActive() || 0 == LevelLoader.paths[n].getState()) {
                continue;
            }
            LevelLoader.paths[n].updateAnimation(tick);
        }

        // Level time does not advance while GameFlow is in state 12 or 8.
        if (12 != GameFlow.getState() && 8 != GameFlow.getState()) {
            LevelLoader2.elapsed += tick.seconds;
        }
        if (Screen.mode == 3) {
            // In mode 3, every 30000 time units speedBonus grows by 12/10 of the motion step.
            if (LevelLoader2.speedUpTimer <= 0) {
                LevelLoader2.speedUpTimer = 30000;
                // Example: a motion step of 50 adds 12 * 50 / 10 = 60 to speedBonus.
                LevelLoader2.speedBonus += (12 * LevelLoader2.getMotionStep()) / 10;
            } else {
                LevelLoader2.speedUpTimer -= tick.elapsed;
            }
        }

        {
            if (LevelLoader2.eventTimer <= 0) {
                // The extra event is added with a chance of eventTiming.third out of 1024.
                LevelLoader2.eventCount = LevelLoader2.eventCount + ((LevelLoader2.eventTiming == null)
                        ? 0 : ((Utils.randomInt(0, 1 << 10) < LevelLoader2.eventTiming.third) ? 1 : 0));
                // A new random delay is drawn each time the event timer runs out, whether or not
                // an event was added.
                LevelLoader2.eventTimer = LevelLoader2.randomEventDelay();
            } else {
                LevelLoader2.eventTimer -= tick.elapsed;
            }
        }

        // count down the round timers
        if (roundActive) {
            // The round ends on the first frame that finds bonusTimer already at zero or below,
            // one frame after it crosses zero.
            if (bonusTimer > 0) {
                bonusTimer -= tick.elapsed;
            } else {
                endRound();
            }
            if (score > 0) {
                score -= tick.elapsed;
            }
        }
        // end the timer phase once no active unit has cooldown left,
        // or when the pause timer runs out
        if (timerActive) {
            final GameState[] units = LevelLoader.units;
            boolean allIdle = true;
            // All units are checked here, including those past the first inactive one, unlike the
            // sweep loops above.
            for (int k = 0; k < units.length; k++) {
                if (units[k].active && units[k].cooldown > 0) {
                    allIdle = false;
                    break;
                }
            }
            if (allIdle) {
                {
                    // When every active unit is idle, the units go back to state 0 and the timer
                    // phase ends at once.
                    setActiveUnitsState(0);
                    resetTimers();
                }
            } else {
                if (pauseTimer > 0) {
                    pauseTimer -= tick.elapsed;
                } else {
                    resetTimers();
                }
            }
        }
        ScoreBoard.updateTimers(tick);
        return;
    }

    /**
     * The background cache is built once per map, and everything that moves is drawn over it on
     * each call in this order: paths, units, flying ring, exploding ring, camera, particles,
     * scoreboard and entries.
     */
    public static void render(final Graphics g) {
        int n;
        Graphics cached = null;
        int u;
        if (GameAssets.splashImage == null) {
            GameAssets.splashImage = Image.createImage(Control.canvasWidth, Control.canvasHeight);
            cached = GameAssets.splashImage.getGraphics();

            // The cache holds, in order, a black fill, the tile grid, the solid walls, unit
            // layers, shadows of paths in state 0 and labels for units whose primary channel has a
            // track.
            cached.setColor(0x000000);
            cached.fillRect(0, 0, Control.canvasWidth, Control.canvasHeight);
            TileMap.paintGrid(cached);

            for (int i = 0; i < 10; i++) {
                if (LevelLoader.walls[i].solid) {
                    LevelLoader.walls[i].draw(cached);
                }
            }

            for (int l = 0; l < 5; l++) {
                if (LevelLoader.units[l].active) {
                    MapRenderer.drawUnitLayers(LevelLoader.units[l], cached);
                }
            }

            for (int m = 0; m < 16; m++) {
                if (LevelLoader.paths[m].state == 0) {
                    LevelLoader.paths[m].renderShadow(cached);
                }
            }

            for (int n2 = 0; n2 < 5; n2++) {
                if (LevelLoader.units[n2].active) {
                    ChannelState channel = LevelLoader.units[n2].primary;
                    if (channel.hasTrack()) {
                        GameAssets.highLabel.drawAnchored(cached, channel.posX, channel.posY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }

        // Clearing the tallies here limits them to what happens between two renders.
        for (n = 0; n < 6; n++) {
            hitCounts[n] = 0;
            missCounts[n] = 0;
        }
        totalHits = 0;
        totalMisses = 0;

        // The cached image is placed at the top-left corner.
        g.drawImage(GameAssets.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Paths that are inactive or in state 0 are skipped here; those in state 0 already have
        // their shadows in the cache.
        for (int i2 = 0; i2 < 16; i2++) {
            if (!LevelLoader.paths[i2].isActive() || 0 == LevelLoader.paths[i2].getState()) {
                continue;
            }
            LevelLoader.paths[i2].render(g);
        }

        for (u = 0; u < 5; u++) {
            if (LevelLoader.units[u].active) {
                MapRenderer.drawUnit(g, LevelLoader.units[u]);
            }
        }

        // The exploding ring is drawn after the flying ring, so its bodies appear on top.
        OrbitSimulation.renderRing(flyingRing, g);

        OrbitSimulation.renderRing(explodingRing, g);

        Camera2.render(g);

        // Particles are drawn oldest first by walking each active emitter's list from the prev
        // side.
        for (n = 0; n < 8; n++) {
            if (emitters[n].state.active) {
                Node2 head = emitters[n].sentinel;
                Node2 cur = head.prev;
                while (cur != null && cur != head) {
                    final Node2 prev = cur.prev;
                    final Slot p = cur.item;
                    // Particles draw centered at their fixed x and y converted to pixels.
                    p.image.drawAnchored(g, FixedMath.fromFixed(p.motion.x), FixedMath.fromFixed(p.motion.y), Graphics.HCENTER | Graphics.VCENTER);
                    cur = prev;
                }
            }
        }
        ScoreBoard.paint(g);
        // Only active entries with a timer of zero or more are drawn.
        for (int i = 0; i < EntryPool.entries.length; i++) {
            if (EntryPool.entries[i].stats.active) {
                if (EntryPool.entries[i].timer >= 0) {
                    EntrySlot entry = EntryPool.entries[i];
                    final int cx = FixedMath.fromFixed(entry.stats.x);
                    final int cy = FixedMath.fromFixed(entry.stats.y);
                    if (entry.kind == 0) {
                        // Example: with a line height of 12, titleY is 6, so the name is drawn at
                        // cy - 6 and the text at cy + 6, both in the given color.
                        int titleY = BitmapFont.getLineHeight() >> 1;
                        BitmapFont.setSheetColor(GameAssets.fontSheets[entry.fontIndex], 0xf2b700);
                        if (entry.nameLength > 0) {
                            BitmapFont.drawCharsClipped(g, entry.nameChars, 0, entry.nameLength, cx, cy - titleY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.TOP | Graphics.HCENTER);
                            BitmapFont.drawCharsClipped(g, entry.textChars, 0, entry.textLength, cx, cy + titleY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.TOP | Graphics.HCENTER);
                        } else {
                            BitmapFont.drawCharsClipped(g, entry.textChars, 0, entry.textLength, cx, cy, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        // Entries of any kind other than 0 draw their sprite centered on the
                        // entry's position.
                        entry.sprite.drawAnchored(g, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }
    }

}
