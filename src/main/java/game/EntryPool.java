package game;

public final class EntryPool {
   /**
    * An entry counts as in use while its stats.active flag is set.
    */
   static EntrySlot[] entries;

   public static int countActive() {
      int active = 0;

      for(int i = 0; i < entries.length; ++i) {
         if(entries[i].stats.active) {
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
         if(!entries[i].stats.active) {
            entries[i].stats.active = true;
            index = i;
            break;
         }
      }

      return index;
   }

   /**
    * Resets every in-use entry, which frees it by clearing stats.active.
    */
   public static void freeAll() {
      for(int i = 0; i < entries.length; ++i) {
         if(entries[i].stats.active) {
            entries[i].reset();
         }
      }

   }
}
