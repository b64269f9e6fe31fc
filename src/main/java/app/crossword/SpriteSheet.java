package app.crossword;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Either a whole decoded image or a rectangular region that shares another sheet's image.
 */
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

    public SpriteSheet(byte[] img) {
        loadImage(img);
    }

    public SpriteSheet(int imageId) {
        byte[] png = Assets.loadBytes(imageId);
        loadImage(png);
    }
    
    private void loadImage(byte[] png) {
        try {
          // On a decode failure the exception is dropped, leaving image null and the size 0x0.
          image = Image.createImage(png, 0, png.length);  
          width = (short) image.getWidth();
          height = (short) image.getHeight();
        }
        catch (Exception e) {}
    }
    
    /**
     * Region constructor; it shares the parent's image and does not copy pixels.
     */
    public SpriteSheet(SpriteSheet img, int x, int y, int w, int h) {
        width = (short) w;
        height = (short) h;
        image = img.image;
        regionX = x;
        regionY = y;
    }

    public final SpriteSheet[] split(int w, int h) {
        // Only whole tiles are made; leftover pixels on the right and bottom edges are dropped.
        int wcnt = width / w;
        int hcnt = height / h;
        SpriteSheet[] sps = new SpriteSheet[wcnt * hcnt];
        int k = 0;
        for (int y = 0; y < hcnt; y++)
            for (int x = 0; x < wcnt; x++)
                sps[k++] = new SpriteSheet(this, x * w, y * h, w, h);
        return sps;
    }

    /**
     * Always selects the mirrored transform; the transformation argument is not read.
     */
    public SpriteSheet(SpriteSheet sp, int transformation) {
        width = sp.width;
        height = sp.height;
        regionX = sp.regionX;
        regionY = sp.regionY;
        image = sp.image;
        transformIndex = 1;
    }

    public final void drawRegion(Graphics g, int x, int y) {
        g.drawRegion(image, regionX, regionY, width, height,
            transforms[transformIndex], x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the whole underlying image, shifted so the region's corner lands at x,y.
     */
    public final void drawCentered(Graphics g, int x, int y) {
        g.drawImage(image, x - regionX, y - regionY,
            Graphics.LEFT | Graphics.TOP);
    }
}
