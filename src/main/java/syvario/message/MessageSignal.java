/*
 * Turns one server <event> element into a table of its child elements and wraps it in a signal
 * object. readXML reads the element with XmlParse.readRow and picks the class from eventid: 20
 * gives OperationStatusSignal, 12 gives ErrorSignal, and any other code gives a plain
 * MessageSignal. Every accessor reads from that one table. toXML writes the table back out as
 * nested elements, and dispatch only logs that text.
 */
package syvario.message;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

import syvario.common.Util;
import syvario.common.XmlParse;

/**
 * An &lt;event&gt; from the server, e.g.
 * &lt;event&gt;&lt;eventid&gt;20&lt;/eventid&gt;&lt;operationstatus&gt;&lt;errormessage&gt;&lt;/errormessage&gt;&lt;/operationstatus&gt;&lt;/event&gt;.
 * The eventid is its code: 20 operation status, 12 error.
 */
public class MessageSignal {

    /**
     * Element names mapped to their text, or to a nested Hashtable for an element with children.
     * The constructor keeps the caller's table itself.
     */
    protected Hashtable hValues;

    MessageSignal(Hashtable hValues) {
        this.hValues = hValues;
    }

    /**
     * Reads the event whose start tag the parser is on, leaving the parser on its end tag.
     */
    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
        Hashtable h = XmlParse.readRow(parser);
        // A missing or non-numeric eventid makes parseInt throw a NumberFormatException. For
        // example, "20" gives an OperationStatusSignal.
        switch (Integer.parseInt((String) h.get("eventid"))) {
            case 20:
                return new OperationStatusSignal(h);
            case 12:
                return new ErrorSignal(h);
            default:
                return new MessageSignal(h);
        }
    }

    public int getCode() {
        // Parsed again on every call, so an eventid missing from the table throws here too.
        return Integer.parseInt((String) hValues.get("eventid"));
    }

    public int getSubtype() {
        String sSubtype = (String) hValues.get("subtype");
        // When Util.isNull reports the subtype as absent, the result is 0. Any other text must
        // parse as an int.
        return Util.isNull(sSubtype) ? 0 : Integer.parseInt(sSubtype);
    }

    public String getName() {
        // For example, "OperationStatusSignal 20".
        return getClass().getSimpleName() + " " + getCode();
    }

    /**
     * The error message of the operationstatus, "" if none.
     */
    public String getErrorMessage() {
        Object o = hValues.get("operationstatus");
        // If operationstatus is not a nested table, or its errormessage is not a String, the
        // result is "".
        Object oMessage = o instanceof Hashtable ? ((Hashtable) o).get("errormessage") : null;
        return oMessage instanceof String ? (String) oMessage : "";
    }

    public String toXML() {
        return "<event>" + toXML(hValues) + "</event>";
    }

    private static String toXML(Hashtable h) {
        StringBuffer sb = new StringBuffer();
        // Hashtable gives its keys in no fixed order, so sibling elements may come out in a
        // different order than they were read.
        for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
            String sName = (String) e.nextElement();
            Object o = h.get(sName);
            sb.append("<" + sName + ">");
            // A nested table becomes child elements through recursion. Any other value is appended
            // as its string form.
            sb.append(o instanceof Hashtable ? toXML((Hashtable) o) : o);
            sb.append("</" + sName + ">");
        }
        return sb.toString();
    }

    /**
     * Events that arrive unasked are only logged.
     */
    public void dispatch() {
        Util.logMessage("MessageSignal", "dispatch " + toXML());
    }

    public static class OperationStatusSignal extends MessageSignal {
        OperationStatusSignal(Hashtable hValues) {
            super(hValues);
        }

        public boolean isSuccess() {
            // A missing operationstatus also gives "", so it counts as success.
            return getErrorMessage().length() == 0;
        }
    }

    public static class ErrorSignal extends MessageSignal {
        ErrorSignal(Hashtable hValues) {
            super(hValues);
        }
    }
}
