/*
 * Connects the MIDlet lifecycle to the static Control class. oldInit registers this instance with
 * Control and creates the canvas, which becomes both the shared canvas and the saved display.
 * startApp shows the saved display again and resumes Control only when that display is the canvas,
 * while pauseApp pauses it. run serves as the body of worker threads, picking its task from
 * Control.threadIndex. getProperty reads application properties through Launcher.
 */
package game;

import javax.microedition.lcdui.Displayable;

import unnamed.Launcher;
import unnamed.MIDletInterface;

public class MainMidlet implements MIDletInterface, Runnable {

    private static GameCanvas2 sharedCanvas;
    private static Displayable display;

    public void oldInit() {
        Control.midlet = this;
        // The chained assignment stores the same canvas as both the shared canvas and the display
        // to restore on start.
        display = sharedCanvas = Control.initCanvas();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
        Control.pause(true);
    }

    public void startApp() {
        Displayable current;
        if ((current = display) != null) {
            display = current;
            // Calls setCurrent only when another displayable is shown, so an already visible
            // screen is not set again.
            if (Control.display.getCurrent() != current) {
                Control.display.setCurrent(current);
            }
        }

        // The resume call happens only when the shared canvas is the saved display.
        if (display == sharedCanvas) {
            Control.resume();
        }
    }

    public void run() {
        ++Control.activeWorkers;
        try {
            // the task is chosen by the index of the thread that was started
            switch (Control.threadIndex) {
                case 0:
                    GameFlow2.loadResources();
                    break;
                case 2:
                    // Issues a platform request with a null argument, then waits 100 ms before
                    // asking to be destroyed.
                    Launcher.doPlatformRequest(this, null);
                    Utils.sleep(100L);
                    Launcher.doNotifyDestroyed(this);
                    break;
                case 3:
                    Launcher.doNotifyDestroyed(this);
                    break;
                case 4:
                    Screen.updateScreen();
                    break;
            }
        } catch (Exception e) {
        }

        // Undoes the increment at entry, so activeWorkers counts threads still inside run.
        --Control.activeWorkers;
        Control.threads[Control.threadIndex] = null;
    }

    public final String getProperty(String key, String defaultValue) {
        String value;
        if ((value = Launcher.getAppProperty(this, key)) == null) {
            return defaultValue;
        } else {
            // Returned property values are trimmed of surrounding whitespace.
            return value.trim();
        }
    }

}
