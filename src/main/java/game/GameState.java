/*
 * Groups the shared state of one game session: a preallocated pool of track nodes, a cursor, an
 * emitter, three points, channel state, a link chain and counters and flags. The constructor
 * builds every owned object up front, so fields such as leader and segment start null until set
 * elsewhere.
 */
package game;

public final class GameState {

    public TrackNode[] nodes;
    public int nodeCount;
    public Point listA;
    public Point listB;
    public Point listC;
    public ChannelState primary;
    public ChannelState secondary;
    public Agent emitter;
    public TrackCursor cursor;
    public int type;
    public Link chain;
    public Segment segment;
    public Actor2 leader;
    public int progress;
    public int highestBand;
    public int arrivalTime;
    public boolean active;
    public boolean running;
    public boolean busy;
    public int cooldown;
    public int state;

    public GameState() {
        nodeCount = 0;
        // All 150 node slots are filled immediately, while nodeCount starts at zero separately, so
        // the array length does not give the number of nodes in use.
        nodes = new TrackNode[150];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new TrackNode();
        }
        cursor = new TrackCursor();
        emitter = new Agent();
        chain = new Link();
        listA = new Point();
        listB = new Point();
        listC = new Point();
        primary = new ChannelState();
        // Must run after chain is constructed; initSelf takes the new link as its argument.
        LinkUtil.initSelf(chain);
        active = false;
        running = true;
        busy = false;
        // Progress is kept in fixed point, converted from 100 here.
        progress = FixedMath.toFixed(100);
        highestBand = 0;
        leader = null;
        segment = null;
        arrivalTime = 0;
    }
}
