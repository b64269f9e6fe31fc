/*
 * Chooses the main menu's entry texts[9] twice. The first time the preselected answer goes back to
 * the main menu; the second time the entry above it stops the game's loop and ends the suite.
 */
package app.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Phone;

/** Exit asks first; No goes back, Yes ends the game's loop and the suite's MIDlet. */
public class ExitTest {
	@Test
	public void asksThenCloses() throws Exception {
		Game.toMainMenu();
		// Kept so that a later change of the current MIDlet shows the suite has gone.
		final Object suite = MIDletBridge.getCurrentMIDlet();
		Game.choose(9);
		Game.waitForMenu(9);
		assertEquals("No is preselected", 1, AlphaMerger.currentMenu.selectedIndex);
		Game.press(Phone.SELECT);
		Game.waitForMenu(2);

		Game.choose(9);
		Game.waitForMenu(9);
		Game.press(Phone.UP);
		Game.press(Phone.SELECT);
		assertFalse(AlphaMerger.running);
		Game.waitFor("the suite's MIDlet is destroyed", new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() != suite;
			}
		});
	}
}
