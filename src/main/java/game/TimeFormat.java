/*
 * Small helpers: a debug dump of a Node2 list's length, a close that swallows IOException, and
 * time formatting that writes minutes and seconds into caller arrays through writeInt.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

public final class TimeFormat {
  private static char[] minuteChars = new char[2];
  private static char[] secondChars = new char[2];
  private static char[] zeroChars = {48, 48};
  private static final char[] digitChars = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57};

  public static void printList(String label, Node2 list) {
    System.out.println(label);
    Node2 head = list;
    // The list is empty when the sentinel's prev and next both point back to it. Otherwise nodes
    // are counted by walking prev until it returns to the sentinel.
    boolean empty = list.prev == head && head.next == head;
    if (empty) {
      System.out.println("list is empty");
    } else {
      int count = 0;
      Node2 node = list.prev;
      while (node != list) {
        count++;
        node = node.prev;
      }
      System.out.println(new StringBuffer().append("list contains ").append(count).append(" items").toString());
    }
  }

  public static void closeQuietly(InputStream stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {}
    }
  }

  /**
   * Example: 125<<10 gives 125 seconds, so the parts are "2" and "05", dest becomes "2:05", and 4
   * is returned. Zero or negative input gives "00:00" and returns 5. Minutes stay "00" only when
   * zero and must be below 100 to fit the buffer, so dest needs room for 5 chars.
   */
  public static int formatTime(char[] dest, int timeUnits) {
    int seconds = FixedMath.fromFixed(timeUnits);
    System.arraycopy(zeroChars, 0, minuteChars, 0, minuteChars.length);
    System.arraycopy(zeroChars, 0, secondChars, 0, secondChars.length);
    int minuteLen = minuteChars.length;
    int secondLen = secondChars.length;
    if (seconds > 0) {
      int minutes = seconds / 60;
      int remainSeconds = seconds % 60;
      if (minutes > 0) {
        minuteLen = writeInt(minuteChars, minutes);
      }
      if (remainSeconds > 0) {
        secondLen = writeInt(secondChars, seconds % 60);
        if (remainSeconds < 10) {
          secondChars[1] = secondChars[0];
          secondChars[0] = 48;
          secondLen++;
        }
      }
    }
    System.arraycopy(minuteChars, 0, dest, 0, minuteLen);
    System.arraycopy(secondChars, 0, dest, minuteLen + 1, secondLen);
    dest[minuteLen] = 58;
    return minuteLen + secondLen + 1;
  }

  /**
   * Example 305: place 10 gives digit 5, place 100 gives 0 and place 1000 gives 3, then "503" is
   * reversed to "305" and 3 is returned. Negative values write nothing and return 0.
   */
  public static int writeInt(char[] buffer, int value) {
    if (value == 0) {
      buffer[0] = 0;
      return 1;
    }
    int index = 0;
    int place = 10;
    // Digits are produced least significant first, then reversed
    while (value > 0) {
      int next = value / place;
      int part = value - (next * place);
      int digit = part / (place / 10);
      buffer[index] = digitChars[digit];
      value -= part;
      place *= 10;
      index++;
    }
    for (int j = 0; j <= (index / 2) - 1; j++) {
      char temp = buffer[j];
      buffer[j] = buffer[(index - 1) - j];
      buffer[(index - 1) - j] = temp;
    }
    return index;
  }
}
