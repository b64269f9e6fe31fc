/*
 * Plays level 1 of the marble game in steps whose names fix their order, each starting where the
 * last one left off: the level runs after a, the score is set after c, the level select shows
 * after f, and the main menu after g. Marble colours are set by hand under Control.midlet's lock,
 * so matches come from the test and not from the random chain. The score from the won level is
 * kept in bestScore and checked again after h restarts the suite and reads the saved progress
 * back.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.Phone;

/** The marble game's level 1 played as a user plays it, then the suite started again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * Set when the level is won and compared with the saved score after the restart.
	 */
	private static int bestScore;

	@BeforeClass
	public static void mainMenu() throws Exception {
		Menus.toMainMenu();
	}

	/**
	 * Gives the marbles from..to-1 the front shot's colour, their neighbours other colours, and
	 * shoots at the front one of them.
	 */
	private static void shootInto(Vector marbles, int from, int to) throws Exception {
		// The edits to the chain are all made while holding Control.midlet's monitor, as
		// ChainRulesTest does.
		synchronized (Control.midlet) {
			// The entry before the list's head is read as the shot about to be fired.
			int colour = EntityList.entities.prev.entry.id;
			// Covers from-1 (but not below 0) through to, and never past the end. Example:
			// from=count-5 and to=count-3 colour count-6 with colour+1, count-5 and count-4 with
			// the shot's colour, and count-3 with colour+2. The shot makes a run of three with the
			// two marbles.
			for (int i = Math.max(from - 1, 0); i <= to && i < marbles.size(); i++) {
				Actor2 marble = (Actor2) marbles.elementAt(i);
				// Adding 1 and 2 mod 4 gives two colours that differ from the shot's colour and
				// from each other, so only the chosen run can match.
				marble.id = i < from ? (colour + 1) % 4 : i == to ? (colour + 2) % 4 : colour;
				marble.kind = -1;
			}
			Actor2 a = (Actor2) marbles.elementAt(to - 1);
			Menus.aimAt(a.x, a.y);
		}
		Menus.key('5');
	}

	@Test
	public void a_startLevelWithItsHint() throws Exception {
		Menus.startLevel1();
		Menus.waitFor(57);
		assertEquals("How to play", Menus.title());
		Menus.key(Phone.SELECT);
		Menus.waitForPlay();
		Thread.sleep(300);
		assertTrue(Menus.marbles().size() > 10);
		assertTrue(LevelLoader.units[0].progress > 0);
	}

	@Test
	public void b_aimAndShoot() throws Exception {
		// Headings are fixed-point degrees times 1024, so holding 6 is expected to turn 45
		// degrees. Example: 350° becomes (350+45) mod 360 = 35°.
		int heading = Camera2.snappedHeading();
		Menus.hold('6', 400);
		assertEquals((heading + 45 * 1024) % (360 * 1024), Camera2.snappedHeading());
		// Taken before firing, so this same shot can be followed in flight.
		Actor2 shot = EntityList.entities.prev.entry;
		Menus.key('5');
		assertEquals("in flight", 8, shot.state);
		Point shooter = new Point();
		Camera2.getPosition(shooter);
		Thread.sleep(150);
		Point dir = new Point();
		dir.setAngle(Camera2.snappedHeading());
		// Dot product of the shot's offset with the unit aim vector, in fixed point: the shot has
		// gone more than 20 units forward along the aim.
		assertTrue(FixedMath.fixedMultiply(shot.x - shooter.x, dir.x) + FixedMath.fixedMultiply(shot.y - shooter.y, dir.y) > 20 << 10);
	}

	@Test
	public void c_matchPopsAndScoreRises() throws Exception {
		// Lets the earlier shot settle first.
		Thread.sleep(1500);
		Vector marbles = Menus.marbles();
		int count = marbles.size();
		shootInto(marbles, count - 5, count - 3);
		for (int i = 0; i < 200 && ScoreBoard.getScore() == 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(50, ScoreBoard.getScore());
		Thread.sleep(500);
		// The two chain marbles and the shot that joined them pop, so the count is two less than
		// it was before the shot.
		assertEquals(count - 2, Menus.marbles().size());
	}

	@Test
	public void d_pauseMenu() throws Exception {
		Menus.key(Phone.SOFT_RIGHT);
		Menus.waitFor(32);
		assertEquals("Paused", Menus.title());
		assertEquals("Resume", Phase.getSelectedItem());
		// The level's clock is read while paused; the sound menu visit must not move it.
		int elapsed = LevelLoader2.elapsed;
		Menus.key(Phone.DOWN);
		Menus.key(Phone.DOWN);
		assertEquals("Sound", Phase.getSelectedItem());
		Menus.key(Phone.SELECT);
		Menus.waitFor(27);
		Menus.key(Phone.SELECT);
		Menus.waitForItem("Sound on");
		Menus.key(Phone.SOFT_RIGHT);
		Menus.waitFor(32);
		assertEquals("the level stood still", elapsed, LevelLoader2.elapsed);
		// Two UPs go from Sound back to Resume.
		Menus.key(Phone.UP);
		Menus.key(Phone.UP);
		Menus.key(Phone.SELECT);
		Menus.waitFor(101);
		Thread.sleep(200);
		assertTrue(LevelLoader2.elapsed > elapsed);
	}

	@Test
	public void e_hidingPausesTheGame() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		// Gives the pause time to take hold before the clock is read.
		Thread.sleep(50);
		int elapsed = LevelLoader2.elapsed;
		Thread.sleep(300);
		assertEquals(elapsed, LevelLoader2.elapsed);
		MIDletBridge.getMIDletAccess().startApp();
		// Coming back shows the pause menu; play does not simply go on.
		Menus.waitFor(32);
		Menus.key(Phone.SELECT);
		Menus.waitFor(101);
	}

	@Test
	public void f_levelWon() throws Exception {
		// A target one point above the current score, so the next pop wins the level.
		ScoreBoard.setTarget(ScoreBoard.getScore() + 1);
		// the last pop has left and its gap has closed first
		Vector marbles = null;
		// busy starts at 1 so the loop runs at least once. It ends when every marble is in state
		// 16 with facing not 1, or after about six seconds.
		for (int i = 0, busy = 1; i < 600 && busy > 0; i++) {
			Thread.sleep(10);
			marbles = Menus.marbles();
			busy = 0;
			for (int j = 0; j < marbles.size(); j++) {
				Actor2 marble = (Actor2) marbles.elementAt(j);
				busy += marble.state != 16 || marble.facing == 1 ? 1 : 0;
			}
		}
		// from=0 and to=size: the whole chain gets the shot's colour, and there is no neighbour on
		// either side to recolour.
		shootInto(marbles, 0, marbles.size());
		// Marks slot 91 done beforehand, to check that the win does not lower it to open.
		SaveGame.slots[91].x = 2;
		for (int i = 0; i < 1500 && GameFlow2.state != 51; i++) {
			// The dialog of state 57 is dismissed if it shows, so the wait can reach the result
			// screen.
			if (GameFlow2.state == 57) {
				Menus.key(Phone.SELECT);
			}
			Thread.sleep(10);
		}
		Menus.waitFor(51);
		assertEquals("Level complete", Menus.title());
		bestScore = ScoreBoard.getScore();
		assertTrue(Menus.text().indexOf("Score " + bestScore + "\n") >= 0);
		assertEquals("done", 2, SaveGame.slots[0].x);
		assertEquals("next level open", 1, SaveGame.slots[1].x);
		assertEquals("a done level it opens stays done", 2, SaveGame.slots[91].x);
		assertEquals(bestScore, SaveGame.slots[0].y);
		assertEquals(LevelLoader2.elapsed, SaveGame.slots[0].z);
		Menus.key(Phone.SELECT);
		Menus.waitFor(48);
		// The level select comes back with the next level chosen.
		assertEquals(1, Phase.levelIndex);
	}

	@Test
	public void g_hintShowsOnceAndQuitToMenu() throws Exception {
		Menus.key(Phone.LEFT);
		Menus.key(Phone.SELECT);
		for (int i = 0; i < 300 && GameFlow.state != 5; i++) {
			// The hint dialog must not come up again; it was already shown once.
			assertTrue(GameFlow2.state != 57);
			Thread.sleep(10);
		}
		Menus.waitForPlay();
		Menus.key(Phone.SOFT_RIGHT);
		Menus.waitFor(32);
		// UP from Resume wraps to Quit.
		Menus.key(Phone.UP);
		assertEquals("Quit", Phase.getSelectedItem());
		Menus.key(Phone.SELECT);
		Menus.waitFor(33);
		// The second answer of the confirm dialog leaves for the main menu.
		Menus.key(Phone.DOWN);
		Menus.key(Phone.SELECT);
		Menus.waitFor(22);
	}

	@Test
	public void h_progressSurvivesRestart() throws Exception {
		for (int i = 0; i < 7 && !"Exit".equals(Phase.getSelectedItem()); i++) {
			Menus.key(Phone.UP);
		}
		// Opens Exit's confirm dialog; DOWN and SELECT take its second answer and end the game,
		// which restart then launches again.
		Menus.key(Phone.SELECT);
		Menus.key(Phone.DOWN);
		Menus.key(Phone.SELECT);
		Menus.restart();
		assertEquals("Enable sound?", Menus.title());
		// Yes is preselected because sound was switched on in the pause menu, and that setting was
		// kept over the restart.
		assertEquals("the sound flag", "Yes", Phase.getSelectedItem());
		Menus.key(Phone.SELECT);
		// Presses 1 until the main menu shows, up to 100 times.
		for (int i = 0; i < 100 && GameFlow2.state != 22; i++) {
			Menus.key('1');
		}
		Menus.waitFor(22);
		// Level 1's open state, the best score and a time above zero are read back from the store.
		assertEquals(1, SaveGame.slots[1].x);
		assertEquals(bestScore, SaveGame.slots[0].y);
		assertTrue(SaveGame.slots[0].z > 0);
		assertTrue("hint shown", SaveGame.howToPlayTipShown);
	}
}
