/*
 * Opens help from the main menu, picks topic texts[104], joins the page's items with spaces to
 * check how it starts, then leaves with the right soft key.
 */
package app.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Phone;

/** Help: a topic opens its text page, and back returns to the topics. */
public class HelpTest {
	@Test
	public void topicShowsItsTextPage() throws Exception {
		Game.toMainMenu();
		Game.choose(7);
		Game.waitForMenu(7);
		Game.choose(104);
		Game.waitForMenu(104);
		// Kind 2 is the menu kind that holds a text page rather than choices.
		assertEquals("text page", 2, AlphaMerger.currentMenu.kind);
		StringBuffer page = new StringBuffer();
		for (int i = 0; i < AlphaMerger.currentMenu.items.length; i++) {
			page.append(AlphaMerger.currentMenu.items[i]).append(' ');
		}
		assertTrue(page.toString(), page.toString().startsWith("2, 4, 6, 8 or the joystick"));

		Game.press(Phone.SOFT_RIGHT);
		Game.waitForMenu(7);
	}
}
