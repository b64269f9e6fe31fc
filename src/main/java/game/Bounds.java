package game;

/**
 * Plain rectangle of four edge coordinates.
 */
final class Bounds {
  
  int left;
  int top;
  int right;
  int bottom;
}
