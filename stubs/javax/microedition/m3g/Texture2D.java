package javax.microedition.m3g;

/*
 * Stand-in for the M3G (JSR 184) 3D renderer, which no registry serves: only the members that
 * the nonogram game calls. It renders nothing.
 */
public class Texture2D extends Transformable {
	/**
	 * Image neither kept nor checked.
	 */
	public Texture2D(Image2D image) {
	}

	/** For duplicate. */
	Texture2D() {
	}

	public void setBlending(int func) {
	}

	public void setFiltering(int levelFilter, int imageFilter) {
	}

	public void setWrapping(int wrapS, int wrapT) {
	}
}
