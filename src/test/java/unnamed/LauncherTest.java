/*
 * Checks that Launcher.getAppProperty answers per game, so the two MIDlets get different versions
 * and keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LauncherTest {
	@Test
	public void eachGameReadsItsOwnJadProperties() {
		MIDletInterface nonogram = new app.crossword.GameMidlet();
		MIDletInterface marble = new game.MainMidlet();
		assertEquals("1.0.4", Launcher.getAppProperty(nonogram, "MIDlet-Version"));
		assertEquals("0", Launcher.getAppProperty(nonogram, "ms-skPos"));
		assertEquals("1.0.1", Launcher.getAppProperty(marble, "MIDlet-Version"));
		assertEquals("1", Launcher.getAppProperty(marble, "ms-multiLang"));
		// A key that a game's properties lack comes back as null rather than failing.
		assertNull(Launcher.getAppProperty(nonogram, "ms-upSell"));
		assertNull(Launcher.getAppProperty(marble, "Glu-Left-Key-Code"));
	}
}
