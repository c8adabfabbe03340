package syvario.common;

import ab.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class Util {

    public static boolean isNull(String s) {
        return s == null || s.length() == 0;
    }

    public static void logMessage(String sWhere, String sText) {
        // Everything from the syvario classes is logged at level 3.
        Log.log(3, sWhere, sText);
    }

    /**
     * Two lower-case hex digits a byte.
     */
    public static String byteArrayToHex(byte[] by) {
        return ab.Util.toHexFromByteArray(by, by.length);
    }

    /**
     * "true" or "false" in any case; anything else gives bDefault.
     */
    public static boolean getBoolean(String s, boolean bDefault) {
        // With the literal on the left, a null s gives bDefault instead of throwing.
        if ("true".equalsIgnoreCase(s)) {
            return true;
        }
        if ("false".equalsIgnoreCase(s)) {
            return false;
        }
        return bDefault;
    }

    /**
     * Puts sPad in front of s until it is iLength long, e.g. ("5", "0", 2) gives "05".
     */
    public static String preFixString(String s, String sPad, int iLength) {
        while (s.length() < iLength) {
            // sPad must be non-empty or the loop never ends. A longer pad can overshoot: ("5",
            // "00", 2) gives "005".
            s = sPad + s;
        }
        return s;
    }

    public static byte[] streamToBytes(InputStream in) throws IOException {
        // Reads until the stream ends and leaves closing it to the caller.
        return in.readAllBytes();
    }

    /**
     * Inflates a zlib answer: every request asks for compressresponse=true.
     */
    public static byte[] inflatedBytes(byte[] by) throws DataFormatException {
        Inflater inf = new Inflater();
        inf.setInput(by);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] byBuffer = new byte[4096];
        while (!inf.finished()) {
            int n = inf.inflate(byBuffer);
            // Zero bytes out while more input or a dictionary is wanted means the data stops
            // before the zlib stream ends. Without this throw the loop would never finish.
            if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                throw new DataFormatException("Truncated compressed data");
            }
            bos.write(byBuffer, 0, n);
        }
        // Frees the Inflater's native memory. This runs only when inflating succeeds.
        inf.end();
        return bos.toByteArray();
    }

    /**
     * One pushed event of the comet stream: a 4-byte length, then that many deflated bytes.
     * Throws IOException when the stream ends, DataFormatException on bad data.
     */
    public static byte[] streamToInflatedBytes(DataInputStream in) throws Exception {
        // The length is a signed int, so a negative value throws NegativeArraySizeException. A
        // stream that ends partway through the event throws EOFException.
        byte[] by = new byte[in.readInt()];
        in.readFully(by);
        return inflatedBytes(by);
    }

    public static void sleepFor(long ms) {
        try {
            // An interrupt ends the sleep early and returns normally.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static KXmlParser createParser(String sXml) throws XmlPullParserException {
        KXmlParser parser = new KXmlParser();
        parser.setInput(new StringReader(sXml));
        return parser;
    }
}
