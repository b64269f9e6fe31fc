/*
 * Fixed-point 2D collision helpers: segment crossing, a swept segment against an edge that also
 * yields the edge normal, circle overlap, and the closest point on a segment. Values use 1024 as
 * one, as the parameter range checks show. Every method writes into static scratch Points, so
 * calls share state and must not overlap across threads.
 */
package game;

public final class Geometry {
   private static Point dirP = new Point();
   private static Point dirQ = new Point();
   private static Point offsetPQ = new Point();
   private static Point[] segmentEnds = new Point[2];
   private static Point segmentMin = new Point();
   private static Point segmentMax = new Point();
   private static Point hitPoint = new Point();
   private static Point edgeMin = new Point();
   private static Point edgeMax = new Point();
   private static Point[] edgeEnds = new Point[2];
   private static Point pointTmp = new Point();
   private static Point edgeTmp = new Point();

   static {
      // Scratch points that are created but never used.
      new Point();
      Point[] sparePair = {new Point(), new Point()};
      new Point();
      new Point();
      new Point();
      new Point();
      new Point();
      Point[] spareBoundsA = {new Point(), new Point()};
      Point[] spareBoundsB = {new Point(), new Point()};
   }

   /**
    * Solves p1 + t(p2 - p1) = q1 + u(q2 - q1) with 2D cross products. div is the cross product of
    * the two directions, so parallel or collinear segments, where div is 0, report no hit. A
    * crossing counts only when both t and u lie in 0..1024, the fixed-point 0..1 range, endpoints
    * included. out may be null to test for a crossing without computing the point.
    */
   public static boolean intersectSegments(Point out, Point p1, Point p2, Point q1, Point q2) {
      boolean found = false;
      FixedMath.subtractVectors(dirP, p2, p1);
      FixedMath.subtractVectors(dirQ, q2, q1);
      int div;
      if ((div = FixedMath.fixedMultiply(dirP.x, dirQ.y) - FixedMath.fixedMultiply(dirP.y, dirQ.x)) != 0) {
         FixedMath.subtractVectors(offsetPQ, q1, p1);
         int t = FixedMath.fixedDivide(FixedMath.fixedMultiply(offsetPQ.x, dirQ.y) - FixedMath.fixedMultiply(offsetPQ.y, dirQ.x), div);
         int u = FixedMath.fixedDivide(FixedMath.fixedMultiply(offsetPQ.x, dirP.y) - FixedMath.fixedMultiply(offsetPQ.y, dirP.x), div);
         if (t >= 0 && t <= 1024 && u >= 0 && u <= 1024) {
            found = true;
            if (out != null) {
               out.x = p1.x + FixedMath.fixedMultiply(t, p2.x - p1.x);
               out.y = p1.y + FixedMath.fixedMultiply(t, p2.y - p1.y);
            }
         }
      }

      return found;
   }

   /**
    * Widens min and max to take in the first count points, at most two. It never resets them, so
    * the boxes keep the extents left by earlier calls.
    */
   private static void expandBounds(Point[] pts, int count, Point min, Point max) {
      for(int i = 0; i < 2; i++) {
         if (i < count) {
            if (pts[i].x < min.x) {
               min.x = pts[i].x;
            }

            if (pts[i].x > max.x) {
               max.x = pts[i].x;
            }

            if (pts[i].y < min.y) {
               min.y = pts[i].y;
            }

            if (pts[i].y > max.y) {
               max.y = pts[i].y;
            }
         }
      }
   }

   /**
    * Tests the segment from segStart to segEnd against edge[0]-edge[1] only, running a
    * bounding-box overlap test before the exact crossing test. On a hit, hit gets the crossing
    * point. normal gets the edge direction rotated a quarter turn, (-dy, dx), divided by the edge
    * length shifted left 5.
    */
   public static boolean sweepSegment(Point hit, Point normal, Point[] edge, int edges, Point segStart, Point segEnd) {
      boolean found = false;
      segmentEnds[0] = segStart;
      segmentEnds[1] = segEnd;
      expandBounds(segmentEnds, 2, segmentMin, segmentMax);

      for(int i = 0; i < 1; i++) {
         edgeEnds[0] = edge[0];
         edgeEnds[1] = edge[1];
         expandBounds(edgeEnds, 2, edgeMin, edgeMax);
         // bounding boxes overlap
         if (!(edgeMin.x > segmentMax.x || edgeMin.y > segmentMax.y || segmentMin.x > edgeMax.x || segmentMin.y > edgeMax.y)
               && intersectSegments(hitPoint, edge[0], edge[1], segStart, segEnd)) {
            FixedMath.subtractVectors(pointTmp, hitPoint, segStart);
            hit.x = hitPoint.x;
            hit.y = hitPoint.y;
            FixedMath.subtractVectors(edgeTmp, edge[1], edge[0]);
            int length = FixedMath.sqrt(FixedMath.lengthSquared(edgeTmp)) << 5;
            // A zero-length edge returns false even though hit has already been written.
            if (length == 0) {
               return found;
            }

            normal.x = FixedMath.fixedDivide(-edgeTmp.y, length);
            normal.y = FixedMath.fixedDivide(edgeTmp.x, length);
            found = true;
         }
      }

      return found;
   }

   /**
    * Two circles overlap or touch when the squared distance between centres is at most the squared
    * sum of the radii. For example, centres 3 apart in x and 4 in y give 25, and radii 2 and 3
    * give 25, so the result is true.
    */
   public static boolean withinRadius(int x1, int y1, int r1, int x2, int y2, int r2) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      int distSq = FixedMath.fixedMultiply(dx, dx) + FixedMath.fixedMultiply(dy, dy);
      int sumR = r1 + r2;
      return distSq <= FixedMath.fixedMultiply(sumR, sumR);
   }

   private static Point vecA = new Point();
   private static Point vecB = new Point();

   /**
    * Returns the fixed-point parameter t of the point on the segment closest to point, and writes
    * that point to out. Projections of zero or less clamp to start with t = 0, and those past the
    * end clamp to end with t = 1024. For start (0,0), end (10,0) and point (4,3), dot 40 over
    * lenSq 100 gives t = 0.4, about 409, and out is (4,0).
    */
   public static int projectOnSegment(Point out, Point start, Point end, Point point) {
      FixedMath.subtractVectors(vecA, end, start);
      FixedMath.subtractVectors(vecB, point, start);
      int dot;
      int lenSq;
      int t;
      if ((dot = FixedMath.dotProduct(vecB, vecA)) <= 0) {
         t = 0;
         out.x = start.x;
         out.y = start.y;
      } else if (dot >= (lenSq = FixedMath.dotProduct(vecA, vecA))) {
         t = 1024;
         out.x = end.x;
         out.y = end.y;
      } else {
         t = FixedMath.fixedDivide(dot, lenSq);
         FixedMath.scaleVector(out, vecA, t);
         FixedMath.addVectors(out, start, out);
      }

      return t;
   }
}
