package game;

import javax.microedition.lcdui.Graphics;

public final class MapRenderer {

    static private Point pos1 = new Point();
    static private Point pos2 = new Point();
    static private Point pos3 = new Point();


    /**
     * Draws the two decoration layers of a unit. A unit whose type is 31 uses altDecoTop and
     * altDecoBottom instead of decoTop and decoBottom.
     */
    public static void drawUnitLayers(GameState u, Graphics g) {
        TileImage topDeco    = GameAssets.decoTop;
        TileImage bottomDeco = GameAssets.decoBottom;
        if (u.type == 31) {
            topDeco    = GameAssets.altDecoTop;
            bottomDeco = GameAssets.altDecoBottom;
        }
        drawUnitLayer(u, topDeco,    g);
        drawUnitLayer(u, bottomDeco, g);
    }

    // draw the decoration at regular intervals along every segment of the unit
    private static void drawUnitLayer(GameState u, TileImage deco, Graphics g) {
        // Decorations are placed half a tile width apart, so neighbouring copies overlap by half.
        int spacing = deco.getWidth() / 2;
        // Segments run between consecutive nodes, so a unit with n nodes has n-1
        // segments. With 0 or 1 nodes nothing is drawn.
        for (int i = 0; i < u.nodeCount - 1; i++) {
            int curr = 0;
            int len = TrackMotion.getSegmentLength(i, u);
            TrackMotion.getSegmentEnds(pos1, pos2, i, u);
            // Segment length and positions are in fixed point with 10 fractional bits. The shift
            // by 10 turns them into pixels; for example, 5120 >> 10 gives pixel 5.
            while (curr < len) {
                TrackMotion.getPointAt(pos3, curr, i, u);
                deco.drawAnchored(
                    g,
                    pos3.x >> 10,
                    pos3.y >> 10,
                    Graphics.HCENTER | Graphics.VCENTER
                );
                // The pixel spacing is scaled back to fixed point. A spacing of 8 pixels advances
                // curr by 8192.
                curr += (spacing << 10);
            }
        }
    }

    /**
     * Every exit path sets SelectedUnit.unit to u only for the rendering calls and clears it to
     * null again before returning.
     */
    public static void drawUnit(Graphics g, GameState u) {
        Link link;
        int state = 0;

        if( u.type == 31 ) {
            SelectedUnit.unit = u;
            OrbitSimulation.renderRing(u.chain, g);
            SelectedUnit.unit = null;
            return;
        }
        SelectedUnit.unit = u;
        if( u.primary.hasTrack() ) {
            ChannelState channel = u.primary;
            // The marker is drawn only once the timer passes 716. The timer is then reset on every
            // call, so the marker shows at most once per build-up.
            if( channel.timer > 716 ) {
                if( channel.track != null )   channel.track.drawCurrent(g, channel.posX, channel.posY);
                else                          GameAssets.letterIcons[ state ].drawAnchored(g, channel.posX, channel.posY, Graphics.HCENTER | Graphics.VCENTER);
            }
            channel.timer = 0;
        }

        // walk back over the entries that reached the last segment,
        // then draw the entry that follows them
        link = u.chain.prev;
        // Entries at or past the last segment are skipped backwards from the tail. The first entry
        // after that run is drawn, which is the earliest entry that reached the end.
        if( link!=null && link!=u.chain && link.entry.segmentIndex >= TrackMotion.lastSegmentIndex(u) ) {
            while( link!=null &&
                   link!=u.chain &&
                   link.entry.segmentIndex >= TrackMotion.lastSegmentIndex(u) ) {
                link = link.prev;
            }
            // If the backward walk hits null, link.next would throw here. The walk relies on the
            // list being circular through chain.
            if( (link = link.next)!=null &&
                    link!=u.chain ) {
                OrbitSimulation.renderEntity(link.entry, g);
            }
        }
        // draw entries in order,  stopping at the first one on the last segment
        for( link = u.chain.next; link!=null && link!=u.chain; link = link.next ) {
            state = link.entry.state;
            // The first entry on the last segment counts as a hit and stops the loop, so it and
            // everything after it are not drawn here.
            if( link.entry.segmentIndex >= TrackMotion.lastSegmentIndex(u) ) {
                GameWorld.countHit(link.entry.id);
                break;
            }
            // States 0 and 14 count as misses, state 11 is ignored, and every other state
            // counts as a hit.
            if( state == 0 ) {
                GameWorld.countMiss(link.entry.id);
            } else if( state == 14 ) {
                GameWorld.countMiss(link.entry.id);
            } else if( state == 11 ) {
                // not counted
            } else {
                GameWorld.countHit(link.entry.id);
            }
            OrbitSimulation.renderEntity(link.entry, g);
        }
        SelectedUnit.unit = null;
    }
}
