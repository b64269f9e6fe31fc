package app.crossword;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** About: the game's name and the version from the suite's JAD table. */
public class AboutTest {
	@Test
	public void showsTheVersion() throws Exception {
		Game.toMainMenu();
		// texts[8] is About in the main menu, and its page is menu 54.
		Game.choose(8);
		Game.waitForMenu(54);
		assertEquals("Nonogram", AlphaMerger.currentMenu.items[0]);
		assertEquals("Version 1.0.4", AlphaMerger.currentMenu.items[1]);
	}
}
