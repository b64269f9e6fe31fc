/*
 * Loads resource bytes, joining two stored parts for ids whose masked bits mark them as composite.
 */
package game;

public final class Bytes
{

    public static byte[] mergeBytes(byte first[], byte second[])
    {
        if(second == null)
        {
            return first;
        }
        return ByteArrays.concat(first, second);
    }

    public static byte[] loadBytes(int resId)
    {
        if ((resId & 0x1f000000) == 100663296)
        {
            int id = resId & 0x7fff;
            // When the middle byte is zero, the first part is loaded recursively through index[id]
            // and the raw part at index[id + 2] is appended; a null second part returns the first
            // part unchanged.
            if ((resId & 0xff0000) == 0)
            {
               int firstId = ResourceLoader.index[id];
               int secondId = ResourceLoader.index[id + 2];
               byte first[] = loadBytes(firstId);
               byte second[] = ResourceLoader.readResource(secondId);
               return mergeBytes(first, second);
            }
        }
        return ResourceLoader.readResource(resId);
    }
}
