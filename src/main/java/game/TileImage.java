/*
 * Wraps an Image and packs its width, height and per-frame flags into one int. The byte
 * constructors decode the image once and flag frames from a mask, while the region constructor
 * copies pixels into a new RGB image. Every draw goes through drawTransformed, which uses
 * drawRegion only for a non-zero transform.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileImage {
   private Image image;
   // Bits 0-11 hold the width, bits 12-23 the height, bits 24+ frame flags.
   private int packedSize;

   public final int getWidth() {
      return this.packedSize & 4095;
   }

   public final int getHeight() {
      // Example: width 40 and height 30 pack to 40 | 30<<12 = 122920; masking bits 12-23 and
      // shifting gives back 30. Flags above bit 23 never reach either getter.
      return (this.packedSize & 16773120) >>> 12;
   }

   private void setSize(int width, int height) {
      // Overwrites any flags, so loadFrame sets the size before adding a flag.
      this.packedSize = width | height << 12;
   }

   private void setFlag(int bit) {
      // The shift binds after the addition, so frames 0-3 set bits 24-27.
      this.packedSize |= 1 << bit + 24;
   }

   protected TileImage() {
   }

   protected TileImage(byte[] data) {
      this.loadFrame(data, 0);
   }

   protected TileImage(byte[] data, int frameMask) {
      // Frames run from 3 down to 0; only the first set frame decodes data, and the rest just add
      // flags.
      for(int frame = 3; frame >= 0; --frame) {
         if((frameMask & 1 << frame) != 0) {
            this.loadFrame(data, frame);
         }
      }

   }

   protected TileImage(TileImage source, int offset, int width, int height) {
      this.setSize(width, height);
      this.setFlag(0);
      int[] pixels = new int[width * height];
      source.image.getRGB(pixels, 0, this.getWidth(), 0, 0, width, height);
      this.image = Image.createRGBImage(pixels, width, height, true);
   }

   private void loadFrame(byte[] data, int frame) {
      if(this.image == null) {
         this.image = Image.createImage(data, 0, data.length);
         this.setSize(this.image.getWidth(), this.image.getHeight());
      }

      this.setFlag(frame);
   }

   public final void draw(Graphics g, int x, int y) {
      // Anchor 20 is TOP|LEFT.
      this.drawTransformed(g, x, y, 20, 0);
   }

   public final void drawAnchored(Graphics g, int x, int y, int anchor) {
      this.drawTransformed(g, x, y, anchor, 0);
   }

   public final void drawTransformed(Graphics g, int x, int y, int anchor, int transform) {
      if(transform != 0) {
         g.drawRegion(this.image, 0, 0, this.getWidth(), this.getHeight(), transform, x, y, anchor);
      } else {
         g.drawImage(this.image, x, y, anchor);
      }

   }

   public final void drawPart(Graphics g, int srcX, int width, int height, int x, int y) {
      g.drawRegion(this.image, srcX, 0, width, height, 0, x, y, 20);
   }
}
