/*
 * Loads one language's texts into a table of 100 ids. setLanguage reads the file a character at a
 * time, splits it at '\n' and drops '\r', then fills a fresh array. It replaces the table only
 * after the whole file has been read, so a failure keeps the texts already loaded. get and format
 * read the current table.
 */
package app.spongebob;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The texts of one language, read from /lang/CODE.txt: one "id=text" a line, in UTF-8. {0}, {1}
 * and so on stand for the values that format fills in.
 */
public final class Texts {
    /**
     * Text ids run from 0 to 99.
     */
    private static String[] texts = new String[100];

    public static void setLanguage(String code) {
        String[] loaded = new String[texts.length];
        try {
            InputStream in = Texts.class.getResourceAsStream("/lang/" + code + ".txt");
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = reader.read(); c != -1; c = reader.read()) {
                if (c == '\n') {
                    putLine(loaded, line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char)c);
                }
            }
            // The last line, which may have no line break after it.
            putLine(loaded, line.toString());
            reader.close();
            texts = loaded;
        } catch (Exception ex) {
            System.out.println("Texts " + code + ": " + ex);
        }
    }

    private static void putLine(String[] into, String line) {
        int eq = line.indexOf('=');
        // Lines with no '=' or with '=' first are skipped. A key that is not a number or is above
        // 99 throws and ends the whole load.
        if (eq > 0) {
            into[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1);
        }
    }

    public static String get(int id) {
        return texts[id];
    }

    public static String format(int id, String[] values) {
        String text = texts[id];
        for (int i = 0; i < values.length; i++) {
            String mark = "{" + i + "}";
            // Only the first occurrence of each mark is replaced; e.g. "Score {0}" with 120 gives
            // "Score 120".
            int at = text.indexOf(mark);
            if (at >= 0) {
                text = text.substring(0, at) + values[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    public static String format(int id, int value) {
        return format(id, new String[] {
            Integer.toString(value)
        });
    }
}
