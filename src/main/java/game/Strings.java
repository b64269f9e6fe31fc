/*
 * Offers small string helpers: numbered placeholder substitution, repeated replacement, copying a
 * Vector into an array, and a boolean parser.
 */
package game;

import java.util.Vector;

public final class Strings
{

    public static String formatArgs(String s, String args[])
    {
        for (int i = 0; i < args.length; i++)
        {
            // Placeholders are %0s, %1s and so on, and afterwards any bare %s becomes the letter
            // s, so "%0s point%s" with {"2"} gives "2 points".
            s = replaceAll(s, "%" + i + "s", args[i]);
        }

        return replaceAll(s, "%s", "s");
    }

    public static String replaceAll(String text, String target, String replacement)
    {
        if(replacement == null)
        {
            replacement="";
        }
        int index;
        while((index = text.indexOf(target)) != -1) {
            text = text.substring(0, index)+replacement+text.substring(index + target.length());
        }
        return text;
    }

    public static String[] toArray(Vector vector)
    {
        String args[] = new String[vector.size()];
        vector.copyInto(args);
        return args;
    }

    public static boolean parseBoolean(String s)
    {
        // Only the exact strings "true" and "1" give true; null and any other text give false.
        return "true".equals(s) || "1".equals(s);
    }
}
