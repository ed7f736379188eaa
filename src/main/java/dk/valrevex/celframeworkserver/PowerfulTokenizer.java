package dk.valrevex.celframeworkserver;

import java.util.ArrayList;

/**
 * Splits a text at every occurrence of a separator string. Unlike StringTokenizer, an empty token
 * between two separators is kept ("a//b" gives "a", "", "b"); an empty text gives no token.
 */
public class PowerfulTokenizer {
    private ArrayList tokens = new ArrayList();

    public PowerfulTokenizer(String text, String separator) {
        this(text, separator, false);
    }

    /**
     * @param returnDelims when true the separators are returned as tokens too, as with
     *            StringTokenizer.
     */
    public PowerfulTokenizer(String text, String separator, boolean returnDelims) {
        // Without this an empty text would give one empty token.
        if (text.length() == 0)
            return;
        int start = 0;
        int x;
        while ((x = text.indexOf(separator, start)) != -1) {
            tokens.add(text.substring(start, x));
            if (returnDelims)
                tokens.add(separator);
            // Steps past the whole separator, so "a::b" split by "::" gives "a", "b".
            start = x + separator.length();
        }
        // The rest after the last separator is always added, so a trailing separator gives a last
        // empty token.
        tokens.add(text.substring(start));
    }

    public String[] getStrings() {
        return (String[]) tokens.toArray(new String[tokens.size()]);
    }

    /**
     * The tokenizer's own list, so changes to it show in later getStrings calls.
     */
    public ArrayList getArray() {
        return tokens;
    }
}
