/*
 * Keeps the static score, target, elapsed time and bonus countdown for the current game, draws the
 * HUD bar, and runs the pool of floating score texts and shapes. Game code calls addScore when
 * points are earned, which can show one-time tips and move GameFlow from state 5 to state 7 once
 * the target is reached. On each tick, updateTimers advances the blink timer and the clocks and
 * culls floats that leave the screen, and updateFloats moves delayed floats. paint draws the bar
 * with either a score thermometer or a time readout, and float positions are fixed point with 10
 * fraction bits, as the << 10 shifts show.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class ScoreBoard
{

    private static int score;
    private static int target;
    private static int elapsed;
    private static int bonus;
    /**
     * This drives the thermometer blink after the target is hit: below 2000 it counts up and the
     * bar blinks, and at 2000 or more it stops counting and the bar stays drawn.
     */
    private static int blinkTimer;
    private static char scoreText[] = new char[10];
    /**
     * When set, paint shows the bonus countdown in place of the thermometer.
     */
    private static boolean showTarget;
    private static char numberBuffer[]= new char[6];
    private static char multiplierBuffer[]= new char[3];
    private static char countBuffer[] = new char[12];
    /**
     * saveScore takes this snapshot and restoreScore puts it back.
     */
    private static int savedScore;

    static
    {
        // unused
        char plusZeros[] = {'+', '0', '0', '0'};
    }

    public static void resetElapsed()
    {
        elapsed = 0;
    }

    public static void resetState()
    {
        savedScore = 0;
        score = 0;
        target = 1000;
        elapsed = 0;
        bonus = 0;
        showTarget = false;
        blinkTimer = 2001; // should be more than max blinking time
    }

    public static void paint(Graphics g)
    {
        // background of time
        for (int pad = GameAssets.hudLeftWidth - GameAssets.hudFillWidth; pad < Control.canvasWidth - GameAssets.hudRightWidth + GameAssets.hudFillWidth; pad += GameAssets.hudFillWidth)
        {
            // Tiles start one tile width left of the left cap and run one width past the right
            // cap, so the caps overlap both ends of the fill.
            GameAssets.hudFillTile.drawAnchored(g, pad, 0, Graphics.TOP | Graphics.LEFT);
        }
        // This vertical text offset centers one font line in the left cap's height, raised by one
        // pixel.
        int labelCenteringOffset = ((GameAssets.hudLeftEnd.getHeight() - BitmapFont.getLineHeight()) / 2) - 1;

        BitmapFont.setSheetColor(GameAssets.fontSheets[6], 15906560);
        // When no thermometer is shown, the text sits left-anchored just past the left cap.
        int posX = GameAssets.hudLeftWidth + GameAssets.meterTileWidth;
        int anchor = Graphics.LEFT;
        // outside survival (mode 3) and without a target display, draw the score thermometer
        if (Screen.mode != 3 && !showTarget)
        {
            int targetBeginX = GameAssets.hudLeftWidth;
            // For example, a score of 250 against a target of 1000 gives 25 percent, and a bar
            // from 20 to 220 then fills up to 20 + 200 * 25 / 100 = 70.
            int targetEndX = Control.canvasWidth - GameAssets.hudRightWidth;
            // find percentage
            int scorePercentage = (score * 100) / target;
            // find where the score thermometer ends
            int scoreEndX = targetBeginX + (targetEndX - targetBeginX) * scorePercentage / 100;
            // center our text display
            posX = Control.canvasWidth / 2;
            anchor = Graphics.HCENTER;
            // shift back a bit once there is any progress
            if (scorePercentage > 0)
            {
                targetBeginX -= GameAssets.meterTileWidth;
            }
            // shift for last point just a bit
            if (scorePercentage >= 100)
            {
                scoreEndX += GameAssets.meterTileWidth;
            }

            // only if we are less than 2 secs then blink, otherwise always draw
            if (blinkTimer < 2000 && (blinkTimer / 250) % 2 == 0 || blinkTimer >= 2000)
            {
                // draw thermometer sign
                while (targetBeginX < scoreEndX)
                {
                    // Tiles are drawn only in visible blink phases: blinkTimer / 250 flips every
                    // 250, so in the 2000 after a restart the bar shows for 250 and hides for 250,
                    // four times over.
                    GameAssets.meterTile.drawAnchored(g, targetBeginX, (GameAssets.hudLeftEnd.getHeight() / 2) - 1, Graphics.LEFT | Graphics.VCENTER);
                    targetBeginX += GameAssets.meterTileWidth;
                }
            }
        }
        // draw the remaining bonus time or the elapsed time
        else
        {
            // The bonus is shown while the target display is on; otherwise the elapsed game time
            // is drawn, right-aligned against the right cap.
            int typeOnScreen = showTarget ? bonus : elapsed;
            int len = TimeFormat.formatTime(scoreText, typeOnScreen);
            BitmapFont.drawCharsClipped(g, scoreText, 0, len, Control.canvasWidth - GameAssets.hudRightWidth, labelCenteringOffset, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.RIGHT);
        }
        GameAssets.hudLeftEnd.drawAnchored(g, 0, 0, Graphics.TOP | Graphics.LEFT);
        GameAssets.hudRightEnd.drawAnchored(g, Control.canvasWidth, 0, Graphics.TOP | Graphics.RIGHT);
        // A zero score draws no number at all.
        if (score > 0)
        {
            // draw score information
            int len = TimeFormat.writeInt(numberBuffer, score);
            BitmapFont.drawCharsClipped(g, numberBuffer, 0, len, posX, labelCenteringOffset, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.TOP | anchor);
        }
    }

    public static int getScore()
    {
        return score;
    }

    public static void resetScore()
    {
        score = 0;
    }

    public static void addScore(int srcScore)
    {
        score += srcScore;
        // Each tip shows once per SaveGame flag and needs at least 500 points; the first also
        // needs an active kind-0 object, and the second needs level index 8. If both fire on the
        // same call, the chains tip overwrites the first.
        if (!SaveGame.shooterSpotsTipShown && LevelLoader2.hasActiveKind(0) && score >= 500)
        {
            SaveGame.shooterSpotsTipShown = true;
            Screen.tipText = GameStrings.shooterSpotsText;
            Screen.tipTitle = GameStrings.shooterSpotsTitle;
            Screen.icon = GameAssets.tipLabel;
        }

        if (!SaveGame.chainsTipShown && Phase.levelIndex == 8 && score >= 500)
        {
            SaveGame.chainsTipShown = true;
            Screen.tipText = GameStrings.chainsText;
            Screen.tipTitle = GameStrings.chainsTitle;
            Screen.icon = null;
        }

        // The target check applies only in GameFlow state 5, and switching to state 7 stops it
        // firing again on later points.
        if (score >= target && GameFlow.getState() == 5)
        {
            // restart the target blinking
            blinkTimer = 0;
            GameFlow.setState(7);
        }
    }

    public static void spawnText(int x, int y, int speed, int fontSheet, char header[], int multiplier, int points, int offsetTime)
    {
        // When every entry is in use, the text is dropped without any message.
        int index = EntryPool.claimFree();
        if (index == -1)
        {
            return;
        }
        EntrySlot entry = EntryPool.entries[index];
        if (header != null)
        {
            // Header plus " x" and the multiplier must fit in nameChars; nameLength holds the name length.
            System.arraycopy(header, 0, entry.nameChars, 0, header.length);
            entry.nameLength = (short) header.length;
            // Multiplier suffix appears only for a multiplier above 1, e.g. "BONUS x3".
            if (multiplier > 1)
            {
                int len = TimeFormat.writeInt(multiplierBuffer, multiplier);
                entry.nameChars[header.length] = ' ';
                entry.nameChars[header.length + 1] = 'x';
                entry.nameLength += 2;

                // shift right to leave space for ' ' and 'x'
                System.arraycopy(multiplierBuffer, 0, entry.nameChars, header.length + 2, len);
                entry.nameLength += len;
            }
        }
        // Points become '+' followed by the digits, so 300 gives "+300" with a textLength of 4.
        int len = TimeFormat.writeInt(countBuffer, points);
        entry.textChars[0] = '+';
        System.arraycopy(countBuffer, 0, entry.textChars, 1, len);
        entry.textLength = (short) (len + 1);
        entry.kind = 0;

        // half of the wider text line plus a margin, keeps the text on screen
        int halfWidth = Math.max(BitmapFont.measureChars(entry.nameChars, 0, entry.nameLength) / 2 << 10, BitmapFont.measureChars(entry.textChars, 0, entry.textLength) / 2 << 10) + 1024;
        // For example, a 60-pixel name and a 40-pixel text give (30 << 10) + 1024, so on a
        // 240-pixel screen x is clamped to 31 to 209 pixels.
        int clampedX = Math.min(Math.max(x, halfWidth), (Control.canvasWidth << 10) - halfWidth);
        entry.fontIndex = fontSheet;
        // A negative timer delays the float: it neither moves nor gets culled until the timer
        // reaches 0.
        entry.timer = -offsetTime;
        PointMath.setPosition(entry.stats, clampedX, y);
        PointMath.setVelocity(entry.stats, 276480, speed);
    }

    public static void spawnShape(int x, int y, int speed, TileImage image, int offsetTime)
    {
        int index = EntryPool.claimFree();
        if (index == -1)
        {
            return;
        }
        EntrySlot entry = EntryPool.entries[index];
        entry.kind = 1;
        entry.sprite = image;
        // determine shape size
        int halfWidth = entry.sprite.getWidth() / 2 << 10;
        // Shapes clamp by half the image width alone, with no extra margin.
        int clampedX = Math.min(Math.max(x, halfWidth), (Control.canvasWidth << 10) - halfWidth);
        entry.timer = -offsetTime;
        PointMath.setPosition(entry.stats, clampedX, y);
        PointMath.setVelocity(entry.stats, 276480, speed);
    }

    public static void updateFloats(Pending evt)
    {
        for (int i = 0; i < EntryPool.entries.length; i++)
        {
            if (!EntryPool.entries[i].stats.active)
            {
                continue;
            }
            EntrySlot entry = EntryPool.entries[i];
            entry.timer += evt.elapsed;
            if (entry.timer >= 0)
            {
                // A float lives for 1500 after its delay ends, and its entry is then reset for
                // reuse.
                if (entry.timer > 1500)
                {
                    entry.reset();
                }
                else
                {
                    PointMath.advance(entry.stats, evt.seconds);
                }
            }
        }

    }


    public static void updateTimers(Pending evt)
    {
        // update blink timer if we are not at very very high numbers (that indicates that the blinking totally stopped)
        if (blinkTimer < 2000)
        {
            blinkTimer += evt.elapsed;
        }

        // update time but not in these states
        if (12 != GameFlow.getState() &&
                GameFlow.getState() != 8
           )
        {
            // Elapsed time stops in GameFlow states 12 and 8, while the bonus counts down every
            // tick and is clamped at 0.
            elapsed += evt.seconds;
        }
        bonus = Math.max(bonus - evt.seconds, 0);
        for (int i = 0; i < EntryPool.entries.length; i++)
        {
            if (!EntryPool.entries[i].stats.active)
            {
                continue;
            }
            EntrySlot entry = EntryPool.entries[i];
            if (entry.timer < 0)
            {
                continue;
            }
            // Started floats that leave the screen are freed, and the rest get savePosition called
            // each tick.
            if (PointMath.isOffScreen(entry.stats))
            {
                entry.reset();
                continue;
            }
            PointMath.savePosition(entry.stats);
        }

    }

    public static void saveScore()
    {
        savedScore = score;

    }

    public static int getSavedScore()
    {
        return savedScore;

    }

    public static void restoreScore()
    {
        score = savedScore;

    }

    public static void setTarget(int t)
    {
        target = t;

    }

    public static int getBonus()
    {
        return bonus;

    }

    public static void setBonus(int b)
    {
        bonus = b;

    }

    public static void setShowTarget(boolean b)
    {
        showTarget = b;

    }
}
