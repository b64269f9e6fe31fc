package javax.microedition.m3g;

/*
 * Stand-in for the M3G (JSR 184) 3D renderer, which no registry serves: only the members that
 * the nonogram game calls. It renders nothing.
 */
public class Graphics3D {
	public void setCamera(Camera camera, Transform transform) {
	}

	/**
	 * Draws nothing; no bound target needed.
	 */
	public void render(Node node, Transform transform) {
	}
}
