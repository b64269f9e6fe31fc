package app.crossword;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Launcher;

/**
 * Full-screen canvas that turns raw key codes into single-bit key flags and handles numbered
 * commands sent from outside.
 */
public class GameScreen extends GameCanvas
{
    public static int screenWidth = 240;
    
    public static int screenHeight = 320;
    
    // Set when the language's first text is "1": slots of font kind 0 then draw with bitmap fonts
    public static boolean bitmapFonts;
    
    public static final Font[] fonts;
    
    // Per native font: the top and bottom padding of its lines
    public static final int[] fontPadding;
    
    // Per bitmap font: the resource ids of its glyph image and of its metrics
    public static final int[] bitmapFontIds;
    
    // Per text slot: 0 may use a bitmap font, -1 draws nothing, any other value the native font
    public static int[] fontKinds;
    
    // Per text slot: its bitmap font and the resource id of a replacement palette, or -1
    public static final int[] slotBitmapFonts;
    
    // Per text slot: its native font and its colour
    public static final int[] slotFonts;
    
    public GameScreen()
    {
        // false keeps the normal key events, so keyPressed-style callbacks still fire.
        super(false);
        setFullScreenMode(true);
    }
    
    public void paint(Graphics g)
    {}
    
    // Maps a raw key code to the game's key bit
    public final int mapKeyCode(int keyCode)
    {
        if (keyCode == Canvas.KEY_NUM5)
        {
            return 16;
        }
        if (keyCode == Canvas.KEY_NUM0)
        {
            return 32;
        }
        // -21 and -22 are soft key codes; AlphaMerger.leftHanded exchanges which of them yields
        // 64 and which yields 128.
        if (keyCode == -21)
        {
            if (AlphaMerger.leftHanded)
            {
                return 128;
            }
            return 64;
        }
        if (keyCode == -22)
        {
            if (AlphaMerger.leftHanded)
            {
                return 64;
            }
            return 128;
        }
        if (keyCode == Canvas.KEY_NUM2)
        {
            return 1;
        }
        if (keyCode == Canvas.KEY_NUM8)
        {
            return 2;
        }
        if (keyCode == Canvas.KEY_NUM4)
        {
            return 4;
        }
        if (keyCode == Canvas.KEY_NUM6)
        {
            return 8;
        }
        if (keyCode == Canvas.KEY_NUM1)
        {
            return 256;
        }
        if (keyCode == Canvas.KEY_NUM3)
        {
            return 512;
        }
        if (keyCode == Canvas.KEY_NUM7)
        {
            return 1024;
        }
        if (keyCode == Canvas.KEY_NUM9)
        {
            return 2048;
        }
        if (keyCode == Canvas.KEY_STAR)
        {
            return 4096;
        }
        if (keyCode == Canvas.KEY_POUND)
        {
            return 16384;
        }
        // Only reached for keys that are not on the keypad, such as a joystick or arrows.
        switch (getGameAction(keyCode))
        {
            case Canvas.FIRE:
                return 16;
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
        }
        return 8192;
    }
    
    /**
     * Hiding also pauses; showing again resumes, and the game waits on its press-key screen.
     */
    public void hideNotify()
    {
        AlphaMerger.paused = true;
        AlphaMerger.screenChanged = true;
    }
    
    public void showNotify()
    {
        AlphaMerger.screenChanged = false;
        AlphaMerger.paused = false;
    }
    
    static
    {
        // Font sizes 8, 0 and 16 are SMALL, MEDIUM and LARGE in that order, so index 0 is the
        // smallest font.
        fonts = new Font[] { Font.getFont(0, 0, 8), Font.getFont(0, 0, 0), Font.getFont(0, 0, 16) };
        String[] ss = { "2", "8", "4", "6", "1", "3", "7", "9" };
        fontPadding = new int[] { -1, 0, -1, -1, -1, -2 };
        bitmapFontIds = new int[] { 65611, 65610, 65611, 65610, 65611, 65610, 65611, 65610, 65615, 65614, 65615, 65614 };
        fontKinds = new int[6];
        slotBitmapFonts = new int[] { 0, -1, 0, -1, 0, -1, 0, -1, 4, -1, 5, 65620 };
        slotFonts = new int[] { 2, 16777215, 1, 16777215, 1, 16777215, 0, 16777215, 0, 16777215, 0, 16777215 };
    }
    
    /**
     * Command 1 stops the music, 2 returns 1 while music plays, and 3 stops it and then plays
     * music arg; any other command does nothing and returns 0.
     */
    public static int handleCommandArg(int command, int arg)
    {
        switch (command)
        {
            case 1:
                Assets.stopMusic();
                break;
            case 2:
                if (Assets.isMusicPlaying())
                {
                    return 1;
                }
                break;
            case 3:
                Assets.stopMusic();
                Assets.playMusic(arg);
                break;
        }
        return 0;
    }
    
    public static int handleCommand(int command)
    {
        return handleCommandArg(command, 0);
    }
    
    public static int handleTextCommand(int command, String text)
    {
        switch (command)
        {
            case 0:
                Launcher.doPlatformRequest(AlphaMerger.midlet, text);
                break;
            case 1:
                // Only the exact string "1" enables bitmap fonts; a null text throws here.
                bitmapFonts = text.equals("1");
                break;
        }
        return 0;
    }
}
