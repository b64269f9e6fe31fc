/*
 * Walks every line once, all Assets.rowLines first and then all Assets.colLines, using the
 * gridSize read when the iterator was created; hasMore turns false only after the last column.
 */
package app.crossword;

public final class LineIterator {

    private int total = Assets.gridSize;
    private int phase, position;
    
    public LineIterator() {
        phase = 0;
        position = 0;
    }

    public final boolean hasMore() {
        if (phase == 1 && position == total)
            return false;
        return true;
    }

    public final Line nextLine() {
        if (phase == 0) {
            Line l = Assets.rowLines[position];
            if (++position == total) {
                phase = 1;
                position = 0;
            }
            return l;
        }
        return Assets.colLines[position++];
    }
}
