package javax.microedition.m3g;

/*
 * Stand-in for the M3G (JSR 184) 3D renderer, which no registry serves: only the members that
 * the nonogram game calls. It renders nothing.
 */
public abstract class Object3D {
	/** A new object of the same class; the stand-in holds no scene data to copy. */
	public Object3D duplicate() {
		try {
			// Fails without a no-argument constructor.
			return (Object3D) getClass().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
}
