package ab;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 *   <p>This set of methods is used to indicate and log assertion and failure conditions.
 * Unlike Java assertions, which can be turned on using java -ea and off using -da,
 * these Debug methods are always active. They also allow providing additional
 * informational text to the assertion failure as an additional 2nd parameter</p>
 *
 *<p>A failure is logged and then ends AutoBadge, so Debug methods should be limited to
 * catastrophic or unexpected error conditions.</p>
 */
public class Debug implements Constants
{
    public static final int flGeneral          = 0;
    public static final int flFatal            = 1;
    public static final int flHandled          = 2;
    public static final int flStop             = 3;

    /**
     * Set once and never cleared, so any second failure, nested or not, exits with status 2.
     */
    private static boolean bFailed;                         // protect from recursive call

    /**
     * <p>Print the current execution stack trace, then call <code>endAutoBadge()</code>.</p>
     */
    public static void fail()
    {
        fail(flGeneral, "");
    }

    /**
     * <p>Logs <code>o</code> and exits immediately with status 1.</p>
     *
     * @param o can be a <code>String</code> or an <code>Exception</code>
     */
    public static void failQuick(Object   o )
    {
        // Level 3 is the default log level, so this message is printed unless the level was
        // lowered.
        Log.log(3, "", o);
        // Exits at once without ending AutoBadge, so open logs are not closed.
        System.exit(1);
    }

    /**
     * 
     * <p>As in: <code>fail(ab.Debug.getStackTrace());</code></p>
     *
     * @param o can be a <code>String</code> or an <code>Exception</code>
     */
    public static void fail(Object   o )
    {
        fail(flGeneral, o);
    }

    /**
     * <p>Logs <code>o</code> and a stack trace, then ends AutoBadge with status 1.
     * A re-entered call exits with status 2.</p>
     *
     * @param iFailLevel one of <code>ab.Debug.flGeneral</code>, <code>ab.Debug.flHandled</code>, <code>ab.Debug.flFatal</code> or <code>ab.Debug.flStop</code>; currently not used.
     * @param o can be a <code>String</code> or an <code>Exception</code>
     */
    public static void fail(int iFailLevel, Object   o )
    {
        if(bFailed)
        {
            // This path skips logging on purpose, since the logging itself may have caused the
            // re-entry.
            System.out.println("Debug.fail re-entered.");
            System.exit(2);
        }
        // Set before logging so that a failure inside Log or endAutoBadge is caught as re-entry.
        bFailed = true;

        Log.log(3, "", o);

        if(o instanceof Throwable)
            Log.log(3, Arrays.toString(((Throwable)o).getStackTrace()));
        else
            Log.log(3, getStackTrace());

        // iFailLevel is ignored; every level ends the run with status 1.
        Ab.endAutoBadge(1);
    }

    /**
     * <p>Asserts that <code>b</code> is true. Fails with no argument if <code>b</code>
     * is false.</p>
     *
     * @param b the boolean expression to test for assertion
     */
    public static void assertx(boolean b)
    {
        assertx(b, "");
    }

    /**
     * <p>Asserts that <code>b</code> is true. Fails with argument <code>o</code> if <code>b</code>
     * is false.</p>
     *
     * @param b the boolean expression to test for assertion
     * @param o can be a <code>String</code> or an <code>Exception</code>
     */
    public static void assertx(boolean b, Object   o )
    {
        if (!b)
            fail(o);
    }

    /**
     * <p>Returns a <code>String</code> containing a stack dump.</p>
     *
     * @return a <code>String</code> containing a stack dump.
     *
     */
    public static String getStackTrace()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // The trace of a fresh Error also lists getStackTrace and this class's callers as its top
        // frames.
        new Error().printStackTrace(new PrintWriter(bos, true));
        return(bos.toString());
    }

}
