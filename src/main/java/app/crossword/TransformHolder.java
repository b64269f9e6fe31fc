/*
 * Wraps one M3G Transform that callers reset, move, rotate about the x axis or reposition before a
 * slot renders with it.
 */
package app.crossword;

import javax.microedition.m3g.Transform;

public final class TransformHolder
{
    public Transform transform;
    
    private static final float[] scratch;
    
    public TransformHolder()
    {
        this.transform = new Transform();
    }
    
    public final void reset()
    {
        this.transform.setIdentity();
    }
    
    public final void translate(final float tx, final float ty, final float tz)
    {
        this.transform.postTranslate(tx, 0.0f, tz);
    }
    
    public final void rotateX(final float angle, final int cellW, final int cellH, final int cellBaseY)
    {
        this.transform.postRotate(angle, 1.0f, 0.0f, 0.0f);
    }
    
    public final void setPosition(final float tx, final float ty, final float tz)
    {
        // Reads the row-major 4x4 matrix, replaces only its translation entries 3, 7 and 11, and
        // writes it back, so rotation is kept. scratch is one array shared by all instances, so
        // calls must not overlap.
        this.transform.get(TransformHolder.scratch);
        TransformHolder.scratch[3] = tx;
        TransformHolder.scratch[7] = ty;
        TransformHolder.scratch[11] = tz;
        this.transform.set(TransformHolder.scratch);
    }
    
    static
    {
        scratch = new float[16];
    }
}
