package app.crossword;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.Launcher;

/**
 * Device profile of the game: the jar's files, the layout tables for the screen, sound, the key
 * kept with a saved game, the level screen and the helpers of the solver and of the 3D classes.
 */
public final class Assets {
	// Per level type t: [2t] is the cell size in pixels, [2t + 1] the largest zoomed size
	public static int[] tileSizes = {13, 24, 17, 24, 24, 24, 13, 24};
	// Per level type: pixels per cell of the preview picture
	public static int[] previewSizes = {2, 4, 6, 2};
	// Per level type: cell size of the solved picture
	public static int[] targetSizes = {6, 9, 18, 6};
	public static int[] sizeTable;
	// Width and height of one piece of the frame images 65586, 65585, 65583 and 65584, in that order
	public static int[] layoutOffsets = {24, 12, 8, 12, 8, 8, 8, 12};

	// The six bytes kept with a saved game, as read from store 2
	private static byte[] key = new byte[6];
	// The sound playing, or null
	static Player player;
	// Entries 0 and 1 of the touch screen's selection
	private static Object[] slots = new Object[2];

	// Number of the menu entry on touch devices
	public static int cueId;
	// First entry of the level screen
	public static int startIndex;

	// The solver's grid, gridSize cells each way, and its lines
	public static int gridSize;
	public static int[][] grid;
	public static boolean packed;
	public static boolean changed;
	public static Line[] rowLines;
	public static Line[] colLines;

	// Target of the 3D classes
	public static Graphics3D renderer;

	/**
	 * Reads a file of the jar's root.
	 *
	 * @param name name of the file, without the leading "/"
	 * @return the bytes, or null if there is no such file
	 */
	public static byte[] readFile(String name) {
		try {
			InputStream in = Launcher.getResourceAsStream(Assets.class, "/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the resource of a numeric id; its file is named by the id in decimal.
	 *
	 * @return the bytes, or null if there is no such resource
	 */
	public static byte[] loadBytes(int id) {
		return readFile(String.valueOf(id));
	}

	/**
	 * Plays sound n (0 to 7, resource 65601 + n) if music is on, and keeps n as the sound to
	 * resume.
	 */
	public static void load(int n) {
		AlphaMerger.soundToPlay = n;
		if (AlphaMerger.musicOn) {
			try {
				player = Manager.createPlayer(new ByteArrayInputStream(loadBytes(65601 + n)), "audio/midi");
				player.start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stops the sound.
	 */
	public static void reset() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public static boolean isLoaded() {
		return player != null;
	}

	/**
	 * Sound of a typed keypad code: none.
	 */
	public static void playSound() {
	}

	public static byte[] getKey() {
		return key;
	}

	public static void setKey(byte[] b) {
		key = b;
	}

	/**
	 * Reports whether the device is a touch screen; the suite is built for keypad phones.
	 */
	public static boolean isTouchDevice() {
		return false;
	}

	public static Object getSlot(int index) {
		return slots[index];
	}

	public static void setSlot(int index, Object value) {
		slots[index] = value;
	}

	// The screens of touch devices: none on a keypad phone.
	public static void setMode(int mode) {
	}

	public static void playCue(int mode) {
	}

	public static void selectOption(int action) {
	}

	public static void cancelOption(int action) {
	}

	public static void drawOverlay(Graphics g) {
	}

	/**
	 * Name entry: there is none, so the name is done at once and empty.
	 */
	public static String readName() {
		return "";
	}

	public static void drawStatus(Graphics g, int fontSlot, int y) {
	}

	// The level screen (STATE_PROGRESS): not run or drawn yet.
	public static void init() {
	}

	public static void showGame() {
	}

	public static void resumeGame() {
	}

	public static void clearInput() {
	}

	public static void update() {
	}

	public static void drawGame(Graphics g) {
	}

	// The uniqueness check of the puzzle editor: not made yet.
	public static int findGrid(int[][] cells) {
		return -1;
	}

	public static void log(boolean always, String text) {
	}

	/**
	 * Fills a polygon whose corners are moved by (dx, dy), as a fan of triangles.
	 */
	public static void drawPolygon(Graphics g, int[] xs, int dx, int[] ys, int dy) {
		for (int i = 2; i < xs.length; i++) {
			g.fillTriangle(xs[0] + dx, ys[0] + dy, xs[i - 1] + dx, ys[i - 1] + dy, xs[i] + dx, ys[i] + dy);
		}
	}

	public static void normalize(float[] v) {
		float length = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		v[0] /= length;
		v[1] /= length;
		v[2] /= length;
	}

	public static void cross(float[] a, float[] b, float[] out) {
		out[0] = a[1] * b[2] - a[2] * b[1];
		out[1] = a[2] * b[0] - a[0] * b[2];
		out[2] = a[0] * b[1] - a[1] * b[0];
	}

	public static float atan2(float y, float x) {
		return (float) Math.atan2(y, x);
	}

	public static float sqrt(float v) {
		return (float) Math.sqrt(v);
	}
}
