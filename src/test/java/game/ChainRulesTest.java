package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Phone;

/**
 * The rules the play rests on, on level 1's running chain: a run of three or more of one colour
 * pops, a pop that leaves two runs of one colour meeting pops them too, the neighbours of a run that
 * a power-up pops are checked, and marbles that reach the end of the track lose the level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChainRulesTest {

	/**
	 * This runs once: the tests share one level in name order, each on the chain the one before
	 * left.
	 */
	@BeforeClass
	public static void level1() throws Exception {
		Menus.toMainMenu();
		Menus.startLevel1();
		Menus.waitFor(57);
		Menus.key(Phone.SELECT);
		Menus.waitForPlay();
		// The chain gets onto the track before any marble is recoloured.
		Thread.sleep(300);
	}

	/**
	 * Gives marbles 3, 4, ... the colours and makes the marble at head the one a shot has just
	 * joined, which checks its colour's run.
	 */
	private static Vector colour(int[] colours, int head) {
		Vector marbles = Menus.marbles();
		// The lock is held so that a frame taking it never sees the chain half recoloured.
		synchronized (Control.midlet) {
			for (int i = 0; i < colours.length; i++) {
				// The list's first three marbles keep their colours.
				Actor2 marble = (Actor2) marbles.elementAt(3 + i);
				marble.id = colours[i];
				marble.kind = -1;
			}
			Actor2 joined = (Actor2) marbles.elementAt(3 + head);
			OrbitSimulation.setState(joined, 3);
			joined.countdown = 0;
		}
		return marbles;
	}

	@Test
	public void a_runOfThreePops() throws Exception {
		int count = Menus.marbles().size();
		// Only two marbles of colour 0 meet, so nothing pops.
		colour(new int[] { 1, 0, 0, 2 }, 2);
		Thread.sleep(200);
		assertEquals("two stay", 0, ScoreBoard.getScore());
		// Indices 4 to 6 are now colour 0: three pop for 50 points.
		Vector marbles = colour(new int[] { 1, 0, 0, 0, 2 }, 2);
		Thread.sleep(100);
		assertEquals(50, ScoreBoard.getScore());
		assertEquals(11, ((Actor2) marbles.elementAt(4)).state);
		Thread.sleep(500);
		// 500 ms lets the three popped marbles leave the list.
		assertEquals(count - 3, Menus.marbles().size());
	}

	@Test
	public void b_chainReaction() throws Exception {
		// Time for the previous test's pop to leave.
		Thread.sleep(3000);
		int score = ScoreBoard.getScore();
		// The 1s at indices 6 to 8 pop first, leaving the 0s at 4, 5 and 9 side by side as a
		// second run of three.
		colour(new int[] { 2, 0, 0, 1, 1, 1, 0, 3 }, 5);
		// The poll allows up to three seconds and stops once both pops have scored.
		for (int i = 0; i < 300 && ScoreBoard.getScore() < score + 125; i++) {
			Thread.sleep(10);
		}
		// 50 for the three, then the twice three chain's half again: 75
		assertEquals(score + 125, ScoreBoard.getScore());
		assertEquals("longest chain", 1, LevelLoader2.longestChain);
	}

	/** A power-up pops marbles one by one: when a run of them has left, its two neighbours are checked. */
	@Test
	public void c_neighboursOfAPoppedRunMeet() throws Exception {
		Thread.sleep(3000);
		Vector marbles = Menus.marbles();
		Actor2 left = (Actor2) marbles.elementAt(3);
		synchronized (Control.midlet) {
			int[] colours = { 2, 1, 1, 2 };
			for (int i = 0; i < colours.length; i++) {
				Actor2 marble = (Actor2) marbles.elementAt(3 + i);
				marble.id = colours[i];
				marble.kind = -1;
			}
			// The two 1s are popped one by one; only after the second has gone are the 2s at 3 and
			// 6 neighbours.
			OrbitSimulation.tryLaunchShot((Actor2) marbles.elementAt(4), LevelLoader.units[0], 11, false);
			OrbitSimulation.tryLaunchShot((Actor2) marbles.elementAt(5), LevelLoader.units[0], 11, false);
			// State 3 is the state colour() gives a joined marble, here given to the left
			// neighbour.
			assertEquals("the left neighbour heads the check", 3, left.state);
		}
	}

	@Test
	public void d_marblesAtTheEndLoseTheLevel() throws Exception {
		// 40 in 10-bit fixed point, where progress 1024 is the track's end, so the front gets
		// there within the poll.
		GameWorld.levelDefs[0].motionStep = 40 << 10;
		// Losing twice: Yes replays with the faster step still set, and the second loss answers
		// No.
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 1000 && GameFlow.state != 12; j++) {
				Thread.sleep(10);
			}
			assertEquals("the front reached the end", 1024, LevelLoader.units[0].progress);
			Menus.waitFor(33);
			assertEquals("Try again?", Menus.title());
			assertEquals(0, Menus.marbles().size());
			if (i == 0) {
				assertEquals("Yes", Phase.getSelectedItem());
				Menus.key(Phone.SELECT);
				Menus.waitForPlay();
			}
		}
		// UP from Yes reaches No.
		Menus.key(Phone.UP);
		assertEquals("No", Phase.getSelectedItem());
		Menus.key(Phone.SELECT);
		Menus.waitFor(22);
	}
}
