package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/*
 * Stand-in for the M3G (JSR 184) 3D renderer, which no registry serves: only the members that
 * the nonogram game calls. It renders nothing.
 */
public class Image2D extends Object3D {
	public static final int RGB = 99;
	public static final int RGBA = 100;

	private final int width, height;

	/** image is a javax.microedition.lcdui.Image. */
	public Image2D(int format, Object image) {
		// Format unchecked and pixels not kept.
		width = ((Image) image).getWidth();
		height = ((Image) image).getHeight();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
