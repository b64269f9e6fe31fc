package app.crossword;

import unnamed.MIDletInterface;

public class GameMidlet implements MIDletInterface
{

    /**
     * Stays null until oldInit runs; pauseApp checks it so a pause before init has no effect.
     */
    private Globals engine;

    public void oldInit()
    {
        engine = new Globals(this);
    }

    public void startApp()
    {
    }

    public void pauseApp()
    {
        if (engine != null)
        {
            Globals.paused = true;
        }
    }

    public void destroyApp(boolean unconditional)
    {
        // Shuts down first, then clears the started flag.
        Globals.shutdown(0);
        Globals.started = false;
    }
}
