/*
 * Plays the first variant of the first level and works through the in-game menu's entries,
 * checking lives, a grid cell and the clock after each step. Elapsed time is the wall clock minus
 * NonogramCanvas.startTime. So each check that a menu, pause or hidden screen added no time
 * expects startTime to have moved forward by that span. All the steps share one running game, so
 * their order matters: the save step relies on the cell filled after the restart.
 */
package app.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Phone;

/**
 * The in-game menu (continue without the paused time, options, help, restart, save and quit then
 * Continue from the main menu, quit puzzle), and interruptions: a pause of the MIDlet and a hidden
 * screen wait for a key, and play goes on without the time they took.
 */
public class InGameMenuTest {
	private static long elapsed() {
		return System.currentTimeMillis() - NonogramCanvas.startTime;
	}

	private static void waitForMessage() throws Exception {
		Game.waitFor("press-key screen", new Callable<Boolean>() {
			public Boolean call() {
				return AlphaMerger.screenState == 4;
			}
		});
	}

	@Test
	public void menuEntriesAndInterruptions() throws Exception {
		Game.toMainMenu();
		Game.toLevelScreen();
		Game.play(0, 0);
		Game.moveTo(1, 2);
		Game.drag(Game.FILL);
		// Filling cell (1, 2) costs one life, taking 9 down to 8.
		assertEquals(8, Game.lives());

		Game.press(Phone.SOFT_RIGHT);
		Game.waitForMenu(3);
		// The play time as the menu opens; after a second spent in the menu, elapsed must stay
		// within 500 ms of it, so that second was not counted.
		long played = NonogramCanvas.endTime - NonogramCanvas.startTime;
		Thread.sleep(1000);
		Game.choose(33);
		Game.waitForBoard(2);
		assertTrue("menu time left out", elapsed() - played < 500);

		Game.press(Phone.SOFT_RIGHT);
		Game.choose(6);
		Game.waitForMenu(6);
		assertEquals("music only", 1, AlphaMerger.currentMenu.items.length);
		Game.press(Phone.SOFT_RIGHT);
		Game.waitForMenu(3);
		Game.choose(7);
		Game.waitForMenu(7);
		Game.press(Phone.SOFT_RIGHT);
		Game.waitForMenu(3);

		Game.choose(34);
		Game.waitForMenu(118);
		Game.press(Phone.SELECT);
		Game.waitForBoard(2);
		assertEquals("restarted", 0, NonogramCanvas.grid[1][2]);
		assertEquals(9, Game.lives());
		Game.moveTo(1, 2);
		Game.drag(Game.FILL);
		assertEquals(8, Game.lives());
		Thread.sleep(1000);

		Game.press(Phone.SOFT_RIGHT);
		Game.choose(35);
		Game.waitForMenu(2);
		// The play time written by save and quit; the second slept above makes it at least 1000
		// ms.
		long saved = NonogramCanvas.savedElapsed;
		assertTrue(saved >= 1000);
		Game.choose(14);
		Game.waitForBoard(2);
		assertEquals(8, Game.lives());
		assertEquals(2, NonogramCanvas.grid[1][2]);
		assertTrue("time restored", elapsed() >= saved && elapsed() - saved < 1000);

		long before = elapsed();
		// Pausing and restarting the MIDlet through the emulator brings up the press-key screen
		// (state 4), and a key resumes play.
		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(1000);
		MIDletBridge.getMIDletAccess().startApp();
		waitForMessage();
		Game.press(Phone.RIGHT);
		Game.waitForBoard(2);
		assertTrue("pause left out", elapsed() - before < 800);

		Display display = Display.getDisplay(Phone.start());
		before = elapsed();
		display.setCurrent(new Form(""));
		Thread.sleep(1000);
		display.setCurrent(AlphaMerger.instance);
		waitForMessage();
		Game.press(Phone.RIGHT);
		Game.waitForBoard(2);
		assertTrue("hidden time left out", elapsed() - before < 800);

		Game.press(Phone.SOFT_RIGHT);
		Game.choose(40);
		Game.waitFor("quit question", new Callable<Boolean>() {
			public Boolean call() {
				return AlphaMerger.currentMenu.hints != null && AlphaMerger.texts[37].equals(AlphaMerger.currentMenu.hints[0]);
			}
		});
		Game.press(Phone.UP);
		Game.press(Phone.SELECT);
		Game.waitForLevelScreen();
		assertSame("no saved game", false, NonogramCanvas.savedFlag);
	}
}
