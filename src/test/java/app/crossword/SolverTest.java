package app.crossword;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The editor's uniqueness check, Assets.findGrid, on the solver classes: a picture that has one
 * solution (this one needs a tried cell beyond the lines' own deductions) is found cell by cell, a
 * picture with two solutions is not unique, and a blank grid is. Two steps of Line and Clue that
 * findGrid does not call are checked too.
 */
public class SolverTest {
	/** The picture of the rows, '#' filled, as the board holds it: [column][row]. */
	private static int[][] picture(String... rows) {
		// The grid is square: each row string must be at least as long as there are rows.
		int[][] cells = new int[rows.length][rows.length];
		for (int row = 0; row < rows.length; row++) {
			for (int col = 0; col < rows.length; col++) {
				cells[col][row] = rows[row].charAt(col) == '#' ? 1 : 0;
			}
		}
		return cells;
	}

	@Test
	public void findsAUniquePicture() {
		int[][] cells = picture("#..#.", "..###", "#####", "..###", ".##..");
		// 0 means exactly one solution; the -1 below means more than one.
		assertEquals(0, Assets.findGrid(cells));
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 5; col++) {
				// After the search each row line holds 1 for a filled cell and 2 for an empty one.
				assertEquals(cells[col][row] == 1 ? 1 : 2, Assets.rowLines[row].cellState(col));
			}
		}
	}

	@Test
	public void twoSolutionsAreNotUnique() {
		int[][] cells = new int[15][15];
		// Both pairs of diagonal cells give the same clues, so two pictures fit.
		cells[7][7] = cells[8][8] = 1;
		assertEquals(-1, Assets.findGrid(cells));
	}

	/** The solver's line and clue steps: a start found backwards in the line's first cell, a cell confirmed on an unbounded clue. */
	@Test
	public void firstCellStartAndUnboundedClue() {
		Assets.findGrid(picture("#..#.", "..###", "#####", "..###", ".##.."));
		// Row 0 begins with a filled cell, so the start found back from 2 is 0.
		assertEquals(0, Assets.rowLines[0].findPrevStart(2));
		Clue clue = new Clue(Assets.rowLines[0], 0, 3);
		clue.confirm(4);
		assertEquals(2, clue.minStart);
	}

	@Test
	public void blankGridIsUnique() {
		// With no clues, the blank grid is the only solution.
		assertEquals(0, Assets.findGrid(new int[15][15]));
	}
}
