/*
 * Turns MIDP key events into bitmask actions and draws the soft-key labels. handleKey maps each
 * raw code through mapKeyToAction and routes the two soft keys to the "+" and "-" Commands via
 * handleCommand. Actions are ORed into pressedKeys and held bits into downKeys; isHeld tests
 * downKeys, while isPressed tests frameKeys, which no method here writes. initSoftKeys must run
 * first, because it creates the Commands, priorities and labelImage that setLabels and
 * paintSoftKeys read.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class KeyInput {
  /**
   * When true, soft key 1 acts as the negative key and the label sides are exchanged when
   * painting.
   */
  private static boolean softKeysSwapped;
  public static int softKey1Code;
  public static int softKey2Code;
  public static int menuKeyCode;
  public static char[] okChars;
  public static char[] softLeftChars;
  public static char[] softLeftAltChars;
  public static char[] softRightChars;
  public static char[] softRightAltChars;
  public static char[] plusChars;
  public static char[] minusChars;
  /**
   * pressedKeys accumulates every posted action. downKeys holds the bits of keys currently down
   * and is reset to zero by any release.
   */
  public static int frameKeys;
  public static int pressedKeys;
  public static int downKeys;
  private static Command leftCommand;
  private static Command rightCommand;
  public static TileImage labelImage;
  /**
   * Zero until setLabels reads the image height, and paintSoftKeys draws nothing while it is zero.
   */
  public static int labelHeight = 0;
  private static int leftLabelIndex;
  private static int rightLabelIndex;
  private static char[] leftLabelChars;
  private static char[] rightLabelChars;
  private static final char[] emptyChars = "".toCharArray();
  private static int positivePriority;
  private static int negativePriority;

  /**
   * Swapping exchanges which priority means positive, so handleCommand still maps the "+" command
   * to the positive action in either layout.
   */
  public static void initSoftKeys(boolean swapped) {
    softKeysSwapped = swapped;
    if (swapped) {
      positivePriority = 2;
      negativePriority = 1;
    } else {
      positivePriority = 1;
      negativePriority = 2;
    }
    labelImage = new TileImage(ResourceLoader.readResource(33554997));
    GameAssets.bottomBar = new TileImage(Bytes.loadBytes(33555110));
    okChars = "OK".toCharArray();
    // Command type 1 is Command.SCREEN in MIDP.
    leftCommand = new Command("+", 1, positivePriority);
    rightCommand = new Command("-", 1, negativePriority);
  }

  /**
   * Soft keys are consumed first; other keys set their action bit in pressedKeys and downKeys,
   * while any key release clears downKeys.
   */
  public static void handleKey(int keyCode, boolean pressed) {
    Command command;
    char[] labelChars;
    int commandPriority;
    boolean handledSoftKey = false;
    int action = mapKeyToAction(keyCode);
    if (pressed) {
      commandPriority = 0;
      int softKey1Side = 1;
      int softKey2Side = -1;
      if (softKeysSwapped) {
        softKey1Side = -1;
        softKey2Side = 1;
      }
      // The negated code is accepted too, so a soft key matches whichever sign the device reports.
      if (keyCode == softKey1Code || keyCode == -softKey1Code) {
        commandPriority = softKey1Side;
      } else if (keyCode == softKey2Code || keyCode == -softKey2Code) {
        commandPriority = softKey2Side;
      } else {
        commandPriority = 0;
      }
      if (commandPriority != 0) {
        command = leftCommand;
        labelChars = leftLabelChars;
        if (commandPriority == -1) {
          command = rightCommand;
          labelChars = rightLabelChars;
        }
        // A soft key whose side has no label is still consumed: it neither fires a command nor
        // falls through to the normal action path.
        if (labelChars != emptyChars) {
          handleCommand(command);
        }
        handledSoftKey = true;
      }
      if (!handledSoftKey) {
        if (keyCode == menuKeyCode) {
          // The menu key posts the same mask that handleCommand posts for the negative-priority
          // command.
          addAction(10485760);
        } else {
          int actionBit = action;
          // These two actions reach pressedKeys but are kept out of downKeys.
          if (action == 4194304 || actionBit == 2097152) {
            actionBit = 0;
          }
          downKeys |= actionBit;
          addAction(action);
        }
      }
    } else {
      // Releasing any key clears every held bit, not only that key's bits.
      downKeys = 0;
    }
  }

  /**
   * Key codes 48 to 57 ('0' to '9'), 35 ('#') and 42 ('*') get their own bits, and several also
   * carry a game-action bit. For example, '2' returns 262400 = 262144 + 256, where 256 is the bit
   * for Canvas UP, so isHeld(256) is true for either key.
   */
  private static int mapKeyToAction(int keyCode) {
    switch (keyCode) {
      case 48:
        return 1048576;
      case 49:
        return 524288;
      case 50:
        return 262400;
      case 51:
        return 131072;
      case 52:
        return 65600;
      case 53:
        return 32784;
      case 54:
        return 16416;
      case 55:
        return 8192;
      case 56:
        return 4224;
      case 57:
        return 2048;
      case 35:
        return 1024;
      case 42:
        return 512;
      default: {
        int gameAction = 0;
        try {
          // A code the canvas rejects is treated as game action 0, which maps to no action.
          gameAction = Control.canvas.getGameAction(keyCode);
        } catch (Exception e) {}
        switch (gameAction) {
          // Canvas game-action constants: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE, and 9 to 12
          // GAME_A to GAME_D.
          case 1:
            return 256;
          case 6:
            return 128;
          case 2:
            return 64;
          case 5:
            return 32;
          case 8:
            return 16777232;
          case 11:
            return 2;
          case 10:
            return 4;
          case 9:
            return 8;
          case 12:
            return 1;
          default:
            return 0;
        }
      }
    }
  }

  /**
   * Every bit of action must be held, so a combined mask needs all of its keys, and a mask of 0 is
   * always true.
   */
  public static boolean isHeld(int action) {
    if ((downKeys & action) == action) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isPressed(int action) {
    if ((frameKeys & action) == action) {
      return true;
    } else {
      return false;
    }
  }

  private static void addAction(int action) {
    pressedKeys |= action;
  }

  public static void clearActions() {
    downKeys = 0;
  }

  public static void handleCommand(Command command) {
    if (command != null) {
      int priority;
      if ((priority = command.getPriority()) == positivePriority) {
        addAction(20971520);
      } else if (priority == negativePriority) {
        addAction(10485760);
      }
    }
  }

  /**
   * Only a single matching bit picks a label. Mode 33 (1 | 32) gives OK on the left and
   * softRightChars on the right, while mode 5 (1 | 4) leaves the left side empty.
   */
  public static void setLabels(int mode) {
    switch (mode & 77) {
      case 1:
        leftLabelChars = okChars;
        leftLabelIndex = 0;
        break;
      case 4:
        leftLabelChars = softLeftChars;
        leftLabelIndex = 0;
        break;
      case 8:
        leftLabelChars = minusChars;
        break;
      case 64:
        leftLabelChars = plusChars;
        break;
      default:
        leftLabelChars = emptyChars;
        leftLabelIndex = -1;
    }
    switch (mode & 50) {
      case 2:
        rightLabelChars = softLeftAltChars;
        rightLabelIndex = 1;
        break;
      case 16:
        rightLabelChars = softRightAltChars;
        break;
      case 32:
        rightLabelChars = softRightChars;
        break;
      default:
        rightLabelChars = emptyChars;
        rightLabelIndex = -1;
    }
    labelHeight = labelImage.getHeight();
  }

  public static void paintSoftKeys(Graphics g) {
    if (labelHeight > 0) {
      ScreenUtil.setClipToScreen(g);
      if (GameFlow2.state == 34 || GameFlow2.state == 36 || GameFlow2.state == 35 || GameFlow2.state == 63) {
        char[] labelChars;
        // In these states labels are drawn as text on black boxes two pixels wider than the text.
        // The left one is anchored TOP|LEFT (20) at the left edge, and the right one TOP|RIGHT
        // (24) at the right edge.
        int labelWidth = BitmapFont.measureCharArray(labelChars = softKeysSwapped ? rightLabelChars : leftLabelChars) + 2;
        if (labelChars != emptyChars) {
          g.setColor(0);
          g.fillRect(0, Control.canvasHeight - labelHeight, labelWidth, labelHeight);
          g.setColor(16777215);
          BitmapFont.drawChars(g, labelChars, 0, Control.canvasHeight - labelHeight, 20);
        }
        int labelWidth2 = BitmapFont.measureCharArray(labelChars = softKeysSwapped ? leftLabelChars : rightLabelChars) + 2;
        if (labelChars != emptyChars) {
          g.setColor(0);
          g.fillRect(Control.canvasWidth - labelWidth2, Control.canvasHeight - labelHeight, Control.canvasWidth, labelHeight);
          g.setColor(16777215);
          BitmapFont.drawChars(g, labelChars, Control.canvasWidth, Control.canvasHeight - labelHeight, 24);
        }
      } else {
        if ((Phase.mode == 2 || GameFlow2.state == 57) && 
            GameFlow2.state != 101 && 
            GameFlow2.state != 100 && 
            GameFlow2.state != 60 && 
            GameFlow2.state != 61 && 
            GameFlow2.state != 62) {
          // Anchor 33 is BOTTOM|HCENTER, which centres the bar on the bottom edge.
          GameAssets.bottomBar.drawAnchored(g, Control.canvasWidth >> 1, Control.canvasHeight, 33);
        }
        // Source offsets are multiples of half the image width, chosen by label index 0 or 1.
        int halfWidth = labelImage.getWidth() / 2;
        int labelIndex;
        if ((labelIndex = softKeysSwapped ? rightLabelIndex : leftLabelIndex) != -1) {
          labelImage.drawPart(g, halfWidth * labelIndex, halfWidth, labelHeight, labelImage.getWidth(), Control.canvasHeight - labelHeight - 1);
        }
        if ((labelIndex = softKeysSwapped ? leftLabelIndex : rightLabelIndex) != -1) {
          labelImage.drawPart(g, halfWidth * labelIndex, halfWidth, labelHeight, Control.canvasWidth - (labelImage.getWidth() * 3 >> 1), Control.canvasHeight - labelHeight - 1);
        }
      }
    }
  }
}
