/*
 * Runs every test against one game, brought to its main menu once before all of them. Test order
 * is not fixed, so @Before walks back to the main menu with Play chosen, and tests that open
 * levels or modes call SaveGame.reset so later tests see locked progress again. States are read
 * from GameFlow2.state and menu text from Phase through the Menus helper.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Phone;

/** The marble game's menus, each from the main menu, as a user walks them with the keys. */
public class MenusTest {

	@BeforeClass
	public static void start() throws Exception {
		Menus.toMainMenu();
	}

	/** Back with the right soft key until the main menu shows, its first item chosen. */
	@Before
	public void mainMenu() throws Exception {
		// Up to five presses, stopping once state 22 shows; waitFor then fails the test if it
		// never came.
		for (int i = 0; i < 5 && GameFlow2.state != 22; i++) {
			Menus.key(Phone.SOFT_RIGHT);
		}
		Menus.waitFor(22);
		// The menu wraps, so pressing UP always comes round to Play.
		while (!"Play".equals(Phase.getSelectedItem())) {
			Menus.key(Phone.UP);
		}
	}

	@Test
	public void mainMenuNavigation() throws Exception {
		StringBuffer items = new StringBuffer(Phase.getSelectedItem());
		// Six moves over the six entries; the seventh reading checks the wrap back to Play.
		for (int i = 0; i < 6; i++) {
			Menus.key(Phone.DOWN);
			items.append(',').append(Phase.getSelectedItem());
		}
		assertEquals("Play,Survival,Sound,Help,About,Exit,Play", items.toString());
		Menus.key(Phone.SELECT);
		Menus.waitFor(42);
		Menus.key(Phone.SOFT_RIGHT);
		Menus.waitFor(22);
		assertEquals("Play", Phase.getSelectedItem());
	}

	@Test
	public void lockedModesUntilEarned() throws Exception {
		Menus.key(Phone.SELECT);
		Menus.waitFor(42);
		assertEquals("Choose a mode", Menus.title());
		Menus.key(Phone.DOWN);
		// Ranks follows the first mode at once, so a locked mode is not listed at all.
		assertEquals("Ranks", Phase.getSelectedItem());
		Menus.key(Phone.SOFT_RIGHT);
		Menus.waitFor(22);
		// finishing the last Beginner level earns the next mode
		SaveGame.unlockNext(29, 2);
		Menus.key(Phone.SELECT);
		Menus.waitFor(42);
		Menus.key(Phone.DOWN);
		assertEquals("Advanced", Phase.getSelectedItem());
		Menus.key(Phone.DOWN);
		assertEquals("Ranks", Phase.getSelectedItem());
		// The game is shared by all tests, so the unlocked mode is taken away again.
		SaveGame.reset();
	}

	@Test
	public void levelSelectOfAMode() throws Exception {
		Menus.key(Phone.SELECT);
		Menus.waitFor(42);
		Menus.key(Phone.SELECT);
		Menus.waitFor(59);
		assertEquals("Beginner", Menus.title());
		Menus.key(Phone.SELECT);
		Menus.waitFor(48);
		assertEquals(2, Phase.mode);
		assertEquals(0, Phase.levelIndex);
		Menus.key(Phone.RIGHT);
		// RIGHT stays on level 0 while level 1 is still locked.
		assertEquals(0, Phase.levelIndex);
		SaveGame.unlockNext(0, 2);
		Menus.key(Phone.RIGHT);
		assertEquals(1, Phase.levelIndex);
		SaveGame.reset();
	}

	@Test
	public void soundOptions() throws Exception {
		Menus.key(Phone.DOWN);
		Menus.key(Phone.DOWN);
		Menus.key(Phone.SELECT);
		Menus.waitFor(27);
		assertEquals("Sound", Menus.title());
		// Off, because the start-up answered no to sound.
		assertEquals("Sound off", Phase.getSelectedItem());
		Menus.key(Phone.SELECT);
		Menus.waitForItem("Sound on");
		assertTrue(SoundPlayer.enabled);
		// Reads the private music player while sound is on, so its state can be checked after
		// sound is switched off.
		Field current = SoundPlayer.class.getDeclaredField("currentPlayer");
		current.setAccessible(true);
		Player music = (Player) current.get(null);
		Menus.key(Phone.SELECT);
		Menus.waitForItem("Sound off");
		assertEquals("the music's player is closed", Player.CLOSED, music.getState());
	}

	@Test
	public void resetProgressAsksFirst() throws Exception {
		// Opens level 1, so the reset has progress to erase.
		SaveGame.unlockNext(0, 2);
		Menus.key(Phone.DOWN);
		Menus.key(Phone.DOWN);
		Menus.key(Phone.SELECT);
		Menus.waitFor(27);
		Menus.key(Phone.DOWN);
		assertEquals("Reset progress", Phase.getSelectedItem());
		Menus.key(Phone.SELECT);
		Menus.waitFor(33);
		assertEquals("Reset progress", Menus.title());
		// The preselected answer leaves progress as it was: slot 0 still reads 2.
		Menus.key(Phone.SELECT);
		Menus.waitFor(27);
		assertEquals(2, SaveGame.slots[0].x);
		assertEquals("Reset progress", Phase.getSelectedItem());
		Menus.key(Phone.SELECT);
		// The second answer resets: slot 0 goes back to 1, slot 1 to 0, and the main menu shows.
		Menus.key(Phone.DOWN);
		Menus.key(Phone.SELECT);
		Menus.waitFor(22);
		assertEquals(1, SaveGame.slots[0].x);
		assertEquals(0, SaveGame.slots[1].x);
		// The store is still there after the reset.
		assertTrue(RecordStoreUtil.hasStore(1));
	}

	@Test
	public void fourHelpSections() throws Exception {
		for (int i = 0; i < 3; i++) {
			Menus.key(Phone.DOWN);
		}
		Menus.key(Phone.SELECT);
		Menus.waitFor(28);
		assertEquals("Help", Menus.title());
		String pages = "";
		for (int i = 0; i < 4; i++) {
			String section = Phase.getSelectedItem();
			Menus.key(Phone.SELECT);
			Menus.waitFor(58);
			assertEquals(section, Menus.title());
			// Keeps the first four characters of each section's body, giving one comma-ended entry
			// per section.
			pages += Menus.text().substring(0, 4) + ",";
			Menus.key(Phone.SOFT_RIGHT);
			Menus.waitFor(28);
			Menus.key(Phone.DOWN);
		}
		assertEquals("Marb,4 or,Marb,Each,", pages);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		for (int i = 0; i < 4; i++) {
			Menus.key(Phone.DOWN);
		}
		Menus.key(Phone.SELECT);
		Menus.waitFor(29);
		assertEquals("About", Menus.title());
		// Greater than zero: the version line comes after other text, not first.
		assertTrue(Menus.text().indexOf("Version 1.0.1\n") > 0);
	}
}
