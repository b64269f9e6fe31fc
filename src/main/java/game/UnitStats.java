package game;

/**
 * Each row of table is indexed by state.state and each column is one stat.
 */
final class UnitStats {

  static int[][] table;

  /**
   * The bonus applies only in Screen.mode 3 and never for state 1 or 2.
   */
  public static int getSpeed( GameState state ) {
    int bonus = 0;
    if( 3 == Screen.mode
        && state.state != 1
        && state.state != 2 )
    {
      bonus = LevelLoader2.speedBonus;
    }
    return FixedMath.fixedMultiply( table[ state.state ][ 1 ],
                                    LevelLoader2.getMotionStep() ) + bonus;
  }

  public static int getAcceleration( GameState state ) {
    return table[ state.state ][ 2 ];
  }

  public static int getReverseLimit( GameState state ) {
    return table[ state.state ][ 3 ];
  }

  public static int getReverseBrake( GameState state ) {
    return table[ state.state ][ 5 ];
  }

  public static int getDriftLimit( GameState state ) {
    return table[ state.state ][ 6 ];
  }

}
