/*
 * Runs a phone game's screen state machine: update() reads keys and per-state logic to pick a
 * target state number, changeState() runs the exit hook of the current state, resolves redirecting
 * targets, builds the menu, dialog or message for the target and only then stores it in state, and
 * paint() draws the loading, logo and wipe effects before handing over to Phase. States of 100 and
 * above are updated and rendered by Screen. A ten-slot stack of packed screen-and-selection
 * values, filled by pushState() and popped through target 1, gives menus their way back. Startup
 * runs 2, 3, optionally 4, then 5, 6, the sound question, the logo animation 9 to 13, the frames
 * of 14 and the menu build of 21.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameFlow2 {
    /**
     * creditsTitleKey and creditsTextKey are string ids chosen from the item picked in state 28
     * and read when state 58 is shown.
     */
    private static int creditsTitleKey;
    private static int creditsTextKey;
    /**
     * headingKey and messageKey are string ids set by states 43 to 45 and by leaving state 51, and
     * displayed by state 59.
     */
    private static int headingKey;
    private static int messageKey;
    /**
     * Keeps the sound swap in case 14 to its first entry, although state 14 is entered once per
     * frame.
     */
    private static boolean introStarted = false;
    /**
     * Set when a level end screen is left with select; state 61 consumes it to start the level
     * list at item 0 with no restored selection.
     */
    private static boolean levelChosen = false;
    /**
     * Current screen number; values of 100 and above belong to Screen. Inside changeState it still
     * holds the screen being left until the final assignment, and several cases read it that way.
     */
    public static int state = 2;
    /**
     * Result of the last yes/no dialog: true only when the selected item equals the yes label.
     * States 7 and 8 read it as the answer to the sound question.
     */
    private static boolean audioOn;
    /**
     * Dialog targets for yes and no. failState defaults to 1, which pops the stack, and is put
     * back to 1 whenever state 33 is left.
     */
    private static int successState;
    private static int failState = 1;
    /**
     * Dialog question; any text after a '|' is shown as detail under it.
     */
    private static String promptText;
    /**
     * Link handed to the platform when state 38 runs; set just before moving there and cleared on
     * each main menu entry.
     */
    private static String linkUrl;
    /**
     * Scratch list reused by the builders in cases 21, 28, 42 and buildSoundMenu; each clears or
     * recreates it before filling.
     */
    private static Vector menuItems;
    /**
     * Return stack: each entry keeps a screen in its low 16 bits and the selected item above them.
     * Ten slots bound how deep screens may nest; an eleventh push throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] stateStack = new int[10];
    private static int stackDepth = 0;
    private static String[] mainMenuLabels;
    /**
     * Index 0 holds the no label and index 1 the yes label, set in state 5.
     */
    private static String[] answerLabels;
    private static String[] pauseMenuLabels;

    /**
     * Milliseconds carried between soft-key label shrink steps while a framework state runs.
     */
    private static int labelTimer;
    /**
     * Logo draw position; update() resets it to baseX/baseY each tick before state 9 moves it.
     */
    private static int splashX;
    private static int splashY;
    /**
     * Horizontal distance the logo travels in state 9: half of canvas width plus logo width.
     */
    private static int centerOffsetX;
    /**
     * Distance from the top of the canvas to the centred logo; the bounce height used in state 9.
     */
    private static int slideAmount;
    /**
     * Shared counter: milliseconds of slide in state 9, frame index in state 10 and milliseconds
     * of wipe in state 13; each of those cases resets it to 0 on entry.
     */
    private static int slideProgress;
    /**
     * Top-left position that centres the full logo on the canvas.
     */
    private static int baseX;
    private static int baseY;
    /**
     * Full logo image; released when the wipe of state 13 ends.
     */
    private static TileImage splashRight;
    /**
     * Image drawn by the logo states or handed to Phase in state 14; null draws nothing in paint.
     */
    private static TileImage splashLeft;
    /**
     * Frames shown in sequence: three logo frames in states 9 and 10, then the list left by
     * loadResources for state 14; nulled when that list is used up.
     */
    private static TileImage[] splashFrames;
    /**
     * loadedResourceCount and totalResourceCount feed the percentage shown while state 12 waits.
     */
    private static int loadedResourceCount;
    private static int totalResourceCount;
    /**
     * Index of the next splashFrames entry to show in state 14; reset to 0 when the list runs out.
     */
    private static int loaderState;
    /**
     * Selection to restore once a framework transition (60, 61, 62) reaches its menu; -1 means
     * none.
     */
    private static int pendingSelection = 0;

    /*
     * ------------------------------------------------------------------------
     * Screen transitions
     * ------------------------------------------------------------------------
     */

    public static void changeState(int targetState) {
        // Only state 57 clears this, so its message is laid over the current picture instead of
        // setting Control.needsInit for a full redraw.
        boolean fullRedraw = true;

        // Hooks for the screen being left
        switch (state) {
        // Exit hooks run before the target is resolved, so a dialog opened below (cases 6, 49, 56)
        // sets its prompt and targets after the reset of state 33.
        case 27: // sound menu: persist settings
            Control.saveSettings();
            break;
        // Clearing here does not lose the dialog's answer: update() copies successState or
        // failState into its target before calling changeState.
        case 33: // confirm dialog: reset return paths
            promptText = null;
            successState = 0;
            failState = 1;
            break;
        default:
            break;
        }

        // softKeys collects the mask passed to KeyInput.setLabels; selection is the item to
        // preselect, -1 for none.
        int softKeys = 0;
        int selection = -1;
        switch (targetState) {
        // Popping needs stackDepth above 0; update() asks for target 1 only then, or through a
        // dialog's failState after a push. Example: entry 196668 splits into screen 60 and
        // selection 3, so the main menu comes back with item 3 marked. The local selection briefly
        // holds the screen before the high bits overwrite it.
        case 1: { // pop state stack: screen in the low 16 bits, selection in the high bits
            int saved = stateStack[--stackDepth];
            stateStack[stackDepth] = 0;
            selection = saved & 0xFFFF;
            targetState = selection;
            selection = saved >>> 16;
            break;
        }
        // Without stored settings the sound is switched off and the question skipped; otherwise
        // the yes/no dialog opens with 7 for yes and 8 for no.
        case 6:
            if (Control.noSettings) {
                SoundPlayer.enabled = false;
                targetState = 9;
                break;
            }
            successState = 7;
            failState = 8;
            promptText = GameStrings.soundQuestion;
            targetState = 33;
            break;
        case 14:
            if (!introStarted) {
                introStarted = true;
                SoundPlayer.stopCurrent();
                SoundPlayer.release(184549687);
                SoundPlayer.play(184549688);
            }
            // Advance to the next splash frame each time this state is entered.
            if (loaderState < splashFrames.length) {
                splashLeft = splashFrames[loaderState];
                // The last frame of a demo build carries the demo banner text.
                if (Control.demoMode == 0 || loaderState != splashFrames.length - 1) {
                    Control.demoBanner = null;
                } else {
                    Control.demoBanner = ResourceLoader.getString(570360344);
                }
                // update() re-enters state 14 while Phase.mode is 8, so each re-entry moves one
                // step through the list.
                loaderState++;
                break;
            }
            // All frames shown: go to the main menu setup.
            splashFrames = null;
            loaderState = 0;
            Control.demoBanner = null;
            splashLeft = null;
            targetState = 21;
            break;
        case 49: { // reset confirmation
            // The current screen is pushed, so a no answer, with failState 1, pops straight back
            // to it.
            pushState();
            // Question and detail are joined by '|' so that case 33 splits them into title and
            // detail.
            StringBuffer sb = new StringBuffer(50);
            sb.append(ResourceLoader.getString(570360487));
            sb.append("|");
            sb.append(ResourceLoader.getString(570360348));
            successState = 50;
            failState = 1;
            promptText = sb.toString();
            targetState = 33;
            break;
        }
        case 51:
            // States 51 to 55 show a level result with a title and a stats or info body; select on
            // them is handled in update().
            Phase.showTitledMessage(GameStrings.levelCompleteTitle, Phase.getStatsText());
            softKeys = 1;
            break;
        case 52:
            Phase.showTitledMessage(GameStrings.levelFailedTitle, Phase.getLevelInfo());
            softKeys = 1;
            break;
        case 53:
            Phase.showTitledMessage(GameStrings.levelCompleteTitle, Phase.getLevelInfo());
            softKeys = 1;
            break;
        case 54:
            Phase.showTitledMessage(GameStrings.timeUpTitle, Phase.getStatsText());
            softKeys = 1;
            break;
        case 55:
            Phase.showTitledMessage(GameStrings.gameOverTitle, Phase.getStatsText());
            softKeys = 1;
            break;
        case 56:
            // Retry dialog: yes leads to 30, which goes on to the game screen 100, and no to the
            // main menu path 60.
            successState = 30;
            failState = 60; // main menu
            promptText = GameStrings.retryQuestion;
            softKeys = 1;
            targetState = 33;
            break;
        default:
            break;
        }

        // ---- Commit transition & set up the new screen ----
        if (targetState >= 100) {
            // Screen-framework states (>= 100)
            clearStack();
            // Framework targets drop the whole stack, so a pushed entry never survives into them;
            // Screen then updates and renders the state.
            state = targetState;
            Screen.showScreen(targetState);
        } else {
            switch (targetState) {
            case 4:
                // Language selection list.
                GameAssets.allocateArrays();
                // Loads buttons and font for the language list; state 5 loads them again only when
                // a bank is already active.
                GameAssets.loadButtons();
                BitmapFont.loadFont(33555013, 50332303);
                Phase.showMenu(ResourceLoader.types, null, null);
                Phase.layout(Control.canvasWidth / 2, Control.canvasHeight / 2, Control.canvasWidth - 2, 0, 432);
                softKeys = 1;
                break;
            case 9: {
                // Splash-logo reveal: hide the list and prepare the logo frames.
                Phase.visible = false;
                // The first two frames are TileImages built from splashRight with the arguments
                // shown; the third is splashRight itself.
                int frameH = splashRight.getHeight();
                splashFrames = new TileImage[3];
                splashFrames[0] = new TileImage(splashRight, 0, 60, frameH);
                splashFrames[1] = new TileImage(splashRight, 0, 79, frameH);
                splashFrames[2] = splashRight;
                slideProgress = 0;
                // Shift binds looser than '+', so this is (canvas width + logo width) / 2.
                // Example: canvas 240 and logo 200 give 220 and baseX 20, so state 9 starts the
                // logo at x 240 and ends it at 20.
                centerOffsetX = Control.canvasWidth + splashRight.getWidth() >> 1;
                // slideAmount equals baseY, the top offset of the vertically centred logo.
                slideAmount = (Control.canvasHeight - frameH) / 2;
                baseX = (Control.canvasWidth - splashRight.getWidth()) / 2;
                baseY = slideAmount;
                SoundPlayer.play(184549687);
                break;
            }
            case 10:
                // Logo in place: run the frame cycle.
                slideProgress = 0;
                splashX = baseX;
                splashY = baseY;
                // Timer 1 paces the frame steps counted in update().
                CooldownTimers.startDefault();
                break;
            case 11:
                // Hold the full logo on screen briefly.
                splashLeft = splashRight;
                CooldownTimers.start(1, 800);
                break;
            case 12:
                // Loading banner below the logo; start the loader thread.
                Phase.showProgress(String.valueOf(GameStrings.loadingText));
                Phase.layout(Control.canvasWidth / 2, baseY + splashRight.getHeight() + BitmapFont.getLineHeight() + 20,
                        splashRight.getWidth(), 20, 16);
                // Thread 0 does the loading; state 12 waits until Control.threads[0] becomes null.
                Control.startThread(0);
                break;
            case 13:
                // slideProgress restarts as the wipe's millisecond count, and the Phase view is
                // hidden so only the logo and bars are drawn.
                slideProgress = 0;
                Phase.visible = false;
                CooldownTimers.start(1, 1000);
                break;
            case 14:
                if (splashLeft != null) {
                    // Shows the frame picked by the first switch, centred.
                    Phase.showSplash(splashLeft);
                    Phase.layout(Control.canvasWidth / 2, Control.canvasHeight / 2, 0, 0, 240);
                }
                break;
            case 21: {
                // Build the main menu and the in-game menu.
                SaveGame.load();
                // Main menu items depend on the build: a demo entry first, sound only with
                // settings, more games unless upSell is "0". update() treats any item matching
                // none of its branches, the exit label among them, as exit.
                menuItems = new Vector(20);
                if (Control.demoMode != 0) {
                    Control.localeTag = ResourceLoader.getString(570360368);
                    menuItems.addElement(Control.localeTag);
                }
                menuItems.addElement(GameStrings.playLabel);
                menuItems.addElement(GameStrings.mode3Label);
                if (!Control.noSettings) {
                    menuItems.addElement(GameStrings.soundLabel);
                }
                menuItems.addElement(GameStrings.creditsLabel);
                menuItems.addElement(GameStrings.aboutLabel);
                if (!"0".equals(Control.upSell)) {
                    menuItems.addElement(GameStrings.moreGamesLabel);
                }
                menuItems.addElement(GameStrings.exitLabel);
                mainMenuLabels = Strings.toArray(menuItems);
                String menuIds[] = new String[2] ;
                menuIds[0] = ResourceLoader.getString(0);
                menuIds[1] = ResourceLoader.getString(0);
                String scoreIds[] = new String[1] ;
                scoreIds[0] = "Scores";
                // The vector is recreated for the pause menu: resume, credits, optional sound,
                // quit.
                menuItems = new Vector(5);
                menuItems.addElement(GameStrings.resumeLabel);
                menuItems.addElement(GameStrings.creditsLabel);
                if (!Control.noSettings) {
                    menuItems.addElement(GameStrings.soundLabel);
                }
                menuItems.addElement(GameStrings.quitLabel);
                pauseMenuLabels = Strings.toArray(menuItems);
                break;
            }
            case 22: // main menu
                Phase.showMenu(mainMenuLabels, null, null);
                Phase.layout(Control.canvasWidth >> 1, GameAssets.frameOffset, 0,
                        Control.canvasHeight - GameAssets.titleFontHeight, 432);
                linkUrl = null;
                softKeys = 3;
                // With the stack emptied here, back on the main menu never pops; update() turns it
                // into the exit question instead.
                clearStack();
                break;
            case 24:
                Phase.showScores(HighScoreTable.names, HighScoreTable.scores);
                Phase.layout(Control.canvasWidth / 2, Control.canvasHeight / 2, Control.canvasWidth * 3 / 4, 0, 176);
                // state is still the screen being left: after a score entry in state 31 the stack
                // is cleared and only the first label bit is set.
                if (state == 31) {
                    clearStack();
                    softKeys = 1;
                }
                break;
            // The sound entries depend on the stack top, so the caller must push before coming
            // here, as update() does for states 22 and 32.
            case 27:
                // Sound settings panel.
                Phase.showMenu(buildSoundMenu(), GameStrings.soundLabel, null);
                Phase.layout(Control.canvasWidth >> 1, Math.max(GameAssets.frameOffset, Control.canvasHeight >> 1), 0,
                        Control.canvasHeight - GameAssets.titleFontHeight, 432);
                softKeys = 4;
                break;
            case 28: // credits menu
                // Credits index of four sections; update() maps the chosen label to a title and
                // text id for state 58.
                menuItems.removeAllElements();
                menuItems.addElement(GameStrings.creditsSection0Label);
                menuItems.addElement(GameStrings.creditsSection1Label);
                menuItems.addElement(GameStrings.creditsSection2Label);
                menuItems.addElement(GameStrings.creditsSection3Label);
                Phase.showMenu(Strings.toArray(menuItems), GameStrings.creditsLabel, null);
                Phase.layout(Control.canvasWidth >> 1, GameAssets.frameOffset, 0,
                        Control.canvasHeight - GameAssets.titleFontHeight, 432);
                softKeys = 1;
                break;
            case 29: {
                // "About" screen.
                StringBuffer about = new StringBuffer();
                about.append("Poppin' Panda");
                about.append("\n");
                about.append("Version ");
                about.append(Control.version);
                about.append("\n");
                about.append("Example Studio");
                about.append("\n");
                about.append("\n");
                about.append(ResourceLoader.getString(570360469));
                about.append("\n");
                about.append("\n");
                about.append(ResourceLoader.getString(570360476));
                about.append("\n");
                about.append("\n");
                about.append(ResourceLoader.getString(570360422));
                Phase.showMessage(about.toString(), GameStrings.aboutLabel, false, true, null);
                Phase.layout(Control.canvasWidth >> 1, GameAssets.frameOffset + BitmapFont.getLineHeight(), 0,
                        Control.canvasHeight - GameAssets.titleFontHeight - BitmapFont.getLineHeight(), 304);
                break;
            }
            case 30:
                // Clears the stack and held keys before update() moves on to the game screen 100.
                clearStack();
                KeyInput.downKeys = 0;
                break;
            case 32: // in-game menu
                Phase.showMenu(pauseMenuLabels, GameStrings.pauseTitle, null);
                Phase.layout(Control.canvasWidth >> 1, Math.max(GameAssets.frameOffset, Control.canvasHeight >> 1), 0,
                        Control.canvasHeight - GameAssets.titleFontHeight, 432);
                softKeys = 1;
                break;
            case 33: {
                // Yes/no dialog; the prompt may hold a detail text after '|' (124).
                String question = promptText;
                String detail = null;
                int separator;
                // indexOf(124) finds '|'. Example: a prompt "A|B" shows A as the question and B as
                // detail; a prompt without '|' is shown whole with no detail.
                if (promptText != null && (separator = promptText.indexOf(124)) != -1) {
                    question = promptText.substring(0, separator);
                    detail = promptText.substring(separator + 1);
                }
                Phase.showMenu(answerLabels, question, detail);
                Phase.layout(Control.canvasWidth >> 1,
                        Math.max(GameAssets.frameOffset + BitmapFont.getLineHeight(), Control.canvasHeight >> 1), 0,
                        Control.canvasHeight - GameAssets.titleFontHeight, 432);
                // Preselects index 1, which is "yes" in answerLabels; for the sound question when the
                // stored settings had sound on.
                if (question.equals(GameStrings.retryQuestion) || question.equals(GameStrings.soundQuestion) && !SoundPlayer.muted) {
                    selection = 1;
                }
                softKeys = 1;
                break;
            }
            case 34: {
                // Demo info screen: intro text plus optional level count and time limit.
                String hint = new StringBuffer().append(ResourceLoader.getString(570360344)).append("\n")
                        .toString();
                if (Control.demoLevels > 0) {
                    String levelText = Strings
                            .formatArgs(ResourceLoader.getString(570360343),
                                    new String[] {
                                            String.valueOf(Control.demoLevels)
                                    });
                    hint = new StringBuffer().append(hint).append("\n").append(levelText).toString();
                }
                // The duration is in milliseconds and shown in seconds; example: 90000 is shown as
                // 90. A limit of 0 or less adds no line.
                if (Control.demoDuration > 0) {
                    String duration = Strings.formatArgs(ResourceLoader.getString(570360393),
                            new String[] {
                                    String.valueOf(Control.demoDuration / 1000)
                            });
                    hint = new StringBuffer().append(hint).append("\n").append(duration).toString();
                }
                Phase.showMessage(hint, null, true, false, null);
                Phase.layout(Control.canvasWidth / 2, Control.canvasHeight / 2, 0, 0, 240);
                clearStack();
                softKeys = 24;
                break;
            }
            case 35: {
                // Demo upsell screen.
                String upsellText = new StringBuffer().append(ResourceLoader.getString(570360344)).append("\n\n")
                        .append(ResourceLoader.getString(570360457)).append("\n\n").toString();
                // Demo mode 2 ends with one closing text and other modes with another; soft keys
                // differ the same way, and select on 35 or 36 opens the demo link only in mode 2.
                if (Control.demoMode == 2) {
                    upsellText = new StringBuffer().append(upsellText).append(ResourceLoader.getString(570360475))
                            .toString();
                } else {
                    upsellText = new StringBuffer().append(upsellText).append(ResourceLoader.getString(570360381))
                            .toString();
                }
                Phase.showMessage(upsellText, null, true, false, null);
                Phase.layout(Control.canvasWidth / 2, Control.canvasHeight / 2, 0, 0, 240);
                clearStack();
                softKeys = Control.demoMode == 2 ? 80 : 16;
                break;
            }
            case 36: {
                // Same as 35 with different soft keys (demo time is up).
                String demoText = new StringBuffer().append(ResourceLoader.getString(570360344)).append("\n\n")
                        .append(ResourceLoader.getString(570360457)).append("\n\n").toString();

                if (Control.demoMode == 2) {
                    demoText = new StringBuffer().append(demoText).append(ResourceLoader.getString(570360475))
                            .toString();
                } else {
                    demoText = new StringBuffer().append(demoText).append(ResourceLoader.getString(570360381))
                            .toString();
                }
                Phase.showMessage(demoText, null, true, false, null);
                Phase.layout(Control.canvasWidth / 2, Control.canvasHeight / 2, 0, 0, 240);
                clearStack();
                softKeys = Control.demoMode == 2 ? 96 : 32;
                break;
            }
            case 37: {
                // Each '|' in the string becomes a line break.
                String upsellMsg = Strings.replaceAll(ResourceLoader.getString(570360426), "|", "\n");
                Object url = null;
                Phase.showMessage(upsellMsg, null, true, false, null);
                Phase.layout(Control.canvasWidth / 2, Control.canvasHeight / 2, 0, 0, 240);
                break;
            }
            case 38:
            case 39:
                // Both hide the Phase view and clear the stack; on the next tick update() hands
                // linkUrl to the platform for 38.
                Phase.visible = false;
                clearStack();
                break;
            case 42: // game mode menu
                menuItems.removeAllElements();
                menuItems.addElement(GameStrings.mode0Label);
                menuItems.addElement(GameStrings.mode1Label);
                menuItems.addElement(GameStrings.mode2Label);
                menuItems.addElement(GameStrings.modeHelpLabel);
                Phase.showMenu(Strings.toArray(menuItems), GameStrings.modeMenuTitle, null);
                Phase.layout(Control.canvasWidth >> 1, GameAssets.frameOffset, 0,
                        Control.canvasHeight - GameAssets.titleFontHeight, 432);
                softKeys = 1;
                break;
            case 43:
                // States 43 to 46 store the game mode; update() then goes to level select 61, for
                // modes 0 to 2 first through the intro message 59 on their first use.
                Screen.mode = 0;
                softKeys = 1;
                break;
            case 44:
                Screen.mode = 1;
                softKeys = 1;
                break;
            case 45:
                Screen.mode = 2;
                softKeys = 1;
                break;
            case 46:
                Screen.mode = 3;
                softKeys = 1;
                break;
            case 47:
                Phase.showMessage(Phase.rankingText(), GameStrings.modeHelpLabel, false, true, null);
                Phase.layout(0, GameAssets.panelOffset, 0, Control.canvasHeight - GameAssets.panelOffset, 260);
                Phase.mode = 7;
                break;
            case 48: {
                // Level select: heading is the name of the current game mode.
                String heading = ResourceLoader.getString( 570360239 + Screen.mode);
                Phase.showLevelSelect(heading);

                Phase.layout(0, Control.canvasHeight / 4, 0, 0, 416);

                softKeys = 1;
                // Preselects the entry given by SaveGame.countUnlocked for the mode.
                selection = SaveGame.countUnlocked(Screen.mode);
                break;
            }
            case 57:
                // Level end message set up by the game screen.
                Phase.showMessage(Screen.tipText, Screen.tipTitle, true, false, Screen.icon);
                Phase.layout(Control.canvasWidth / 2, Control.canvasHeight - 3, 0, 0, 408);
                softKeys = 1;
                // The message overlays the game picture, so no full redraw is requested; tipText
                // is cleared after use.
                fullRedraw = false;
                Screen.tipText = null;
                break;
            case 58:
                // Credits page chosen in state 28.
                pushState();

                // Before this show, pushState stored state 28 with its item, so back pops to the
                // credits menu on the same section.
                Phase.showMessage(ResourceLoader.getString(creditsTextKey), ResourceLoader.getString(creditsTitleKey),
                        false, true, null);
                Phase.layout(Control.canvasWidth >> 1, GameAssets.frameOffset + BitmapFont.getLineHeight(), 0,
                        Control.canvasHeight - GameAssets.titleFontHeight - BitmapFont.getLineHeight(), 304);
                break;
            case 59:
                // Unlock message chosen in update().
                Phase.showMessage(ResourceLoader.getString(messageKey), ResourceLoader.getString(headingKey), false,
                        true, null);
                // The three level-unlock texts set when leaving state 51 use a margin of three
                // line heights; the mode intro texts from 43 to 45 use the panel below the title.
                if (messageKey != 570360277 && messageKey != 570360281 && messageKey != 570360279) {
                    Phase.layout(0, GameAssets.panelOffset, 0, Control.canvasHeight - GameAssets.panelOffset, 260);
                } else {
                    int margin = BitmapFont.getLineHeight() * 3;
                    Phase.layout(0, margin, 0, Control.canvasHeight - (margin << 1), 260);
                }
                softKeys = 1;
                break;
            case 60:
                // Main menu via the screen framework.
                KeyInput.setLabels(0);
                // Keeps a popped selection until the framework reaches the menu, where the second
                // block restores it.
                pendingSelection = selection;
                Screen.requestScreen(11, 22);
                break;
            case 61: {
                // Level select via the screen framework.
                if (levelChosen) {
                    levelChosen = false;
                    pendingSelection = -1;
                    selection = -1;
                    Phase.selected = 0;
                } else {
                    pendingSelection = selection;
                }
                // Only coming from 46 keeps the current item, so the main menu entry pushed below
                // stays on the chosen item.
                if (state != 46) {
                    Phase.selected = 0;
                }
                // Push the main menu as the return target.
                int previousState = state;
                // pushState reads the global state, so it is set to 60 for the push to store a
                // main menu return entry, then restored.
                state = 60;
                pushState();
                state = previousState;
                KeyInput.setLabels(0);
                Screen.requestScreen(12, 48);
                break;
            }
            case 62:
                // Game mode menu via the screen framework.
                KeyInput.setLabels(0);
                pendingSelection = selection;
                Screen.requestScreen(11, 42);
                break;
            case 63: {
                String limitText = new StringBuffer().append(ResourceLoader.getString(570360344)).append("\n\n")
                        .append(ResourceLoader.getString(570360381)).toString();

                Object upsellUrl = null;
                Phase.showMessage(limitText, null, true, false, null);
                Phase.layout(Control.canvasWidth / 2, Control.canvasHeight / 2, 0, 0, 240);
                clearStack();
                softKeys = 32;
                break;
            }
            default:
                break;
            }
            // A selection from a pop or case 48 is applied first; pendingSelection below then
            // overrides it.
            if (selection != -1) {
                Phase.select(selection);
            }
            // 60 to 62 set their labels themselves and keep pendingSelection for the screen the
            // framework reaches afterwards.
            if (targetState != 60 && targetState != 61 && targetState != 62 && targetState != 100) {
                // Restore the selection saved for a framework screen
                if (pendingSelection != -1) {
                    Phase.select(pendingSelection);
                    pendingSelection = -1;
                }
                if (stackDepth > 0) {
                    // Bit 2 is added whenever a return entry exists.
                    softKeys |= 2;
                }
                KeyInput.setLabels(softKeys);
            }
            Phase.ready = true;
            Control.needsInit = fullRedraw;
        }

        state = targetState;
    }

    /*
     * ------------------------------------------------------------------------
     * Per-frame update
     * ------------------------------------------------------------------------
     */

    public static void update(int elapsed) {
        // Screen's transition clock advances here even for states below 100, so 60 to 62 can wait
        // for it.
        if (Screen.transitioning) {
            Screen.frameTimer += elapsed;
        }
        // Any key this frame skips the logo animations.
        boolean keyPressed = KeyInput.frameKeys != 0;
        int phaseMode = Phase.mode;
        boolean backPressed = KeyInput.isPressed(8388608);
        boolean selectPressed = KeyInput.isPressed(16777216);
        int transitionTo = 0; // 0 = no screen change
        // The logo position is recomputed each tick; only state 9 moves it away from the centre.
        splashX = baseX;
        splashY = baseY;
        if (state >= 100) {
            // Every 500 ms of framework time shrinks KeyInput.labelHeight by one and the remainder
            // carries over. Example: two ticks of 300 ms reach 600, lower the height once and keep
            // 100.
            if (KeyInput.labelHeight > 0 && !Screen.transitioning) {
                labelTimer += elapsed;
                if (labelTimer > 500) {
                    labelTimer -= 500;
                    KeyInput.labelHeight--;
                }
            }
            transitionTo = Screen.updateMenu(elapsed);
            // Demo time counts only in framework states; past a positive demoDuration the
            // demo-over screen 36 replaces Screen's choice.
            if (Control.demoMode != 0) {
                Control.demoElapsed += elapsed;
                if (Control.demoDuration > 0 && Control.demoElapsed > Control.demoDuration) {
                    transitionTo = 36;
                }
            }
        } else {
            if (backPressed) {
                // Back pops when an entry exists. The main menu always has an empty stack, so
                // there it asks the exit question and pushes the menu, letting no (failState 1)
                // pop back to it.
                if (stackDepth > 0) {
                    transitionTo = 1;
                } else if (state == 22) {
                    promptText = GameStrings.exitQuestion;
                    successState = 39;
                    transitionTo = 33;
                    pushState();
                } else if (state == 36) {
                    transitionTo = 60;
                } else if (state == 63) {
                    transitionTo = 60;
                } else if (state == 35) {
                    transitionTo = 39;
                } else if (state == 34) {
                    transitionTo = 39;
                }
            }
            if (selectPressed) {
                String selected = Phase.getSelectedItem();
                // Menu choices that open another screen push the current one.
                switch (state) {
                // Each main menu choice sets a target; any item matching no branch, the exit label
                // among them, opens the exit question.
                case 22:
                    if (selected.equals(GameStrings.playLabel)) {
                        // Starting play in a demo shows the demo intro 34 and restarts the demo
                        // clock.
                        if (Control.demoMode != 0) {
                            transitionTo = 34;
                            Control.demoElapsed = 0;
                            break;
                        }
                        transitionTo = 62;
                        break;
                    }
                    if (selected.equals(GameStrings.mode3Label)) {
                        transitionTo = 46;
                        break;
                    }
                    if (selected.equals(ResourceLoader.getString(570360421))) {
                        transitionTo = 24;
                        break;
                    }
                    if (selected.equals(GameStrings.soundLabel)) {
                        transitionTo = 27;
                        break;
                    }
                    if (selected.equals(GameStrings.creditsLabel)) {
                        transitionTo = 28;
                        break;
                    }
                    if (selected.equals(GameStrings.aboutLabel)) {
                        transitionTo = 29;
                        break;
                    }
                    if (selected.equals(GameStrings.moreGamesLabel)) {
                        // upSell "2" opens the link through 38; other values show the message of
                        // 37.
                        if (Control.upSell.equals("2")) {
                            linkUrl = Control.upSellUrl;
                            transitionTo = 38;
                            break;
                        }
                        transitionTo = 37;
                        break;
                    }
                    // The demo entry links out in demo mode 2 and shows the limit screen 63 in
                    // demo mode 1.
                    if (Control.demoMode == 2 && selected.equals(Control.localeTag)) {
                        linkUrl = Control.demoUrl;
                        transitionTo = 38;
                        break;
                    }
                    if (Control.demoMode == 1 && selected.equals(Control.localeTag)) {
                        transitionTo = 63;
                        break;
                    }
                    promptText = GameStrings.exitQuestion;
                    successState = 39;
                    transitionTo = 33;
                    break;
                case 32:
                    if (selected.equals(GameStrings.creditsLabel)) {
                        transitionTo = 28;
                    } else if (selected.equals(GameStrings.soundLabel)) {
                        transitionTo = 27;
                    } else if (selected.equals(GameStrings.quitLabel)) {
                        promptText = GameStrings.quitQuestion;
                        if (Control.demoMode != 0) {
                            successState = 36;
                        } else {
                            successState = 60;
                        }
                        transitionTo = 33;
                    } else {
                        // Any other pause item, the resume label among them, returns to the game
                        // screen 101.
                        transitionTo = 101;
                    }
                    KeyInput.clearActions();
                    break;
                case 42:
                    if (selected.equals(GameStrings.mode0Label)) {
                        transitionTo = 43;
                        break;
                    }
                    if (selected.equals(GameStrings.mode1Label)) {
                        transitionTo = 44;
                        break;
                    }
                    if (selected.equals(GameStrings.mode2Label)) {
                        transitionTo = 45;
                        break;
                    }
                    if (selected.equals(GameStrings.modeHelpLabel)) {
                        transitionTo = 47;
                    }
                    break;
                case 48:
                    // In mode 3 a level whose slot x is 0 cannot be started; select does nothing.
                    if (Screen.mode == 3 && SaveGame.slots[Phase.levelIndex].x == 0) {
                        break;
                    }
                    // The entry pushed below is dropped again, as changeState clears the stack for
                    // targets of 100 and above.
                    transitionTo = 100;
                    break;
                default:
                    break;
                }
                // A target set so far, by the choices of 22, 32, 42 and 48 or by a back press in
                // the same frame, pushes the current screen; the switch below sets targets without
                // a return entry.
                if (transitionTo != 0) {
                    pushState();
                }
                switch (state) {
                // Phase.selected must index ResourceLoader.names in the order of the list built in
                // case 4.
                case 4:
                    // Language chosen: load its strings.
                    ResourceLoader.selectBank(ResourceLoader.names[Phase.selected]);
                    GameStrings.initCoreStrings();
                    GameStrings.initStrings();
                    transitionTo = 5;
                    break;
                case 24:
                    transitionTo = 60;
                    break;
                case 27:
                    // startsWith matches the toggle item, whose label carries an on/off suffix;
                    // the list is rebuilt afterwards so the suffix follows the new setting.
                    if (selected.startsWith(GameStrings.soundToggleLabel)) {
                        toggleAudio(0);
                    } else if (selected.startsWith(GameStrings.muteLabel)) {
                        toggleAudio(1);
                    } else if (selected.equals(GameStrings.resetLabel)) {
                        transitionTo = 49;
                    }
                    Phase.setItems(buildSoundMenu());
                    break;
                case 28:
                    transitionTo = 58;
                    // 58 is the target for every section; the matching label picks the title and
                    // text ids it shows.
                    if (selected.equals(GameStrings.creditsSection0Label)) {
                        creditsTitleKey = 570360374;
                        creditsTextKey = 570360449;
                        break;
                    }
                    if (selected.equals(GameStrings.creditsSection1Label)) {
                        creditsTitleKey = 570360418;
                        creditsTextKey = 570360414;
                        break;
                    }
                    if (selected.equals(GameStrings.creditsSection2Label)) {
                        creditsTitleKey = 570360377;
                        creditsTextKey = 570360489;
                        break;
                    }
                    if (selected.equals(GameStrings.creditsSection3Label)) {
                        creditsTitleKey = 570360479;
                        creditsTextKey = 570360356;
                    }
                    break;
                case 33:
                    // Every dialog answer goes through here: yes leads to successState, anything
                    // else to failState.
                    audioOn = GameStrings.yesLabel.equals(Phase.getSelectedItem());
                    transitionTo = audioOn ? successState : failState;
                    break;
                case 34:
                    transitionTo = 62;
                    // Return to the main menu (60) with selection 1.
                    stateStack[stackDepth++] = 65596;
                    break;
                case 35:
                case 36:
                    // 35 and 36 link out only in demo mode 2; otherwise select leaves the screen
                    // unchanged.
                    if (Control.demoMode == 2) {
                        linkUrl = Control.demoUrl;
                        transitionTo = 38;
                    }
                    break;
                case 37:
                    if (Control.upSell.equals("2")) {
                        linkUrl = Control.upSellUrl;
                        transitionTo = 38;
                    }
                    break;
                case 51:
                    // Level completed: announce a mode unlocked by this level once.
                    Phase.visible = false;
                    levelChosen = true;
                    // The first completion of level index 29, 59 or 89 shows an unlock message;
                    // its flag is set at once so it is not shown again while the flag stays set.
                    // Otherwise the level list follows.
                    if (Phase.levelIndex == 29 && !SaveGame.unlocked[1]) {
                        headingKey = 570360239;
                        messageKey = 570360277;
                        transitionTo = 59;
                        SaveGame.unlocked[1] = true;
                        break;
                    }
                    if (Phase.levelIndex == 59 && !SaveGame.unlocked[3]) {
                        headingKey = 570360240;
                        messageKey = 570360279;
                        transitionTo = 59;
                        SaveGame.unlocked[3] = true;
                        break;
                    }
                    if (Phase.levelIndex == 89 && !SaveGame.unlocked[5]) {
                        headingKey = 570360241;
                        messageKey = 570360281;
                        transitionTo = 59;
                        SaveGame.unlocked[5] = true;
                        break;
                    }
                    transitionTo = 61;
                    break;
                case 52:
                case 53:
                case 54:
                case 55:
                    if (selectPressed) {
                        Phase.visible = false;
                        levelChosen = true;
                        transitionTo = 61;
                    }
                    break;
                case 57:
                    // Select on the level end message goes back to the game screen 101.
                    transitionTo = 101;
                    KeyInput.clearActions();
                    break;
                case 59:
                    transitionTo = 61;
                    break;
                default:
                    break;
                }
            }

            // ---- Per-state logic, every tick ----
            switch (state) {
            // State 2 spends one tick on the loading text; it moves on without changeState, so no
            // screen is set up.
            case 2:
                state = 3;
                break;
            case 3:
                // Loads the index and properties, sizes the buffer to the canvas and reads stored
                // settings; without an active language bank the language list 4 comes first.
                ResourceLoader.loadIndex();
                Control.readAppProperties();
                Control.resizeBuffer(((Displayable) Control.canvas).getWidth(),
                        ((Displayable) Control.canvas).getHeight());
                Control.loadStoredSettings();
                Phase.reset( 0);
                // Font.getFont(0, 1, 8) asks for the system face in bold style at small size.
                BitmapFont.setFont( Font.getFont( 0, 1, 8), 15906560);
                if (ResourceLoader.activeBank == -1) {
                    transitionTo = 4;
                } else {
                    transitionTo = 5;
                }
                break;
            case 5:
                // Reads a resource group, sets the dialog answers, builds the logo from its bytes
                // and evicts them, preloads sounds, reads key character sets from strings and
                // loads the font before the sound question.
                ResourceLoader.readResources(ResourceLoader.getIntArray(621281809));
                answerLabels = new String[] {
                        GameStrings.noLabel, GameStrings.yesLabel
                };
                splashRight = new TileImage(Bytes.loadBytes(33555064));

                ResourceLoader.evict(33555064);
                SoundPlayer.preload(0);
                SoundPlayer.preload(0);
                SoundPlayer.preload(0);
                SoundPlayer.preload(0);
                SoundPlayer.preload(0);
                SoundPlayer.preload(0);
                SoundPlayer.preload(0);
                SoundPlayer.preload(184549687);
                SoundPlayer.preload(0);
                SoundPlayer.preload(0);
                SoundPlayer.preload(0);
                SoundPlayer.preload(184549689);
                SoundPlayer.preload(0);
                SoundPlayer.preload(0);
                SoundPlayer.preload(0);
                SoundPlayer.preload(0);
                SoundPlayer.preload(0);
                SoundPlayer.preload(0);
                SoundPlayer.preload(184549688);
                SoundPlayer.preload(0);
                SoundPlayer.preload(184549690);
                SoundPlayer.preload(0);
                KeyInput.okChars = ResourceLoader.getString(570360350).toCharArray();
                KeyInput.softLeftAltChars = ResourceLoader.getString(570360484).toCharArray();
                KeyInput.softLeftChars = ResourceLoader.getString(570360378).toCharArray();
                KeyInput.plusChars = ResourceLoader.getString(570360480).toCharArray();
                KeyInput.softRightAltChars = ResourceLoader.getString(570360419).toCharArray();
                KeyInput.softRightChars = ResourceLoader.getString(570360454).toCharArray();
                KeyInput.minusChars = ResourceLoader.getString(570360420).toCharArray();
                if (ResourceLoader.activeBank >= 0) {
                    GameAssets.allocateArrays();
                    GameAssets.loadButtons();
                }
                BitmapFont.loadFont( 33555013, 50332303);
                transitionTo = 6;
                break;
            case 7:
            case 8:
                // Answer to the sound question.
                SoundPlayer.enabled = audioOn;
                // Both 7 and 8 land here, so audioOn alone decides; a yes also clears muting.
                if (audioOn) {
                    SoundPlayer.muted = false;
                }
                transitionTo = 9;
                break;
            // Progress grows by at most 200 ms per tick, so one long stall cannot skip the
            // animation; past 1500 ms the frame cycle 10 follows.
            case 9: {
                // Logo bounces in from the right.
                slideProgress += Math.min(elapsed, 200);
                if (keyPressed) {
                    transitionTo = 12;
                    break;
                }
                if (slideProgress > 1500) {
                    transitionTo = 10;
                    break;
                }
                // The vertical path is a parabola repeating every 500 ms: offsetY runs from -250
                // to 249 and 62500 is 250 squared. At progress 0, 500 and 1000 the logo sits at
                // slideAmount, centred; at 250 it touches the top. Example: slideAmount 110 at 375
                // gives offsetY 125 and y 110 * 15625 / 62500 = 27.
                int offsetY = slideProgress % 500 - 250;
                splashY = slideAmount * (offsetY * offsetY) / 62500;
                // x moves linearly from canvasWidth at progress 0 to about baseX at 1500, since
                // canvasWidth - centerOffsetX equals baseX up to rounding. Example: width 240 and
                // centerOffsetX 220 at 1000 give 20 + 146 = 166.
                splashX = Control.canvasWidth - centerOffsetX + centerOffsetX * (1500 - slideProgress) / 1500;
                splashLeft = splashFrames[0];
                break;
            }
            case 10:
                // Splash frame cycle: advance frames until all are shown.
                if (keyPressed) {
                    transitionTo = 12;
                    break;
                }
                // Each expiry of timer 1 advances one frame. After the last one the full logo is
                // held in state 11 (800 ms, or until a key is pressed).
                if (CooldownTimers.tick(1, elapsed)) {
                    slideProgress++;
                }
                if (slideProgress < splashFrames.length) {
                    splashLeft = splashFrames[slideProgress];
                    break;
                }
                transitionTo = 11;
                break;
            case 11:
                if (keyPressed || CooldownTimers.tick(1, elapsed)) {
                    transitionTo = 12;
                }
                break;
            case 12:
                // Wait for the loader thread; meanwhile show its progress.
                if (Control.threads[0] == null) {
                    transitionTo = 13;
                    break;
                }
                // Adding 1 to the total keeps the divisor positive. Example: 1 loaded, loopIndex
                // 10 and total 24 give 11 * 100 / 25 = 44.
                Phase.progress = (loadedResourceCount + ResourceLoader.loopIndex) * 100 / (totalResourceCount + 1);
                break;
            case 13:
                // The wipe lasts until timer 1 (1000 ms) expires or a key is pressed. slideProgress
                // collects the milliseconds that set the bar height in paint().
                if (!keyPressed && !CooldownTimers.tick(1, elapsed)) {
                    slideProgress += elapsed;
                    break;
                }
                // The logo is released once the wipe ends; from here no paint case draws it.
                splashRight = null;
                transitionTo = 14;
                break;
            case 14:
                // phaseMode was read before Phase.update; while it is 8, state 14 is re-entered so
                // changeState shows the next frame or, after the last, goes to 21.
                if (phaseMode == 8) {
                    transitionTo = 14;
                }
                break;
            case 21:
                transitionTo = 60;
                break;
            case 30:
                transitionTo = 100;
                break;
            case 31:
                // Inserts an entry into HighScoreTable and saves settings before showing the score
                // table 24.
                HighScoreTable.insertEntry(0, null);
                Control.saveSettings();
                transitionTo = 24;
                break;
            case 38:
                // Hand the pending link to the platform.
                Control.platformUrl = linkUrl;
                transitionTo = 39;
                break;
            case 43:
                // Modes 0 to 2 show their intro message 59 the first time; the flag is set at
                // once, and 59 leads on to 61.
                transitionTo = 61;
                headingKey = 570360239;
                messageKey = 570360276;
                if (!SaveGame.unlocked[0]) {
                    transitionTo = 59;
                    SaveGame.unlocked[0] = true;
                }
                break;
            case 44:
                transitionTo = 61;
                headingKey = 570360240;
                messageKey = 570360278;
                if (!SaveGame.unlocked[2]) {
                    transitionTo = 59;
                    SaveGame.unlocked[2] = true;
                }
                break;
            case 45:
                transitionTo = 61;
                headingKey = 570360241;
                messageKey = 570360280;
                if (!SaveGame.unlocked[4]) {
                    transitionTo = 59;
                    SaveGame.unlocked[4] = true;
                }
                break;
            case 46:
                transitionTo = 61;
                break;
            case 50:
                // Reset confirmed.
                SaveGame.reset();
                SaveGame.save();
                transitionTo = 60;
                break;
            case 60:
            case 61:
            case 62:
                // Once Screen's transition finishes, its pendingParam gives the next state.
                if (!Screen.transitioning) {
                    transitionTo = Screen.pendingParam;
                }
                break;
            default:
                break;
            }
        }

        // The switch happens before Phase.update, so a newly built screen gets this tick's update.
        if (transitionTo != 0) {
            changeState(transitionTo);
        }
        Phase.update(elapsed);
    }

    /*
     * ------------------------------------------------------------------------
     * Rendering
     * ------------------------------------------------------------------------
     */

    public static void paint(Graphics g) {
        // Framework states draw through Screen; the others paint their own picture and then Phase
        // on top.
        if (state >= 100) {
            Screen.render(g);
        } else {
            switch (state) {
            case 2:
            case 3:
            case 5:
                ScreenUtil.setClipToScreen(g);
                ScreenUtil.clearScreen(g);
                // Loading text centered on screen.
                if (GameStrings.loadingText != null && BitmapFont.ready) {
                    BitmapFont.setSheetColor( GameAssets.fontSheets[6], 15906560);
                    int charsWidth = BitmapFont.measureCharArray(GameStrings.loadingText);
                    int startX = (Control.canvasWidth - charsWidth) / 2;
                    int textY = Control.canvasHeight / 2;
                    BitmapFont.drawCharsClipped(g, GameStrings.loadingText, 0, GameStrings.loadingText.length, startX,
                            textY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 0x44);
                    break;
                }
                // Until the bitmap font and loading text are ready, a plain "..." is drawn; anchor
                // 17 is Graphics.HCENTER | Graphics.TOP.
                g.setColor(15906560);
                g.drawString("...", Control.canvasWidth / 2, Control.canvasHeight / 2, 17);
                break;
            case 9:
            case 10:
            case 11:
                // States 9 to 11 draw only the current frame, and only when one is set.
                Control.needsInit = true;

                if (splashLeft != null) {
                    splashLeft.draw(g, splashX, splashY);
                }
                break;
            case 12:
                Control.needsInit = true;
                splashRight.draw(g, baseX, baseY);
                break;
            case 13: {
                // Logo wiped out by growing horizontal bars.
                Control.needsInit = true;
                g.setColor(0x000000);
                splashRight.draw(g, baseX, baseY);
                // Ten bands each grow a bar from their top edge. Example: logo height 100 at 750
                // ms gives 300000 / 1000 = 300, / 10 = 30, / 3 = 10, + 1 = 11 rows, more than the
                // 10-pixel band, so the logo is covered before the 1000 ms timer ends.
                int barH = splashRight.getHeight() * slideProgress * 4 / 1000 / 10 / 3 + 1;
                for (int row = 0; row < 10; row++) {
                    int w = splashRight.getWidth();
                    // splashX and splashY equal baseX and baseY here, as update() resets them each
                    // tick, so the bars line up with the logo.
                    int y0 = splashY + (splashRight.getHeight() * row) / 10;
                    for (int r = 0; r < barH; r++) {
                        g.drawLine(splashX, y0 + r, splashX + w, y0 + r);
                    }
                }
                break;
            }
            case 60:
            case 61:
            case 62:
                // 60 to 62 show only Screen's transition splash and skip Phase.
                if (Screen.transitioning) {
                    Screen.drawSplash(g);
                }
                return;
            default:
                break;
            }
        }
        // State 5 shows only the loading text.
        if (state != 5) {
            Phase.paint(g);
        }
    }

    /*
     * ------------------------------------------------------------------------
     * Helpers
     * ------------------------------------------------------------------------
     */

    public static void pushState() {
        // Menu states are stored as their framework entry points (22 as 60, 42 as 62, 48 as 61),
        // so popping rebuilds the menu through Screen. Example: main menu with item 2 selected
        // stores 60 | 2 << 16 = 131132.
        int stackedValue = state;
        if (stackedValue == 22) {
            stackedValue = 60;
        } else if (stackedValue == 42) {
            stackedValue = 62;
        } else if (stackedValue == 48) {
            stackedValue = 61;
        }
        // Packs the selected item (high bits) and the screen (low 16 bits)
        stateStack[stackDepth++] = stackedValue | (Phase.selected << 16);
    }

    /** Toggle one of the audio flags: type 0 = sound enabled, otherwise mute. */
    private static void toggleAudio(int type) {
        // Type 0 flips the enabled flag and plays or stops a sound to match; any other type only
        // flips muted.
        if (type == 0) {
            SoundPlayer.enabled = !SoundPlayer.enabled;
            if (SoundPlayer.enabled) {
                SoundPlayer.play(184549687);
            } else {
                SoundPlayer.stopCurrent();
            }
        } else {
            SoundPlayer.muted = !SoundPlayer.muted;
        }
    }

    /**
     * Build the sound-settings menu items; the reset entry is offered only when
     * opened from the main menu.
     */
    private static String[] buildSoundMenu() {
        menuItems.removeAllElements();
        // The first item joins the toggle label and the on/off word; update() matches it with
        // startsWith.
        String soundToggle = new StringBuffer().append(GameStrings.soundToggleLabel).append(" ")
        		.append(SoundPlayer.enabled ? GameStrings.onLabel : GameStrings.offLabel).toString();
        menuItems.addElement(soundToggle);
        // pushState stores the main menu as 60, so both 22 and 60 count; opened from the pause
        // menu, the top is 32 and no reset item appears.
        if(stackDepth > 0) {
        	int top = stateStack[stackDepth-1] & 0xFFFF;
        	if(top==22 || top==60) {
	        	menuItems.addElement(GameStrings.resetLabel);
        	}
        }
        return Strings.toArray(menuItems);
    }

	private static void clearStack() {
		stackDepth = 0;
        for (int i = 0; i < stateStack.length; i++) {
            stateStack[i] = 0;
        }
	}

	public static void loadResources() {
        // Reads the logo resource group, counts against a fixed total of 24 for the progress in
        // state 12, builds the title bar and a one-frame list for state 14, and derives layout
        // offsets from the title height.
        int[] splashIds = ResourceLoader.getIntArray(621281807);
        ResourceLoader.getIntArray(621281810);
        totalResourceCount = 24;
        loadedResourceCount = 0;
        ResourceLoader.readResources(splashIds);
        ResourceLoader.discardAfterUse = true;
        GameAssets.titleFontHeight = (GameAssets.titleBar = new TileImage( Bytes.loadBytes(33555115))).getHeight();
        splashFrames = new TileImage[1] ;
        splashFrames[0] = new TileImage( Bytes.loadBytes(33555080));
        // panelOffset leaves one text line below the title bar.
        GameAssets.panelOffset = GameAssets.titleFontHeight + BitmapFont.getLineHeight();
        // Shift binds looser than '-', so this is title height plus half the remaining height.
        // Example: canvas height 320 and title 40 give 40 + 140 = 180.
        GameAssets.frameOffset = GameAssets.titleFontHeight + (Control.canvasHeight - GameAssets.titleFontHeight >> 1);
        loadedResourceCount += splashFrames.length;
        ResourceLoader.discardAfterUse = true;
        Control.defaultScoreName = ResourceLoader.getString(570360439);
        GameStrings.initStrings();
	}
}
