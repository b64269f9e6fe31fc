package game;

// Fixed-point values carry 10 fractional bits; angles are degrees in that format.
final class FixedMath {
  static {
    new Point();
  }

  /**
   * Both operands are fixed-point, so each product is shifted back by 10 bits.
   */
  public static int dotProduct(Point a, Point b) {
    return fixedMultiply(a.x, b.x) + fixedMultiply(a.y, b.y);
  }

  /**
   * Components 10 units past 1.0 (1024) snap to a unit axis vector; the y checks run last and win
   * over x.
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
   * Returns degrees in fixed point, 0 to 360<<10 (368640); for example, 92160 is 90 degrees.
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
          // atan is only taken of the smaller component, so each octant is built from a 0 to 45
          // degree lookup.
          angle = 92160 - (FixedMath2.atan(vec.x) << 10);
        } else {
          angle = FixedMath2.atan(vec.y) << 10;
        }
      } else if (vec.y < 0) {
        if (vec.x < -vec.y) {
          angle = (FixedMath2.atan(vec.x) << 10) + 276480;
        } else {
          angle = 368640 - (FixedMath2.atan(-vec.y) << 10);
        }
      } else if (vec.y == 0) {
        angle = 0;
      }
    } else if (vec.x < 0) {
      if (vec.y > 0) {
        if (-vec.x < vec.y) {
          angle = (FixedMath2.atan(-vec.x) << 10) + 92160;
        } else {
          angle = 184320 - (FixedMath2.atan(vec.y) << 10);
        }
      } else if (vec.y < 0) {
        if (vec.x > vec.y) {
          angle = 276480 - (FixedMath2.atan(-vec.x) << 10);
        } else {
          angle = (FixedMath2.atan(-vec.y) << 10) + 184320;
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
   * Corrects only one wrap, so input must lie within one turn of the 0 to 360 degree range.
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
   * Reflects target about the direction opposite angle, first flipping target by 180 degrees if
   * more than 90 degrees away.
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
   * The numerator is widened to long before shifting to avoid overflow; a den of 0 throws
   * ArithmeticException.
   */
  public static final int fixedDivide(int num, int den) {
    return (int)(((long)num << 10) / den);
  }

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
   * Keeps 4 fractional bits instead of 10, so 1.0 (1024) becomes 16.
   */
  public static final short toShortScaled(int v) {
    return (short)(v >> 6);
  }

  public static final int lerp(int a, int b, int t) {
    return a + fixedMultiply(t, b - a);
  }

  public static int ratio(int start, int end, int value) {
    return fixedDivide(value - start, end - start);
  }
}
