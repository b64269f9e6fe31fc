/*
 * Holds a five-entry score table kept in descending order. Its stream format is a version int
 * followed by five name and score pairs, read and written in the same order.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HighScoreTable {
    public static int[] scores = new int[5];

    public static String[] names = new String[5];

    private static int version = 0;

    /**
     * Must read exactly what writeTable writes; the version is only stored and written back.
     */
    public static void readTable(DataInputStream stream) throws IOException {
        version = stream.readInt();
        for (int i = 0; i < 5; i++) {
            names[i] = stream.readUTF();
            scores[i] = stream.readInt();
        }
    }

    public static void writeTable(DataOutputStream stream) throws IOException {
        stream.writeInt(version);
        for (int i = 0; i < 5; i++) {
            stream.writeUTF(names[i]);
            stream.writeInt(scores[i]);
        }
    }

    /**
     * Scores become 50, 40, 30, 20 and 10, and names become the given name, a space and the rank
     * from 1 to 5.
     */
    public static void resetTable(String name) {
        for (int i = 0; i < 5; i++) {
            scores[i] = (5 - i) * 10;
            names[i] = new StringBuffer().append(name).append(" ").append(i + 1).toString();
        }
    }

    /**
     * Scans upward from the bottom for the slot whose score the new one beats without beating the
     * one above, then shifts the lower entries down and drops the last. Example: table 50, 40, 30,
     * 20, 10 and score 35 give insertAt 2 and 50, 40, 35, 30, 20; a tied score goes below the
     * equal one.
     */
    public static void insertEntry(int newScore, String newName) {
        int i = 4;
        int insertAt;
        while (true) {
            if (i > 0) {
                if (newScore > scores[i] && newScore <= scores[i - 1]) {
                    insertAt = i;
                    break;
                }
                i--;
            } else {
                insertAt = 0;
                break;
            }
        }

        int j = 4;
        while (true) {
            if (j > insertAt) {
                scores[j] = scores[j - 1];
                names[j] = names[j - 1];
                j--;
            } else {
                break;
            }
        }

        scores[insertAt] = newScore;
        names[insertAt] = newName;
    }
}
