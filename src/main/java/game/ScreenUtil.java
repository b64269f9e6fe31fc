/*
 * Helpers that fill the whole canvas black or reset the clip to the full Control canvas size.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class ScreenUtil {
   public static void clearScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, Control.canvasWidth, Control.canvasHeight);
   }

   public static void setClipToScreen(Graphics g) {
      g.setClip(0, 0, Control.canvasWidth, Control.canvasHeight);
   }
}
