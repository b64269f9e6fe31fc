package game;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import unnamed.Launcher;

public final class RecordStoreUtil
{

    /**
     * Each slot index maps to its own record store; slot 2 gives "template.1p_2".
     */
    private static String storeName(int i)
    {
        return "template.1p" + "_" + String.valueOf(i);
    }

    /**
     * Failures, including a missing store, are swallowed, so deleting an absent slot is harmless.
     */
    public static void deleteStore(int i)
    {
        try
        {
            Launcher.deleteRecordStore(storeName(i));
        }
        // should catch the store not there just fine
        catch (Exception e)
        {
        }
    }

    /**
     * A store that cannot be opened and an empty store both count as absent, since the record
     * count stays 0.
     */
    public static boolean hasStore(int i)
    {
        RecordStore recordstore = null;
        int j = 0;
        try
        {
            recordstore = Launcher.openRecordStore(storeName(i), false);
            j = recordstore.getNumRecords();
        }
        catch (Exception e)
        {
        }
        closeStore(recordstore);
        if (j == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Always reads record 1; j is not used. Returns null when the store or record is missing.
     */
    public static byte[] readRecord(int i, int j)
    {
        RecordStore recordstore = null;
        byte data[] = null;
        try
        {
            recordstore = Launcher.openRecordStore(storeName(i), false);
            data = recordstore.getRecord(1);
        }
        catch (Exception e)
        {
        }
        closeStore(recordstore);
        return data;
    }

    public static boolean writeRecord(int i, int j, byte data[])
    {
        boolean flag = false;
        RecordStore recordstore = null;
        String s1 = storeName(i);
        try
        {
            try
            {
                // Opens without creating first; only if that fails is the store created.
                recordstore = Launcher.openRecordStore(s1, false);
            }
            catch (Exception e)
            {
                closeStore(null);
                recordstore = Launcher.openRecordStore(s1, true);
            }
            // Record 1 is overwritten; a fresh store has no record 1, so setRecord throws and the
            // block below adds it.
            recordstore.setRecord(1, data, 0, data.length);
            flag = true;
        }
        catch (InvalidRecordIDException e)
        {
            try
            {
                recordstore.addRecord(data, 0, data.length);
                flag = true;
            }
            catch (Exception e1)
            {
            }
        }
        catch (Exception e)
        {
        }
        // Closed on every path, including failures, with close errors swallowed.
        closeStore(recordstore);
        return flag;
    }

    private static void closeStore(RecordStore recordstore)
    {
        if (recordstore != null)
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch (Exception ex)
            {
            }
        }
    }
}
