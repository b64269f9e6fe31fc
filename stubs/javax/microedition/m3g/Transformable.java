package javax.microedition.m3g;

/*
 * Stand-in for the M3G (JSR 184) 3D renderer, which no registry serves: only the members that
 * the nonogram game calls. It renders nothing.
 */
public abstract class Transformable extends Object3D {
}
