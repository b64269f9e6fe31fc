/*
 * A wall segment between two fixed-point end points, filled in by set during level loading and
 * drawn as a run of tiled images along one axis.
 */
package game;

import javax.microedition.lcdui.Graphics;

final class Wall {

    public boolean solid   = false;
    public Point   start   = new Point();
    public Point   end     = new Point();


    public Wall() {
    }

    final void set(int x1, int y1, int x2, int y2) {
        this.start.x = x1;
        this.start.y = y1;
        this.end.x   = x2;
        this.end.y   = y2;
        // set is the only place that makes a wall solid; LevelLoader.reset clears the flag again.
        solid        = true;
    }

    public final void draw(Graphics g) {
        int tmp = 0;
        int x1  = FixedMath.fromFixed(start.x);
        int y1  = FixedMath.fromFixed(start.y);
        int x2  = FixedMath.fromFixed(end.x);
        int y2  = FixedMath.fromFixed(end.y);

        // Each axis is sorted on its own, so start becomes the left or top end of a straight wall.
        if( x1 > x2 ) {
            tmp = x1;
            x1  = x2;
            x2  = tmp;
        }
        if( y1 > y2 ) {
            tmp = y1;
            y1  = y2;
            y2  = tmp;
        }

        // Ends at most 1 pixel apart vertically count as horizontal; any other wall is drawn
        // vertically along x1.
        if( Math.abs(y1 - y2) <= 1 ) {
            // Is horizontal
            GameAssets.wallLeftEnd.drawAnchored(g, x1, y1, Graphics.VCENTER | Graphics.LEFT);
            GameAssets.wallHorizontalTile.drawAnchored(g, x1, y1, Graphics.VCENTER | Graphics.LEFT);
            while( x1 < (x2 - GameAssets.wallTileWidth) ) {
                // The last tile is clamped so it ends flush at x2. For example, x1 0, x2 50 and
                // 16-pixel tiles draw tiles at 0, 16, 32 and 34.
                x1 = Math.min(x1+GameAssets.wallTileWidth, x2 - GameAssets.wallTileWidth);
                GameAssets.wallHorizontalTile.drawAnchored(g, x1, y1, Graphics.VCENTER | Graphics.LEFT);
            }
            GameAssets.wallRightEnd.drawAnchored(g, x2, y2, Graphics.VCENTER | Graphics.RIGHT);
        } else {
            GameAssets.wallTopEnd.drawAnchored(g, x1, y1, Graphics.TOP | Graphics.HCENTER);
            GameAssets.wallVerticalTile.drawAnchored(g, x1, y1, Graphics.TOP | Graphics.HCENTER);
            while( y1 < (y2 - GameAssets.wallTileHeight) ) {
                y1 = Math.min(y1+GameAssets.wallTileHeight, y2 - GameAssets.wallTileHeight);
                GameAssets.wallVerticalTile.drawAnchored(g, x1, y1, Graphics.TOP | Graphics.HCENTER);
            }
            GameAssets.wallBottomEnd.drawAnchored(g, x2, y2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
