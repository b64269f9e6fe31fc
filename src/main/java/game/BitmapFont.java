/*
 * Measures, draws and word-wraps text, using either a platform Font or a glyph sheet described by
 * a binary resource. setFont switches to the Font path, while loadFont clears the font and fills
 * the glyph arrays. Every measure and draw method checks font first and falls back to the sheet,
 * so whichever of the two was called last decides how text behaves. Sheet characters are found
 * through one merged, sorted code table whose signed index picks either a drawable glyph or a
 * width-only extra.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private static Font font;

    private static int fontColor;

    public static boolean ready = false;

    private static TileImage sheet;

    private static int lineHeight;

    private static int spacing;

    private static int glyphCount;

    private static int[] glyphCodes;

    /**
     * A value above zero is the glyph slot plus one, and a value below zero is minus the extra
     * slot minus one, so zero stays free to mean no entry.
     */
    private static int[] glyphIndex;

    private static short[] glyphX;

    private static short[] glyphY;

    private static byte[] glyphWidth;

    private static byte[] glyphHeight;

    private static byte[] glyphOffsetX;

    private static byte[] glyphOffsetY;

    private static byte[] glyphAdvance;

    private static byte[] extraX;

    private static byte[] extraWidth;

    public static void setSheetColor(TileImage sheetImage, int color) {
        sheet = sheetImage;
        fontColor = color;
    }

    public static void setFont(Font font, int color) {
        BitmapFont.font = font;
        fontColor = color;
        lineHeight = font.getHeight();
        font.getBaselinePosition();
    }

    /**
     * Reads the header (five skipped bytes, line height, spacing, one skipped byte, then the glyph
     * and extra counts), then the glyph codes and one record per glyph of two shorts and six
     * bytes, then the extra codes and two bytes per extra, and finally merges the two code lists.
     * Any exception, including a code string shorter than its count, ends the load quietly without
     * setting ready.
     */
    public static void loadFont(int bytesId, int streamId) {
        try {
            font = null;
            sheet = new TileImage(Bytes.loadBytes(bytesId));

            DataInputStream stream = new DataInputStream(ResourceLoader.openStream(streamId));

            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();

            lineHeight = stream.readUnsignedByte();

            // Signed, so a negative value tightens text; it is added after every glyph advance but
            // never after an extra.
            spacing = stream.readByte();

            stream.readByte();

            int glyphs = stream.readUnsignedShort();
            int extras = stream.readUnsignedShort();

            glyphCodes = new int[glyphCount = glyphs + extras];
            glyphIndex = new int[glyphCount];

            glyphX = new short[glyphs];
            glyphY = new short[glyphs];
            glyphWidth = new byte[glyphs];
            glyphHeight = new byte[glyphs];

            glyphOffsetX = new byte[glyphs];
            glyphOffsetY = new byte[glyphs];

            glyphAdvance = new byte[glyphs];

            extraX = new byte[extras];
            extraWidth = new byte[extras];

            char[] codesA = stream.readUTF().toCharArray();

            for (int k = 0; k < glyphs; k++) {
                glyphX[k] = stream.readShort();
                glyphY[k] = stream.readShort();

                glyphWidth[k] = stream.readByte();
                glyphHeight[k] = stream.readByte();

                glyphOffsetX[k] = stream.readByte();
                glyphOffsetY[k] = stream.readByte();

                glyphAdvance[k] = stream.readByte();
                stream.readByte();
            }

            char[] codesB = stream.readUTF().toCharArray();

            for (int k = 0; k < extras; k++) {
                extraX[k] = stream.readByte();
                extraWidth[k] = stream.readByte();
            }
            stream.close();

            // merge both sorted code lists; positive index = glyph, negative = extra
            int idx = 0;

            int ia = 0;
            int ib = 0;

            while (idx < glyphCount) {
                // An extra is taken when extras remain and either the glyphs are used up or the
                // glyph code is not smaller, so on equal codes the extra comes first. Example:
                // glyph codes A and C with extra code B give codes A, B, C and indices 1, -1, 2.
                if (ib != extras && (ia >= glyphs || codesA[ia] >= codesB[ib])) {
                    glyphIndex[idx] = -ib - 1;
                    glyphCodes[idx++] = codesB[ib++];

                    continue;
                }

                glyphIndex[idx] = ia + 1;
                glyphCodes[idx++] = codesA[ia++];
            }

            ready = true;
        } catch (Exception e) {
        }
    }

    /**
     * Returns the signed index stored beside the matched code, or 0 when the search finds no
     * match, which callers treat as a character with no width and no image.
     */
    private static int lookupGlyph(char c) {
        int idx;
        return (idx = Utils.binarySearch(glyphCodes, c, -1, glyphCount - 1)) >= 0 ? glyphIndex[idx] : 0;
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    public static int measureString(String str) {
        int length = str.length();

        if (font != null) {
            return font.substringWidth(str, 0, length);
        }

        int width = 0;

        if (str != null) {
            for (int k = 0; k < length; k++) {
                width += measureChar(str.charAt(k));
            }
        }

        return width;
    }

    /**
     * Char 1 has no width and char 2 one pixel, matching how drawCharsClipped skips or steps over
     * them. A glyph measures its advance plus spacing, so advance 5 with spacing 1 gives 6; an
     * extra measures its stored width alone.
     */
    public static int measureChar(char c) {
        if (font != null) {
            return font.charWidth(c);
        }

        if (c == '\001') {
            return 0;
        }

        if (c == '\002') {
            return 1;
        }

        int width = 0;

        int glyph;
        if ((glyph = lookupGlyph(c)) > 0) {
            width = glyphAdvance[glyph - 1] + spacing;
        } else if (glyph < 0) {
            width = extraWidth[-1 - glyph];
        }

        return width;
    }

    public static int measureChars(char[] chars, int start, int count) {
        int width = 0;
        int end = start + count;
        while (start < end) {
            width += measureChar(chars[start++]);
        }

        return width;
    }

    public static int measureCharArray(char[] chars) {
        return measureChars(chars, 0, chars.length);
    }

    /**
     * Anchor 20 is TOP | LEFT in MIDP Graphics terms, and the current clip is passed on so glyph
     * clipping stays inside it.
     */
    public static void drawString(Graphics g, String str, int x, int y) {
        drawCharsClipped(g, str.toCharArray(), 0, str.length(), x, y, g.getClipX(), g
                        .getClipY(), g.getClipWidth(), g.getClipHeight(),
                20);
    }

    public static void drawStringBaseline(Graphics g, String str, int x, int y) {
        drawCharsClipped(g, str.toCharArray(), 0, str.length(), x, y, g.getClipX(), g
                        .getClipY(), g.getClipWidth(), g.getClipHeight(),
                65);
    }

    public static void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
        drawCharsClipped(g, chars, 0, chars.length, x, y, g.getClipX(), g
                .getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
    }

    /**
     * On the sheet path only HCENTER (1), RIGHT (8) and BOTTOM (32) move the start point; other
     * anchor bits such as BASELINE leave it as passed. Each glyph is drawn by clipping to its
     * rectangle and drawing the whole sheet shifted, and afterwards the caller's clip is set back.
     * A negative clipW or clipH removes the right or bottom limit.
     */
    public static void drawCharsClipped(Graphics g, char[] chars, int start, int count, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        try {
            if (font != null) {
                g.setFont(font);
                g.setColor(fontColor);
                g.drawChars(chars, start, count, x, y, anchor);

                return;
            }

            if ((anchor & 0x1) != 0) {
                x -= measureChars(chars, start, count) / 2;
            }

            if ((anchor & 0x8) != 0) {
                x -= measureChars(chars, start, count);
            }

            if ((anchor & 0x20) != 0) {
                y -= lineHeight;
            }

            int end = start + count;

            while (start < end) {
                if (chars[start] != '\001') {
                    if (chars[start] == '\002') {
                        x++;
                    } else {
                        int glyph;
                        if ((glyph = lookupGlyph(chars[start])) > 0) {
                            glyph--;

                            byte width = glyphWidth[glyph];
                            byte height = glyphHeight[glyph];

                            byte offX = glyphOffsetX[glyph];
                            byte offY = glyphOffsetY[glyph];

                            byte advance = glyphAdvance[glyph];

                            int dx = x + offX;
                            int dy = y + offY;

                            int clipLeft = Math.max(dx, clipX);
                            int clipTop = Math.max(dy, clipY);

                            // Example: dx 10, width 6, clipX 0 and clipW 12 give clipRight 12 and
                            // w 2, so only two columns of the glyph show.
                            int clipRight = (clipW < 0) ? (dx + width) : Math.min(dx + width, clipX + clipW);

                            int clipBottom = (clipH < 0) ? (dy + height) : Math.min(dy + height, clipY + clipH);

                            int w = clipRight - clipLeft;
                            int h = clipBottom - clipTop;

                            if (w > 0 && h > 0) {
                                g.setClip(clipLeft, clipTop, w, h);

                                // Shifting the sheet by the glyph's own sheet position puts that
                                // glyph's top-left at (dx, dy), and the clip set above hides the
                                // rest of the sheet.
                                sheet.draw(g, x + offX - glyphX[glyph], y + offY - glyphY[glyph]);
                            }

                            x += advance + spacing;
                        } else if (glyph < 0) {
                            x += extraWidth[-1 - glyph];
                        }
                    }
                }

                start++;
            }

            g.setClip(clipX, clipY, clipW, clipH);
        } catch (Exception e) {
        }
    }

    /**
     * Returns four arrays: the text's characters, then for each line its start offset, length and
     * width, each stored as a char and so limited to 0 through 65535. A newline always ends a
     * line. Vertical tab and form feed are dropped at the start of a line and otherwise act as
     * break points like a space.
     */
    public static char[][] wrapText(String str, int maxWidth) {
        int pos = 0;
        int lineWidth = 0;
        int lineStart = 0;
        // While this equals lineStart, the current line has no break point yet.
        int lastSpace = 0;
        int len = str.length();

        StringBuffer starts = new StringBuffer(200);
        StringBuffer lengths = new StringBuffer(200);
        StringBuffer widths = new StringBuffer(200);

        char[] chars = str.toCharArray();

        while (pos < len) {
            char ch;
            switch (ch = chars[pos]) {
                case '\n': {
                    starts.append((char) lineStart);
                    lengths.append((char) (pos - lineStart));
                    widths.append((char) lineWidth);

                    lineWidth = 0;

                    lastSpace = ++pos;
                    lineStart = pos;

                    continue;
                }

                case '\013':
                case '\f':
                    if (lineWidth == 0) {
                        pos++;

                        continue;
                    }
                    // otherwise it counts as a break point like a space

                case ' ':
                    lastSpace = pos;
                    break;

                default:
                    break;
            }

            int prevWidth = lineWidth;

            // A line breaks once adding the current char makes its width reach maxWidth, and the
            // width recorded is the one measured before that char. Example with 6-pixel chars and
            // maxWidth 20: in "ab cd" the c brings the width to 24, so "ab" is stored with width
            // 18 and the next line starts at c.
            if ((lineWidth += measureChar(ch)) >= maxWidth) {
                starts.append((char) lineStart);

                widths.append((char) prevWidth);

                // With no break point on the line, it is cut just before the current char, which
                // then starts the next line.
                if (lineStart == lastSpace) {
                    lengths.append((char) (pos - lineStart));

                    lastSpace = pos;

                    lineWidth = measureChar(ch);
                } else {
                    lengths.append((char) (lastSpace - lineStart));

                    // A space at the break belongs to neither line, but a vertical tab or form
                    // feed there starts the next line.
                    if (chars[lastSpace] == ' ') {
                        lastSpace++;
                    }

                    lineWidth = measureChars(chars, lastSpace, pos + 1 - lastSpace);
                }

                lineStart = lastSpace;
            }

            pos++;
        }

        if (len - lineStart > 0) {
            starts.append((char) lineStart);

            lengths.append((char) (len - lineStart));

            widths.append((char) measureChars(chars, lineStart, len - lineStart));
        }

        return new char[][]
                {
                        chars,
                        starts.toString().toCharArray(),
                        lengths.toString().toCharArray(),
                        widths.toString().toCharArray()
                };
    }
}
