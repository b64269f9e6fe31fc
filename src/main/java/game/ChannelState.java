/*
 * Holds one channel's animation track, timer, index, position and two end points; release stops
 * the attached track by clearing its playing flag and detaches it.
 */
package game;

final class ChannelState {

    Animation track;
    int timer;
    int index;
    public int posX;
    public int posY;
    Point endPoint;
    Point otherEndPoint;

    public ChannelState() {
        endPoint = new Point();
        otherEndPoint = new Point();
        track = null;
        timer = 0;
        index = 0;
    }

    final boolean hasTrack() {
        if (track != null) {
            return true;
        }
        return false;
    }

    /**
     * Safe to call repeatedly, since the null check makes a second call do nothing.
     */
    public final void release() {
        if (track != null) {
            track.playing = false;
            track = null;
        }
    }
}
