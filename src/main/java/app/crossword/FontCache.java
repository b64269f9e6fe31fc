/*
 * Measures and draws text in six numbered slots, each mapped through GameScreen tables to either a
 * native MIDP Font or a bitmap font cut from a glyph atlas. initMetrics fills height, baseline and
 * width from the native fonts; loadFont then overwrites a slot's metrics with the bitmap font's
 * own values when bitmap fonts are on and the slot's kind is 0. stringWidth and drawText branch
 * the same way on the slot kind (-1, native or bitmap), and the bitmap path looks characters up in
 * the slot's charset after upper-casing them.
 */
package app.crossword;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontCache {

    private static SpriteSheet[][] glyphs = new SpriteSheet[6][];
    private static char[][] charsets = new char[6][];
    private static int[] spacing = new int[6];
    public static int[] charWidths = new int[6];
    public static int[] heights = new int[6];
    private static int[] baselines = new int[6];

    static {
        char[] chars = new char[] {
            'č', 'Č', 'ž', 'Ž', 'ů', 'Ů', 'ř', 'Ř',
            'é', 'É', 'à', 'À', 'ó', 'Ó', 'ç', 'Ç',
            'ã', 'Ã', 'á', 'Á', 'ú', 'Ú', 'í', 'Í',
            'ñ', 'Ñ', 'â', 'Â', 'ê', 'Ê', 'î', 'Í',
            'ô', 'Ô', 'û', 'Û', 'ö', 'Ö', 'è', 'È',
            'ò', 'Ò',
            'ü',
            'Ü', 'ä',
            'Ä', 'õ',
            'Õ', 'ù',
            'Ù'
        };
    }

    public static void initMetrics() {
        for (int slot = 0; slot < 6; slot++) {
            // slotFonts holds a pair per slot, font index then colour, and fontPadding a pair per
            // font, top then bottom padding.
            int fontIndex = GameScreen.slotFonts[slot << 1];
            int padTop = GameScreen.fontPadding[fontIndex << 1];
            int padBot = GameScreen.fontPadding[(fontIndex << 1) + 1];
            // Line height includes the per-font top and bottom padding pair from fontPadding,
            // e.g. 2 + 14 + 1 = 17.
            heights[slot] = padTop + GameScreen.fonts[fontIndex].getHeight() + padBot;
            baselines[slot] = padBot + GameScreen.fonts[fontIndex].getBaselinePosition();
            // The width of 'W' is the nominal character width; half of it is the advance used for
            // spaces and missing glyphs.
            charWidths[slot] = GameScreen.fonts[fontIndex].charWidth('W');
        }
    }

    /**
     * Loads a bitmap font into a slot only when the slot's font kind is 0; a slot that already has
     * glyphs is left untouched.
     */
    public static void loadFont(int slot) {
        if (GameScreen.bitmapFonts && GameScreen.fontKinds[slot] == 0) {
            if (glyphs[slot] != null)
                return;
          try {
            // slotBitmapFonts pairs each slot with a bitmap font index and a palette id;
            // bitmapFontIds pairs each font with its atlas image id and its metrics id.
            int fontIndex = GameScreen.slotBitmapFonts[slot << 1];
            int paletteId = GameScreen.slotBitmapFonts[(slot << 1) + 1];
            // Reuses glyphs and charset from another slot built from the same font and palette pair,
            // so the atlas image is decoded once. Metrics are still read below because the stream
            // is always parsed.
            for (int j = 0; j < 6; j++) {
                if ( glyphs[j] == null
                  || fontIndex != GameScreen.slotBitmapFonts[j << 1]
                  || paletteId != GameScreen.slotBitmapFonts[(j << 1) + 1])
                    continue;
                glyphs[slot] = glyphs[j];
                charsets[slot] = charsets[j];
                break;
            }
            byte[] metrics = Assets.loadBytes(
                GameScreen.bitmapFontIds[(fontIndex << 1) + 1]);
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(metrics));
            // Stream layout: spacing, nominal width, line height and a value subtracted from the
            // height to give the baseline, each a signed byte, then the glyph count as an unsigned
            // byte and the charset as a UTF string.
            spacing[slot] = data.readByte();
            charWidths[slot] = data.readByte();
            heights[slot] = data.readByte();
            baselines[slot] = heights[slot] - data.readByte();
            int glyphCount = data.read();
            String glyphData = data.readUTF();
            if (charsets[slot] == null)
                charsets[slot] = glyphData.toCharArray();
            // Per-glyph widths follow, then an x,y atlas offset pair per glyph; they are read only
            // when the glyphs must be built here.
            if (glyphs[slot] == null) {
                byte[] widths = new byte[glyphCount];
                short[] offsets = new short[glyphCount << 1];
                for (int g = 0; g < glyphCount; g++)
                    widths[g] = data.readByte();
                for (int g = 0; g < (glyphCount << 1); g++)
                    offsets[g] = data.readShort();
                byte[] image = Assets.loadBytes(GameScreen.bitmapFontIds[fontIndex << 1]);
                SpriteSheet atlas;
                // A palette id of -1 means the image keeps its own palette.
                if (paletteId == -1)
                    atlas = new SpriteSheet(image);
                else
                    atlas = new SpriteSheet(AlphaMerger.replacePalette(image, Assets.loadBytes(paletteId)));
                // Each glyph is a region of the shared atlas, as tall as the whole line and as
                // wide as its own width entry.
                SpriteSheet[] entries = new SpriteSheet[widths.length];
                for (int i = 0; i < entries.length; i++) {
                    int w = widths[i];
                    int ox = offsets[i << 1];
                    int oy = offsets[(i << 1) + 1];
                    entries[i] = new SpriteSheet(atlas, ox, oy, w, heights[slot]);
                }
                glyphs[slot] = entries;
            }
            data.close();
          }
          catch (Exception e) {}
        }
    }

    /**
     * Linear search in the slot's charset; returns -1 when nothing is found, including whenever
     * bitmap fonts are off.
     */
    private static int indexOfChar(int slot, char ch) {
        if (GameScreen.bitmapFonts)
            for (int i = 0; i < charsets[slot].length; i++)
                if (ch == charsets[slot][i])
                    return i;
        return -1;        
    }

    /**
     * Bitmap widths add each glyph's width plus the slot spacing, drop one trailing spacing, and
     * count a space or missing character as half the nominal width with no spacing; glyphs 5 and 6
     * wide with spacing 1 give 5+1+6+1-1 = 12, and 'A B' with nominal width 8 gives 5+1+4+6+1-1 =
     * 16.
     */
    public static int stringWidth(int slot, String s) {
        // Font kind -1 measures with the default font, though drawText draws nothing for that
        // kind.
        if (GameScreen.fontKinds[slot] == -1)
            return Font.getDefaultFont().stringWidth(s);
        if ( ! GameScreen.bitmapFonts
          || GameScreen.fontKinds[slot] != 0) // native font
            return GameScreen.fonts[GameScreen.slotFonts[slot << 1]].stringWidth(s);
        char[] chars = s.toCharArray();
        int width = 0;
        for (int i = 0; i < chars.length; i++) {
            char ch = toUpperChar(chars[i]);

            int index = ch == ' ' ? -1 : indexOfChar(slot, ch);
            if (index == -1) {
                width += charWidths[slot] >> 1;
                continue;
            }
            SpriteSheet glyph = glyphs[slot][index];
            width += glyph.width;
            width += spacing[slot];
        }
        
        return width - spacing[slot];
    }
    
    /**
     * Measures the first to characters of s in slot 1, whatever the slot and from arguments are.
     */
    public static int stringWidthPrefix(int slotIndexDoesNotMatter, String s, int from, int to) {
        return stringWidth(1, s.substring(0, to));
    }

    /**
     * Anchor bits match the Graphics constants: HCENTER 1 and RIGHT 8 shift x left by half or all
     * of the width, BOTTOM 32 lifts y by the line height, and BASELINE 64 or VCENTER 2 lift it by
     * the baseline or half the height, so a height of 17 with VCENTER lifts y by 8.
     */
    public static void drawText(int slot, Graphics g, String s, int x, int y, int anchor) {
        if (GameScreen.fontKinds[slot] == -1)
            return;
        if ( ! GameScreen.bitmapFonts
          || GameScreen.fontKinds[slot] != 0) {// native font
            int fontIndex = GameScreen.slotFonts[slot << 1];
            Font font = GameScreen.fonts[fontIndex];
            if ((anchor & 1) > 0)
                x -= font.stringWidth(s) >> 1;
            else if ((anchor & 8) > 0)
                x -= font.stringWidth(s);
            if ((anchor & 32) > 0)
                y -= heights[slot];
            if ((anchor & 64) > 0)
                y -= baselines[slot];
            else if ((anchor & 2) > 0)
                y -= heights[slot] >> 1;
            // A colour of -1 keeps whatever colour the Graphics already has.
            int color = GameScreen.slotFonts[(slot << 1) + 1];
            if (color != -1)
                g.setColor(color);
            g.setFont(font);
            // After the manual shift the string is drawn TOP|LEFT (20), pushed down by the font's
            // bottom padding entry.
            g.drawString(s, x, y + GameScreen.fontPadding[(fontIndex << 1) + 1], 20);
            return;
        }
        if (glyphs[slot] == null)
            return;
        int cnt = s.length();
        char[] chars = s.toCharArray();
        if ((anchor & 1) > 0)
            x -= stringWidth(slot, s) >> 1;
        else if ((anchor & 8) > 0)
            x -= stringWidth(slot, s);
        if ((anchor & 32) > 0)
            y -= heights[slot];
        if ((anchor & 64) > 0)
            y -= baselines[slot];
        else if ((anchor & 2) > 0)
            y -= heights[slot] >> 1;
        for (int i = 0; i < cnt; i++) {
            char ch = chars[i];
            // Spaces advance half the nominal width and add no spacing, matching stringWidth so
            // anchored text lines up.
            if (ch == ' ') {
                x += charWidths[slot] >> 1;
                continue;
            }
            ch = toUpperChar(ch);
    
            int index = indexOfChar(slot, ch);
            if (index == -1) {
                // placeholder box for a glyph missing from the font
                g.setColor(0xffffff);
                // The box is inset one pixel; with a nominal width of 10 it is 4 pixels wide and
                // the pen then moves on by 5.
                g.fillRect(x + 1, y + 1, (charWidths[slot] >> 1) - 1, heights[slot] - 1);
                x += charWidths[slot] >> 1;
                continue;
            }
            SpriteSheet glyph = glyphs[slot][index];
            glyph.drawRegion(g, x, y);
            x += glyph.width;
            x += spacing[slot];
        }
    }

    /**
     * Measuring and drawing both upper-case before lookup, so a charset needs only the forms this
     * returns; when upper-casing yields 'ż', the original character is kept.
     */
    private static char toUpperChar(char ch) {
        char upper = Character.toUpperCase(ch);
        return upper == 'ż' ? ch : upper;
    }

}
