package app.crossword;

import unnamed.MIDletInterface;

public class GameMidlet implements MIDletInterface
{

    /**
     * Stays null until oldInit runs; pauseApp checks it so a pause before init has no effect.
     */
    private AlphaMerger engine;

    public void oldInit()
    {
        engine = new AlphaMerger(this);
    }

    public void startApp()
    {
        AlphaMerger.paused = false;
    }

    /**
     * A pause interrupts the game as hiding its screen does: on resume it waits for a key.
     */
    public void pauseApp()
    {
        if (engine != null)
        {
            engine.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        // Shuts down first, then clears the started flag.
        AlphaMerger.saveRecord(0);
        AlphaMerger.running = false;
    }
}
