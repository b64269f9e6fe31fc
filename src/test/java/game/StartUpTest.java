/*
 * Drives the marble game through its start-up screens as tests that share one running Launcher.
 * The name-ascending order runs a_ to d_ in sequence, and each test starts from the screen the
 * previous one left. The tests cover the language list, the sound question, the states passed
 * while loading, and the exit confirmation that ends the MIDlet.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.Phone;

/** The marble game from the launcher to its main menu and out again, in the order a new user meets it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest {

	/**
	 * Runs once before every test; Phone.choose starts the Launcher if needed and selects index 1
	 * in its list.
	 */
	@BeforeClass
	public static void choose() throws Exception {
		Phone.choose(1);
	}

	@Test
	public void a_languageList() throws Exception {
		Menus.waitFor(4);
		assertEquals("English", Phase.getSelectedItem());
		Menus.key(Phone.SELECT);
		Menus.waitFor(33);
		assertEquals("Yes", GameStrings.yesLabel);
	}

	@Test
	public void b_soundQuestion() throws Exception {
		assertEquals("Enable sound?", Menus.title());
		assertEquals("No", Phase.getSelectedItem());
		Menus.key(Phone.DOWN);
		Menus.key(Phone.SELECT);
		Menus.waitFor(9);
		assertTrue(SoundPlayer.enabled);
	}

	@Test
	public void c_logoLoadingBarAndSplash() throws Exception {
		Vector seen = new Vector();
		boolean bar = false;
		// Polls every 5 ms, at most 2000 times (about 10 s), until state 22, recording each state
		// once in first-seen order.
		for (int i = 0; i < 2000 && GameFlow2.state != 22; i++) {
			Integer state = new Integer(GameFlow2.state);
			if (!seen.contains(state)) {
				seen.addElement(state);
			}
			bar |= GameFlow2.state == 12 && Phase.mode == 4;
			Thread.sleep(5);
		}
		// States 21 and 60 are removed wherever they follow another entry, so [9, 21, 10, 60, 11,
		// 12, 13, 14] still matches.
		assertEquals("[9, 10, 11, 12, 13, 14]", seen.toString().replaceAll(", (21|60)", ""));
		assertTrue(bar);
		assertEquals(40, GameAssets.titleFontHeight);
		assertEquals("Play", Phase.getSelectedItem());
	}

	@Test
	public void d_exitAsksFirst() throws Exception {
		Menus.key(Phone.UP);
		assertEquals("Exit", Phase.getSelectedItem());
		Menus.key(Phone.SELECT);
		assertEquals(33, GameFlow2.state);
		assertEquals("Exit the game?", Menus.title());
		Menus.key(Phone.SELECT);
		Menus.waitFor(22);
		Menus.key(Phone.SOFT_RIGHT);
		assertEquals("Exit the game?", Menus.title());
		Menus.key(Phone.DOWN);
		Menus.key(Phone.SELECT);
		assertEquals(39, GameFlow2.state);
		// Polls up to 100 times 10 ms until the emulator returns no context for the cached
		// Launcher.
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(Phone.start()) != null; i++) {
			Thread.sleep(10);
		}
		assertNull(MIDletBridge.getMIDletContext(Phone.start()));
	}
}
