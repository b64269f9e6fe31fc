/*
 * Plain data holder for a byte buffer with position, stride and bound fields.
 */
package game;

final class PackedRecord {
  
  int checksum;
  byte[] data;
  int position;
  int stride;
  int flags;
  int end;
  int count;
  int start;
}
