package game;

import javax.microedition.lcdui.Graphics;

/**
 * Static state for one dialog at a time. mode selects menu (1), level select (2), text (3),
 * progress (4), splash (5), score table (6) and scrolling text (7). Mode 8 marks a finished
 * splash.
 */
public final class Phase
{

    private static TileImage splashImage;
    private static String items[];
    private static int scores[];
    private static int delay;
    public static int mode;
    public static int progress;
    private static char title[];
    private static char subtitle[];
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int layoutFlags;
    public static boolean visible;
    // Position and size computed by alignAxis / fitAxis
    private static int layoutResult[] = new int[2];
    public static int selected;
    private static char lines[][];
    private static int visibleLines;
    private static int scrollSteps;
    private static int scrollOffset;
    public static boolean ready = true;
    private static char timeChars[] = new char[6];
    private static char bestTimeChars[] = new char[6];
    private static StringBuffer listBuffer = new StringBuffer(1500);
    private static boolean framed;
    private static boolean withHeader;
    private static TileImage icon;
    private static char elapsedChars[] = new char[10];
    private static char levelLine[] = new char[25];
    private static int levelLineLength;
    private static char scoreLine[] = new char[25];
    private static int scoreLineLength;
    private static char timeLine[] = new char[25];
    private static int timeLineLength;
    private static char levelDigits[] = new char[2];
    private static char scoreDigits[] = new char[7];
    private static int levelCount;
    private static int levelsPerPage;
    private static int page;
    public static int levelIndex;
    private static int blinkTimer = 0;

    public static void reset(int newMode)
    {
        // The box returns to full screen with no layout flags and no content. framed, withHeader
        // and icon are kept, so callers set them before or after as needed.
        mode = newMode;
        visible = false;
        boxX = 0;
        boxY = 0;
        boxWidth = Control.canvasWidth;
        boxHeight = Control.canvasHeight;
        layoutFlags = 0;
        splashImage = null;
        items = null;
        lines = null;
        setTitles(((String) (null)), ((String) (null)));
    }

    public static void showMenu(String as[], String s1, String s2)
    {
        framed = false;
        withHeader = false;
        reset(1);
        items = as;
        selected = 0;
        setTitles(s1, s2);
        refresh();
    }

    public static void showLevelSelect(String s1)
    {
        Screen.pendingCode = 0x3000135;
        reset(2);
        setTitles(((String) (null)), s1);
        refresh();
    }

    private static void setTitles(String s1, String s2)
    {
        title = null;
        subtitle = null;
        if(s1 != null)
            title = s1.toCharArray();
        if(s2 != null)
            subtitle = s2.toCharArray();
    }

    public static void showMessage(String s1, String s2, boolean flag, boolean flag1, 
            TileImage label)
    {
        framed = flag;
        withHeader = flag1;
        icon = label;
        reset(3);
        items = (new String[] {
            s1
        });
        setTitles(s2, ((String) (null)));
        refresh();
    }

    public static void showProgress(String s1)
    {
        reset(4);
        delay = 0;
        setTitles(s1, ((String) (null)));
        refresh();
    }

    public static void showSplash(TileImage label)
    {
        reset(5);
        splashImage = label;
        delay = 3000;
        refresh();
    }

    public static void showScores(String as[], int ai[])
    {
        reset(6);
        items = as;
        scores = ai;
        setTitles(((String) (null)), ((String) (null)));
        refresh();
    }

    public static String getStatsText()
    {
        int i = TimeFormat.formatTime(timeChars, LevelLoader2.elapsed);
        int j = TimeFormat.formatTime(bestTimeChars, SaveGame.slots[levelIndex].z);
        int k = 500;
        // Finishing under par gives a 1000 bonus, otherwise 500. Chapter 3 shows neither the bonus
        // nor the result message.
        if(LevelLoader2.elapsed < LevelLoader2.getTimeLimit())
            k = 1000;
        String s1 = "";
        if(SaveGame.message != null && Screen.mode != 3)
            s1 = (new StringBuffer()).append(s1).append(SaveGame.message).append("\n\n").toString();
        s1 = (new StringBuffer()).append(s1).append(GameStrings.scoreLabel).append(" ").append(ScoreBoard.getScore()).append("\n").toString();
        if(Screen.mode != 3)
            s1 = (new StringBuffer()).append(s1).append(GameStrings.bonusLabel).append(" ").append(k).append("\n\n").toString();
        s1 = (new StringBuffer()).append(s1).append(GameStrings.timeLabel).append(" ").append(String.valueOf(timeChars, 0, i)).append("\n").toString();
        s1 = (new StringBuffer()).append(s1).append(GameStrings.bestTimeLabel).append(" ").append(String.valueOf(bestTimeChars, 0, j)).append("\n\n").toString();
        s1 = (new StringBuffer()).append(s1).append(GameStrings.firstStatLabel).append(" ").append(LevelLoader2.longestChain).append("\n").toString();
        s1 = (new StringBuffer()).append(s1).append(GameStrings.secondStatLabel).append(" ").append(LevelLoader2.longestStreak).append("\n").toString();
        s1 = (new StringBuffer()).append(s1).append(GameStrings.thirdStatLabel).append(" ").append(LevelLoader2.gapTotal).toString();
        return s1;
    }

    public static String getLevelInfo()
    {
        // The points shown are the score gained since the previous score.
        int i = ScoreBoard.getScore() - ScoreBoard.getSavedScore();
        int j = TimeFormat.formatTime(elapsedChars, LevelLoader2.elapsed);
        String s1 = "";
        if(SaveGame.message != null)
            s1 = (new StringBuffer()).append(s1).append(SaveGame.message).append("\n\n").toString();
        s1 = (new StringBuffer()).append(s1).append(GameStrings.pointsLabel).append(" ").append(i).append("\n").toString();
        s1 = (new StringBuffer()).append(s1).append(GameStrings.timeLabel).append(" ").append(String.valueOf(elapsedChars, 0, j)).toString();
        return s1;
    }

    public static void showTitledMessage(String s1, String s2)
    {
        visible = true;
        showMessage(s2, s1, true, false, null);
        // 304 is 0x100|0x20|0x10: the box is full screen width and vertically centred. Example for
        // a 240x320 screen, 16 px lines and a 20 px softkey bar: height = (320-16-20)*9/10 = 255,
        // x = 0 and y = 160 - 127 = 33.
        layout(Control.canvasWidth >> 1, Control.canvasHeight >> 1, 0, (Control.canvasHeight - BitmapFont.getLineHeight() - KeyInput.font.getHeight()) * 9 / 10, 304);
        KeyInput.setLabels(0);
        Control.dialogActive = true;
    }

    public static String rankingText()
    {
        // The shared buffer is cleared, so each call rebuilds the list from scratch.
        listBuffer.delete(0, listBuffer.length());
        // The list always has 30 rows. Rows past rankCount are numbered with the rankEntries[0]
        // placeholder, so rankEntries needs rankCount + 1 entries.
        for(int i = 0; i < 30; i++)
            if(i < SaveGame.score)
                listBuffer.append((new StringBuffer()).append(GameStrings.rankEntries[i + 1]).append("\n").toString());
            else
                listBuffer.append((new StringBuffer()).append(i + 1).append(".  ").append(GameStrings.rankEntries[0]).append("\n").toString());

        return listBuffer.toString();
    }

    private static void refresh()
    {
        String s1 = null;
        switch(mode)
        {
        case 1:
            StringBuffer stringbuffer = new StringBuffer(500);
            // Each item gets the '\013' marker so paint centres it.
            for(int i = 0; i < items.length; i++)
                stringbuffer.append('\013').append(items[i]).append('\n');

            s1 = stringbuffer.toString();
            break;

        case 2:
            StringBuffer stringbuffer1;
            stringbuffer1 = new StringBuffer(500);
            stringbuffer1.append('\013').append("level ").append(delay).append('\n').append('\013').append("score ").append(0);
            s1 = stringbuffer1.toString();
            break;

        case 3:
            s1 = items[0];
            break;

        case 4:
            fitSize(boxWidth, boxHeight);
            break;

        case 5:
            fitSize(splashImage.getWidth(), splashImage.getHeight());
            break;

        case 6:
            s1 = scoreTableText();
            break;
        }
        if(s1 != null)
            layoutText(s1);
        visible = true;
    }

    private static String scoreTableText()
    {
        int i = BitmapFont.measureChar(' ');
        StringBuffer stringbuffer = new StringBuffer(500);
        String as[] = new String[scores.length];
        int j = 0;
        for(int k = 0; k < scores.length; k++)
        {
            as[k] = String.valueOf(k + 1);
            j = Math.max(j, BitmapFont.measureString(as[k]));
        }

        int l = j + BitmapFont.measureString(". ");
        for(int i1 = 0; i1 < scores.length; i1++)
        {
            String s1 = String.valueOf(scores[i1]);
            // This is the free pixel width between name and score: the box width minus 4+4+1
            // padding, the rank column, the name and the score. A negative gap adds no filler.
            int j1 = boxWidth - 4 - 4 - 1 - l - BitmapFont.measureString(items[i1]) - BitmapFont.measureString(s1);
            // The rank numbers are right-aligned by adding one '\002' for each pixel that they are
            // narrower than the widest rank.
            int k1 = j - BitmapFont.measureString(as[i1]);
            while(--k1 >= 0) 
                stringbuffer.append('\002');
            stringbuffer.append(as[i1]).append(". ").append(items[i1]);
            // The gap is filled with whole spaces first, then one '\002' per leftover pixel.
            // Example: a 23 px gap with 5 px spaces gives 4 spaces and 3 '\002'.
            k1 = j1 / i;
            j1 -= k1 * i;
            while(--k1 >= 0) 
                stringbuffer.append(' ');
            while(--j1 >= 0) 
                stringbuffer.append('\002');
            stringbuffer.append(s1).append('\n');
        }

        return stringbuffer.toString();
    }

    private static void layoutText(String s1)
    {
        if(s1 == null)
            return;
        // lines[0] is the text, lines[1] the start of each line, lines[2] the lengths and lines[3]
        // the pixel widths. There are 4 px of padding on each side.
        lines = BitmapFont.wrapText(s1, boxWidth - 4 - 4);
        int i = lines[1].length;
        visibleLines = Math.min(i, textAreaHeight() / BitmapFont.getLineHeight());
        // A value of 1 means everything fits and there is no scrolling. Example: 12 lines with 8
        // visible give 5 steps, so scrollOffset runs from 0 to 4.
        scrollSteps = (i - visibleLines) + 1;
        scrollOffset = 0;
        int j = 0;
        // With 0x40 the box is sized to the widest wrapped line. Otherwise it keeps its width.
        if((layoutFlags & 0x40) != 0)
        {
            for(int k = 0; k < lines[3].length; k++)
                j = Math.max(lines[3][k], j);

        } else
        {
            j = boxWidth;
        }
        int l = visibleLines * BitmapFont.getLineHeight();
        if(icon != null)
            l += icon.getHeight();
        fitSize(j + 4 + 4, l + 4);
    }

    public static String getSelectedItem()
    {
        String s1 = null;
        if(mode == 1)
            s1 = items[selected];
        return s1;
    }

    public static void select(int i)
    {
        if(mode == 1)
        {
            // The index wraps, so -1 becomes the last item and items.length becomes 0. It is only
            // valid from -length to 2*length-1.
            selected = (i + items.length) % items.length;
            if(selected < scrollOffset)
            {
                scrollOffset = selected;
                return;
            }
            // The selection is kept inside the visible window. Example: 5 visible, selected 7 and
            // offset 0 give an offset of 3.
            if(selected >= scrollOffset + visibleLines)
            {
                scrollOffset = (selected - visibleLines) + 1;
                return;
            }
        } else
        if(mode == 2)
        {
            levelCount = Screen.mode == 3 ? 24 : 30;
            // levelsPerPage is set only here, so painting mode 2 needs select to have run first,
            // or the divisions by levelsPerPage fail.
            levelsPerPage = levelCount / 3;
            int j = Math.max(i, 0);
            j = Math.min(j, levelCount - 1);
            // Outside chapter 3, a target level with status 0 is not selected. The lines below are
            // then rebuilt for the unchanged selection.
            if(Screen.mode == 3 || SaveGame.slots[levelIndexOf(j)].x != 0)
            {
                selected = j;
                // Pages are numbered from 1, and paint subtracts 1 from page.
                page = selected / levelsPerPage + 1;
                levelIndex = levelIndexOf(selected);
            }
            char levelPrefix[];
            // The label and digits are copied into 25-char buffers, so a label plus a space and
            // digits must fit in 25 chars. levelDigits holds at most 2 digits and scoreDigits 7.
            System.arraycopy(levelPrefix = GameStrings.levelLabelChars, 0, levelLine, 0, levelPrefix.length);
            levelLine[levelPrefix.length] = ' ';
            int k = TimeFormat.writeInt(levelDigits, selected + 1);
            System.arraycopy(levelDigits, 0, levelLine, levelPrefix.length + 1, k);
            levelLineLength = levelPrefix.length + 1 + k;
            char scorePrefix[];
            System.arraycopy(scorePrefix = GameStrings.scoreLabelChars, 0, scoreLine, 0, scorePrefix.length);
            scoreLine[scorePrefix.length] = ' ';
            int l = SaveGame.slots[levelIndex].y;
            if(l > 0)
            {
                k = TimeFormat.writeInt(scoreDigits, l);
                System.arraycopy(scoreDigits, 0, scoreLine, scorePrefix.length + 1, k);
                scoreLineLength = scorePrefix.length + 1 + k;
            } else
            {
                char none[];
                System.arraycopy(none = GameStrings.noneChars, 0, scoreLine, scorePrefix.length + 1, none.length);
                scoreLineLength = scorePrefix.length + 1 + none.length;
            }
            // Only chapter 3 builds the time line and sets the softkey labels. Status 0 replaces
            // the score line with the locked text.
            if(Screen.mode == 3)
            {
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
                int bestTime = SaveGame.slots[levelIndex].z;
                char timePrefix[];
                System.arraycopy(timePrefix = GameStrings.timeLabelChars, 0, timeLine, 0, timePrefix.length);
                timeLine[timePrefix.length] = ' ';
                KeyInput.setLabels(3);
                if(bestTime > 0)
                {
                    int i1 = TimeFormat.formatTime(timeChars, bestTime);
                    TimeFormat.formatTime(timeChars, bestTime);
                    System.arraycopy(timeChars, 0, timeLine, timePrefix.length + 1, i1);
                    timeLineLength = timePrefix.length + 1 + i1;
                    return;
                }
                char none[];
                System.arraycopy(none = GameStrings.noneChars, 0, timeLine, timePrefix.length + 1, none.length);
                timeLineLength = timePrefix.length + 1 + none.length;
            }
        }
    }

    private static int levelIndexOf(int i)
    {
        // Each chapter before the current one occupies 30 records in SaveGame.slots.
        int j = 0;
        for(int k = 0; k < Screen.mode; k++)
            j += 30;

        return j + i;
    }

    public static void setItems(String as[])
    {
        items = as;
        refresh();
    }

    // Steps through the items, skipping entries whose feature is not unlocked
    private static int findAvailable(int i, int j)
    {
        boolean flag = true;
        int k = i;
        // The search moves by j and wraps. Returning to the start ends the loop, so with every
        // other item unavailable the start index is returned.
        while(flag)
        {
            k = (k + j + items.length) % items.length;
            // The match is by reference, so items must hold these exact String instances.
            if(items[k] == GameStrings.mode2Label && !SaveGame.isSlotOpen(2))
                flag = true;
            else
            if(items[k] == GameStrings.mode1Label && !SaveGame.isSlotOpen(1))
                flag = true;
            else
                flag = false;
            if(k == i)
                break;
        }
        return k;
    }

    public static void update(int i)
    {
        if(!visible)
            return;
        boolean flag = KeyInput.pressedKeys != 0;
        boolean flag1 = KeyInput.isPressed(256);
        boolean flag2 = KeyInput.isPressed(128);
        boolean flag3 = KeyInput.isPressed(64);
        boolean flag4 = KeyInput.isPressed(32);
        switch(mode)
        {
        case 1:
            blinkTimer++;
            if(blinkTimer > 75)
                blinkTimer = 0;
            int j = selected;
            if(flag1)
            {
                j--;
                // On screen 42, findAvailable starts from the old selection and skips items that
                // are not unlocked.
                if(GameFlow2.state == 42)
                    j = findAvailable(j + 1, -1);
                // j >= 0 guards the index after the decrement. Only one adjacent restricted item
                // is skipped, and select wraps the result.
                if(Control.demoMode != 0 && GameFlow2.state == 22 && j >= 0 && items[j].equals(GameStrings.mode3Label))
                    j--;
                select(j);
                return;
            }
            if(flag2)
            {
                j++;
                if(GameFlow2.state == 42)
                    j = findAvailable(j - 1, 1);
                if(Control.demoMode != 0 && GameFlow2.state == 22 && j < items.length && items[j].equals(GameStrings.mode3Label))
                    j++;
                select(j);
                return;
            }
            return;

        case 2:
            // In mode 2, bits 64 and 32 change the level. The scroll keys still reach the code
            // below.
            if(flag3)
                select(selected - 1);
            else
            if(flag4)
                select(selected + 1);
            break;

        case 3:
        case 6:
        case 7:
            break;

        // The first tick starts the timer with delay. After that, either the elapsed time i or any
        // key ends the splash by switching to mode 8.
        case 5:
            if(!CooldownTimers.isPrimaryActive())
                CooldownTimers.start(0, delay);
            else
            if(CooldownTimers.tick(0, i) || flag)
                mode = 8;
            return;

        default:
            return;
        }
        // Mode 7 scrolls 3 lines per key press and other modes scroll 1. The offset is clamped to
        // the range 0 to scrollSteps-1.
        int k = mode != 7 ? 1 : 3;
        if(flag1)
        {
            scrollOffset = Math.max(0, scrollOffset - k);
            return;
        }
        if(flag2)
        {
            scrollOffset = Math.min(scrollOffset + k, scrollSteps - 1);
            return;
        }
    }

    public static void paint(Graphics g1)
    {
        if(!visible)
            return;
        // Until ready is true, painting is skipped with an 85 ms sleep. In this class, only the
        // progress bar paint sets it back to true.
        if(!ready)
        {
            Utils.sleep(85L);
            return;
        }
        int i = boxX;
        int j = boxY;
        int k = boxWidth;
        int l = boxHeight;
        if(GameFlow2.state == 57)
            GameWorld.render(g1);
        int i1 = j;
        int j1 = j;
        int l1 = BitmapFont.getLineHeight() + 2;
        int i2 = k;
        if(subtitle != null)
        {
            j1 -= l1;
            i2 = Math.max(i2, BitmapFont.measureCharArray(subtitle));
            l -= l1;
        }
        if(title != null)
        {
            i1 = j1 - l1;
            i2 = Math.max(i2, BitmapFont.measureCharArray(title));
            l -= l1;
        }
        int j2 = i2 - k;
        // The titles sit above boxY, one row (line height + 2) each, and l shrinks by the same
        // amount, so the clip height stays boxHeight. Example: boxY 50, height 200, 14 px lines
        // and both titles give a clip from 34 to 234. The clip is widened, centred, to the widest
        // title.
        g1.setClip(i - j2 / 2, i1, k + j2, l + (j - i1));
        if(mode != 4)
            ScreenUtil.clearScreen(g1);
        drawTitles(g1, i1, j1);
        switch(mode)
        {
        case 1:
            int top = j;
            Graphics graphics = g1;
            drawHeader(g1);
            int row = selected - scrollOffset;
            int halfWidth = BitmapFont.measureString(items[selected]) / 2 + GameAssets.selectorIcon.getWidth();
            int leftX = Control.canvasWidth / 2 - halfWidth;
            int rowY = top + 2 + (BitmapFont.getLineHeight() >> 1) + row * BitmapFont.getLineHeight();
            GameAssets.levelCursor.drawAnchored(graphics, leftX, rowY, 3);
            GameAssets.selectorIcon.drawAnchored(graphics, leftX, rowY, 3);
            int rightX = Control.canvasWidth / 2 + halfWidth;
            GameAssets.levelCursor.drawAnchored(graphics, rightX, rowY, 3);
            GameAssets.selectorIcon.drawAnchored(graphics, rightX, rowY, 3);
            break;

        case 2:
            // The level select draws the whole screen, so the box clip is dropped. Everything is
            // skipped unless leftArrow is loaded.
            g1.setClip(0, 0, Control.canvasWidth, Control.canvasHeight);
            Graphics graphics1 = g1;
            if(GameAssets.leftArrow != null)
            {
                int l4 = selected / levelsPerPage;
                // Each page has its own 2x2 set of background tiles, chosen by page index from 0
                // to 2.
                GameAssets.backgroundTiles[l4][0].drawAnchored(graphics1, 0, 0, 20);
                int i5 = 0 + GameAssets.backgroundTiles[l4][0].getWidth();
                GameAssets.backgroundTiles[l4][1].drawAnchored(graphics1, i5, 0, 20);
                int j5 = GameAssets.backgroundTiles[l4][0].getHeight();
                GameAssets.backgroundTiles[l4][2].drawAnchored(graphics1, 0, j5, 20);
                i5 = 0 + GameAssets.backgroundTiles[l4][2].getWidth();
                GameAssets.backgroundTiles[l4][3].drawAnchored(graphics1, i5, j5, 20);
                GameAssets.overlay.draw(graphics1, 0, 0);
                GameAssets.cornerImage.drawAnchored(graphics1, Control.canvasWidth, GameAssets.backgroundTiles[0][0].getHeight() + GameAssets.backgroundTiles[0][2].getHeight(), 40);
                i5 = Control.canvasHeight / 50;
                int i6 = i5 + BitmapFont.getLineHeight() + 2;
                drawTitles(graphics1, i5, i6);
                // The panel takes the larger of the space for three text lines plus the cursor, or
                // what is left above the bottom bar.
                int k5 = Math.max(3 * BitmapFont.getLineHeight() + GameAssets.levelCursor.getHeight(), Control.canvasHeight - 2 * GameAssets.backgroundTiles[0][0].getHeight() - GameAssets.bottomBar.getHeight());
                j5 = Control.canvasHeight - GameAssets.bottomBar.getHeight() - k5;
                graphics1.setColor(47, 1, 1);
                graphics1.fillRect(0, j5, Control.canvasWidth, k5);
                graphics1.setColor(234, 152, 12);
                graphics1.drawRect(0, j5, Control.canvasWidth - 1, k5);
                graphics1.drawLine(0, (j5 + k5) - 1, Control.canvasWidth - 1, (j5 + k5) - 1);
                // This spreads the icons evenly across the screen. Example: width 240, 10 per page
                // and 20 px icons give a gap of (239-200)/10 = 3.
                int gap = ((Control.canvasWidth - 1) - levelsPerPage * GameAssets.levelIcons[2].getWidth()) / levelsPerPage;
                int iconX = Math.max(gap / 2, 2);
                iconX += GameAssets.levelCursor.getWidth() / 2;
                int iconY = j5 + 2 + GameAssets.levelCursor.getHeight() / 2;
                for(int slot = 0; slot < levelsPerPage; slot++)
                {
                    IntTriple records[] = SaveGame.slots;
                    int offset = 0;
                    for(int chapter = 0; chapter < Screen.mode; chapter++)
                        if(chapter != 3)
                            offset += 30;

                    // The status indexes levelIcons directly, so every stored status must be a
                    // valid icon index.
                    int k6 = records[offset + (page - 1) * levelsPerPage + slot].x;
                    GameAssets.levelIcons[k6].drawAnchored(graphics1, iconX, iconY, 3);
                    if(slot == selected % levelsPerPage)
                        GameAssets.levelCursor.drawAnchored(graphics1, iconX, iconY, 3);
                    iconX += GameAssets.levelIcons[k6].getWidth() + gap;
                }

                int arrowY = Control.canvasHeight - GameAssets.bottomBar.getHeight() - (GameAssets.leftArrow.getHeight() >> 1);
                if(selected > 0)
                    GameAssets.leftArrow.drawAnchored(graphics1, GameAssets.leftArrow.getWidth(), arrowY, 33);
                // In chapter 3 the right arrow shows up to the last of 24 slots. Elsewhere it
                // shows up to SaveGame.countUnlocked.
                if(Screen.mode == 3 && selected < levelsPerPage * 3 - 1)
                    GameAssets.rightArrow.drawAnchored(graphics1, Control.canvasWidth - GameAssets.rightArrow.getWidth(), arrowY, 33);
                else
                if(Screen.mode != 3 && selected < SaveGame.countUnlocked(Screen.mode))
                    GameAssets.rightArrow.drawAnchored(graphics1, Control.canvasWidth - GameAssets.rightArrow.getWidth(), arrowY, 33);
                int textY = Control.canvasHeight - GameAssets.bottomBar.getHeight() - BitmapFont.getLineHeight();
                if(SaveGame.slots[levelIndex].x == 2)
                    BitmapFont.drawStringBaseline(graphics1, GameStrings.completedText, Control.canvasWidth / 2, textY);
                if(Screen.mode == 3)
                    BitmapFont.drawCharsClipped(graphics1, timeLine, 0, timeLineLength, Control.canvasWidth / 2, textY, graphics1.getClipX(), graphics1.getClipY(), graphics1.getClipWidth(), graphics1.getClipHeight(), 65);
                textY -= BitmapFont.getLineHeight();
                BitmapFont.drawCharsClipped(graphics1, scoreLine, 0, scoreLineLength, Control.canvasWidth / 2, textY, graphics1.getClipX(), graphics1.getClipY(), graphics1.getClipWidth(), graphics1.getClipHeight(), 65);
                textY -= BitmapFont.getLineHeight();
                BitmapFont.drawCharsClipped(graphics1, levelLine, 0, levelLineLength, Control.canvasWidth / 2, textY, graphics1.getClipX(), graphics1.getClipY(), graphics1.getClipWidth(), graphics1.getClipHeight(), 65);
            }
            return;

        case 3:
        case 6:
        case 7:
            break;

        case 4:
            g1.setColor(0xf2b700);
            g1.drawRect(i, j, k - 1, l - 1);
            // progress is a percentage of the inner width. Example: width 104 and progress 50 fill
            // 50 px.
            g1.fillRect(i + 2, j + 2, ((k - 4) * progress) / 100, l - 4);
            ready = true;
            return;

        case 5:
            splashImage.draw(g1, i, j);
            GameAssets.titleImage.drawAnchored(g1, Control.canvasWidth >> 1, 0, 17);
            if(Control.saveBlob != null)
            {
                int l2 = BitmapFont.measureString(Control.saveBlob);
                int i3 = Control.canvasHeight - (BitmapFont.getLineHeight() << 1);
                BitmapFont.drawString(g1, Control.saveBlob, Control.canvasWidth - l2 >> 1, i3);
            }
            return;

        default:
            return;
        }
        int k3 = l;
        int l3 = k;
        int j4 = j;
        int k4 = i;
        Graphics graphics2 = g1;
        if(lines != null)
        {
            if(withHeader)
                drawHeader(graphics2);
            if(framed)
            {
                graphics2.setColor(0xf2b700);
                graphics2.drawRect(graphics2.getClipX(), graphics2.getClipY(), graphics2.getClipWidth() - 1, graphics2.getClipHeight() - 1);
                graphics2.setColor(0xffffff);
            }
            if(GameFlow2.state == 57 && icon != null)
            {
                icon.drawAnchored(graphics2, Control.canvasWidth >> 1, graphics2.getClipY() + BitmapFont.getLineHeight() + 2, 17);
                j4 += icon.getHeight();
            }
            drawTitles(graphics2, graphics2.getClipY(), graphics2.getClipY() + BitmapFont.getLineHeight() + 2);
            if(scrollSteps > 1)
            {
                int l5 = 0;
                int j6 = textAreaHeight();
                int l6 = Math.max(10, j6 / scrollSteps);
                int j7 = k4 + l3 - 2 - 4 + 1;
                // The thumb moves over the track height minus the thumb height in proportion to
                // scrollOffset. Example: track 200 and 5 steps give a 40 px thumb, and offset 2
                // puts it 80 px below the text top + 2.
                int l7 = j4 + 2 + ((j6 - l6) * 100 * scrollOffset) / (scrollSteps - 1) / 100;
                graphics2.setColor(128, 128, 128);
                graphics2.fillRect(j7, graphics2.getClipY() + BitmapFont.getLineHeight() + 4, 3, j6);
                graphics2.setColor(0xf2b700);
                graphics2.fillRect(j7, l7, 3, l6);
            } else
            {
                // Without a scrollbar the text moves 2 px further right.
                k4 += 2;
            }
            int k7 = j4 + 2;
            for(int i8 = scrollOffset; i8 < scrollOffset + visibleLines; i8++)
            {
                int k8 = 20;
                int i9 = 0;
                int j9 = k4 + 2;
                char text[] = lines[0];
                char starts[] = lines[1];
                char lengths[] = lines[2];
                // A leading '\013' centres the line and '\f' right-aligns it. i9 = 1 then skips
                // that marker character. 20, 17 and 24 are the Graphics TOP|LEFT, TOP|HCENTER and
                // TOP|RIGHT anchors.
                switch(text[starts[i8]])
                {
                case '\013': 
                    k8 = 17;
                    // On an odd width the centre moves 2 px left. For example, width 101 gives k4
                    // + 50 - 2.
                    j9 = (k4 + l3 / 2) - 2 * (l3 % 2);
                    i9 = 1;
                    break;

                case '\f': 
                    k8 = 24;
                    j9 += boxWidth - 4 - 4;
                    i9 = 1;
                    break;
                }
                BitmapFont.setSheetColor(GameAssets.fontSheets[6], 0xf2b700);
                String s2 = String.valueOf(text, starts[i8] + i9, lengths[i8] - i9);
                // startsWith is used because a wrapped line can hold more than the item text.
                // Matching items that are not unlocked, or are restricted, are drawn grey.
                if(GameStrings.mode1Label != null && GameStrings.mode2Label != null)
                    if(s2.startsWith(GameStrings.mode1Label) && !SaveGame.isSlotOpen(1))
                        BitmapFont.setSheetColor(GameAssets.fontSheets[7], 0x808080);
                    else
                    if(s2.startsWith(GameStrings.mode2Label) && !SaveGame.isSlotOpen(2))
                        BitmapFont.setSheetColor(GameAssets.fontSheets[7], 0x808080);
                if(Control.demoMode != 0 && GameStrings.mode3Label != null && s2.startsWith(GameStrings.mode3Label))
                    BitmapFont.setSheetColor(GameAssets.fontSheets[7], 0x808080);
                boolean flag1 = false;
                // Since blinkTimer cycles from 0 to 75, the highlight item is skipped on 7 of
                // every 76 update ticks, which makes it blink.
                if(Control.localeTag != null && s2.startsWith(Control.localeTag) && blinkTimer < 7)
                    flag1 = true;
                if(!flag1)
                    BitmapFont.drawCharsClipped(graphics2, text, starts[i8] + i9, lengths[i8] - i9, j9, k7, k4, j4, l3, k3, k8);
                k7 += BitmapFont.getLineHeight();
            }
        }
    }

    private static void drawTitles(Graphics g1, int i, int j)
    {
        BitmapFont.setSheetColor(GameAssets.fontSheets[6], 0xf2b700);
        if(title != null)
            BitmapFont.drawChars(g1, title, Control.canvasWidth / 2, i, 17);
        if(subtitle != null)
            BitmapFont.drawChars(g1, subtitle, Control.canvasWidth / 2, j, 17);
    }

    private static void drawHeader(Graphics g1)
    {
        // The clip is saved and restored, so the header images cover the full screen without
        // changing the caller's clip.
        int i = g1.getClipX();
        int j = g1.getClipY();
        int k = g1.getClipWidth();
        int l = g1.getClipHeight();
        g1.setClip(0, 0, Control.canvasWidth, Control.canvasHeight);
        if(GameAssets.headerImage != null)
            GameAssets.headerImage.drawAnchored(g1, Control.canvasWidth >> 1, 0, 17);
        if(GameAssets.titleImage != null)
            GameAssets.titleImage.drawAnchored(g1, Control.canvasWidth >> 1, 0, 17);
        g1.setClip(i, j, k, l);
    }

    private static int textAreaHeight()
    {
        // This is the box height less 4 px padding and one row per title.
        int i = boxHeight - 4;
        if(title != null)
            i -= BitmapFont.getLineHeight() + 2;
        if(subtitle != null)
            i -= BitmapFont.getLineHeight() + 2;
        return i;
    }

    public static void layout(int i, int j, int k, int l, int i1)
    {
        boxX = i;
        boxY = j;
        boxWidth = k;
        boxHeight = l;
        layoutFlags = i1;
        // The x axis reads flags 0x10 (centre), 2 (end), 0x100 and 0x40 (fill); the y axis reads
        // 0x20, 8, 0x200 and 0x80. Width must be resolved before refresh, because layoutText wraps
        // text to boxWidth.
        alignAxis(boxX, boxWidth, Control.canvasWidth, (layoutFlags & 0x10) != 0, (layoutFlags & 2) != 0, (layoutFlags & 0x100) != 0, (layoutFlags & 0x40) != 0);
        boxX = layoutResult[0];
        boxWidth = layoutResult[1];
        alignAxis(boxY, boxHeight, Control.canvasHeight, (layoutFlags & 0x20) != 0, (layoutFlags & 8) != 0, (layoutFlags & 0x200) != 0, (layoutFlags & 0x80) != 0);
        boxY = layoutResult[0];
        boxHeight = layoutResult[1];
        refresh();
    }

    private static void fitSize(int i, int j)
    {
        // The title rows are added here, so the box height includes them. paint takes them back
        // out when it places the titles above the box.
        if(title != null)
            j += BitmapFont.getLineHeight() + 2;
        if(subtitle != null)
            j += BitmapFont.getLineHeight() + 2;
        fitAxis(boxX, boxWidth, i, (layoutFlags & 0x10) != 0, (layoutFlags & 2) != 0, (layoutFlags & 0x40) != 0);
        boxX = layoutResult[0];
        boxWidth = layoutResult[1];
        fitAxis(boxY, boxHeight, j, (layoutFlags & 0x20) != 0, (layoutFlags & 8) != 0, (layoutFlags & 0x80) != 0);
        boxY = layoutResult[0];
        boxHeight = layoutResult[1];
        // The flags are used up here, so a later refresh, for example from setItems, lays out
        // again without shrinking the box.
        layoutFlags = 0;
    }

    private static void alignAxis(int i, int j, int k, boolean flag, boolean flag1, boolean flag2, boolean flag3)
    {
        // Either fill flag widens the box. A centred box takes the whole screen, an end-aligned
        // box spans from 0 to its anchor, and any other box runs from its anchor to the screen
        // edge. Example for centred x = 120 on a 240 screen: size 240, then x = 120 - 120 = 0.
        if(flag2 || flag3)
            if(flag)
                j = k;
            else
            if(flag1)
                j = i;
            else
                j = k - i;
        if(flag)
            i -= j / 2;
        else
        if(flag1)
            i -= j;
        layoutResult[0] = i;
        layoutResult[1] = j;
    }

    private static void fitAxis(int i, int j, int k, boolean flag, boolean flag1, boolean flag2)
    {
        if(flag2)
        {
            if(flag)
                i += (j - k) / 2;
            else
            if(flag1)
                i = j - k;
            j = k;
        }
        layoutResult[0] = i;
        layoutResult[1] = j;
    }
}
