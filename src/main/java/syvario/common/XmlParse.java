package syvario.common;

import java.io.IOException;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the server's XML answers into Hashtables: an element with children becomes a nested
 * Hashtable, one without its text. Of children with the same name the last one stays.
 */
public class XmlParse {

    /**
     * The children of the &lt;event&gt; element; empty when there is none or the XML is bad.
     */
    public Hashtable parseEvent(String sXml) {
        return parseSingleRow(sXml, "event");
    }

    /**
     * The children of the first element named sRow.
     */
    public Hashtable parseSingleRow(String sXml, String sRow) {
        try {
            KXmlParser parser = Util.createParser(sXml);
            // Matches the first start tag named sRow at any depth, in document order.
            for (int iType = parser.next(); iType != XmlPullParser.END_DOCUMENT; iType = parser.next()) {
                if (iType == XmlPullParser.START_TAG && parser.getName().equals(sRow)) {
                    return readRow(parser);
                }
            }
        } catch (Exception e) {
            // Any parse error is logged and an empty table is returned, so callers cannot tell bad
            // XML from a missing row.
            Util.logMessage("XmlParse", e.toString());
        }
        return new Hashtable();
    }

    /**
     * The children of the element whose start tag the parser is on; the parser is left on its
     * end tag.
     */
    public static Hashtable readRow(KXmlParser parser) throws XmlPullParserException, IOException {
        Object o = readElement(parser);
        // An element with only text reads as a String, so it gives an empty table here.
        return o instanceof Hashtable ? (Hashtable) o : new Hashtable();
    }

    private static Object readElement(KXmlParser parser) throws XmlPullParserException, IOException {
        Hashtable h = new Hashtable();
        StringBuffer sb = new StringBuffer();
        // The loop stops at the end tag at this same depth, which is this element's own end tag
        // and not a child's.
        int iDepth = parser.getDepth();
        for (int iType = parser.next();
             !(iType == XmlPullParser.END_TAG && parser.getDepth() == iDepth);
             iType = parser.next()) {
            if (iType == XmlPullParser.START_TAG) {
                String sName = parser.getName();
                // The recursive call leaves the parser on the child's end tag, one level deeper,
                // so this loop carries on.
                h.put(sName, readElement(parser));
            } else if (iType == XmlPullParser.TEXT) {
                sb.append(parser.getText());
            } else if (iType == XmlPullParser.END_DOCUMENT) {
                // Stops the loop if the document ends before the element's end tag.
                throw new XmlPullParserException("XML ends inside an element");
            }
        }
        // Once an element has children its text is dropped, including blanks between the children.
        // An empty element gives "".
        return h.isEmpty() ? sb.toString() : h;
    }
}
