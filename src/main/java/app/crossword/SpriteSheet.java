/*
 * Wraps an image plus a rectangular region of it, so many SpriteSheet objects can share one
 * decoded image. Sub-sheets and split tiles copy the parent's image reference and take their own
 * offsets; drawRegion draws only the region, optionally mirrored, and drawWholeImage draws the
 * full image placed so the region's corner lands at x,y.
 */
package app.crossword;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

    private Image image;
    private int[] transforms = 
        new int[] {
            Sprite.TRANS_NONE,
            Sprite.TRANS_MIRROR
        };
    private int transformIndex;
    private int regionX, regionY;
    public short width, height;

    public SpriteSheet(byte[] png) {
        loadImage(png);
    }

    public SpriteSheet(int imageId) {
        loadImage(Assets.loadBytes(imageId));
    }
    
    /**
     * If decoding fails, image stays null and width and height stay 0.
     */
    private void loadImage(byte[] png) {
        try {
          image = Image.createImage(png, 0, png.length);  
          width = (short) image.getWidth();
          height = (short) image.getHeight();
        }
        catch (Exception e) {}
    }
    
    public SpriteSheet(SpriteSheet parent, int x, int y, int w, int h) {
        width = (short) w;
        height = (short) h;
        image = parent.image;
        regionX = x;
        regionY = y;
    }

    /**
     * Tiles are cut row by row, with offsets counted from the image origin rather than this
     * sheet's region; a 64x32 sheet cut into 16x16 gives 4 columns, 2 rows and tiles[5] at
     * (16,16).
     */
    public final SpriteSheet[] split(int w, int h) {
        int columns = width / w;
        int rows = height / h;
        SpriteSheet[] tiles = new SpriteSheet[columns * rows];
        int k = 0;
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < columns; x++)
                tiles[k++] = new SpriteSheet(this, x * w, y * h, w, h);
        return tiles;
    }

    public SpriteSheet(SpriteSheet sheet, int transformation) {
        width = sheet.width;
        height = sheet.height;
        regionX = sheet.regionX;
        regionY = sheet.regionY;
        image = sheet.image;
        // Index 1 selects Sprite.TRANS_MIRROR in drawRegion; the region itself is copied
        // unchanged.
        transformIndex = 1;
    }

    public final void drawRegion(Graphics g, int x, int y) {
        g.drawRegion(image, regionX, regionY, width, height,
            transforms[transformIndex], x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawWholeImage(Graphics g, int x, int y) {
        g.drawImage(image, x - regionX, y - regionY,
            Graphics.LEFT | Graphics.TOP);
    }
}
