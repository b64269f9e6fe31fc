/*
 * Loads binary resources by 32-bit id, either from jar resources named by the hex of the id's low
 * 15 bits or from bank files that pack many entries. Ids typed 0x06000000 in bits 24 to 28 are
 * indirect through the index table, and bit 0x20000000 marks a bank entry, with the bank number in
 * bits 16 to 23. Results are cached in one Hashtable keyed by the resolved id, and selectBank
 * clears it. openStream leaves lastLength and lastData for readResource to read straight after, so
 * nothing may call openStream between them. loadIndex must run before indirect ids or bank
 * selection are used.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import unnamed.Launcher;

public final class ResourceLoader {

    /**
     * Set to -1 when the stream length is unknown, or to the cached array's length when openStream
     * served cached bytes.
     */
    private static int lastLength;
    public static boolean numericMode = false;
    public static boolean discardAfterUse = false;
    public static int loopIndex = 0;
    public static boolean busy = false;
    private static int currentBank;
    /**
     * Byte position in bankStream reached so far, counted from the start of the bank file and
     * including its header.
     */
    private static int bankOffset;
    private static int[] entryIds;
    /**
     * Holds one more offset than there are entries, so entry i spans entryOffsets[i] up to
     * entryOffsets[i + 1].
     */
    private static int[] entryOffsets;
    private static DataInputStream bankStream;
    private static byte[] lastData;
    private static byte[] copyBuffer = new byte[128];
    private static Hashtable cache = new Hashtable();
    public static String[] names;
    public static String[] types;
    private static int[] nameIds;
    public static int[] index;
    public static int activeBank;

    public static void loadIndex() {
        try {
            // Layout: an int count followed by that many ints, then an unsigned byte count of
            // named banks, each with a name, a type string and a bank id.
            DataInputStream bis = openStream(537395728);
            index = new int[bis.readInt()];
            for (int i = 0; i < index.length; i++) {
                index[i] = bis.readInt();
            }
            int size;
            // The size is an unsigned byte, so at most 255 named banks exist; an IOException
            // leaves the arrays partly filled.
            names = new String[size = bis.readUnsignedByte()];
            types = new String[size];
            nameIds = new int[size];
            for (int i = 0; i < size; i++) {
                names[i] = bis.readUTF();
                types[i] = bis.readUTF();
                nameIds[i] = bis.readInt();
            }
        } catch (IOException ignored) {
        }
    }

    public static void selectBank(String name) {
        activeBank = 0;
        // The name "multi" selects -1, and an unknown name falls back to bank 0.
        if (!"multi".equals(name)) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    activeBank = i;
                    break;
                }
            }
        } else {
            activeBank = -1;
        }
        // Cached ids of the form bank 0xFF resolve through the active bank, so the cache is
        // dropped whenever it changes.
        cache.clear();
    }

    public static byte[] readResource(int id) {
        if ((id & 0x1F000000) == 0x06000000)
            id = index[id & 0x7FFF];
        byte[] ret = null;
        Integer key = new Integer(id);

        // Ids of type 0x01000000 always bypass the cache lookup, as does a String that getString
        // cached under the same key.
        Object cached = cache.get(key);
        if ((id & 0x1F000000) != 0x01000000 && cached instanceof byte[])
            ret = (byte[]) cached;
        DataInputStream dis;
        if (ret == null && (dis = openStream(id)) != null) {
            try {
                // lastData is set when openStream has already read a whole bank entry, so those
                // bytes are reused without reading again.
                if (lastData != null) {
                    ret = lastData;
                } else if (lastLength >= 0) {
                    ret = StreamUtil.readBytes(dis, lastLength);
                } else {
                    // Jar streams have no known length, so they are copied in 128-byte chunks
                    // until end of stream.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int count;
                    while ((count = dis.read(copyBuffer)) != -1) {
                        baos.write(copyBuffer, 0, count);
                    }
                    dis.close();
                    ret = baos.toByteArray();
                }
                if (ret != null)
                    cache.put(key, ret);
            } catch (IOException ignored) {
            }
        }
        // Even a freshly stored array is dropped again, so with this mode on nothing stays cached
        // past one call.
        if (discardAfterUse)
            cache.remove(key);
        return ret;
    }

    public static DataInputStream openStream(int id) {
        InputStream str;
        if ((id & 0x1F000000) == 0x06000000)
            id = index[id & 0x7FFF];
        // Resetting both before any branch keeps readResource from reusing values left by an
        // earlier call.
        lastLength = -1;
        lastData = null;
        byte[] cachedData;
        try {
            Integer key = new Integer(id);
            cachedData = null;
            Object cached = cache.get(key);
            if ((id & 0x1F000000) != 0x01000000 && cached instanceof byte[])
                cachedData = (byte[]) cached;
            if (discardAfterUse)
                cache.remove(key);
            if (cachedData != null) {
                lastLength = cachedData.length;
                return new DataInputStream(new ByteArrayInputStream(cachedData));
            } else if ((id & 0x20000000) != 0) {
                // For example, id 0x20030005 gives bank 3 and entry 5.
                int bank = id >>> 16 & 0xFF;
                int entry = id & 0x7FFF;
                if (bank == 0xFF)
                    bank = nameIds[activeBank] & 0x7FFF;
                if (bank != currentBank) {
                    loadBank(bank);
                }
                int entryIndex;
                // Searches linearly, comparing only the low 15 bits, because the stored ids also
                // carry the bank number and flag bits.
                for (entryIndex = 0; entryIndex < entryIds.length; entryIndex++) {
                    if ((entryIds[entryIndex] & 0x7FFF) == entry) {
                        break;
                    }
                }
                int offset = entryOffsets[entryIndex];
                int length = entryOffsets[entryIndex + 1] - offset;
                // the bank stream only reads forward, so reopen it to go back
                if (offset < bankOffset) {
                    loadBank(bank);
                }
                int skip;
                // For example, with bankOffset 100, an entry at offset 140 and length 20, the code
                // skips 40 bytes and reads 20, and bankOffset becomes 160.
                if ((skip = offset - bankOffset) > 0) {
                    bankStream.skip(skip);
                }
                lastData = StreamUtil.readBytes(bankStream, length);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(lastData));
                bankOffset += skip + length;
                return dis;
            } else if ((str = Launcher.getResourceAsStream(String.class,
                    "/" + Integer.toHexString(id & 0x7FFF))) == null) {
                return null;
            }
            return new DataInputStream(str);
        } catch (IOException ex) {
            return null;
        }
    }

    private static void loadBank(int id) {
        try {
            if (bankStream != null) {
                bankStream.close();
            }
            int flags;
            // The bank file itself is opened as a plain jar resource; in its first unsigned short,
            // flag 0x8000 means ids are consecutive from a start value and flag 0x4000 means
            // offsets are ints.
            boolean sequential = ((flags = (bankStream = openStream(currentBank = id & 0x7FFF)).readUnsignedShort())
                    & 0x8000) != 0;
            boolean longOffsets = (flags & 0x4000) != 0;
            int entryCount;
            entryIds = new int[entryCount = bankStream.readUnsignedShort()];
            entryOffsets = new int[entryCount + 1];
            // Counts header bytes: 4 for flags and count, 2 per short offset and 4 for the closing
            // int offset. With 3 entries, short offsets and listed ids this gives 4+6+4, plus 6
            // for the ids in the loop, which is 20.
            bankOffset = 4 + (entryCount << 1) + 4;
            if (longOffsets) {
                bankOffset += entryCount << 1;
            }
            int start = 0;
            if (sequential) {
                start = bankStream.readUnsignedShort();
                bankOffset += 2;
            }
            for (int i = 0; i < entryCount; i++) {
                if (sequential) {
                    entryIds[i] = start + i;
                } else {
                    entryIds[i] = bankStream.readUnsignedShort();
                    bankOffset += 2;
                }
                // Each entry gets the bank flag and bank number added, so the ids returned by
                // getIntArray can be passed straight to openStream.
                entryIds[i] |= (currentBank << 16) | 0x20000000;
                entryOffsets[i] = longOffsets ? bankStream.readInt() : bankStream.readUnsignedShort();
            }
            entryOffsets[entryCount] = bankStream.readInt();
        } catch (IOException ignored) {
        }
    }

    public static String getString(int id) {
        // With numericMode on, ids of bank 0xFF entries are shown as their decimal value instead
        // of being loaded.
        if (numericMode && (id & 0x20000000) != 0 && (id >> 16 & 0xFF) == 0xFF)
            return String.valueOf(id);
        else if (id != 0 && id != 0x7FFF) {
            String ret;
            try {
                Integer key = new Integer(id);
                Object cached;
                if ((cached = cache.get(key)) instanceof String) {
                    return (String) cached;
                }
                // A missing resource makes readResource return null, and the String constructor
                // then throws; the catch turns that into a null result.
                ret = new String(readResource(id), "UTF-8");
                if (discardAfterUse)
                    cache.remove(key);
                else
                    cache.put(key, ret);
            } catch (Exception ex) {
                return null;
            }
            return ret;
        } else {
            return null;
        }
    }

    public static int[] getIntArray(int id) {
        int[] list;
        // Type 0x05000000 is an unsigned short count followed by that many ints; if reading fails,
        // the code falls through and returns the id wrapped in a one-element array.
        if ((id & 0x1F000000) == 0x05000000) {
            try {
                DataInputStream dis;
                list = new int[(dis = openStream(id)).readUnsignedShort()];
                for (int i = 0; i < list.length; i++) {
                    list[i] = dis.readInt();
                }
                return list;
            } catch (IOException ignored) {
            }
        }
        if ((id & 0x1F000000) == 0x08000000) {
            loadBank(id);
            // Returns the loader's own entry array, which the next loadBank call replaces.
            return entryIds;
        } else {
            return new int[]{id};
        }
    }

    public static byte[][] readResources(int[] ids) {
        byte[][] ret = new byte[ids.length][];
        loopIndex = 0;
        while (loopIndex < ids.length) {
            // Polls every 100 ms while busy is set; loopIndex is public, so other code can watch
            // how far the batch has got.
            while (busy)
                Utils.sleep(100L);
            ret[loopIndex] = readResource(ids[loopIndex]);
            loopIndex++;
        }
        return ret;
    }

    public static void evict(int id) {
        cache.remove(new Integer(id));
    }
}
