package game;

/**
 * end > 0 selects the record from the cursor that width seeks.
 */
final class Segment {
    int start;
    int end;
    int width;
}
