/*
 * Draws an Actor2 on a Graphics in several styles. Each method first copies the actor's
 * fixed-point position (10 fractional bits, so >>10 gives pixels) into one shared scratch Point,
 * so these calls must not overlap. kind and id pick the image: a kind of -1 selects the frame or
 * slot icon by id, while other kinds add the title label or pick a HUD panel by kind.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class ActorRenderer {

    private static Point scratch = new Point();


    /** draw the entity */
    public static void drawActor(Graphics g, Actor2 e) {
        PointMath.copyPosition(e, scratch);
        // An actor of kind -1 is drawn only as its frame icon, never through its sprite, and the
        // title label is skipped because drawActorShadow draws it only for other kinds.
        if( e.kind==-1 ) {
            drawActorShadow(g, e);
            return;
        }
        if( e.sprite != null ) {
            // Unlike drawActorIcon and drawActorOverlay, this method draws nothing for a sprite
            // that is not playing.
            if( e.sprite.playing ) {
                e.sprite.drawCurrent(g, scratch.x >> 10, scratch.y >> 10);
            }
        }
    }

    public static void drawActorBody(Graphics g, Actor2 e) {
        drawActorShadow(g, e);
    }
    public static void drawActorFace(Graphics g, Actor2 e) {
        drawActorShadow(g, e);
    }
    public static void drawActorHead(Graphics g, Actor2 e) {
        drawActorShadow(g, e);
    }
    public static void drawActorLegs(Graphics g, Actor2 e) {
        drawActorShadow(g, e);
    }

    public static void drawActorIcon(Graphics g, Actor2 e) {
        PointMath.copyPosition(e, scratch);
        if( e.sprite != null ) {
            e.sprite.drawCurrent(g, scratch.x >> 10, scratch.y >> 10);
        } else {
            GameAssets.digitIcons[0].drawAnchored(g, scratch.x >> 10, scratch.y >> 10, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    public static void drawActorOverlay(Graphics g, Actor2 e) {
        PointMath.copyPosition(e, scratch);
        if( e.sprite != null ) {
            e.sprite.drawCurrent(g, scratch.x >> 10, scratch.y >> 10);
        }
    }

    public static void drawActorMarker(Graphics g, Actor2 e) {
        PointMath.copyPosition(e, scratch);
        int typeIdx = e.kind;
        if( typeIdx==-1 ) {
            int x = FixedMath.fromFixed(scratch.x);
            int y = FixedMath.fromFixed(scratch.y);
            int slotIdx = e.id;
            // e.id must be a valid index into slotIcons, so the default id of -1 set by Actor2
            // cannot be drawn here.
            GameAssets.slotIcons[slotIdx].drawAnchored(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            int x = FixedMath.fromFixed(scratch.x);
            int y = FixedMath.fromFixed(scratch.y);
            GameAssets.hudPanels[typeIdx].drawAnchored(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawActorShadow(Graphics g, Actor2 e) {
        PointMath.copyPosition(e, scratch);
        int slotIdx = e.id;
        int typeIdx = e.kind;
        int x = FixedMath.fromFixed(scratch.x);
        int y = FixedMath.fromFixed(scratch.y);
        GameAssets.frameIcons[slotIdx].drawAnchored(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
        if( typeIdx!=-1 ) {
            GameAssets.titleLabel.drawAnchored(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }

    }
}
