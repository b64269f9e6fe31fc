package game;

/**
 * a general purpose entity type
 */
public final class Actor2 {

    // Generic kinematics.
    public int   checked;
    public int   segmentOffset;
    public int   x;
    public int   y;
    public int   prevX;
    public int   prevY;
    public int   speed;
    public int   angle;

    // generic state
    public int     segmentIndex;
    public int     countdown;
    public byte    chainDepth;
    boolean flipped;

    // entity identification
    public int   id;
    public int   state;
    public int   kind;
    public byte  blocked;
    public byte  gapCount;
    public byte  laps;

    public int   facing;
    public short[]  tags = new short[4];

    public boolean pushed;

    public int   holdMode;

    public boolean visible;
    // animation for this entity,  or null
    public Animation sprite;

    public Link  route;
    public int   poolIndex = 0;
    public int   radius;
    public int   holdTime;
    public int   waypoint;

    public Actor2() {
        id = -1;
        // An id of -1 and a segmentIndex of -5 mark an unused entity that has not yet reached any
        // segment.
        segmentIndex = -5;
        holdMode = 0;
        checked = 0;
        segmentOffset = 0;
        countdown = 0;
        chainDepth = 0;
        blocked = 0;
        gapCount = 0;
        pushed = false;
        flipped = false;

        radius = GameAssets.halfWidth;
        for( int n=0; n<4; ++n ) {
            // A value of -1 in tags marks an empty entry.
            tags[n] = -1;
        }
    }
}
