package game;

public final class GameState {

    public TrackNode[] channels;
    public int activeCount;
    public Point listA;
    public Point listB;
    public Point listC;
    public ChannelState primary;
    public ChannelState secondary;
    public Agent soundMixer;
    public TrackCursor player;
    public int volume;
    public Link audioOutput;
    public Segment listener;
    public Actor2 screen;
    public int delay;
    public int current;
    public int lastCount;
    public boolean paused;
    public boolean running;
    public boolean busy;
    public int stepA;
    public int stepB;

    public GameState() {
        activeCount = 0;
        // Fixed pool of 150 track nodes, all allocated up front so later code never finds a null
        // slot.
        channels = new TrackNode[150];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new TrackNode();
        }
        player = new TrackCursor();
        soundMixer = new Agent();
        audioOutput = new Link();
        listA = new Point();
        listB = new Point();
        listC = new Point();
        primary = new ChannelState();
        // Must run after audioOutput is constructed; initSelf takes the new link as its argument.
        LinkUtil.initSelf(audioOutput);
        paused = false;
        running = true;
        busy = false;
        // Delay is kept in fixed point, converted from 100 here.
        delay = FixedMath.toFixed(100);
        current = 0;
        screen = null;
        listener = null;
        lastCount = 0;
    }
}
