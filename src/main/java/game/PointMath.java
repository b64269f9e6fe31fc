/*
 * Moves Vec2 and Actor2 positions, which are fixed point with 10 fractional bits, each kept with a
 * previous position. advance computes the new position from the previous one plus velocity times
 * time. So time counts from the last savePosition or setPosition, and repeated advance calls
 * without savePosition do not add up.
 */
package game;

final class PointMath {

    // temp vars used by advance behavior
    private static Point scratch = new Point();


    public static void copyPrevPosition(Actor2 e, Point p) {
        p.x = e.prevX;
        p.y = e.prevY;
    }

    public static void copyPosition(Actor2 e, Point p) {
        p.x = e.x;
        p.y = e.y;
    }

    public static void setPosition(Vec2 e, int x, int y) {
        e.x     = x;
        e.y     = y;
        // Setting prev as well makes the next advance start from this point instead of from a
        // stale one.
        e.prevX = x;
        e.prevY = y;
    }

    public static void setPosition(Actor2 e, int x, int y) {
        e.x     = x;
        e.y     = y;
        e.prevX = x;
        e.prevY = y;
    }

    /**
     * Both overloads store speed and angle, Vec2 in its velX and velY fields. The advance methods
     * read them that way.
     */
    public static void setVelocity(Vec2 e, int angle, int speed) {
        e.velX = speed;
        e.velY = angle;
    }

    public static void setVelocity(Actor2 e, int angle, int speed) {
        e.speed = speed;
        e.angle = angle;
    }

    public static void advance(Vec2 e, int time) {
        scratch.setAngle(e.velY);
        scratch.x = FixedMath.fixedMultiply(scratch.x, e.velX);
        scratch.y = FixedMath.fixedMultiply(scratch.y, e.velX);
        e.x       = e.prevX + FixedMath.fixedMultiply(scratch.x, time);
        e.y       = e.prevY + FixedMath.fixedMultiply(scratch.y, time);
    }

    public static void advance(Actor2 e, int time) {
        // scratch is filled from the angle by setAngle, then scaled by speed. It is shared by both
        // overloads.
        scratch.setAngle(e.angle);
        scratch.x = FixedMath.fixedMultiply(scratch.x, e.speed);
        scratch.y = FixedMath.fixedMultiply(scratch.y, e.speed);
        e.x       = e.prevX + FixedMath.fixedMultiply(scratch.x, time);
        e.y       = e.prevY + FixedMath.fixedMultiply(scratch.y, time);
    }

    public static void savePosition(Vec2 e) {
        e.prevX = e.x;
        e.prevY = e.y;
    }

    public static void savePosition(Actor2 e) {
        e.prevX = e.x;
        e.prevY = e.y;
    }

    public static boolean isOffScreen(Vec2 e) {
        int x = e.x >> 10;
        int y = e.y >> 10;
        // The bounds are inclusive, so x equal to canvasWidth still counts as on screen. The shift
        // rounds toward minus infinity, so any fixed x from -1024 to -1 gives -1 and counts as off
        // screen.
        return x < 0 || x > Control.canvasWidth || y < 0 || y > Control.canvasHeight;
    }

    public static boolean isOffScreen(Actor2 e) {
        int x = e.x >> 10;
        int y = e.y >> 10;
        return x < 0 || x > Control.canvasWidth || y < 0 || y > Control.canvasHeight;
    }

}
