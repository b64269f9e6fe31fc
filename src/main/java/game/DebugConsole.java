package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * this class is used as a lightweight on-screen console for debugging
 */
public final class DebugConsole {

    static private String[] lines     = null;
    static private int      lineIndex = 0;

    /**
     * print a message to the debug console,  and paint it to the canvas
     * @param text message to print
     * @param noSleep unused
     */
    static public void log(String text, boolean noSleep) {
        // The message is also echoed to standard output with a "DEBUG> " prefix.
        int n = 0;
        Font f   = null;

        if( text==null )    text = "(null)";
        System.out.println("DEBUG> "+ text);
        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if( lines==null ) {
            // The ring buffer is sized once, from the canvas height and the small font's height
            // plus 2 pixels of spacing. The size never changes afterwards.
            lines = new String[ Control.canvasHeight / (f.getHeight() + 2) ];
        }
        // wrap the text into lines that fit the canvas width
        while( text.length()>0 ) {
            // Finds the longest prefix narrower than the canvas width minus 4. A single character
            // that is too wide gives n = 0, and the loop would then never end.
            for(n=0; n<text.length() && f.stringWidth(text.substring(0, n+1)) < Control.canvasWidth-4; n++) { }
            lines[lineIndex] = text.substring(0, n);
            // Wraps around, so once the buffer is full the oldest lines are overwritten.
            lineIndex = (lineIndex + 1) % lines.length;
            text = text.substring(n);
        }
        Control.needsRepaint = true;
        Control.canvas.repaint();
        Control.canvas.serviceRepaints();
    }

    /** internal method,  paints the debug console to the canvas */
    static public void draw(Graphics g) {
        if( lines==null )   return;

        Font f = g.getFont();
        Font fmsg = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont( fmsg );
        g.setClip(0, 0, Control.canvasWidth, Control.canvasHeight);
        int y = 5;
        // Drawing starts at lineIndex, which is the oldest slot, so lines appear oldest first at
        // the top.
        int idx = lineIndex;
        for( int i=0; i<lines.length; i++ ) {
            String s = lines[idx];
            if( s!=null ) {
                g.setColor(0, 128, 0);
                g.fillRect(2, y-1, fmsg.stringWidth(s) + 2, fmsg.getHeight()+2);
                g.setColor(0);
                g.drawString(s, 5, y, Graphics.TOP | Graphics.LEFT);
                y += g.getFont().getHeight();
            }
            idx++;
            if( idx == lines.length )   idx = 0;
        }
        // The caller's font is restored. The clip rectangle and colour are left changed.
        g.setFont( f );
    }

}
