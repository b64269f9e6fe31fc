/*
 * Loads and draws a layered tile grid. loadFrames decodes 20 tile images for a set and variant and
 * takes the cell size from the first one. loadGrid reads the grid's dimensions and cell bytes from
 * a resource. paintGrid draws every layer over the screen from the top-left, so loadFrames must
 * run before it, and reset drops both the grid and the images.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
   private static byte width;
   private static byte height;
   private static byte depth;
   private static byte[] frameData;
   private static TileImage[] frames;
   private static final int[] baseIdsA = new int[]{33554757, 33554688, 33554938};
   private static final int[] baseIdsB = new int[]{67109187, 67109140, 67109338};
   private static int cellWidth;
   private static int cellHeight;

   public static void reset() {
      width = 0;
      height = 0;
      depth = 0;
      frameData = null;
      frames = null;
   }

   public static void loadFrames(int setIndex, int variant) {
      frames = new TileImage[20];

      for(int i = 0; i < frames.length; ++i) {
         // Every fifth frame, the loop collects garbage and yields before decoding the next image.
         if (i % 5 == 0) {
            System.gc();
            Thread.yield();
         }

         if (variant == 0) {
            frames[i] = new TileImage(Bytes.loadBytes(baseIdsA[setIndex] + i));
         } else {
            // Variant n uses resource baseIdsB[setIndex] + n - 1, merged with the frame's own
            // bytes.
            int variantId = baseIdsB[setIndex] + variant - 1;
            frames[i] = new TileImage(Bytes.mergeBytes(ResourceLoader.readResource(baseIdsA[setIndex] + i), ResourceLoader.readResource(variantId)));
         }
      }

      cellWidth = frames[0].getWidth();
      cellHeight = frames[0].getHeight();
   }

   public static void loadGrid(int index) {
      // An index of zero or below loads nothing and keeps the current grid.
      if (index <= 0) {
         return;
      }

      ByteArrayInputStream bais = null;
      DataInputStream dis = null;

      try {
         bais = new ByteArrayInputStream(ResourceLoader.readResource(index));
         dis = new DataInputStream(bais);

         int i;
         // The header is three bytes, width, height and depth, followed by width × height × depth
         // cell bytes stored layer by layer, then row by row.
         width = dis.readByte();
         height = dis.readByte();
         depth = dis.readByte();
         frameData = new byte[width * height * depth];
         for (i = 0; i < frameData.length; i++) {
            frameData[i] = dis.readByte();
         }
      } catch (IOException e) {
         // A read failure is only printed, leaving whatever the header and the cells read so far
         // have set.
         System.out.println(e);
      } finally {
         TimeFormat.closeQuietly(dis);
         TimeFormat.closeQuietly(bais);
      }
   }

   public static void paintGrid(Graphics g) {
      int index = 0;

      for(int layer = 0; layer < depth; ++layer) {
         int x = 0;
         int y = 0;

         for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
               int frame;
               // Cell value 0 is empty, and value n draws frame n - 1. Every layer starts again at
               // the top-left, so later layers draw over earlier ones.
               if ((frame = frameData[index++] - 1) >= 0) {
                  frames[frame].draw(g, x, y);
               }

               x += cellWidth;
            }

            y += cellHeight;
            x = 0;
         }
      }

   }
}
