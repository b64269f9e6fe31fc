package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class LevelLoader {

    public static GameState[] units = null;
    public static Wall[] walls = null;
    public static Actor[] paths = null;

    private static int unitCount = 0;
    private static int wallCount = 0;
    private static int pathCount = 0;
    private static Point scratch = new Point();

    public static void reset() {
        int i=0;

        // Pools are allocated once and reused. Reset only clears counts and states.
        if (units == null) {
            units = new GameState[5];
            walls = new Wall[10];
            paths = new Actor[16];
            for (i=0; i<units.length; i++)  units[i] = new GameState();
            for (i=0; i<walls.length; i++)  walls[i] = new Wall();
            for (i=0; i<paths.length; i++)  paths[i] = new Actor();
        }
        pathCount = 0;
        wallCount = 0;
        unitCount = 0;

        for (i=0; i<units.length; i++)  TrackMotion.reset(units[i]);
        for (i=0; i<walls.length; i++)  walls[i].solid = false;
        for (i=0; i<paths.length; i++)  paths[i].stop();
        TileMap.reset();
    }


    public static void load(int levelRsc) {
        ByteArrayInputStream bIn = null;
        DataInputStream in = null;
        byte[] buff = null;
        int structType = 0;
        int x = 0;
        int y = 0;

        try {
            buff = ResourceLoader.readResource(levelRsc);
            bIn = new ByteArrayInputStream(buff);
            in = new DataInputStream(bIn);
            // Header layout is 7 ints, and only the 3rd to 5th are used.
            in.readInt();  // unused header field
            in.readInt();  // unused header field
            int squares = in.readInt();         // count of units
            int wallTotal = in.readInt();       // count of walls
            int sources = in.readInt();         // count of path entities

            in.readInt();  // unused header field
            in.readInt();  // unused header field

            // Records are read until all three counts are met. Counts larger than the pool sizes
            // of 5, 10 and 16 would overflow the arrays.
            boolean hasUnits = unitCount < squares;
            boolean hasWalls = wallCount < wallTotal;
            boolean hasSources = pathCount < sources;
            while( hasUnits | hasWalls | hasSources ) {
                structType = in.readInt();
                // The second int of each record is overwritten by the fourth.
                y = in.readInt();  // ignore
                x = in.readInt();
                y = in.readInt();

                switch (structType) {
                    case 10:
                    case 12:
                        scratch.set(x, y);
                        paths[pathCount].start(structType, scratch);
                        pathCount++;
                        break;
                    case 30:
                    case 31:
                        TrackMotion.readState(structType, x, in, units[unitCount]);
                        unitCount++;
                        break;
                    case 20:
                        // A wall record carries 4 more ints for the two end points.
                        walls[wallCount].set(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        wallCount++;
                        break;
                    default:
                        throw new IOException("invalid structure id: " + structType);
                }
                hasUnits = unitCount < squares;
                hasWalls = wallCount < wallTotal;
                hasSources = pathCount < sources;
            }

        } catch( IOException e ) {
            System.out.println(e);
        } finally {
            TimeFormat.closeQuietly(in);
            TimeFormat.closeQuietly(bIn);
        }
    }


    public static void updatePaths() {
        GameState u1 = null;
        ChannelState q1 = null;
        int r = 0;
        int radius = 0;
        int j = 0;
        int k = 0;
        GameState[] all = null;
        ChannelState q2 = null;

        // release the tracks of all active units
        for(j=0; j<5; j++) {
            // Units with type 31 are never active-handled here.
            if( units[j].active && units[j].type != 31 ) {
                if( (q1 = units[j].primary).hasTrack() ) {
                    q1.release();
                }
                units[j].secondary = null;
            }
        }

        // move each active unit's channel to its end point,  and share one
        // marker between units whose end points are close together
        for(j=0; j<5; j++) {
            if( units[j].active && units[j].type != 31 ) {
                u1 = units[j];
                q1 = u1.primary;

                TrackMotion.getEndPoint(q1.queueA, u1);
                q1.posX = FixedMath.fromFixed(q1.queueA.x);
                q1.posY = FixedMath.fromFixed(q1.queueA.y);
                if( q1.track != null ) {
                    q1.track.playing = false;
                    q1.track = null;
                }
                if( u1.active && u1.type != 31 && u1.secondary == null ) {
                    all = LevelLoader.units;

                    r = 0;
                    for(k=0; k<all.length; k++) {
                        if( all[k].active &&
                            all[k].type != 31 ) {
                            q2 = all[k].primary;
                            if( q2 != q1 ) {
                                radius = FixedMath.toFixed( GameAssets.letterIcons[0].getWidth() >> 1 );
                                TrackMotion.getEndPoint(q1.queueB, all[k]);
                                if( Geometry.withinRadius(q1.queueA.x, q1.queueA.y, radius,
                                                          q1.queueB.x, q1.queueB.y, radius) ) {
                                    // The first match that already has a marker is shared and ends
                                    // the search. A match without one gets q1 as its marker.
                                    if( all[k].secondary != null ) {
                                        // other unit already has a marker,  share it
                                        u1.secondary = all[k].secondary;
                                        r = 1;
                                        break;
                                    }
                                    all[k].secondary = q1;
                                }
                            }
                        }
                    }
                    if( r == 0 ) {
                        // not shared,  assign a marker
                        u1.secondary = q1;
                        if( q1.track == null ) {
                            // If allocSlot returns -1 the unit keeps a null track and no
                            // animation.
                            r = GameWorld.allocSlot();
                            if( r != -1 ) {
                                q1.track = GameWorld.getSlot( r );
                            }
                        }
                        if( q1.track != null ) {
                            // Animates the letter icons at 200 per frame, looping.
                            q1.track.setFrames( GameAssets.letterIcons, 200, true );
                        }
                    }
                }

                q1.index = 0;
            }
        }

    }

}
