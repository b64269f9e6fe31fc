package javax.microedition.m3g;

/*
 * Stand-in for the M3G (JSR 184) 3D renderer, which no registry serves: only the members that
 * the nonogram game calls. It renders nothing.
 */
public class CompositingMode extends Object3D {
	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int MODULATE = 66;
	public static final int REPLACE = 68;

	/**
	 * Unlike M3G, an unknown mode is not rejected.
	 */
	public void setBlending(int mode) {
	}

	public void setColorWriteEnable(boolean enable) {
	}

	public void setAlphaWriteEnable(boolean enable) {
	}

	public void setDepthTestEnable(boolean enable) {
	}

	public void setDepthWriteEnable(boolean enable) {
	}

	public void setAlphaThreshold(float threshold) {
	}

	public void setDepthOffset(float factor, float units) {
	}
}
