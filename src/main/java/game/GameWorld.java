package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameWorld {

    // -- static lists, pools, and scratch state --
    private static ObjectPool[] emitters;            // particle emitters
    private static Node2[] particleNodes;       // pre-allocated particle list nodes
    private static Node2 particleList;          // head sentinel of the free particle list
    private static Animation[] slots;                      // pooled animations
    private static Link[] bodyLinks;                 // pre-allocated body links
    private static Link activeList;                  // sentinel of the first body ring
    private static Link freeList;                    // sentinel of the second body ring
    private static Link sleepList;                   // head sentinel of the sleep ring
    private static Throttle[] cannons;
    private static int[] hitCounts, missCounts;        // per-type tallies
    private static int totalHits, totalMisses;       // overall tallies

    // round loop state
    private static int tickCount;
    private static boolean timerActive;
    private static boolean roundActive;
    private static int roundTimer;
    private static int targetScore;
    private static int bonusTimer;
    private static int score;
    private static int pauseTimer;

    // -- per-map data model: arrays loaded from the level binary --
    private static int sceneIndex = 0, objectIndex = 0, pathIndex = 0, rangeIndex = 0, triggerIndex = 0,
            wallIndex = 0, sampleIndex = 0, actorIndex = 0, linkIndex = 0, zoneIndex = 0, paletteIndex = 0,
            checkpointIndex = 0;
    private static Placeholder[] scenes;
    public static SpawnInfo[] objects;
    private static Coords[] paths;
    public static Triple[] ranges;
    public static Segment[] triggers;
    public static PackedRecord[] walls;
    public static RawImage[] samples;
    public static Stats[] actors;
    public static Triplet[] links;
    public static Rect[] zones;
    public static IntTable[] palettes;
    public static Bounds[] checkpoints;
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

    public static Animation getSlot(int id) {
        return slots[id];
    }

    /**
     * Returns the index of the first of 40 animation slots not playing and marks it playing, or -1
     * when all are in use; the caller must clear playing to free it.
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

    public static Slot getParticle(int id) {
        return particleNodes[id].item;
    }

    public static Throttle getCannon(int id) {
        return cannons[id];
    }

    public static Actor2 getBody(int id) {
        return bodyLinks[id].entry;
    }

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
        if (freeList == null) {
            // Each of the four rows holds eight stat values; -1 in column 0 of rows 0 and 3 stands
            // apart from the raw millisecond-like values stored unconverted in rows 1 and 2.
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
            // Row 2 negates its first two fixed values, and column 1 is also doubled, so with r2 =
            // 12 it holds -(toFixed(12) * 2).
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
            for (int i = 0; i < SessionList.entries.length; i++) {
                SessionList.entries[i] = new SessionHolder();
            }

            tickCount = 0;
            timerActive = false;
            roundActive = false;
            roundTimer = 0;
            targetScore = 0;
            bonusTimer = 0;
            score = 0;
            activeList = new Link();
            freeList = new Link();
            sleepList = new Link();
            particleList = new Node2();
            emitters = new ObjectPool[8];
            // 5 << 2 gives 20 particle nodes shared by all eight emitters, so allocParticle
            // returns -1 once 20 particles are in use.
            particleNodes = new Node2[5 << 2];
            slots = new Animation[40];
            // 18 * 5 gives 90 pooled bodies; each body's poolIndex field holds its own index, which
            // takeNearestBody returns and getBody accepts.
            bodyLinks = new Link[18 * 5];
            cannons = new Throttle[4];
            hitCounts = new int[6];
            missCounts = new int[6];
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
            for (int i = 0; i < bodyLinks.length; i++) {
                Actor2 body = new Actor2();
                Link entry = new Link();
                entry.entry = body;
                // Body and link point at each other so a ring link can reach its body and a body
                // can find its link without searching.
                body.route = entry;
                body.poolIndex = i;
                bodyLinks[i] = entry;
            }
            for (int i = 0; i < particleNodes.length; i++) {
                Slot slot = new Slot();
                Node2 node = new Node2();
                node.item = slot;
                // The same two-way pointer holds for particles, and slot.index equals the node's
                // position in particleNodes, as allocParticle relies on.
                slot.link = node;
                slot.index = i;
                particleNodes[i] = node;
            }
            for (int i = 0; i < cannons.length; i++) {
                cannons[i] = new Throttle();
            }
        }
        // Thread.yield calls between the load steps let other threads run during this long setup.
        Thread.yield();
        // The map binary is parsed again only when the requested resource id differs from
        // loadedId; reloading the same map reuses the tables already read and only resets the
        // level.
        if (loadedId != Screen.pendingCode) {
            // loadedId is set before the read, so if parsing throws, the next call with the same
            // id will not retry and the tables stay as far as they were filled.
            loadedId = Screen.pendingCode;
            DataInputStream in = null;
            ByteArrayInputStream bais = null;
            // mapOffset starts at zero for each map, so checkpoint links read before any trigger
            // or wall with a positive flag are stored unshifted; each table fills from its start.
            mapOffset = 0;
            sceneIndex = objectIndex = pathIndex = rangeIndex = triggerIndex = wallIndex = sampleIndex = 0;
            actorIndex = linkIndex = zoneIndex = paletteIndex = checkpointIndex = 0;
            try {
                byte[] data = ResourceLoader.readResource(loadedId);
                bais = new ByteArrayInputStream(data);
                in = new DataInputStream(bais);
                // two header ints are skipped, then one record count per table
                in.readInt();
                in.readInt();
                scenes = new Placeholder[in.readInt()];
                objects = new SpawnInfo[in.readInt()];
                paths = new Coords[in.readInt()];
                ranges = new Triple[in.readInt()];
                triggers = new Segment[in.readInt()];
                walls = new PackedRecord[in.readInt()];
                samples = new RawImage[in.readInt()];
                actors = new Stats[in.readInt()];
                links = new Triplet[in.readInt()];
                zones = new Rect[in.readInt()];
                palettes = new IntTable[in.readInt()];
                // Checkpoint storage is fixed at 40 entries rather than read from the header; a
                // map with more checkpoint records overflows this array.
                checkpoints = new Bounds[40];
                // The non-short-circuit '|' evaluates every comparison; the loop runs until every
                // counted table is full, and checkpoints are not part of the condition because
                // their count is fixed at 40.
                while (sceneIndex < scenes.length | objectIndex < objects.length | pathIndex < paths.length
                        | rangeIndex < ranges.length | triggerIndex < triggers.length | wallIndex < walls.length
                        | GameWorld.sampleIndex < samples.length
                        | actorIndex < actors.length | linkIndex < links.length | zoneIndex < zones.length
                        | paletteIndex < palettes.length) {
                    // A record with an unknown id throws IOException, which ends the loop and
                    // leaves later table slots null.
                    readRecord(in);
                }
            } catch (IOException ex) {
                // Read errors are only printed; the code after the block still indexes paths and
                // objects, so a failed load surfaces later as a null or index failure.
                System.out.println(ex);
            } finally {
                TimeFormat.closeQuietly(in);
                TimeFormat.closeQuietly(bais);
            }
        }
        Thread.yield();
        LevelLoader.reset();

        ScoreBoard.resetState();
        EntityList.clearEntities();
        clearLists();
        Thread.yield();

        freeParticles();
        EntityList.attachEffect(-1);
        LevelLoader2.loadLevel(0);
        resetTimers();
        endRound();
        Thread.yield();
        // Clearing the cached background forces render to repaint the static layers for the new
        // level.
        GameAssets.splashImage = null;

        // resource ids of the level data and of the tile grid for the current map
        int path = paths[objects[Phase.levelIndex].pathIndex].x;
        // Two resource ids are derived from the path record's x value, with a different base when
        // the pending map id matches one specific value; the first feeds LevelLoader.load, the
        // second the tile grid.
        int offsetStr1 = Screen.pendingCode == 50331957 ? path + 50331926 - 1 : path + 50331993;
        int offsetStr3 = Screen.pendingCode == 50331957 ? path + 50332124 - 1 : path + 50331963;
        // The path record's y value is stored one-based, hence the minus one; Screen.mode % 3
        // keeps the second argument in 0..2.
        TileMap.loadFrames(paths[objects[Phase.levelIndex].pathIndex].y - 1, Screen.mode % 3);
        TileMap.loadGrid(offsetStr3);
        Thread.yield();
        LevelLoader.load(offsetStr1);
        LevelLoader.updatePaths();
        Camera2.reset();
        Camera2.resetCursor();
        tickCount = 0;
        Thread.yield();
        // resetWorld runs after the level data and cameras are loaded because it reads
        // LevelLoader2 values and counts units.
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
        // Rounds restart counting ticks from zero whenever the world is reset.
        tickCount = 0;
        ScoreBoard.saveScore();
        if (Screen.mode != 3) {
            ScoreBoard.setTarget(LevelLoader2.getMaxSpeed());
        } else {
            ScoreBoard.resetScore();
            ScoreBoard.setTarget(LevelLoader2.getMaxSpeed());
        }
        ScoreBoard.resetScore();
        ScoreBoard.resetElapsed();
        StageController.setStage(0);
        EntityList.clearEntities();
        ScoreBoard.setBonus(LevelLoader2.getBackground());
        // The target is shown only when no unit is active outside state 31.
        if (countActiveBodies() == 0) {
            ScoreBoard.setShowTarget(true);
        } else {
            ScoreBoard.setShowTarget(false);
        }
        // releaseAll runs after the unit counts are taken, so the count reflects units before
        // their links are released.
        releaseAll();
        EntryPool.updateActive();
    }

    /**
     * Claims the first of four cannons whose limiter is not active; -1 means all four are taken.
     */
    public static int allocCannon() {
        for (int i = 0; i < 4; i++) {
            if (!(cannons[i].limiter.active)) {
                cannons[i].limiter.active = true;
                return i;
            }
        }
        return -1;
    }

    /**
     * Claims the first of eight emitters not active; callers must check for -1 before indexing.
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

    public static int takeNearestBody() {
        // take the first body parked in the sleep ring; otherwise unlink
        // every hidden body that is still linked into a ring
        if (sleepList.next != null && sleepList.next != sleepList) {
            Link link = sleepList.next;
            LinkUtil.unlink(link);
            // poolIndex holds the body's pool index, so the caller can look the body up again with
            // getBody.
            return link.entry.poolIndex;
        }
        // When the sleep ring is empty no body is handed out; instead every hidden body still in a
        // ring is unlinked and the method returns -1.
        for (int i = 0; i < bodyLinks.length; i++) {
            if (!(bodyLinks[i].entry.visible) && bodyLinks[i].next != null && bodyLinks[i].prev != null) {
                LinkUtil.unlink(bodyLinks[i]);
            }
        }
        return -1;
    }

    public static int allocParticle() {
        // Particles are taken from the tail of the free ring; prev equal to the sentinel means no
        // free particle is left.
        if (particleList.prev != particleList) {
            Node2 particle = particleList.prev;
            LinkUtil.unlinkNode(particle);
            return particle.item.index;
        }
        return -1;
    }

    /**
     * Despite the names, this method and addToActiveList both put the link into the sleep ring,
     * just before its sentinel.
     */
    public static void addToFreeList(final Link link) {
        LinkUtil.insertBefore(sleepList, link);
    }

    public static void addToActiveList(final Actor2 body) {
        final Link link = body.route;
        LinkUtil.insertBefore(sleepList, link);
    }

    public static void linkParticle(Slot particle) {
        // insert the particle's node right after the free-list sentinel
        particle.link.prev = particleList;
        particle.link.next = particleList.next;
        if (particle.link.prev != null) {
            particle.link.prev.next = particle.link;
        }
        if (particle.link.next != null) {
            particle.link.next.prev = particle.link;
        }
    }

    /**
     * This puts the body into the ring headed by freeList, the one update sweeps for wall and unit
     * collisions.
     */
    public static void addToSleepList(final Actor2 body) {
        final Link link = body.route;
        LinkUtil.insertBefore(freeList, link);
    }

    /**
     * This puts the body into the ring headed by activeList.
     */
    public static void addToRemovedList(final Actor2 body) {
        final Link link = body.route;
        LinkUtil.insertBefore(activeList, link);
    }

    /**
     * Types 0..5 count into their own tally and the total; any other type counts only as a total
     * miss.
     */
    public static void countHit(final int nameLen) {
        if (nameLen >= 0 && nameLen < 6) {
            hitCounts[nameLen]++;
            totalHits++;
        } else {
            totalMisses++;
        }
    }

    /**
     * A miss always counts toward the total, even for a type outside 0..5.
     */
    public static void countMiss(final int nameLen) {
        if (nameLen >= 0 && nameLen < 6) {
            missCounts[nameLen]++;
        }
        totalMisses++;
    }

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
     * Sentinels are reset first so unlinkSelf and insertAfter work on empty rings; every body then
     * ends hidden and in the sleep ring, in reverse index order because each is inserted after the
     * sentinel.
     */
    private static void clearLists() {
        // active / free / sleep lists: sentinel with self-pointers (empty ring)
        LinkUtil.initSelf(activeList);
        LinkUtil.initSelf(freeList);
        LinkUtil.initSelf(sleepList);
        // all pooled bodies start hidden and parked in the sleep ring
        for (int i = 0; i < bodyLinks.length; i++) {
            bodyLinks[i].entry.visible = false;
            LinkUtil.unlinkSelf(bodyLinks[i]);
            LinkUtil.insertAfter(sleepList, bodyLinks[i]);
        }
    }

    /**
     * Emitter lists are emptied before the particles are reset, so no emitter still points at a
     * node being moved back to the free ring.
     */
    private static void freeParticles() {
        // particle list sentinel: self-referencing (empty ring)
        LinkUtil.initSelfNode(particleList);
        // emitter list sentinels: self-referencing (empty)
        for (int i = 0; i < emitters.length; i++) {
            LinkUtil.initSelfNode(emitters[i].sentinel);
        }
        // all 20 particles in pool: inactive, parked in free list
        for (int i = 0; i < particleNodes.length; i++) {
            particleNodes[i].item.flags.active = false;
            LinkUtil.unlinkSelfNode(particleNodes[i]);
            LinkUtil.insertAfterNode(particleList, particleNodes[i]);
        }
        TimeFormat.printList("free particles", particleList);
    }

    // readRecord parses a single tagged record at the current stream
    // position: an int id followed by a per-structure payload. Each case
    // fills the next slot of its table and advances that table's counter.
    private static void readRecord(DataInputStream in) throws IOException {
        final int id = in.readInt();
        switch (id) {
            case 0xb4: {
                scenes[sceneIndex] = new Placeholder();
                in.readInt();
                in.readInt();
                sceneIndex++;
                break;
            }
            case 0x6e: {
                objects[objectIndex] = new SpawnInfo();
                objects[objectIndex].pathIndex = in.readInt();
                objects[objectIndex].rangeIndex = in.readInt();
                objects[objectIndex].motionIndex = in.readInt();
                objects[objectIndex].jumpIndex = in.readInt();
                objects[objectIndex].springIndex = in.readInt();
                objects[objectIndex].curveIndex = in.readInt();
                objects[objectIndex].motionStep = in.readInt();
                objects[objectIndex].maxSpeed = in.readInt();
                objects[objectIndex].background = in.readInt();
                objectIndex++;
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
            case 0x82: {
                ranges[rangeIndex] = new Triple();
                ranges[rangeIndex].second = in.readInt();
                ranges[rangeIndex].third = in.readInt();
                // first holds the inclusive span, so second = 3 and third = 7 give first = 5.
                ranges[rangeIndex].first = ranges[rangeIndex].third - ranges[rangeIndex].second + 1;
                rangeIndex++;
                break;
            }
            case 0x8c: {
                triggers[triggerIndex] = new Segment();
                triggers[triggerIndex].start = in.readInt();
                triggers[triggerIndex].end = in.readInt();
                // A trigger with a positive end takes the current checkpoint count as its width,
                // and that value becomes the offset added to checkpoint links read after it.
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
                // Six bytes are always consumed; zero and negative bytes are dropped, so bytes 3,
                // 0, 5 keep data {2, 4}.
                for (int i = 0; i < dest.length; i++) {
                    byte b;
                    if ((b = in.readByte()) > 0) {
                        dest[ofs] = (byte) (b - 1);
                        ofs++;
                    }
                }
                walls[wallIndex].data = new byte[ofs];
                System.arraycopy(dest, 0, walls[wallIndex].data, 0, ofs);
                // Two padding bytes follow the six data bytes.
                in.readByte();
                in.readByte();
                walls[wallIndex].position = in.readInt();
                walls[wallIndex].start = in.readInt();
                walls[wallIndex].end = in.readInt();
                walls[wallIndex].stride = in.readInt();
                walls[wallIndex].flags = in.readInt();
                // Like triggers, a wall with positive flags records the checkpoint count and moves
                // mapOffset to it; otherwise -1 marks no checkpoint.
                if (walls[wallIndex].flags > 0) {
                    walls[wallIndex].checksum = checkpointIndex;
                    mapOffset = walls[wallIndex].checksum;
                } else {
                    walls[wallIndex].checksum = -1;
                }
                wallIndex++;
                break;
            }
            case 0xa0: {
                checkpoints[checkpointIndex] = new Bounds();
                in.readInt();
                checkpoints[checkpointIndex].trigger = in.readInt();
                checkpoints[checkpointIndex].threshold = in.readInt();
                // link to another checkpoint, relative to the current offset
                int v = in.readInt();
                // -1 means no link and is kept as is; any other value is shifted by mapOffset, so
                // link 2 after an offset of 10 becomes 12.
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
                // originX first holds the record id, marking which of the three layouts was read.
                samples[sampleIndex].originX = id;
                samples[sampleIndex].originY = in.readInt();
                samples[sampleIndex].width = in.readInt();
                samples[sampleIndex].height = in.readInt();

                if (id == 0xaa) {
                    // The array is sized by width while the loop reads height bytes, so the two
                    // must agree for this layout.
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
                    int realCount = 0;
                    byte[] src = new byte[samples[sampleIndex].height];
                    for (int i2 = 0; i2 < src.length; i2++) {
                        src[i2] = in.readByte();
                        // Byte -125 is excluded from the count; non-negative bytes mark the sample
                        // 0xab and negative ones mark it 0xac and are stored as -b - 1, so -1
                        // becomes 0.
                        if (src[i2] != -125) {
                            realCount++;
                            if (src[i2] >= 0) {
                                samples[sampleIndex].originX = 0xab;
                            } else {
                                samples[sampleIndex].originX = 0xac;
                                src[i2] = (byte) ((-src[i2]) - 1);
                            }
                        }
                        // pixels is rebuilt after each byte, so its final value copies the first
                        // realCount bytes of src.
                        samples[sampleIndex].pixels = new byte[realCount];
                        System.arraycopy(src, 0, samples[sampleIndex].pixels, 0, realCount);
                    }
                }
                sampleIndex++;
                break;
            }
            default: {
                throw new IOException(new StringBuffer()
                        .append("invalid structure id: ").append(id).toString());
            }
            case 0x12c: {
                actors[actorIndex] = new Stats();
                in.readInt(); // skip
                actors[actorIndex].primary = in.readInt();
                actors[actorIndex].secondary = in.readInt();
                actors[actorIndex].tertiary = in.readInt();
                in.readInt(); // skip
                actors[actorIndex].quaternary = in.readInt();
                actors[actorIndex].quinary = in.readInt();
                actors[actorIndex].senary = in.readInt();
                actors[actorIndex].septenary = in.readInt();
                in.readInt(); // skip
                actorIndex++;
                break;
            }
            case 0x136: {
                links[linkIndex] = new Triplet();
                links[linkIndex].first = in.readInt();
                links[linkIndex].second = in.readInt();
                links[linkIndex].third = in.readInt();
                linkIndex++;
                break;
            }
            case 0x140: {
                zones[zoneIndex] = new Rect();
                zones[zoneIndex].depth0Chance = in.readInt();
                zones[zoneIndex].depth1Chance = in.readInt();
                zones[zoneIndex].depth2Chance = in.readInt();
                zones[zoneIndex].depth3Chance = in.readInt();
                zones[zoneIndex].depth4Chance = in.readInt();
                zones[zoneIndex].deeperChance = in.readInt();
                zoneIndex++;
                break;
            }
            case 0x14a: {
                palettes[paletteIndex] = new IntTable();
                // Each palette holds 4 << 2 = 16 ints.
                palettes[paletteIndex].table = new int[4 << 2];
                for (int p = 0; p < palettes[paletteIndex].table.length; p++) {
                    palettes[paletteIndex].table[p] = in.readInt();
                }
                paletteIndex++;
                break;
            }
        }
    }

    /**
     * Unit links are released before the ring bodies are discarded; next is saved first because
     * discard may unlink the current body.
     */
    public static void releaseAll() {
        for (int i = 0; i < 5; i++) {
            TrackMotion.releaseLinks(LevelLoader.units[i]);
        }
        for (Link link = freeList.next; link != freeList; ) {
            final Link next = link.next;
            OrbitSimulation.discard(link.entry);
            link = next;
        }
        for (Link link = activeList.next; link != activeList; ) {
            final Link next = link.next;
            OrbitSimulation.discard(link.entry);
            link = next;
        }
    }

    /**
     * Only the first five units are checked; state 31 excludes a unit even when active.
     */
    public static int countActiveBodies() {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (LevelLoader.units[i].active && LevelLoader.units[i].type != 31) {
                count++;
            }
        }
        return count;
    }

    public static void applyToBodies(int param) {
        for (int i = 0; i < 5; i++) {
            if (LevelLoader.units[i].active && LevelLoader.units[i].type != 31) {
                TrackMotion.setState(param, LevelLoader.units[i]);
            }
        }
    }

    /**
     * Starting the timer phase more than once is ignored; the pause lasts 7500 delta units, and
     * the emitter gets tag 1 so resetTimers can find and clear it.
     */
    public static void startTimers() {
        if (!timerActive) {
            GameFlow.clearPendingEvent();
            timerActive = true;
            pauseTimer = 7500;
            int emitterId = allocEmitter();
            if (emitterId != -1) {
                ObjectPool emitter = emitters[emitterId];
                emitter.tag = 1;
                emitter.state.active = true;
                LinkUtil.initSelfNode(emitter.sentinel);
                emitter.index = 0;
                emitter.flags = 0;
            }
        }
    }

    /**
     * Only tag 1 emitters are cleared, leaving round emitters running.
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
     * The round state is set only when no round is active, but a new tag 0 emitter is allocated on
     * every call while one is free.
     */
    public static void spawnEmitter() {
        if (!roundActive) {
            GameFlow.clearPendingEvent();
            roundActive = true;
            roundTimer = 0;
            // The hit total at round start becomes the target used by tickRound.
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
            emitter.index = 0;
            emitter.flags = 0;
        }
    }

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
     * Returns false only when the ratio has reached 307 and the bonus timer is still running; then
     * the tick is undone. Otherwise, reaching the ratio or having no target ends the round.
     */
    public static boolean tickRound() {
        boolean advance = true;
        roundTimer++;
        score += 100;
        if (targetScore > 0) {
            int passTarget = FixedMath.ratio(0, FixedMath.toFixed(targetScore), FixedMath.toFixed(roundTimer));
            if (passTarget < 307) {
                return advance;
            }
            if (bonusTimer > 0) {
                advance = false;
                roundTimer--;
                return advance;
            }
        }
        endRound();
        return advance;
    }

    public static void update(Pending tick) {
        int n;
        // jitter is delta in seconds as a fixed value, so delta 500 gives toFixed(1)/2.
        tick.seconds = FixedMath.fixedDivide(FixedMath.toFixed(tick.elapsed), FixedMath.toFixed(1000));

        final Pending ctx = tick;
        Camera2.update(tick);

        OrbitSimulation.updateRing(activeList, ctx);

        OrbitSimulation.updateRing(freeList, ctx);

        for (n = 0; n < 5; n++) {
            if (!(LevelLoader.units[n].active)) {
                continue;
            }
            TrackMotion.advanceState(ctx, LevelLoader.units[n]);
        }

        for (n = 0; n < 16; n++) {
            if (LevelLoader.paths[n].isActive() && 0 != LevelLoader.paths[n].getState()) {
                LevelLoader.paths[n].updateMovement(ctx);
            }
        }

        // tick the 4 cannon emitter slots
        for (n = 0; n < 4; n++) {
            if (!(cannons[n].limiter.active)) {
                continue;
            }
            cannons[n].step(ctx);
        }

        // tick particle emitters
        for (int i = 0; i < 8; i++) {
            if (!(emitters[i].state.active)) { continue; }
            final ObjectPool emitter = emitters[i];
            switch (emitter.tag) {
                case 0: {
                    // spawn particles at random screen positions, then move them
                    final Pending ctx2 = ctx;
                    final ObjectPool rec2 = emitter;
                    // index accumulates elapsed time and flags holds the next spawn delay, so a
                    // new particle appears every 10 to 40 time units.
                    emitter.index += ctx2.elapsed;
                    if (rec2.index >= rec2.flags) {
                        final Node2 pList = rec2.sentinel;
                        final int vx = FixedMath.toFixed(130);
                        final int vy = FixedMath.toFixed(Utils.randomInt(45, 70));
                        final int sx = Utils.randomInt(0, Control.canvasWidth);
                        final int sy = Utils.randomInt(0, Control.canvasHeight);
                        final int particle = allocParticle();
                        if (particle != -1) {
                            final Slot p = getParticle(particle);
                            p.flags.active = true;
                            // The end bound of randomInt is passed as the array length, so it is
                            // taken as exclusive.
                            p.owner = GameAssets.mapIcon[Utils.randomInt(0, GameAssets.mapIcon.length)];
                            PointMath.setPosition(p.flags, FixedMath.toFixed(sx), FixedMath.toFixed(sy));
                            PointMath.setVelocity(p.flags, vx, vy);
                            LinkUtil.insertAfterNode(pList, p.link);
                        }
                        rec2.flags = Utils.randomInt(10, 40);
                        rec2.index = 0;
                    }
                    Node2 head = emitter.sentinel;
                    Node2 cur = head.prev;
                    final Pending ctx3 = ctx;
                    final ObjectPool rec3 = emitter;
                    // Walking prev and saving it first lets release remove the current node
                    // without breaking the walk; the null check guards an unset sentinel.
                    while (cur != null && cur != rec3.sentinel) {
                        final Node2 next = cur.prev;
                        PointMath.advance(cur.item.flags, ctx3.seconds);
                        if (PointMath.isOffScreen(cur.item.flags)) { cur.item.release(); }
                        else { PointMath.savePosition(cur.item.flags); }
                        cur = next;
                    }
                    break;
                }
                case 1: {
                    // spawn particles at the right screen edge, then move them
                    final Pending ctx2 = ctx;
                    final ObjectPool rec2 = emitter;
                    emitter.index += ctx2.elapsed;
                    if (rec2.index >= rec2.flags) {
                        final Node2 pList = rec2.sentinel;
                        final int vx = 0x2D000;
                        final int vy = FixedMath.toFixed(Utils.randomInt(35, 50));
                        final int sx = Control.canvasWidth;
                        final int sy = Utils.randomInt(0, Control.canvasHeight);
                        final int particle = allocParticle();
                        if (particle != -1) {
                            final Slot p = getParticle(particle);
                            p.flags.active = true;
                            p.owner = GameAssets.weaponIcons[Utils.randomInt(0, GameAssets.weaponIcons.length)];
                            PointMath.setPosition(p.flags, FixedMath.toFixed(sx), FixedMath.toFixed(sy));
                            PointMath.setVelocity(p.flags, vx, vy);
                            LinkUtil.insertAfterNode(pList, p.link);
                        }
                        rec2.flags = Utils.randomInt(20, 75);
                        rec2.index = 0;
                    }
                    Node2 head = emitter.sentinel;
                    Node2 cur = head.prev;
                    final Pending ctx3 = ctx;
                    final ObjectPool rec3 = emitter;
                    while (cur != null && cur != rec3.sentinel) {
                        final Node2 next = cur.prev;
                        PointMath.advance(cur.item.flags, ctx3.seconds);
                        // The particle is released once its fixed x, held in flags.id, falls below
                        // zero.
                        if (FixedMath.fromFixed(cur.item.flags.x) < 0) { cur.item.release(); }
                        else { PointMath.savePosition(cur.item.flags); }
                        cur = next;
                    }
                    break;
                }
                case 3: {
                    // move existing particles only (no spawning) until the timer runs out
                    final Pending ctx2 = ctx;
                    final ObjectPool rec2 = emitter;
                    Node2 head = emitter.sentinel;
                    Node2 cur2 = head.prev;
                    while (cur2 != null && cur2 != rec2.sentinel) {
                        final Node2 next = cur2.prev;
                        PointMath.advance(cur2.item.flags, ctx2.seconds);
                        if (FixedMath.fromFixed(cur2.item.flags.x) < 0) { cur2.item.release(); }
                        else { PointMath.savePosition(cur2.item.flags); }
                        cur2 = next;
                    }
                    rec2.timer -= ctx2.elapsed;
                    // A tag 3 emitter spawns nothing and is cleared when its own timer runs out.
                    if (rec2.timer <= 0) { rec2.clearList(); }
                    break;
                }
                default:
                    break;
            }
        }

        ScoreBoard.updateFloats(ctx);

        int n3;
        final Pending ctx6 = tick;
        // next is saved before handling each body because steering or influence may move it to
        // another ring.
        for (Link link5 = freeList.next; link5 != freeList; ) {
            final Link link3Next = link5.next;
            boolean fx = false;
            int hitT = 0;
            int bestTime = 0;
            for (int lv2 = 0; lv2 < 5 + 5; lv2++) {
                if (LevelLoader.walls[lv2].solid) {
                    // Each active wall is swept against the body's path from its previous to its
                    // current position; the closest hit by squared distance from the previous
                    // position wins.
                    PointMath.copyPrevPosition(link5.entry, scratchE);
                    PointMath.copyPosition(link5.entry, scratchF);
                    if (Geometry.sweepSegment(scratchC, scratchD,
                            new Point[]{LevelLoader.walls[lv2].start, LevelLoader.walls[lv2].end}, 1, scratchE, scratchF)) {
                        if (fx) {
                            {
                                PointMath.copyPrevPosition(link5.entry, scratchH);
                                FixedMath.subtractVectors(scratchG, scratchC, scratchH);
                                final int d6 = FixedMath.lengthSquared(scratchG);
                                if (d6 < bestTime) {
                                    // The best hit is copied, as a later sweep writes C and D
                                    // again.
                                    scratchA.copyFrom(scratchC);
                                    scratchB.copyFrom(scratchD);
                                    bestTime = d6;
                                }
                            }
                        } else {
                            fx = true;
                            scratchA.copyFrom(scratchC);
                            scratchB.copyFrom(scratchD);
                            PointMath.copyPrevPosition(link5.entry, scratchH);
                            FixedMath.subtractVectors(scratchG, scratchC, scratchH);
                            bestTime = FixedMath.lengthSquared(scratchG);
                        }
                    }
                }
            }
            if (fx) {
                {
                    FixedMath.clampVector(scratchB);
                    OrbitSimulation.steerTo(link5.entry, scratchA, scratchB, ctx6);
                }
            }
            if (link5.entry.visible) {
                GameState wallU = null;
                GameState bodyUnit = null;
                int count = 0;
                int ignores2 = 0;
                Link entry4 = null;
                int gr = 0;
                // The unit loop stops at the first inactive unit, so active units are expected to
                // come first.
                for (gr = 0; gr < 5 && LevelLoader.units[gr].active; gr++) {
                    ctx6.target = LevelLoader.units[gr];
                    if (ctx6.target.type != 31) {
                        int segCount = TrackMotion.lastSegmentIndex(ctx6.target);
                        hitT = Integer.MIN_VALUE;
                        Link bodyLink3Next2 = null;
                        for (Link bodyLink5 = ctx6.target.chain.next; bodyLink5 != ctx6.target.chain; ) {
                            bodyLink3Next2 = bodyLink5.next;
                            if (14 != bodyLink5.entry.state) {
                                // Only unit bodies before the unit's last segment and not in
                                // state 14 are tested.
                                if (bodyLink5.entry.segmentIndex < segCount) {
                                    boolean hit = SweepCollider.sweepIntersect(
                                            new int[]{link5.entry.prevX, link5.entry.prevY},
                                            new int[]{link5.entry.x, link5.entry.y},
                                            new int[]{bodyLink5.entry.prevX, bodyLink5.entry.prevY},
                                            new int[]{bodyLink5.entry.x, bodyLink5.entry.y},
                                            link5.entry.radius, bodyLink5.entry.radius, ctx6.elapsed);
                                    hitT = Integer.MIN_VALUE;
                                    if (hit) {
                                        hitT = SweepCollider.hitTime;
                                    }
                                    // The earliest hit over all units wins; a unit in state 31 is
                                    // tested as a wall segment instead.
                                    if (hitT != Integer.MIN_VALUE) {
                                        count++;
                                        if (count == 1) {
                                            entry4 = bodyLink5;
                                            ignores2 = hitT;
                                            bodyUnit = LevelLoader.units[gr];
                                        } else {
                                            if (hitT < ignores2) {
                                                entry4 = bodyLink5;
                                                ignores2 = hitT;
                                                bodyUnit = LevelLoader.units[gr];
                                            }
                                        }
                                    }
                                }
                            }
                            bodyLink5 = bodyLink3Next2;
                        }
                    } else {
                        PointMath.copyPrevPosition(link5.entry, scratchH);
                        PointMath.copyPosition(link5.entry, scratchI);
                        if (Geometry.intersectSegments(scratchC, ctx6.target.listA, ctx6.target.listB, scratchH, scratchI)) {
                            wallU = ctx6.target;
                        }
                    }
                }

                ctx6.target = null;
                // Priority is unit body hit, then state 31 wall, then tagging and path attacks.
                if (entry4 != null) {
                    OrbitSimulation.applyInfluence(entry4.entry, link5.entry, bodyUnit, ctx6, ignores2);
                } else {
                    if (wallU != null) {
                        OrbitSimulation.startDrift(link5.entry, wallU);
                    } else {
                        if (SessionList.counter != 0) {
                            for (int uu2 = 0; uu2 < SessionList.counter; uu2++) {
                                final SessionHolder user2 = SessionList.entries[uu2];
                                final Link tempBody = user2.body;
                                // Each session body tags a visible body at most once, and only
                                // when checked is 1 and a clear line from the camera exists.
                                if (!OrbitSimulation.hasTag(link5.entry, tempBody.entry.poolIndex)) {
                                    ctx6.target = user2.state;
                                    if (user2.body.entry.checked == 1) {
                                        PointMath.copyPosition(link5.entry, scratchI);
                                        Camera2.getPosition(scratchJ);
                                        final boolean pr2 = OrbitSimulation.hasClearLine(user2.body.entry, scratchJ, scratchI, ctx6);
                                        if (pr2) {
                                            OrbitSimulation.addTag(link5.entry, tempBody.entry.poolIndex);
                                        }
                                    }
                                }
                                ctx6.target = null;
                            }
                        }
                        if (link5.entry.visible) {
                            count = 0;
                            Actor bodyLink4 = null;
                            int gr4 = 0;
                            // Only paths in state 2 or 3 can be hit; the earliest one gets the
                            // attack.
                            for (gr4 = 0; gr4 < 16; gr4++) {
                                if (LevelLoader.paths[gr4].isActive()) {
                                    {
                                        if (2 == LevelLoader.paths[gr4].getState() || 3 == LevelLoader.paths[gr4].getState()) {
                                            {
                                                boolean hit = SweepCollider.sweepIntersect(
                                                        new int[]{LevelLoader.paths[gr4].getPosition().x, LevelLoader.paths[gr4].getPosition().y},
                                                        new int[]{LevelLoader.paths[gr4].getPosition().x, LevelLoader.paths[gr4].getPosition().y},
                                                        new int[]{link5.entry.prevX, link5.entry.prevY},
                                                        new int[]{link5.entry.x, link5.entry.y},
                                                        LevelLoader.paths[gr4].getRadius(), link5.entry.radius, ctx6.elapsed);
                                                hitT = Integer.MIN_VALUE;
                                                if (hit) {
                                                    hitT = SweepCollider.hitTime;
                                                }
                                            }
                                            if (hitT != Integer.MIN_VALUE) {
                                                count++;
                                                if (count == 1) {
                                                    ignores2 = hitT;
                                                    bodyLink4 = LevelLoader.paths[gr4];
                                                } else {
                                                    if (hitT < ignores2) {
                                                        ignores2 = hitT;
                                                        bodyLink4 = LevelLoader.paths[gr4];
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (count > 0) {
                                FixedMath.clampVector(scratchB);
                                bodyLink4.updateAttack(link5.entry);
                            }
                        }
                    }
                }
            }
            link5 = link3Next;
        }

        for (int i = 0; i < 4; i++) {
            final Throttle cannon2 = cannons[i];
            if (!(cannon2.limiter.active)) {
                continue;
            }
            if (cannon2.limiter.velX <= 0) {
                continue;
            }
            for (int lv = 0; lv < 5 && LevelLoader.units[lv].active; lv++) {
                ctx6.target = LevelLoader.units[lv];
                if (ctx6.target.type == 31) {
                    continue;
                }
                Link bodyLink3Next2 = null;
                for (Link bodyLink5 = ctx6.target.chain.next; bodyLink5 != ctx6.target.chain; ) {
                    bodyLink3Next2 = bodyLink5.next;
                    if (Geometry.withinRadius(cannon2.limiter.x, cannon2.limiter.y, cannon2.limiter.velX, bodyLink5.entry.x, bodyLink5.entry.y, bodyLink5.entry.radius)) {
                        // chooseAction returns the next link to visit, as it may change the ring.
                        bodyLink3Next2 = OrbitSimulation.chooseAction(bodyLink5.entry, cannon2, ctx6, 0);
                    }
                    bodyLink5 = bodyLink3Next2;
                }
            }
            ctx6.target = null;
        }

        final Pending ctx7 = tick;
        Camera2.updateWorld(tick);

        for (n3 = 0; n3 < 5; n3++) {
            TrackMotion.applyPhysics(ctx7, LevelLoader.units[n3]);
        }

        OrbitSimulation.updateRingStates(activeList, ctx7);

        OrbitSimulation.updateRingStates(freeList, ctx7);

        for (n3 = 0; n3 < 16; n3++) {
            if (!LevelLoader.paths[n3].isActive() || 0 == LevelLoader.paths[n3].getState()) {
                continue;
            }
            LevelLoader.paths[n3].updateAnimation(ctx7);
        }

        final Pending timer = tick;
        if (12 != GameFlow.getState() && 8 != GameFlow.getState()) {
            LevelLoader2.elapsed += timer.seconds;
        }
        if (Screen.mode == 3) {
            // In mode 3, every 30000 time units misses grows by 12/10 of the motion step.
            if (LevelLoader2.hits <= 0) {
                LevelLoader2.hits = 30000;
                LevelLoader2.misses += (12 * LevelLoader2.getMotionStep()) / 10;
            } else {
                LevelLoader2.hits -= timer.elapsed;
            }
        }

        {
            if (LevelLoader2.initialValue <= 0) {
                // The extra event is added with a chance of jump.third out of 1024.
                final int seeds = LevelLoader2.eventCount + ((LevelLoader2.jump == null)
                        ? 0 : ((Utils.randomInt(0, 1 << 10) < LevelLoader2.jump.third) ? 1 : 0));
                LevelLoader2.eventCount = seeds;
                LevelLoader2.initialValue = LevelLoader2.randomOffset();
            } else {
                LevelLoader2.initialValue -= timer.elapsed;
            }
        }

        // count down the round timers
        if (roundActive) {
            // The round ends on the first tick after the bonus timer drops to zero or below.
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
            for (int k = 0; k < units.length; k++) {
                // The pause ends early once no active unit has cooldown left, and then all units
                // get state 0.
                if (units[k].active && units[k].cooldown > 0) {
                    allIdle = false;
                    break;
                }
            }
            if (allIdle) {
                {
                    applyToBodies(0);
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

    public static void render(final javax.microedition.lcdui.Graphics g) {
        int n;
        Graphics ag = null;
        int l4;
        // Static layers are drawn once into an offscreen image and reused until splashImage is
        // cleared.
        if (GameAssets.splashImage == null) {
            GameAssets.splashImage = Image.createImage(Control.canvasWidth, Control.canvasHeight);
            ag = GameAssets.splashImage.getGraphics();

            ag.setColor(0x000000);
            ag.fillRect(0, 0, Control.canvasWidth, Control.canvasHeight);
            TileMap.paintGrid(ag);

            for (int i = 0; i < 10; i++) {
                if (LevelLoader.walls[i].solid) {
                    LevelLoader.walls[i].draw(ag);
                }
            }

            for (int l = 0; l < 5; l++) {
                if (LevelLoader.units[l].active) {
                    MapRenderer.drawUnitLayers(LevelLoader.units[l], ag);
                }
            }

            for (int m = 0; m < 16; m++) {
                if (LevelLoader.paths[m].state == 0) {
                    LevelLoader.paths[m].renderShadow(ag);
                }
            }

            for (int n2 = 0; n2 < 5; n2++) {
                if (LevelLoader.units[n2].active) {
                    ChannelState channel = LevelLoader.units[n2].primary;
                    if (channel.hasTrack()) {
                        GameAssets.highLabel.drawAnchored(ag, channel.posX, channel.posY, 3);
                    }
                }
            }
        }

        // Tallies are cleared each frame, so counts collected after render cover a single frame.
        for (n = 0; n < 6; n++) {
            hitCounts[n] = 0;
            missCounts[n] = 0;
        }
        totalHits = 0;
        totalMisses = 0;

        // 0x14 is TOP | LEFT, placing the cached image at the top-left corner.
        g.drawImage(GameAssets.splashImage, 0, 0, 0x14);

        for (int i2 = 0; i2 < 16; i2++) {
            if (!LevelLoader.paths[i2].isActive() || 0 == LevelLoader.paths[i2].getState()) {
                continue;
            }
            LevelLoader.paths[i2].render(g);
        }

        for (l4 = 0; l4 < 5; l4++) {
            if (LevelLoader.units[l4].active) {
                MapRenderer.drawUnit(g, LevelLoader.units[l4]);
            }
        }

        OrbitSimulation.renderRing(freeList, g);

        OrbitSimulation.renderRing(activeList, g);

        Camera2.render(g);

        for (n = 0; n < 8; n++) {
            if (emitters[n].state.active) {
                final ObjectPool emitter2 = emitters[n];
                final Graphics _g2 = g;
                Node2 head2 = emitter2.sentinel;
                Graphics ag2 = _g2;
                Node2 node2 = head2;
                Node2 cur = head2.prev;
                while (cur != null && cur != node2) {
                    final Node2 prev2 = cur.prev;
                    final Slot p2 = cur.item;
                    final Graphics _g = ag2;
                    final Slot _p = p2;
                    // Particles draw centered at their fixed x and y converted to pixels; anchor 3
                    // is HCENTER | VCENTER.
                    _p.owner.drawAnchored(_g, FixedMath.fromFixed(_p.flags.x), FixedMath.fromFixed(_p.flags.y), 3);
                    cur = prev2;
                }
            }
        }
        ScoreBoard.paint(g);
        final Graphics graphics = g;
        for (int i4 = 0; i4 < EntryPool.entries.length; i4++) {
            if (EntryPool.entries[i4].stats.active) {
                if (EntryPool.entries[i4].timer >= 0) {
                    EntrySlot uu = EntryPool.entries[i4];
                    Graphics _g = graphics;
                    final int cx = FixedMath.fromFixed(uu.stats.x);
                    final int cy = FixedMath.fromFixed(uu.stats.y);
                    if (uu.kind == 0) {
                        // With a name, two lines are drawn half a line height above and below the
                        // center; otherwise the text alone is centered.
                        int titleY = BitmapFont.getLineHeight() >> 1;
                        BitmapFont.setSheetColor(GameAssets.fontSheets[uu.extra], 0xf2b700);
                        if (uu.hp > 0) {
                            BitmapFont.drawCharsClipped(_g, uu.nameChars, 0, uu.hp, cx, cy - titleY, _g.getClipX(), _g.getClipY(), _g.getClipWidth(), _g.getClipHeight(), (16 | 1));
                            BitmapFont.drawCharsClipped(_g, uu.textChars, 0, uu.level, cx, cy + titleY, _g.getClipX(), _g.getClipY(), _g.getClipWidth(), _g.getClipHeight(), (16 | 1));
                        } else {
                            BitmapFont.drawCharsClipped(_g, uu.textChars, 0, uu.level, cx, cy, _g.getClipX(), _g.getClipY(), _g.getClipWidth(), _g.getClipHeight(), (16 | 1));
                        }
                    } else {
                        uu.sprite.drawAnchored(_g, cx, cy, 3);
                    }
                }
            }
        }
    }

}
