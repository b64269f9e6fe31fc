package app.crossword;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import unnamed.Launcher;

// Main canvas: runs the frame loop and handles menus, texts, record stores and key input
public final class AlphaMerger extends GameScreen implements Runnable, CommandListener {
	// Screen states
	private static final int
		STATE_LOADING = 0,
		STATE_KEYWAIT = 2,
		STATE_LOADING_TEXT = 3,
		STATE_MESSAGE = 4,
		STATE_BRAND = 5,
		STATE_MENU = 10,
		STATE_IDLE = 11,
		STATE_LEVELS = 15,
		STATE_FILEINPUT = 20,
		STATE_LOADING_LEVELS = 40,
		STATE_GAME = 100;

	// True while a pending restore still has to be handled
	private boolean needsRestore;
	// Set when the screen was hidden and shown again
	public static boolean screenChanged;
	// Main loop runs while true
	public static boolean running;
	// True if game is paused
	public static boolean paused;
	// Music to resume after an interruption, -1 for none
	public static int soundToPlay = -1;
	// Second toggle of the options menu
	private static boolean extraOption = false;
	// True if sounds are on
	public static boolean musicOn = true;
	// Game board
	private NonogramCanvas gameView;
	// Display of MIDlet
	private static Display display;
	// MIDlet instance
	public static GameMidlet midlet;
	// The single canvas instance
	public static AlphaMerger instance;
	// Random generator
	private static Random random = new Random();
	// Counts the frames
	private static int frameCount;
	// Time the last brand image was shown
	private int lastBrandTime;
	// Soft key and arrow icons
	public static SpriteSheet[] controlImages;
	// Current screen state
	public static int screenState = -1;
	// State to return to
	private static int returnState;
	// Start time of the current frame
	private long lastFrameTime;
	// Vertical offset of the menu panel
	private static int panelTopInset = 8;
	// Number of the brand to show next
	private static int brandIndex;
	// Brand image shown at startup
	private static SpriteSheet brandImage;
	// States that music may be resumed
	public static boolean allowAutoSound = true;
	// Set when music was toggled in the options
	private static boolean musicChanged = false;
	// Image shown on the press-key screen
	private static SpriteSheet splashImage;
	private static SpriteSheet logoImage;
	// Language selection menu
	private static MenuItem languageMenu;
	// Language file names for the language menu
	private String[] langNames;
	// Two letter code of the current language
	private static String langCode;
	// True if soft keys are swapped
	public static boolean leftHanded;
	// Text of the loading screen
	private static String message = "";
	// Text line height for the menus
	private static int menuLineHeight;
	// Menu items
	public static MenuItem currentMenu;
	public static MenuItem mainMenu;
	private static MenuItem optionsMenu;
	private static MenuItem exitConfirmMenu;
	private static MenuItem soundMenu;
	private static MenuItem upsellMenu;
	private static MenuItem levelMenu;
	public static MenuItem newGameMenu;
	private static MenuItem continueMenu;
	private static MenuItem quitPuzzleMenu;
	private static MenuItem resetProgressMenu;
	public static MenuItem revealMenu;
	public static MenuItem messageMenu;
	private static MenuItem helpMenu;
	private static MenuItem pauseMenu;
	private static MenuItem infoMenu;
	private static MenuItem puzzleListMenu;
	public static MenuItem slotMenu;
	private static MenuItem editorMenu;
	private static MenuItem discardPictureMenu;
	private static MenuItem newPuzzleMenu;
	private static MenuItem notUniqueMenu;
	// Number of elements to show at the menu screen
	private static int visibleItems,
			// Total height of menu
			menuHeight,
			// Range of elements shown at the screen
			firstVisibleItem,
			endVisibleItem;
	// True if the options menu has the reset entry
	private static boolean optionFlag = true;
	/**
	 * When set, the next main menu opening on touch devices goes to Assets.setMode(4).
	 */
	private static boolean returnToMenuFlag = false;
	// Last selected entry
	private static String lastChoice = "";
	// True while the overlay message is visible
	public static boolean overlayOpen = false;
	// Score list and its corresponding level names
	private static int[] scoreRanks;
	private static String[] levelNames;
	// Player name
	private static String playerName = "";
	// Counter for how many times the MIDlet was started
	private static int launchCount;
	// True until the stored key was applied once
	private static boolean firstRun;
	// All texts of the current language
	public static String[] texts;

	/**
	 * Bits from mapKeyCode: heldKeys stay set while down, pressedKeys until consumed.
	 */
	private static int heldKeys, pressedKeys;
	public static int lastKey;
	/**
	 * pressedLatch keeps a press until the frame after its release.
	 */
	private static int pressedLatch, releasedLatch;

	// Input helper fields for key repeat timing
	private static long repeatDeadline;
	/**
	 * In milliseconds: the first repeat comes after 400, then every 100.
	 */
	private static int repeatDelay, initialRepeatDelay, repeatInterval;

	// Cheat codes typed on the keypad
	private static final String[] cheatCodes;
	// Store for current typed key string to check for cheat codes
	private static StringBuffer keyBuffer;
	// Current cheat code entered
	private static int cheatIndex;

	private static SpriteSheet titleImage;
	// Width of the menu panel
	private static int menuTextWidth;
	// Effect pool for animations
	public static Effect[] particles;
	private static int particleIndex;
	private static boolean particlesActive;
	// Header image for touch devices
	public static SpriteSheet headerImage;

	/**
	 * 0 on a level; on a puzzle of the player's slots 1 while playing it and 2 while editing it,
	 * when the back key in the game opens editorMenu.
	 */
	public static byte slotMode;
	/**
	 * Written to and read from stores 4 to 13.
	 */
	public static byte puzzleSlot;
	public static byte slotGridSize;
	public static boolean useSavedRows;
	// Set when the editor's picture changes, cleared when it is stored or dropped
	public static boolean pictureChanged;

	static {
		new String();
		firstRun = true;
		repeatDelay = 0;
		initialRepeatDelay = 400;
		repeatInterval = 100;
		cheatCodes = new String[]{"47853", "47823"};
		keyBuffer = new StringBuffer();
		cheatIndex = -1;
		menuTextWidth = 0;
		// The pool size 150 is repeated in the loops of paint, initGame, nextParticle and
		// updateParticles; change them together.
		particles = new Effect[150];
		particleIndex = 0;
		particlesActive = false;
		slotMode = 0;
		puzzleSlot = 0;
		slotGridSize = 15;
		useSavedRows = false;
		pictureChanged = false;
		new Vector();
	}

	/**
	 * Creates the screen, shows it and starts the main thread.
	 *
	 * @param midlet instance of the midlet using this instance
	 */
	public AlphaMerger(GameMidlet midlet) {
		// Set before the thread starts, because run, repaintNow and loadTexts use the static
		// instance.
		AlphaMerger.midlet = midlet;
		instance = this;
		// Get the display
		display = Launcher.getDisplay(midlet);
		display.setCurrent(this);
		// Start the thread
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Main loop: updates the current state and repaints until stopped.
	 */
	public final void run() {
		running = true;
		screenState = STATE_LOADING;
		while (running) {
			// Save frame start time
			lastFrameTime = System.currentTimeMillis();
			try {
				// After the screen was hidden, keys are cleared. Outside the idle and message
				// states, the end of the game timer is recorded, and the message screen follows
				// only once texts exist, since that screen draws texts[81].
				if (screenChanged) {
					// Reset changed flag
					screenChanged = false;
					if (screenState != STATE_IDLE) {
						clearKeyState();
						if (screenState != STATE_MESSAGE) {
							// Remember when the game timer was interrupted
							if (NonogramCanvas.updated) {
								NonogramCanvas.endTime = System.currentTimeMillis();
							}
							handleCommand(1);
							if (texts != null) {
								// Remember the previous state and wait for a key
								returnState = screenState;
								screenState = STATE_MESSAGE;
							}
						}
					}
				}
				// Check if Midlet is not paused
				if (!paused) {
					// Remove keys which are not down any more
					pressedLatch &= ~releasedLatch;
					releasedLatch = 0;
					try {
						// Retried every frame until handleCommand(2) returns a nonzero value.
						if (needsRestore) {
							needsRestore = handleCommand(2) == 0;
						}

						switch (screenState) {
							case STATE_LOADING:
								initGame();
								break;

							case STATE_KEYWAIT:
								// Wait for a button
								if (consumeAnyKey()) {
									// Forget about the image
									splashImage = null;
									spawnParticles();
									// Jump to main menu
									setMenu(mainMenu);
								}
								break;

							case STATE_MESSAGE:
								// Wait for a button
								if (consumeAnyKey()) {
									if (NonogramCanvas.updated) {
										allowAutoSound = true;
										addPlayTime();
									}
									screenState = returnState;
									if (allowAutoSound && soundToPlay != -1) {
										handleCommandArg(3, soundToPlay);
									}
									if (currentMenu == revealMenu) {
										NonogramCanvas.drawBoard();
									}
									clearAllKeys();
								}
								break;

							case STATE_BRAND:
								showSplash(false);
								break;

							case STATE_MENU:
								if (overlayOpen && consumeAnyKey()) {
									overlayOpen = false;
								}
								// A menu is visible, so check buttons
								handleInput();
								break;

							case STATE_LEVELS:
								Assets.clearInput();
								Assets.updateLevels();
								break;

							case STATE_FILEINPUT:
								if ((playerName = Assets.readName()) != null) {
									screenState = STATE_MENU;
								}
								break;

							case STATE_LOADING_LEVELS:
								screenState = STATE_LEVELS;
								Assets.showLevels();
								break;

							case STATE_GAME:
								// In game states 12 and 14, a press of bit 64 is passed on as bit
								// 0x10. The consume has just cleared every other pending bit.
								if ((NonogramCanvas.state == 12 || NonogramCanvas.state == 14) && consumePressed(64)) {
									synchronized (AlphaMerger.class) {
										pressedKeys |= 0x10;
									}
								}
								// Clearing updated keeps the message screen from adding the pause
								// to the timer.
								if (consumePressed(128) && !NonogramCanvas.levelDone && !NonogramCanvas.levelFailed) {
									// Stop the game timer and open the in-game menu
									NonogramCanvas.endTime = System.currentTimeMillis();
									NonogramCanvas.updated = false;
									if (NonogramCanvas.state != 12 && NonogramCanvas.state != 14) {
										handleCommand(1);
										// This menu is rebuilt from texts entries on each opening,
										// so its labels keep the identity that handleInput
										// compares against.
										if (slotMode == 2) {
											Vector items = new Vector();
											items.addElement(texts[33]);
											items.addElement(texts[100]);
											items.addElement(texts[6]);
											items.addElement(texts[7]);
											items.addElement(texts[40]);
											String labels[] = new String[items.size()];
											for (int i = 0; i < labels.length; i++) {
												labels[i] = (String) items.elementAt(i);
											}
											setMenu(editorMenu = new MenuItem(texts[95], labels, 1));
											break;
										}
										if (NonogramCanvas.inTutorial) {
											allowAutoSound = false;
											setMenu(continueMenu);
											break;
										}
										allowAutoSound = false;
										setMenu(levelMenu);
										break;
									}
									// In states 12 and 14 the back key leaves the board for the
									// level screen instead of opening a menu.
									screenState = STATE_LEVELS;
									Assets.showLevels();
									Assets.stopMusic();
									NonogramCanvas.pictureSprites = null;
									break;
								}
								gameView.update();
								break;

							default:
								break;
						}

						if (particlesActive) {
							updateParticles();
						}

						// Skipped when the state update throws; the frame is still painted.
						frameCount++;
					} catch (Exception e) {
					}
					repaintNow();
				}

				// Wait until the next frame starts
				long passed = System.currentTimeMillis() - lastFrameTime;
				// Frames are paced to about 50 ms: a frame that took 15 ms sleeps 35 ms. Slower
				// frames still sleep 10 ms.
				if (passed < 40L) {
					Thread.sleep(50L - passed);
					continue;
				}
				// Use minimum time to allow devices to handle events
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		}
		// Runs once the loop has ended, before the MIDlet is destroyed.
		handleCommand(1);
		// Quit the game
		midlet.destroyApp(true);
		Launcher.doNotifyDestroyed(midlet);
	}

	/**
	 * Draws the current state.
	 *
	 * @param g Graphics instance to draw with
	 */
	public final void paint(Graphics g) {
		try {
			switch (screenState) {
				case STATE_KEYWAIT: {
					clearScreen(g, 0);
					if (splashImage != null) {
						splashImage.drawRegion(
								g,
								(GameScreen.screenWidth - splashImage.width) >> 1,
								(GameScreen.screenHeight - splashImage.height) >> 1);
					}
					loadLogo();
					logoImage.drawRegion(g, (GameScreen.screenWidth - logoImage.width) >> 1, 2);
					g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					int space = FontCache.heights[0];
					if (Assets.isTouchDevice()) {
						FontCache.drawText(
								0,
								g,
								texts[84],
								GameScreen.screenWidth >> 1,
								4 + logoImage.height,
								Graphics.HCENTER | Graphics.TOP);
					}
					// Toggles every 4 frames, which is about 200 ms at the paced frame rate.
					if ((frameCount & 4) != 0) {
						// Blink message
						FontCache.drawText(
								1,
								g,
								texts[81],
								GameScreen.screenWidth >> 1,
								GameScreen.screenHeight - (space << 1),
								Graphics.HCENTER | Graphics.TOP);
					}
					break;
				}

				case STATE_LOADING_TEXT:
				case STATE_LOADING_LEVELS: {
					clearScreen(g, 0);
					if (texts == null) {
						FontCache.drawText(
								1,
								g,
								(texts == null ? "..." : texts[80]),
								GameScreen.screenWidth >> 1,
								(GameScreen.screenHeight - FontCache.heights[1]) >> 1,
								Graphics.HCENTER | Graphics.TOP);
						break;
					}
					loadProgressSprites();
					int h = NonogramCanvas.statusBar.height + FontCache.heights[1];
					NonogramCanvas.drawFace(
							g,
							(GameScreen.screenWidth - NonogramCanvas.statusBar.width) >> 1,
							NonogramCanvas.statusBar.height + ((GameScreen.screenHeight - h) >> 1));
					g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					FontCache.drawText(
							1,
							g,
							message,
							GameScreen.screenWidth >> 1,
							((GameScreen.screenHeight - h) >> 1) + NonogramCanvas.statusBar.height,
							Graphics.HCENTER | Graphics.TOP);
					break;
				}

				case STATE_MESSAGE:
					clearScreen(g, 0);
					FontCache.drawText(
							1,
							g,
							texts[81],
							GameScreen.screenWidth >> 1,
							(GameScreen.screenHeight - FontCache.heights[1]) >> 1,
							Graphics.HCENTER | Graphics.TOP);
					break;

				case STATE_BRAND:
					clearScreen(g, 0);
					if (brandImage != null) {
						brandImage.drawRegion(
								g,
								(GameScreen.screenWidth - brandImage.width) >> 1,
								(GameScreen.screenHeight - brandImage.height) >> 1);
					}
					drawSoftKeys(g, 8);
					break;

				case STATE_MENU:
					drawMenu(g);
					break;

				case STATE_IDLE:
					clearScreen(g, 0);
					FontCache.drawText(
							0,
							g,
							texts[68],
							GameScreen.screenWidth >> 1,
							(GameScreen.screenHeight - FontCache.heights[0]) >> 1,
							Graphics.HCENTER | Graphics.TOP);
					break;

				case STATE_LEVELS:
					Assets.drawLevels(g);
					break;

				case STATE_FILEINPUT:
					clearScreen(g, 0);
					Assets.drawStatus(
							g,
							2,
							(GameScreen.screenHeight - FontCache.heights[1]) >> 1);
					break;

				case STATE_GAME:
					// Draw board with its contents
					gameView.paint(g);
					if (NonogramCanvas.state != 12 && NonogramCanvas.state != 14) {
						if (!NonogramCanvas.levelDone && !NonogramCanvas.levelFailed && NonogramCanvas.state != 6) {
							drawSoftKeys(g, 4);
						}
						break;
					}
					drawSoftKeys(g, 3);
					break;

				default:
					break;
			}

			// Draw the overlay if visible
			if (overlayOpen) {
				// The band is two lines of the current menu's font high and starts at mid screen,
				// with the text half a line down.
				int h = FontCache.heights[currentMenu.fontSlot];
				g.setColor(0x333333);
				g.fillRect(0, GameScreen.screenHeight >> 1, GameScreen.screenWidth, h << 1);
				FontCache.drawText(
						currentMenu.fontSlot,
						g,
						texts[94],
						GameScreen.screenWidth >> 1,
						(GameScreen.screenHeight >> 1) + (h / 2),
						Graphics.HCENTER | Graphics.TOP);
			}
			// Draw the particles if any active
			if (particlesActive) {
				// Every slot is filled by initGame, and particlesActive only becomes true after
				// that.
				for (int i = 0; i < 150; i++) {
					particles[i].draw(g);
				}
			}
		} catch (Exception e) {
		}
		super.paint(g);
	}

	/**
	 * Inits the game.
	 */
	private void initGame() {
		FontCache.initMetrics();
		clearMessage();
		SpriteSheet controls = new SpriteSheet(Assets.loadBytes(65599));
		// The control sheet holds 10 equal icons side by side; indices 0 to 5 are used.
		controlImages = controls.split(controls.width / 10, controls.height);
		handleCommand(0);
		// Get player properties and apply values
		String skPos;
		if ((skPos = getAppProperty("ms-skPos")) != null) {
			leftHanded = skPos.equals("1");
		}
		Assets.setMode(1);
		loadRecord(0);
		// Increment launch count
		launchCount++;
		// layoutOffsets holds one width and height pair per sheet, in this order.
		NonogramCanvas.centerBorders = new SpriteSheet(Assets.loadBytes(65586)).split(Assets.layoutOffsets[0], Assets.layoutOffsets[1]);
		NonogramCanvas.cornerBorders = new SpriteSheet(Assets.loadBytes(65585)).split(Assets.layoutOffsets[2], Assets.layoutOffsets[3]);
		NonogramCanvas.sideBorders = new SpriteSheet(Assets.loadBytes(65583)).split(Assets.layoutOffsets[4], Assets.layoutOffsets[5]);
		NonogramCanvas.topBottomBorders = new SpriteSheet(Assets.loadBytes(65584)).split(Assets.layoutOffsets[6], Assets.layoutOffsets[7]);
		// Example: a 240 px screen with 16 px tiles leaves a 208 px menu panel.
		menuTextWidth = GameScreen.screenWidth - (NonogramCanvas.sideBorders[0].width << 1);
		panelTopInset = NonogramCanvas.cornerBorders[0].height;
		clearMessage();
		handleCommand(1);
		gameView = new NonogramCanvas(this);
		// setMenu below switches to STATE_MENU for the language or sound menu.
		screenState = STATE_GAME;
		// Get language menu value
		String lang;
		if ((lang = getAppProperty("ms-multiLang")) != null) {
			// Is it multi language version?
			if (lang.equals("1")) {
				try {
					// Read complete file
					byte[] b = Assets.readFile("multi.dat");
					DataInputStream dis;
					int count;
					// The multi.dat layout is an int count, then count display names, then count
					// file names; name i goes with file i.
					String[] items = new String[count = (dis = new DataInputStream(new ByteArrayInputStream(b))).readInt()];
					langNames = new String[count];
					// First the shown names, then the file names
					for (int i = 0; i < count; i++) {
						items[i] = dis.readUTF();
					}
					for (int i = 0; i < count; i++) {
						langNames[i] = dis.readUTF();
					}
					// Create menu based on the list
					setMenu(languageMenu = new MenuItem(" ", items, 0));
				} catch (Exception e) {
				}
			} else {
				// Single language provided
				loadLanguage(lang);
				// Must follow loadLanguage, which builds soundMenu.
				openSoundMenu();
			}
		} else {
			loadLanguage("lang.dat");
			openSoundMenu();
		}
		// Init the particle pool
		for (int i = 0; i < 150; i++) {
			// The pool is filled only here; spawnParticles and paint need every slot.
			particles[i] = new Effect();
		}
		loadProgressSprites();
	}

	/**
	 * Loads the images of the loading screen if not done yet.
	 */
	public static void loadProgressSprites() {
		if (NonogramCanvas.statusBar == null) {
			NonogramCanvas.statusBar = new SpriteSheet(Assets.loadBytes(65592));
		}
		if (NonogramCanvas.faceSprites == null) {
			NonogramCanvas.faceSprites = new SpriteSheet(Assets.loadBytes(65593)).split(27, 23);
		}
	}

	/**
	 * Starts showing the brand images.
	 */
	private void startBrandSequence() {
		brandIndex = 0;
		clearKeyState();
		screenState = STATE_BRAND;
		showSplash(true);
	}

	/**
	 * Shows the next brand image every two seconds; when none is left, continues
	 * with the press-key screen.
	 */
	private void showSplash(boolean first) {
		boolean done = false;
		// Key bit 64 skips the remaining brand images.
		if (!first && consumePressed(64)) {
			done = true;
		} else if ((int) System.currentTimeMillis() - lastBrandTime > 2000
				|| first) {
			try {
				// Free the old image, if there was one
				brandImage = null;
				byte[] png;
				// Loads brand0.png, brand1.png and so on, one every 2000 ms; the first missing or
				// unreadable file ends the sequence.
				if ((png = Assets.readFile("brand" + brandIndex + ".png")) != null) {
					brandImage = new SpriteSheet(png);
				}
				if (brandImage == null) {
					done = true;
				}
				brandIndex++;
				lastBrandTime = (int) System.currentTimeMillis();
			} catch (Exception e) {
				done = true;
			}
		}
		if (done) {
			brandImage = null;
			spawnParticles();
			splashImage = new SpriteSheet(Assets.loadBytes(65598));
			handleCommandArg(3, 0);
			// Clears presses so the key that skipped the brands does not also pass the press-key
			// screen.
			clearKeyState();
			screenState = STATE_KEYWAIT;
		}
	}

	/**
	 * Clears the screen with black.
	 * @param g Graphics instance
	 */
	private static void clearScreen(Graphics g, int index) {
		g.setColor(0);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	/**
	 * Opens the menu asking whether sound shall be on.
	 */
	private void openSoundMenu() {
		setMenu(soundMenu);
		// Preselects the second entry, which handleInput takes as music off.
		currentMenu.selectedIndex = 1;
	}

	/**
	 * Loads the logo for the selected language if not loaded yet.
	 */
	private static void loadLogo() {
		if (logoImage == null) {
			// Without a language the plain logo is used. A failed language logo leaves logoImage
			// null, so the load is retried on the next call.
			if (langCode == null) {
				logoImage = new SpriteSheet(Assets.readFile("logo.png"));
				return;
			}
			try {
				logoImage = new SpriteSheet(Assets.readFile("logo_" + langCode + ".png"));
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Loads language texts and necessary images.
	 *
	 * @param name the name of the language file in the root of the JAR
	 */
	private void loadLanguage(String name) {
		clearMessage();
		// Load string array from a text file
		loadTexts("/" + name);
		// Language file names start with the two-letter code; a name shorter than two characters
		// throws below.
		if (!name.equals("lang.dat")) {
			// First two letters
			langCode = name.substring(0, 2);
		} else {
			langCode = null;
		}
		// Use the language specific logo if there is one
		byte b[] = null;
		if (langCode != null) {
			try {
				b = Assets.readFile("logo_" + langCode + ".png");
			} catch (Exception e) {
			}
		}
		if (b == null) {
			b = Assets.readFile("logo.png");
		}
		logoImage = new SpriteSheet(b);
		try {
			handleTextCommand(1, texts[0]);
		} catch (Exception e) {
		}
		// Load all fonts
		if (bitmapFonts) {
			FontCache.loadFont(0);
			FontCache.loadFont(1);
			FontCache.loadFont(2);
			FontCache.loadFont(3);
			FontCache.loadFont(4);
			FontCache.loadFont(5);
		}
		// Both need texts, so they must follow loadTexts.
		initScores();
		buildMenus();
	}

	/**
	 * Draws the soft key icons.
	 *
	 * @param g   Graphics instance
	 * @param icons bit mask of the icons to show
	 */
	public static void drawSoftKeys(Graphics g, int icons) {
		// Assumes for all symbols the images are with equal size
		int rightX = GameScreen.screenWidth - controlImages[0].width - 1;
		int bottomY = GameScreen.screenHeight - controlImages[0].height;
		boolean left = leftHanded;
		// Bit 1 wins over bit 4 on one side, and bit 2 over bit 8 on the other; leftHanded swaps
		// the sides. Example: 3 draws icons 1 and 0.
		if ((icons & 1) != 0) {
			controlImages[1].drawRegion(g, left ? 1 : rightX, bottomY);
		} else if ((icons & 4) != 0) {
			controlImages[2].drawRegion(g, left ? 1 : rightX, bottomY);
		}
		if ((icons & 2) != 0) {
			controlImages[0].drawRegion(g, left ? rightX : 1, bottomY);
			return;
		}
		if ((icons & 8) != 0) {
			controlImages[5].drawRegion(g, left ? rightX : 1, bottomY);
		}
	}

	/**
	 * Shows the loading screen.
	 */
	public static void clearMessage() {
		if (texts == null) {
			showMessage("", false);
			return;
		}
		showMessage(texts[80], false);
	}

	/**
	 * Paints the loading screen with the given text at once.
	 *
	 * @param text the message text
	 * @param wait true to wait a second afterwards
	 */
	private static void showMessage(String text, boolean wait) {
		// Remember the previous state
		int oldState = screenState;
		message = text;
		// This is an identity test. The "" literal from clearMessage is the same interned object,
		// so an empty text shows texts[80] once texts exist.
		if (text == "" && texts != null) {
			message = texts[80];
		}
		// The state is switched only for one synchronous repaint and restored at once, so the run
		// loop never sees STATE_LOADING_TEXT.
		screenState = STATE_LOADING_TEXT;
		repaintNow();
		// Return back to the previous state
		screenState = oldState;
		// The sleep runs on the calling thread, which is the main loop for menu actions, so no
		// frames run during that second.
		if (wait) {
			try {
				Thread.sleep(1000L);
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Creates all menus used by the game.
	 */
	private void buildMenus() {
		String labels[] = {texts[58], texts[59]};

		int upsellMode = 0;
		String upsell;
		if ((upsell = getAppProperty("ms-upSell")) != null) {
			upsellMode = Integer.valueOf(upsell);
		}
		// ms-upSell 1 gets a text page with the URL or a fixed text. 2 needs ms-upSellUrl and is
		// dropped without it. Other nonzero values only add the entry, and a non-numeric value
		// throws.
		if (upsellMode != 0) {
			String upsellUrl = getAppProperty("ms-upSellUrl");
			if (upsellMode == 2 && upsellUrl == null) {
				// Deactivate upselling
				upsellMode = 0;
			} else if (upsellMode == 1) {
				String text;
				if (upsellUrl != null) {
					text = formatText(88, new String[]{upsellUrl});
				} else {
					text = texts[89];
				}
				upsellMenu = new MenuItem(texts[87], wrapText(text, menuTextWidth, 1), 2);
			}
		}
		Vector v = new Vector();
		if (Assets.isTouchDevice()) {
			v.addElement(texts[301]);
			v.addElement(texts[85]);
			v.addElement(texts[12]);
			if (upsellMode != 0) {
				v.addElement(texts[87]);
			}
		} else {
			if (upsellMode != 0) {
				v.addElement(texts[87]);
			}
			v.addElement(texts[4]);
			v.addElement(texts[12]);
		}
		v.addElement(texts[6]);
		v.addElement(texts[7]);
		v.addElement(texts[8]);
		v.addElement(texts[9]);
		// Create a real array from the vector
		String[] items = new String[v.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = (String) v.elementAt(i);
		}
		mainMenu = new MenuItem(Assets.isTouchDevice() ? texts[84] : texts[2], items, 0);
		exitConfirmMenu = new MenuItem(texts[9], labels, 1);
		soundMenu = new MenuItem(texts[57], labels, 0);

		revealMenu = new MenuItem(texts[118], labels, 1);
		revealMenu.drawsTitle = false;
		revealMenu.hints = wrapText(texts[119], menuTextWidth, 1);

		String[] newGameItems = {texts[33], texts[6], texts[7], texts[2]};
		newGameMenu = new MenuItem(texts[3], newGameItems, 1);

		String[] continueItems = {texts[33], texts[34], texts[6], texts[7], texts[2]};
		continueMenu = new MenuItem(texts[3], continueItems, 1);

		String[] levelItems;
		if (Assets.isTouchDevice()) {
			levelItems = new String[]{texts[33], texts[34], texts[6], texts[7], texts[40]};
		} else {
			levelItems = new String[]{texts[33], texts[35], texts[34], texts[6], texts[7], texts[40]};
		}
		levelMenu = new MenuItem(texts[3], levelItems, 1);

		String[] pauseItems = {texts[40], texts[12]};
		pauseMenu = new MenuItem(texts[4], pauseItems, 1);

		String[] infoItems = {texts[41], texts[42]};
		infoMenu = new MenuItem(texts[5], infoItems, 1);

		String[] puzzleListItems = {texts[15], texts[17], texts[16], texts[25], texts[26], texts[21], texts[19], texts[24], texts[18],
				texts[20], texts[22], texts[23], texts[28], texts[27], texts[30], texts[31], texts[29]};
		puzzleListMenu = new MenuItem(texts[40], puzzleListItems, 1);

		String[] helpItems = {texts[103], texts[104], texts[105], texts[106], texts[95]};
		helpMenu = new MenuItem(texts[7], helpItems, 1);

		String[] slotItems = {texts[97], texts[96], texts[99]};
		slotMenu = new MenuItem(texts[95], slotItems, 1);

		discardPictureMenu = new MenuItem("", labels, 1);
		discardPictureMenu.hints = wrapText(texts[36], menuTextWidth, 1);
		discardPictureMenu.selectedIndex = 1;

		newPuzzleMenu = new MenuItem(texts[99], labels, 1);
		newPuzzleMenu.selectedIndex = 1;

		notUniqueMenu = new MenuItem(texts[101], labels, 1);
		notUniqueMenu.selectedIndex = 1;
		notUniqueMenu.hints = wrapText(texts[102], menuTextWidth, 1);

		resetProgressMenu = new MenuItem(texts[52], labels, 1);
		resetProgressMenu.selectedIndex = 1;
		resetProgressMenu.hints = wrapText(texts[53], menuTextWidth, 1);

		quitPuzzleMenu = new MenuItem("", labels, 1);
		quitPuzzleMenu.hints = wrapText(texts[37], menuTextWidth, 1);
		quitPuzzleMenu.selectedIndex = 1;

		// Build the options menu
		buildOptionsMenu(true);
	}

	/**
	 * Creates the options menu.
	 *
	 * @param full true to include the reset entry
	 */
	private static void buildOptionsMenu(boolean full) {
		// Rebuilt each time so the music label reflects musicOn; the short form omits the reset
		// entry.
		optionFlag = full;
		String items[] = null;
		if (optionFlag) {
			items = new String[2];
			items[0] = texts[musicOn ? 48 : 49];
			items[1] = texts[52];
		} else {
			items = new String[1];
			items[0] = texts[musicOn ? 48 : 49];
		}
		optionsMenu = new MenuItem(texts[6], items, 1);
	}

	/**
	 * Makes the given menu the current one.
	 *
	 * @param newMenu the menu to show
	 */
	public static void setMenu(MenuItem newMenu) {
		if (newMenu == null) {
			return;
		}
		// A menu reached from the puzzle list keeps the index its caller set; any other menu
		// starts at the first entry.
		if (currentMenu != puzzleListMenu) {
			newMenu.selectedIndex = 0;
		}

		if (newMenu == mainMenu) {
			loadRecord(1);
			// Offer to continue if there is a saved game
			if (NonogramCanvas.savedFlag) {
				// Swaps the new game and continue labels by identity, so the new game label must
				// stay at index 0 on key devices (1 after the upsell entry) and the touch label at
				// index 1.
				if (mainMenu.items[0] == texts[4]) {
					mainMenu.items[0] = texts[14];
				}
				if (mainMenu.items[1] == texts[85] || mainMenu.items[1] == texts[4]) {
					mainMenu.items[1] = texts[14];
				}
			} else {
				if (mainMenu.items[0] == texts[14]) {
					mainMenu.items[0] = texts[4];
				}
				if (mainMenu.items[1] == texts[14]) {
					mainMenu.items[1] = Assets.isTouchDevice() ? texts[85] : texts[4];
				}
			}
			// On touch devices a pending return does not show the main menu. Assets.setMode(4)
			// takes over and currentMenu is left unchanged.
			if (Assets.isTouchDevice() && returnToMenuFlag) {
				Assets.setMode(4);
				returnToMenuFlag = false;
				return;
			}
		}

		// Remember where to go back to
		if (newMenu.kind != 0 && newMenu.parent == null) {
			// The parent is set only the first time a menu is opened, and later openings keep it.
			// That is why callers assign the help menu's parent before each opening.
			newMenu.parent = currentMenu;
		}

		currentMenu = newMenu;

		menuLineHeight = FontCache.heights[currentMenu.fontSlot];
		if (newMenu.kind == 2) {
			// Text pages show 5 lines when dialog is set and 11 otherwise; other menus show at
			// most 6. Example: 6 items with 16 px lines give 2 + 7 * 14 = 100 px.
			visibleItems = Math.min(currentMenu.itemCount(), currentMenu.dialog ? 5 : 11);
			menuHeight = 2 + ((visibleItems + 1) * (menuLineHeight - 2));
		} else {
			visibleItems = Math.min(currentMenu.itemCount(), 6);
			menuHeight = 2 + ((visibleItems + 1) * (menuLineHeight - 2));
		}

		updateMenuWindow();

		// Mark the solved puzzles
		if (currentMenu == puzzleListMenu) {
			String suffix;
			if (bitmapFonts && fontKinds[1] == 0) {
				suffix = "~";
			} else {
				suffix = "*";
			}
			for (int i = 0; i < puzzleListMenu.items.length; i++) {
				boolean done = false;
				// Menu position i shows level levelOrder[i].
				int level = NonogramCanvas.levelOrder[i];
				if (NonogramCanvas.variantFlags[level] == 2046) {
					done = true;
				}
				if (NonogramCanvas.variantFlags[level] == 1022
						&& NonogramCanvas.levelTable[level << 1] == 3) {
					done = true;
				}
				if (done) {
					if (!puzzleListMenu.items[i].endsWith(suffix)) {
						// The mark is added with a space, and the removal below cuts those same
						// two characters.
						puzzleListMenu.items[i] = puzzleListMenu.items[i] + " " + suffix;
					}
				} else if (puzzleListMenu.items[i].endsWith(suffix)) {
					puzzleListMenu.items[i] =
							puzzleListMenu.items[i].substring(
									0,
									puzzleListMenu.items[i].length() - 2);
				}
			}
		}

		// Menus with dialog set do not switch to STATE_MENU; the current screen state stays.
		if (!currentMenu.dialog) {
			screenState = STATE_MENU;
		}
	}

	/**
	 * Draws the title background image.
	 *
	 * @param g Graphics instance
	 */
	public static void drawTitle(Graphics g) {
		if (titleImage == null) {
			titleImage = new SpriteSheet(Assets.loadBytes(65536));
		}
		titleImage.drawRegion(g, 0, 0);
	}

	/**
	 * Draws the current menu.
	 *
	 * @param g Graphics instance
	 */
	public static void drawMenu(Graphics g) {
		loadLogo();
		int panelHeight = 0;
		// Top of the menu block, centred below the logo if there is one
		int yStart = logoImage != null
				? (GameScreen.screenHeight - menuHeight + logoImage.height) >> 1
				: (GameScreen.screenHeight - menuHeight) >> 1;
		boolean scrolling = false;
		if (currentMenu.items.length > (endVisibleItem - firstVisibleItem)) {
			scrolling = true;
		}
		int h = FontCache.heights[currentMenu.fontSlot];
		int py;
		if (currentMenu.onPanel) {
			py = yStart;
			if (currentMenu.hints != null) {
				panelHeight = (menuLineHeight - 2) * (currentMenu.hints.length + endVisibleItem - firstVisibleItem) + (h >> 1);
				if (currentMenu != revealMenu && currentMenu != notUniqueMenu) {
					py = (GameScreen.screenHeight - panelHeight + logoImage.height) >> 1;
				} else {
					py = (GameScreen.screenHeight - panelHeight) >> 1;
				}
			}
		} else {
			// Help menus off the panel are placed by the shared MenuItem.textX and textY,
			// centred within the board height.
			py = MenuItem.textY + ((NonogramCanvas.dialogHeight - (menuLineHeight - 2) * (endVisibleItem - firstVisibleItem)) >> 1);
		}
		if (currentMenu.onPanel && currentMenu.drawsTitle) {
			drawTitle(g);
			logoImage.drawRegion(g, (GameScreen.screenWidth - logoImage.width) >> 1, 2);
		}
		// Draw a header image for touch devices
		if (Assets.isTouchDevice() && currentMenu.touchAction != -1 && headerImage != null) {
			clearScreen(g, 0);
			headerImage.drawRegion(g, (GameScreen.screenWidth - headerImage.width) / 2, 0);
		}
		// Get widest label
		int longestMenu = 0;
		for (int i = 0; i < currentMenu.itemCount(); i++) {
			int tw = FontCache.stringWidth(currentMenu.fontSlot, currentMenu.items[i]);
			if (tw > longestMenu) {
				longestMenu = tw;
			}
		}

		// The panel is sized for the items plus 3 lines; untitled text pages use 2 and start half
		// a line lower.
		int rows = 3;
		if (currentMenu.onPanel) {
			int x = (GameScreen.screenWidth - menuTextWidth) >> 1;
			if (currentMenu.hints != null) {
				NonogramCanvas.drawPanel(g, x, py - panelTopInset, menuTextWidth, panelHeight + ((h - 2) << 1), 0);
			} else {
				// Untitled lists start half a line lower
				if (currentMenu.kind == 2 && currentMenu.label == "") {
					rows = 2;
					py += menuLineHeight >> 1;
				}
				NonogramCanvas.drawPanel(
						g,
						x,
						py - panelTopInset,
						menuTextWidth,
						(h - 2) * ((endVisibleItem - firstVisibleItem) + rows),
						0);
			}
		}
		// Reset the clipping to the whole screen again
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (currentMenu.label != "") {
			// The title sits one line above the start, and the first entry one line below it.
			py -= menuLineHeight - 2;
			FontCache.drawText(
					currentMenu.fontSlot,
					g,
					currentMenu.label,
					GameScreen.screenWidth >> 1,
					py,
					Graphics.HCENTER | Graphics.TOP);
			py = py + ((menuLineHeight - 2) << 1);
		} else if (currentMenu.kind == 2 && 0 < currentMenu.itemCount() - 10 - 1) {
			// Untitled text pages with more than 11 lines are lifted by 2 px.
			py -= 2;
		}
		if (currentMenu.hints != null) {
			for (int i = 0; i < currentMenu.hints.length; i++) {
				FontCache.drawText(
						currentMenu.fontSlot,
						g,
						currentMenu.hints[i],
						GameScreen.screenWidth >> 1,
						py,
						Graphics.HCENTER | Graphics.TOP);
				py += menuLineHeight - 2;
			}
			for (int i = firstVisibleItem; i < endVisibleItem; i++) {
				g.setColor(0xFFFFFF);
				if (currentMenu.centred) {
					FontCache.drawText(
							currentMenu.fontSlot,
							g,
							currentMenu.items[i],
							GameScreen.screenWidth >> 1,
							py,
							Graphics.HCENTER | Graphics.TOP);
				} else {
					FontCache.drawText(
							currentMenu.fontSlot,
							g,
							currentMenu.items[i],
							(GameScreen.screenWidth - longestMenu) >> 1,
							py,
							Graphics.LEFT | Graphics.TOP);
				}
				if (i == currentMenu.selectedIndex) {
					FontCache.stringWidth(currentMenu.fontSlot, currentMenu.items[i]);
					// Bullet left of the selected entry
					short bulletWidth = controlImages[4].width;
					int x = ((GameScreen.screenWidth - longestMenu) >> 1) - bulletWidth;
					controlImages[4].drawRegion(g, x, py - 4);
					g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				}
				py += menuLineHeight - 2;
			}
		} else {
			for (int i = firstVisibleItem; i < endVisibleItem; i++) {
				boolean visible = true;
				// Let the upsell entry blink
				if (texts != null && currentMenu.items[i].equals(texts[87]) && frameCount % 10 < 5) {
					visible = false;
				}
				if (visible) {
					// Text pages never show a selection; all their lines use the dim colour.
					if (currentMenu.kind != 2 && i == currentMenu.selectedIndex) {
						g.setColor(0xFFFFFF);
						if (currentMenu.centred) {
							FontCache.drawText(
									currentMenu.fontSlot,
									g,
									currentMenu.items[i],
									GameScreen.screenWidth >> 1,
									py,
									Graphics.HCENTER | Graphics.TOP);
						} else {
							FontCache.drawText(
									currentMenu.fontSlot,
									g,
									currentMenu.items[i],
									(GameScreen.screenWidth - longestMenu) >> 1,
									py,
									Graphics.LEFT | Graphics.TOP);
						}
						if (i == currentMenu.selectedIndex) {
							FontCache.stringWidth(currentMenu.fontSlot, currentMenu.items[i]);
							short bulletWidth = controlImages[4].width;
							int x = ((GameScreen.screenWidth - longestMenu) >> 1) - bulletWidth;
							controlImages[4].drawRegion(g, x, py - 4);
							g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
						}
					} else {
						// Use darker color for inactive items
						g.setColor(0xA0A0A0);
						if (currentMenu.onPanel) {
							if (currentMenu.centred) {
								FontCache.drawText(
										currentMenu.fontSlot,
										g,
										currentMenu.items[i],
										GameScreen.screenWidth >> 1,
										py,
										Graphics.HCENTER | Graphics.TOP);
							} else {
								FontCache.drawText(
										currentMenu.fontSlot,
										g,
										currentMenu.items[i],
										(GameScreen.screenWidth - longestMenu) >> 1,
										py,
										Graphics.LEFT | Graphics.TOP);
							}
						} else {
							FontCache.drawText(
									currentMenu.fontSlot,
									g,
									currentMenu.items[i],
									MenuItem.textX + 5,
									py,
									Graphics.LEFT | Graphics.TOP);
						}
					}
				}
				py += menuLineHeight - 2;
			}
		}

		int limit = currentMenu.itemCount();
		if (currentMenu.kind == 2) {
			// Example: 20 lines at 11 per page give 10 first-line positions, so the down arrow
			// shows until the last page.
			limit -= (currentMenu.dialog ? 5 : 11) - 1;
		}
		if (!currentMenu.dialog && currentMenu.hints == null) {
			int arrowShift = (rows == 3 ? 0 : (menuLineHeight >> 1));
			// Scroll arrows above and below the list
			if (scrolling) {
				if (currentMenu.selectedIndex > 0 || currentMenu.kind != 2) {
					controlImages[3].drawRegion(
							g,
							(GameScreen.screenWidth - controlImages[3].width) >> 1,
							yStart - controlImages[3].height + (menuLineHeight - 2) + 6 - arrowShift);
				}
				if (currentMenu.selectedIndex < limit - 1 || currentMenu.kind != 2) {
					controlImages[2].drawRegion(
							g,
							(GameScreen.screenWidth - controlImages[2].width) >> 1,
							py - 4);
				}
			}
		}

		// Check which softkeys to show
		int icons = 0;
		if (!currentMenu.dialog) {
			// Bit 1 marks back and is shown when there is a parent or for continueMenu; bit 2
			// marks select.
			if (currentMenu.parent != null || currentMenu == continueMenu) {
				icons = 1;
			}
			if (currentMenu.next != null || currentMenu.kind != 2) {
				icons |= 2;
			}
		}
		if (Assets.isTouchDevice() && currentMenu.touchAction != -1) {
			Assets.drawOverlay(g);
			return;
		}
		drawSoftKeys(g, icons);
	}

	/**
	 * Handles the keys of the current menu and performs the selected action.
	 */
	public final void handleInput() {
		boolean moved = false;
		if (!currentMenu.dialog) {
			// Plain menus wrap at both ends; text pages stop at the first and last page.
			if (consumePressed(1)) {
				// Move a line up
				if (--currentMenu.selectedIndex >= 0) {
					moved = true;
				} else if (currentMenu.kind == 2) {
					currentMenu.selectedIndex = 0;
				} else {
					// Wrap to the last element
					currentMenu.selectedIndex = currentMenu.itemCount() - 1;
					moved = true;
				}
			} else if (consumePressed(2)) {
				// Move a line down
				int count = currentMenu.itemCount();
				if (currentMenu.kind == 2) {
					// Example: 20 lines at 11 per page give a limit of 10, so the last page shows
					// lines 9 to 19.
					int limit = count - ((currentMenu.dialog ? 5 : 11) - 1);
					if (++currentMenu.selectedIndex >= limit) {
						currentMenu.selectedIndex = limit - 1;
					} else {
						moved = true;
					}
				} else {
					if (++currentMenu.selectedIndex >= count) {
						currentMenu.selectedIndex = 0;
					}
					moved = true;
				}
			}
		}
		// Both select bits are tested before the back bit. Since a successful test clears all
		// presses, an up or down handled above also swallows a select pressed in the same frame.
		if (!consumePressed(16) && !consumePressed(64)) {
			// Back key
			if (consumePressed(128)) {
				// Leaving a menu after a music toggle restarts soundToPlay if allowed.
				if (musicChanged && allowAutoSound) {
					if (soundToPlay != -1) {
						handleCommandArg(3, soundToPlay);
					}
					musicChanged = false;
				}
				if (!currentMenu.dialog) {
					if (Assets.isTouchDevice() && currentMenu.touchAction != -1) {
						Assets.cancelOption(currentMenu.touchAction);
					} else if (currentMenu == newGameMenu) {
						allowAutoSound = true;
						spawnParticles();
						screenState = STATE_LEVELS;
						Assets.showLevels();
					} else if (currentMenu == continueMenu) {
						allowAutoSound = true;
						handleCommandArg(3, 2);
						screenState = STATE_GAME;
					} else if (currentMenu == levelMenu) {
						allowAutoSound = true;
						addPlayTime();
						handleCommandArg(3, NonogramCanvas.levelTunes[NonogramCanvas.levelIndex]);
						screenState = STATE_GAME;
					} else if (currentMenu.parent != null) {
						// Reached only for menus with a parent; others, such as the main menu,
						// ignore the back key.
						if (currentMenu == slotMenu) {
							screenState = STATE_LEVELS;
							Assets.showLevels();
							slotMode = 0;
						} else if (currentMenu == editorMenu) {
							handleCommandArg(3, NonogramCanvas.levelTunes[NonogramCanvas.levelIndex]);
							screenState = STATE_GAME;
						} else if (currentMenu == revealMenu) {
							screenState = STATE_LEVELS;
							Assets.showLevels();
						} else if (currentMenu == resetProgressMenu) {
							setMenu(optionsMenu);
						} else if (currentMenu == puzzleListMenu) {
							allowAutoSound = true;
							handleCommandArg(3, 0);
							if (Assets.isTouchDevice()) {
								returnToMenuFlag = true;
							}
							setMenu(mainMenu);
						} else {
							// For menus with drawsTitle cleared, the game is resumed before going
							// back.
							if (!currentMenu.drawsTitle) {
								NonogramCanvas.drawBoard();
							}
							currentMenu.selectedIndex = 0;
							setMenu(currentMenu.parent);
						}
					}
				}
			}
		} else if (currentMenu.dialog) {
			// Page forward in a text
			currentMenu.selectedIndex += 5;
			moved = true;
		} else if (Assets.isTouchDevice() && currentMenu.touchAction != -1) {
			Assets.selectOption(currentMenu.touchAction);
		} else if (currentMenu.next != null) {
			currentMenu.next.selectedIndex = 0;
			setMenu(currentMenu.next);
		} else {
			// Get current selection
			MenuItem current = currentMenu;
			int id = currentMenu.selectedIndex;
			// Every branch below compares labels with ==. This works only because menu items are
			// the same String objects as the entries of texts. A built or copied label, such as a
			// puzzle entry with a solved mark added, never matches.
			String label = current.items[id];
			if (current == mainMenu) {
				if (label != texts[4] && label != texts[14]) {
					if (label == texts[12]) {
						NonogramCanvas.inTutorial = true;
						NonogramCanvas.loadLevel(65787);
						screenState = STATE_GAME;
					} else if (label == texts[5]) {
						setMenu(infoMenu);
					} else if (label == texts[6]) {
						buildOptionsMenu(true);
						setMenu(optionsMenu);
					} else if (label == texts[7]) {
						helpMenu.parent = current;
						setMenu(helpMenu);
					} else if (label == texts[8]) {
						// Show the version
						String item;
						if ((item = getAppProperty("MIDlet-Version")) == null) {
							item = "?";
						}
						setMenu(
								createTextMenu(
										texts[54],
										formatText(55, new String[]{texts[1], item}),
										current, null, menuTextWidth));
						currentMenu.centred = true;
					} else if (label == texts[41]) {
						long averageTime = NonogramCanvas.totalElapsed == 0L ? 0L : NonogramCanvas.totalElapsed / NonogramCanvas.solvedCount;
						String lines = "";
						lines = lines + texts[43] + "\n";
						lines = lines + NonogramCanvas.loadCount + "\n";
						lines = lines + texts[44] + "\n";
						lines = lines + NonogramCanvas.solvedCount + "\n";
						lines = lines + texts[45] + "\n";
						lines = lines + NonogramCanvas.formatTime(averageTime, true, true);
						lines = lines + texts[46] + "\n";
						lines = lines + (NonogramCanvas.totalMistakes == 0 ? 0 : NonogramCanvas.totalMistakes / NonogramCanvas.solvedCount) + "\n";
						lines = lines + texts[47] + "\n";
						lines = lines + "99%\n";
						setMenu(createTextMenu(
								texts[41],
								lines,
								current, null, menuTextWidth));
						currentMenu.centred = true;
					} else if (label == texts[9]) {
						setMenu(exitConfirmMenu);
						currentMenu.selectedIndex = 1;
					}
				} else {
					startGame();
				}
				// Runs after the if-else above for every main menu label. With no upsell page, the
				// URL is opened and the main loop stopped; the return skips clearAllKeys.
				if (label == texts[87]) {
					if (upsellMenu == null) {
						String url;
						if ((url = getAppProperty("ms-upSellUrl")) != null) {
							try {
								// Go to page
								handleTextCommand(0, url);
							} catch (Exception e) {
							}
							// Quit the game
							running = false;
							return;
						}
					} else {
						setMenu(upsellMenu);
					}
				}
				if (Assets.isTouchDevice() && label == ((String) Assets.getSlot(0))) {
					Assets.setSlot(0, null);
				}
				if (Assets.isTouchDevice()) {
					if (label == getText(85)) {
						Assets.setMode(3);
					} else if (label == ((String) Assets.getSlot(0))) {
						Assets.setSlot(0, null);
					}
					if (current == ((MenuItem) Assets.getSlot(1))) {
						Assets.setSlot(1, label);
					}
				}
			} else if (current == pauseMenu) {
				if (label == texts[40]) {
					screenState = STATE_LEVELS;
					Assets.showLevels();
				} else if (label == texts[12]) {
					NonogramCanvas.inTutorial = true;
					NonogramCanvas.loadLevel(65787);
					screenState = STATE_GAME;
				} else if (label == texts[13]) {
					setMenu(slotMenu);
				}
			} else if (current == slotMenu) {
				if (label == texts[97]) {
					slotMode = 1;
					NonogramCanvas.openPuzzleSlot(puzzleSlot);
				} else if (label == texts[96]) {
					slotMode = 2;
					NonogramCanvas.openPuzzleSlot(puzzleSlot);
				} else if (label == texts[99]) {
					setMenu(newPuzzleMenu);
					newPuzzleMenu.selectedIndex = 1;
				}
			} else if (current == editorMenu) {
				if (label == texts[100]) {
					clearMessage();
					// A picture without one solution asks whether to save anyway; lastChoice tells
					// notUniqueMenu which action led there.
					if (Assets.findGrid(NonogramCanvas.grid) == -1) {
						setMenu(notUniqueMenu);
						notUniqueMenu.selectedIndex = 1;
					} else {
						NonogramCanvas.storeRows(puzzleSlot);
						screenState = STATE_LEVELS;
						Assets.showLevels();
						slotMode = 0;
					}
					lastChoice = label;
					// Shown after either path; the message restores the state that was just set.
					showMessage(texts[38], true);
				} else if (label == texts[33]) {
					allowAutoSound = true;
					handleCommandArg(3, NonogramCanvas.levelTunes[NonogramCanvas.levelIndex]);
					screenState = STATE_GAME;
				} else if (label == texts[6]) {
					buildOptionsMenu(false);
					setMenu(optionsMenu);
				} else if (label == texts[7]) {
					helpMenu.parent = current;
					setMenu(helpMenu);
				} else if (label == texts[40]) {
					if (pictureChanged && !NonogramCanvas.isEmpty()) {
						setMenu(discardPictureMenu);
						discardPictureMenu.selectedIndex = 1;
					} else {
						slotMode = 0;
						screenState = STATE_LEVELS;
						Assets.showLevels();
					}
				}
			} else if (current == discardPictureMenu) {
				if (label == texts[58]) {
					pictureChanged = false;
					slotMode = 0;
					screenState = STATE_LEVELS;
					Assets.showLevels();
				} else if (label == texts[59]) {
					setMenu(editorMenu);
				}
			} else if (current == newPuzzleMenu) {
				if (label == texts[58]) {
					startNewPuzzle();
				} else if (label == texts[59]) {
					setMenu(slotMenu);
				}
			} else if (current == notUniqueMenu) {
				if (label == texts[58]) {
					// Yes after the texts[100] path stores rows and leaves; after texts[97] it
					// stores rows and reopens the slot to play them.
					if (lastChoice != texts[100] && lastChoice != texts[58]) {
						if (lastChoice == texts[97]) {
							NonogramCanvas.storeRows(puzzleSlot);
							slotMode = 1;
							useSavedRows = true;
							NonogramCanvas.openPuzzleSlot(puzzleSlot);
						}
					} else {
						NonogramCanvas.storeRows(puzzleSlot);
						slotMode = 0;
						screenState = STATE_LEVELS;
						Assets.showLevels();
					}
				} else if (label == texts[59]) {
					currentMenu = null;
					screenState = STATE_GAME;
				}
				lastChoice = "";
			} else if (current == infoMenu) {
				if (label == texts[42]) {
					setMenu(null);
					currentMenu.centred = true;
				}
			} else if (current == puzzleListMenu) {
				NonogramCanvas.levelIndex = NonogramCanvas.levelOrder[puzzleListMenu.selectedIndex];
				// On touch devices only levels 0 and 2 start directly; others open the overlay
				// with texts[94].
				if (Assets.isTouchDevice()
						&& NonogramCanvas.levelIndex != 0
						&& NonogramCanvas.levelIndex != 2) {
					overlayOpen = true;
				} else {
					// A levelTable type of 3 starts in state 11; others start in state 13 with
					// variant 0.
					if (NonogramCanvas.levelTable[NonogramCanvas.levelIndex << 1] == 3) {
						NonogramCanvas.state = 11;
					} else {
						NonogramCanvas.state = 13;
						NonogramCanvas.levelVariant = 0;
					}
					screenState = STATE_GAME;
				}
			} else if (current == null) {
				NonogramCanvas.selectLevel(puzzleListMenu.selectedIndex, id);
				screenState = STATE_GAME;
			} else if (current == null) {
				NonogramCanvas.selectLevel(puzzleListMenu.selectedIndex, id);
				screenState = STATE_GAME;
			} else if (current == levelMenu) {
				if (label == texts[33]) {
					addPlayTime();
					allowAutoSound = true;
					handleCommandArg(3, NonogramCanvas.levelTunes[NonogramCanvas.levelIndex]);
					screenState = STATE_GAME;
				} else if (label == texts[35]) {
					clearMessage();
					// Saves, then waits one second on the message before returning to the main
					// menu.
					NonogramCanvas.saveState();
					showMessage(texts[38], true);
					handleCommandArg(3, 0);
					setMenu(mainMenu);
				} else if (label == texts[34]) {
					screenState = STATE_GAME;
					NonogramCanvas.reloadLevel();
				} else if (label == texts[6]) {
					buildOptionsMenu(false);
					setMenu(optionsMenu);
				} else if (label == texts[7]) {
					helpMenu.parent = current;
					setMenu(helpMenu);
				} else if (label == texts[40]) {
					setMenu(quitPuzzleMenu);
					quitPuzzleMenu.selectedIndex = 1;
				} else if (label == texts[2]) {
					allowAutoSound = true;
					handleCommandArg(3, 0);
					returnToMenuFlag = true;
					setMenu(mainMenu);
				}
			} else if (current == newGameMenu) {
				if (label == texts[33]) {
					allowAutoSound = true;
					spawnParticles();
					screenState = STATE_LEVELS;
					Assets.showLevels();
				} else if (label == texts[6]) {
					buildOptionsMenu(false);
					setMenu(optionsMenu);
				} else if (label == texts[7]) {
					helpMenu.parent = current;
					setMenu(helpMenu);
				} else if (label == texts[2]) {
					allowAutoSound = true;
					handleCommandArg(3, 0);
					returnToMenuFlag = true;
					setMenu(mainMenu);
				}
			} else if (current == continueMenu) {
				if (label == texts[33]) {
					allowAutoSound = true;
					handleCommandArg(3, 2);
					screenState = STATE_GAME;
				} else if (label == texts[34]) {
					screenState = STATE_GAME;
					NonogramCanvas.reloadLevel();
				} else if (label == texts[6]) {
					buildOptionsMenu(false);
					setMenu(optionsMenu);
				} else if (label == texts[7]) {
					helpMenu.parent = current;
					setMenu(helpMenu);
				} else if (label == texts[2]) {
					NonogramCanvas.clearHints();
					allowAutoSound = true;
					handleCommandArg(3, 0);
					setMenu(mainMenu);
				}
			} else if (current == quitPuzzleMenu) {
				if (label == texts[58]) {
					setMenu(mainMenu);
					screenState = STATE_LOADING_LEVELS;
				} else if (label == texts[59]) {
					allowAutoSound = false;
					setMenu(levelMenu);
				}
			} else if (current == helpMenu) {
				clearMessage();
				StringBuffer b = new StringBuffer();
				if (label == texts[103]) {
					b.append(texts[107]);
				} else if (label == texts[104]) {
					b.append(texts[108]);
				} else if (label == texts[105]) {
					b.append(texts[109]);
				} else if (label == texts[106]) {
					b.append(texts[110]);
					b.append(texts[116]);
				} else if (label == texts[95]) {
					b.append(texts[117]);
					b.append(texts[112]);
				}
				clearMessage();
				setMenu(createTextMenu(label, b.toString(), current, null, menuTextWidth));
				currentMenu.centred = true;
			} else if (current == optionsMenu) {
				if (label == texts[48]) {
					musicOn = false;
					current.setItem(texts[49]);
					handleCommand(1);
					musicChanged = true;
				} else if (label == texts[49]) {
					musicOn = true;
					current.setItem(texts[48]);
					handleCommandArg(3, 7);
					musicChanged = true;
				} else if (label == texts[50]) {
					extraOption = false;
					current.setItem(texts[51]);
				} else if (label == texts[51]) {
					extraOption = true;
					current.setItem(texts[50]);
				} else if (label == texts[52]) {
					setMenu(resetProgressMenu);
					resetProgressMenu.selectedIndex = 1;
				}
			} else if (current == resetProgressMenu) {
				if (label == texts[58]) {
					// Reset progress and show message
					clearMessage();
					resetProgress();
					showMessage(texts[39], true);
					handleCommandArg(3, 0);
					setMenu(mainMenu);
				} else if (label == texts[59]) {
					setMenu(optionsMenu);
				}
			} else if (current == exitConfirmMenu) {
				if (label == texts[58]) {
					// The loop ends after the current frame, and run then destroys the MIDlet.
					running = false;
				} else if (label == texts[59]) {
					handleCommandArg(3, 0);
					setMenu(mainMenu);
				}
			} else if (current == soundMenu) {
				if (label == texts[58]) {
					musicOn = true;
					// The options menu is built without the reset entry.
					buildOptionsMenu(false);
					startBrandSequence();
				} else if (label == texts[59]) {
					musicOn = false;
					buildOptionsMenu(false);
					startBrandSequence();
				}
			} else if (current == revealMenu) {
				if (label == texts[58]) {
					NonogramCanvas.lastTick = System.currentTimeMillis();
					NonogramCanvas.state = 7;
					NonogramCanvas.reviewState = 1;
					screenState = STATE_GAME;
				} else if (label == texts[59]) {
					NonogramCanvas.startTime = System.currentTimeMillis();
					NonogramCanvas.state = 2;
					screenState = STATE_GAME;
				} else if (label == texts[60]) {
					NonogramCanvas.drawBoard();
					setMenu(createTextMenu(
							texts[60],
							texts[119],
							current, null, menuTextWidth));
					currentMenu.centred = true;
					currentMenu.drawsTitle = false;
				}
			} else if (current != messageMenu && current == languageMenu) {
				loadLanguage(langNames[languageMenu.selectedIndex]);
				// Clear up memory
				langNames = null;
				openSoundMenu();
			}

			if (Assets.isTouchDevice() && current == ((MenuItem) Assets.getSlot(1))) {
				Assets.setSlot(1, label);
			}

			// Also clears held and latched keys, so a key still down does not act in the next
			// menu.
			clearAllKeys();
		}
		// Update menu selection
		if (moved) {
			updateMenuWindow();
		}
	}

	/**
	 * Updates the range of visible menu items around the selection.
	 */
	private static void updateMenuWindow() {
		if (currentMenu.kind == 2) {
			// Text pages start the window at the selected line.
			firstVisibleItem = currentMenu.selectedIndex;
			endVisibleItem = Math.min(
					firstVisibleItem + (currentMenu.dialog ? 5 : 11),
					currentMenu.itemCount());
			return;
		}
		// Example: 10 items, 6 visible, selection 8: the window 5 to 11 is clamped to 4 to 10.
		firstVisibleItem = Math.max(0, currentMenu.selectedIndex - (visibleItems >> 1));
		endVisibleItem = firstVisibleItem + visibleItems;
		if (endVisibleItem >= currentMenu.itemCount()) {
			endVisibleItem = currentMenu.itemCount();
			firstVisibleItem = Math.max(0, endVisibleItem - visibleItems);
		}
	}

	/**
	 * Deletes all stored progress.
	 */
	public static void resetProgress() {
		// Store 0, with the launch count, option and name, is kept.
		deleteStore("CROSSPIX1");
		deleteStore("CROSSPIX2");
		deleteStore("CROSSPIX3");
		deleteStore("CROSSPIX4");
		deleteStore("CROSSPIX5");
		deleteStore("CROSSPIX6");
		deleteStore("CROSSPIX7");
		deleteStore("CROSSPIX8");
		deleteStore("CROSSPIX9");
		deleteStore("CROSSPIX10");
		deleteStore("CROSSPIX11");
		deleteStore("CROSSPIX12");
		deleteStore("CROSSPIX13");

		NonogramCanvas.savedFlag = false;
		for (int i = 0; i < NonogramCanvas.variantFlags.length; i++) {
			NonogramCanvas.variantFlags[i] = 0;
		}
		if (NonogramCanvas.savedFilled != null) {
			for (int i = 0; i < NonogramCanvas.savedFilled.length; i++) {
				NonogramCanvas.savedFilled[i] = 0;
			}
		}
		// bestLives must be at least as long as bestTimes.
		for (int i = 0; i < NonogramCanvas.bestTimes.length; i++) {
			NonogramCanvas.bestLives[i] = 0;
			NonogramCanvas.bestTimes[i] = 0;
		}
	}

	/**
	 * Continues a saved game or opens the level selection.
	 */
	public static void startGame() {
		// Refreshes NonogramCanvas.savedFlag from store 1.
		loadRecord(1);
		if (NonogramCanvas.savedFlag) {
			NonogramCanvas.restoreState();
			screenState = STATE_GAME;
			Assets.resumeGame();
			return;
		}
		Assets.startIndex = -5;
		screenState = STATE_LEVELS;
		Assets.showLevels();
	}

	/**
	 * Builds a text menu with the default width.
	 *
	 * @param title  title of menu
	 * @param text   text to show
	 * @param parent parent menu
	 */
	public static MenuItem createInfoMenu(String title, String text, MenuItem parent, MenuItem parent2) {
		MenuItem help = new MenuItem(title, wrapText(text, menuTextWidth, 1), 2);
		help.parent = parent;
		help.next = null;
		return help;
	}

	private static MenuItem createTextMenu(String title, String text, MenuItem parent, MenuItem parent2, int width) {
		MenuItem help = new MenuItem(title, wrapText(text, width, 1), 2);
		help.parent = parent;
		help.next = null;
		return help;
	}

	/**
	 * Builds a text-only menu at the given position without a panel.
	 *
	 * @param title  title of menu
	 * @param text   text to show
	 * @param shiftX x position of the text
	 * @param shiftY y position of the text
	 * @param width  wrapping width
	 */
	public static MenuItem createHelpMenu(String title, String text, MenuItem parent, MenuItem parent2, int shiftX, int shiftY, int width, boolean b, int charWidth) {
		MenuItem help = new MenuItem(title, wrapText(text, width, 3), 2);
		help.parent = null;
		help.next = null;
		help.onPanel = false;
		// These are static, so the last help menu created positions every menu off the panel.
		MenuItem.textX = shiftX;
		MenuItem.textY = shiftY;
		help.fontSlot = 3;
		help.dialog = true;
		return help;
	}

	public final void commandAction(Command c, Displayable d) {
	}

	/**
	 * Initialises the score table.
	 */
	private void initScores() {
		scoreRanks = new int[10];
		levelNames = new String[10];
		// Scores 100, 90, 80 - 10
		for (int i = 0; i < 10; i++) {
			scoreRanks[i] = (10 - i) * 10;
			levelNames[i] = texts[64] + " " + (i + 1);
		}
	}

	/**
	 * Reads a record store.
	 *
	 * @param type number of the store
	 */
	public static void loadRecord(int type) {
		String name = "CROSSPIX" + type;
		// This is cleared on every call, whatever the type, so a missing or unreadable store reads
		// as no saved game. Only type 1 sets it back.
		NonogramCanvas.savedFlag = false;
		try {
			RecordStore rs;
			rs = Launcher.openRecordStore(name, true);
			if (rs.getNumRecords() > 0) {
				byte[] data = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				if (type == 0) {
					launchCount = dis.readInt();
					extraOption = dis.readBoolean();
					playerName = dis.readUTF();
				} else if (type == 1) {
					NonogramCanvas.savedFlag = dis.readBoolean();
				} else if (type == 2) {
					byte[] b = new byte[6];
					dis.read(b);
					// The stored key is applied only on the first load of this store in a run.
					if (firstRun) {
						Assets.setKey(b);
						firstRun = false;
					}
					NonogramCanvas.savedElapsed = dis.readLong();
					NonogramCanvas.savedLives = dis.readInt();
					// Read state of cells back
					byte count;
					// The count is read as a signed byte; it pairs with the byte written by
					// saveRecord.
					NonogramCanvas.savedFilled = new short[count = dis.readByte()];
					NonogramCanvas.savedCrossed = new short[count];
					for (int i = 0; i < count; i++) {
						NonogramCanvas.savedFilled[i] = dis.readShort();
						NonogramCanvas.savedCrossed[i] = dis.readShort();
					}
					NonogramCanvas.savedLevelIndex = dis.readInt();
					NonogramCanvas.savedVariant = dis.readInt();
				} else if (type == 3) {
					// Lengths come from the current arrays, not from the record, so variantFlags,
					// bestTimes and bestLives must have the sizes they had when the record was
					// written.
					for (int i = 0; i < NonogramCanvas.variantFlags.length; i++) {
						NonogramCanvas.variantFlags[i] = dis.readShort();
					}
					for (int i = 0; i < NonogramCanvas.bestTimes.length; i++) {
						NonogramCanvas.bestTimes[i] = dis.readInt();
						NonogramCanvas.bestLives[i] = dis.readByte();
					}
				} else if (type >= 4 && type <= 13) {
					puzzleSlot = dis.readByte();
					// Replaces slotGridSize with the stored row count.
					NonogramCanvas.savedRows = new short[slotGridSize = dis.readByte()];
					for (int i = 0; i < slotGridSize; i++) {
						NonogramCanvas.savedRows[i] = dis.readShort();
					}
				}
				dis.close();
				bais.close();
			}
			rs.closeRecordStore();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Writes a record store.
	 *
	 * @param type number of the store
	 * @return true if it was written
	 */
	public static boolean saveRecord(int type) {
		String name = "CROSSPIX" + type;
		// Clear the existing store
		deleteStore(name);
		// The store was deleted just before, so the single record is always added as id 1, the id
		// loadRecord reads. A failure from here on leaves no record for this type, closes the store
		// and returns false.
		RecordStore rs = null;
		try {
			rs = Launcher.openRecordStore(name, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The field order of each type must match loadRecord exactly.
			if (type == 0) {
				dos.writeInt(launchCount);
				dos.writeBoolean(extraOption);
				dos.writeUTF(playerName);
			} else if (type == 1) {
				dos.writeBoolean(NonogramCanvas.savedFlag);
			} else if (type == 2) {
				dos.write(Assets.getKey());
				dos.writeLong(NonogramCanvas.savedElapsed);
				dos.writeInt(NonogramCanvas.savedLives);
				// The count is written as a signed byte, so only up to 127 entries round-trip
				// through loadRecord.
				byte count = (byte) NonogramCanvas.savedFilled.length;
				dos.writeByte(count);
				for (int i = 0; i < count; i++) {
					dos.writeShort(NonogramCanvas.savedFilled[i]);
					dos.writeShort(NonogramCanvas.savedCrossed[i]);
				}
				dos.writeInt(NonogramCanvas.savedLevelIndex);
				dos.writeInt(NonogramCanvas.savedVariant);
			} else if (type == 3) {
				for (int i = 0; i < NonogramCanvas.variantFlags.length; i++) {
					dos.writeShort(NonogramCanvas.variantFlags[i]);
				}
				for (int i = 0; i < NonogramCanvas.bestTimes.length; i++) {
					dos.writeInt(NonogramCanvas.bestTimes[i]);
					dos.writeByte(NonogramCanvas.bestLives[i]);
				}
			} else if (type >= 4 && type <= 13) {
				dos.writeByte(puzzleSlot);
				byte count = (byte) NonogramCanvas.savedRows.length;
				dos.writeByte(count);
				for (int i = 0; i < count; i++) {
					dos.writeShort(NonogramCanvas.savedRows[i]);
				}
			}
			byte[] data = baos.toByteArray();
			dos.close();
			baos.close();
			if (rs.getNumRecords() <= 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception ex) {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
			return false;
		}
	}

	/**
	 * Deletes a given RMS store.
	 *
	 * @param name of RMS store
	 */
	private static void deleteStore(String name) {
		try {
			Launcher.deleteRecordStore(name);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Loads all texts from file.
	 *
	 * @param file file to load text from
	 */
	private static void loadTexts(String file) {
		try {
			DataInputStream dis = null;
			InputStream fis = null;
			fis = Launcher.getResourceAsStream(instance.getClass(), file);
			dis = new DataInputStream(fis);
			// The format is an int count, then that many UTF strings. On failure texts stays null
			// or keeps null entries after the last string read.
			texts = new String[dis.readInt()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = dis.readUTF();
			}
			dis.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Gets text by its ID.
	 *
	 * @param id id of the text to get
	 * @return the text or an error text if the id is invalid
	 */
	public static String getText(int id) {
		// Negative ids are not checked.
		if (id < texts.length) {
			return texts[id];
		}
		return "No text: " + id;
	}

	/**
	 * Replaces each "%U" in a text with the given values in turn.
	 *
	 * @param index  of text identifier
	 * @param values an array of values to use
	 */
	private static String formatText(int index, String[] values) {
		// Each value fills the next "%U", and markers without values stay. Example: "%U (%U)" with
		// {"A", "2"} gives "A (2)".
		String text = new String(getText(index));
		if (values.length == 1) {
			text = replaceFirst(text, "%U", values[0]);
		} else {
			for (int i = 0; i < values.length; i++) {
				text = replaceFirst(text, "%U", values[i]);
			}
		}
		return text;
	}

	/**
	 * Replaces the first found substring in the given string by another string.
	 *
	 * @param orig        the string to search in
	 * @param toReplace   the sub string to replace
	 * @param replaceWith the new string
	 * @return the new string
	 */
	private static String replaceFirst(String orig, String toReplace, String replaceWith) {
		String ret = null;
		int at = -1;
		if ((at = orig.indexOf(toReplace)) != -1) {
			ret = orig;
			ret =
					ret.substring(0, at)
							+ replaceWith
							+ ret.substring(at + toReplace.length());
		} else {
			ret = orig;
		}
		return ret;
	}

	/**
	 * Wraps a text to the given pixel width using the given font.
	 *
	 * @param text  the text to wrap
	 * @param width to use when wrapping
	 * @param fontSlot FontCache slot to measure with
	 * @return the lines
	 */
	public static String[] wrapText(String text, int width, int fontSlot) {
		// The text must not be empty, since findLineBreak reads the first character. A newline
		// forces a new line.
		Vector lines = new Vector();
		int first = 0;
		int last = text.length();
		String line = null;
		while (true) {
			int i = first;
			int newlineAt = text.indexOf('\n', i);
			while (true) {
				int lineStart = i;
				String lastFitting = line;
				i = findLineBreak(text, i);
				// Cut at an earlier newline
				if (newlineAt > -1 && newlineAt < i) {
					i = newlineAt;
				}
				// lastFitting keeps the last fitting line, used when adding a word overflows.
				line = text.substring(first, i).trim();
				if (FontCache.stringWidth(fontSlot, line) > width) {
					if (lineStart == first) {
						// A single word is too wide: cut it to the longest fitting part
						int k = line.length() - 1;
						while (true) {
							// When not even one character fits, the whole word is kept on its own
							// line.
							if (k <= 0) {
								break;
							}
							String trimmed = line.substring(0, k);
							if (FontCache.stringWidth(fontSlot, trimmed) <= width) {
								i = lineStart + k;
								line = trimmed;
								break;
							}
							k--;
						}
					} else {
						// Take the text without the last word
						i = lineStart;
						line = lastFitting;
					}
				} else if (i == newlineAt) {
					// Skip the newline character
					i++;
				} else if (i < last) {
					// Line still fits, try to add the next word
					continue;
				}
				lines.addElement(line);
				first = i;
				if (i < last) {
					break;
				}
				String[] textLines = new String[lines.size()];
				lines.copyInto(textLines);
				return textLines;
			}
		}
	}

	/**
	 * Finds the next possible line break; wide (CJK) characters can be broken
	 * after each character.
	 *
	 * @param text  the text to search
	 * @param start the position at which to start searching
	 * @return the position after the next word
	 */
	private static int findLineBreak(String text, int start) {
		if (isWideChar(text.charAt(start))) {
			return start + 1;
		}
		int cutAt;
		// Skips a space only at index 0.
		for (; (cutAt = text.indexOf(' ', start)) == 0; start++) {
		}
		int last = cutAt;
		if (last == -1) {
			last = text.length();
		} else {
			last++;
		}
		for (int i = start + 1; i < last; i++) {
			if (isWideChar(text.charAt(i))) {
				return i;
			}
		}
		// Example: "ab cd" from 0 gives 3, just after the space; trim removes it.
		return last;
	}

	/**
	 * Checks if the given character is a CJK or full width character.
	 *
	 * @param c the character to check
	 * @return true if it is such a one
	 */
	private static boolean isWideChar(int c) {
		// Covers the CJK blocks from U+2E80 up to the Hangul syllables, the CJK compatibility
		// ideographs and the halfwidth and fullwidth forms.
		if (
				(c >= 0x2E80 && c < 0xAC00)
						|| (c >= 0xF900 && c < 0xFB00)
						|| (c >= 0xFF00 && c < 0xFFE0)
		) {
			return true;
		}
		return false;
	}

	/**
	 * Allows access to midlet properties.
	 *
	 * @param key the property to fetch its value for
	 * @return the trimmed value, or null if it was not found
	 */
	public static String getAppProperty(String key) {
		String ret;
		if ((ret = Launcher.getAppProperty(midlet, key)) != null) {
			return ret.trim();
		}
		return null;
	}

	public static int randomPercent(int value) {
		return Math.abs(random.nextInt() % 100);
	}

	public static int randomBelow(int value) {
		// value must not be 0; the result is 0 to value - 1.
		return Math.abs(random.nextInt() % value);
	}

	public static int randomRange(int min, int max) {
		// Both bounds are inclusive; >>> 1 keeps the dividend non-negative. Example:
		// randomRange(3, 5) gives 3, 4 or 5.
		return min + ((random.nextInt() >>> 1) % (max + 1 - min));
	}

	public static boolean isHeld(int keyBit) {
		if ((heldKeys & keyBit) != 0) {
			return true;
		}
		return false;
	}

	public static synchronized boolean consumePressed(int keyBit) {
		if ((pressedKeys & keyBit) != 0) {
			// A match clears every pending press, not only the tested bit, so no other key counts
			// in the same frame after one successful check.
			pressedKeys = 0;
			return true;
		}
		return false;
	}

	public static synchronized boolean consumeAnyKey() {
		if (pressedKeys != 0) {
			pressedKeys = 0;
			return true;
		}
		return false;
	}

	public static synchronized void clearKeyState() {
		lastKey = 0;
		pressedKeys = 0;
	}

	public static synchronized void clearAllKeys() {
		lastKey = 0;
		pressedKeys = 0;
		heldKeys = 0;
		pressedLatch = 0;
		releasedLatch = 0;
	}

	public final void keyPressed(int keyCode) {
		try {
			// Start repeat timer
			repeatDelay = initialRepeatDelay;
			repeatDeadline = System.currentTimeMillis() + repeatDelay;
			boolean neutral = false;
			// Codes are up to 5 digits, and the buffer is cleared as soon as no code starts with
			// it.
			keyBuffer.append((char) keyCode);
			// Create a string from this for checking cheat codes
			String s = keyBuffer.toString();
			if (Integer.MAX_VALUE == keyCode) {
				cheatIndex = 0;
			}
			if (Integer.MAX_VALUE == keyCode) {
				cheatIndex = 1;
			}
			for (int i = 0; i < cheatCodes.length; i++) {
				if (s.equals(cheatCodes[i])) {
					cheatIndex = i;
				} else if (cheatCodes[i].startsWith(s)) {
					// Still on the way to this code
					neutral = true;
				}
			}
			// Remove the entered characters if not on the way to a cheat code
			if (!neutral) {
				keyBuffer.delete(0, 8);
			}
			int keyBit = mapKeyCode(keyCode);
			synchronized (AlphaMerger.class) {
				pressedLatch |= keyBit;
				heldKeys |= keyBit;
				pressedKeys |= keyBit;
			}
			lastKey = keyCode;
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void keyReleased(int keyCode) {
		try {
			int keyBit = mapKeyCode(keyCode);
			// Keep the press so a quick release is not lost
			synchronized (AlphaMerger.class) {
				releasedLatch |= keyBit;
				heldKeys &= ~keyBit;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static boolean isRepeating(int key) {
		if ((heldKeys & key) != 0) {
			boolean repeat;
			// While a key is held, this is true first after 400 ms, then every 100 ms; the next
			// keyPressed resets it to 400.
			if (System.currentTimeMillis() > repeatDeadline) {
				// Speed up
				repeatDelay = repeatInterval;
				repeatDeadline = System.currentTimeMillis() + repeatDelay;
				repeat = true;
			} else {
				repeat = false;
			}
			if (repeat) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Repaints the screen immediately.
	 */
	private static void repaintNow() {
		instance.repaint();
		// serviceRepaints returns only after paint has run, which showMessage relies on before
		// restoring the state.
		instance.serviceRepaints();
	}

	/**
	 * Replaces the PLTE chunk of PNG data with another chunk.
	 *
	 * @param png     the PNG data
	 * @param palette the complete replacement chunk
	 * @return the new PNG data
	 */
	public static byte[] replacePalette(byte[] png, byte[] palette) {
		byte[] buffer = null;
		int size = -1;
		// Without a PLTE chunk, 37 is used: the 8-byte signature and the 25-byte IHDR chunk put
		// the next chunk type there.
		int index = 37;
		for (int i = 0; i < png.length - 4; i++) {
			if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69) {
				index = i;
				break;
			}
		}
		// Start of the chunk length field
		index -= 4;
		size =
				((png[index] & 0xff) << 24)
						| ((png[index + 1] & 0xff) << 16)
						| ((png[index + 2] & 0xff) << 8)
						| ((png[index + 3] & 0xff));
		// Length, type and CRC fields
		size += 12;
		// palette must be a whole chunk with length, type, data and CRC; the old chunk takes its
		// data length plus 12.
		buffer = new byte[png.length - size + palette.length];
		System.arraycopy(png, 0, buffer, 0, index);
		System.arraycopy(palette, 0, buffer, index, palette.length);
		System.arraycopy(png, index + size, buffer, index + palette.length, png.length - (index + size));
		return buffer;
	}

	public static void stopRunning() {
		running = false;
	}

	public static boolean consumeCheat(int id) {
		if (cheatIndex == id) {
			cheatIndex = -1;
			return true;
		}
		return false;
	}

	private static void addPlayTime() {
		// Example: paused from 10000 to 13000, startTime moves 3000 ms later, so the pause is not
		// counted. This relies on endTime being set when play stopped.
		NonogramCanvas.startTime += System.currentTimeMillis() - NonogramCanvas.endTime;
	}

	public static int nextParticle() {
		// Advances before returning, so slots are reused in a ring and the oldest effect is
		// overwritten.
		if (++particleIndex == 150) {
			particleIndex = 0;
		}
		return particleIndex;
	}

	/**
	 * Starts a grid of particles covering the screen.
	 */
	public static void spawnParticles() {
		// Needs screenWidth of at least 10, or space is 0 and the loops never advance. Example:
		// 240 by 320 gives 24 px cells and 10 by 14 = 140 effects; larger grids reuse slots.
		int space = GameScreen.screenWidth / 10;
		int densityOff = 0;
		int rowOff = 0;
		for (int y = 0; y < GameScreen.screenHeight; y += space) {
			for (int x = 0; x < GameScreen.screenWidth; x += space) {
				particles[nextParticle()].startAt(
						x + (space >> 1),
						y + (space >> 1),
						(byte) 3,
						space,
						5,
						space + densityOff);
				// The last argument grows by 3 along a row, and each row starts 3 higher.
				densityOff += 3;
			}
			rowOff += 3;
			densityOff = rowOff;
		}
		particlesActive = true;
	}

	private static void updateParticles() {
		particlesActive = false;
		for (int i = 0; i < 150; i++) {
			particles[i].update();
			if (particles[i].state == 1) {
				particlesActive = true;
			}
		}
	}

	public static void openUrl(String url) {
		if (url != null) {
			try {
				handleTextCommand(0, url);
			} catch (Exception e) {
			}
			// Quit the game
			running = false;
		}
	}

	/**
	 * Reports whether the current application is using a touch screen device.
	 *
	 * @return true if it is a touch screen device
	 */
	public static boolean isTouchDevice() {
		return Assets.isTouchDevice();
	}

	public static void startNewPuzzle() {
		slotMode = 2;
		NonogramCanvas.openPuzzleSlot(puzzleSlot);
		NonogramCanvas.clearForEditor();
		NonogramCanvas.redrawPreview(false);
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}

	public final void pointerDragged(int x, int y) {
	}
}
