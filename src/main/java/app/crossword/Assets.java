package app.crossword;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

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
	// First entry shown by the level screen; negative before the first showing of a new game
	public static int startIndex;

	// The solver's grid, gridSize cells each way, [row][column]: 0 unknown, 1 filled, 2 empty,
	// shifted past two low bits while packed; changed is set by each step that narrows it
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
		// A missing file makes getResourceAsStream return null. The read then throws, and the
		// catch turns that into a null result.
		try {
			InputStream in = Launcher.getResourceAsStream(Assets.class, "/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read returns -1 at the end of the file, which stops the loop.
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
	public static void playMusic(int n) {
		// soundToPlay is set before the check, so it holds n even when music is off or nothing
		// plays.
		AlphaMerger.soundToPlay = n;
		if (AlphaMerger.musicOn) {
			try {
				// A missing resource passes null to ByteArrayInputStream, which throws. The catch
				// leaves player as it was, and no sound plays.
				player = Manager.createPlayer(new ByteArrayInputStream(loadBytes(65601 + n)), "audio/midi");
				player.start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stops the sound.
	 */
	public static void stopMusic() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public static boolean isMusicPlaying() {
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

	/*
	 * The level screen (STATE_LEVELS): the levels in the order of the puzzle list
	 * (NonogramCanvas.levelOrder), then level 17, the player's own puzzles, whose ten slots it lists
	 * instead while slotList is set. A choice does what AlphaMerger's puzzle list handler does.
	 */
	private static final int ROWS = 10;
	// Entry under the cursor
	private static int selected;
	/**
	 * Set while the screen lists the ten slots of level 17 instead of the levels.
	 */
	private static boolean slotList;

	// Nothing to load: the screen draws with the images of the menus.
	public static void init() {
	}

	/**
	 * Shows the screen; a negative startIndex (a new game) starts at the top of the levels.
	 */
	public static void showLevels() {
		// A startIndex of 0 or more keeps the cursor, window and list of the last showing.
		if (startIndex < 0) {
			startIndex = 0;
			selected = 0;
			slotList = false;
		}
	}

	/**
	 * Puts the cursor on the level of a restored game.
	 */
	public static void resumeGame() {
		// With no match the cursor stays where it was.
		for (int i = 0; i < NonogramCanvas.levelOrder.length; i++) {
			if (NonogramCanvas.levelOrder[i] == NonogramCanvas.levelIndex) {
				selected = i;
			}
		}
	}

	// Pointer input of the screen: none on a keypad phone.
	public static void clearInput() {
	}

	/**
	 * Up and down move, select chooses, back leaves the slots or opens newGameMenu.
	 */
	public static void updateLevels() {
		// Entries 0 to 16 are levelOrder's levels and 17 the player's puzzles. Up and down wrap at
		// both ends.
		int count = slotList ? 10 : 18;
		if (AlphaMerger.consumePressed(1) && --selected < 0) {
			selected = count - 1;
		}
		if (AlphaMerger.consumePressed(2) && ++selected >= count) {
			selected = 0;
		}
		if (AlphaMerger.consumePressed(16) || AlphaMerger.consumePressed(64)) {
			if (slotList) {
				AlphaMerger.puzzleSlot = (byte) selected;
				// Play and Edit build the board from savedRows: the rows that openPuzzleSlot reads from
				// the slot's store, or a blank picture for an empty slot
				AlphaMerger.useSavedRows = true;
				NonogramCanvas.savedRows = new short[AlphaMerger.slotGridSize];
				AlphaMerger.setMenu(AlphaMerger.slotMenu);
			} else if (selected == 17) {
				slotList = true;
				selected = 0;
			} else {
				NonogramCanvas.levelIndex = NonogramCanvas.levelOrder[selected];
				// levelTable holds two ints per level. The first decides the state: 11 for type 3,
				// else 13.
				if (NonogramCanvas.levelTable[NonogramCanvas.levelIndex << 1] == 3) {
					NonogramCanvas.state = 11;
				} else {
					NonogramCanvas.state = 13;
					NonogramCanvas.levelVariant = 0;
				}
				// screenState 100 hands the screen to the board.
				AlphaMerger.screenState = 100;
			}
		} else if (AlphaMerger.consumePressed(128)) {
			if (slotList) {
				// Back from the slots puts the cursor on entry 17, the one that opened them.
				slotList = false;
				selected = 17;
			} else {
				AlphaMerger.setMenu(AlphaMerger.newGameMenu);
			}
		}
		// The window of ROWS entries follows the cursor
		if (selected < startIndex) {
			startIndex = selected;
		} else if (selected >= startIndex + ROWS) {
			// Example: selected 12 with startIndex 0 gives startIndex 3, showing entries 3 to 12.
			startIndex = selected - ROWS + 1;
		}
	}

	/**
	 * Draws the entries on a menu panel, each with its solved variants ("~" when all are).
	 */
	public static void drawLevels(Graphics g) {
		AlphaMerger.drawTitle(g);
		int side = NonogramCanvas.sideBorders[0].width;
		int line = FontCache.heights[1] - 2;
		// The panel is ROWS + 3 lines high: the title, a line before the entries, ROWS entries and
		// one line below. It is centred vertically.
		int top = (GameScreen.screenHeight - (ROWS + 3) * line) >> 1;
		NonogramCanvas.drawPanel(g, side, top, GameScreen.screenWidth - (side << 1), (ROWS + 3) * line, 0);
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		FontCache.drawText(1, g, AlphaMerger.texts[slotList ? 32 : 40], GameScreen.screenWidth >> 1, top, Graphics.HCENTER | Graphics.TOP);
		for (int i = startIndex; i < startIndex + ROWS && i < (slotList ? 10 : 18); i++) {
			int y = top + (i - startIndex + 2) * line;
			int level = slotList || i == 17 ? 17 : NonogramCanvas.levelOrder[i];
			int solved = 0;
			// Bits 0 to 9 of variantFlags count the solved variants.
			for (int v = 0; v < 10; v++) {
				if (NonogramCanvas.isBitSet(NonogramCanvas.variantFlags[level], v)) {
					solved++;
				}
			}
			// Levels of type 3 have 9 variants and the others 10. For example, 4 solved reads
			// "4/10".
			String mark = NonogramCanvas.isLevelSolved(level) ? "~" : solved + "/" + (NonogramCanvas.levelTable[level << 1] == 3 ? 9 : 10);
			if (slotList) {
				mark = NonogramCanvas.isBitSet(NonogramCanvas.variantFlags[17], i) ? "~" : "";
			}
			// Slots are numbered from 1. Level names are texts[15 + level], so level 17 reads
			// texts[32], the slot list's title.
			FontCache.drawText(1, g, slotList ? String.valueOf(i + 1) : AlphaMerger.texts[15 + level], side + 20, y, Graphics.LEFT | Graphics.TOP);
			FontCache.drawText(1, g, mark, GameScreen.screenWidth - side - 6, y, Graphics.RIGHT | Graphics.TOP);
			if (i == selected) {
				AlphaMerger.controlImages[4].drawRegion(g, side + 2, y - 4);
			}
		}
		AlphaMerger.drawSoftKeys(g, 3);
	}

	/**
	 * The uniqueness check of the puzzle editor: the solver works out the drawn picture from its
	 * clues alone. Each line places its clues as early and as late as its cells allow, fills the
	 * cells that both placements cover and empties those that no clue reaches; a blank cell that
	 * leads to a contradiction when tried filled (or empty) takes the other state.
	 *
	 * @param cells the picture, [column][row], 1 for a filled cell
	 * @return 0 when the solver finds every cell, so the picture is the only solution; -1 when
	 *         a cell stays unknown: the picture has another solution, or it needs more than one
	 *         tried cell at a time
	 */
	public static int findGrid(int[][] cells) {
		// cells is square: its column count serves as the row count too.
		gridSize = cells.length;
		grid = new int[gridSize][gridSize];
		packed = true;
		rowLines = new Line[gridSize];
		colLines = new Line[gridSize];
		for (int n = 0; n < gridSize; n++) {
			Vector rowRuns = new Vector(), colRuns = new Vector();
			// The extra step at i == gridSize counts as blank and closes a run that reaches the
			// edge. For example, a row 1 1 0 1 gives clues 2, 1.
			for (int i = 0, rowRun = 0, colRun = 0; i <= gridSize; i++) {
				rowRun = addRun(rowRuns, rowRun, i < gridSize && cells[i][n] == 1);
				colRun = addRun(colRuns, colRun, i < gridSize && cells[n][i] == 1);
			}
			(rowLines[n] = new Line(1, n)).setClues(rowRuns);
			(colLines[n] = new Line(0, n)).setClues(colRuns);
		}
		solveLines();
		// Repeats until a whole pass over the unknown cells fixes none, since each fixed cell can
		// make others decidable.
		for (boolean found = true; found;) {
			found = false;
			for (CellIterator blank = new CellIterator(0); blank.hasNext;) {
				int[] cell = blank.next();
				int col = cell[0], row = cell[1], type = cell[3];
				// Cells already known are skipped. An unknown one is 0 even after the shift.
				if (grid[row][col] >> 2 != 0) {
					continue;
				}
				// Each row is copied, because the try writes into the rows themselves.
				int[][] kept = new int[gridSize][];
				for (int n = 0; n < gridSize; n++) {
					kept[n] = grid[n].clone();
				}
				// Clue bounds narrow during the try, so they are saved before it and restored with
				// the grid after it.
				pushClues(true);
				try {
					rowLines[row].setCell(type, col);
					solveLines();
					// Without a contradiction the try proves nothing, so type 0 leaves the cell
					// unknown.
					type = 0;
				} catch (Exception contradiction) {
					// The tried state is impossible, so the cell takes the other one: 3 - type
					// turns 1 into 2 and 2 into 1.
					type = 3 - type;
				}
				pushClues(false);
				grid = kept;
				if (type != 0) {
					// The deduction goes into the restored grid and is spread by solving again.
					rowLines[row].setCell(type, col);
					solveLines();
					found = true;
				}
			}
		}
		// Any cell still unknown makes the result -1.
		return new CellIterator(0).hasNext ? -1 : 0;
	}

	// Adds the run that ends before a blank cell; returns the run's length so far.
	private static int addRun(Vector runs, int run, boolean filled) {
		if (filled) {
			return run + 1;
		}
		// A blank with no run before it, at the start or after another blank, adds nothing.
		if (run > 0) {
			runs.addElement(new Integer(run));
		}
		return 0;
	}

	// Saves the bounds of every clue before a try, or restores them after it.
	private static void pushClues(boolean push) {
		// Each push in findGrid is paired with one pop, so a try leaves the bounds as they were.
		for (LineIterator lines = new LineIterator(); lines.hasMore();) {
			Clue[] clues = lines.nextLine().clues;
			for (int k = 0; k < clues.length; k++) {
				if (push) {
					clues[k].push();
				} else {
					clues[k].pop();
				}
			}
		}
	}

	// Solves every line in turn until none changes; a contradiction throws.
	private static void solveLines() {
		// Each pass covers every line. changed, set by any narrowing, asks for one more pass.
		do {
			changed = false;
			for (LineIterator lines = new LineIterator(); lines.hasMore();) {
				Line line = lines.nextLine();
				int count = line.clues.length;
				int[] early = new int[count], late = new int[count];
				// No fitting placement means the grid contradicts the clues. findGrid catches this
				// as the end of a try.
				if (!place(line, false, early, 0, 0) || !place(line, true, late, 0, 0)) {
					throw new IllegalStateException(line.toString());
				}
				boolean[] reached = new boolean[gridSize];
				for (int k = 0; k < count; k++) {
					Clue clue = line.clues[k];
					if (early[k] != clue.minStart) {
						clue.setMinStart(early[k]);
					}
					// late holds starts counted from the line's end, in reverse clue order. For
					// example, in 10 cells a last clue with a late start of 0 ends at cell 9.
					if (gridSize - 1 - late[count - 1 - k] != clue.maxEnd) {
						clue.setMaxEnd(gridSize - 1 - late[count - 1 - k]);
					}
					// Cells in some clue's range are not emptied. Those from maxStart to minEnd
					// lie inside the clue in every placement.
					for (int i = clue.minStart; i <= clue.maxEnd; i++) {
						reached[i] = true;
						if (i >= clue.maxStart && i <= clue.minEnd) {
							line.setCell(1, i);
						}
					}
				}
				for (int i = 0; i < gridSize; i++) {
					// A line with no clues reaches nothing, so all its cells become empty.
					if (!reached[i]) {
						line.setCell(2, i);
					}
				}
			}
		} while (changed);
	}

	/**
	 * Places clue k and those after it as early as the cells allow, clue k at start or later;
	 * backwards places them from the line's end. A filled cell left before a run fails the
	 * placement.
	 *
	 * @return whether they fit; at[k] holds the start of each clue
	 */
	private static boolean place(Line line, boolean backwards, int[] at, int k, int start) {
		int count = line.clues.length;
		// With every clue placed, no filled cell may remain after the last run.
		if (k == count) {
			for (int i = start; i < gridSize; i++) {
				if (cellState(line, backwards, i) == 1) {
					return false;
				}
			}
			return true;
		}
		int length = line.clues[backwards ? count - 1 - k : k].length;
		// Example: clues 1, 1 in an open 5-cell line place at 0 and 2.
		for (int p = start; p + length <= gridSize; p++) {
			// The cell after the run must not be filled, or the run would be longer than its clue.
			boolean fits = cellState(line, backwards, p + length) != 1;
			for (int i = p; i < p + length; i++) {
				fits &= cellState(line, backwards, i) != 2;
			}
			// The next clue starts at least one cell after this run, leaving the blank between
			// them.
			if (fits && place(line, backwards, at, k + 1, p + length + 1)) {
				at[k] = p;
				return true;
			}
			// Moving past a filled cell would leave it outside every run, so every later start
			// fails too.
			if (cellState(line, backwards, p) == 1) {
				return false;
			}
		}
		return false;
	}

	private static int cellState(Line line, boolean backwards, int i) {
		// Backwards mirrors the index, so cell 0 is the line's last cell.
		return line.cellState(backwards ? gridSize - 1 - i : i);
	}

	public static void log(boolean always, String text) {
	}

	/**
	 * Fills a polygon whose corners are moved by (dx, dy), as a fan of triangles.
	 */
	public static void drawPolygon(Graphics g, int[] xs, int dx, int[] ys, int dy) {
		// Fans out from corner 0, which covers convex polygons. Fewer than three corners draw
		// nothing.
		for (int i = 2; i < xs.length; i++) {
			g.fillTriangle(xs[0] + dx, ys[0] + dy, xs[i - 1] + dx, ys[i - 1] + dy, xs[i] + dx, ys[i] + dy);
		}
	}

	public static void normalize(float[] v) {
		// A zero vector gives 0/0, so every component becomes NaN.
		float length = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		v[0] /= length;
		v[1] /= length;
		v[2] /= length;
	}

	public static void cross(float[] a, float[] b, float[] out) {
		// out must differ from a and b, because out[0] is written before a[0] and b[0] are read
		// again.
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
