package game;

/**
 * Cursor over GameWorld.checkpoints; position -1 means nothing is selected yet.
 */
final class TrackCursor {

  private int position;
  int steps;

  public TrackCursor() {
    // Starting at -1 makes the first next() land on checkpoint 0.
    seek( -1 );
  }

  public final void seek( int index ) {
    position = index;
    steps = 0;
  }

  public final int getThreshold() {
    return GameWorld.checkpoints[ position ].threshold;
  }

  public final int getTrigger() {
    return GameWorld.checkpoints[ position ].trigger;
  }

  public final int getRecordIndex() {
    return GameWorld.checkpoints[ position ].recordIndex;
  }

  /**
   * Advances one slot, follows at most one link, resets steps and returns the new threshold.
   */
  public final int next() {
    Bounds checkpoint;
    // a checkpoint with a link continues at the linked one
    if( ( checkpoint = GameWorld.checkpoints[ ++position ] ).link != -1 ) {
      position = checkpoint.link;
    }
    steps = 0;
    return GameWorld.checkpoints[ position ].threshold;
  }

  public final void addSteps( int steps ) {
    this.steps += steps;
  }

}
