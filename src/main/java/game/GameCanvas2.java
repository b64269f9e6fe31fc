/*
 * Full-screen MIDP canvas that forwards its system callbacks. Painting and the run loop go to
 * Control, key and command events go to KeyInput, and hide and show notices pause and resume
 * Control unless Control.ignoreNotify is set.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas implements Runnable, CommandListener {
   public GameCanvas2() {
      this.setFullScreenMode(true);
   }

   public final void hideNotify() {
      if (!Control.ignoreNotify) {
         Control.pause(true);
      }

   }

   public final void showNotify() {
      if (!Control.ignoreNotify) {
         Control.resume();
      }

   }

   public final void keyPressed(int code) {
      KeyInput.handleKey(code, true);
   }

   public final void keyReleased(int code) {
      KeyInput.handleKey(code, false);
   }

   public final void run() {
      Control.run();
   }

   public final void paint(Graphics g) {
      Control.paint(g);
   }

   public final void commandAction(Command cmd, Displayable displayable) {
      KeyInput.handleCommand(cmd);
   }

   /**
    * A height smaller than the game's canvas height asks for full-screen mode again instead of
    * shrinking the buffer. Otherwise the buffer is resized.
    */
   public final void sizeChanged(int width, int height) {
      if (height < Control.canvasHeight) {
         this.setFullScreenMode(true);
      } else {
         Control.resizeBuffer(width, height);
      }

   }
}
