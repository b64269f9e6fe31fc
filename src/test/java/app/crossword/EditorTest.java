package app.crossword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.Phone;

/**
 * My puzzles: a picture drawn in an empty slot and saved (a unique one at once; one with two
 * solutions after the "save anyway?" warning, whose No goes back to drawing), read back from the
 * stores as at the next start of the suite, played and solved; quitting the editor with unsaved
 * changes asks first; New clears the slot's picture; a game of a slot saved and continued shows its
 * done lines as done.
 */
public class EditorTest {
	/** Opens the slot under the cursor and chooses texts[item] in its menu (97 Play, 96 Edit, 99 New). */
	private static void edit(int item) throws Exception {
		Game.press(Phone.SELECT);
		Game.waitForMenu(95);
		Game.choose(item);
	}

	/** Opens the editor's menu and saves; the game then shows its "saved" text for a second. */
	private static void save() throws Exception {
		Game.press(Phone.SOFT_RIGHT);
		Game.waitForMenu(95);
		Game.choose(100);
		Thread.sleep(1100);
	}

	private static void waitForQuitQuestion() throws Exception {
		Game.waitFor("quit without saving?", new Callable<Boolean>() {
			public Boolean call() {
				return AlphaMerger.currentMenu != null && AlphaMerger.currentMenu.hints != null
						&& AlphaMerger.texts[36].startsWith(AlphaMerger.currentMenu.hints[0]);
			}
		});
	}

	@Test
	public void drawSavePlayAndClear() throws Exception {
		Game.toMainMenu();
		Game.toLevelScreen();
		// Up from the top of the level screen wraps to entry 17, which opens the slot list.
		Game.press(Phone.UP);
		Game.press(Phone.SELECT);
		edit(96);
		Game.waitForBoard(2);
		Game.moveTo(7, 7);
		Game.drag(Game.FILL, Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
		save();
		Game.waitForLevelScreen();
		assertEquals("slot 1 stored", 2, NonogramCanvas.variantFlags[17]);

		// two solutions: No goes back to the board, Yes saves
		Game.press(Phone.DOWN);
		edit(96);
		Game.waitForBoard(2);
		Game.moveTo(7, 7);
		Game.drag(Game.FILL);
		Game.moveTo(8, 8);
		Game.drag(Game.FILL);
		save();
		// Menu 101 warns of a second solution. The preselected answer is No, which goes back to
		// the board.
		Game.waitForMenu(101);
		Game.press(Phone.SELECT);
		Game.waitForBoard(2);
		assertEquals(2, NonogramCanvas.variantFlags[17]);
		save();
		Game.waitForMenu(101);
		// Up then select answers Yes, which stores the slot.
		Game.press(Phone.UP);
		Game.press(Phone.SELECT);
		Game.waitForLevelScreen();
		// Storing the second slot adds bit 4, so 2 becomes 6.
		assertEquals(6, NonogramCanvas.variantFlags[17]);

		// a new start of the suite reads the slots back
		NonogramCanvas.variantFlags[17] = 0;
		AlphaMerger.loadRecord(3);
		assertEquals(6, NonogramCanvas.variantFlags[17]);
		AlphaMerger.loadRecord(4);
		// Row 7 holds columns 7 to 9 and row 8 holds column 9, the cells drawn into the first
		// slot.
		short[] rows = new short[15];
		rows[7] = 2 << 7 | 2 << 8 | 2 << 9;
		rows[8] = 2 << 9;
		assertArrayEquals(rows, NonogramCanvas.savedRows);

		Game.press(Phone.UP);
		edit(97);
		Game.waitForMenu(118);
		Game.press(Phone.SELECT);
		Game.waitForBoard(2);
		Game.moveTo(7, 7);
		Game.drag(Game.FILL, Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
		// Drawing the stored picture's cells solves it, which is state 4.
		Game.waitForBoard(4);
		assertEquals(6, Game.lives());
		Game.press(Phone.SELECT);
		Game.waitForLevelScreen();

		// unsaved changes: the editor's Quit asks; No goes back to its menu, Yes leaves
		edit(96);
		Game.waitForBoard(2);
		Game.drag(Game.FILL);
		Game.press(Phone.SOFT_RIGHT);
		Game.waitForMenu(95);
		Game.choose(40);
		waitForQuitQuestion();
		// Select on the preselected No goes back to the editor's menu; Up then select leaves.
		Game.press(Phone.SELECT);
		Game.waitForMenu(95);
		Game.choose(40);
		waitForQuitQuestion();
		Game.press(Phone.UP);
		Game.press(Phone.SELECT);
		Game.waitForLevelScreen();
		AlphaMerger.loadRecord(4);
		// The slot keeps its saved picture, since the change was not saved.
		assertArrayEquals(rows, NonogramCanvas.savedRows);

		// New asks, then gives the slot a blank picture, which saves at once
		edit(99);
		Game.waitForMenu(99);
		// New asks first; Up then select answers Yes.
		Game.press(Phone.UP);
		Game.press(Phone.SELECT);
		Game.waitForBoard(2);
		assertTrue(NonogramCanvas.isEmpty());
		save();
		Game.waitForLevelScreen();
		AlphaMerger.loadRecord(4);
		assertArrayEquals(new short[15], NonogramCanvas.savedRows);

		// Continue: a saved column and row that are done, crossed to the edge, show as done again
		edit(96);
		Game.waitForBoard(2);
		Game.moveTo(0, 0);
		Game.drag(Game.FILL, Phone.RIGHT);
		Game.moveTo(0, 1);
		Game.drag(Game.FILL);
		save();
		Game.waitForLevelScreen();
		edit(97);
		Game.waitForMenu(118);
		Game.press(Phone.SELECT);
		Game.waitForBoard(2);
		Game.moveTo(0, 0);
		Game.drag(Game.FILL, Phone.DOWN);
		Game.moveTo(1, 1);
		Game.drag(Game.MARK);
		Game.press(Phone.SOFT_RIGHT);
		Game.waitForMenu(3);
		// texts[35] saves and quits; texts[14] in the main menu continues the saved game.
		Game.choose(35);
		Game.waitForMenu(2);
		Game.choose(14);
		Game.waitForBoard(2);
		// The crossed cell (1, 1) comes back crossed after the save.
		assertEquals(2, NonogramCanvas.grid[1][1]);
		assertTrue("column shown done", ((boolean[]) Game.board("columnSolved"))[0]);
		assertTrue("row shown done", ((boolean[]) Game.board("rowSolved"))[1]);
	}
}
