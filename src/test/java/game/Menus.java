package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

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
		for (int i = 0; i < 500 && GameFlow2.state != state; i++) {
			Thread.sleep(10);
		}
		assertEquals(state, GameFlow2.state);
	}

	/** From the start of the game to its main menu, answering no to the sound question. */
	static void toMainMenu() throws Exception {
		Phone.choose(1);
		waitFor(4);
		key(Phone.SELECT);
		waitFor(33);
		key(Phone.SELECT);
		for (int i = 0; i < 100 && GameFlow2.state != 22; i++) {
			key('1');
		}
		waitFor(22);
	}

	/** The title over the dialog or menu. */
	static String title() throws Exception {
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
