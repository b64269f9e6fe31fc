package app.crossword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import unnamed.Phone;

/**
 * The keypad codes (47853 solves a puzzle with 30 minutes added, 47823 solves every variant of a
 * level at one hour, or all but the first piece of a mosaic), the progress they leave in store
 * CROSSPIX3 (a slower replay keeps the best time), read back as at the next start of the suite, and
 * Options' reset, which deletes it.
 */
public class ProgressTest {
	@Test
	public void codesSaveProgressThatResetDeletes() throws Exception {
		Game.toMainMenu();
		Game.toLevelScreen();
		Game.play(1, 0);
		Game.type("47853");
		Game.waitForBoard(4);
		// 30 minutes is 1800000 ms, so the time is at least that.
		assertTrue(NonogramCanvas.bestTimes[20] >= 1800000);
		Game.press(Phone.SELECT);
		Game.waitForLevelScreen();
		assertEquals(2, NonogramCanvas.variantFlags[2]);

		// a slower replay of a solved variant keeps its best time
		NonogramCanvas.bestTimes[20] = 1000;
		Game.press(Phone.SELECT);
		Game.waitForBoard(14);
		Game.press(Phone.SELECT);
		Game.waitForMenu(118);
		Game.press(Phone.SELECT);
		Game.waitForBoard(2);
		Game.type("47853");
		Game.waitForBoard(4);
		assertEquals(1000, NonogramCanvas.bestTimes[20]);
		Game.press(Phone.SELECT);
		Game.waitForLevelScreen();

		Game.press(Phone.SELECT);
		Game.waitForBoard(14);
		Game.type("47823");
		// All ten variants set bits 1 to 10, which makes 2046. The last, variant 9, keeps its time
		// at 2*10+9 = 29.
		assertEquals(2046, NonogramCanvas.variantFlags[2]);
		assertEquals(3600000, NonogramCanvas.bestTimes[29]);
		Game.press(Phone.SOFT_RIGHT);
		Game.waitForLevelScreen();
		for (int i = 0; i < 5; i++) {
			Game.press(Phone.DOWN);
		}
		Game.press(Phone.SELECT);
		Game.waitForBoard(12);
		Game.type("47823");
		// Nine pieces less the first set bits 2 to 9, which makes 1020.
		assertEquals(1020, NonogramCanvas.variantFlags[4]);

		// a new start of the suite reads the store back
		short[] flags = NonogramCanvas.variantFlags.clone();
		int[] times = NonogramCanvas.bestTimes.clone();
		Arrays.fill(NonogramCanvas.variantFlags, (short) 0);
		Arrays.fill(NonogramCanvas.bestTimes, 0);
		AlphaMerger.loadRecord(3);
		assertArrayEquals(flags, NonogramCanvas.variantFlags);
		assertArrayEquals(times, NonogramCanvas.bestTimes);

		Game.press(Phone.SOFT_RIGHT);
		Game.waitForLevelScreen();
		Game.press(Phone.SOFT_RIGHT);
		Game.waitForMenu(3);
		Game.choose(2);
		Game.waitForMenu(2);
		Game.choose(6);
		Game.waitForMenu(6);
		Game.choose(52);
		Game.waitForMenu(52);
		// UP, then SELECT, confirms the reset.
		Game.press(Phone.UP);
		Game.press(Phone.SELECT);
		Game.waitForMenu(2);
		AlphaMerger.loadRecord(3);
		// A deleted store loads as all zeros: 18 levels with ten times each.
		assertArrayEquals(new short[18], NonogramCanvas.variantFlags);
		assertArrayEquals(new int[180], NonogramCanvas.bestTimes);
	}
}
