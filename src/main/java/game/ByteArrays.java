package game;

public final class ByteArrays {
   // Copies first and writes second over it starting at offset 41.
   public static byte[] concat(byte[] first, byte[] second) {
      byte[] merged = new byte[first.length];
      System.arraycopy(first, 0, merged, 0, first.length);
      System.arraycopy(second, 0, merged, 41, second.length);
      return merged;
   }
}
