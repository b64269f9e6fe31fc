package game;

public final class Rect {
	int				left, top, right, bottom, width, height;
}
