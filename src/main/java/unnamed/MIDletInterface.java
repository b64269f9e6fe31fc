package unnamed;

/**
 * The life cycle that each game's entry class takes from the suite's MIDlet, {@link Launcher}.
 */
public interface MIDletInterface {
	/** Called once, before the first startApp: the game sets itself up. */
	void oldInit();

	/**
	 * Called at the first start and again by each later startApp of the MIDlet.
	 */
	void startApp();

	void pauseApp();

	void destroyApp(boolean unconditional);
}
