/*
 * Keeps one byte array for each numbered slot in its own MIDP record store, named from a fixed
 * prefix plus the slot number, with the data in record 1. Each store operation catches its
 * exceptions and reports failure only through its return value of false or null. Reading and
 * writing open the store and close it again within the same call, so no store stays open between
 * calls.
 */
package game;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import unnamed.Launcher;

public final class RecordStoreUtil
{

    private static String storeName(int slot)
    {
        return "template.1p" + "_" + String.valueOf(slot);
    }

    public static void deleteStore(int slot)
    {
        try
        {
            Launcher.deleteRecordStore(storeName(slot));
        }
        // should catch the store not there just fine
        catch (Exception e)
        {
        }
    }

    public static boolean hasStore(int slot)
    {
        RecordStore store = null;
        int recordCount = 0;
        try
        {
            store = Launcher.openRecordStore(storeName(slot), false);
            recordCount = store.getNumRecords();
        }
        catch (Exception e)
        {
        }
        closeStore(store);
        // A store that fails to open and a store that holds no records both count as absent.
        if (recordCount == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Always reads record 1; recordId is not used. Returns null when the store or record is missing.
     */
    public static byte[] readRecord(int slot, int recordId)
    {
        RecordStore store = null;
        byte data[] = null;
        try
        {
            store = Launcher.openRecordStore(storeName(slot), false);
            data = store.getRecord(1);
        }
        catch (Exception e)
        {
        }
        closeStore(store);
        return data;
    }

    public static boolean writeRecord(int slot, int recordId, byte data[])
    {
        boolean written = false;
        RecordStore store = null;
        String name = storeName(slot);
        try
        {
            try
            {
                // The store is opened first without creating it, and any failure retries with
                // creation enabled.
                store = Launcher.openRecordStore(name, false);
            }
            catch (Exception e)
            {
                closeStore(null);
                store = Launcher.openRecordStore(name, true);
            }
            // This overwrites record 1. A new empty store has no record 1 yet, so setRecord throws
            // InvalidRecordIDException, and the handler below adds the record, which gets id 1 in
            // a fresh store.
            store.setRecord(1, data, 0, data.length);
            written = true;
        }
        catch (InvalidRecordIDException e)
        {
            try
            {
                store.addRecord(data, 0, data.length);
                written = true;
            }
            catch (Exception e1)
            {
            }
        }
        catch (Exception e)
        {
        }
        // This runs on every path, failures included, and closeStore skips a null store.
        closeStore(store);
        return written;
    }

    private static void closeStore(RecordStore store)
    {
        if (store != null)
        {
            try
            {
                // Close failures are ignored, so they never change a method's result.
                store.closeRecordStore();
            }
            catch (Exception ex)
            {
            }
        }
    }
}
