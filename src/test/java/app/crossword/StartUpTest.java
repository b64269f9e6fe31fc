/*
 * Drives the game's first screens by key presses on the emulated phone, polling the game's static
 * screen state because screens change on the game's own thread rather than inside each press. Each
 * step starts from the screen the one before reached.
 */
package app.crossword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.Phone;

/** The start of the game: the language menu, the sound question, the brand and press-key screens. */
public class StartUpTest {
	@Test
	public void startsWithLanguageMenuThenSoundQuestionSplashAndPressKey() throws Exception {
		Phone.choose(0);
		Game.waitFor("language menu", new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the language menu is up before its entries are read.
				return AlphaMerger.screenState == 10;
			}
		});
		assertArrayEquals(new String[] { "English" }, AlphaMerger.currentMenu.items);

		Game.press(Phone.SELECT);
		Game.waitForMenu(57);
		assertEquals("Enable sound?", AlphaMerger.currentMenu.label);
		// With No preselected, the plain SELECT that follows answers no to sound.
		assertEquals("No is preselected", 1, AlphaMerger.currentMenu.selectedIndex);

		Game.press(Phone.SELECT);
		assertTrue("sound off", !AlphaMerger.musicOn);
		// Checked right after the press, before the brand screen has had time to pass.
		assertEquals("brand screen", 5, AlphaMerger.screenState);
		Game.waitFor("press-key screen after the brand", new Callable<Boolean>() {
			public Boolean call() {
				return AlphaMerger.screenState == 2;
			}
		});

		// Any key leaves the press-key screen; RIGHT is used here.
		Game.press(Phone.RIGHT);
		Game.waitForMenu(2);
	}
}
