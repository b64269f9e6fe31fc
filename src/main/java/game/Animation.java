/*
 * Steps through a frame sequence by elapsed time and draws the current frame centred on a point.
 * setFrames installs frames and rewinds. advance only runs while playing and not paused. A
 * non-looping sequence becomes finished when it wraps to frame 0, and after that nothing is drawn.
 */
package game;

import javax.microedition.lcdui.Graphics;

final class Animation {
   private TileImage[] frames;
   private int frameDelay;
   private int frameTimer;
   public int frameIndex;
   private boolean looping;
   boolean playing;
   public boolean paused;
   boolean finished;
   public int tag;

   public final void setFrames(TileImage[] frames, int frameDelay, boolean looping) {
      this.frames = frames;
      this.frameDelay = frameDelay;
      this.looping = looping;
      this.frameIndex = 0;
      this.paused = false;
      this.finished = false;
   }

   public final void advance(int elapsed) {
      if(this.playing & !this.paused) {
         this.frameTimer -= elapsed;
         // Example: with frameDelay 100 and elapsed 60 per call, the timer goes 100, 40, -20, so
         // the frame steps on the second call.
         if(this.frameTimer <= 0) {
            this.frameIndex = (this.frameIndex + 1) % this.frames.length;
            this.frameTimer = this.frameDelay;
            if(!this.looping && this.frameIndex == 0) {
               this.finished = true;
            }
         }
      }

   }

   public final void drawCurrent(Graphics g, int x, int y) {
      if(this.playing && !this.finished) {
         this.frames[this.frameIndex].drawAnchored(g, x, y, 3);
      }

   }
}
