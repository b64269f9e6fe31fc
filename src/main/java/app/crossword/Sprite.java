/*
 * Pools 59 reusable wrappers around 3D objects and builds them into textured sprites. Node 0 holds
 * the render object; for textures, node 1 holds the per-cell coordinate bytes and node 2 the
 * source Image2D. loadImage decodes a resource and calls initTexture, after which buildTexCoords
 * can split the image into cells. copyFrom builds a second sprite from an existing one, acquire
 * hands out free sprites, and releaseAll empties the whole pool.
 */
package app.crossword;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;

public final class Sprite
{
    public Object[] nodes;
    
    public int width;
    
    private boolean inUse;
    
    private int height;
    
    private static Sprite[] pool;
    
    private static int nextFree;
    
    public Sprite()
    {
        this.inUse = false;
    }
    
    public static final void initPool(int totalCount)
    {
        // The size is fixed at 59; totalCount does not affect it.
        pool = new Sprite[59];
        for (int i = 0; i < pool.length; ++i)
        {
            pool[i] = new Sprite();
        }
        nextFree = 0;
    }
    
    /**
     * Scans from just after the last sprite handed out, then wraps to 0; returns null when all are
     * taken. useTexture is not read.
     */
    public static final Sprite acquire(boolean useTexture)
    {
        for (int i = nextFree; i < pool.length; ++i)
        {
            if (!pool[i].inUse)
            {
                pool[i].inUse = true;
                nextFree = i + 1;
                return pool[i];
            }
        }
        for (int i = 0; i < nextFree; ++i)
        {
            if (!pool[i].inUse)
            {
                pool[i].inUse = true;
                nextFree = i + 1;
                return pool[i];
            }
        }
        return null;
    }
    
    public static void releaseAll()
    {
        for (int i = 0; i < pool.length; ++i)
        {
            final Sprite sprite = pool[i];
            // Nulls each entry and then the array, so the pooled sprite keeps no reference to any
            // 3D object.
            if (sprite.nodes != null)
            {
                for (int j = 0; j < sprite.nodes.length; ++j)
                {
                    sprite.nodes[j] = null;
                }
                sprite.nodes = null;
            }
            sprite.inUse = false;
        }
        nextFree = 0;
    }
    
    public final void initTexture(Image2D image, int options)
    {
        this.nodes = new Object[3];
        this.nodes[2] = image;
        this.width = ((Image2D) this.nodes[2]).getWidth();
        this.height = ((Image2D) this.nodes[2]).getHeight();
        final Texture2D t = new Texture2D((Image2D) this.nodes[2]);
        this.nodes[0] = t;
        // flags starts at 9. The options bits are checked in this order, and only the first set
        // bit applies: 0x1 REPLACE (228), 0x4 ADD (224), 0x8 BLEND (225), 0x10 MODULATE (227), 0x2
        // DECAL (226); 0x20 sets flags to 521 instead.
        int flags = 9;
        if ((options & 0x1) != 0x0)
        {
            t.setBlending(228);
        }
        else if ((options & 0x4) != 0x0)
        {
            t.setBlending(224);
        }
        else if ((options & 0x8) != 0x0)
        {
            t.setBlending(225);
        }
        else if ((options & 0x10) != 0x0)
        {
            t.setBlending(227);
        }
        else if ((options & 0x2) != 0x0)
        {
            t.setBlending(226);
        }
        else if ((options & 0x20) != 0x0)
        {
            flags = 521;
        }
        // Flags 521 carries bit 0x200 and so gets REPLACE blending.
        if ((flags & 0x200) != 0x0)
        {
            t.setBlending(228);
        }
        else if ((flags & 0x100) != 0x0)
        {
            t.setBlending(227);
        }
        // 208 is FILTER_BASE_LEVEL, 209 FILTER_LINEAR and 210 FILTER_NEAREST. With flags 9 or 521,
        // none of bits 0x2, 0x4 or 0x10 is set, giving base-level filtering with nearest image
        // filtering.
        int levelFilter = 208;
        int imageFilter = 210;
        if ((flags & 0x2) != 0x0)
        {
            levelFilter = 210;
        }
        else if ((flags & 0x4) != 0x0)
        {
            levelFilter = 209;
        }
        if ((flags & 0x10) != 0x0)
        {
            imageFilter = 209;
        }
        t.setFiltering(levelFilter, imageFilter);
        // 240 is WRAP_CLAMP on both axes, so neighbouring cells in an atlas do not bleed across
        // edges.
        t.setWrapping(240, 240);
    }
    
    public final void loadImage(final int resId, final int options, final boolean alpha)
    {
        final byte[] data = Assets.loadBytes(resId);
        // alpha picks RGBA or RGB for the image. The bytes are decoded through an LCDUI Image, so
        // they must be in a format the platform can decode.
        final Image2D image = new Image2D(alpha ? Image2D.RGBA:Image2D.RGB, Image.createImage(data, 0, data.length));
        this.initTexture(image, options);
    }
    
    /**
     * Needs nodes already set by initTexture. Splits the image into cellWidth x cellHeight cells
     * and stores 8 bytes (four x,y corners) per cell. For example, a 64-wide image with 16-wide
     * cells gives scaleX 64, so column 1 starts at -64.
     */
    public final void buildTexCoords(final int cellWidth, final int cellHeight)
    {
        // Integer division drops any partial cell at the right or bottom edge. For example, a 70
        // by 40 image with 16 by 16 cells gives 4 columns and 2 rows, so 8 cells and 64 bytes.
        final int columns = this.width / cellWidth;
        final int count = columns * (this.height / cellHeight);
        final int byteCount = count << 1 << 2;
        this.nodes[1] = new byte[byteCount];
        final byte[] texCoords = (byte[]) this.nodes[1];
        // The image spans 256 byte units starting at -128, and each cell gets a share in
        // proportion to its pixel size.
        final int scaleX = (cellWidth << 8) / this.width;
        final int scaleY = (cellHeight << 8) / this.height;
        int index = 0;
        // Four corners per cell, each inset by one unit, in signed byte texture space
        for (int i = 0; i < count; ++i)
        {
            final byte x = (byte) (i % columns * scaleX - 128);
            final byte y = (byte) (i / columns * scaleY - 128);
            // With scaleX 64, column 0 spans -128 to -65, and after the inset its corners sit at
            // -127 and -66.
            final byte x2 = (byte) (x + scaleX - 1);
            final byte y2 = (byte) (y + scaleY - 1);
            final byte left = (byte) (x + 1);
            final byte top = (byte) (y + 1);
            final byte right = (byte) (x2 - 1);
            final byte bottom = (byte) (y2 - 1);
            // Corners are stored left-top, left-bottom, right-top, right-bottom.
            texCoords[index++] = left;
            texCoords[index++] = top;
            texCoords[index++] = left;
            texCoords[index++] = bottom;
            texCoords[index++] = right;
            texCoords[index++] = top;
            texCoords[index++] = right;
            texCoords[index++] = bottom;
        }
    }
    
    public final void copyFrom(final Sprite other, final int options)
    {
        // Texture and mesh copies duplicate only node 0 and share the other entries, such as the
        // coordinate bytes and image, with the source. A group copy duplicates every entry, so all
        // must be Nodes. options is not read, and for any other node 0 the new array stays all
        // null.
        this.nodes = new Object[other.nodes.length];
        if (other.nodes[0] instanceof Texture2D)
        {
            this.nodes[0] = ((Texture2D) other.nodes[0]).duplicate();
            for (int i = 1; i < this.nodes.length; ++i)
            {
                this.nodes[i] = other.nodes[i];
            }
        }
        else if (other.nodes[0] instanceof Mesh)
        {
            this.nodes[0] = ((Mesh) other.nodes[0]).duplicate();
            for (int i = 1; i < this.nodes.length; ++i)
            {
                this.nodes[i] = other.nodes[i];
            }
        }
        else if (other.nodes[0] instanceof Group)
        {
            for (int i = 0; i < this.nodes.length; ++i)
            {
                this.nodes[i] = ((Node) other.nodes[i]).duplicate();
            }
        }
    }
    
    public static final void render(final Sprite sprite)
    {
        // Renders node 0 with no transform of its own.
        Assets.renderer.render((Node) sprite.nodes[0], null);
    }
    
    public final boolean isTexture()
    {
        return this.nodes[0] instanceof Texture2D;
    }
}
