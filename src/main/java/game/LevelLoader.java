/*
 * Holds fixed pools of 5 units, 10 walls and 16 path actors, refills them from a binary level
 * resource, and places one shared end-point marker for each group of nearby units. reset must run
 * before load, because load appends at the current counters and only reset zeroes them. load reads
 * a header holding three totals, then reads tagged records until every total is met. updatePaths
 * then works only on units that are active and whose type is not 31.
 */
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

        // The pools are allocated on the first call only; later calls reuse the same objects and
        // just clear them.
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
            in.readInt();  // unused header field
            in.readInt();  // unused header field
            int unitTotal = in.readInt();       // count of units
            int wallTotal = in.readInt();       // count of walls
            int pathTotal = in.readInt();       // count of path entities

            in.readInt();  // unused header field
            in.readInt();  // unused header field

            // The totals must not exceed the pool sizes (5, 10, 16), because each record is stored
            // at its counter with no bound check.
            boolean hasUnits = unitCount < unitTotal;
            boolean hasWalls = wallCount < wallTotal;
            boolean hasPaths = pathCount < pathTotal;
            while( hasUnits | hasWalls | hasPaths ) {
                structType = in.readInt();
                y = in.readInt();  // ignore
                x = in.readInt();
                // Each record begins with four ints: its type, a value that is overwritten unread,
                // then x and y. Units pass the stream on to TrackMotion.readState along with x but
                // not y.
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
                        // The record's x and y go unused for walls. Java evaluates arguments left
                        // to right, so the next four ints are x1, y1, x2, y2, and set marks the
                        // wall solid.
                        walls[wallCount].set(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        wallCount++;
                        break;
                    default:
                        // An unknown type ends the load; the catch below prints the error and
                        // keeps the records already read.
                        throw new IOException("invalid structure id: " + structType);
                }
                hasUnits = unitCount < unitTotal;
                hasWalls = wallCount < wallTotal;
                hasPaths = pathCount < pathTotal;
            }

        } catch( IOException e ) {
            // A file that ends too early raises an EOFException and is caught here too, so a
            // failed load leaves a partly filled level rather than throwing to the caller.
            System.out.println(e);
        } finally {
            TimeFormat.closeQuietly(in);
            TimeFormat.closeQuietly(bIn);
        }
    }


    /**
     * Works in two passes. First, every eligible unit drops its channel's track and its secondary
     * marker. Then each unit recomputes its end point and either shares a nearby unit's marker or
     * becomes one itself. The first pass is needed because the second tests secondary == null to
     * decide whether a unit still needs a marker.
     */
    public static void updatePaths() {
        GameState unit = null;
        ChannelState channel = null;
        int shared = 0;
        int radius = 0;
        int j = 0;
        int k = 0;
        GameState[] allUnits = null;
        ChannelState otherChannel = null;

        // release the tracks of all active units
        for(j=0; j<5; j++) {
            // Units with type 31 are never active-handled here.
            if( units[j].active && units[j].type != 31 ) {
                if( (channel = units[j].primary).hasTrack() ) {
                    channel.release();
                }
                units[j].secondary = null;
            }
        }

        // move each active unit's channel to its end point,  and share one
        // marker between units whose end points are close together
        for(j=0; j<5; j++) {
            if( units[j].active && units[j].type != 31 ) {
                unit = units[j];
                channel = unit.primary;

                // endPoint keeps the end point in fixed point, while posX and posY hold the pixel
                // position at which MapRenderer.drawUnit draws the marker.
                TrackMotion.getEndPoint(channel.endPoint, unit);
                channel.posX = FixedMath.fromFixed(channel.endPoint.x);
                channel.posY = FixedMath.fromFixed(channel.endPoint.y);
                if( channel.track != null ) {
                    channel.track.playing = false;
                    channel.track = null;
                }
                // An earlier unit in this pass may already have set secondary here, by handing its
                // own channel to this unit when their end points were close. Such a unit is
                // skipped.
                if( unit.active && unit.type != 31 && unit.secondary == null ) {
                    allUnits = LevelLoader.units;

                    shared = 0;
                    for(k=0; k<allUnits.length; k++) {
                        if( allUnits[k].active &&
                            allUnits[k].type != 31 ) {
                            otherChannel = allUnits[k].primary;
                            if( otherChannel != channel ) {
                                // Both end points use the same radius: half the first letter
                                // icon's width, in fixed point. For example, a 20-pixel icon gives
                                // 10 pixels.
                                radius = FixedMath.toFixed( GameAssets.letterIcons[0].getWidth() >> 1 );
                                TrackMotion.getEndPoint(channel.otherEndPoint, allUnits[k]);
                                if( Geometry.withinRadius(channel.endPoint.x, channel.endPoint.y, radius,
                                                          channel.otherEndPoint.x, channel.otherEndPoint.y, radius) ) {
                                    // The first match that already has a marker is shared and ends
                                    // the search. A match without one gets channel as its marker.
                                    if( allUnits[k].secondary != null ) {
                                        // other unit already has a marker,  share it
                                        unit.secondary = allUnits[k].secondary;
                                        shared = 1;
                                        break;
                                    }
                                    // Claiming the other unit here makes it reuse this channel
                                    // when its turn comes, instead of getting a marker of its own.
                                    allUnits[k].secondary = channel;
                                }
                            }
                        }
                    }
                    if( shared == 0 ) {
                        // not shared,  assign a marker
                        unit.secondary = channel;
                        if( channel.track == null ) {
                            // allocSlot returns -1 when no slot is free. The channel then has no
                            // track, and drawUnit falls back to a static letter icon.
                            int slot = GameWorld.allocSlot();
                            if( slot != -1 ) {
                                channel.track = GameWorld.getSlot( slot );
                            }
                        }
                        if( channel.track != null ) {
                            channel.track.setFrames( GameAssets.letterIcons, 200, true );
                        }
                    }
                }

                channel.index = 0;
            }
        }

    }

}
