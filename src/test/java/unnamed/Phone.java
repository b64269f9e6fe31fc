package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: the phone with no window, as org.microemu.app.Headless sets it up on the suite's device, running the
 * suite's Launcher with its record stores in memory; the suite's classes are the tests' own.
 */
public final class Phone {
	/** Key codes of the suite's device (device/phone/device.xml). */
	public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static Launcher launcher;

	private Phone() {
	}

	/** Sets up the device and starts the Launcher, once per test JVM. */
	public static synchronized Launcher start() throws Exception {
		if (launcher == null) {
			// Headless keeps its Common in a private field, which is read here so that Headless's
			// main never runs.
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			Common common = (Common) f.get(new Headless());
			// The system class loader lets tests read the suite's static fields directly, and
			// memory RMS means no store outlives the JVM.
			common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--appclassloader", "system",
					"unnamed.Launcher" })), new DeviceEntry("Keypad phone", null, "phone/device.xml", true, false), J2SEDevice.class);
			common.initMIDlet(true);
			// Waits up to about 5 s; if no instance appears, launcher stays null and the next call
			// tries again.
			for (int i = 0; i < 100 && Launcher.instance == null; i++) {
				Thread.sleep(50);
			}
			launcher = Launcher.instance;
		}
		return launcher;
	}

	/** Chooses game 0 (the nonogram game) or 1 (the marble game) in the Launcher's list. */
	public static MIDletInterface choose(int index) throws Exception {
		start();
		// Waits up to about 5 s for the game list; if none appears, the lines after it fail.
		for (int i = 0; i < 100 && !(Display.getDisplay(launcher).getCurrent() instanceof List); i++) {
			Thread.sleep(50);
		}
		List list = (List) Display.getDisplay(launcher).getCurrent();
		list.setSelectedIndex(index, true);
		// setSelectedIndex fires no command, so the select command is sent to the Launcher by
		// hand.
		launcher.commandAction(List.SELECT_COMMAND, list);
		return launcher.game;
	}

	/** Presses and releases a key on the current screen. */
	public static void press(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}
}
