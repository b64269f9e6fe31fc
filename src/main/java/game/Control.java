/*
 * Reads the application properties into static settings, keeps the sound flag and high-score table
 * in record 1 of store 0, and drives the game loop and painting. resume starts a thread running
 * the canvas, and run lets only one thread at a time stay in the loop, matched through runner and
 * runningThread. Each frame copies the keys, calls GameFlow2.update and then repaints. Update and
 * paint both lock midlet, so key state and game state never change while a frame is being drawn.
 * Clearing runner stops the loop after the current frame.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Launcher;

/**
 * Global controller class.
 */
public final class Control {
	public static GameCanvas2	canvas;
	public static MainMidlet	midlet;

	/**
	 * startThread fills one of these five slots with a new thread that runs the midlet.
	 */
	public static Thread[]		threads				= new Thread[5];
	public static int			threadIndex;
	/**
	 * run sets this before asking for a repaint, and paint clears it when it finishes, so extra
	 * system repaints do nothing.
	 */
	public static boolean		needsRepaint		= true;
	private static boolean		paused				= true;
	public static Display		display;
	public static int			canvasHeight, canvasWidth;
	private static boolean		useDoubleBuffer;
	private static Image		backBuffer			= null;	// double buffer image
	public static String		platformUrl			= null;														// when game completes, load this URL if set
	public static int			activeWorkers		= 0;
	private static long			lastTickTime, frameTime, elapsedTotal;													// frame timing
	private static int			idleThreshold		= 0;																	// maximum time allowed between updates
	public static String		localeTag;
	/**
	 * runner is the thread meant to run the loop, and runningThread is the one actually inside it.
	 * run keeps looping only while the two are the same.
	 */
	private static Thread		runner				= null, runningThread;
	public static String		demoUrl;
	public static int			demoDuration;
	public static int			demoLevels;
	public static int			demoMode;
	public static int			demoElapsed;
	public static String		demoBanner			= null;
	public static boolean		dialogActive;

	public static String		defaultScoreName;
	public static String		upSell, upSellUrl;
	public static boolean		noSettings			= false;
	public static boolean		ignoreNotify		= true;
	/**
	 * Added to every height passed to resizeBuffer.
	 */
	private static int			canvasVariance;
	public static String		version;
	public static boolean		needsInit			= true;

	/**
	 * resizeBuffer creates a back buffer only if readAppProperties has already turned on
	 * useDoubleBuffer.
	 */
	public static GameCanvas2 initCanvas() {
		canvas = new GameCanvas2();
		display = Launcher.getDisplay(midlet);
		canvasVariance = Integer.parseInt(midlet.getProperty("Glu-Canvas-Variance", "0"));
		resizeBuffer(canvas.getWidth(), canvas.getHeight());
		return canvas;
	}

	/**
	 * Integer.parseInt throws NumberFormatException if a numeric property is malformed. The soft
	 * keys default to codes -21 and -22 and the back key to -8.
	 */
	public static void readAppProperties() {
		version = midlet.getProperty("MIDlet-Version", "0.0.0");

		KeyInput.softKey1Code = Integer.parseInt(midlet.getProperty("Glu-Left-Key-Code", String.valueOf(-21)));
		KeyInput.softKey2Code = Integer.parseInt(midlet.getProperty("Glu-Right-Key-Code", String.valueOf(-22)));
		KeyInput.menuKeyCode = Integer.parseInt(midlet.getProperty("Glu-Back-Key-Code", String.valueOf(-8)));
		KeyInput.initSoftKeys(Strings.parseBoolean(midlet.getProperty("Glu-Softkey-Reverse", null)));

		// determine demo mode
		String key = null;
		// With no demo property the mode is 0. Mode 2 needs a URL and drops to 1 without one, and
		// demoLevels and demoDuration default to 5 and 0.
		if ((key = midlet.getProperty("ms-demoMode", null)) == null) demoMode = 0;
		else {
			demoMode = Integer.parseInt(key);
			if (demoMode == 2) if ((demoUrl = midlet.getProperty("ms-demoUrl", null)) == null) demoMode = 1;
			key = null;
			if ((key = midlet.getProperty("ms-demoLevels", null)) == null) key = "5";
			demoLevels = Integer.parseInt(key);
			key = null;
			if ((key = midlet.getProperty("ms-demoDuration", null)) == null) key = "0";
			demoDuration = Integer.parseInt(key);
		}
		ignoreNotify = Strings.parseBoolean(midlet.getProperty("Glu-Ignore-Notify", null));

		// up-sell
		upSell = midlet.getProperty("ms-upSell", "0");
		upSellUrl = midlet.getProperty("ms-upSellUrl", null);
		// Up-sell mode "2" needs its URL, otherwise it falls back to "0".
		if (upSell.equals("2") && upSellUrl == null) upSell = "0";

		Strings.parseBoolean(midlet.getProperty("Glu-No-Vibration", null));
		noSettings = Strings.parseBoolean(midlet.getProperty("Glu-No-Settings", null));
		useDoubleBuffer = Strings.parseBoolean(midlet.getProperty("Glu-Use-Double-Buffer", null));
		Strings.parseBoolean(midlet.getProperty("Glu-Cheats-Enable", null));

		ResourceLoader.numericMode = Strings.parseBoolean(midlet.getProperty("Glu-Test-Localisation", null));
		// 0 turns off idle pausing and makes run clamp long frame gaps instead.
		idleThreshold = Integer.parseInt(midlet.getProperty("Glu-Idle-Threshold", "0"));

		// init strings
		String str;
		// An absent property selects "en", "1" selects "multi", and any other value is passed on
		// as it is.
		if ((str = midlet.getProperty("ms-multiLang", null)) == null) str = "en";
		else if (str.equals("1")) str = "multi";
		ResourceLoader.selectBank(str);
		if (ResourceLoader.activeBank >= 0) GameStrings.initCoreStrings();
	}

	/**
	 * The record must hold a boolean and then the high-score table, as saveSettings writes it. If
	 * it fails to read, the store is deleted and a RuntimeException is thrown, and if there is no
	 * store at all, sound is muted and the table is reset with defaultScoreName.
	 */
	public static void loadStoredSettings() {
		boolean success = false;
		if (RecordStoreUtil.hasStore(0)) {
			try {
				DataInputStream dis;
				byte[] data = RecordStoreUtil.readRecord(0, 1);
				dis = new DataInputStream(new ByteArrayInputStream(data));
				SoundPlayer.muted = dis.readBoolean();
				HighScoreTable.readTable(dis);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
				RecordStoreUtil.deleteStore(0);
				throw new RuntimeException("Control:  Could not load settings");
			}
		}
		if (!success) {
			SoundPlayer.muted = true;
			HighScoreTable.resetTable(defaultScoreName);
		}
	}

	/**
	 * Writes the inverse of SoundPlayer.enabled as the muted flag that loadStoredSettings reads
	 * back. It then pads with zeros up to 512 bytes, so a 1-byte flag plus a 100-byte table gets
	 * 411 zeros. Content over 512 bytes gets no padding.
	 */
	public static void saveSettings() {
		final int RECORD_SIZE = 512;
		try {
			ByteArrayOutputStream baos;
			DataOutputStream dos;
			baos = new ByteArrayOutputStream(RECORD_SIZE);
			dos = new DataOutputStream(baos);
			dos.writeBoolean(!SoundPlayer.enabled);
			if (demoMode == 0) HighScoreTable.writeTable(dos);
			for (int rem = (RECORD_SIZE - baos.size()); rem-- > 0;)
				baos.write(0);
			baos.close();
			RecordStoreUtil.writeRecord(0, 1, baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Control:  Could not save settings");
		}
	}

	/**
	 * The image is recreated only when either dimension grows, so shrinking keeps the larger
	 * buffer. For example, a variance of 20 turns a 240x300 request into 240x320.
	 */
	public static void resizeBuffer(int newWidth, int newHeight) {
		newHeight += canvasVariance;

		if (useDoubleBuffer && (newHeight > canvasHeight || newWidth > canvasWidth)) {
			backBuffer = null; // help GC
			backBuffer = Image.createImage(newWidth, newHeight);
		}
		canvasWidth = newWidth;
		canvasHeight = newHeight;
	}

	public static void run() {
		long currentTime = 0, deltaTime = 0, sleepTime;
		Thread myThread = Thread.currentThread();

		// wait for other thread to end
		synchronized (canvas) {
			// A newly started thread waits here until the old one leaves the loop, and it returns
			// if a newer thread has replaced it as runner in the meantime.
			while (runningThread != null) {
				if (runner != myThread) return;
				Utils.sleep(50);
			}
			runningThread = myThread;
		}

		while (runner == runningThread) {
			try {
				// wait until time delta exceeds minimum frame time
				while ((deltaTime = ((currentTime = System.currentTimeMillis()) - lastTickTime)) < 10);
				lastTickTime = currentTime;

				// clamp max delta
				if (idleThreshold == 0 && deltaTime > 1000) deltaTime = frameTime;
				frameTime = deltaTime;
				// pause(false) does not set paused, so updates go on, but input is cleared and the
				// next paint clears the whole screen.
				if (idleThreshold > 0 && deltaTime > idleThreshold) pause(false);

				// handle game update
				if (paused) Utils.sleep(50);
				else {
					synchronized (midlet) {
						// Keys pressed since the last frame are handed over and cleared while
						// holding the same lock that paint uses.
						KeyInput.frameKeys = KeyInput.pressedKeys;
						KeyInput.pressedKeys = 0;
						GameFlow2.update((int) deltaTime);
					}
					// exit state
					if (GameFlow2.state == 39) {
						// Destroy is called even when the platform request throws.
						runner = null; // stop thread from continuing
						if (platformUrl != null) {
							try {
								Launcher.doPlatformRequest(midlet, platformUrl);
								Launcher.doNotifyDestroyed(midlet);
							} catch (Exception e) {
								Launcher.doNotifyDestroyed(midlet);
							}
						} else Launcher.doNotifyDestroyed(midlet);
					}
				}

				// repaint
				if (!paused) {
					needsRepaint = true;
					canvas.repaint();
					canvas.serviceRepaints();
				}

				// calculate sleep time
				sleepTime = 100;
				// deltaTime is at least 10 here, so this always gives 0 (e.g. max(-16, 0) = 0).
				// Only while activeWorkers is above 0 does it sleep, for 100 ms.
				if (activeWorkers == 0) sleepTime = Math.max(0 - deltaTime, 0);

				// accumulate elapsed time
				elapsedTotal += deltaTime;
				if (sleepTime > 0) Utils.sleep(sleepTime);
			}
			// catch exceptions and log them
			catch (Exception e) {
				e.printStackTrace();
				DebugConsole.log("Ex in " + "Control.run()" + " (trace=\"" + null + "\"): " + e.toString(), true);
				runner = null;
			}
			// catch errors and sleep a while to see error message
			catch (Error e) {
				e.printStackTrace();
				DebugConsole.log("ERROR in " + "Control.run()" + " (trace=\"" + null + "\"): " + e.toString(), true);
				runner = null;
				Utils.sleep(5000);
			}
		}
		// Lets a waiting newer thread leave its handshake loop.
		runningThread = null;
	}

	public static void paint(Graphics g) {
		if (!needsRepaint) return;
		try {
			Graphics gBuff;
			// With double buffering on, everything is drawn to the back image and copied to the
			// screen in one drawImage.
			gBuff = (useDoubleBuffer && backBuffer != null) ? backBuffer.getGraphics() : g;
			// needsInit is set by pause, so the first paint after a pause clears the whole screen.
			if (needsInit) {
				ScreenUtil.setClipToScreen(gBuff);
				ScreenUtil.clearScreen(gBuff);
				needsInit = false;
			}
			synchronized (midlet) {
				GameFlow2.paint(gBuff);
				KeyInput.paintSoftKeys(gBuff);
			}

			DebugConsole.draw(gBuff);

			// draw double buffer to screen
			if (useDoubleBuffer && backBuffer != null) g.drawImage(backBuffer, 0, 0, 0);
			needsRepaint = false;
		}
		// catch exceptions and log them
		catch (Exception e) {
			e.printStackTrace();
			DebugConsole.log("Ex in " + "Control.paint()" + " (trace=\"" + null + "\"): " + e.toString(), true);
			runner = null;
		}
		// catch errors and sleep a while to see error message
		catch (Error e) {
			e.printStackTrace();
			DebugConsole.log("ERROR in " + "Control.paint()" + " (trace=\"" + null + "\"): " + e.toString(), true);
			runner = null;
			Utils.sleep(5000);
		}
	}

	/**
	 * Does nothing if already paused. A hard pause also stops the loop thread and sets paused, and
	 * a soft pause only resets input and screen flags.
	 */
	protected static void pause(boolean isHardPause) {
		if (!paused) {
			if (isHardPause) {
				runner = null; // stop this thread
				paused = true;
				ResourceLoader.busy = true;
			}
			Screen.busy = true;
			KeyInput.clearActions();
			needsInit = true;
			Phase.ready = true;
		}
	}

	protected static void resume() {
		Phase.ready = true;
		if (paused) {
			paused = false;
			ResourceLoader.busy = false;
			// Resetting the tick time keeps the first delta small, and frameTime 1000 is the value
			// used if that delta gets clamped.
			lastTickTime = System.currentTimeMillis();
			frameTime = 1000;
			// The new thread runs the canvas. An older thread still in the loop sees runner
			// changed and exits, while the new one waits in the handshake.
			runner = new Thread(canvas);
			runner.start();
		}
	}

	/**
	 * tid must be 0 to 4, otherwise the array store throws. A slot that is reused is overwritten.
	 */
	public static void startThread(int tid) {
		threadIndex = tid;
		threads[threadIndex] = new Thread(midlet);
		threads[threadIndex].start();
	}
}
