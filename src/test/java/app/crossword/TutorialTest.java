package app.crossword;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.Phone;

/** The tutorial, played through its lesson to its end, back at the main menu. */
public class TutorialTest {
	/**
	 * 5 also turns the tutorial's pages.
	 */
	private static final int FILL = '#', MARK = '5';

	/** Waits for the tutorial's dialog to show texts[page]. */
	private static void page(final int page) throws Exception {
		Game.waitFor("tutorial page " + page, new Callable<Boolean>() {
			public Boolean call() {
				// The dialog may show only the opening of the text, so the page's text must start
				// with what is shown.
				return AlphaMerger.messageMenu != null && AlphaMerger.texts[page].startsWith(AlphaMerger.messageMenu.items[0]);
			}
		});
	}

	/** Turns the page with 5, held for a few frames as a finger holds it. */
	private static void next() throws Exception {
		Game.drag(MARK);
	}

	@Test
	public void lessonRunsToItsEnd() throws Exception {
		Game.toMainMenu();
		Game.choose(12);
		// Pages 126 to 129 only explain; each one is awaited before it is turned.
		for (int p = 126; p <= 129; p++) {
			page(p);
			next();
		}
		// the middle column, from the cursor at the centre
		Game.drag(FILL);
		Game.press(Phone.UP);
		Game.drag(FILL);
		Game.press(Phone.UP);
		Game.drag(FILL);
		for (int i = 0; i < 3; i++) {
			Game.press(Phone.DOWN);
		}
		Game.drag(FILL);
		Game.press(Phone.DOWN);
		Game.drag(FILL);
		page(130);
		next();
		// the middle row
		Game.press(Phone.UP);
		Game.press(Phone.UP);
		int[][] row = { { Phone.LEFT }, { Phone.LEFT }, { Phone.RIGHT, Phone.RIGHT, Phone.RIGHT }, { Phone.RIGHT } };
		for (int i = 0; i < row.length; i++) {
			for (int j = 0; j < row[i].length; j++) {
				Game.press(row[i][j]);
			}
			Game.drag(FILL);
		}
		page(131);
		next();
		page(132);
		next();
		// crosses on the lines with the clue 1
		int[] toCorner = { Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT };
		// From (4,2) to the corner (0,0). The drag crosses row 0 and column 4. The filled cells it
		// passes keep their fill, as the final check shows.
		for (int i = 0; i < toCorner.length; i++) {
			Game.press(toCorner[i]);
		}
		Game.drag(MARK, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		// To (3,3), then crossing leftwards along row 3 and down to (0,4).
		Game.press(Phone.UP);
		Game.press(Phone.LEFT);
		Game.drag(MARK, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN);
		// To (0,1), the last open cell of column 0.
		Game.press(Phone.UP);
		Game.press(Phone.UP);
		Game.press(Phone.UP);
		Game.drag(MARK);
		page(133);
		next();
		page(134);
		next();
		// the rest of the columns with the clue 2 1
		Game.press(Phone.RIGHT);
		Game.drag(FILL);
		for (int i = 0; i < 3; i++) {
			Game.press(Phone.DOWN);
		}
		Game.drag(FILL);
		Game.press(Phone.RIGHT);
		Game.press(Phone.RIGHT);
		Game.drag(FILL);
		for (int i = 0; i < 3; i++) {
			Game.press(Phone.UP);
		}
		Game.drag(FILL);
		page(135);
		// Every cell is decided, 1 filled or 2 crossed, and none is left at 0.
		String[] picture = { "..X..", ".XXX.", "XXXXX", "..X..", ".XXX." };
		for (int r = 0; r < 5; r++) {
			for (int c = 0; c < 5; c++) {
				assertEquals("cell " + c + "," + r, picture[r].charAt(c) == 'X' ? 1 : 2, NonogramCanvas.grid[c][r]);
			}
		}
		next();
		Game.waitForMenu(2);
	}
}
