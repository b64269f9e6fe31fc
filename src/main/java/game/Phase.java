/*
 * Runs one on-screen panel at a time (a menu, a level picker, a wrapped message, a progress bar, a
 * splash image or a score table), with all of its state held in static fields. Each show method
 * calls reset with a mode number, sets titles and content, then calls refresh, which builds the
 * text, wraps it with BitmapFont and shrinks the box to fit through fitSize. layout places the box
 * on the canvas from flag bits before refreshing again. update is called once per tick to read
 * keys, move the selection through select and scroll. paint draws the result from the same box,
 * lines and scroll fields.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Phase
{

    /**
     * Drawn at the box origin in mode 5, and its width and height are the content size given to
     * fitSize there.
     */
    private static TileImage splashImage;
    /**
     * Menu labels in mode 1, a single message text in mode 3 and player names in mode 6.
     */
    private static String items[];
    /**
     * Parallel to items in mode 6; scoreTableText loops over scores.length, so items needs at
     * least that many entries.
     */
    private static int scores[];
    /**
     * showSplash sets 3000 and the first splash tick passes it to CooldownTimers.start; refresh in
     * mode 2 also prints it after "level ".
     */
    private static int delay;
    /**
     * Chooses the branch in refresh, update and paint. Show methods set 1 to 6; 7 is only matched;
     * 8 is set when the splash ends and matches no case, so update and paint then do nothing.
     */
    public static int mode;
    /**
     * Percentage of the inner width filled by the mode 4 bar; 50 on a 104 px box fills 50 px.
     */
    public static int progress;
    /**
     * Title and subtitle each take one row of line height + 2 above the box in paint;
     * textAreaHeight subtracts those rows and fitSize adds them.
     */
    private static char title[];
    private static char subtitle[];
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Bits read by layout and fitSize. On x, 0x10 centres, 2 aligns the end, 0x100 fills and 0x40
     * fits content. On y the matching bits are 0x20, 8, 0x200 and 0x80. fitSize sets it back to 0.
     */
    private static int layoutFlags;
    /**
     * update and paint return at once while this is false; refresh sets it true.
     */
    public static boolean visible;
    // Position and size computed by alignAxis / fitAxis
    private static int layoutResult[] = new int[2];
    /**
     * Menu row index in mode 1 and zero-based level number in mode 2.
     */
    public static int selected;
    /**
     * Result of BitmapFont.wrapText, read as [0] the text chars, [1] line start offsets, [2] line
     * lengths and [3] line widths, all held as chars.
     */
    private static char lines[][];
    private static int visibleLines;
    /**
     * Count of distinct scroll offsets, so 1 means everything fits and no scroll bar is drawn.
     */
    private static int scrollSteps;
    private static int scrollOffset;
    /**
     * While false, paint sleeps 85 ms and draws nothing; the mode 4 paint sets it true again.
     */
    public static boolean ready = true;
    /**
     * Scratch buffers filled by TimeFormat.formatTime; only the returned length of chars is read
     * back.
     */
    private static char timeChars[] = new char[6];
    private static char bestTimeChars[] = new char[6];
    /**
     * Reused by rankingText; it is emptied at the start of each call.
     */
    private static StringBuffer listBuffer = new StringBuffer(1500);
    /**
     * Set only by showMessage and cleared by showMenu; reset leaves both alone, so other modes
     * keep the last values.
     */
    private static boolean framed;
    private static boolean withHeader;
    /**
     * reset does not clear it, so an icon from showMessage still adds height in later layoutText
     * calls.
     */
    private static TileImage icon;
    private static char elapsedChars[] = new char[10];
    /**
     * Fixed 25-char lines for the level picker, built by select; each length field says how many
     * chars paint draws.
     */
    private static char levelLine[] = new char[25];
    private static int levelLineLength;
    private static char scoreLine[] = new char[25];
    private static int scoreLineLength;
    private static char timeLine[] = new char[25];
    private static int timeLineLength;
    private static char levelDigits[] = new char[2];
    private static char scoreDigits[] = new char[7];
    /**
     * 24 levels in chapter 3 and 30 elsewhere, split into three pages of levelsPerPage.
     */
    private static int levelCount;
    private static int levelsPerPage;
    /**
     * One-based page of the selected level, used to find the slots drawn in paint.
     */
    private static int page;
    /**
     * Index into SaveGame.slots for the selected level; getStatsText reads the best time through
     * it.
     */
    public static int levelIndex;
    /**
     * Counts mode 1 ticks from 0 to 75 and wraps; lines that start with Control.localeTag are
     * hidden while it is below 7, which makes them blink.
     */
    private static int blinkTimer = 0;

    /**
     * Returns the box to the full canvas and drops content and titles; framed, withHeader and icon
     * are left as they were, so callers set those first.
     */
    public static void reset(int newMode)
    {
        mode = newMode;
        visible = false;
        boxX = 0;
        boxY = 0;
        // With the box at canvas size, text refreshed before any layout call wraps to the canvas
        // width.
        boxWidth = Control.canvasWidth;
        boxHeight = Control.canvasHeight;
        layoutFlags = 0;
        splashImage = null;
        items = null;
        lines = null;
        setTitles(null, null);
    }

    public static void showMenu(String menuItems[], String titleText, String subtitleText)
    {
        // Cleared here because reset does not touch them, and a menu drawn after a framed message
        // would otherwise keep the frame.
        framed = false;
        withHeader = false;
        reset(1);
        items = menuItems;
        selected = 0;
        setTitles(titleText, subtitleText);
        refresh();
    }

    public static void showLevelSelect(String subtitleText)
    {
        Screen.pendingCode = 0x3000135;
        reset(2);
        // paint's mode 2 branch returns before drawing the wrapped lines and draws levelLine,
        // scoreLine and timeLine instead, which select builds.
        setTitles(null, subtitleText);
        refresh();
    }

    /**
     * Null clears a title. The strings become char arrays because paint measures and draws them
     * with the char-array BitmapFont calls.
     */
    private static void setTitles(String titleText, String subtitleText)
    {
        title = null;
        subtitle = null;
        if(titleText != null)
            title = titleText.toCharArray();
        if(subtitleText != null)
            subtitle = subtitleText.toCharArray();
    }

    public static void showMessage(String text, String titleText, boolean showFrame, boolean showHeader, 
            TileImage iconImage)
    {
        // Stored before reset, which keeps these three fields, so refresh and paint see the new
        // values.
        framed = showFrame;
        withHeader = showHeader;
        icon = iconImage;
        reset(3);
        // The message becomes a one-item array because refresh in mode 3 wraps items[0].
        items = (new String[] {
            text
        });
        setTitles(titleText, null);
        refresh();
    }

    public static void showProgress(String titleText)
    {
        reset(4);
        delay = 0;
        setTitles(titleText, null);
        refresh();
    }

    public static void showSplash(TileImage image)
    {
        reset(5);
        splashImage = image;
        delay = 3000;
        refresh();
    }

    public static void showScores(String names[], int values[])
    {
        reset(6);
        items = names;
        scores = values;
        setTitles(null, null);
        refresh();
    }

    /**
     * Builds the end-of-level summary as newline-separated label and value lines. The bonus is
     * 1000 when elapsed is strictly under the time limit and 500 otherwise: with a limit of 60, 59
     * gives 1000 and 60 gives 500. In chapter 3 the SaveGame message and the bonus line are left
     * out.
     */
    public static String getStatsText()
    {
        int timeLength = TimeFormat.formatTime(timeChars, LevelLoader2.elapsed);
        // The best time comes from the slot at levelIndex, so select in mode 2 must have set it
        // for this level.
        int bestTimeLength = TimeFormat.formatTime(bestTimeChars, SaveGame.slots[levelIndex].z);
        int bonus = 500;
        if(LevelLoader2.elapsed < LevelLoader2.getTimeLimit())
            bonus = 1000;
        String text = "";
        if(SaveGame.message != null && Screen.mode != 3)
            text = (new StringBuffer()).append(text).append(SaveGame.message).append("\n\n").toString();
        text = (new StringBuffer()).append(text).append(GameStrings.scoreLabel).append(" ").append(ScoreBoard.getScore()).append("\n").toString();
        if(Screen.mode != 3)
            text = (new StringBuffer()).append(text).append(GameStrings.bonusLabel).append(" ").append(bonus).append("\n\n").toString();
        text = (new StringBuffer()).append(text).append(GameStrings.timeLabel).append(" ").append(String.valueOf(timeChars, 0, timeLength)).append("\n").toString();
        text = (new StringBuffer()).append(text).append(GameStrings.bestTimeLabel).append(" ").append(String.valueOf(bestTimeChars, 0, bestTimeLength)).append("\n\n").toString();
        text = (new StringBuffer()).append(text).append(GameStrings.firstStatLabel).append(" ").append(LevelLoader2.longestChain).append("\n").toString();
        text = (new StringBuffer()).append(text).append(GameStrings.secondStatLabel).append(" ").append(LevelLoader2.longestStreak).append("\n").toString();
        text = (new StringBuffer()).append(text).append(GameStrings.thirdStatLabel).append(" ").append(LevelLoader2.gapTotal).toString();
        return text;
    }

    /**
     * Points are the score gained since the saved score: 1200 now and 900 saved gives 300.
     */
    public static String getLevelInfo()
    {
        int points = ScoreBoard.getScore() - ScoreBoard.getSavedScore();
        int timeLength = TimeFormat.formatTime(elapsedChars, LevelLoader2.elapsed);
        String text = "";
        if(SaveGame.message != null)
            text = (new StringBuffer()).append(text).append(SaveGame.message).append("\n\n").toString();
        text = (new StringBuffer()).append(text).append(GameStrings.pointsLabel).append(" ").append(points).append("\n").toString();
        text = (new StringBuffer()).append(text).append(GameStrings.timeLabel).append(" ").append(String.valueOf(elapsedChars, 0, timeLength)).toString();
        return text;
    }

    /**
     * showMessage runs reset, which hides the panel, and its refresh shows it again. Flags 304 are
     * 0x100, 0x20 and 0x10: x is centred and filled, so alignAxis gives width canvasWidth and x 0,
     * and y is centred. On a 240x320 canvas with 14 px lines and a 20 px label image, the height
     * is (320 - 14 - 20) * 9 / 10 = 257 and boxY is 160 - 128 = 32.
     */
    public static void showTitledMessage(String titleText, String text)
    {
        visible = true;
        showMessage(text, titleText, true, false, null);
        layout(Control.canvasWidth >> 1, Control.canvasHeight >> 1, 0, (Control.canvasHeight - BitmapFont.getLineHeight() - KeyInput.labelImage.getHeight()) * 9 / 10, 304);
        KeyInput.setLabels(0);
        Control.dialogActive = true;
    }

    public static String rankingText()
    {
        // Emptied first so repeated calls do not pile up rows in the shared buffer.
        listBuffer.delete(0, listBuffer.length());
        // The list always has 30 rows. Rows past levelsReached are numbered with the rankEntries[0]
        // placeholder, so rankEntries needs levelsReached + 1 entries.
        for(int i = 0; i < 30; i++)
            if(i < SaveGame.levelsReached)
                listBuffer.append((new StringBuffer()).append(GameStrings.rankEntries[i + 1]).append("\n").toString());
            else
                listBuffer.append((new StringBuffer()).append(i + 1).append(".  ").append(GameStrings.rankEntries[0]).append("\n").toString());

        return listBuffer.toString();
    }

    /**
     * Rebuilds content for the current mode. Text modes go through layoutText, which wraps the
     * text and fits the box. Modes 4 and 5 only fit the box to a size, and any other mode builds
     * nothing. The panel is made visible at the end in every case.
     */
    private static void refresh()
    {
        String text = null;
        switch(mode)
        {
        case 1:
            StringBuffer menuBuffer = new StringBuffer(500);
            for(int i = 0; i < items.length; i++)
                menuBuffer.append('\013').append(items[i]).append('\n');

            text = menuBuffer.toString();
            break;

        case 2:
            StringBuffer levelBuffer;
            levelBuffer = new StringBuffer(500);
            levelBuffer.append('\013').append("level ").append(delay).append('\n').append('\013').append("score ").append(0);
            text = levelBuffer.toString();
            break;

        case 3:
            text = items[0];
            break;

        case 4:
            // The progress bar fits to the box's own size, so only the title rows change the
            // content height passed to fitSize.
            fitSize(boxWidth, boxHeight);
            break;

        case 5:
            fitSize(splashImage.getWidth(), splashImage.getHeight());
            break;

        case 6:
            text = scoreTableText();
            break;
        }
        // Text stays null in modes 4 and 5, so lines stays null from reset and paint's text block
        // is skipped.
        if(text != null)
            layoutText(text);
        visible = true;
    }

    /**
     * Lays out each row as a right-aligned rank, ". ", the name, then padding that pushes the
     * score to the right edge. Padding is counted in pixels: whole spaces first, then one '\002'
     * per leftover pixel, as the arithmetic treats that char as one pixel wide.
     */
    private static String scoreTableText()
    {
        int spaceWidth = BitmapFont.measureChar(' ');
        StringBuffer buffer = new StringBuffer(500);
        String ranks[] = new String[scores.length];
        int rankWidth = 0;
        for(int i = 0; i < scores.length; i++)
        {
            ranks[i] = String.valueOf(i + 1);
            rankWidth = Math.max(rankWidth, BitmapFont.measureString(ranks[i]));
        }

        // x where names start: the widest rank plus the width of ". ".
        int nameX = rankWidth + BitmapFont.measureString(". ");
        for(int i = 0; i < scores.length; i++)
        {
            String scoreText = String.valueOf(scores[i]);
            // Free pixels between name and score inside the 4 px side margins, less one more. Box
            // 176, nameX 20, name 60 and score 30 give 57. With 4 px spaces that is 14 spaces and
            // one '\002'. A negative gap adds no padding, since both loops start below zero.
            int gap = boxWidth - 4 - 4 - 1 - nameX - BitmapFont.measureString(items[i]) - BitmapFont.measureString(scoreText);
            int padCount = rankWidth - BitmapFont.measureString(ranks[i]);
            // Left-pads narrower ranks, so "1" lines up under "10" by the pixel difference.
            while(--padCount >= 0) 
                buffer.append('\002');
            buffer.append(ranks[i]).append(". ").append(items[i]);
            padCount = gap / spaceWidth;
            gap -= padCount * spaceWidth;
            while(--padCount >= 0) 
                buffer.append(' ');
            while(--gap >= 0) 
                buffer.append('\002');
            buffer.append(scoreText).append('\n');
        }

        return buffer.toString();
    }

    /**
     * Wraps to the box width less 4 px margins on each side, then keeps as many lines as fit the
     * text area and resets scrolling. For example, 12 lines, a 100 px area and 14 px lines give 7
     * visible lines and scrollSteps 6, so offsets run from 0 to 5.
     */
    private static void layoutText(String text)
    {
        if(text == null)
            return;
        lines = BitmapFont.wrapText(text, boxWidth - 4 - 4);
        // The start-offset table has one entry per wrapped line, so its length is the line count.
        int lineCount = lines[1].length;
        visibleLines = Math.min(lineCount, textAreaHeight() / BitmapFont.getLineHeight());
        scrollSteps = (lineCount - visibleLines) + 1;
        scrollOffset = 0;
        int width = 0;
        // With the x fit bit 0x40, the width shrinks to the widest wrapped line; otherwise the
        // full box width is kept.
        if((layoutFlags & 0x40) != 0)
        {
            for(int i = 0; i < lines[3].length; i++)
                width = Math.max(lines[3][i], width);

        } else
        {
            width = boxWidth;
        }
        int height = visibleLines * BitmapFont.getLineHeight();
        if(icon != null)
            height += icon.getHeight();
        // Adds 4 px on each side horizontally and 4 px in total vertically before fitting the box.
        fitSize(width + 4 + 4, height + 4);
    }

    /**
     * Returns null in every mode except the menu.
     */
    public static String getSelectedItem()
    {
        String item = null;
        if(mode == 1)
            item = items[selected];
        return item;
    }

    /**
     * In mode 1 the index wraps and the scroll window follows the selection. In mode 2 the index
     * is clamped to the levels, and outside chapter 3 a move only happens onto a level whose slot
     * x is not 0. The level, score and time lines for paint are then rebuilt.
     */
    public static void select(int index)
    {
        if(mode == 1)
        {
            // Adding the length first makes -1 wrap: with 5 items, -1 becomes 4 and 5 becomes 0.
            selected = (index + items.length) % items.length;
            if(selected < scrollOffset)
            {
                scrollOffset = selected;
                return;
            }
            if(selected >= scrollOffset + visibleLines)
            {
                // Scrolls so the selection is the last visible row: visibleLines 4 and selected 6
                // give offset 3, showing rows 3 to 6.
                scrollOffset = (selected - visibleLines) + 1;
                return;
            }
        } else
        if(mode == 2)
        {
            levelCount = Screen.mode == 3 ? 24 : 30;
            levelsPerPage = levelCount / 3;
            int target = Math.max(index, 0);
            target = Math.min(target, levelCount - 1);
            // A refused target leaves selected, page and levelIndex unchanged, but the lines below
            // are still rebuilt from them.
            if(Screen.mode == 3 || SaveGame.slots[levelIndexOf(target)].x != 0)
            {
                selected = target;
                page = selected / levelsPerPage + 1;
                levelIndex = levelIndexOf(selected);
            }
            char levelPrefix[];
            // Builds "<level label> <n>" with n one-based, so selected 9 shows 10.
            System.arraycopy(levelPrefix = GameStrings.levelLabelChars, 0, levelLine, 0, levelPrefix.length);
            levelLine[levelPrefix.length] = ' ';
            int digitCount = TimeFormat.writeInt(levelDigits, selected + 1);
            System.arraycopy(levelDigits, 0, levelLine, levelPrefix.length + 1, digitCount);
            levelLineLength = levelPrefix.length + 1 + digitCount;
            char scorePrefix[];
            System.arraycopy(scorePrefix = GameStrings.scoreLabelChars, 0, scoreLine, 0, scorePrefix.length);
            scoreLine[scorePrefix.length] = ' ';
            // The saved score is the slot's y; a value of 0 or less shows the none text instead of
            // digits.
            int score = SaveGame.slots[levelIndex].y;
            if(score > 0)
            {
                digitCount = TimeFormat.writeInt(scoreDigits, score);
                System.arraycopy(scoreDigits, 0, scoreLine, scorePrefix.length + 1, digitCount);
                scoreLineLength = scorePrefix.length + 1 + digitCount;
            } else
            {
                char none[];
                System.arraycopy(none = GameStrings.noneChars, 0, scoreLine, scorePrefix.length + 1, none.length);
                scoreLineLength = scorePrefix.length + 1 + none.length;
            }
            if(Screen.mode == 3)
            {
                // A locked level in chapter 3 replaces the whole score line with the locked text,
                // puts the hint in the time line and sets key labels 2.
                if(SaveGame.slots[levelIndex].x == 0)
                {
                    char locked[];
                    System.arraycopy(locked = GameStrings.lockedChars, 0, scoreLine, 0, locked.length);
                    scoreLineLength = locked.length;
                    char lockedHint[];
                    System.arraycopy(lockedHint = GameStrings.lockedHintChars, 0, timeLine, 0, lockedHint.length);
                    timeLineLength = lockedHint.length;
                    KeyInput.setLabels(2);
                    return;
                }
                // The best time is the slot's z; a value of 0 or less shows the none text.
                int bestTime = SaveGame.slots[levelIndex].z;
                char timePrefix[];
                System.arraycopy(timePrefix = GameStrings.timeLabelChars, 0, timeLine, 0, timePrefix.length);
                timeLine[timePrefix.length] = ' ';
                KeyInput.setLabels(3);
                if(bestTime > 0)
                {
                    int timeLength = TimeFormat.formatTime(timeChars, bestTime);
                    TimeFormat.formatTime(timeChars, bestTime);
                    System.arraycopy(timeChars, 0, timeLine, timePrefix.length + 1, timeLength);
                    timeLineLength = timePrefix.length + 1 + timeLength;
                    return;
                }
                char none[];
                System.arraycopy(none = GameStrings.noneChars, 0, timeLine, timePrefix.length + 1, none.length);
                timeLineLength = timePrefix.length + 1 + none.length;
            }
        }
    }

    /**
     * Adds 30 for each chapter below Screen.mode, so chapter 2 with level 5 gives 65.
     */
    private static int levelIndexOf(int level)
    {
        // Each chapter before the current one occupies 30 records in SaveGame.slots.
        int offset = 0;
        for(int chapter = 0; chapter < Screen.mode; chapter++)
            offset += 30;

        return offset + level;
    }

    /**
     * Swaps the items and rebuilds the current mode in the present box.
     */
    public static void setItems(String newItems[])
    {
        items = newItems;
        refresh();
    }

    // Steps through the items, skipping entries whose feature is not unlocked
    private static int findAvailable(int start, int step)
    {
        boolean skip = true;
        int index = start;
        // The search moves by step and wraps. Returning to the start ends the loop, so with every
        // other item unavailable the start index is returned.
        while(skip)
        {
            index = (index + step + items.length) % items.length;
            // Compared with ==, so only the very string objects held in GameStrings match, not
            // equal copies.
            if(items[index] == GameStrings.mode2Label && !SaveGame.isModeOpen(2))
                skip = true;
            else
            if(items[index] == GameStrings.mode1Label && !SaveGame.isModeOpen(1))
                skip = true;
            else
                skip = false;
            if(index == start)
                break;
        }
        return index;
    }

    /**
     * Called each tick with the elapsed time. Mode 1 moves the selection with up and down and runs
     * the blink counter. Mode 2 steps levels with left and right. Modes 2, 3, 6 and 7 then fall
     * through to scrolling with up and down, and mode 5 runs the splash timer.
     */
    public static void update(int elapsed)
    {
        if(!visible)
            return;
        boolean anyKey = KeyInput.pressedKeys != 0;
        boolean upPressed = KeyInput.isPressed(256);
        boolean downPressed = KeyInput.isPressed(128);
        boolean leftPressed = KeyInput.isPressed(64);
        boolean rightPressed = KeyInput.isPressed(32);
        switch(mode)
        {
        case 1:
            blinkTimer++;
            if(blinkTimer > 75)
                blinkTimer = 0;
            int j = selected;
            if(upPressed)
            {
                j--;
                // Passing j + 1, the current selection, as the start makes findAvailable test the
                // row above first. From 2 it checks 1, then 0, and so on.
                if(GameFlow2.state == 42)
                    j = findAvailable(j + 1, -1);
                // j can be -1 here, so it is checked before indexing; select then wraps it to the
                // last row.
                if(Control.demoMode != 0 && GameFlow2.state == 22 && j >= 0 && items[j].equals(GameStrings.mode3Label))
                    j--;
                select(j);
                return;
            }
            if(downPressed)
            {
                j++;
                if(GameFlow2.state == 42)
                    j = findAvailable(j - 1, 1);
                if(Control.demoMode != 0 && GameFlow2.state == 22 && j < items.length && items[j].equals(GameStrings.mode3Label))
                    j++;
                select(j);
                return;
            }
            // In mode 1 up and down only move the selection and never reach the scroll code below.
            return;

        case 2:
            if(leftPressed)
                select(selected - 1);
            else
            if(rightPressed)
                select(selected + 1);
            break;

        case 3:
        case 6:
        case 7:
            break;

        // The first tick starts the timer with delay. After that, either the elapsed time or any
        // key ends the splash by switching to mode 8.
        case 5:
            if(!CooldownTimers.isPrimaryActive())
                CooldownTimers.start(0, delay);
            else
            if(CooldownTimers.tick(0, elapsed) || anyKey)
                mode = 8;
            return;

        default:
            return;
        }
        // Mode 7 scrolls three lines per press and the other modes scroll one.
        int step = mode != 7 ? 1 : 3;
        if(upPressed)
        {
            scrollOffset = Math.max(0, scrollOffset - step);
            return;
        }
        if(downPressed)
        {
            // Clamped to the last offset; with scrollSteps 1 it stays at 0.
            scrollOffset = Math.min(scrollOffset + step, scrollSteps - 1);
            return;
        }
    }

    /**
     * Draws the panel. Title rows are placed above the box and the clip is set to cover box and
     * titles, then the screen is cleared except in mode 4. Each mode's own drawing follows. Modes
     * 1, 3, 6 and 7 then share the wrapped-text drawing with its optional header, frame, icon and
     * scroll bar.
     */
    public static void paint(Graphics g)
    {
        if(!visible)
            return;
        if(!ready)
        {
            Utils.sleep(85L);
            return;
        }
        int x = boxX;
        int y = boxY;
        int width = boxWidth;
        int height = boxHeight;
        // In state 57 the game world is drawn first and then sits behind the panel.
        if(GameFlow2.state == 57)
            GameWorld.render(g);
        int titleY = y;
        int subtitleY = y;
        int rowHeight = BitmapFont.getLineHeight() + 2;
        int clipWidth = width;
        if(subtitle != null)
        {
            subtitleY -= rowHeight;
            clipWidth = Math.max(clipWidth, BitmapFont.measureCharArray(subtitle));
            height -= rowHeight;
        }
        if(title != null)
        {
            titleY = subtitleY - rowHeight;
            clipWidth = Math.max(clipWidth, BitmapFont.measureCharArray(title));
            height -= rowHeight;
        }
        int extraWidth = clipWidth - width;
        // The titles sit above boxY, one row (line height + 2) each, and height shrinks by the same
        // amount, so the clip height stays boxHeight. Example: boxY 50, height 200, 14 px lines
        // and both titles give a clip from 34 to 234. The clip is widened, centred, to the widest
        // title.
        g.setClip(x - extraWidth / 2, titleY, width + extraWidth, height + (y - titleY));
        // The progress bar is drawn over what is already on screen.
        if(mode != 4)
            ScreenUtil.clearScreen(g);
        drawTitles(g, titleY, subtitleY);
        switch(mode)
        {
        case 1:
            drawHeader(g);
            int row = selected - scrollOffset;
            // Half the selected label's width plus the selector icon width, so the markers sit
            // just outside the text on both sides.
            int halfWidth = BitmapFont.measureString(items[selected]) / 2 + GameAssets.selectorIcon.getWidth();
            int leftX = Control.canvasWidth / 2 - halfWidth;
            // Vertical centre of the selected row: 2 px margin, half a line, then one line per row
            // below the scroll offset.
            int rowY = y + 2 + (BitmapFont.getLineHeight() >> 1) + row * BitmapFont.getLineHeight();
            GameAssets.levelCursor.drawAnchored(g, leftX, rowY, 3);
            GameAssets.selectorIcon.drawAnchored(g, leftX, rowY, 3);
            int rightX = Control.canvasWidth / 2 + halfWidth;
            GameAssets.levelCursor.drawAnchored(g, rightX, rowY, 3);
            GameAssets.selectorIcon.drawAnchored(g, rightX, rowY, 3);
            break;

        case 2:
            // The level picker ignores the box and draws across the whole canvas.
            g.setClip(0, 0, Control.canvasWidth, Control.canvasHeight);
            if(GameAssets.leftArrow != null)
            {
                int pageIndex = selected / levelsPerPage;
                // Four background tiles for the current page form a 2x2 grid from the top-left, as
                // anchor 20 is TOP|LEFT.
                GameAssets.backgroundTiles[pageIndex][0].drawAnchored(g, 0, 0, 20);
                int tileX = 0 + GameAssets.backgroundTiles[pageIndex][0].getWidth();
                GameAssets.backgroundTiles[pageIndex][1].drawAnchored(g, tileX, 0, 20);
                int tileY = GameAssets.backgroundTiles[pageIndex][0].getHeight();
                GameAssets.backgroundTiles[pageIndex][2].drawAnchored(g, 0, tileY, 20);
                tileX = 0 + GameAssets.backgroundTiles[pageIndex][2].getWidth();
                GameAssets.backgroundTiles[pageIndex][3].drawAnchored(g, tileX, tileY, 20);
                GameAssets.overlay.draw(g, 0, 0);
                // Anchor 40 is BOTTOM|RIGHT, so the corner image ends at the right edge level with
                // the bottom of the tile grid.
                GameAssets.cornerImage.drawAnchored(g, Control.canvasWidth, GameAssets.backgroundTiles[0][0].getHeight() + GameAssets.backgroundTiles[0][2].getHeight(), 40);
                int headingY = Control.canvasHeight / 50;
                int subheadingY = headingY + BitmapFont.getLineHeight() + 2;
                drawTitles(g, headingY, subheadingY);
                // The panel is at least three text lines plus the cursor tall, or fills the space
                // between the tile grid and the bottom bar if that is taller.
                int panelHeight = Math.max(3 * BitmapFont.getLineHeight() + GameAssets.levelCursor.getHeight(), Control.canvasHeight - 2 * GameAssets.backgroundTiles[0][0].getHeight() - GameAssets.bottomBar.getHeight());
                int panelY = Control.canvasHeight - GameAssets.bottomBar.getHeight() - panelHeight;
                g.setColor(47, 1, 1);
                g.fillRect(0, panelY, Control.canvasWidth, panelHeight);
                g.setColor(234, 152, 12);
                g.drawRect(0, panelY, Control.canvasWidth - 1, panelHeight);
                g.drawLine(0, (panelY + panelHeight) - 1, Control.canvasWidth - 1, (panelY + panelHeight) - 1);
                // Spreads the page's icons across the width: canvas 240, 10 icons of 20 px give
                // (239 - 200) / 10 = 3 px gaps, and the first icon starts 2 px in plus half the
                // cursor width.
                int gap = ((Control.canvasWidth - 1) - levelsPerPage * GameAssets.levelIcons[2].getWidth()) / levelsPerPage;
                int iconX = Math.max(gap / 2, 2);
                iconX += GameAssets.levelCursor.getWidth() / 2;
                int iconY = panelY + 2 + GameAssets.levelCursor.getHeight() / 2;
                for(int slot = 0; slot < levelsPerPage; slot++)
                {
                    IntTriple records[] = SaveGame.slots;
                    int offset = 0;
                    // The slot offset adds 30 for each chapter below Screen.mode except chapter 3,
                    // so chapter 2 starts at 60.
                    for(int chapter = 0; chapter < Screen.mode; chapter++)
                        if(chapter != 3)
                            offset += 30;

                    // The slot's x selects the icon image and is used directly as an index into
                    // levelIcons.
                    int status = records[offset + (page - 1) * levelsPerPage + slot].x;
                    GameAssets.levelIcons[status].drawAnchored(g, iconX, iconY, 3);
                    if(slot == selected % levelsPerPage)
                        GameAssets.levelCursor.drawAnchored(g, iconX, iconY, 3);
                    iconX += GameAssets.levelIcons[status].getWidth() + gap;
                }

                int arrowY = Control.canvasHeight - GameAssets.bottomBar.getHeight() - (GameAssets.leftArrow.getHeight() >> 1);
                // Anchor 33 is BOTTOM|HCENTER; the left arrow is drawn whenever the selection is
                // past the first level.
                if(selected > 0)
                    GameAssets.leftArrow.drawAnchored(g, GameAssets.leftArrow.getWidth(), arrowY, 33);
                // In chapter 3 the right arrow shows up to the last of 24 slots. Elsewhere it
                // shows up to SaveGame.countUnlocked.
                if(Screen.mode == 3 && selected < levelsPerPage * 3 - 1)
                    GameAssets.rightArrow.drawAnchored(g, Control.canvasWidth - GameAssets.rightArrow.getWidth(), arrowY, 33);
                else
                if(Screen.mode != 3 && selected < SaveGame.countUnlocked(Screen.mode))
                    GameAssets.rightArrow.drawAnchored(g, Control.canvasWidth - GameAssets.rightArrow.getWidth(), arrowY, 33);
                // Text is stacked upward from the bottom bar: completed text and time on the
                // lowest line, then score, then level, each at anchor 65, BASELINE|HCENTER.
                int textY = Control.canvasHeight - GameAssets.bottomBar.getHeight() - BitmapFont.getLineHeight();
                if(SaveGame.slots[levelIndex].x == 2)
                    BitmapFont.drawStringBaseline(g, GameStrings.completedText, Control.canvasWidth / 2, textY);
                if(Screen.mode == 3)
                    BitmapFont.drawCharsClipped(g, timeLine, 0, timeLineLength, Control.canvasWidth / 2, textY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 65);
                textY -= BitmapFont.getLineHeight();
                BitmapFont.drawCharsClipped(g, scoreLine, 0, scoreLineLength, Control.canvasWidth / 2, textY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 65);
                textY -= BitmapFont.getLineHeight();
                BitmapFont.drawCharsClipped(g, levelLine, 0, levelLineLength, Control.canvasWidth / 2, textY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 65);
            }
            return;

        case 3:
        case 6:
        case 7:
            break;

        case 4:
            g.setColor(0xf2b700);
            g.drawRect(x, y, width - 1, height - 1);
            // The fill sits 2 px inside the border: width 104 at 50 percent gives (100 * 50) / 100
            // = 50 px.
            g.fillRect(x + 2, y + 2, ((width - 4) * progress) / 100, height - 4);
            ready = true;
            return;

        case 5:
            splashImage.draw(g, x, y);
            GameAssets.titleImage.drawAnchored(g, Control.canvasWidth >> 1, 0, 17);
            if(Control.demoBanner != null)
            {
                int bannerWidth = BitmapFont.measureString(Control.demoBanner);
                int bannerY = Control.canvasHeight - (BitmapFont.getLineHeight() << 1);
                // Shift binds looser than minus, so x is (canvasWidth - bannerWidth) >> 1 and the
                // banner is centred.
                BitmapFont.drawString(g, Control.demoBanner, Control.canvasWidth - bannerWidth >> 1, bannerY);
            }
            return;

        default:
            return;
        }
        if(lines != null)
        {
            if(withHeader)
                drawHeader(g);
            if(framed)
            {
                g.setColor(0xf2b700);
                // The frame follows the clip rectangle, so it also encloses the title rows.
                g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth() - 1, g.getClipHeight() - 1);
                g.setColor(0xffffff);
            }
            // The icon is drawn only in state 57, and y moves down by its height so the text
            // starts below it.
            if(GameFlow2.state == 57 && icon != null)
            {
                icon.drawAnchored(g, Control.canvasWidth >> 1, g.getClipY() + BitmapFont.getLineHeight() + 2, 17);
                y += icon.getHeight();
            }
            drawTitles(g, g.getClipY(), g.getClipY() + BitmapFont.getLineHeight() + 2);
            // Thumb position scales with the offset. A 100 px track with 6 steps gives a 16 px
            // thumb; offset 5 gives y + 2 + (84 * 100 * 5) / 5 / 100 = y + 86.
            if(scrollSteps > 1)
            {
                int trackHeight = textAreaHeight();
                int thumbHeight = Math.max(10, trackHeight / scrollSteps);
                int barX = x + width - 2 - 4 + 1;
                int thumbY = y + 2 + ((trackHeight - thumbHeight) * 100 * scrollOffset) / (scrollSteps - 1) / 100;
                g.setColor(128, 128, 128);
                g.fillRect(barX, g.getClipY() + BitmapFont.getLineHeight() + 4, 3, trackHeight);
                g.setColor(0xf2b700);
                g.fillRect(barX, thumbY, 3, thumbHeight);
            } else
            {
                // Without a scroll bar, text moves 2 px to the right.
                x += 2;
            }
            int lineY = y + 2;
            for(int line = scrollOffset; line < scrollOffset + visibleLines; line++)
            {
                int anchor = 20;
                int markerLength = 0;
                int lineX = x + 2;
                char text[] = lines[0];
                char starts[] = lines[1];
                char lengths[] = lines[2];
                // A leading '\013' centres the line and '\f' right-aligns it. markerLength = 1 then skips
                // that marker character. 20, 17 and 24 are the Graphics TOP|LEFT, TOP|HCENTER and
                // TOP|RIGHT anchors.
                switch(text[starts[line]])
                {
                case '\013': 
                    anchor = 17;
                    // On an odd width the centre moves 2 px left. For example, width 101 gives x
                    // + 50 - 2.
                    lineX = (x + width / 2) - 2 * (width % 2);
                    markerLength = 1;
                    break;

                case '\f': 
                    anchor = 24;
                    lineX += boxWidth - 4 - 4;
                    markerLength = 1;
                    break;
                }
                // The colour is reset for each line so that greying a locked item does not carry
                // onto the next line.
                BitmapFont.setSheetColor(GameAssets.fontSheets[6], 0xf2b700);
                String s2 = String.valueOf(text, starts[line] + markerLength, lengths[line] - markerLength);
                if(GameStrings.mode1Label != null && GameStrings.mode2Label != null)
                    if(s2.startsWith(GameStrings.mode1Label) && !SaveGame.isModeOpen(1))
                        BitmapFont.setSheetColor(GameAssets.fontSheets[7], 0x808080);
                    else
                    if(s2.startsWith(GameStrings.mode2Label) && !SaveGame.isModeOpen(2))
                        BitmapFont.setSheetColor(GameAssets.fontSheets[7], 0x808080);
                if(Control.demoMode != 0 && GameStrings.mode3Label != null && s2.startsWith(GameStrings.mode3Label))
                    BitmapFont.setSheetColor(GameAssets.fontSheets[7], 0x808080);
                boolean blinkOff = false;
                // Lines starting with Control.localeTag are skipped for 7 of every 76 mode 1
                // ticks.
                if(Control.localeTag != null && s2.startsWith(Control.localeTag) && blinkTimer < 7)
                    blinkOff = true;
                if(!blinkOff)
                    BitmapFont.drawCharsClipped(g, text, starts[line] + markerLength, lengths[line] - markerLength, lineX, lineY, x, y, width, height, anchor);
                lineY += BitmapFont.getLineHeight();
            }
        }
    }

    /**
     * Both titles are centred on the canvas at anchor 17, TOP|HCENTER, whatever the box position.
     */
    private static void drawTitles(Graphics g, int titleY, int subtitleY)
    {
        BitmapFont.setSheetColor(GameAssets.fontSheets[6], 0xf2b700);
        if(title != null)
            BitmapFont.drawChars(g, title, Control.canvasWidth / 2, titleY, 17);
        if(subtitle != null)
            BitmapFont.drawChars(g, subtitle, Control.canvasWidth / 2, subtitleY, 17);
    }

    /**
     * Saves the caller's clip, draws the header and title images across the full canvas, then
     * restores the clip so later drawing stays inside the panel.
     */
    private static void drawHeader(Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 0, Control.canvasWidth, Control.canvasHeight);
        if(GameAssets.headerImage != null)
            GameAssets.headerImage.drawAnchored(g, Control.canvasWidth >> 1, 0, 17);
        if(GameAssets.titleImage != null)
            GameAssets.titleImage.drawAnchored(g, Control.canvasWidth >> 1, 0, 17);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Box height less the 4 px margin and one row per title: 200 with both titles and 14 px lines
     * gives 200 - 4 - 32 = 164.
     */
    private static int textAreaHeight()
    {
        int height = boxHeight - 4;
        if(title != null)
            height -= BitmapFont.getLineHeight() + 2;
        if(subtitle != null)
            height -= BitmapFont.getLineHeight() + 2;
        return height;
    }

    /**
     * Stores the requested anchor, size and flags, resolves x and then y through alignAxis, then
     * refreshes so the content is wrapped and fitted to the new box.
     */
    public static void layout(int x, int y, int width, int height, int flags)
    {
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        layoutFlags = flags;
        alignAxis(boxX, boxWidth, Control.canvasWidth, (layoutFlags & 0x10) != 0, (layoutFlags & 2) != 0, (layoutFlags & 0x100) != 0, (layoutFlags & 0x40) != 0);
        boxX = layoutResult[0];
        boxWidth = layoutResult[1];
        alignAxis(boxY, boxHeight, Control.canvasHeight, (layoutFlags & 0x20) != 0, (layoutFlags & 8) != 0, (layoutFlags & 0x200) != 0, (layoutFlags & 0x80) != 0);
        boxY = layoutResult[0];
        boxHeight = layoutResult[1];
        refresh();
    }

    /**
     * Title rows are added to the content height, then on each axis with its fit bit set the box
     * shrinks to the content. Clearing the flags afterwards means later refresh calls keep this
     * size until layout runs again.
     */
    private static void fitSize(int contentWidth, int contentHeight)
    {
        if(title != null)
            contentHeight += BitmapFont.getLineHeight() + 2;
        if(subtitle != null)
            contentHeight += BitmapFont.getLineHeight() + 2;
        fitAxis(boxX, boxWidth, contentWidth, (layoutFlags & 0x10) != 0, (layoutFlags & 2) != 0, (layoutFlags & 0x40) != 0);
        boxX = layoutResult[0];
        boxWidth = layoutResult[1];
        fitAxis(boxY, boxHeight, contentHeight, (layoutFlags & 0x20) != 0, (layoutFlags & 8) != 0, (layoutFlags & 0x80) != 0);
        boxY = layoutResult[0];
        boxHeight = layoutResult[1];
        layoutFlags = 0;
    }

    /**
     * pos is the anchor. With fill or fit, size grows to the room available: the whole screen when
     * centred, up to pos when end-aligned, and screen minus pos otherwise. Then pos moves so the
     * box is centred on or ends at the anchor. pos 100, end-aligned and filled, gives size 100 and
     * pos 0.
     */
    private static void alignAxis(int pos, int size, int screenSize, boolean centre, boolean alignEnd, boolean fill, boolean fitContent)
    {
        if(fill || fitContent)
            if(centre)
                size = screenSize;
            else
            if(alignEnd)
                size = pos;
            else
                size = screenSize - pos;
        if(centre)
            pos -= size / 2;
        else
        if(alignEnd)
            pos -= size;
        layoutResult[0] = pos;
        layoutResult[1] = size;
    }

    /**
     * Without the fit bit, position and size pass through unchanged. With it, a centred box
     * re-centres within its old extent: pos 0, size 240 and content 100 give pos 70 and size 100.
     * End alignment sets pos to size minus content, 140 in that case.
     */
    private static void fitAxis(int pos, int size, int contentSize, boolean centre, boolean alignEnd, boolean fitContent)
    {
        if(fitContent)
        {
            if(centre)
                pos += (size - contentSize) / 2;
            else
            if(alignEnd)
                pos = size - contentSize;
            size = contentSize;
        }
        layoutResult[0] = pos;
        layoutResult[1] = size;
    }
}
