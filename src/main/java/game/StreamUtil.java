/*
 * Reads exactly size bytes into a new array, and readFully throws EOFException if the stream ends
 * first.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public final class StreamUtil
{

    public static byte[] readBytes(DataInputStream stream, int size) throws IOException
    {
        byte buffer[] = new byte[size];
        stream.readFully(buffer);
        return buffer;
    }

}
