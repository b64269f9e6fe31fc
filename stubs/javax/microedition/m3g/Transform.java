package javax.microedition.m3g;

/*
 * Stand-in for the M3G (JSR 184) 3D renderer, which no registry serves: only the members that
 * the nonogram game calls. It renders nothing.
 */
public class Transform {
	/** Row-major 4x4 matrix; the stand-in keeps what it is given and does no 3D math on it. */
	private final float[] matrix = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			matrix[i] = i % 5 == 0 ? 1 : 0;
		}
	}

	public void get(float[] out) {
		System.arraycopy(matrix, 0, out, 0, 16);
	}

	public void set(float[] values) {
		System.arraycopy(values, 0, matrix, 0, 16);
	}

	public void set(Transform other) {
		set(other.matrix);
	}

	/**
	 * No-ops here; M3G multiplies into the matrix.
	 */
	public void postTranslate(float tx, float ty, float tz) {
	}

	public void postRotate(float angle, float ax, float ay, float az) {
	}

	public void postMultiply(Transform other) {
	}

	public void transpose() {
	}

	public void invert() {
	}

	public void transform(float[] vectors) {
	}
}
