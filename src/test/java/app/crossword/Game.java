package app.crossword;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;

import unnamed.Phone;

/**
 * Test helper: starts the nonogram game on the phone, waits for its screens and works its menus
 * with the keys, one frame of the game's loop at a time.
 */
final class Game {
	private Game() {
	}

	/** Waits up to 5 s for the condition. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 100 tries 50 ms apart make 5 s. The final check gives the assertion the last state.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(what, condition.call());
	}

	/** Presses a key and lets the game's loop take it. */
	static void press(int keyCode) throws Exception {
		Phone.press(keyCode);
		// The pause gives the game's loop time to read the key.
		Thread.sleep(150);
	}

	/** Holds a key down while pressing the given keys, one frame after another. */
	static void drag(int keyCode, int... moves) throws Exception {
		// The key is pressed without a release, so it stays held while the moves are pressed; FILL
		// then fills each cell passed.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(150);
		for (int i = 0; i < moves.length; i++) {
			press(moves[i]);
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(100);
	}

	/** Waits for a menu titled texts[title]. */
	static void waitForMenu(final int title) throws Exception {
		waitFor("menu " + title, new Callable<Boolean>() {
			public Boolean call() {
				// The label is compared by identity, so the menu must use the very String from
				// texts.
				return AlphaMerger.texts != null && AlphaMerger.screenState == 10 && AlphaMerger.currentMenu != null
						&& AlphaMerger.currentMenu.label == AlphaMerger.texts[title];
			}
		});
	}

	/** Moves the current menu's selection to the entry texts[item] and selects it. */
	static void choose(int item) throws Exception {
		// The entry must be in the current menu. Down is pressed until it is under the cursor,
		// comparing by identity.
		while (AlphaMerger.currentMenu.items[AlphaMerger.currentMenu.selectedIndex] != AlphaMerger.texts[item]) {
			press(Phone.DOWN);
		}
		press(Phone.SELECT);
	}

	/** Starts the game and answers its start-up questions: English, sound on, then any key. */
	static void toMainMenu() throws Exception {
		// Entry 0 of Launcher's list is the nonogram game.
		Phone.choose(0);
		waitFor("language menu", new Callable<Boolean>() {
			public Boolean call() {
				return AlphaMerger.screenState == 10;
			}
		});
		press(Phone.SELECT);
		waitForMenu(57);
		// Up on menu 57 picks sound on.
		press(Phone.UP);
		press(Phone.SELECT);
		waitFor("press-key screen", new Callable<Boolean>() {
			public Boolean call() {
				return AlphaMerger.screenState == 2;
			}
		});
		// Any key leaves the press-key screen; '5' is used.
		press('5');
		waitForMenu(2);
	}

	/** Key codes of the keypad's fill key and of the cross key (held). */
	static final int FILL = '#', MARK = '5';

	/** Opens the level screen from the main menu. */
	static void toLevelScreen() throws Exception {
		choose(4);
		waitForLevelScreen();
	}

	static void waitForLevelScreen() throws Exception {
		waitFor("level screen", new Callable<Boolean>() {
			public Boolean call() {
				return AlphaMerger.screenState == 15;
			}
		});
	}

	/** Waits until the board shows NonogramCanvas state n (2 play, 4 solved, 5 failed, 12 pieces, 14 variants). */
	static void waitForBoard(final int n) throws Exception {
		waitFor("board state " + n, new Callable<Boolean>() {
			public Boolean call() {
				return AlphaMerger.screenState == 100 && NonogramCanvas.state == n;
			}
		});
	}

	/** From the level screen's top: opens the entry, picks the variant and answers No to the reveal prompt. */
	static void play(int entry, int variant) throws Exception {
		for (int i = 0; i < entry; i++) {
			press(Phone.DOWN);
		}
		press(Phone.SELECT);
		waitForBoard(14);
		for (int i = 0; i < variant; i++) {
			press(Phone.RIGHT);
		}
		press(Phone.SELECT);
		waitForMenu(118);
		press(Phone.SELECT);
		waitForBoard(2);
	}

	/** A private static field of the board, such as its lives or its cursor. */
	static Object board(String name) throws Exception {
		// Reflection reaches the board's private static fields.
		Field f = NonogramCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int lives() throws Exception {
		return ((Integer) board("lives")).intValue();
	}

	/** Moves the board's cursor to the cell with the arrow keys. */
	static void moveTo(int col, int row) throws Exception {
		// Columns are reached first, then rows. Each press reads the cursor again.
		while (((Integer) board("cursorCol")).intValue() != col) {
			press(((Integer) board("cursorCol")).intValue() < col ? Phone.RIGHT : Phone.LEFT);
		}
		while (((Integer) board("cursorRow")).intValue() != row) {
			press(((Integer) board("cursorRow")).intValue() < row ? Phone.DOWN : Phone.UP);
		}
	}

	/** Types a keypad code, one digit a frame. */
	static void type(String digits) throws Exception {
		for (int i = 0; i < digits.length(); i++) {
			press(digits.charAt(i));
		}
	}
}
