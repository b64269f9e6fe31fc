package app.crossword;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NonogramCanvas {
    /**
     * Receives menu input through handleInput() while a tutorial message is being paged in state
     * 8.
     */
    private AlphaMerger game;
    /**
     * Is -1 until the first update() call, which only flips it to 0; any other nonzero value makes
     * update() set AlphaMerger.screenState to 40 instead of running the state machine.
     */
    private int startState;
    /**
     * Captured on the first paint() call and reused by every static drawing helper, so the helpers
     * that draw through it depend on paint() having run once.
     */
    private static Graphics gfx;
    private static int canvasWidth;
    private static int canvasHeight;
    /**
     * Area for clues plus board: screen width less one pixel, and screen height less the control
     * bar image and two pixels, both set in state 0 and read by computeClues.
     */
    private static int maxBoardWidth;
    private static int maxBoardHeight;
    /**
     * Set when the result screen is reached, so that the next time the zoom block runs it snaps
     * cellWidth straight back to baseTileSize.
     */
    private static boolean needsReset = false;
    /**
     * Selected cell on the variant screen, 0 to 9, wrapping at both ends; cells 0 to 4 are the top
     * row and 5 to 9 the bottom row.
     */
    private static int variantCursor = 0;
    /**
     * Tutorial step handled by setPhase and by state 8; phase 20 is the mistake message, which
     * returns to returnPhase when dismissed.
     */
    private static int phase = 0;
    private static int returnPhase = 0;
    public static boolean inTutorial = false;
    /**
     * Set by a wrong fill during the tutorial in place of losing a life; the phase 9 and phase 12
     * checks treat it as a failed step and then clear it.
     */
    private static boolean mistakeFlag = false;
    private static boolean helpShown = false;
    /**
     * Column and row indices whose clue strips pulse in drawBoard; null means no highlight, and
     * phase 2 puts the same array in both fields.
     */
    private static byte[] hintColumns;
    private static byte[] hintRows;
    private static byte hintIndex = 0;
    /**
     * Time of the last highlight step in tutorial phase 2, which advances at most once every 250
     * ms.
     */
    private static long lastHintTime = 0L;
    /**
     * Is 0 while playing; after a win it steps 1, 2, 3, 5 and then 4, advanced by updateState once
     * per frame, and paint overlays the finished picture in steps 4 and 5.
     */
    private static int transitionPhase = 0;
    /**
     * Percent passed to blendColor to darken the background toward black during the win: plus 4
     * per frame while the board slides, then fixed at 100.
     */
    private static int fadeLevel = 0;
    /**
     * Height in pixels of the finished picture revealed over the grid in transition step 5,
     * growing by half a cell each frame.
     */
    private static int dropOffset = 0;
    /**
     * Frames left in transition step 3, each one moving boardX one pixel to the left.
     */
    private static int countdown = 0;
    /**
     * Turned on in transition step 2; it hides clue text and the preview image and darkens the
     * clue strips through fadeLevel.
     */
    private static boolean peekMode = false;
    public static boolean levelDone = false;
    public static boolean levelFailed = false;
    public static SpriteSheet[] sideBorders;
    public static SpriteSheet[] topBottomBorders;
    public static SpriteSheet[] cornerBorders;
    public static SpriteSheet[] centerBorders;
    private static SpriteSheet hintSprite;
    private static String titleText = "";
    /**
     * Screen selected in paint and updateState: 0 setup, 2 play, 4 result, 5 failure, 6 opens
     * revealMenu, 7 row and column sweep, 8 tutorial, 11 and 12 picture piece choice, 13 and 14
     * variant choice.
     */
    public static int state = 0;
    /**
     * Current cell size in pixels; cellHeight always changes together with it, and it also indexes
     * tileImages, so it must stay below the array length loadTiles creates.
     */
    public static int cellWidth = 0;
    public static int cellHeight = 0;
    /**
     * Taken from tileSizeTable by levelType: baseTileSize is the normal cell size, and
     * secondaryTileSize limits zooming in and sizes tileImages at twice its value.
     */
    private static int secondaryTileSize = 0;
    private static int baseTileSize = 0;
    /**
     * Two entries per level type, base cell size first and secondary size second, read at index
     * levelType * 2 and levelType * 2 + 1.
     */
    private static int[] tileSizeTable = Assets.tileSizes;
    /**
     * Preview pixels per cell and the cell size the win transition zooms to, each indexed by
     * levelType.
     */
    private static int[] previewSizeTable = Assets.previewSizes;
    private static int[] targetCellSizes = Assets.targetSizes;
    /**
     * Screen position of the grid's top-left corner; row clues sit left of boardX, and column
     * clues, preview and title sit above boardY.
     */
    public static int boardX = 0;
    public static int boardY = 0;
    /**
     * Pixel size of the grid window on screen, recomputed by computeClues from the board limits
     * and boardX and boardY.
     */
    private static int viewWidth = 180;
    private static int viewHeight = 180;
    /**
     * Cells that fit in the window, rounded up and capped at the grid size, so the draw loops also
     * cover a partly visible cell.
     */
    private static int visibleCols;
    private static int visibleRows;
    /**
     * Scroll that centres the cursor cell in the window: half the window size minus half a cell.
     */
    private static int scrollOriginX;
    private static int scrollOriginY;
    /**
     * Largest scroll that still fills the window with grid, never below 0.
     */
    private static int maxScrollX;
    private static int maxScrollY;
    /**
     * Cursor position in grid pixels, moved one cell per key; cursorCol and cursorRow are derived
     * from it by division each frame.
     */
    private static int targetX = 0;
    private static int targetY = 0;
    private static int cursorCol = 0;
    private static int cursorRow = 0;
    /**
     * Grid pixels scrolled past the left and top window edges; eased toward clampScrollX and
     * clampScrollY each frame, then forced to keep the cursor in view.
     */
    public static int scrollX;
    public static int scrollY = 0;
    /**
     * Pixels the scroll eases per frame: a quarter cell when the cursor is well inside the window,
     * half a cell otherwise.
     */
    private static int scrollStep = 2;
    /**
     * Width of the row clue column, which also holds the preview; set by computeClues.
     */
    private static int clueWidth = 0;
    private static int gridCols;
    private static int gridRows;
    /**
     * Clue runs per column and row, zero-terminated; column runs are listed bottom first, row runs
     * left first, and a line with no filled cells holds a lone 0.
     */
    private static int[][] columnClues;
    private static int[][] rowClues;
    /**
     * Lines whose filled cells all match the solution; a solved line draws all its clues in font 5
     * and is skipped by the mark updates.
     */
    private static boolean[] columnSolved;
    private static boolean[] rowSolved;
    /**
     * Per line bit set, in the isBitSet layout, of clues that already look satisfied; drawBoard
     * shows a marked clue in font 5.
     */
    private static byte[] columnMarks;
    private static byte[] rowMarks;
    /**
     * The player's board as grid[col][row]: 0 empty, 1 filled, 2 crossed; a wrong fill is stored
     * as 2, so a 1 always matches the solution outside the editor.
     */
    public static int[][] grid;
    /**
     * The answer as solution[col][row], 1 for cells to fill; in the editor every cell is 1, so any
     * fill counts as correct.
     */
    private static int[][] solution;
    public static long startTime;
    public static long endTime;
    public static boolean updated = false;
    /**
     * Set by loadLevel from levelIndex; a wrong fill costs one, the reveal sweep costs two, and
     * reaching 0 fails the level.
     */
    private static int lives = 0;
    public static long lastTick;
    /**
     * Resource id of the loaded puzzle, kept so reloadLevel can reload it and currentLevelOffset
     * can turn it back into a picture index.
     */
    private static int levelId = 0;
    /**
     * Level type read from levelTable; it picks tile sizes, preview size, sprite sheet split and
     * the resource id base.
     */
    public static int levelType = -1;
    public static int levelIndex = -1;
    /**
     * Starts at -2 so the first loadTiles call always builds tiles; each call records the tile
     * index it built.
     */
    private static int loadedIndex = -2;
    public static int levelVariant = 0;
    public static int[] sizeTable = Assets.sizeTable;
    /**
     * Two entries per level, the level type then the picture number; 36 entries give levels 0 to
     * 17, and level 17 serves the puzzle slots.
     */
    public static int[] levelTable = {2, 0, 1, 0, 1, 1, 0, 0, 3, 0, 0, 1, 0, 2, 0, 3, 3, 1, 0, 4, 0, 5, 0, 6, 3, 2, 0, 7, 0, 8,
            0, 9, 3, 3, 0, 10};
    public static final int[] levelOrder = {0, 2, 1, 10, 11, 6, 4, 9, 3, 5, 7, 8, 13, 12, 15, 16, 14};
    public static final int[] skipIndices = {0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 13, 14, 15};
    /**
     * The four levels whose type in levelTable is 3; the state 12 cheat picks one of them by
     * levelIndex.
     */
    public static final int[] pictureLevels = {4, 8, 12, 16};
    /**
     * Passed to GameScreen.handleCommandArg(3, ...) when a level loads, one entry per level.
     */
    public static int[] levelTunes = {2, 2, 2, 3, 3, 3, 3, 3, 4, 3, 3, 4, 4, 4, 4, 4, 4, 2};
    public static SpriteSheet[] pictureSprites;
    /**
     * The finished picture at board size, made by buildBoard; the win transition and result screen
     * draw it.
     */
    private static Image boardImage;
    private static Graphics boardGraphics;
    private static SpriteSheet panelSprite;
    private static SpriteSheet buttonSprite;
    public static SpriteSheet statusBar;
    public static SpriteSheet[] faceSprites;
    private static SpriteSheet headerSprite;
    /**
     * Filled-cell images indexed by pixel size, so drawBoard can use tileImages[cellWidth]
     * directly at any zoom.
     */
    public static Image[] tileImages;
    /**
     * Selected piece on the three by three picture screen, each 0 to 2.
     */
    private static int pictureCol = 0;
    private static int pictureRow = 0;
    /**
     * Tutorial dialog box, sized in paint state 0 and used as the area of messages built by
     * showMessage.
     */
    private static int dialogY = 0;
    private static int dialogX = 0;
    private static int dialogWidth = 0;
    public static int dialogHeight = 0;
    private static boolean dialogVisible = false;
    private static String[] messageLines;
    /**
     * Index into faceSprites: 2 after a finished tutorial step, falling back to 0 after 2.5 s in
     * drawFace, and 3 during the mistake message.
     */
    private static byte faceState = 0;
    private static long faceTime = 0L;
    /**
     * Pixel gap between column clues and the board, and the right padding of row clues.
     */
    private static int clueGap = 2;
    private static int clueOffset = 1;
    private static int reservedSpacing = 0;
    /**
     * dragMode is 0 when no drag runs, else crossMode or clearMode, chosen from the first cell
     * under the held key.
     */
    private static int crossMode = 2;
    private static int clearMode = 3;
    private static int dragMode = 0;
    /**
     * Counts frames up to 5 after a wrong fill; while it is below 5 the cursor clue strips use
     * crossColor instead of cursorColor.
     */
    private static int flashTimer = 5;
    private static boolean cursorBlink = false;
    /**
     * Set by a wrong fill; it blocks further fills and cursor moves until the fill key mask is no
     * longer held.
     */
    private static boolean inputLocked = false;
    /**
     * Pixels added to cellWidth and cellHeight each frame while cellWidth differs from
     * targetCellSize.
     */
    private static int zoomStep = 1;
    private static int targetCellSize = NonogramCanvas.cellWidth;
    private static int zoomReserve = 0;
    /**
     * Last cell that started a cross particle, so holding the drag on one cell starts only one
     * particle.
     */
    private static int lastMarkCol = -1;
    private static int lastMarkRow = -1;
    private static int titleHeight = 0;
    private static int textMargin = 0;
    private static String timeText;
    private static Image boardPreview;
    private static Graphics previewGraphics;
    /**
     * Pixels per cell in the preview image, from previewSizeTable by levelType.
     */
    private static int previewCellSize;
    /**
     * Ten scaled thumbnails for the variant screen, built by buildVariantImages.
     */
    private static Image[] variantImages;
    /**
     * Triangle wave from about 0 to 100 used as the blendColor amount for pulsing highlights;
     * stepPulse moves it.
     */
    private static int pulseValue = 0;
    private static int pulseDirection = 1;
    /**
     * Running totals for finished, failed and loaded levels; wins and failures of level type 2 are
     * not counted.
     */
    public static int loadCount = 0;
    public static int solvedCount = 0;
    private static int failCount = 0;
    public static int totalMistakes = 0;
    private static int levelMistakes = 0;
    public static long totalElapsed = 0L;
    private static long elapsedMillis;
    private static boolean allLevelsComplete;
    /**
     * Per level, bit set of solved variants in the isBitSet layout; entry 17 instead marks which
     * puzzle slots have been stored.
     */
    public static short[] variantFlags = new short[NonogramCanvas.levelTable.length / 2];
    /**
     * Best time in ms and the lives left at that time, indexed levelIndex * 10 + variant; a time
     * of 0 means no record yet.
     */
    public static int[] bestTimes = new int[NonogramCanvas.levelTable.length / 2 * 10];
    public static int[] bestLives = new int[NonogramCanvas.levelTable.length / 2 * 10];
    /**
     * Stage of the state 7 sweep: 1 both cursors spin, 2 the row cursor slows to a stop, 3 the
     * column cursor slows to a stop, 0 when no sweep runs.
     */
    public static int reviewState = 0;
    /**
     * While set, a new sweep trigger is ignored and the stopping cursor slows down; sweepFrames
     * counts frames since the last move and sweepDelay is the current gap.
     */
    private static boolean sweepStopping = false;
    private static int sweepFrames = 0;
    private static int sweepDelay = 0;
    private static int sweepDelayStep = 0;
    /**
     * Row of palettes used for every board color; set per level from levelPalette and by the
     * tutorial.
     */
    public static int paletteIndex = 0;
    private static int unusedColor = 0;
    private static int gridLineColor = 13092807;
    private static int cursorColor = 16776960;
    private static int reservedShade = 0;
    public static int crossColor = 16711680;
    /**
     * Positions inside a palette row: background, alternate clue strip, preview background,
     * preview fill and board area.
     */
    private static int baseColorIndex = 0;
    private static int altRowIndex = 1;
    private static int previewBackIndex = 3;
    private static int previewFillIndex = 4;
    public static int boardColorIndex = 8;
    /**
     * Nine colors per palette, addressed by the index fields declared just above.
     */
    public static int[][] palettes = {{13410711, 16777215, 9850463, 9850463, 16776960, 9850463, 8861529, 16776960, 16777215},
            {12910502, 16777215, 5555355, 5555355, 2577415, 5555355, 2792596, 2577415, 16777215},
            {16757983, 16777215, 14510765, 15749761, 7671652, 16740800, 15749761, 7671652, 16777215},
            {12058619, 16777215, 218826, 5495534, 218826, 5495534, 689873, 218826, 16777215},
            {15719167, 16777215, 12288486, 12288486, 7222894, 12288486, 9854145, 7222894, 16777215},
            {15197890, 16777215, 8815969, 12159832, 7356745, 12171412, 8815969, 7356745, 16777215},
            {14804629, 16777215, 8101698, 12174948, 23387, 12174948, 8101698, 23387, 16777215},
            {11727359, 16777215, 161986, 11727359, 16729495, 8901631, 7059711, 16729495, 16777215},
            {14079702, 16777215, 4342338, 11382189, 0, 11382189, 7566195, 8421504, 16777215}};
    private static int zeroSlot = 0;
    private static int oneSlot = 1;
    private static int twoSlot = 2;
    private static int threeSlot = 3;
    private static int fourSlot = 4;
    private static int fiveSlot = 5;
    private static int sixSlot = 6;
    private static int sevenSlot = 7;
    private static int eightSlot = 8;
    /**
     * Palette row per level, 18 entries; the Slot fields hold the plain numbers 0 to 8.
     */
    private static int[] levelPalette = {NonogramCanvas.sevenSlot, NonogramCanvas.sixSlot, NonogramCanvas.sixSlot,
            NonogramCanvas.fourSlot, NonogramCanvas.fourSlot, NonogramCanvas.twoSlot, NonogramCanvas.zeroSlot, NonogramCanvas.twoSlot,
            NonogramCanvas.oneSlot, NonogramCanvas.oneSlot, NonogramCanvas.fiveSlot, NonogramCanvas.zeroSlot, NonogramCanvas.threeSlot,
            NonogramCanvas.threeSlot, NonogramCanvas.eightSlot, NonogramCanvas.eightSlot, NonogramCanvas.fiveSlot,
            NonogramCanvas.fiveSlot};
    /**
     * Filled-cell sprite resource per level; loadTiles also reads the four ids just below each
     * entry.
     */
    private static int[] tileResourceIds = {65571, 65561, 65561, 65576, 65556, 65566, 65581, 65566, 65576, 65556, 65551, 65581,
            65546, 65546, 65541, 65541, 65551, 65551};
    /**
     * Background behind each level's picture, used for the result panel, scaled pictures and
     * thumbnails.
     */
    public static int[] backgroundColors = {10395294, 8176212, 16553591, 8476346, 16777113, 3581415, 4508791, 16777215, 16777113,
            7570856, 5941325, 4437996, 16777113, 1597622, 7570856, 12809727, 16777113, 16777113};
    /**
     * Per row bit mask, in the isBitSet layout, of a puzzle slot's filled cells; written by
     * storeRows and read by loadLevel.
     */
    public static short[] savedRows;
    /**
     * True while a saved game is pending; paint state 0 then goes straight to play instead of the
     * reveal menu and clears it.
     */
    public static boolean savedFlag = false;
    public static long savedElapsed = 0L;
    public static int savedLives = 0;
    /**
     * Saved board rows in the isBitSet layout, one mask for filled and one for crossed cells.
     */
    public static short[] savedFilled;
    public static short[] savedCrossed;
    public static int savedLevelIndex = 0;
    public static int savedVariant = 0;
    /**
     * Set by restoreState around a slot reload so loadLevel takes the slot path and builds the
     * solution from savedRows.
     */
    private static boolean loadingSaved = false;

    /**
     * Runs the state 0 setup once through updateState, so sizes and header sprites exist before
     * the first paint; startState -1 then makes the first update() do nothing.
     */
    public NonogramCanvas(AlphaMerger game) {
        this.game = game;
        updateState();
        AlphaMerger.clearKeyState();
        startState = -1;
        Assets.init();
    }

    /**
     * Draws the current state; states 0 and 6 also change state or menus here, so paint must run
     * each frame for the flow to advance.
     */
    public final void paint(Graphics g) {
        if (gfx == null) {
            gfx = g;
        }
        switch (state) {
            case 0:
                // This level id starts the tutorial: a dialog five pixels from each side, six font
                // 3 lines tall and ending one line above the bottom, then state 8 and setPhase(0),
                // which sets inTutorial.
                if (levelId == 65787) {
                    int lineHeight = FontCache.heights[3];
                    dialogX = 5;
                    dialogWidth = canvasWidth - (dialogX << 1);
                    dialogHeight = 6 * lineHeight;
                    dialogY = canvasHeight - dialogHeight - lineHeight;
                    state = 8;
                    setPhase(0);
                    return;
                }
                clearHints();
                // Without a pending saved game the level opens in state 6, the reveal menu; a
                // saved game or the editor goes straight to play and uses up savedFlag.
                if (!savedFlag && AlphaMerger.slotMode != 2) {
                    state = 6;
                    return;
                }
                state = 2;
                savedFlag = false;
                return;
            case 2:
                drawBoard();
                if (levelDone) {
                    // In transition steps 4 and 5 the finished picture covers the grid, clipped to
                    // dropOffset pixels from the top, so it appears to slide down over the board.
                    switch (transitionPhase) {
                        case 4:
                            gfx.setClip(boardX, boardY, cellWidth * gridCols, dropOffset);
                            gfx.drawImage(boardImage, boardX + 1, boardY, 20);
                            break;
                        case 5:
                            gfx.setClip(boardX, boardY, cellWidth * gridCols, dropOffset);
                            gfx.drawImage(boardImage, boardX + 1, boardY, 20);
                            break;
                        default:
                            break;
                    }
                    resetClip();
                    // The control strip at the bottom is repainted with the darkened background,
                    // so the control icon disappears during the win.
                    gfx.setColor(blendColor(palettes[paletteIndex][baseColorIndex], 0, fadeLevel));
                    gfx.fillRect(0, canvasHeight - AlphaMerger.controlImages[0].height, canvasWidth, AlphaMerger.controlImages[0].height + 1);
                    return;
                }
                break;
            case 4: {
                AlphaMerger.drawTitle(gfx);
                drawHeaderText();
                // The picture sits at twice one seventh of the height, for example 58 px on a 208
                // px screen, inside a panel half again as wide as the image plus 10 px.
                int top = canvasHeight / 7 << 1;
                int panelWidth = boardImage.getWidth() + 10 + (boardImage.getWidth() >> 1);
                int panelHeight = boardImage.getHeight() + 10;
                drawPanel(gfx, canvasWidth - panelWidth >> 1, top - 5, panelWidth, panelHeight, backgroundColors[levelIndex]);
                resetClip();
                gfx.drawImage(boardImage, canvasWidth - boardImage.getWidth() >> 1, top, 20);
                drawMessages();
                return;
            }
            case 5:
                drawBoard();
                drawMessages();
                return;
            case 6:
                drawBoard();
                // Entering state 6 opens revealMenu with item 1 selected and resets every sweep
                // counter, so each sweep starts from rest.
                AlphaMerger.setMenu(AlphaMerger.revealMenu);
                AlphaMerger.currentMenu.selectedIndex = 1;
                reviewState = 0;
                sweepStopping = false;
                sweepFrames = 0;
                sweepDelay = 0;
                sweepDelayStep = 0;
                return;
            case 7:
                drawBoard();
                return;
            case 8:
                drawBoard();
                // Tutorial message: a white box with a black border, the face above it, the
                // message menu text and control icon 5.
                if (dialogVisible) {
                    resetClip();
                    gfx.setColor(16777215);
                    gfx.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
                    gfx.setColor(0);
                    gfx.drawRect(dialogX, dialogY, dialogWidth, dialogHeight);
                    drawFace(gfx, 0, dialogY);
                    AlphaMerger.drawMenu(gfx);
                    int iconX = canvasWidth - AlphaMerger.controlImages[0].width - 1;
                    int iconY = canvasHeight - AlphaMerger.controlImages[0].height;
                    AlphaMerger.controlImages[5].drawRegion(gfx, AlphaMerger.leftHanded ? iconX : 1, iconY);
                    return;
                }
                break;
            // Picture screen: a three by three panel of pieces, each shown when its bit is set in
            // variantFlags for this level and outlined in grey otherwise.
            case 12: {
                resetClip();
                AlphaMerger.drawTitle(gfx);
                drawHeader();
                FontCache.drawText(0, gfx, titleText, canvasWidth >> 1, 0, 17);
                short pieceWidth = pictureSprites[0].width;
                short pieceHeight = pictureSprites[0].height;
                int areaWidth = pieceWidth * 3;
                int areaHeight = pieceHeight * 3;
                int areaX = canvasWidth - areaWidth >> 1;
                int areaY = canvasHeight - areaHeight >> 1;
                drawPanel(gfx, areaX, areaY, areaWidth, areaHeight, 0);
                int piece = 0;
                gfx.setColor(8421504);
                for (int offsetY = 0; offsetY < areaWidth; offsetY += pieceHeight) {
                    for (int offsetX = 0; offsetX < areaHeight; offsetX += pieceWidth) {
                        if (isBitSet(variantFlags[levelIndex], piece)) {
                            pictureSprites[piece].drawRegion(gfx, areaX + offsetX, areaY + offsetY);
                        } else {
                            resetClip();
                            gfx.drawRect(areaX + offsetX, areaY + offsetY, pieceWidth, pieceHeight);
                        }
                        piece++;
                    }
                }
                resetClip();
                // The selected piece gets a double frame whose color pulses between the two given
                // colors as stepPulse(5) moves pulseValue.
                gfx.setColor(blendColor(16776960, 16744448, pulseValue));
                gfx.drawRect(areaX + pictureCol * pieceWidth, areaY + pictureRow * pieceHeight, pieceWidth, pieceHeight);
                gfx.drawRect(areaX + pictureCol * pieceWidth - 1, areaY + pictureRow * pieceHeight - 1, pieceWidth + 2,
                        pieceHeight + 2);
                break;
            }
            case 14:
                drawVariants();
                return;
            default:
                break;
        }
    }

    /**
     * Does nothing on the first call, runs updateState on later calls, and hands over to
     * screenState 40 whenever startState is any other nonzero value.
     */
    public final void update() {
        if (startState != 0) {
            if (startState == -1) {
                startState = 0;
                return;
            }
            AlphaMerger.screenState = 40;
            return;
        }
        updateState();
    }

    /**
     * After the switch, the board part runs in this order: fills and cursor keys, zoom, the solve
     * code, the win transition, cursor and scroll update, particles, then failure handling, each
     * later step reading what earlier ones set in the same frame.
     */
    private void updateState() {
        // Only states 2 and 8 continue to the board logic below the switch.
        stateSwitch: switch (state) {
            // Screen sizes are refreshed on every pass, while sprites load only when still null,
            // so returning to state 0 on each level load stays cheap.
            case 0:
                canvasWidth = GameScreen.screenWidth;
                canvasHeight = GameScreen.screenHeight;
                maxBoardWidth = GameScreen.screenWidth - 1;
                maxBoardHeight = GameScreen.screenHeight - AlphaMerger.controlImages[0].height - 2;
                if (headerSprite == null) {
                    headerSprite = new SpriteSheet(Assets.loadBytes(65600));
                }
                if (panelSprite == null) {
                    panelSprite = new SpriteSheet(Assets.loadBytes(65587));
                }
                if (buttonSprite == null) {
                    buttonSprite = new SpriteSheet(Assets.loadBytes(65588));
                }
                textMargin = 1;
                titleHeight = headerSprite.height;
                AlphaMerger.loadRecord(3);
                return;
            case 2:
                break;
            case 4:
                // Key 16 or 64 leaves the result screen for the level list; both branches open it
                // the same way, and on touch devices a cue also plays once variantFlags[0] reaches
                // 2046 and variantFlags[2] reaches 62.
                if (AlphaMerger.consumePressed(16) || AlphaMerger.consumePressed(64)) {
                    levelDone = false;
                    levelFailed = false;
                    if (levelType == 3) {
                        AlphaMerger.screenState = 15;
                        Assets.showLevels();
                    } else {
                        AlphaMerger.screenState = 15;
                        Assets.showLevels();
                        if (AlphaMerger.isTouchDevice() && variantFlags[0] >= 2046 && variantFlags[2] >= 62) {
                            Assets.cueId = 0;
                            Assets.playCue(4);
                        }
                    }
                }
                AlphaMerger.clearAllKeys();
                return;
            case 5:
                if (AlphaMerger.consumePressed(16) || AlphaMerger.consumePressed(64)) {
                    AlphaMerger.screenState = 15;
                    Assets.showLevels();
                    levelFailed = false;
                }
                AlphaMerger.clearAllKeys();
                return;
            case 6:
                return;
            case 7:
                // Key 16 or three seconds without a trigger raises reviewState by one and restarts
                // the slowdown counters; no new trigger is accepted while sweepStopping is set.
                if (AlphaMerger.consumePressed(16) && !sweepStopping
                        || System.currentTimeMillis() - lastTick > 3000L && !sweepStopping) {
                    lastTick = System.currentTimeMillis();
                    sweepFrames = 0;
                    sweepDelay = 0;
                    sweepDelayStep = 1;
                    reviewState++;
                    sweepStopping = true;
                }
                // Stage 1 moves both cursors one line per frame, skipping lines whose first clue
                // is 0.
                if (reviewState == 1) {
                    advanceCursorCol();
                    advanceCursorRow();
                }
                if (reviewState == 2) {
                    advanceCursorCol();
                    // The row cursor moves only every sweepDelay frames, and the delay
                    // grows by sweepDelayStep, so the sweep slows down and stops past 6.
                    if (sweepStopping && ++sweepFrames > sweepDelay) {
                        advanceCursorRow();
                        sweepFrames = 0;
                        // Starting from a delay of 0 and a step of 1, moves come after gaps of 1,
                        // 2, up to 7 frames, seven moves in all before the delay passes 6.
                        if ((sweepDelay += sweepDelayStep) > 6) {
                            sweepStopping = false;
                            sweepDelayStep = 0;
                        }
                    }
                }
                // When the column cursor stops, its column and the stopped row are revealed: each
                // cell becomes 1 where the solution is filled and 2 elsewhere, both lines count as
                // solved, two lives are taken and the clock restarts; the loop uses gridCols for
                // both lines, as loadLevel builds square grids.
                if (reviewState == 3 && sweepStopping && ++sweepFrames > sweepDelay) {
                    advanceCursorCol();
                    sweepFrames = 0;
                    if ((sweepDelay += sweepDelayStep) > 6) {
                        sweepStopping = false;
                        sweepDelayStep = 0;
                        reviewState = 0;
                        targetX = cursorCol * cellWidth;
                        targetY = cursorRow * cellHeight;
                        rowSolved[cursorRow] = true;
                        columnSolved[cursorCol] = true;
                        for (int n = 0; n < gridCols; n++) {
                            grid[cursorCol][n] = solution[cursorCol][n] == 1 ? 1 : 2;
                            grid[n][cursorRow] = solution[n][cursorRow] == 1 ? 1 : 2;
                        }
                        lives -= 2;
                        startTime = System.currentTimeMillis();
                        updateClues();
                        redrawPreview(false);
                        state = 2;
                        if (!inTutorial && isSolved() && AlphaMerger.slotMode != 2) {
                            transitionPhase = 1;
                            levelDone = true;
                            return;
                        }
                        return;
                    }
                }
                return;
            // The tutorial runs on the real board: the phase checks index cells 0 to 4, so they
            // expect at least a five by five grid, and after this switch the board code still
            // runs, with dialogVisible blocking edits during message phases.
            case 8:
                if (AlphaMerger.currentMenu != AlphaMerger.messageMenu) {
                    AlphaMerger.setMenu(AlphaMerger.messageMenu);
                }
                switch (phase) {
                    case 2:
                        // Every 250 ms one index lights both its row and column clue, since both
                        // fields share one array, stepping from 0 to gridCols - 1 and wrapping.
                        if (System.currentTimeMillis() - lastHintTime > 250L) {
                            lastHintTime = System.currentTimeMillis();
                            byte[] highlighted = {hintIndex};
                            if (++hintIndex >= gridCols) {
                                hintIndex = 0;
                            }
                            hintColumns = highlighted;
                            hintRows = highlighted;
                        }
                        break;
                    case 4:
                        // Goal: complete column 2. A move is kept while columns 0, 1, 3 and 4 stay
                        // empty and column 2 holds no cross; anything else clears the cell under
                        // the cursor and shows the mistake message, which returns to the phase 3
                        // instructions.
                        if (columnSolved[2]) {
                            faceTime = System.currentTimeMillis();
                            faceState = 2;
                            setPhase(5);
                            AlphaMerger.clearAllKeys();
                        }
                        if (grid[0][0] == 0 && grid[0][1] == 0 && grid[0][2] == 0 && grid[0][3] == 0 && grid[0][4] == 0
                                && grid[1][0] == 0 && grid[1][1] == 0 && grid[1][2] == 0 && grid[1][3] == 0
                                && grid[1][4] == 0 && grid[3][0] == 0 && grid[3][1] == 0 && grid[3][2] == 0
                                && grid[3][3] == 0 && grid[3][4] == 0 && grid[4][0] == 0 && grid[4][1] == 0
                                && grid[4][2] == 0 && grid[4][3] == 0 && grid[4][4] == 0 && grid[2][0] != 2
                                && grid[2][1] != 2 && grid[2][2] != 2 && grid[2][3] != 2 && grid[2][4] != 2) {
                            break stateSwitch;
                        }
                        setCell(cursorCol, cursorRow, 0);
                        redrawPreview(false);
                        returnPhase = 3;
                        setPhase(20);
                        AlphaMerger.clearAllKeys();
                        break stateSwitch;
                    case 6:
                        // Goal: complete row 2. Columns 0, 1, 3 and 4 must stay empty outside row
                        // 2 and row 2 must hold no cross; a breach clears the cursor cell and
                        // returns to phase 5.
                        if (rowSolved[2]) {
                            faceTime = System.currentTimeMillis();
                            faceState = 2;
                            setPhase(7);
                            AlphaMerger.clearAllKeys();
                        }
                        if (grid[0][0] == 0 && grid[0][1] == 0 && grid[0][3] == 0 && grid[0][4] == 0 && grid[1][0] == 0
                                && grid[1][1] == 0 && grid[1][3] == 0 && grid[1][4] == 0 && grid[3][0] == 0
                                && grid[3][1] == 0 && grid[3][3] == 0 && grid[3][4] == 0 && grid[4][0] == 0
                                && grid[4][1] == 0 && grid[4][3] == 0 && grid[4][4] == 0 && grid[0][2] != 2
                                && grid[1][2] != 2 && grid[3][2] != 2 && grid[4][2] != 2) {
                            break stateSwitch;
                        }
                        setCell(cursorCol, cursorRow, 0);
                        returnPhase = 5;
                        setPhase(20);
                        AlphaMerger.clearAllKeys();
                        break stateSwitch;
                    case 9:
                        // Goal: cross the twelve listed cells, given as grid[col][row]. Touching
                        // (1,1), (1,4), (3,1) or (3,4), or a wrong fill through mistakeFlag,
                        // counts as a mistake and returns to phase 8.
                        if (grid[0][0] == 2 && grid[1][0] == 2 && grid[3][0] == 2 && grid[4][0] == 2 && grid[0][1] == 2
                                && grid[4][1] == 2 && grid[0][3] == 2 && grid[1][3] == 2 && grid[3][3] == 2
                                && grid[4][3] == 2 && grid[0][4] == 2 && grid[4][4] == 2) {
                            faceTime = System.currentTimeMillis();
                            faceState = 2;
                            setPhase(10);
                            AlphaMerger.clearAllKeys();
                        }
                        if (grid[1][1] == 0 && grid[1][4] == 0 && grid[3][1] == 0 && grid[3][4] == 0 && !mistakeFlag) {
                            break stateSwitch;
                        }
                        setCell(cursorCol, cursorRow, 0);
                        returnPhase = 8;
                        setPhase(20);
                        AlphaMerger.clearAllKeys();
                        redrawPreview(false);
                        mistakeFlag = false;
                        break stateSwitch;
                    case 12:
                        // Goal: fill the six listed cells; crossing any of them, or a wrong fill,
                        // returns to phase 11.
                        if (grid[1][1] == 1 && grid[1][2] == 1 && grid[1][4] == 1 && grid[3][1] == 1 && grid[3][2] == 1
                                && grid[3][4] == 1) {
                            faceTime = System.currentTimeMillis();
                            faceState = 2;
                            setPhase(13);
                            AlphaMerger.clearAllKeys();
                        }
                        if (grid[1][1] != 2 && grid[1][2] != 2 && grid[1][4] != 2 && grid[3][1] != 2 && grid[3][2] != 2
                                && grid[3][4] != 2 && !mistakeFlag) {
                            break stateSwitch;
                        }
                        setCell(cursorCol, cursorRow, 0);
                        returnPhase = 11;
                        setPhase(20);
                        AlphaMerger.clearAllKeys();
                        redrawPreview(false);
                        mistakeFlag = false;
                        break stateSwitch;
                    case 20:
                        // The mistake message waits for key 16 or 64, then resets the face and
                        // goes back to the step that caused it.
                        if (!AlphaMerger.consumePressed(16) && !AlphaMerger.consumePressed(64)) {
                            break stateSwitch;
                        }
                        faceState = 0;
                        setPhase(returnPhase);
                        AlphaMerger.clearAllKeys();
                        break stateSwitch;
                    default:
                        break;
                }
                // In message phases, once currentMenu.itemCount() minus selectedIndex is 5 or
                // less, key 16 or 64 moves to the next phase; before that, keys go to
                // game.handleInput().
                if (AlphaMerger.currentMenu.itemCount() - AlphaMerger.currentMenu.selectedIndex <= 5) {
                    if (!AlphaMerger.consumePressed(16) && !AlphaMerger.consumePressed(64)) {
                        break;
                    }
                    setPhase(++phase);
                    AlphaMerger.clearAllKeys();
                    break;
                }
                game.handleInput();
                break;
            case 11:
                // Entering the picture screen: clear hintSprite, put the selection on the middle
                // piece, take the level's title from texts[15 + levelIndex] and load its picture
                // pieces.
                hintSprite = null;
                pictureCol = 1;
                pictureRow = 1;
                levelFailed = false;
                titleText = AlphaMerger.texts[15 + levelIndex];
                loadPictureSprites();
                state = 12;
                return;
            case 12:
                if (pictureSprites == null) {
                    loadPictureSprites();
                }
                stepPulse(5);
                // Keys 4 and 8 change the column and keys 1 and 2 the row, each wrapping within 0
                // to 2; key 16 opens piece row * 3 + col as the variant, so row 2 column 0 opens
                // variant 6.
                if (AlphaMerger.consumePressed(4) && --pictureCol < 0) {
                    pictureCol = 2;
                }
                if (AlphaMerger.consumePressed(8) && ++pictureCol > 2) {
                    pictureCol = 0;
                }
                if (AlphaMerger.consumePressed(1) && --pictureRow < 0) {
                    pictureRow = 2;
                }
                if (AlphaMerger.consumePressed(2) && ++pictureRow > 2) {
                    pictureRow = 0;
                }
                if (AlphaMerger.consumePressed(16)) {
                    int piece = pictureRow * 3 + pictureCol;
                    selectLevel(levelIndex, piece);
                }
                // Cheat 1 sets the flags that isBitSet reads as variants 1 to 8 on one of
                // pictureLevels, chosen by levelIndex 4, 8, 12 or 16 and the first of them for any
                // other level, then saves.
                if (AlphaMerger.consumeCheat(1)) {
                    int bonus = 0;
                    if (levelIndex == 4) {
                        bonus = 0;
                    }
                    if (levelIndex == 8) {
                        bonus = 1;
                    }
                    if (levelIndex == 12) {
                        bonus = 2;
                    }
                    if (levelIndex == 16) {
                        bonus = 3;
                    }
                    for (int bit = 1; bit < 9; bit++) {
                        variantFlags[pictureLevels[bonus]] |= 2 << bit;
                    }
                    Assets.playSound();
                    AlphaMerger.saveRecord(3);
                }
                return;
            case 13:
                // Entering the variant screen: the cursor starts on the last played variant, and
                // the thumbnails start at piece picture * 10 of the sheet, matching
                // currentLevelOffset.
                if (hintSprite == null) {
                    hintSprite = new SpriteSheet(Assets.loadBytes(-1));
                }
                variantCursor = levelVariant;
                loadLevelSprites(levelIndex);
                buildVariantImages(levelTable[(levelIndex << 1) + 1] * 10, 0);
                titleText = AlphaMerger.texts[15 + levelIndex];
                state = 14;
                AlphaMerger.clearMessage();
                return;
            case 14:
                // Any key closes the overlay first; keys 4 and 8 move the cursor, and 16 or 64
                // opens the selected variant.
                if (AlphaMerger.overlayOpen && AlphaMerger.consumeAnyKey()) {
                    AlphaMerger.overlayOpen = false;
                }
                if (AlphaMerger.consumePressed(4)) {
                    variantCursor--;
                }
                if (AlphaMerger.consumePressed(8)) {
                    variantCursor++;
                }
                if (variantCursor < 0) {
                    variantCursor = 9;
                }
                if (variantCursor > 9) {
                    variantCursor = 0;
                }
                // Cheat 1 marks all ten variants solved with a best time of 3,600,000 ms (one
                // hour) and the current lives, when a level type is set.
                if (AlphaMerger.consumeCheat(1)) {
                    if (levelType >= 0) {
                        for (int variant = 0; variant < 10; variant++) {
                            variantFlags[levelIndex] |= 2 << variant;
                            bestTimes[levelIndex * 10 + variant] = 3600000;
                            bestLives[levelIndex * 10 + variant] = lives;
                        }
                    }
                    AlphaMerger.saveRecord(3);
                }
                if (!AlphaMerger.consumePressed(16) && !AlphaMerger.consumePressed(64)) {
                    return;
                }
                // On touch devices, variants above 4 of level 2 cannot be opened; the request only
                // sets overlayOpen.
                if (AlphaMerger.isTouchDevice() && levelIndex == 2 && variantCursor > 4) {
                    AlphaMerger.overlayOpen = true;
                    return;
                }
                selectLevel(levelIndex, variantCursor);
                return;
            default:
                return;
        }
        resetClip();
        // Cells and cursor change only with no dialog shown, no win or failure, and no transition
        // running.
        if (!dialogVisible && !levelDone && !levelFailed && transitionPhase == 0) {
            // One cell per key press; cellHeight always equals cellWidth, so the same step serves
            // both axes.
            int step = cellWidth;
            // A fill on an empty cell: a correct cell is filled, a wrong one is crossed and costs
            // a life unless inTutorial is set, where it only sets mistakeFlag for the tutorial
            // checks.
            if (!inputLocked && AlphaMerger.isHeld(16448)) {
                AlphaMerger.pictureChanged = true;
                if (getCell(cursorCol, cursorRow) == 0) {
                    if (solution[cursorCol][cursorRow] == 1) {
                        setCell(cursorCol, cursorRow, 1);
                        if (isLineComplete(cursorCol, true)) {
                            columnSolved[cursorCol] = true;
                        }
                        if (isLineComplete(cursorRow, false)) {
                            rowSolved[cursorRow] = true;
                        }
                        redrawPreview(false);
                        if (!inTutorial && isSolved() && AlphaMerger.slotMode != 2) {
                            transitionPhase = 1;
                            levelDone = true;
                        }
                        AlphaMerger.particles[AlphaMerger.nextParticle()].start(cursorCol, cursorRow, (byte) 1, 10, 2);
                    } else {
                        AlphaMerger.particles[AlphaMerger.nextParticle()].start(cursorCol, cursorRow, (byte) 0, cellWidth,
                                cellWidth / 5);
                        setCell(cursorCol, cursorRow, 2);
                        inputLocked = true;
                        flashTimer = 0;
                        if (inTutorial) {
                            mistakeFlag = true;
                        } else {
                            levelMistakes++;
                            // Lives never go below 0, and the failure screen is set up at the end
                            // of this method in the same frame.
                            if (--lives < 1) {
                                lives = 0;
                                levelFailed = true;
                            }
                        }
                    }
                    // Only the cursor's row and column can change from one edit, so only their
                    // marks are recomputed.
                    updateClues();
                }
            }
            // A wrong fill sets flashTimer to 0, so the cursor strips show crossColor for the next
            // five frames.
            if (flashTimer < 5) {
                flashTimer++;
                cursorBlink = true;
            } else {
                cursorBlink = false;
            }
            if (inputLocked && !AlphaMerger.isHeld(16448)) {
                inputLocked = false;
            }
            if (AlphaMerger.isHeld(16)) {
                if (AlphaMerger.slotMode != 2) {
                    // The first frame of a hold only picks the mode: an empty cell starts
                    // crossing, a crossed cell starts clearing, a filled cell picks nothing; later
                    // frames apply the mode to every non-filled cell the cursor reaches, so a drag
                    // never changes a filled cell.
                    if (dragMode == 0) {
                        if (getCell(cursorCol, cursorRow) == 0) {
                            dragMode = crossMode;
                        }
                        if (getCell(cursorCol, cursorRow) == 2) {
                            dragMode = clearMode;
                        }
                    } else if (getCell(cursorCol, cursorRow) != 1) {
                        if (dragMode == crossMode) {
                            setCell(cursorCol, cursorRow, 2);
                            if (cursorCol != lastMarkCol || cursorRow != lastMarkRow) {
                                AlphaMerger.particles[AlphaMerger.nextParticle()].start(cursorCol, cursorRow, (byte) 2, 10, 2);
                                lastMarkCol = cursorCol;
                                lastMarkRow = cursorRow;
                            }
                        }
                        if (dragMode == clearMode) {
                            setCell(cursorCol, cursorRow, 0);
                        }
                        updateClues();
                    }
                } else {
                    // In the editor (slotMode 2) the key erases the cell under the cursor and
                    // refreshes the preview.
                    AlphaMerger.pictureChanged = true;
                    setCell(cursorCol, cursorRow, 0);
                    redrawPreview(false);
                }
            }
            if (!AlphaMerger.isHeld(16)) {
                dragMode = 0;
            }
            // Keys 4, 8, 1 and 2 move left, right, up and down, and 256, 512, 1024 and 2048 move
            // up-left, up-right, down-left and down-right. Only the first key found acts, and each
            // axis stops at the grid edge on its own, so a diagonal at an edge slides along it.
            if (!inputLocked) {
                if (!AlphaMerger.consumePressed(4) && !AlphaMerger.isRepeating(4)) {
                    if (!AlphaMerger.consumePressed(8) && !AlphaMerger.isRepeating(8)) {
                        if (!AlphaMerger.consumePressed(1) && !AlphaMerger.isRepeating(1)) {
                            if (!AlphaMerger.consumePressed(2) && !AlphaMerger.isRepeating(2)) {
                                if (!AlphaMerger.consumePressed(256) && !AlphaMerger.isRepeating(256)) {
                                    if (!AlphaMerger.consumePressed(512) && !AlphaMerger.isRepeating(512)) {
                                        if (!AlphaMerger.consumePressed(1024) && !AlphaMerger.isRepeating(1024)) {
                                            if (AlphaMerger.consumePressed(2048) || AlphaMerger.isRepeating(2048)) {
                                                if (targetX < (gridCols - 1) * cellWidth) {
                                                    targetX += step;
                                                }
                                                if (targetY < (gridRows - 1) * cellHeight) {
                                                    targetY += step;
                                                }
                                            }
                                        } else {
                                            if (targetX > 0) {
                                                targetX -= step;
                                            }
                                            if (targetY < (gridRows - 1) * cellHeight) {
                                                targetY += step;
                                            }
                                        }
                                    } else {
                                        if (targetX < (gridCols - 1) * cellWidth) {
                                            targetX += step;
                                        }
                                        if (targetY > 0) {
                                            targetY -= step;
                                        }
                                    }
                                } else {
                                    if (targetX > 0) {
                                        targetX -= step;
                                    }
                                    if (targetY > 0) {
                                        targetY -= step;
                                    }
                                }
                            } else if (targetY < (gridRows - 1) * cellHeight) {
                                targetY += step;
                            }
                        } else if (targetY > 0) {
                            targetY -= step;
                        }
                    } else if (targetX < (gridCols - 1) * cellWidth) {
                        targetX += step;
                    }
                } else if (targetX > 0) {
                    targetX -= step;
                }
            }
        }
        updated = true;
        // While a zoom runs, each frame changes the cell size by zoomStep, rebuilds the layout and
        // re-derives the cursor pixels so it stays on the same cell. With base 12 shrinking by 2
        // from 17, it goes 15, then 13, which is below 12 + 2, so it snaps to 12.
        if (targetCellSize != cellWidth) {
            if (needsReset || !levelDone && zoomStep < 0 && cellWidth < targetCellSize - zoomStep) {
                needsReset = false;
                zoomStep = 0;
                cellWidth = baseTileSize;
                cellHeight = baseTileSize;
                targetCellSize = cellWidth;
            }
            cellWidth += zoomStep;
            cellHeight += zoomStep;
            computeClues();
            targetX = cursorCol * cellWidth;
            targetY = cursorRow * cellHeight;
            clampScroll();
        } else if (AlphaMerger.consumePressed(4096)) {
            if (targetCellSize >= baseTileSize && targetCellSize < secondaryTileSize - 1) {
                zoomStep = 1;
                targetCellSize += 5;
            } else {
                zoomStep = -2;
                targetCellSize = baseTileSize;
            }
        }
        if (!inTutorial && !AlphaMerger.isTouchDevice() && AlphaMerger.slotMode != 2 && AlphaMerger.consumeCheat(0)) {
            redrawPreview(false);
            transitionPhase = 1;
            levelDone = true;
            // Code 0 solves the level, except on touch devices; the 30-minute (1,800,000 ms)
            // offset makes the recorded time long.
            startTime -= 1800000L;
            return;
        }
        if (levelDone) {
            // Win sequence: 1 zooms to the base size and records the result, 2 reveals the
            // solution, 3 slides the board to centre and fades, 5 drops the picture in, and 4
            // zooms to the final size and opens the result screen.
            switch (transitionPhase) {
                case 1: {
                    GameScreen.handleCommandArg(3, 5);
                    zoomStep = -1;
                    targetCellSize = tileSizeTable[levelType << 1];
                    if (cellWidth <= targetCellSize) {
                        transitionPhase = 2;
                        if (levelDone) {
                            // Sets this variant's bit, then checks levels 0 to 16: type 3 levels
                            // need 1022, which isBitSet reads as variants 0 to 8, and others 2046,
                            // variants 0 to 9.
                            variantFlags[levelIndex] |= 2 << levelVariant;
                            int level = 0;
                            boolean allComplete;
                            while (true) {
                                if (level >= 17) {
                                    allComplete = true;
                                    break;
                                }
                                if (levelTable[level << 1] == 3) {
                                    if (variantFlags[level] != 1022) {
                                        allComplete = false;
                                        break;
                                    }
                                } else if (variantFlags[level] != 2046) {
                                    allComplete = false;
                                    break;
                                }
                                level++;
                            }
                            allLevelsComplete = allComplete;
                            // Level type 2 wins add nothing to the totals, so elapsedMillis keeps
                            // its earlier value for those levels.
                            if (levelType != 2) {
                                solvedCount++;
                                totalMistakes += levelMistakes;
                                elapsedMillis = System.currentTimeMillis() - startTime;
                                totalElapsed += elapsedMillis;
                            }
                            AlphaMerger.clearKeyState();
                        }
                    }
                    break;
                }
                case 2:
                    // Copying the solution over the grid removes crosses, since the solution holds
                    // only 0 and 1, and new solved arrays make every clue draw in normal style.
                    columnSolved = new boolean[gridCols];
                    rowSolved = new boolean[gridRows];
                    for (int row = 0; row < gridRows; row++) {
                        for (int col = 0; col < gridCols; col++) {
                            grid[col][row] = solution[col][row];
                        }
                    }
                    peekMode = true;
                    // Frames needed to centre the board alone: with boardX 100, a 176 px screen
                    // and ten 12 px cells, centre is (176 - 120) >> 1 = 28, so 72 frames.
                    countdown = boardX - (canvasWidth - gridCols * cellWidth >> 1);
                    targetX = 0;
                    targetY = 0;
                    transitionPhase = 3;
                    break;
                case 3:
                    // Each frame moves the board a pixel left and darkens the background 4
                    // percent; blendColor stops at 100, so long slides stay fully dark.
                    if (--countdown >= 0) {
                        boardX--;
                        fadeLevel += 4;
                        break;
                    }
                    dropOffset = 0;
                    fadeLevel = 100;
                    if (!inTutorial) {
                        // The picture is built at the current cell size; in the tutorial no
                        // picture is built.
                        buildBoard(pictureSprites[currentLevelOffset()], cellWidth);
                    }
                    transitionPhase = 5;
                    break;
                // Shrinks toward targetCellSizes[levelType], rebuilding the picture each frame so
                // it keeps matching cellWidth; the result part runs only once the size is reached
                // or passed.
                case 4: {
                    zoomStep = -1;
                    targetCellSize = targetCellSizes[levelType];
                    boardImage = null;
                    if (!inTutorial) {
                        buildBoard(pictureSprites[currentLevelOffset()], cellWidth);
                    }
                    if (cellWidth != targetCellSize && cellWidth >= targetCellSize) {
                        break;
                    }
                    needsReset = true;
                    // Level types 2 and 3 get only the plain win text; the others also get a
                    // caption, a record note, the time and the lives.
                    if (levelType != 2 && levelType != 3) {
                        String timeLabel;
                        String livesLabel;
                        if (GameScreen.bitmapFonts && GameScreen.fontKinds[3] == 0) {
                            timeLabel = "@ ";
                            livesLabel = "$ ";
                        } else {
                            timeLabel = new StringBuffer().append(AlphaMerger.texts[123]).append(" ").toString();
                            livesLabel = new StringBuffer().append(AlphaMerger.texts[124]).append(" ").toString();
                        }
                        int record = levelIndex * 10 + levelVariant;
                        // A result counts as a record unless the variant has a stored best time and
                        // the time is no better.
                        boolean newRecord = !(bestTimes[record] != 0 && elapsedMillis >= bestTimes[record]);
                        if (newRecord) {
                            bestTimes[record] = (int) elapsedMillis;
                            bestLives[record] = lives;
                        }
                        int variant = levelVariant;
                        String caption = "";
                        if (levelType == 3 || AlphaMerger.slotMode == 1) {
                            caption = "";
                        }
                        // Captions come from per-level runs of ten texts; for example level 2,
                        // variant 0 reads texts[2 * 10 + 168] = texts[188]. Levels 4, 8, 12, 16
                        // and 17 have no case and keep an empty caption.
                        switch (levelIndex) {
                            case 0:
                            case 1:
                            case 2:
                                caption = AlphaMerger.texts[levelIndex * 10 + 168 + variant];
                                break;
                            case 3:
                                caption = AlphaMerger.texts[198 + variant];
                                break;
                            case 5:
                                caption = AlphaMerger.texts[208 + variant];
                                break;
                            case 6:
                                caption = AlphaMerger.texts[218 + variant];
                                break;
                            case 7:
                                caption = AlphaMerger.texts[228 + variant];
                                break;
                            case 9:
                                caption = AlphaMerger.texts[238 + variant];
                                break;
                            case 10:
                                caption = AlphaMerger.texts[248 + variant];
                                break;
                            case 11:
                                caption = AlphaMerger.texts[258 + variant];
                                break;
                            case 13:
                                caption = AlphaMerger.texts[268 + variant];
                                break;
                            case 14:
                                caption = AlphaMerger.texts[278 + variant];
                                break;
                            case 15:
                                caption = AlphaMerger.texts[288 + variant];
                                break;
                            default:
                                break;
                        }
                        showStatus(new StringBuffer()
                                .append(!"".equals(caption) ? new StringBuffer().append(caption).append("\n").toString() : "")
                                .append(AlphaMerger.texts[120]).append("\n")
                                .append(newRecord ? new StringBuffer().append(AlphaMerger.texts[122]).append("\n").toString()
                                        : "")
                                .append(timeLabel).append(formatTime(elapsedMillis, true, true)).append("\n")
                                .append(livesLabel).append(lives).toString());
                        // Leaving a slot puzzle's result clears slotMode, so the next level uses
                        // the normal resource path in loadLevel.
                        AlphaMerger.slotMode = 0;
                    } else {
                        showStatus(AlphaMerger.texts[120]);
                    }
                    // Keys are cleared around the state change so the key that ended the level
                    // cannot also close the result screen, and progress is saved in record 3.
                    AlphaMerger.clearAllKeys();
                    state = 4;
                    AlphaMerger.clearAllKeys();
                    AlphaMerger.saveRecord(3);
                    break;
                }
                case 5:
                    // Step 5 ends once the reveal covers the board height plus one pixel; with 10
                    // rows of 12 px and 6 px a frame that takes 21 frames.
                    if ((dropOffset += cellHeight / 2) > gridRows * cellHeight + 1) {
                        transitionPhase = 4;
                    }
                    break;
                default:
                    break;
            }
        }
        // The cursor cell always follows targetX and targetY, including after a zoom changed
        // cellWidth.
        cursorCol = targetX / cellWidth;
        cursorRow = targetY / cellHeight;
        // Easing moves the scroll at most scrollStep per frame toward the centring scroll from
        // clampScrollX and clampScrollY.
        if (scrollX < clampScrollX()) {
            scrollX += scrollStep;
        }
        if (scrollX > clampScrollX()) {
            scrollX -= scrollStep;
        }
        if (scrollY < clampScrollY()) {
            scrollY += scrollStep;
        }
        if (scrollY > clampScrollY()) {
            scrollY -= scrollStep;
        }
        // The slower quarter-cell step is used while the cursor lies at least two cells inside the
        // left and top edges and three cells inside the right and bottom edges.
        if (targetX - viewWidth + cellWidth * 3 <= scrollX && targetY - viewHeight + cellHeight * 3 <= scrollY
                && targetX - (cellWidth << 1) >= scrollX && targetY - (cellHeight << 1) >= scrollY) {
            scrollStep = cellWidth / 4;
        } else {
            scrollStep = cellWidth / 2;
        }
        // After easing, the scroll is forced so the cursor cell is fully visible, then kept at 0
        // or more.
        if (targetX - viewWidth + cellWidth > scrollX) {
            scrollX = targetX - viewWidth + cellWidth;
        }
        if (targetX < scrollX) {
            scrollX = targetX;
        }
        if (targetY - viewHeight + cellHeight > scrollY) {
            scrollY = targetY - viewHeight + cellHeight;
        }
        if (targetY < scrollY) {
            scrollY = targetY;
        }
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        // All 150 particles update each frame; once the level ends, those in state 1 are switched
        // to state 0.
        for (int n = 0; n < 150; n++) {
            AlphaMerger.particles[n].update();
            if ((levelDone || levelFailed) && AlphaMerger.particles[n].state == 1) {
                AlphaMerger.particles[n].state = 0;
            }
        }
        // Failure runs once: the switch to state 5 returns earlier on later frames, before this
        // code.
        if (levelFailed) {
            GameScreen.handleCommandArg(3, 6);
            if (levelType != 2) {
                failCount++;
            }
            zoomStep = -2;
            targetCellSize = baseTileSize;
            showStatus(AlphaMerger.texts[121]);
            state = 5;
            AlphaMerger.clearAllKeys();
        }
    }

    /**
     * Loads the level's picture sheet from resource 65594 plus the picture number and splits it
     * with 45, 45, the same split loadLevelSprites uses for type 3.
     */
    private static void loadPictureSprites() {
        int picture = levelTable[(levelIndex << 1) + 1];
        pictureSprites = new SpriteSheet(Assets.loadBytes(65594 + picture)).split(45, 45);
    }

    /**
     * Leaves the tutorial: no dialog, no highlights, no pending mistake.
     */
    public static void clearHints() {
        inTutorial = false;
        mistakeFlag = false;
        dialogVisible = false;
        helpShown = false;
        hintColumns = null;
        hintRows = null;
    }

    /**
     * Builds the message as a help menu inside the dialog box, 10 px narrower, and stores it as
     * messageMenu, which state 8 keeps active.
     */
    private static void showMessage(String text) {
        AlphaMerger.setMenu(AlphaMerger.messageMenu = AlphaMerger.createHelpMenu("", text, null, null, dialogX, dialogY,
                dialogWidth - 10, false, 3));
    }

    /**
     * Moves the tutorial to a phase and sets its message, dialog and clue highlights; phases 4, 6,
     * 9 and 12 hide the dialog so the player can edit, matching isInputAllowed.
     */
    private static void setPhase(int newPhase) {
        phase = newPhase;
        switch (newPhase) {
            case 0:
                showMessage(AlphaMerger.texts[126]);
                paletteIndex = sevenSlot;
                inTutorial = true;
                dialogVisible = true;
                helpShown = false;
                hintColumns = null;
                hintRows = null;
                return;
            case 1:
                showMessage(AlphaMerger.texts[127]);
                return;
            case 2:
                showMessage(AlphaMerger.texts[128]);
                dialogVisible = true;
                helpShown = false;
                return;
            case 3:
                showMessage(AlphaMerger.texts[129]);
                dialogVisible = true;
                helpShown = false;
                hintColumns = null;
                hintRows = null;
                hintColumns = new byte[]{2};
                return;
            case 4:
                dialogVisible = false;
                return;
            case 5:
                showMessage(AlphaMerger.texts[130]);
                dialogVisible = true;
                hintColumns = null;
                hintRows = null;
                hintRows = new byte[]{2};
                return;
            case 6:
                dialogVisible = false;
                return;
            case 7:
                showMessage(AlphaMerger.texts[131]);
                dialogVisible = true;
                hintColumns = null;
                hintRows = null;
                hintColumns = new byte[]{0, 4};
                hintRows = new byte[]{0, 3};
                return;
            case 8:
                showMessage(AlphaMerger.texts[132]);
                dialogVisible = true;
                helpShown = false;
                return;
            case 9:
                dialogVisible = false;
                return;
            case 10:
                showMessage(AlphaMerger.texts[133]);
                dialogVisible = true;
                hintColumns = null;
                hintRows = null;
                return;
            case 11:
                showMessage(AlphaMerger.texts[134]);
                dialogVisible = true;
                hintColumns = new byte[]{1, 3};
                return;
            case 12:
                dialogVisible = false;
                return;
            case 13:
                GameScreen.handleCommandArg(3, 5);
                showMessage(AlphaMerger.texts[135]);
                dialogVisible = true;
                hintColumns = null;
                hintRows = null;
                return;
            case 14:
                dialogVisible = false;
                helpShown = false;
                // Ends the tutorial flow by switching to play (state 2) with the main menu;
                // nothing follows this break.
                state = 2;
                GameScreen.handleCommandArg(3, 0);
                AlphaMerger.setMenu(AlphaMerger.mainMenu);
                break;
            case 20:
                faceState = 3;
                showMessage(AlphaMerger.texts[136]);
                dialogVisible = true;
                return;
            default:
                break;
        }
    }

    /**
     * Draws a framed panel around a rectangle: side and edge tiles are repeated and clipped to the
     * rectangle's length, then the fill, four corners outside the rectangle and a centred ornament
     * on the top and bottom edges.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int color) {
        short sideWidth = sideBorders[0].width;
        short sideHeight = sideBorders[0].height;
        graphics.setClip(x - sideWidth, y, width + (sideWidth << 1), height);
        // Tile count rounds up, for example height 50 with 16 px tiles gives 3 + 1 = 4, and the
        // clip cuts the last tile.
        for (int tile = 0; tile < height / sideHeight + (height % sideHeight == 0 ? 0 : 1); tile++) {
            sideBorders[0].drawWholeImage(graphics, x - sideWidth, y + tile * sideHeight);
            sideBorders[1].drawWholeImage(graphics, x + width, y + tile * sideHeight);
        }
        short edgeWidth = topBottomBorders[0].width;
        short edgeHeight = topBottomBorders[0].height;
        graphics.setClip(x, y - edgeHeight, width, height + (edgeHeight << 1));
        for (int tile = 0; tile < width / edgeWidth + (width % edgeWidth == 0 ? 0 : 1); tile++) {
            topBottomBorders[0].drawWholeImage(graphics, x + tile * edgeWidth, y - edgeHeight);
            topBottomBorders[1].drawWholeImage(graphics, x + tile * edgeWidth, y + height);
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        short cornerWidth = cornerBorders[0].width;
        short cornerHeight = cornerBorders[0].height;
        cornerBorders[0].drawRegion(graphics, x - cornerWidth, y - cornerHeight);
        cornerBorders[1].drawRegion(graphics, x + width, y - cornerHeight);
        cornerBorders[2].drawRegion(graphics, x - cornerWidth, y + height);
        cornerBorders[3].drawRegion(graphics, x + width, y + height);
        int centerX = x + (width - centerBorders[0].width >> 1);
        centerBorders[0].drawRegion(graphics, centerX, y - centerBorders[0].height);
        centerBorders[1].drawRegion(graphics, centerX, y + height);
    }

    private static void resetClip() {
        gfx.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Draws the whole play screen: background, visible cells, grid lines, clue strips, control
     * icon, cursor frame, preview, particles and header, in that order so later parts sit on top.
     */
    public static void drawBoard() {
        resetClip();
        gfx.setColor(palettes[paletteIndex][baseColorIndex]);
        if (peekMode) {
            gfx.setColor(blendColor(palettes[paletteIndex][baseColorIndex], 0, fadeLevel));
        }
        gfx.fillRect(0, 0, canvasWidth, canvasHeight);
        Graphics graphics = gfx;
        // The first visible cell and the pixel shift within it: scrollX 30 with 12 px cells gives
        // column 2 shifted by 6 px.
        int firstCol = scrollX / cellWidth;
        int firstRow = scrollY / cellHeight;
        int shiftX = scrollX % cellWidth;
        int shiftY = scrollY % cellHeight;
        // Cells are clipped to the window, or to the whole board once the level is done, when the
        // board is shown centred.
        graphics.setClip(boardX, boardY, viewWidth + 1, viewHeight + 1);
        if (levelDone) {
            graphics.setClip(boardX, boardY, cellWidth * gridCols, cellHeight * gridRows);
        }
        graphics.setColor(palettes[paletteIndex][boardColorIndex]);
        graphics.fillRect(boardX, boardY, cellWidth * gridCols, cellHeight * gridRows);
        int cellY = 0;
        // Once done, the row loop runs far past the grid; getCell returns -1 off the grid, so
        // extra rows draw only lines.
        int rowLimit = visibleRows + 1;
        if (levelDone) {
            rowLimit = cellHeight * gridRows;
        }
        for (int row = 0; row < rowLimit; row++) {
            for (int col = 0; col < visibleCols + 1; col++) {
                int value = getCell(col + firstCol, row + firstRow);
                int cellX = boardX + col * cellWidth - shiftX;
                cellY = boardY + row * cellHeight - shiftY;
                switch (value) {
                    case 1:
                        // Tiles are skipped in step 4, where the finished picture covers the
                        // board.
                        if (transitionPhase != 4) {
                            graphics.drawImage(tileImages[cellWidth], cellX + 1, cellY + 1, 20);
                        }
                        break;
                    // A cross is two diagonals, each drawn as three lines one pixel apart, inset 2
                    // px from the cell edge.
                    case 2: {
                        graphics.setColor(crossColor);
                        int left = cellX + 2;
                        int top = cellY + 2;
                        int right = cellX + cellWidth - 2;
                        int bottom = cellY + cellHeight - 2;
                        int rightEdge = cellX + cellWidth - 2;
                        graphics.drawLine(left, top, right, bottom);
                        graphics.drawLine(left + 1, top, right, bottom - 1);
                        graphics.drawLine(left, top + 1, right - 1, bottom);
                        graphics.drawLine(rightEdge, top, left, bottom);
                        graphics.drawLine(rightEdge - 1, top, left, bottom - 1);
                        graphics.drawLine(rightEdge, top + 1, left + 1, bottom);
                        break;
                    }
                    default:
                        break;
                }
                graphics.setColor(gridLineColor);
                graphics.drawLine(cellX, boardY, cellX, boardY + cellHeight * gridRows);
            }
            graphics.setColor(gridLineColor);
            graphics.drawLine(boardX, cellY, boardX + cellWidth * gridCols, cellY);
        }
        // Every fifth line is drawn darker.
        graphics.setColor(0);
        for (int row = 0; row < visibleRows + 1; row++) {
            for (int col = 0; col < visibleCols + 1; col++) {
                if ((col + firstCol) % 5 == 0) {
                    int lineX = boardX + col * cellWidth - shiftX;
                    graphics.drawLine(lineX, boardY, lineX, boardY + cellHeight * gridRows);
                }
            }
            if ((row + firstRow) % 5 == 0) {
                int lineY = boardY + row * cellHeight - shiftY;
                graphics.drawLine(boardX, lineY, boardX + cellWidth * gridCols, lineY);
            }
        }
        // The editor shows no clues; clue strips are clipped so they never spill over the board.
        if (AlphaMerger.slotMode != 2) {
            int fontHeight = FontCache.heights[4];
            int font = 4;
            graphics.setClip(0, boardY, boardX, viewHeight);
            if (hintColumns != null || hintRows != null) {
                stepPulse(7);
            }
            for (int row = 0; row < visibleRows + 1; row++) {
                int clueRow;
                if ((clueRow = row + firstRow) > -1 && clueRow < rowClues.length) {
                    int rowY = boardY + row * cellHeight - shiftY;
                    if ((row + firstRow) % 2 == 0) {
                        graphics.setColor(palettes[paletteIndex][baseColorIndex]);
                        if (peekMode) {
                            graphics.setColor(blendColor(palettes[paletteIndex][baseColorIndex], 0, fadeLevel));
                        }
                    } else {
                        graphics.setColor(palettes[paletteIndex][altRowIndex]);
                        if (peekMode) {
                            graphics.setColor(blendColor(palettes[paletteIndex][altRowIndex], 0, fadeLevel));
                        }
                    }
                    // The cursor's row and column strips take the cursor color, or crossColor just
                    // after a wrong fill, and hinted strips override both with a pulsing color.
                    if (isInputAllowed() && cursorRow == row + firstRow) {
                        if (cursorBlink) {
                            graphics.setColor(crossColor);
                        } else {
                            graphics.setColor(cursorColor);
                        }
                    }
                    if (hintRows != null) {
                        for (int n = 0; n < hintRows.length; n++) {
                            if (hintRows[n] == row + firstRow) {
                                graphics.setColor(blendColor(12008822, 16751285, pulseValue));
                            }
                        }
                    }
                    graphics.fillRect(boardX - clueWidth, rowY, clueWidth, cellHeight);
                    if (rowSolved[clueRow]) {
                        font = 5;
                    }
                    // Row clues are drawn from last to first, each placed left of the previous by
                    // its own width, so [3, 1] puts 1 at the board edge and 3 to its left; a lone
                    // 0 prints as 0.
                    if (!peekMode && row < gridRows) {
                        int textWidth = 0;
                        for (int n = rowClues[row].length - 1; n > -1; n--) {
                            if (!rowSolved[clueRow]) {
                                if (isBitSet(rowMarks[clueRow], n)) {
                                    font = 5;
                                } else {
                                    font = 4;
                                }
                                if (levelDone) {
                                    font = 4;
                                }
                            }
                            if (rowClues[clueRow][n] != 0) {
                                String text = new StringBuffer().append(rowClues[clueRow][n]).append(" ").toString();
                                textWidth += FontCache.stringWidth(font, text);
                                FontCache.drawText(font, graphics, text, boardX - clueOffset - textWidth,
                                        rowY + (cellHeight - fontHeight >> 1), 20);
                            } else if (n == 0) {
                                FontCache.drawText(font, graphics, "0 ", boardX - clueOffset,
                                        rowY + (cellHeight - fontHeight >> 1), 24);
                            }
                        }
                    }
                }
            }
            // Column clues stack upward from the board, clue 0 nearest, which matches the
            // bottom-first order from computeClues.
            graphics.setClip(boardX, 0, viewWidth, boardY);
            for (int col = 0; col < visibleCols + 1; col++) {
                int clueCol;
                if ((clueCol = col + firstCol) > -1 && clueCol < columnClues.length) {
                    int colX = boardX + col * cellWidth - shiftX;
                    if ((col + firstCol) % 2 == 0) {
                        graphics.setColor(palettes[paletteIndex][baseColorIndex]);
                        if (peekMode) {
                            graphics.setColor(blendColor(palettes[paletteIndex][baseColorIndex], 0, fadeLevel));
                        }
                    } else {
                        graphics.setColor(palettes[paletteIndex][altRowIndex]);
                        if (peekMode) {
                            graphics.setColor(blendColor(palettes[paletteIndex][altRowIndex], 0, fadeLevel));
                        }
                    }
                    if (isInputAllowed() && cursorCol == col + firstCol) {
                        if (cursorBlink) {
                            graphics.setColor(crossColor);
                        } else {
                            graphics.setColor(cursorColor);
                        }
                    }
                    if (hintColumns != null) {
                        for (int n = 0; n < hintColumns.length; n++) {
                            if (hintColumns[n] == col + firstCol) {
                                graphics.setColor(blendColor(12008822, 16751285, pulseValue));
                            }
                        }
                    }
                    graphics.fillRect(colX, 0, cellWidth, boardY);
                    if (columnSolved[clueCol]) {
                        font = 5;
                    }
                    if (!peekMode && col < gridCols) {
                        int n = 0;
                        while (n < columnClues[col].length) {
                            if (!columnSolved[clueCol]) {
                                if (isBitSet(columnMarks[clueCol], n)) {
                                    font = 5;
                                } else {
                                    font = 4;
                                }
                                if (levelDone) {
                                    font = 4;
                                }
                            }
                            // Each number is centred in its column by half the width left over in
                            // the cell.
                            int textX = cellWidth - FontCache.stringWidth(4,
                                    new StringBuffer().append("").append(columnClues[clueCol][n]).toString()) >> 1;
                            if (columnClues[clueCol][n] != 0) {
                                FontCache.drawText(font, graphics,
                                        new StringBuffer().append("").append(columnClues[clueCol][n]).toString(),
                                        colX + textX, boardY - fontHeight - n * fontHeight - clueGap, 20);
                                n++;
                                continue;
                            }
                            int zeroX = cellWidth - FontCache.stringWidth(4, "0") >> 1;
                            if (n == 0) {
                                FontCache.drawText(font, graphics, "0", colX + zeroX, boardY - fontHeight - clueGap, 20);
                            }
                            break;
                        }
                    }
                }
            }
        }
        resetClip();
        // The control icon is hidden in the reveal states, after a win, and in tutorial phases
        // other than 4, 6 and 12.
        if (state != 6 && state != 7 && !levelDone && !(inTutorial && phase != 4 && phase != 6 && phase != 12)) {
            int iconX = canvasWidth - AlphaMerger.controlImages[0].width - 1;
            int iconY = canvasHeight - AlphaMerger.controlImages[0].height;
            AlphaMerger.controlImages[6].drawRegion(gfx, AlphaMerger.leftHanded ? iconX : 1, iconY);
        }
        resetClip();
        // The cursor frame's thickness is a fifth of a cell and it extends that far past each
        // side: a 15 px cell gives a 21 px frame with 3 px sides, plus a black copy 2 px down and
        // right as a shadow, 1 px when the sides are 1 px.
        if (reviewState == 0 && isInputAllowed()) {
            int frameX = boardX + targetX - scrollX - cellWidth / 5;
            int frameY = boardY + targetY - scrollY - cellHeight / 5;
            int thickness = cellWidth / 5;
            int shadow = 2;
            if (thickness == 1) {
                shadow = 1;
            }
            int frameWidth = cellWidth + (cellWidth / 5 << 1);
            int frameHeight = cellHeight + (cellHeight / 5 << 1);
            gfx.setColor(0);
            gfx.fillRect(shadow + frameX, shadow + frameY, thickness, frameHeight);
            gfx.fillRect(shadow + frameX + frameWidth - thickness, shadow + frameY, thickness, frameHeight);
            gfx.fillRect(shadow + frameX + thickness, shadow + frameY, frameWidth - (thickness << 1), thickness);
            gfx.fillRect(shadow + frameX + thickness, shadow + frameY + frameHeight - thickness, frameWidth - (thickness << 1),
                    thickness);
            gfx.setColor(cursorColor);
            gfx.fillRect(frameX, frameY, thickness, frameHeight);
            gfx.fillRect(frameX + frameWidth - thickness, frameY, thickness, frameHeight);
            gfx.fillRect(frameX + thickness, frameY, frameWidth - (thickness << 1), thickness);
            gfx.fillRect(frameX + thickness, frameY + frameHeight - thickness, frameWidth - (thickness << 1), thickness);
        }
        resetClip();
        // The preview is centred in the clue column and vertically between the title and the board
        // top.
        int previewX = boardX - clueWidth + (clueWidth - gridCols * previewCellSize >> 1);
        int previewY = boardY - titleHeight - boardPreview.getHeight() >> 1;
        gfx.setColor(palettes[paletteIndex][altRowIndex]);
        if (peekMode) {
            gfx.setColor(blendColor(palettes[paletteIndex][altRowIndex], 0, fadeLevel));
        }
        gfx.fillRect(boardX - clueWidth, 0, clueWidth, boardY);
        if (!peekMode) {
            gfx.drawImage(boardPreview, previewX, previewY + titleHeight, 20);
        }
        gfx.setColor(cursorColor);
        if (peekMode) {
            gfx.setColor(blendColor(cursorColor, 0, fadeLevel));
        }
        // The outline shows which part of the grid the window covers, in preview pixels, and the
        // cursor cell is filled.
        int viewCol = scrollX / cellWidth * previewCellSize;
        int viewRow = scrollY / cellHeight * previewCellSize;
        gfx.drawRect(previewX + viewCol - 1, previewY + viewRow + titleHeight - 1, visibleCols * previewCellSize + 1,
                visibleRows * previewCellSize + 1);
        if (reviewState == 0 && isInputAllowed()) {
            gfx.setColor(cursorColor);
            if (peekMode) {
                gfx.setColor(blendColor(cursorColor, 0, fadeLevel));
            }
            gfx.fillRect(previewX + cursorCol * previewCellSize, previewY + cursorRow * previewCellSize + titleHeight,
                    previewCellSize, previewCellSize);
        }
        for (int n = 0; n < 150; n++) {
            AlphaMerger.particles[n].draw(gfx);
        }
        drawHeaderText();
    }

    /**
     * A level counts as solved when every variant bit is set: type 3 levels need (2 << 9) - 2 =
     * 1022, nine variants, and the others (2 << 10) - 2 = 2046, ten variants.
     */
    public static boolean isLevelSolved(int levelNum) {
        int shift;
        switch (levelTable[levelNum << 1]) {
            case 3:
                shift = 9;
                break;
            default:
                shift = 10;
                break;
        }
        if (variantFlags[levelNum] == (2 << shift) - 2) {
            return true;
        }
        return false;
    }

    /**
     * Reads the level's type and picture from levelTable and adds a per-type base to picture * 10
     * + variant, or picture * 9 for type 3; level 1 variant 3 has type 1 and picture 0, so it
     * loads 65621 + 3 = 65624.
     */
    public static void selectLevel(int levelNum, int variant) {
        levelIndex = levelNum;
        levelVariant = variant;
        paletteIndex = levelPalette[levelIndex];
        int tableIndex = levelNum + levelNum;
        levelType = levelTable[tableIndex];
        int resourceId = 0;
        switch (levelType) {
            case 0:
                resourceId = 65641 + levelTable[tableIndex + 1] * 10 + variant;
                break;
            case 1:
                resourceId = 65621 + levelTable[tableIndex + 1] * 10 + variant;
                break;
            case 2:
                resourceId = 65741 + levelTable[tableIndex + 1] * 10 + variant;
                break;
            case 3:
                resourceId = 65751 + levelTable[tableIndex + 1] * 9 + variant;
                break;
            default:
                break;
        }
        loadLevel(resourceId);
    }

    /**
     * Builds a filled-cell image for every size from baseTileSize - 2 up to twice
     * secondaryTileSize minus one by scaling the level's sheet; sizes 9, 13, 14, 17 and 19 come
     * from their own sheets, at the four ids below tileResourceIds and that id itself.
     */
    private static void loadTiles(int tileIndex) {
        if (levelIndex == loadedIndex) {
            return;
        }
        loadedIndex = tileIndex;
        int count = secondaryTileSize << 1;
        AlphaMerger.clearMessage();
        try {
            tileImages = new Image[count];
            SpriteSheet sheet = new SpriteSheet(Assets.loadBytes(tileResourceIds[tileIndex]));
            for (int size = baseTileSize - 2; size < tileImages.length; size++) {
                switch (size) {
                    case 9:
                    case 13:
                    case 14:
                    case 17:
                    case 19:
                        break;
                    default:
                        tileImages[size] = createScaledTile(sheet, size, size, 0);
                        break;
                }
                AlphaMerger.clearMessage();
            }
            tileImages[9] = createTile(new SpriteSheet(Assets.loadBytes(tileResourceIds[tileIndex] - 4)), 0);
            AlphaMerger.clearMessage();
            tileImages[13] = createTile(new SpriteSheet(Assets.loadBytes(tileResourceIds[tileIndex] - 3)), 0);
            AlphaMerger.clearMessage();
            tileImages[14] = createTile(new SpriteSheet(Assets.loadBytes(tileResourceIds[tileIndex] - 2)), 0);
            AlphaMerger.clearMessage();
            tileImages[17] = createTile(new SpriteSheet(Assets.loadBytes(tileResourceIds[tileIndex] - 1)), 0);
            AlphaMerger.clearMessage();
            tileImages[19] = createTile(new SpriteSheet(Assets.loadBytes(tileResourceIds[tileIndex])), 0);
            AlphaMerger.clearMessage();
            return;
        } catch (Exception e) {
            // Any load error is printed and the method returns, leaving the images built before
            // the error.
            System.out.println(new StringBuffer().append("LoadTiles error ").append(e).toString());
            return;
        }
    }

    /**
     * Loads a puzzle and resets everything for play, ending in state 0; selectLevel or reloadLevel
     * normally call it, and the caller must have set levelIndex, since tiles, tunes, lives and
     * sprites depend on it.
     */
    public static void loadLevel(int resourceId) {
        levelId = resourceId;
        loadCount++;
        levelMistakes = 0;
        if (AlphaMerger.slotMode == 0 && !loadingSaved) {
            try {
                byte[] data = Assets.loadBytes(resourceId);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                // The resource starts with the grid size, and the grid is always square.
                short size = stream.readShort();
                grid = new int[size][size];
                solution = new int[size][size];
                gridCols = grid.length;
                gridRows = grid[0].length;
                int row = 0;
                short bits;
                // Each row is a bit mask of filled columns; -1 ends the list.
                while ((bits = stream.readShort()) != -1) {
                    for (int col = 0; col < gridCols; col++) {
                        // Here bit n is 1 << n, not the 2 << n layout of isBitSet: a row value of
                        // 5 on a five-wide grid fills columns 0 and 2.
                        if ((bits & 1 << col) == 1 << col) {
                            solution[col][row] = 1;
                        }
                    }
                    row++;
                }
                stream.close();
            } catch (Exception e) {}
        } else {
            // Slot puzzles use the grid size from AlphaMerger; without saved rows both grid and
            // solution start empty.
            byte size = AlphaMerger.slotGridSize;
            grid = new int[size][size];
            solution = new int[size][size];
            gridCols = grid.length;
            gridRows = grid[0].length;
            if (AlphaMerger.useSavedRows) {
                // For the editor the solution is all 1 and the saved rows become the filled cells;
                // for playing a slot the saved rows become the solution.
                if (AlphaMerger.slotMode != 1 && !loadingSaved) {
                    for (int row = 0; row < gridRows; row++) {
                        for (int col = 0; col < gridCols; col++) {
                            solution[col][row] = 1;
                            if (isBitSet(savedRows[row], col)) {
                                grid[col][row] = 1;
                            }
                        }
                    }
                } else {
                    for (int row = 0; row < gridRows; row++) {
                        for (int col = 0; col < gridCols; col++) {
                            if (isBitSet(savedRows[row], col)) {
                                solution[col][row] = 1;
                            }
                        }
                    }
                }
            }
        }
        // Clears every trace of a win transition, so a new level never starts with the board
        // shifted, faded or covered.
        levelDone = false;
        peekMode = false;
        transitionPhase = 0;
        countdown = 0;
        dropOffset = 0;
        fadeLevel = 0;
        if (levelId == 65787) {
            levelType = 2;
        }
        // Cell sizes come from the level type, and the zoom target equals the current size, so no
        // zoom runs at start.
        baseTileSize = tileSizeTable[levelType << 1];
        secondaryTileSize = tileSizeTable[(levelType << 1) + 1];
        cellWidth = baseTileSize;
        cellHeight = baseTileSize;
        targetCellSize = cellWidth;
        if (levelId == 65787) {
            paletteIndex = sevenSlot;
            levelIndex = 0;
            loadTiles(0);
            GameScreen.handleCommandArg(3, levelTunes[0]);
        } else {
            loadTiles(levelIndex);
            GameScreen.handleCommandArg(3, levelTunes[levelIndex]);
        }
        // The preview image is recreated at the grid size times previewCellSize and filled with
        // the preview background.
        previewCellSize = previewSizeTable[levelType];
        previewGraphics = (boardPreview = Image.createImage(gridCols * previewCellSize, gridRows * previewCellSize))
                .getGraphics();
        previewGraphics.setColor(palettes[paletteIndex][previewBackIndex]);
        previewGraphics.fillRect(0, 0, gridCols * previewCellSize, gridRows * previewCellSize);
        computeClues();
        // The cursor starts on the middle cell, column 7 of a 15-wide grid, and the scroll jumps
        // straight to centre it.
        targetX = gridCols / 2 * cellWidth;
        targetY = gridRows / 2 * cellHeight;
        cursorCol = targetX / cellWidth;
        cursorRow = targetY / cellHeight;
        clampScroll();
        columnSolved = new boolean[gridCols];
        rowSolved = new boolean[gridRows];
        columnMarks = new byte[gridCols];
        rowMarks = new byte[gridRows];
        // Lines with no filled cells are crossed out and marked solved before play, so the player
        // never has to clear them.
        for (int col = 0; col < columnClues.length; col++) {
            if (columnClues[col][0] == 0) {
                columnSolved[col] = true;
                for (int row = 0; row < gridRows; row++) {
                    grid[col][row] = 2;
                }
            }
        }
        for (int row = 0; row < rowClues.length; row++) {
            if (rowClues[row][0] == 0) {
                rowSolved[row] = true;
                for (int col = 0; col < gridCols; col++) {
                    grid[col][row] = 2;
                }
            }
        }
        // Level 0 gets 9 lives, levels 1 and 2 get 8, all others 6.
        switch (levelIndex) {
            case 0:
                lives = 9;
                break;
            case 1:
            case 2:
                lives = 8;
                break;
            default:
                lives = 6;
                break;
        }
        reviewState = 0;
        cursorBlink = false;
        levelDone = false;
        levelFailed = false;
        for (int n = 0; n < 150; n++) {
            if (AlphaMerger.particles[n] != null) {
                AlphaMerger.particles[n].stop();
                AlphaMerger.particles[n].progress = 0;
            }
        }
        // Cached images and the face and status sprites are dropped so the new level rebuilds or
        // reloads them.
        boardImage = null;
        boardGraphics = null;
        hintSprite = null;
        statusBar = null;
        faceSprites = null;
        if (!inTutorial) {
            loadLevelSprites(levelIndex);
        }
        state = 0;
    }

    /**
     * Reloads the picture sheet only when the level type differs from levelType or no sheet is
     * loaded, each type split with its own arguments, and then stores the type in levelType.
     */
    public static void loadLevelSprites(int levelNum) {
        int type;
        if ((type = levelTable[levelNum << 1]) != levelType || pictureSprites == null) {
            switch (type) {
                case 0:
                    pictureSprites = new SpriteSheet(Assets.loadBytes(65590)).split(15, 15);
                    break;
                case 1:
                    pictureSprites = new SpriteSheet(Assets.loadBytes(65589)).split(10, 10);
                    break;
                case 2:
                    pictureSprites = new SpriteSheet(Assets.loadBytes(65591)).split(5, 5);
                    break;
                case 3: {
                    int picture = levelTable[(levelNum << 1) + 1];
                    pictureSprites = new SpriteSheet(Assets.loadBytes(65594 + picture)).split(45, 45);
                    break;
                }
                default:
                    break;
            }
        }
        levelType = type;
    }

    /**
     * Maps the loaded puzzle to its piece in pictureSprites: for types 0 to 2 the resource id
     * minus the type base, which is picture * 10 + variant, and for type 3 the variant alone; slot
     * mode 1 always uses piece 0.
     */
    private static int currentLevelOffset() {
        int offset = 0;
        switch (levelType) {
            case 0:
                offset = levelId - 65641;
                break;
            case 1:
                offset = levelId - 65621;
                break;
            case 2:
                offset = levelId - 65741;
                break;
            case 3:
                offset = levelVariant;
                break;
            default:
                break;
        }
        if (AlphaMerger.slotMode == 1) {
            offset = 0;
        }
        return offset;
    }

    /**
     * Derives the clues from the solution and then the whole layout: clue column width, board
     * position, window size, visible cells and scroll limits.
     */
    private static void computeClues() {
        int[][] columns = new int[solution.length][];
        for (int n = 0; n < solution.length; n++) {
            // An n-cell line holds at most n / 2 + 1 runs, which leaves room for the zero ending
            // the list.
            columns[n] = new int[solution.length / 2 + 1];
        }
        for (int col = 0; col < solution.length + 1; col++) {
            int run = 0;
            int count = 0;
            // Columns are scanned bottom to top, and the loop goes one cell past each end so a run
            // touching the edge is closed by the -1 from getSolution; a column 1, 1, 0, 1, 0 from
            // the top gives [1, 2, 0].
            for (int row = solution[0].length - 1; row > -2; row--) {
                if (getSolution(col, row) == 1) {
                    run++;
                } else if (getSolution(col, row + 1) == 1) {
                    columns[col][count] = run;
                    run = 0;
                    count++;
                }
            }
        }
        columnClues = columns;
        int[][] rows = new int[solution.length][];
        for (int n = 0; n < solution.length; n++) {
            rows[n] = new int[solution.length / 2 + 1];
        }
        for (int row = 0; row < solution[0].length + 1; row++) {
            int run = 0;
            int count = 0;
            // Rows are scanned left to right, one cell past the right edge, so row runs are listed
            // left first.
            for (int col = 0; col < solution.length + 1; col++) {
                if (getSolution(col, row) == 1) {
                    run++;
                } else if (getSolution(col - 1, row) == 1) {
                    rows[row][count] = run;
                    run = 0;
                    count++;
                }
            }
        }
        rowClues = rows;
        // The widest row clue text in font 4 sets the clue column width, which also must fit the
        // preview plus 6 px.
        int widest = 0;
        for (int row = 0; row < rowClues.length; row++) {
            String text = "";
            int n = 0;
            while (n < rowClues[row].length) {
                if (rowClues[row][n] != 0) {
                    text = new StringBuffer().append(text).append(rowClues[row][n]).append(" ").toString();
                    n++;
                    continue;
                }
                if (n == 0) {
                    text = "0 ";
                }
                break;
            }
            if (FontCache.stringWidth(4, text) > widest) {
                widest = FontCache.stringWidth(4, text);
            }
        }
        int totalWidth;
        clueWidth = Math.max(widest + (clueOffset << 1), gridCols * previewCellSize + 6);
        // The clue column and board are centred together when they fit in maxBoardWidth; otherwise
        // the board starts right after the clues and scrolls.
        if ((totalWidth = clueWidth + gridCols * cellWidth) < maxBoardWidth) {
            boardX = (maxBoardWidth - totalWidth >> 1) + clueWidth;
        } else {
            boardX = clueWidth;
        }
        // In step 4 of the win transition the board alone is centred, since clues are no longer
        // shown.
        if (transitionPhase == 4) {
            boardX = maxBoardWidth - gridCols * cellWidth >> 1;
        }
        // The board starts below the taller of the column clue stack plus both gaps and the title,
        // or the preview plus the title and 6 px.
        boardY = Math.max(columnCluesHeight() + (clueGap << 1) + titleHeight, gridRows * previewCellSize + titleHeight + 6);
        viewWidth = maxBoardWidth - boardX;
        viewHeight = maxBoardHeight - boardY;
        // Visible cells round up, so a 130 px window with 12 px cells shows 10 full cells and one
        // partial one, 11 in all.
        visibleCols = viewWidth / cellWidth + (viewWidth % cellWidth > 0 ? 1 : 0);
        visibleRows = viewHeight / cellHeight + (viewHeight % cellHeight > 0 ? 1 : 0);
        if (visibleCols >= gridCols) {
            visibleCols = gridCols;
        }
        if (visibleRows >= gridRows) {
            visibleRows = gridRows;
        }
        scrollOriginX = (viewWidth >> 1) - (cellWidth >> 1);
        scrollOriginY = (viewHeight >> 1) - (cellHeight >> 1);
        maxScrollX = gridCols * cellWidth - viewWidth;
        maxScrollY = gridRows * cellHeight - viewHeight;
        if (maxScrollX < 0) {
            maxScrollX = 0;
        }
        if (maxScrollY < 0) {
            maxScrollY = 0;
        }
    }

    /**
     * Returns the scroll that centres the cursor column, clamped to 0 to maxScrollX, and 0 when
     * the whole board fits; with a 120 px window and 12 px cells the origin is 54, so column 8 (96
     * px) gives 42.
     */
    private static int clampScrollX() {
        int scroll;
        if ((scroll = targetX - scrollOriginX) <= 0) {
            scroll = 0;
        } else if (scroll >= maxScrollX) {
            if (gridCols * cellWidth < viewWidth) {
                scroll = 0;
            } else {
                scroll = maxScrollX;
            }
        }
        return scroll;
    }

    private static int clampScrollY() {
        int scroll;
        if ((scroll = targetY - scrollOriginY) <= 0) {
            scroll = 0;
        } else if (scroll >= maxScrollY) {
            if (gridRows * cellHeight < viewHeight) {
                scroll = 0;
            } else {
                scroll = maxScrollY;
            }
        }
        return scroll;
    }

    /**
     * Jumps the scroll straight to the centring value within its limits, without easing, for level
     * loads and zoom steps.
     */
    private static void clampScroll() {
        scrollX = targetX - scrollOriginX;
        scrollY = targetY - scrollOriginY;
        if (scrollX <= 0) {
            scrollX = 0;
        } else if (scrollX >= maxScrollX) {
            scrollX = maxScrollX;
        }
        if (scrollY <= 0) {
            scrollY = 0;
            return;
        }
        if (scrollY >= maxScrollY) {
            scrollY = maxScrollY;
        }
    }

    /**
     * Wraps a result or failure message to the box width that drawMessages uses, loading the
     * progress sprites first.
     */
    private static void showStatus(String text) {
        AlphaMerger.loadProgressSprites();
        messageLines = AlphaMerger.wrapText(text, canvasWidth - panelSprite.width + (panelSprite.width >> 2) - 2, 3);
    }

    /**
     * Draws the panel sprite at the bottom left and a white speech box to its right, starting
     * three quarters into the panel; the button sprite appears only when the level is not done.
     */
    private static void drawMessages() {
        resetClip();
        int lineHeight = FontCache.heights[3];
        int boxX = panelSprite.width - (panelSprite.width >> 2);
        int boxWidth = canvasWidth - panelSprite.width + (panelSprite.width >> 2) - 2;
        int boxHeight = lineHeight * (messageLines.length + 1);
        int boxY = canvasHeight - boxHeight - lineHeight;
        if (levelDone) {
            panelSprite.drawRegion(gfx, 0, canvasHeight - panelSprite.height);
        } else {
            panelSprite.drawRegion(gfx, 0, canvasHeight - panelSprite.height);
            buttonSprite.drawRegion(gfx, 16, canvasHeight - panelSprite.height + 44);
        }
        resetClip();
        gfx.setColor(16777215);
        gfx.fillRect(boxX, boxY, boxWidth, boxHeight);
        gfx.setColor(0);
        gfx.drawRect(boxX, boxY, boxWidth, boxHeight);
        // A small pointer on the box's left edge at mid-height: a black triangle with a white one
        // a pixel smaller drawn over it.
        int[] outlineX = {0, 0, -9};
        int[] outlineY = {-1, 9, -1};
        gfx.setColor(0);
        Assets.drawPolygon(gfx, outlineX, boxX, outlineY, boxY + (boxHeight >> 1));
        int[] fillX = {0, 0, -8};
        int[] fillY = {0, 8, 0};
        gfx.setColor(16777215);
        Assets.drawPolygon(gfx, fillX, boxX, fillY, boxY + (boxHeight >> 1));
        int lineY = boxY + (lineHeight >> 1);
        for (int n = 0; n < messageLines.length; n++) {
            FontCache.drawText(3, gfx, messageLines[n], boxX + (boxWidth >> 1), lineY, 17);
            lineY += lineHeight;
        }
        int iconX = canvasWidth - AlphaMerger.controlImages[0].width - 1;
        int iconY = canvasHeight - AlphaMerger.controlImages[0].height;
        AlphaMerger.controlImages[5].drawRegion(gfx, AlphaMerger.leftHanded ? iconX : 1, iconY);
    }

    /**
     * Draws the status bar ending at y with the face inside it; a face in state 2 falls back to 0
     * after 2.5 s, and in state 0 faceSprites 4 and 1 are laid over it when randomBelow(100)
     * exceeds 50 and 85.
     */
    public static void drawFace(Graphics graphics, int x, int y) {
        if (faceState == 2 && System.currentTimeMillis() > faceTime + 2500L) {
            faceState = 0;
        }
        AlphaMerger.loadProgressSprites();
        statusBar.drawRegion(graphics, x, y - statusBar.height);
        faceSprites[faceState].drawRegion(graphics, x + 13, y - statusBar.height + 21);
        if (faceState == 0) {
            if (AlphaMerger.randomBelow(100) > 50) {
                faceSprites[4].drawRegion(graphics, x + 13, y - statusBar.height + 21);
            }
            if (AlphaMerger.randomBelow(100) > 85) {
                faceSprites[1].drawRegion(graphics, x + 13, y - statusBar.height + 21);
            }
        }
    }

    /**
     * Editing and the cursor are off after a win and during tutorial message phases, the phases
     * where setPhase shows the dialog.
     */
    private static boolean isInputAllowed() {
        if (levelDone) {
            return false;
        }
        if (inTutorial && (phase == 0 || phase == 1 || phase == 2 || phase == 3 || phase == 5 || phase == 7 || phase == 8
                || phase == 10 || phase == 11 || phase == 13)) {
            return false;
        }
        return true;
    }

    /**
     * Returns -1 off the grid, which lets drawBoard and redrawPreview loop past the edges without
     * bounds errors.
     */
    private static int getCell(int col, int row) {
        if (col >= 0 && row >= 0 && col <= gridCols - 1 && row <= gridRows - 1) {
            return grid[col][row];
        }
        return -1;
    }

    /**
     * Returns -1 off the grid, which is how computeClues closes a run at the grid edge.
     */
    private static int getSolution(int col, int row) {
        if (col >= 0 && row >= 0 && col <= gridCols - 1 && row <= gridRows - 1) {
            return solution[col][row];
        }
        return -1;
    }

    /**
     * When inTutorial is set, clearing a cell also clears the solved flags of the cursor's row
     * and column, not those of the given coordinates.
     */
    private static void setCell(int col, int row, int value) {
        grid[col][row] = value;
        if (inTutorial && value == 0) {
            columnSolved[cursorCol] = false;
            rowSolved[cursorRow] = false;
        }
    }

    /**
     * Height of the tallest column clue stack: the most non-zero clues in any column times the
     * font 4 line height, so 3 clues of 10 px give 30.
     */
    private static int columnCluesHeight() {
        int longest = 0;
        int lineHeight = FontCache.heights[4];
        for (int col = 0; col < columnClues.length; col++) {
            for (int n = 0; n < columnClues[col].length && columnClues[col][n] != 0; n++) {
                if (lineHeight * (n + 1) > longest) {
                    longest = lineHeight * (n + 1);
                }
            }
        }
        return longest;
    }

    /**
     * A line is complete when every solution cell in it is filled; crosses and empty cells
     * elsewhere do not matter.
     */
    private static boolean isLineComplete(int index, boolean vertical) {
        for (int n = 0; n < (vertical ? gridRows : gridCols); n++) {
            if (vertical) {
                if (solution[index][n] == 1 && grid[index][n] != solution[index][n]) {
                    return false;
                }
            } else if (solution[n][index] == 1 && grid[n][index] != solution[n][index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Solved when every solution cell is filled; wrong fills are stored as crosses, so no cell can
     * be filled in excess.
     */
    private static boolean isSolved() {
        for (int col = 0; col < gridCols; col++) {
            for (int row = 0; row < gridRows; row++) {
                if (solution[col][row] == 1 && grid[col][row] != solution[col][row]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Restarts the current puzzle from levelId; in slot mode 1 it first turns on useSavedRows so
     * the slot's saved rows become the solution again.
     */
    public static void reloadLevel() {
        if (AlphaMerger.slotMode == 1) {
            AlphaMerger.useSavedRows = true;
        }
        loadLevel(levelId);
    }

    /**
     * The variant screen (state 14): the ten variants in two rows of five; a solved one shows its
     * picture, and the selected one its best time and lives.
     */
    private static void drawVariants() {
        resetClip();
        AlphaMerger.drawTitle(gfx);
        drawHeader();
        FontCache.drawText(0, gfx, titleText, canvasWidth >> 1, 0, 17);
        // Each thumbnail box is the image width plus 6 px, five boxes across and two down; variant
        // 7 sits in column 2 of the second row.
        int box = variantImages[0].getWidth() + 6;
        int areaX = canvasWidth - box * 5 >> 1;
        int areaY = canvasHeight - box * 2 >> 1;
        drawPanel(gfx, areaX, areaY, box * 5, box * 2, 0);
        resetClip();
        gfx.setColor(8421504);
        for (int variant = 0; variant < 10; variant++) {
            if (isBitSet(variantFlags[levelIndex], variant)) {
                gfx.drawImage(variantImages[variant], areaX + variant % 5 * box + 3, areaY + variant / 5 * box + 3, 20);
            } else {
                gfx.drawRect(areaX + variant % 5 * box + 3, areaY + variant / 5 * box + 3, box - 7, box - 7);
            }
        }
        gfx.setColor(cursorColor);
        gfx.drawRect(areaX + variantCursor % 5 * box, areaY + variantCursor / 5 * box, box - 1, box - 1);
        // Best time and lives are shown only for a solved variant, from the same level * 10 +
        // variant index the result screen writes.
        if (isBitSet(variantFlags[levelIndex], variantCursor)) {
            FontCache.drawText(1, gfx, AlphaMerger.texts[123] + formatTime(bestTimes[levelIndex * 10 + variantCursor], true, true)
                    + " " + AlphaMerger.texts[124] + bestLives[levelIndex * 10 + variantCursor], canvasWidth >> 1, areaY + box * 2 + 12, 17);
        }
    }

    private static void drawHeader() {
        headerSprite.drawRegion(gfx, 0, 0);
    }

    /**
     * Draws the header with the time at the top left and the lives at the top right; the editor
     * shows only texts[95], and the tutorial and reveal states show 0:00:00.
     */
    private static void drawHeaderText() {
        drawHeader();
        if (AlphaMerger.slotMode == 2) {
            FontCache.drawText(0, gfx, AlphaMerger.texts[95], canvasWidth >> 1, textMargin, 17);
            return;
        }
        if (!inTutorial && state != 7 && state != 6) {
            // After a win or failure the time text is no longer updated, so it shows the final
            // time.
            if (!levelDone && !levelFailed) {
                timeText = formatTime(System.currentTimeMillis() - startTime, true, true);
            }
        } else {
            timeText = "0:00:00";
        }
        String timeLabel;
        // Bitmap font 0 uses the glyph labels @ and $ with font 0; otherwise the labels come from
        // texts 123 and 124 in font 3.
        if (GameScreen.bitmapFonts && GameScreen.fontKinds[0] == 0) {
            timeLabel = "@ ";
            FontCache.drawText(0, gfx, new StringBuffer().append(lives).append(" $ ").toString(), canvasWidth - textMargin, textMargin,
                    24);
        } else {
            timeLabel = new StringBuffer().append(AlphaMerger.texts[123]).append("").toString();
            FontCache.drawText(3, gfx, new StringBuffer().append(AlphaMerger.texts[124]).append(lives).toString(),
                    canvasWidth - textMargin, textMargin, 24);
        }
        if (GameScreen.bitmapFonts && GameScreen.fontKinds[0] == 0) {
            FontCache.drawText(0, gfx, new StringBuffer().append(timeLabel).append(timeText).toString(), textMargin, textMargin, 20);
            return;
        }
        FontCache.drawText(3, gfx, new StringBuffer().append(timeLabel).append(timeText).toString(), textMargin, textMargin, 20);
    }

    /**
     * Always returns hours, two-digit minutes and two-digit seconds: 3,725,000 ms is 3725 s,
     * giving 1:02:05.
     */
    public static String formatTime(long millis, boolean showHours, boolean showSeconds) {
        long totalSeconds = millis / 1000L;
        int hours = (int) (totalSeconds / 3600L);
        int minutes = (int) (totalSeconds % 3600L / 60L);
        int seconds = (int) (totalSeconds % 3600L % 60L);
        String secondText = seconds < 10 ? new StringBuffer().append("0").append(seconds).toString()
                : new StringBuffer().append("").append(seconds).toString();
        String minuteText = minutes < 10 ? new StringBuffer().append("0").append(minutes).toString()
                : new StringBuffer().append("").append(minutes).toString();
        return new StringBuffer().append(hours).append(":").append(minuteText).append(":").append(secondText).toString();
    }

    /**
     * Repaints the whole preview from the grid: background, then one preview cell for every filled
     * cell.
     */
    public static void redrawPreview(boolean highlight) {
        previewGraphics.setColor(palettes[paletteIndex][previewBackIndex]);
        previewGraphics.fillRect(0, 0, previewCellSize * gridCols, previewCellSize * gridRows);
        previewGraphics.setColor(palettes[paletteIndex][previewFillIndex]);
        for (int col = 0; col < gridCols; col++) {
            for (int row = 0; row < gridRows; row++) {
                if (getCell(col, row) == 1) {
                    previewGraphics.fillRect(col * previewCellSize, row * previewCellSize, previewCellSize, previewCellSize);
                }
            }
        }
    }

    /**
     * Copies a sprite onto an opaque image filled with the given color, so later scaling has no
     * transparent pixels.
     */
    private static Image createTile(SpriteSheet sheet, int color) {
        Image image = Image.createImage(sheet.width, sheet.height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, sheet.width, sheet.height);
        sheet.drawRegion(graphics, 0, 0);
        return image;
    }

    // Nearest-neighbour scaling: first stretch horizontally, then vertically, in 16.16 fixed point.
    private static Image createScaledTile(SpriteSheet sheet, int width, int height, int color) {
        Image source = createTile(sheet, color);
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        Image stretched = Image.createImage(width, sourceHeight);
        Graphics stretchGraphics = stretched.getGraphics();
        // Each step is the source size over the target in 16.16 form, starting half a step in;
        // scaling 15 px to 30 px gives steps of 0.5, so every source column is used twice.
        int stepX = (sourceWidth << 16) / width;
        int positionX = stepX / 2;
        for (int x = 0; x < width; x++) {
            stretchGraphics.setClip(x, 0, 1, sourceHeight);
            stretchGraphics.drawImage(source, x - (positionX >> 16), 0, 20);
            positionX += stepX;
        }
        Image scaled = Image.createImage(width, height);
        Graphics scaledGraphics = scaled.getGraphics();
        int stepY = (sourceHeight << 16) / height;
        int positionY = stepY / 2;
        for (int y = 0; y < height; y++) {
            scaledGraphics.setClip(0, y, width, 1);
            scaledGraphics.drawImage(stretched, 0, y - (positionY >> 16), 20);
            positionY += stepY;
        }
        return scaled;
    }

    /**
     * Builds ten thumbnails from pieces start to start + 9, each twice the first piece's width, on
     * the level's background color; nothing is built if no picture sheet is loaded.
     */
    public static void buildVariantImages(int start, int color) {
        if (pictureSprites != null) {
            variantImages = new Image[10];
            short size = pictureSprites[start].width;
            for (int n = 0; n < 10; n++) {
                variantImages[n] = createScaledTile(pictureSprites[start + n], size << 1, size << 1, backgroundColors[levelIndex]);
            }
        }
    }

    /**
     * Makes the finished picture at board size: slot mode 1 draws the solution cells as flat
     * squares, others scale the level's picture piece.
     */
    private static void buildBoard(SpriteSheet sheet, int cellPx) {
        if (AlphaMerger.slotMode == 1) {
            int background = backgroundColors[levelIndex];
            int fillColor = 4210752;
            boardGraphics = (boardImage = Image.createImage(gridCols * cellPx, gridRows * cellPx)).getGraphics();
            boardGraphics.setColor(background);
            boardGraphics.fillRect(0, 0, gridCols * cellPx, gridRows * cellPx);
            for (int col = 0; col < gridCols; col++) {
                for (int row = 0; row < gridRows; row++) {
                    boardGraphics.setColor(fillColor);
                    if (getSolution(col, row) == 1) {
                        boardGraphics.fillRect(col * cellPx, row * cellPx, cellPx, cellPx);
                    }
                }
            }
            return;
        }
        boardImage = createScaledTile(sheet, gridCols * cellPx, gridRows * cellPx, backgroundColors[levelIndex]);
    }

    /**
     * Moves pulseValue by step in the current direction, turning once it passes 100 or drops below
     * 0; with step 7, 98 goes to 105, then back to 98.
     */
    private static void stepPulse(int step) {
        if (pulseValue > 100) {
            pulseDirection = -1;
        }
        if (pulseValue < 0) {
            pulseDirection = 1;
        }
        pulseValue += step * pulseDirection;
    }

    /**
     * Mixes two colors channel by channel, amount in percent, 0 or less giving from and 100 or
     * more giving to; at 50 a red of 200 toward 0 becomes 200 - 200 * 10 / 20 = 100.
     */
    private static int blendColor(int from, int to, int amount) {
        int fromRed = from >> 16 & 0xff;
        int fromGreen = from >> 8 & 0xff;
        int fromBlue = from & 0xff;
        int toRed = to >> 16 & 0xff;
        int toGreen = to >> 8 & 0xff;
        int toBlue = to & 0xff;
        int red;
        int green;
        int blue;
        if (amount >= 100) {
            red = toRed;
            green = toGreen;
            blue = toBlue;
        } else if (amount <= 0) {
            red = fromRed;
            green = fromGreen;
            blue = fromBlue;
        } else {
            red = fromRed + (toRed - fromRed) * 10 / (1000 / amount);
            green = fromGreen + (toGreen - fromGreen) * 10 / (1000 / amount);
            blue = fromBlue + (toBlue - fromBlue) * 10 / (1000 / amount);
        }
        return red << 16 | green << 8 | blue;
    }

    /**
     * Bit n is tested as mask 2 << n, so bit 0 of the value is never used; for example bit 3
     * checks 16. Every writer of variantFlags, marks and saved rows uses the same offset, so changing
     * it to 1 << n would break stored records.
     */
    public static boolean isBitSet(int bits, int bit) {
        if ((bits & 2 << bit) == 2 << bit) {
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor to the next column whose first clue is not 0, wrapping to 0, and tries at
     * most gridCols columns.
     */
    private static void advanceCursorCol() {
        cursorCol++;
        for (int n = 0; n < gridCols; n++) {
            if (cursorCol > gridCols - 1) {
                cursorCol = 0;
            }
            if (columnClues[cursorCol][0] != 0) {
                break;
            }
            cursorCol++;
        }
    }

    private static void advanceCursorRow() {
        cursorRow++;
        for (int n = 0; n < gridRows; n++) {
            if (cursorRow > gridRows - 1) {
                cursorRow = 0;
            }
            if (rowClues[cursorRow][0] != 0) {
                break;
            }
            cursorRow++;
        }
    }

    /**
     * Saves the game: record 1 is written with savedFlag set, then lives, time, level, variant and
     * each row's filled and crossed cells are packed as 2 << col masks into shorts, so bits 1 to
     * 15 hold at most 15 columns, and record 2 is written.
     */
    public static void saveState() {
        savedFlag = true;
        AlphaMerger.saveRecord(1);
        savedElapsed = endTime - startTime;
        savedLives = lives;
        savedLevelIndex = levelIndex;
        savedVariant = levelVariant;
        savedFilled = new short[gridRows];
        savedCrossed = new short[gridRows];
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                if (grid[col][row] == 1) {
                    savedFilled[row] |= 2 << col;
                }
                if (grid[col][row] == 2) {
                    savedCrossed[row] |= 2 << col;
                }
            }
        }
        AlphaMerger.saveRecord(2);
    }

    /**
     * Loads record 2, reloads the level, slot 17 through openPuzzleSlot, then rebuilds grid from
     * the saved masks with crosses winning over fills, and recomputes every row and column mark.
     */
    public static void restoreState() {
        AlphaMerger.loadRecord(2);
        levelIndex = savedLevelIndex;
        levelVariant = savedVariant;
        if (levelIndex == 17) {
            AlphaMerger.slotMode = 1;
            loadingSaved = true;
            AlphaMerger.useSavedRows = true;
            openPuzzleSlot((byte) levelVariant);
        }
        selectLevel(levelIndex, levelVariant);
        if (levelIndex == 17) {
            loadingSaved = false;
            AlphaMerger.useSavedRows = false;
        }
        // Lives and the clock are restored after selectLevel, because loadLevel resets them.
        lives = savedLives;
        startTime = System.currentTimeMillis() - savedElapsed;
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                grid[col][row] = 0;
                if (isBitSet(savedFilled[row], col)) {
                    grid[col][row] = 1;
                }
                if (isBitSet(savedCrossed[row], col)) {
                    grid[col][row] = 2;
                }
            }
        }
        redrawPreview(false);
        // Record 1 is written with savedFlag cleared while the in-memory flag stays set
        // afterwards.
        savedFlag = false;
        AlphaMerger.saveRecord(1);
        savedFlag = true;
        if (AlphaMerger.slotMode != 2) {
            for (int n = 0; n < gridCols; n++) {
                updateRowMarks(n);
                updateColumnMarks(n);
            }
        }
    }

    /**
     * Loads the slot's record 4 + slot, opens level 17 with the slot as variant, refreshes the
     * preview in the editor and switches screenState to 100.
     */
    public static void openPuzzleSlot(byte slot) {
        AlphaMerger.loadRecord(4 + slot);
        selectLevel(17, slot);
        if (AlphaMerger.slotMode == 2) {
            redrawPreview(false);
        }
        AlphaMerger.screenState = 100;
    }

    /**
     * Prepares the editor: an all-1 solution makes every fill count as correct, and an empty grid
     * gives a blank canvas.
     */
    public static void clearForEditor() {
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                solution[col][row] = 1;
                grid[col][row] = 0;
            }
        }
        AlphaMerger.slotMode = 2;
    }

    public static void storeRows(byte slot) {
        AlphaMerger.pictureChanged = false;
        // Marks this slot as used in variantFlags[17], then stores the filled cells as its
        // solution.
        variantFlags[17] |= 2 << slot;
        AlphaMerger.saveRecord(3);
        savedRows = new short[gridRows];
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                if (grid[col][row] == 1) {
                    savedRows[row] |= 2 << col;
                }
            }
        }
        // The rows go to record 4 + slot, the record openPuzzleSlot loads.
        AlphaMerger.saveRecord(4 + slot);
    }

    /**
     * Recomputes the marks of the cursor's row and column, except in the editor, which shows no
     * clues.
     */
    private static void updateClues() {
        if (AlphaMerger.slotMode == 2) {
            return;
        }
        updateRowMarks(cursorRow);
        updateColumnMarks(cursorCol);
    }

    // Marks row clues that are already satisfied, scanning from both ends of the row.
    private static void updateRowMarks(int row) {
        // A solved row keeps its marks untouched, since drawBoard draws all its clues solved
        // anyway.
        if (rowSolved[row]) {
            return;
        }
        int filled = 0;
        int run = 0;
        int clue = 0;
        rowMarks[row] = 0;
        // The left scan covers only the run of decided cells from the left edge, minus its last
        // cell, so a clue is marked only when its run is closed by a cross or the row end.
        for (int col = 0; col < gridCols && grid[col][row] != 0; col++) {
            filled++;
        }
        if (filled > 0) {
            filled--;
            for (int col = filled; col > -1 && grid[col][row] == 1 && grid[col + (col != gridCols - 1 ? 1 : 0)][row] == 2; col--) {
                filled--;
            }
        }
        for (int col = 0; col < filled; col++) {
            if (grid[col][row] == 1) {
                run++;
            }
            // Marks the next clue when the filled cells counted since the last mark equal it and
            // the run is closed; with clues [2, 1] and cells 1, 1, 2, clue 0 is marked.
            if (clue < countClues(rowClues[row]) && run == rowClues[row][clue] && (col + 1 >= gridCols || grid[col + 1][row] == 2)) {
                rowMarks[row] |= 2 << clue;
                clue++;
                run = 0;
            }
        }
        if (isLineComplete(row, false)) {
            rowSolved[row] = true;
        }
        // The right scan marks clues from the last one backward by counting filled cells inward
        // from the right edge.
        if (!rowSolved[row]) {
            int fromEnd = 0;
            int endRun = 0;
            for (int n = 0; n < gridCols && grid[gridCols - 1 - n][row] != 0; n++) {
                fromEnd++;
            }
            if (fromEnd > 0) {
                fromEnd--;
                for (int n = fromEnd; n > -1 && grid[gridCols - 1 - n][row] == 1
                        && grid[gridCols - 1 - n - (gridCols - 1 - n != 0 ? 1 : 0)][row] == 2; n--) {
                    fromEnd--;
                }
            }
            int endClue = countClues(rowClues[row]) - 1;
            for (int n = 0; n < fromEnd; n++) {
                if (grid[gridCols - 1 - n][row] == 1) {
                    endRun++;
                }
                if (endRun == rowClues[row][endClue]) {
                    rowMarks[row] |= 2 << endClue;
                    endClue--;
                    endRun = 0;
                }
            }
        }
        // Marking every clue is undone when the row is not complete, so all-marked clues cannot
        // show on a wrong row; with 2 clues the full mask is 6.
        int clueCount = countClues(rowClues[row]);
        if (rowMarks[row] == (2 << clueCount) - 2 && !isLineComplete(row, false)) {
            rowMarks[row] = 0;
        }
        // A row with no empty cell drops its marks; if it is solved, rowSolved already shows every
        // clue in the solved font.
        int marked = 0;
        for (int col = 0; col < gridCols; col++) {
            if (grid[col][row] != 0) {
                marked++;
            }
        }
        if (marked == gridCols) {
            rowMarks[row] = 0;
        }
    }

    // Column clues are stored bottom-up, so the top scan walks them from the last one.
    private static void updateColumnMarks(int col) {
        if (columnSolved[col]) {
            return;
        }
        // The top scan uses the same closing rule as the row scan, matching clues from the last
        // index down.
        int filled = 0;
        int run = 0;
        int matched = 0;
        int lastClue = countClues(columnClues[col]) - 1;
        columnMarks[col] = 0;
        for (int row = 0; row < gridRows && grid[col][row] != 0; row++) {
            filled++;
        }
        if (filled > 0) {
            filled--;
            for (int row = filled; row > -1 && grid[col][row] == 1 && grid[col][row + (row != gridRows - 1 ? 1 : 0)] == 2; row--) {
                filled--;
            }
        }
        for (int row = 0; row < filled; row++) {
            if (grid[col][row] == 1) {
                run++;
            }
            if (matched <= lastClue && run == columnClues[col][lastClue - matched] && (row + 1 >= gridRows || grid[col][row + 1] == 2)) {
                columnMarks[col] |= 2 << lastClue - matched;
                matched++;
                run = 0;
            }
        }
        if (isLineComplete(col, true)) {
            columnSolved[col] = true;
        }
        // The bottom scan starts at clue 0, the bottom run, and moves up through the clue list.
        if (!columnSolved[col]) {
            int fromEnd = 0;
            int endRun = 0;
            int endClue = 0;
            for (int n = 0; n < gridRows && grid[col][gridRows - 1 - n] != 0; n++) {
                fromEnd++;
            }
            if (fromEnd > 0) {
                fromEnd--;
                for (int n = fromEnd; n > -1 && grid[col][gridRows - 1 - n] == 1
                        && grid[col][gridRows - 1 - n - (gridRows - 1 - n != 0 ? 1 : 0)] == 2; n--) {
                    fromEnd--;
                }
            }
            for (int n = 0; n < fromEnd; n++) {
                if (grid[col][gridRows - 1 - n] == 1) {
                    endRun++;
                }
                if (endRun == columnClues[col][endClue]) {
                    columnMarks[col] |= 2 << endClue;
                    endClue++;
                    endRun = 0;
                }
            }
        }
        // As for rows, a fully marked but incomplete column and a column with no empty cell lose
        // their marks.
        int clueCount = countClues(columnClues[col]);
        if (columnMarks[col] == (2 << clueCount) - 2 && !isLineComplete(col, true)) {
            columnMarks[col] = 0;
        }
        int marked = 0;
        for (int row = 0; row < gridRows; row++) {
            if (grid[col][row] != 0) {
                marked++;
            }
        }
        if (marked == gridRows) {
            columnMarks[col] = 0;
        }
    }

    /**
     * Counts the clues before the ending zero: [1, 2, 0] gives 2, and a blank line's [0] gives 0.
     */
    private static int countClues(int[] values) {
        int count = 0;
        for (int n = 0; n < values.length; n++) {
            if (values[n] == 0) {
                return count;
            }
            count++;
        }
        return count;
    }

    /**
     * True when no cell is filled or crossed.
     */
    public static boolean isEmpty() {
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                if (grid[col][row] != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
