/*
 * Connects the menu screens to the game. updateMenu runs once per frame; in GameFlow2 state 101 it
 * builds one tick from the elapsed time, drives GameWorld and GameFlow, and plays any event code
 * they leave. requestScreen records which asset group to load and starts a Control thread.
 * updateScreen frees every group, loads only the requested one and clears transitioning, which
 * render and updateMenu watch so a splash shows until loading ends.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Screen {
   /**
    * Reused for every tick instead of allocating a new one.
    */
   private static Pending tickContext;
   public static int pendingCode;
   public static int mode;
   public static boolean busy;
   public static String tipText;
   public static String tipTitle;
   public static TileImage icon;
   public static int frameTimer;
   private static int animFrame;
   public static boolean transitioning;
   private static int currentScreen;
   public static int pendingParam;

   static {
      tickContext = new Pending();
      transitioning = false;
      // Starts at 10, a group updateScreen loads nothing for, so a request for 11, 12 or 13 always
      // loads.
      currentScreen = 10;
   }

   public static void showScreen(int screenId) {
      busy = false;
      switch(screenId) {
         case 100:
            Phase.visible = false;
            KeyInput.setLabels(0);
            // Screen 100 asks for the game image group and resumes with 101 once it is loaded.
            requestScreen(13, 101);
            break;
         case 101:
            Phase.visible = false;
            KeyInput.setLabels(2);
      }

   }

   public static int updateMenu(int elapsed) {
      // Caps a tick at 200, so a long stall never moves the game on by more than that.
      int step = Math.min(200, elapsed);
      boolean skipPressed = KeyInput.isPressed(2097152);
      int result = 0;
      switch(GameFlow2.state) {
         case 100:
            if(!transitioning) {
               result = pendingParam;
            }
            break;
         case 101:
            if(!skipPressed && !busy) {
               // A pending tip returns 57 instead of running a game tick.
               if(skipPressed || tipText != null) {
                  result = 57;
                  break;
               }

               tickContext.elapsed = step;
               // seconds is the step in seconds, fixed-point, e.g. 200 becomes 0.2.
               tickContext.seconds = FixedMath.fixedDivide(FixedMath.toFixed(step), FixedMath.toFixed(1000));
               tickContext.count = 0;
               tickContext.target = null;
               // Reset so that only an event code set during this tick is played.
               GameFlow.pendingEvent = -1;
               if(GameFlow.state != 0 && GameFlow.state != 1 && GameFlow.state != 2 && GameFlow.state != 4) {
                  GameWorld.update(tickContext);
               }

               GameFlow.update(tickContext);
               SessionList.counter = 0;
               if(GameFlow.pendingEvent != -1) {
                  SoundPlayer.play(GameFlow.pendingEvent);
               }

               Control.needsInit = true;
               break;
            }

            // When skip is pressed or the screen is busy, the GameFlow2 state is pushed and 32 is
            // returned.
            GameFlow2.pushState();
            result = 32;
         default:
            return result;
      }
      return result;
   }

   public static void drawSplash(Graphics g) {
      if(frameTimer > 500) {
         frameTimer = 0;
         animFrame = ++animFrame % 4;
      }

      g.setColor(0);
      g.fillRect(0, 0, Control.canvasWidth, Control.canvasHeight);
      BitmapFont.setSheetColor(GameAssets.fontSheets[6], 15906560);
      // Hides the last three characters and shows animFrame of them, so the trailing characters
      // cycle every 500 of frameTimer.
      BitmapFont.drawCharsClipped(g, GameStrings.loadingText, 0, GameStrings.loadingText.length - 3 + animFrame, (Control.canvasWidth - BitmapFont.measureCharArray(GameStrings.loadingText)) / 2, Control.canvasHeight / 2, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 68);
   }

   public static void render(Graphics g) {
      if(GameFlow2.state == 100 && transitioning) {
         drawSplash(g);
      } else if(GameFlow2.state == 101) {
         SelectedUnit.unit = null;
         GameWorld.render(g);
      }

   }

   public static void requestScreen(int screen, int param) {
      pendingParam = param;
      // Group 13 always reloads; other groups load only when they differ from the current one.
      if(screen != currentScreen || screen == 13) {
         currentScreen = screen;
         transitioning = true;
         Control.startThread(4);
      }

   }

   public static void updateScreen() {
      GameAssets.releaseHud();
      GameAssets.releaseMenuLabels();
      GameAssets.releaseGameImages();
      System.gc();
      switch(currentScreen) {
         case 11:
            GameAssets.loadHud();
            break;
         case 12:
            GameAssets.loadMenuLabels(mode);
            break;
         case 13:
            GameAssets.loadGameImages();
            GameWorld.loadWorld();
      }

      transitioning = false;
   }
}
