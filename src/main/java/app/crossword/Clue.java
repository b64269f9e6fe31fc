/*
 * Tracks where one clue run of fixed length can sit along a line: minStart..minEnd is its earliest
 * placement and maxStart..maxEnd its latest, with -1 in minStart or maxEnd meaning that side is
 * still unbounded. The setters only narrow these bounds, set Assets.changed, and throw when a
 * request would widen them, cross the other bound or leave the grid. confirm narrows both sides
 * around a known cell, and push/pop save and restore the bounds for trial moves.
 */
package app.crossword;

public final class Clue {

    public int index;
    public int length;
    public boolean across;
    public int minStart = -1;
    public int minEnd;
    public int maxStart;
    public int maxEnd = -1;
    private Line line;
    /**
     * Each push stores five ints, so the 15 slots hold three nested snapshots; pop must read them
     * back in exactly the reverse order of push.
     */
    private int[] stack;
    private int stackTop;
    
    public Clue(Line owner, int clueIndex, int clueLength) {
        index = clueIndex;
        length = clueLength;
        line = owner;
        stack = new int[15];
    }

    public final void push() {
        stack[stackTop++] = across ? 1 : 0;
        stack[stackTop++] = minStart;
        stack[stackTop++] = minEnd;
        stack[stackTop++] = maxStart;
        stack[stackTop++] = maxEnd;
    }

    public final void pop() {
        maxEnd = stack[--stackTop];
        maxStart = stack[--stackTop];
        minEnd = stack[--stackTop];
        minStart = stack[--stackTop];
        across = stack[--stackTop] == 1;
    }

    /**
     * Discards every saved snapshot without restoring any of them.
     */
    public final void clearStack() {
        stackTop = 0;
    }

    public final void setMinStart(int start) {
        if (maxEnd != -1 && start > maxEnd - length + 1)
            throw sneakyThrow(new Exception("setMinStart(" + start + ") moves start after "
                    + "end size=" + length + " ix=" + index + " " + line));
        // Valid starts lie in 0..gridSize-length; with gridSize 15 and length 4 the latest start
        // is 11, ending on cell 14.
        if (start < 0 || start >= Assets.gridSize - length + 1)
            throw sneakyThrow(new Exception("setMinStart(" + start + ") exceeded bounds"
                    + " size=" + length + " ix=" + index + " " + line));
        // An equal start is accepted too, so repeating a value still flags Assets.changed.
        if (minStart == -1 || start >= minStart) {
            minStart = start;
            minEnd = start + length - 1;
            Assets.changed = true;
            return;
        }
        throw sneakyThrow(new Exception("setMinStart(" + start + ") causes widening," + 
                " size=" + length + " ix=" + index + " " + line));
    }

    public final void setMaxEnd(int end) {
        if (minStart != -1 && end < minStart + length - 1)
            throw sneakyThrow(new Exception("setMaxEnd(" + end + ") moves end before"
                    + " start size=" + length + " ix=" + index + " " + line));
        // Valid ends lie in length-1..gridSize-1, and only an equal or earlier end is accepted,
        // with maxStart derived back from it.
        if (end < length - 1 || end >= Assets.gridSize)
            throw sneakyThrow(new Exception("setMaxEnd(" + end + ") exceeded bounds"
                    + " size=" + length + " ix=" + index + " " + line));
        if (maxEnd == -1 || end <= maxEnd) {
            maxStart = end - length + 1;
            maxEnd = end;
            Assets.changed = true;
            return;
        }
        throw sneakyThrow(new Exception("setMaxEnd(" + end + ") causes widening," + 
                " size=" + length + " ix=" + index + " " + line));
    }

    public final void confirm(int pos) {
        if (pos < minStart || (maxEnd != -1 && pos > maxEnd))
            throw sneakyThrow(new Exception("confirming(" + pos + ") is outside of bounds"
                    + " clue=" + this + " line=" + line));
        // Any run of this length covering pos starts no earlier than pos-length+1 and ends no
        // later than pos+length-1; for length 3 and pos 7 that is 5 and 9, so bounds 2..12 narrow
        // to 5..9.
        int newMinStart = pos - length + 1;
        int newMaxEnd = pos + length - 1;
        if (minStart < newMinStart) {
            Assets.log(false, "\t\t" + line + " clue" + index
                    + " confirmed " + pos + ", starting later");
            setMinStart(newMinStart);
        }
        // While maxEnd is still -1 this comparison fails, so an unbounded end stays unbounded.
        if (maxEnd > newMaxEnd) {
            Assets.log(false, "\t\t" + line + " clue" + index
                    + " confirmed " + pos + ", ending earlier");
            setMaxEnd(newMaxEnd);
        }
    }
    /**
     * Across clues show only the earliest range; the others show both ranges.
     */
    public final String toString() {
        if (across)
            return length + "!" + minStart + "-" + minEnd;
        else return length + "~" + "mn=" + minStart + "-" + minEnd
            + "_mx=" + maxStart + "-" + maxEnd;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked Exception escape without a throws clause; callers
        // write throw sneakyThrow(...) so the compiler sees each branch end.
        throw (T) thrown;
    }
}
