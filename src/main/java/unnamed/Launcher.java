package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The suite's MIDlet: lists the two games, starts the chosen one and hands the phone's
 * services to it through static calls.
 */
public class Launcher extends MIDlet implements CommandListener {
	/** Entry classes of the games: the nonogram game, then the marble game. */
	private static final String[] GAME_CLASSES = { "app.crossword.GameMidlet", "game.MainMidlet" };
	/** Per game, the prefix of its keys in {@link JADAttributeConstants} and the word that stands there for "MIDlet". */
	private static final String[] KEY_PREFIXES = { "x-", "y-" };
	/**
	 * Example: game 1's "MIDlet-Name" is looked up as "y-MyDlet-Name", so both games' keys share
	 * one table without clashing.
	 */
	private static final String[] MIDLET_WORDS = { "MxDlet", "MyDlet" };

	static Launcher instance;

	private List gameList;
	MIDletInterface game;

	public Launcher() {
		instance = this;
	}

	protected void startApp() {
		// Once a game runs, the MIDlet's life cycle goes to it, including the resume after a
		// pause.
		if (game != null) {
			game.startApp();
			return;
		}
		// The list is built once. A later startApp before any choice shows the same list.
		if (gameList == null) {
			gameList = new List("", List.IMPLICIT);
			for (int i = 0; i < GAME_CLASSES.length; i++) {
				gameList.append(jadValue(i, "MIDlet-Name"), null);
			}
			gameList.setCommandListener(this);
		}
		Display.getDisplay(this).setCurrent(gameList);
	}

	protected void pauseApp() {
		if (game != null) {
			game.pauseApp();
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (game != null) {
			game.destroyApp(unconditional);
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Once a game runs, further selections are ignored, so only one game starts per run.
		if (c != List.SELECT_COMMAND || game != null) {
			return;
		}
		try {
			// The list's index matches GAME_CLASSES, because the list was filled in that order.
			game = (MIDletInterface) Class.forName(GAME_CLASSES[gameList.getSelectedIndex()]).newInstance();
		} catch (Exception e) {
			// Only the message of the failed load is kept.
			throw new RuntimeException(e.toString());
		}
		// oldInit must come before the first startApp.
		game.oldInit();
		game.startApp();
	}

	/** The value of a game's JAD key, or null when the table has none. */
	private static String jadValue(int gameIndex, String key) {
		if (key.startsWith("MIDlet")) {
			key = MIDLET_WORDS[gameIndex] + key.substring("MIDlet".length());
		}
		key = KEY_PREFIXES[gameIndex] + key;
		for (int i = 0; i < JADAttributeConstants.JAD_ATTRIBUTE_NAMES.length; i++) {
			if (JADAttributeConstants.JAD_ATTRIBUTE_NAMES[i].equals(key)) {
				return JADAttributeConstants.JAD_ATTRIBUTE_VALUES[i];
			}
		}
		return null;
	}

	public static Display getDisplay(MIDletInterface m) {
		return Display.getDisplay(instance);
	}

	public static String getAppProperty(MIDletInterface m, String key) {
		// Only classes of app.crossword read game 0's keys; every other class reads game 1's.
		return jadValue(m.getClass().getName().startsWith("app.crossword.") ? 0 : 1, key);
	}

	public static void doNotifyDestroyed(MIDletInterface m) {
		instance.notifyDestroyed();
	}

	public static boolean doPlatformRequest(MIDletInterface m, String url) {
		try {
			// Any failure of the request is reported as false.
			return instance.platformRequest(url);
		} catch (Exception e) {
			return false;
		}
	}

	public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
		return RecordStore.openRecordStore(name, create);
	}

	public static void deleteRecordStore(String name) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	/**
	 * A file of the suite's jar. The names are absolute, so the suite's own class finds them: a
	 * system class such as String finds no file of the jar on a desktop JVM.
	 */
	public static InputStream getResourceAsStream(Class c, String name) {
		return Launcher.class.getResourceAsStream(name);
	}
}
