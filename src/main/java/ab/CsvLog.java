package ab;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/** <p>Logs test results to a CSV (comma-separated-values) file.
 * The file is opened in append mode.</p>
 *
 */
public class CsvLog
{
    private static PrintWriter pwCsv;
    /**
     * The pattern has no milliseconds, so lines written in the same second carry the same
     * timestamp.
     */
    private static DateFormat df =
        new SimpleDateFormat("MM/dd/yy HH:mm:ss");
    /**
     * Only ever set to null, in open, so the test-name column is written as the text "null".
     */
    private static String sTestName;

    /**
     * <p>Opens the CSV results file in append mode, if one is configured.</p>
     *
     * @param arguments an Arguments instance
     */
    public static void open(Arguments arguments)
    {
        String sCsvResultsFile = arguments.getCsvResultsFile();
        if(sCsvResultsFile == null)
            return;

        try
        {
            // Append mode keeps earlier runs' lines, so one results file can collect many runs.
            pwCsv = new PrintWriter(new FileOutputStream(sCsvResultsFile, /* append: */ true));
        }
        catch(Exception e)
        {
            // If opening fails, pwCsv stays null and every later log call writes nothing.
            Debug.fail(e);
        }
        // This reset runs only when a results file is configured; with none, open returns before
        // reaching it.
        sTestName = null;
    }

    /**
     * <p>Closes the Csv log.</p>
     */
    public static void close()
    {
        try
        {
            if(pwCsv != null)
                pwCsv.close();
        }
        catch(Exception e)
        {
            Debug.fail(e);
        }
    }

    /**
     * <p>Logs the result of one recognition as a text line like:<pre>
     * pass/fail,sRecStatus,confidence,sExpected,sRecognized,sInput</pre>
     * <p><code>pass/fail</code> is <code>none</code> if <code>sExpected == null</code>,
     * <code>pass</code> if <code>sExpected</code> equals <code>sRecognized</code> ignoring case,
     * and <code>fail</code> otherwise.</p>
     *
     * @param badge the badge the result belongs to
     * @param sRecStatus status message value; <code>null</code> is logged as empty
     * @param iRecConfidence recognition confidence
     * @param sExpected expected text, or <code>null</code>
     * @param sRecognized recognized text
     * @param sInput input file name
     */
    public static void logRecResult(Badge badge, String sRecStatus,
                                    int iRecConfidence, String sExpected,
                                    String sRecognized,
                                    String sInput)
    {
        StringBuffer sb                     = new StringBuffer();
        String       sPassFail;

        // A null status becomes an empty field so the column count stays fixed.
        if(sRecStatus == null)
            sRecStatus = "";

        if(sExpected == null)
        {
            sPassFail = "none";
            // With no expected text, the field is written empty rather than as "null".
            sExpected = "";
        }
        else if(sExpected.equalsIgnoreCase(sRecognized))
            sPassFail = "pass";
        else
            sPassFail = "fail";

        sb.append(sPassFail);
        sb.append(',');
        sb.append(sRecStatus);
        sb.append(',');
        sb.append(Integer.toString(iRecConfidence));
        sb.append(',');
        sb.append(sExpected);
        sb.append(',');
        // A null recognized text is appended as "null"; fields are not quoted, so a comma inside
        // any field shifts the columns.
        sb.append(sRecognized);
        sb.append(',');
        sb.append(sInput);

        logCsvLine(badge, new String(sb));
    }

    /**
     * <p>Logs an <code>error</code> line.</p>
     *
     * @param sErrorText
     */
    static void logError(Badge badge,String sErrorText)
    {
        logCsvLine(badge, "error," + sErrorText);
    }

    /**
     * <p>Logs an <code>until</code> line.</p>
     *
     * @param sText
     */
    static void logCsvUntilLine(Badge badge, String sText)
    {
        logCsvLine(badge, "until," + sText);
    }

    /**
     * <p>Logs a <code>notify</code> line.</p>
     *
     * @param sText
     */
    static void logCsvNotificationLine(Badge badge, String sText)
    {
        logCsvLine(badge, "notify," + sText);
    }

    /**
     * <p>Called at the beginning of a badge's test to log a text line<pre>
     * start</pre></p>
     */
    static void logStart(Badge badge)
    {
        logCsvLine(badge, "start");
    }

    /**
     * <p>Called at the end of a badge's test to log a text line<pre>
     * stop</pre></p>
     */
    static void logStop(Badge badge)
    {
        logCsvLine(badge, "stop");
    }

    /**
     * <p>First, a common prefix is logged:<pre>
     * timestamp,ipaddr,test name</pre>
     * <p>where <code>ipaddr</code> is the badge's IP address.</p>
     * <p>Next <code>sCsvLine</code> is logged. Nothing is logged if no CSV file is open.</p>
     *
     * @param sCsvLine
     */
    private static void logCsvLine(Badge badge,
                            		String sCsvLine)
    {
        // Without an open file every log call is silently dropped, including those made before
        // open.
        if(pwCsv == null)
            return;

        StringBuffer sb = new StringBuffer();

        sb.append(getTimeStamp(System.currentTimeMillis()));
        sb.append(',');
        // The badge must have a config; a null badge throws here, but only when a file is open.
        sb.append(badge.getBadgeConfig().getInetAddrAsString());
        sb.append(',');
        sb.append(sTestName);
        sb.append(',');
        sb.append(sCsvLine);

        pwCsv.println(new String(sb));
        // Flushing after each line keeps the file complete if the process exits abruptly.
        pwCsv.flush();
    }

    /**
     * <p>Formats a time in milliseconds as a timestamp.</p>
     *
     * @param lTimeMillis
     *
     * @return the formatted timestamp
     */
    private static String getTimeStamp(long lTimeMillis)
    {
        return (df.format(new Date(lTimeMillis)));
    }
} // public class CsvLog
