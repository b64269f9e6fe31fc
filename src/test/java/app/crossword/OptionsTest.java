package app.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.Phone;

/** Options from the main menu: the music toggle stops and starts a player. */
public class OptionsTest {
	@Test
	public void musicToggleStopsAndStartsAPlayer() throws Exception {
		Game.toMainMenu();
		// Music must be playing first, or the stop below would prove nothing.
		assertEquals("menu music plays", Player.STARTED, Assets.player.getState());
		Game.choose(6);
		Game.waitForMenu(6);
		assertEquals("Music on", AlphaMerger.currentMenu.items[0]);

		Game.press(Phone.SELECT);
		assertEquals("Music off", AlphaMerger.currentMenu.items[0]);
		// Switching off drops the player rather than only pausing it.
		assertNull("stopped", Assets.player);

		Game.press(Phone.SELECT);
		assertEquals("Music on", AlphaMerger.currentMenu.items[0]);
		// the player is made after the label changes, and a phone with no sound line takes a while
		Game.waitFor("sample plays", new Callable<Boolean>() {
			public Boolean call() {
				return Assets.player != null && Assets.player.getState() == Player.STARTED;
			}
		});

		// The right soft key leaves Options for the main menu.
		Game.press(Phone.SOFT_RIGHT);
		Game.waitForMenu(2);
	}
}
