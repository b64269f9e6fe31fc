package game;

final class EntrySlot {
   int kind;
   int timer;
   int extra;
   TileImage sprite;
   public char[] nameChars;
   public char[] textChars;
   public short hp;
   public short level;
   public Vec2 stats;

   /**
    * Both char buffers hold 16 characters and are kept across resets.
    */
   public EntrySlot() {
      this.nameChars = new char[16];
      this.textChars = new char[16];
      this.stats = new Vec2();
      this.reset();
   }

   final void reset() {
      this.timer = 0;
      this.extra = 0;
      this.sprite = null;
      this.hp = 0;
      this.level = 0;
      // Clearing active returns this entry to the pool's free set.
      this.stats.active = false;
   }
}
