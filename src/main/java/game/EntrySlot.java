/*
 * A reusable pool entry holding a sprite, a timer and two fixed 16-char buffers with their used
 * lengths; reset empties it and marks it free.
 */
package game;

final class EntrySlot {
   int kind;
   int timer;
   int fontIndex;
   TileImage sprite;
   public char[] nameChars;
   public char[] textChars;
   public short nameLength;
   public short textLength;
   public Vec2 stats;

   public EntrySlot() {
      this.nameChars = new char[16];
      this.textChars = new char[16];
      this.stats = new Vec2();
      // Building through reset leaves a new entry free.
      this.reset();
   }

   final void reset() {
      this.timer = 0;
      this.fontIndex = 0;
      this.sprite = null;
      this.nameLength = 0;
      this.textLength = 0;
      // Clearing active returns this entry to the pool's free set.
      this.stats.active = false;
   }
}
