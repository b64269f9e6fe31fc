package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import unnamed.Launcher;
import unnamed.Phone;

/** Test helper: keys pressed on the marble game's screens and what its dialog layer shows. */
final class Menus {
	private Menus() {
	}

	/** Presses a key and gives the frame loop time to handle it. */
	static void key(int code) throws InterruptedException {
		Phone.press(code);
		Thread.sleep(100);
	}

	/** Waits until the game reaches a screen state. */
	static void waitFor(int state) throws InterruptedException {
		// The poll allows at most five seconds; the assert then fails showing the state reached.
		for (int i = 0; i < 500 && GameFlow2.state != state; i++) {
			Thread.sleep(10);
		}
		assertEquals(state, GameFlow2.state);
	}

	/** From the start of the game to its main menu, answering no to the sound question. */
	static void toMainMenu() throws Exception {
		// 1 picks the marble game.
		Phone.choose(1);
		waitFor(4);
		key(Phone.SELECT);
		waitFor(33);
		key(Phone.SELECT);
		// '1' is pressed until the main menu shows, at most 100 times at 100 ms each, past
		// whatever screens come first.
		for (int i = 0; i < 100 && GameFlow2.state != 22; i++) {
			key('1');
		}
		waitFor(22);
	}

	/** Waits until the menu's chosen item reads so: switching sound on starts a sound first. */
	static void waitForItem(String item) throws InterruptedException {
		for (int i = 0; i < 300 && !item.equals(Phase.getSelectedItem()); i++) {
			Thread.sleep(10);
		}
		assertEquals(item, Phase.getSelectedItem());
	}

	/** From the main menu into level 1 of the first mode, past the mode's intro when it shows. */
	static void startLevel1() throws Exception {
		key(Phone.SELECT);
		waitFor(42);
		key(Phone.SELECT);
		// The mode's intro may or may not show, so either state is awaited for up to half a
		// second.
		for (int i = 0; i < 50 && GameFlow2.state != 59 && GameFlow2.state != 48; i++) {
			Thread.sleep(10);
		}
		if (GameFlow2.state == 59) {
			key(Phone.SELECT);
		}
		waitFor(48);
		// The level select may open on a later level.
		while (Phase.levelIndex > 0) {
			key(Phone.LEFT);
		}
		key(Phone.SELECT);
	}

	/** Waits until the level runs: its chain is on the track. */
	static void waitForPlay() throws InterruptedException {
		// The screen state comes first, then the level's own flow must reach 5.
		waitFor(101);
		for (int i = 0; i < 300 && GameFlow.state != 5; i++) {
			Thread.sleep(10);
		}
		assertEquals(5, GameFlow.state);
	}

	/** The marbles of the chain, back to front, without its pushers (states 0 to 2). */
	static java.util.Vector marbles() {
		java.util.Vector v = new java.util.Vector();
		Link end = LevelLoader.units[0].chain;
		// The chain is a ring with end as its sentinel, walked until end comes round again.
		for (Link l = end.next; l != end; l = l.next) {
			if (l.entry.state > 2) {
				v.addElement(l.entry);
			}
		}
		return v;
	}

	/** Holds a key down for a while, as a thumb on the keypad does. */
	static void hold(int code, int ms) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		Thread.sleep(ms);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	/** Turns the shooter straight at a point (fixed point), as holding 4 or 6 would. */
	static void aimAt(int x, int y) throws Exception {
		Point shooter = new Point();
		Camera2.getPosition(shooter);
		// atan2 gives -180 to 180 degrees; adding 360 and taking % 360 maps that to 0 to 360. For
		// example, a target straight along +y is 90 degrees, or 92160.
		double degrees = Math.toDegrees(Math.atan2(y - shooter.y, x - shooter.x));
		Integer angle = new Integer((int) ((degrees + 360) % 360 * 1024));
		setStatic(Camera2.class, "baseAngle", angle);
		setStatic(Camera2.class, "heading", angle);
	}

	/**
	 * Starts the suite again in this JVM and chooses the marble game. A new process would start the
	 * suite's classes fresh; they are the tests' own here, so the two statics that the start-up reads
	 * before it loads the stores are set back: the screen state and the unloaded progress.
	 */
	static void restart() throws Exception {
		// Phone.start hands back the running launcher; its context is awaited for up to a second
		// to go.
		Launcher old = Phone.start();
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(old) != null; i++) {
			Thread.sleep(10);
		}
		// These must be set before initMIDlet, which reads them at start-up.
		GameFlow2.state = 2;
		SaveGame.slots = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// The new start makes a new Launcher; the wait allows up to five seconds for the static
		// instance to change.
		Field instance = Launcher.class.getDeclaredField("instance");
		instance.setAccessible(true);
		for (int i = 0; i < 100 && instance.get(null) == old; i++) {
			Thread.sleep(50);
		}
		// Phone is pointed at the new launcher, so its keys no longer go to the ended one.
		Field launcher = Phone.class.getDeclaredField("launcher");
		launcher.setAccessible(true);
		launcher.set(null, instance.get(null));
		Phone.choose(1);
		waitFor(4);
		key(Phone.SELECT);
		waitFor(33);
	}

	private static void setStatic(Class c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The title over the dialog or menu. */
	static String title() throws Exception {
		// The title is held as a char array.
		return new String((char[]) phaseField("title"));
	}

	/** The body of a message screen. */
	static String text() throws Exception {
		return ((String[]) phaseField("items"))[0];
	}

	private static Object phaseField(String name) throws Exception {
		Field f = Phase.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
