package javax.microedition.m3g;

/*
 * Stand-in for the M3G (JSR 184) 3D renderer, which no registry serves: only the members that
 * the nonogram game calls. It renders nothing.
 */
public class Camera extends Node {
	/**
	 * Parameters ignored; M3G keeps them.
	 */
	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
	}

	/** The projection's type, 49 (PERSPECTIVE); the stand-in leaves the transform as it is. */
	public int getProjection(Transform transform) {
		return 49;
	}
}
