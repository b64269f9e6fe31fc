/*
 * Tests whether two moving circles touch during one step and stores when in hitTime. A
 * bounding-box test of both swept paths rejects early, then the end positions are checked, and
 * finally the closest approach of the relative motion decides. The static arrays are scratch space
 * reused for boxes, velocities and positions, so calls must not overlap.
 */
package game;

public final class SweepCollider {
    public static int hitTime;

    private static int[][] sweepBounds = new int[2][2];

    private static int[][] sweepTargets = new int[2][2];

    private static int[] tmpVec = new int[2];

    /**
     * Each difference is shifted right by 5 before squaring, so the result is the squared distance
     * divided by 1024 with smaller products; a difference of 3200 becomes 100, giving 10000.
     */
    private static final int distanceSquared(int[] a, int[] b) {
        return (b[0] - a[0] >> 5) * (b[0] - a[0] >> 5) + (b[1] - a[1] >> 5) * (b[1] - a[1] >> 5);
    }

    public static boolean sweepIntersect(int[] posA, int[] posAEnd, int[] posB, int[] posBEnd, int radiusA, int radiusB, int maxTime) {
        if (posA[0] < posAEnd[0]) {
            sweepBounds[0][0] = posA[0] - radiusA;
            sweepTargets[0][0] = posAEnd[0] + radiusA;
        } else {
            sweepTargets[0][0] = posA[0] + radiusA;
            sweepBounds[0][0] = posAEnd[0] - radiusA;
        }

        if (posA[1] < posAEnd[1]) {
            sweepBounds[0][1] = posA[1] - radiusA;
            sweepTargets[0][1] = posAEnd[1] + radiusA;
        } else {
            sweepTargets[0][1] = posA[1] + radiusA;
            sweepBounds[0][1] = posAEnd[1] - radiusA;
        }

        if (posB[0] < posBEnd[0]) {
            sweepBounds[1][0] = posB[0] - radiusB;
            sweepTargets[1][0] = posBEnd[0] + radiusB;
        } else {
            sweepTargets[1][0] = posB[0] + radiusB;
            sweepBounds[1][0] = posBEnd[0] - radiusB;
        }

        if (posB[1] < posBEnd[1]) {
            sweepBounds[1][1] = posB[1] - radiusB;
            sweepTargets[1][1] = posBEnd[1] + radiusB;
        } else {
            sweepTargets[1][1] = posB[1] + radiusB;
            sweepBounds[1][1] = posBEnd[1] - radiusB;
        }

        boolean overlap = (sweepBounds[0][0] < sweepTargets[1][0] &&
                sweepBounds[0][1] < sweepTargets[1][1] &&
                sweepTargets[0][0] > sweepBounds[1][0] &&
                sweepTargets[0][1] > sweepBounds[1][1]);

        if (!overlap) {
            return false;
        }

        int radiusSumSq = radiusA + radiusB;
        // Shifted by 10 to match the scaling of distanceSquared.
        radiusSumSq = (radiusSumSq * radiusSumSq) >> 10;
        int scaledTime = maxTime << 10;

        int totalSqDist;
        // An end distance of exactly zero skips this early exit and goes on to the
        // closest-approach test.
        if ((totalSqDist = distanceSquared(posAEnd, posBEnd)) > 0 && totalSqDist <= radiusSumSq) {
            hitTime = maxTime;

            return true;
        }
        if (maxTime < 1) {
            return false;
        }
        // per-step velocities of both movers
        int[] velocity = sweepBounds[0];
        FixedMath.subtract(tmpVec, posAEnd, posA);
        // Shifting both sides by 10 before dividing gives each body's movement per time unit.
        velocity[0] = (tmpVec[0] << 10) / scaledTime;
        velocity[1] = (tmpVec[1] << 10) / scaledTime;

        velocity = sweepBounds[1];
        FixedMath.subtract(tmpVec, posBEnd, posB);
        velocity[0] = (tmpVec[0] << 10) / scaledTime;
        velocity[1] = (tmpVec[1] << 10) / scaledTime;

        int[] relVelocity = sweepTargets[0];

        int[] relPosition = sweepTargets[1];

        FixedMath.subtract(relVelocity, sweepBounds[0], sweepBounds[1]);
        FixedMath.subtract(relPosition, posA, posB);

        // a is the squared relative speed and b is twice the dot product of relative position and
        // velocity, both scaled down by 1024 in the same way, so t = -b / 2a keeps its units. An a
        // below 1 means no relative motion, and t is then 0.
        int a = distanceSquared(sweepBounds[1], sweepBounds[0]);

        int b = ((relPosition[0] >> 5) * (relVelocity[0] >> 5) + (relPosition[1] >> 5) * (relVelocity[1] >> 5) << 1);

        int originSqDist = distanceSquared(posB, posA);
        // time of closest approach, in 10-bit fixed point
        int t = (a < 1) ? 0 : -((b << 10) / (a << 1));

        // A t of zero or less means the bodies are closest at the start, so the starting distance
        // counts and hitTime is 0. Example: maxTime 4 gives scaledTime 4096, and t 2048 lies
        // inside the step with hitTime 2.
        if (t <= 0) {
            hitTime = 0;
            totalSqDist = originSqDist;
        } else if (t >= scaledTime) {
            // closest approach lies past the end of the step; keep the end distance
            hitTime = maxTime;
        } else {
            // The positions at time t are built in the velocity slots with FixedMath.scale and
            // add, then compared.
            velocity = sweepBounds[0];
            FixedMath.scale(velocity, velocity, t);
            FixedMath.add(velocity, velocity, posA);
            velocity = sweepBounds[1];
            FixedMath.scale(velocity, velocity, t);
            FixedMath.add(velocity, velocity, posB);

            totalSqDist = distanceSquared(sweepBounds[0], sweepBounds[1]);
            hitTime = t >> 10;
        }

        return totalSqDist <= radiusSumSq;
    }
}
