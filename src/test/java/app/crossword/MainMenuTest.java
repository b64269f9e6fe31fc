package app.crossword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Phone;

/** The main menu: its entries, moving through them, and a submenu that goes back to it. */
public class MainMenuTest {
	@Test
	public void movesWrapsAndOpensAndLeavesASubmenu() throws Exception {
		Game.toMainMenu();
		assertArrayEquals(new String[] { "New game", "Tutorial", "Options", "Help", "About", "Exit" },
				AlphaMerger.currentMenu.items);

		Game.press(Phone.DOWN);
		assertEquals(1, AlphaMerger.currentMenu.selectedIndex);
		Game.press(Phone.UP);
		// From index 1, the first UP reaches the top and the second wraps to the last entry, 5.
		Game.press(Phone.UP);
		assertEquals("wraps to Exit", 5, AlphaMerger.currentMenu.selectedIndex);

		Game.choose(7);
		Game.waitForMenu(7);
		// The right soft key leaves the submenu and brings the main menu back.
		Game.press(Phone.SOFT_RIGHT);
		Game.waitForMenu(2);
	}
}
