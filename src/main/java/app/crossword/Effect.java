/*
 * Runs one short board animation at a time: a start call records a target, a kind and timing,
 * update advances progress once per tick, and draw paints the current frame. Kinds 0 to 2 turn the
 * target cell into screen pixels on every draw, using the canvas's shared scroll offset, cell size
 * and board origin, so the effect follows the board as it scrolls. Kind 0 shrinks a cross and kind
 * 1 a tile image from an enlarged size down to one cell, kind 2 strokes a cross in two passes, and
 * kind 3 shrinks a black square. Once state is back at 0, update and draw do nothing.
 */
package app.crossword;

import javax.microedition.lcdui.Graphics;

public final class Effect
{
    /**
     * 0 is idle and 1 is running; for kind 2, draw itself sets it back to 0.
     */
    public byte state;
    
    /**
     * Only kind 2 reads this: 0 while the first diagonal grows, 1 while the second grows.
     */
    private byte phase;
    
    /**
     * Board column and row for kinds 0 to 2; kind 3 uses the pair directly as the pixel centre of
     * its square.
     */
    private int targetX;
    
    private int targetY;
    
    /**
     * Pixel top-left of the target cell, recomputed by updatePosition on each draw; kind 1 then
     * overwrites it with the corner of the centred image.
     */
    private int screenX;
    
    private int screenY;
    
    /**
     * Selects the animation, 0 to 3; any other value stays running without advancing or drawing.
     */
    private byte kind;
    
    /**
     * Amount progress changes per update; kind 3 counts down by it.
     */
    private int step;
    
    /**
     * Progress span of kinds 0 to 2 and the divisor of their per-step size change, so it must not
     * be 0 when those kinds draw.
     */
    private int duration;
    
    public int progress;
    
    public Effect()
    {
        this.state = 0;
        this.phase = 0;
        this.kind = 0;
        this.step = 1;
        this.duration = 50;
        this.progress = 0;
    }
    
    public final void stop()
    {
        this.state = 0;
    }
    
    /**
     * Always starts kind 3 with step 5, whatever kind is passed, and unused is ignored. Progress
     * is set after start because start leaves it unchanged. For example, initialProgress 40 gives
     * a 40-pixel square that loses 5 per update and stops after 8 updates.
     */
    public final void startAt(final int boardX, final int boardY, final byte kind, final int duration, final int unused, final int initialProgress)
    {
        this.start(boardX, boardY, (byte) 3, duration, 5);
        this.progress = initialProgress;
    }
    
    /**
     * Resets phase and marks the effect running but keeps progress, so kinds 0 to 2 count on from
     * whatever value update or draw last left, normally 0.
     */
    public final void start(final int boardX, final int boardY, final byte kind, final int duration, final int step)
    {
        this.targetX = boardX;
        this.targetY = boardY;
        this.kind = kind;
        this.duration = duration;
        this.step = step;
        this.phase = 0;
        this.state = 1;
    }
    
    private void updatePosition()
    {
        // Splits the scroll offset into whole cells and a pixel remainder. For example, with
        // 16-pixel cells, scrollX 40 gives column 2 and remainder 8, so target column 5 lands at
        // boardX + 3 * 16 - 8 = boardX + 40.
        final int gridCol = NonogramCanvas.scrollX / NonogramCanvas.cellWidth;
        final int gridRow = NonogramCanvas.scrollY / NonogramCanvas.cellHeight;
        final int dx = NonogramCanvas.scrollX % NonogramCanvas.cellWidth;
        final int dy = NonogramCanvas.scrollY % NonogramCanvas.cellHeight;
        this.screenX = NonogramCanvas.boardX + (this.targetX - gridCol) * NonogramCanvas.cellWidth - dx;
        this.screenY = NonogramCanvas.boardY + (this.targetY - gridRow) * NonogramCanvas.cellHeight - dy;
    }
    
    public final void update()
    {
        switch (this.state)
        {
            case 0:
            {
                return;
            }
            case 1:
            {
                switch (this.kind)
                {
                    case 0:
                    case 1:
                    case 2:
                    {
                        this.progress += this.step;
                        // Ends one step past duration, so drawn frames use progress up to
                        // duration; with step 1 and duration 50, the 51st update resets progress
                        // to 0 and stops.
                        if (this.progress >= this.duration + this.step)
                        {
                            this.progress = 0;
                            this.state = 0;
                            break;
                        }
                        break;
                    }
                    case 3:
                    {
                        // Counts down and stops at or below 0; progress is not clamped, so it can
                        // end below 0.
                        this.progress -= this.step;
                        if (this.progress <= 0)
                        {
                            this.state = 0;
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Should run after update each tick, because kind 2 finishes its phases here rather than in
     * update.
     */
    public final void draw(final Graphics g)
    {
        int originX = 0;
        int originY = 0;
        switch (this.state)
        {
            case 0:
            {
                return;
            }
            case 1:
            {
                switch (this.kind)
                {
                    case 0:
                    {
                        this.updatePosition();
                        // Fixed point with 8 fraction bits; shift binds looser than minus, so this
                        // is the 2-cell shrink times 256 over duration. With 16-pixel cells and
                        // duration 50 it is 163, giving a 48-pixel cross at progress 0 and (12288
                        // - 8150) >> 8 = 16 at progress 50.
                        final int shrinkPerStep=(NonogramCanvas.cellWidth * 3 - NonogramCanvas.cellWidth << 8) /this.duration;
                        int crossWidth;
                        int crossHeight;
                        crossHeight=crossWidth=((NonogramCanvas.cellWidth * 3 << 8) - shrinkPerStep * this.progress) >> 8;
                        // thirdW is the bar thickness. The first two point sets are the two
                        // diagonal bars, and the last two are the same bars widened by one pixel.
                        final int thirdW = NonogramCanvas.cellWidth / 3;
                        final int[] xpts0 = { thirdW, crossWidth, crossWidth - thirdW, 0 };
                        final int[] ypts0 = { 0, crossHeight - thirdW, crossHeight, thirdW };
                        final int[] xpts1 = { crossWidth - thirdW, 0, thirdW, crossWidth };
                        final int[] ypts1 = { 0, crossHeight - thirdW, crossHeight, thirdW };
                        final int[] xpts2 = { thirdW, crossWidth + 1, crossWidth - thirdW, -1 };
                        final int[] ypts2 = { -1, crossHeight - thirdW, crossHeight + 1, thirdW };
                        final int[] xpts3 = { crossWidth - thirdW, -1, thirdW, crossWidth + 1 };
                        final int[] ypts3 = { -1, crossHeight - thirdW, crossHeight + 1, thirdW };
                        // Centres the cross on the cell by moving back half its size and forward
                        // half a cell.
                        originX = this.screenX - (crossWidth >> 1) + (NonogramCanvas.cellWidth >> 1);
                        originY = this.screenY - (crossHeight >> 1) + (NonogramCanvas.cellHeight >> 1);
                        // The black pass goes first so the cross-coloured bars drawn after it
                        // leave only a one-pixel rim showing.
                        g.setColor(0);
                        Assets.drawPolygon(g, xpts2, originX, ypts2, originY);
                        Assets.drawPolygon(g, xpts3, originX, ypts3, originY);
                        g.setColor(NonogramCanvas.crossColor);
                        Assets.drawPolygon(g, xpts0, originX, ypts0, originY);
                        Assets.drawPolygon(g, xpts1, originX, ypts1, originY);
                        break;
                    }
                    case 1:
                    {
                        this.updatePosition();
                        // Same fixed-point shrink as kind 0, but from 2 cells down to 1.
                        final int shrinkPerStep=(NonogramCanvas.cellWidth * 2 - NonogramCanvas.cellWidth << 8) /this.duration;
                        int tileWidth;
                        int tileHeight;
                        tileHeight=tileWidth=((NonogramCanvas.cellWidth * 2 << 8) - shrinkPerStep * this.progress) >> 8;
                        this.screenX = this.screenX - (tileWidth >> 1) + (NonogramCanvas.cellWidth >> 1);
                        this.screenY = this.screenY - (tileHeight >> 1) + (NonogramCanvas.cellHeight >> 1);
                        // The width doubles as the index into tileImages, so an image must exist
                        // for every width from one cell to two; anchor 20 is TOP | LEFT.
                        g.drawImage(NonogramCanvas.tileImages[tileWidth], this.screenX + 1, this.screenY + 1, 20);
                        break;
                    }
                    case 2:
                    {
                        this.updatePosition();
                        // Insets the cell by 2 pixels; originX is the right inset edge, where the
                        // second diagonal starts.
                        final int left = this.screenX + 2;
                        final int top = this.screenY + 2;
                        originX = this.screenX + NonogramCanvas.cellWidth - 2;
                        // Clears the cell interior with the board colour so the strokes start on
                        // an empty cell.
                        g.setColor(NonogramCanvas.palettes[NonogramCanvas.paletteIndex][NonogramCanvas.boardColorIndex]);
                        g.fillRect(left, top, NonogramCanvas.cellWidth - 2, NonogramCanvas.cellHeight - 2);
                        final int growPerStep=(NonogramCanvas.cellWidth << 8) /this.duration;
                        int offsetX;
                        int offsetY;
                        // Example: 16-pixel cells and duration 50 give growPerStep 81, so the
                        // offset reaches the 12-pixel limit at progress 38.
                        offsetY=offsetX=growPerStep * this.progress >> 8;
                        switch (this.phase)
                        {
                            case 0:
                                // At the limit the first diagonal is clamped, progress restarts at
                                // 0 and the second diagonal begins.
                                if (offsetX >= NonogramCanvas.cellWidth - 4)
                                {
                                    offsetY = offsetX = NonogramCanvas.cellWidth - 4;
                                    this.progress = 0;
                                    this.phase = 1;
                                }
                                g.setColor(NonogramCanvas.crossColor);
                                g.drawLine(left, top, left + offsetX, top + offsetY);
                                // Three parallel lines one pixel apart make each stroke about
                                // three pixels thick.
                                g.drawLine(left + 1, top, left + offsetX, top + offsetY - 1);
                                g.drawLine(left, top + 1, left + offsetX - 1, top + offsetY);
                                break;
                            case 1:
                                // When the second diagonal is complete, the effect stops from
                                // inside draw.
                                if (offsetX >= NonogramCanvas.cellWidth - 4)
                                {
                                    offsetY = offsetX = NonogramCanvas.cellWidth - 4;
                                    this.phase = 0;
                                    this.state = 0;
                                }
                                g.setColor(NonogramCanvas.crossColor);
                                // The first diagonal stays at full length while the second grows
                                // from the top-right corner.
                                g.drawLine(left, top, left + NonogramCanvas.cellWidth - 4, top + NonogramCanvas.cellHeight - 4);
                                g.drawLine(left + 1, top, left + NonogramCanvas.cellWidth - 4, top + NonogramCanvas.cellHeight - 4 - 1);
                                g.drawLine(left, top + 1, left + NonogramCanvas.cellWidth - 4 - 1, top + NonogramCanvas.cellHeight - 4);
                                g.drawLine(originX, top, originX - offsetX, top + offsetY);
                                g.drawLine(originX - 1, top, originX - offsetX, top + offsetY - 1);
                                g.drawLine(originX, top + 1, originX - offsetX + 1, top + offsetY);
                                break;
                        }
                        break;
                    }
                    case 3:
                    {
                        g.setColor(0);
                        // Skips updatePosition: the square is centred on targetX and targetY as
                        // raw pixels, with side length progress.
                        g.fillRect(this.targetX - this.progress / 2, this.targetY - this.progress / 2, this.progress, this.progress);
                        break;
                    }
                }
            }
        }
    }
}
