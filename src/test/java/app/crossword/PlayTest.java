package app.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.Phone;

/**
 * Playing level 2 (10 x 10, eight lives): a held arrow repeats its move, zoom, a wrong fill
 * crosses the cell and costs a life, a cross drag, fills along a held fill key; solving shows the
 * result with time, lives and record, and the level screen then holds the solved variant; losing
 * all lives shows the failed dialog.
 */
public class PlayTest {
	/**
	 * Each '*' steps the cell size. The wait keeps the next press from landing before the new size
	 * is set.
	 */
	private static void zoomTo(final int size) throws Exception {
		Game.press('*');
		Game.waitFor("cells of " + size, new Callable<Boolean>() {
			public Boolean call() {
				return NonogramCanvas.cellWidth == size;
			}
		});
	}

	@Test
	public void solvesOnePuzzleAndLosesAnother() throws Exception {
		Game.toMainMenu();
		DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Game.toLevelScreen();
		Game.play(1, 0);
		assertEquals(2, NonogramCanvas.levelIndex);
		assertEquals("cursor starts in the middle", 5, ((Integer) Game.board("cursorCol")).intValue());
		// Held for 700 ms, the key repeats, so the cursor moves at least two cells past column 5.
		keys.keyPressed(Phone.RIGHT);
		Thread.sleep(700);
		keys.keyReleased(Phone.RIGHT);
		assertTrue("repeated", ((Integer) Game.board("cursorCol")).intValue() >= 7);

		// The sizes run 22, then 27, then wrap round to 17.
		zoomTo(22);
		zoomTo(27);
		zoomTo(17);

		// Cell (7,5) is empty in the picture. Filling it crosses the cell (2) and costs one of the
		// eight lives.
		Game.moveTo(7, 5);
		Game.drag(Game.FILL);
		assertEquals(2, NonogramCanvas.grid[7][5]);
		assertEquals(7, Game.lives());
		Game.moveTo(1, 3);
		// Marking while moving right crosses both cells passed and costs no life.
		Game.drag(Game.MARK, Phone.RIGHT);
		assertEquals(2, NonogramCanvas.grid[1][3]);
		assertEquals(2, NonogramCanvas.grid[2][3]);
		assertEquals(7, Game.lives());

		// the picture is a frame and its diagonal: hold fill around the frame, then down the diagonal
		Game.moveTo(0, 0);
		// Nine presses span a 10-cell side: the frame goes round to (0,0), then '9' runs down the
		// diagonal to (9,9).
		int[] path = { Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.UP, '9' };
		keys.keyPressed(Game.FILL);
		for (int i = 0; i < path.length * 9; i++) {
			Game.press(path[i / 9]);
		}
		keys.keyReleased(Game.FILL);
		Game.waitForBoard(4);
		List<String> result = Arrays.asList((String[]) Game.board("messageLines"));
		assertEquals(Arrays.asList(AlphaMerger.texts[188], AlphaMerger.texts[120], AlphaMerger.texts[122]), result.subList(0, 3));
		// After the three texts come the time and the seven lives left.
		assertTrue(result.toString(), result.get(3).startsWith("@ 0:00:") && result.get(4).equals("$ 7"));
		assertTrue(NonogramCanvas.bestTimes[20] > 0);
		Game.press(Phone.SELECT);
		Game.waitForLevelScreen();
		// Variant v sets bit v+1, so variant 0 alone reads 2.
		assertEquals("variant 0 solved", 2, NonogramCanvas.variantFlags[2]);

		Game.play(1, 1);
		int[][] solution = (int[][]) Game.board("solution");
		// The first index is cell % 10 and the second is cell / 10. Eight wrong fills use up all
		// eight lives.
		for (int cell = 0, wrong = 0; wrong < 8; cell++) {
			if (solution[cell % 10][cell / 10] == 0) {
				Game.moveTo(cell % 10, cell / 10);
				Game.drag(Game.FILL);
				wrong++;
			}
		}
		Game.waitForBoard(5);
		assertEquals(AlphaMerger.texts[121], ((String[]) Game.board("messageLines"))[0]);
		Game.press(Phone.SELECT);
		Game.waitForLevelScreen();
	}
}
