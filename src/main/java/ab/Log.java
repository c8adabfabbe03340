package ab;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/** <p>Writes log lines to standard output and, if one is configured, to an output log file.</p>
 *
<p>A line is printed when its level is equal to or less than the current log level,
 which is 3 by default. Level 4 is verbose and level 5 is full logging.</p>

<p>A single log line looks like <code>MM/dd/yy HH:mm:ss.SSS AB [name] text</code>
where the timestamp is the time when the log line was written and the name part is
left out when there is no name.</p>

*/


public class Log implements Constants
{
    private static DateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");
    /**
     * 3 is the default; isVerbose treats only 4 and 5 as verbose, so higher levels print
     * everything yet are not verbose.
     */
    private static int iLogLevel = 3;
    private static String sOutputLogFile;
    private static PrintWriter pwOutputLog;

    /**
     * <p>Opens the output log file, if one is configured.</p>
     *
     * @param arguments an Arguments instance
     */
    public static void open(Arguments arguments)
    {
        sOutputLogFile = arguments.getOutputLogFile();
        if(sOutputLogFile == null)
            return;

        try
        {
            // Unlike the CSV log, this file is truncated on each open.
            pwOutputLog = new PrintWriter(new FileOutputStream(sOutputLogFile));
        }
        catch(Exception e)
        {
            // On failure pwOutputLog stays null and logging goes to standard output only.
            Debug.fail(e);
        }
    }

    /**
     * <p>Closes the log.</p>
     */
    public static void close()
    {
        try
        {
            if(pwOutputLog != null)
                pwOutputLog.close();
        }
        catch(Exception e)
        {
            System.out.println(e);
            // Status 3 keeps a close failure apart from Debug's exits 1 and 2; Debug.fail is not
            // used here because it logs.
            System.exit(3);
        }
    }

    public static boolean isVerbose()
    {
        return((iLogLevel == 4) || (iLogLevel == 5));
    }

    public static boolean isFull()
    {
        return(iLogLevel == 5);
    }


    public static void flush()
    {
        try
        {
            if(pwOutputLog != null)
                pwOutputLog.flush();
        }
        catch(Exception e)
        {
            System.out.println(e);
            System.exit(3);
        }
    }

    /**
     * <p>Sets the desired log level value</p>
     *
     * @param iLogLevel the new log level
     */
    public static void setLogLevel(int iLogLevel)
    {
        Log.iLogLevel = iLogLevel;
    }

    /**
     * <p>Indicates whether or not a particlar log level will be printed.</p>
     *
     * @param iLogLevel to be tested
     *
     * @return <code>true</code> if <code>iLogLevel</code> is equal to or less than the set Log Level; otherwise, false.
     */
    public static boolean isLogLevelPrinted(int iLogLevel)
    {
        return(iLogLevel <= Log.iLogLevel);
    }

    /**
     * <p>Print a log level and a message object preceeded by the timestamp
     * and the required prefix and badge name.</p>
     *
     * <p>First <code>makeLogLine(sName, o.toString())</code> is called and
     * the resulting log line is printed using <code>printLogLine</code> provided that
     * <code>logLevel</code> is equal or less than the Log's internal <code>iLogLevel</code>.
     *
     * @param iLogLevel
     * @param badge a Badge
     * @param o some message to be printed as an Object
     */
    public static void log(int iLogLevel, Badge badge, Object   o)
    {
        // The level is checked before the badge is used, so filtered calls never touch the badge
        // config.
        if(iLogLevel <= Log.iLogLevel)
            log(iLogLevel, badge.getBadgeConfig().getInetAddrAsString(), o);
    }

    /**
     * <p>Print a log level and a message object preceeded by the timestamp
     * and the required prefix and a badge name string.</p>
     *
     * <p>First <code>makeLogLine(sName, o.toString())</code> is called and
     * the resulting log line is printed using <code>printLogLine</code> provided that
     * <code>logLevel</code> is equal or less than the Log's internal <code>iLogLevel</code>.
     * An <code>Exception</code> is followed by the current stack trace.</p>
     *
     * @param iLogLevel
     * @param sName
     * @param o Some message to be printed as an Object
     */
    public static void log(int iLogLevel, String sName, Object   o)
    {
        if(iLogLevel <= Log.iLogLevel)
        {
            // The trace appended is the logging call's, not the exception's own.
            if(o instanceof Exception)
                o = toString(o) + Debug.getStackTrace();
            String sLogLine = makeLogLine(sName, o.toString());
            printLogLine(sLogLine);
        }
    }

    /**
     * <p>Print a log level and a message object preceeded by the timestamp
     * and the required prefix.</p>
     *
     * <p>Same as <code>log(iLogLevel, "", o)</code>.</p>
     *
     * @param iLogLevel
     * @param o Some message to be printed. Objects are converted to a String using .toString
     */
    public static void log(int iLogLevel, Object   o)
    {
        log(iLogLevel, "", o);
    }

    private static void printLogLine(String sLine)
    {
        System.out.println(sLine);
        // Standard output gets every line; the file gets it only when open, and needs flush or
        // close to be written out.
        if(pwOutputLog != null)
            pwOutputLog.println(sLine);
    }

    /**
     * <p>Print a log level and a message preceeded by the timestamp and the
     * required prefix.</p>
     *
     * <p>Same as <code>log(iLogLevel, "", sText)</code>.</p>
     *
     * @param iLogLevel the level of this line
     * @param sText some text to be printed
     */
    public static void log(int iLogLevel, String sText)
    {
        log(iLogLevel, "", sText);
    }

    /**
     * <p>Makes a log line without a name from <code>oLog</code>.</p>
     *
     * @param oLog
     *
     * @return the log line
     */
    private static String makeLogLine(Object   oLog)
    {
        return(makeLogLine(null, toString(oLog)));
    }

    /**
     * Synchronized because SimpleDateFormat is not thread-safe and the format object is shared.
     */
    private static synchronized String makeLogLine(String sName, String   sLog)
    {
        String sNameText;

        // Null or empty names give "time AB text"; otherwise "time AB [name] text".
        if(sName == null || sName.length() == 0)
            sNameText = " ";
        else
            sNameText = " [" + sName + "] ";

        return(getTimeStamp() + " AB" + sNameText + sLog);
    }

    private static synchronized String getTimeStamp()
    {
        return(df.format(new Date()));
    }

    private static String pad(String s, int cWidth)
    {
        // At least one space is added, so a value as wide as cWidth or wider stays apart from what
        // follows.
        return(s + getSpaces(Math.max(1, cWidth - s.length())));
    }

    private static String getSpaces(int cSpaces)
    {
        StringBuffer sb = new StringBuffer();

        while(cSpaces-- > 0)
            sb.append(' ');

        return(sb.toString());
    }

    private static String toString(Object   o)
    {
        return(o == null ? "" : o.toString());
    }
}
