package app.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import unnamed.Phone;

/**
 * New game's level screen: a level opens its variants, and again after going back (the picture
 * sprites, not the music table, are dropped); a variant opens the reveal prompt; a mosaic level
 * opens its pieces; the last entry lists the ten slots of the player's puzzles; back opens the
 * level screen's menu.
 */
public class LevelScreenTest {
	/**
	 * The tests below assume the level screen opens on the first entry of the puzzle list.
	 */
	@Test
	public void opensVariantsPiecesAndSlots() throws Exception {
		Game.toMainMenu();
		Game.toLevelScreen();
		// the fourth entry of the puzzle list's order is level 10
		for (int i = 0; i < 3; i++) {
			Game.press(Phone.DOWN);
		}
		// Select on a level opens its variants on a board.
		Game.press(Phone.SELECT);
		Game.waitForBoard(14);
		assertEquals(10, NonogramCanvas.levelIndex);
		Game.press(Phone.SOFT_RIGHT);
		Game.waitForLevelScreen();

		// The same entry is selected again, so the level screen kept its place after going back,
		// and the variants must open a second time.
		Game.press(Phone.SELECT);
		Game.waitForBoard(14);
		// RIGHT moves to the second variant, so levelVariant reads 1.
		Game.press(Phone.RIGHT);
		Game.press(Phone.SELECT);
		Game.waitForMenu(118);
		assertEquals(1, NonogramCanvas.levelVariant);
		Game.press(Phone.SOFT_RIGHT);
		Game.waitForLevelScreen();

		// the seventh entry is level 4, a mosaic of nine pieces
		for (int i = 0; i < 3; i++) {
			Game.press(Phone.DOWN);
		}
		Game.press(Phone.SELECT);
		Game.waitForBoard(12);
		assertEquals(4, NonogramCanvas.levelIndex);
		Game.press(Phone.SOFT_RIGHT);
		Game.waitForLevelScreen();

		// up from the top wraps to the last entry, the slots
		for (int i = 0; i < 7; i++) {
			// From the seventh entry, six UPs reach the top and the seventh wraps to the last
			// entry.
			Game.press(Phone.UP);
		}
		Game.press(Phone.SELECT);
		// DOWN picks the second slot, so puzzleSlot reads 1.
		Game.press(Phone.DOWN);
		Game.press(Phone.SELECT);
		Game.waitForMenu(95);
		assertSame(AlphaMerger.slotMenu, AlphaMerger.currentMenu);
		assertEquals(1, AlphaMerger.puzzleSlot);
		Game.press(Phone.SOFT_RIGHT);
		Game.waitForLevelScreen();

		// It takes two backs to leave the level screen for the new-game menu.
		Game.press(Phone.SOFT_RIGHT);
		Game.press(Phone.SOFT_RIGHT);
		Game.waitForMenu(3);
		assertSame(AlphaMerger.newGameMenu, AlphaMerger.currentMenu);
	}
}
