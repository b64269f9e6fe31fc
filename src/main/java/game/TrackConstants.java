/*
 * Defines trackLimit, set in the static initializer to 120 converted to fixed point, together with
 * a local array of track type names.
 */
package game;

public final class TrackConstants {

    public static final int trackLimit;

    static {
        String[] trackTypes = new String[]{"pusher", "popper", "pusherpopper", "orbitsNext", "orbitsPrev", "projectile",
            "chuteprojectile", "trackNormal", "trackSlow", "trackStop", "trackReverse", "trackBomb"};
        trackLimit = FixedMath.toFixed(120);
    }

}
