/*
 * Views one row or column of Assets.grid as a line of cells, orientation 0 reading grid[i][number]
 * and any other value grid[number][i]. The find and skip methods scan for cell states (1 start, 2
 * open, 0 unset), setCell writes states and flags Assets.changed, and the line owns the Clue
 * objects built from its run sizes.
 */
package app.crossword;

import java.util.Vector;

public final class Line {

    private int orientation, number;
    public Clue[] clues;

    public Line(int lineOrientation, int lineNumber) {
        orientation = lineOrientation;
        number = lineNumber;
    }

    public final void setClues(Vector sizes) {
        clues = new Clue[sizes.size()];
        for (int i = 0; i < sizes.size(); i++)
            clues[i] = new Clue(this, i, ((Integer) sizes.elementAt(i)).intValue());
    }

    /**
     * Positions outside 0..gridSize-1 read as -1, so scans can step one past either end; in packed
     * mode the state sits above the low two bits.
     */
    public final int cellState(int i) {
        if (i < 0 || i >= Assets.gridSize)
            return -1;
        int state = orientation == 0 ? Assets.grid[i][number] : Assets.grid[number][i];
        return Assets.packed ? state >> 2 : state;
    }

    public final int findNextOpen(int i) {
        do
            if (cellState(i) == 2) // open
                return i;
            else i++;
        while (i != Assets.gridSize);
        return -1;
    }

    /**
     * Returns gridSize when no start remains, where findNextStartOrNone returns -1 for the same
     * case.
     */
    public final int findNextStart(int i) {
        do
            if (cellState(i) == 1) // start
                return i;
            else if (++i >= Assets.gridSize)
                return Assets.gridSize;
        while (true);
    }

    public final int findNextStartOrNone(int i) {
        do
            if (cellState(i) == 1) // start
                return i;
            else if (++i >= Assets.gridSize)
                return -1;
        while (true);
    }

    public final int findPrevStart(int i) {
        do
            if (cellState(i) == 1) // start
                return i;
            else if (--i < 0)
                return -1;
        while (true);
    }

    /**
     * Returns the first non-open position at or after i, or gridSize if open cells run to the end.
     */
    public final int skipOpenForward(int i) {
        do
            if (cellState(i) == 2) // open
                i++;
            else return i;
        while (i < Assets.gridSize);
        return Assets.gridSize;
    }

    public final void setCell(int type, int pos) {
    	if (pos < 0 || pos >= Assets.gridSize)
    		return;
    	// Writing the state a cell already has does nothing, and only a cell in state 0 takes a
    	// new one, so states are never overwritten; type is ORed in, shifted left by two in packed
    	// mode to match cellState.
    	if (cellState(pos) == type)
            return;
        if (cellState(pos) != 0) {
            throw sneakyThrow(new Exception("setting " + type + " on "
                + cellState(pos) + " at " + pos + " of " + toString()));
        }
        if (Assets.packed) type <<= 2;
        if (orientation == 0)
            Assets.grid[pos][number] |= type;
        else Assets.grid[number][pos] |= type;
        Assets.changed = true;
    }

    public final String toString() {
        StringBuffer clueText = new StringBuffer();
        for (int i = 0; i < clues.length; i++)
            clueText.append(clues[i] + "  ");
        return (orientation == 0 ? "COL" : "ROW")
            + " " + number + " [ " + clueText + "]";
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
