/*
 * Bundles an origin point, a width and height, and pixel bytes.
 */
package game;

final class RawImage {

  int originX,
      originY;
  int width,
      height;

  byte[] pixels;

}
