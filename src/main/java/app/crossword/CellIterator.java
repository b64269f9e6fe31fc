package app.crossword;

/**
 * Walks the blank grid cells from a start index to the end of the grid, then runs a second pass
 * again from the same start index; result[3] tells the pass, 1 or 2.
 */
public final class CellIterator {

    private int col, row;
    private int pass;
    private int index;
    public boolean hasNext = false;
    private int[] result = new int[4];

    public CellIterator(int i) {
        index = i;
        pass = 0;
        advanceToEmpty();
    }

    /**
     * Finds the first blank cell at or after index; with none left, hasNext is false.
     */
    private void advanceToEmpty() {
        col = index % Assets.gridSize;
        row = index / Assets.gridSize;
        do
            if ((Assets.grid[row][col] >> 2) == 0) { // if the cell is blank
                hasNext = true;
                break;
            }
            else if (++col == Assets.gridSize) {
                col = 0; // wrap to the next row
                if (++row == Assets.gridSize) {  // stop after the last row
                    hasNext = false;
                    break;
                }
            }
        while (true);
    }
    /**
     * Returns the same shared array each call, so callers must copy the values before calling
     * again.
     */
    public final int[] next() {
        result[0] = col;
        result[1] = row;
        result[2] = row * Assets.gridSize + col;
        result[3] = pass == 0 ? 1 : 2;
        hasNext = true;
        do
            if (++col == Assets.gridSize) {
                col = 0; // wrap horizontally
                if (++row == Assets.gridSize) {
                    hasNext = false; //  and vertically at the end
                    break;
                }
            }
        while ((Assets.grid[row][col] >> 2) != 0); // until a blank space
        // Once the first pass runs out, the second pass starts again from the original index.
        if ( ! hasNext && pass == 0) {
            pass = 1; // scan again from the start index
            advanceToEmpty();
        }
        return result;
    }
}
