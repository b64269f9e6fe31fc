/*
 * Integer fixed-point math with 10 fractional bits, where 1024 means 1.0. It covers Point and
 * int[] vector helpers, table-based sine and arctangent, an integer square root, and angle helpers
 * in which a full turn is 360<<10 = 368640. angleOf builds on atan, mirrorAngle builds on
 * wrapAngle, and cos builds on sin. Both lookup tables are filled on first use and then shared by
 * all later calls.
 */
package game;

// Fixed-point values carry 10 fractional bits; angles are degrees in that format.
final class FixedMath {
  static {
    new Point();
  }

  /**
   * Each product is rescaled separately, so (1024,0)·(1024,0) gives 1024 and (1024,0)·(0,1024)
   * gives 0.
   */
  public static int dotProduct(Point a, Point b) {
    return fixedMultiply(a.x, b.x) + fixedMultiply(a.y, b.y);
  }

  /**
   * Any component beyond ±1034, a little over ±1.0, snaps the whole vector to that axis unit and
   * zeroes the other component. Checks run in order, so (2000, 2000) becomes (1024, 0) and the
   * later y test no longer fires.
   */
  public static void clampVector(Point vector) {
    if (vector.x >= 1034) {
      vector.x = 1024;
      vector.y = 0;
    }
    if (vector.x <= -1034) {
      vector.x = -1024;
      vector.y = 0;
    }
    if (vector.y >= 1034) {
      vector.y = 1024;
      vector.x = 0;
    }
    if (vector.y <= -1034) {
      vector.y = -1024;
      vector.x = 0;
    }
  }

  /**
   * Axes and both diagonals return exact multiples of 45° in fixed-point, such as 92160 for 90°
   * and 230400 for 225°. Other octants offset a quarter-turn base by atan of one component shifted
   * up 10 bits. A zero vector passes the x == y test and returns 45<<10.
   */
  public static int angleOf(Point vec) {
    int angle = 0;
    if (vec.x == vec.y) {
      if (vec.x < 0) {
        angle = 230400;
      } else {
        angle = 45 << 10;
      }
    } else if (vec.x == -vec.y) {
      if (vec.x < 0) {
        angle = 138240;
      } else {
        angle = 322560;
      }
    } else if (vec.x > 0) {
      if (vec.y > 0) {
        if (vec.x < vec.y) {
          angle = 92160 - (atan(vec.x) << 10);
        } else {
          angle = atan(vec.y) << 10;
        }
      } else if (vec.y < 0) {
        if (vec.x < -vec.y) {
          angle = (atan(vec.x) << 10) + 276480;
        } else {
          angle = 368640 - (atan(-vec.y) << 10);
        }
      } else if (vec.y == 0) {
        angle = 0;
      }
    } else if (vec.x < 0) {
      if (vec.y > 0) {
        if (-vec.x < vec.y) {
          angle = (atan(-vec.x) << 10) + 92160;
        } else {
          angle = 184320 - (atan(vec.y) << 10);
        }
      } else if (vec.y < 0) {
        if (vec.x > vec.y) {
          angle = 276480 - (atan(-vec.x) << 10);
        } else {
          angle = (atan(-vec.y) << 10) + 184320;
        }
      } else if (vec.y == 0) {
        angle = 184320;
      }
    } else if (vec.x == 0) {
      if (vec.y > 0) {
        angle = 92160;
      } else if (vec.y < 0) {
        angle = 276480;
      }
    }
    return angle;
  }

  /**
   * Only one turn is added or removed, so only inputs within one turn of [0, 368640) come back in
   * range; for example 409600 (400°) becomes 40960 (40°).
   */
  public static int wrapAngle(int angle) {
    if (angle >= 368640) {
      angle -= 368640;
    }
    if (angle < 0) {
      angle += 368640;
    }
    return angle;
  }

  /**
   * Reflects target about the direction opposite angle. Example: angle 92160 (90°) gives base
   * 276480 (270°); target 266240 (260°) lies 10240 below it, so the result is 256000 (250°).
   */
  public static int mirrorAngle(int angle, int target) {
    int diff = 0;
    int baseAngle = wrapAngle(angle - 184320);
    if (target > baseAngle) {
      diff = target - baseAngle;
    } else {
      diff = baseAngle - target;
    }
    if (diff > 0) {
      if (diff > 92160) {
        target = wrapAngle(target - 184320);
      }
    } else if (diff < 0 && diff < -92160) {
      target = wrapAngle(target + 184320);
    }
    if (target > baseAngle) {
      target = target + (target - baseAngle);
    } else {
      target = target - (baseAngle - target);
    }
    return wrapAngle(target);
  }

  public static final void addVectors(Point out, Point a, Point b) {
    out.x = a.x + b.x;
    out.y = a.y + b.y;
  }

  public static final void subtractVectors(Point out, Point a, Point b) {
    out.x = a.x - b.x;
    out.y = a.y - b.y;
  }

  public static final void scaleVector(Point out, Point src, int scale) {
    out.x = (src.x * scale) >> 10;
    out.y = (src.y * scale) >> 10;
  }

  public static int lengthSquared(Point vec) {
    return fixedMultiply(vec.x, vec.x) + fixedMultiply(vec.y, vec.y);
  }

  /**
   * The numerator is widened to long before the shift so its top bits survive; fixedDivide(1024,
   * 2048) is 512, i.e. 0.5, and a zero den throws ArithmeticException.
   */
  public static final int fixedDivide(int num, int den) {
    return (int)(((long)num << 10) / den);
  }

  /**
   * The long product avoids int overflow before rescaling: 2048 * 1536 >> 10 gives 3072, i.e. 2.0
   * × 1.5 = 3.0.
   */
  public static final int fixedMultiply(int a, int b) {
    return (int)(((long)a * b) >> 10);
  }

  public static final int toFixed(int v) {
    return v << 10;
  }

  public static final int fromFixed(int v) {
    return v >> 10;
  }

  /**
   * Shifting by 6 keeps 4 fractional bits, which fits a short for magnitudes below 2048.0.
   */
  public static final short toShortScaled(int v) {
    return (short)(v >> 6);
  }

  /**
   * t is fixed-point: 0 returns a, 1024 returns b, and 512 returns the midpoint.
   */
  public static final int lerp(int a, int b, int t) {
    return a + fixedMultiply(t, b - a);
  }

  /**
   * Inverse of lerp: ratio(0, 2048, 1024) is 512, and equal start and end divide by zero.
   */
  public static int ratio(int start, int end, int value) {
    return fixedDivide(value - start, end - start);
  }

  private static byte[] sineTable;
  private static int[] atanTable;


  /**
   * Input is fixed-point degrees truncated to whole degrees and folded into 0..90 by symmetry
   * before the lookup. The result is fixed-point, since full scale 256<<2 = 1024 is 1.0 at 90°.
   */
  public static final int sin( int x ) {
    int negated = 0;
    boolean mirrored = false;
    /*
     * convert to degree
     */
    x = x >> 10;
    if( x < 0 ) {
      x = -x;
      negated = 1;
    }
    /*
     * resize to 0 - 360
     */
    while( x >= 360 ) {
      x -= 360;
    }
    if( x > 180 ) {
      x = 360 - x;
      mirrored = true;
    }
    if( x > 90 && x <= 180 ) {
      x = 180 - x;
    }
    /*
     * calculate angle from table
     */
    int index = x * 90 / 90;
    int y;
    if( index < 90 ) {
      if( sineTable == null ) {
        sineTable = new byte[]{ 0, 4, 8, 13, 17, 22, 26, 31, 35, 40,
                                44, 48, 53, 57, 61, 66, 70, 74, 79, 83,
                                87, 91, 95, 100, 104, 108, 112, 116, 120, 124,
                                -128, -125, -121, -117, -113, -110, -106, -102, -99, -95,
                                -92, -89, -85, -82, -79, -75, -72, -69, -66, -63,
                                -60, -58, -55, -52, -49, -47, -44, -42, -39, -37,
                                -35, -33, -30, -28, -26, -24, -23, -21, -19, -18,
                                -16, -14, -13, -12, -10, -9, -8, -7, -6, -5,
                                -4, -4, -3, -2, -2, -1, -1, -1, -1, -1,
                                -1
                              };
      }
      y = sineTable[ index ];
      // The table is stored as signed bytes, so negative entries are restored to 128..255 by
      // adding 256.
      if( y < 0 ) {
        y = 256 + y;
      }
    } else {
      y = 256;
    }
    if( mirrored ) {
      y = -y;
    }
    if( negated != 0 ) {
      y = -y;
    }
    return y << 2;
  }


  public static final int cos( int x ) {
    return sin( x + 90 * 1024 );
  }


  public static final int atan( int x ) {
    /*
     * resize to -1024 - 1024
     */
    if( x < -1024 ) {
      x = -1024;
    } else if( x > 1024 ) {
      x = 1024;
    }
    boolean negative = false;
    if( x < 0 ) {
      x = -x;
      negative = true;
    }
    if( atanTable == null ) {
      atanTable = new int[]{ 0, 1, 2, 3, 4, 5, 6, 8, 9,
                    10, 11, 12, 13, 15, 16, 17, 18, 19,
                    21, 22, 23, 24, 26, 27, 28, 30, 31,
                    32, 34, 35, 36, 38, 39, 41, 42, 44,
                    46, 47, 49, 51, 53, 55, 57, 59, 61,
                    64, 66, 70, 73, 78, 90
                  };
    }
    /*
     * calculate angle from table
     */
    int index = x * ( atanTable.length - 1 ) >> 10;
    int y = atanTable[ index ];
    return negative ? -y : y;
  }

  /**
   * Integer, not fixed-point, square root by Newton iteration on 4*value, halved at the end.
   * Example: 9 gives scaled 36 and estimates 36, 18, 10, 6, 6, so it returns 3. Negative input
   * returns 0xffff.
   */
  public static final int sqrt( int value ) {
    if( value < 0 ) {
      return 0xffff;
    }
    if( value == 0 ) {
      return 0;
    }
    int scaled = value << 2;
    int next = 0;
    int estimate = scaled;
    while( true ) {
      next = ( estimate + scaled / estimate ) / 2;
      if( estimate <= next ) {
        return next >>> 1;
      }
      estimate = next;
    }
  }


  public static final void add( int[] result, int[] a, int[] b ) {
    result[ 0 ] = a[ 0 ] + b[ 0 ];
    result[ 1 ] = a[ 1 ] + b[ 1 ];
  }


  public static final void subtract( int[] result, int[] a, int[] b ) {
    result[ 0 ] = a[ 0 ] - b[ 0 ];
    result[ 1 ] = a[ 1 ] - b[ 1 ];
  }


  public static final void scale( int[] result, int[] vector, int value ) {
    result[ 0 ] = vector[ 0 ] * value >> 10;
    result[ 1 ] = vector[ 1 ] * value >> 10;
  }
}
