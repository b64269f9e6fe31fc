package game;

/**
 * A checkpoint of GameWorld.checkpoints: its trigger kind, threshold, link to another checkpoint
 * (-1 for none) and record index.
 */
final class Bounds {
  
  int trigger;
  int threshold;
  int link;
  int recordIndex;
}
