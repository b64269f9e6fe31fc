package game;

public final class EntryPool {
   /**
    * An entry counts as in use while its stats.dirty flag is set.
    */
   static EntrySlot[] entries;

   public static int countActive() {
      int active = 0;

      for(int i = 0; i < entries.length; ++i) {
         if(entries[i].stats.dirty) {
            ++active;
         }
      }

      return active;
   }

   /**
    * Marks and returns the first free entry, or -1 when every entry is taken.
    */
   public static int claimFree() {
      int index = -1;

      for(int i = 0; i < entries.length; ++i) {
         if(!entries[i].stats.dirty) {
            entries[i].stats.dirty = true;
            index = i;
            break;
         }
      }

      return index;
   }

   /**
    * Resets every in-use entry, which frees it by clearing stats.dirty.
    */
   public static void updateActive() {
      for(int i = 0; i < entries.length; ++i) {
         if(entries[i].stats.dirty) {
            entries[i].reset();
         }
      }

   }
}
