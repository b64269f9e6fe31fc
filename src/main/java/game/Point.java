/*
 * Mutable 2D integer point used as scratch storage. setAngle fills it with the FixedMath cosine
 * and sine of an angle to give a direction.
 */
package game;

final class Point {
   public int x;
   public int y;

   public Point() {
      this.set(0, 0);
   }

   public Point(int x, int y) {
      this.set(x, y);
   }

   public final void setAngle(int angle) {
      this.x = FixedMath.cos(angle);
      this.y = FixedMath.sin(angle);
   }

   public final void set(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void copyFrom(Point other) {
      this.set(other.x, other.y);
   }
}
