/*
 * Holds strings in a Vector in insertion order, built by splitting a delimited string and read
 * back as an array, one element or a joined string. The trim-unique form drops blank pieces and
 * repeats, keeping the first of each.
 */
package syvario.common;

import java.util.Vector;

/**
 * Strings in the order they were added.
 */
public class StringSet {

    private Vector vStrings = new Vector();

    /**
     * Splits s at each sDelimiter, which is taken literally.
     */
    public static StringSet fromDelimited(String s, String sDelimiter) {
        return fromDelimited(s, sDelimiter, false);
    }

    /**
     * As fromDelimited, but each piece trimmed, and empty pieces and repeats left out.
     */
    public static StringSet fromDelimitedTrimUnique(String s, String sDelimiter) {
        return fromDelimited(s, sDelimiter, true);
    }

    private static StringSet fromDelimited(String s, String sDelimiter, boolean bTrimUnique) {
        StringSet ss = new StringSet();
        int iStart = 0;
        // The <= runs one more pass at the end, so a trailing delimiter or an empty s yields a
        // final empty piece; e.g. "a,,b," split at "," gives a, "", b, "".
        while (iStart <= s.length()) {
            int iEnd = s.indexOf(sDelimiter, iStart);
            if (iEnd == -1) {
                iEnd = s.length();
            }
            String sPiece = s.substring(iStart, iEnd);
            if (bTrimUnique) {
                sPiece = sPiece.trim();
            }
            // E.g. " a ,b, a" in trim-unique mode gives a and b.
            if (!bTrimUnique || (sPiece.length() > 0 && ss.indexOf(sPiece) == -1)) {
                ss.vStrings.addElement(sPiece);
            }
            // Steps over the whole delimiter, whatever its length.
            iStart = iEnd + sDelimiter.length();
        }
        return ss;
    }

    public String[] toArray() {
        String[] sa = new String[vStrings.size()];
        vStrings.copyInto(sa);
        return sa;
    }

    public String toDelimited(String sDelimiter) {
        return String.join(sDelimiter, toArray());
    }

    public String elementAt(int i) {
        return (String) vStrings.elementAt(i);
    }

    public int indexOf(String s) {
        return vStrings.indexOf(s);
    }

    public int size() {
        return vStrings.size();
    }
}
