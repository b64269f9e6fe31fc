/*
 * Keeps a fixed pool of 130 slots, each pairing a sprite with its own transform for one render
 * call. initPool must run before acquire, and its argument does not change the size.
 */
package app.crossword;

import javax.microedition.m3g.Node;

public final class RenderSlot
{
    public boolean inUse;
    
    public Sprite sprite;
    
    public TransformHolder transform;
    
    private static RenderSlot[] pool;
    
    private static int nextFree;
    
    public RenderSlot()
    {
        this.inUse = false;
    }
    
    /**
     * Scans from just after the last slot taken, then wraps to the start, and hands out the first
     * free slot with a fresh transform; returns null when every slot is in use.
     */
    public static RenderSlot acquire()
    {
        for (int i = nextFree; i < pool.length; ++i)
        {
            if (!pool[i].inUse)
            {
                pool[i].inUse = true;
                nextFree = i + 1;
                pool[i].transform = new TransformHolder();
                return pool[i];
            }
        }
        for (int i = 0; i < nextFree; ++i)
        {
            if (!pool[i].inUse)
            {
                pool[i].inUse = true;
                nextFree = i + 1;
                pool[i].transform = new TransformHolder();
                return pool[i];
            }
        }
        return null;
    }
    
    /**
     * Frees all slots and drops their transforms, and the next scan starts from slot 0.
     */
    public static void releaseAll()
    {
        for (int i = 0; i < pool.length; ++i)
        {
            pool[i].inUse = false;
            pool[i].transform = null;
        }
        nextFree = 0;
    }
    
    public static void initPool(int maxGroups)
    {
        pool = new RenderSlot[130];
        for (int i = 0; i < pool.length; ++i)
        {
            pool[i] = new RenderSlot();
        }
    }
    
    public final void render()
    {
        Assets.renderer.render((Node) this.sprite.nodes[0], this.transform.transform);
    }
}
