/*
 * Reads the command file named in Arguments into a list of parsed http commands as soon as an
 * instance is built. Each line that is not blank and does not start with '#' or ';' goes to
 * CmdHttp.build. A line that throws is logged and skipped, so every bad line is reported, and the
 * load fails at the end if any line failed or no command was found. getNext walks the list in
 * order, while get and getNumberCmds give indexed access.
 */
package ab;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

//################################################################################################
/*
**
**  A command file contains http-comet commands.
**
**  The command file is parsed on construction into a list of CmdHttps, which are
**  obtained with getNext () or get ().
**
*/

public class CmdFileHttp implements Constants
{
    private Arguments           arguments;
    private boolean             bErrors;
    private ArrayList           alCmds;
    /**
     * Position used by getNext only; get(i) does not move it.
     */
    private int                 iCmdIndex;

//================================================================================================
    CmdFileHttp ()
    {
        try
        {
            this.arguments = Arguments.get ();
            buildCommandList ();
        }
        catch (IOException e)   { ABException.raise ("IOException " + e.getMessage ()); }

    } // Constructor

//================================================================================================
    CmdHttp getNext ()
    {
        if (iCmdIndex >= alCmds.size ())
        {
            // After the last command, one null is returned and the index resets, so the next call
            // starts again at the first command.
            iCmdIndex = 0;
            return null;
        }
        return (CmdHttp) alCmds.get (iCmdIndex++);

    } // getNext

    //----------------------------------------------------------------------------------------
    int  getNumberCmds () { return alCmds.size (); }

    //----------------------------------------------------------------------------------------
    CmdHttp get (int i) { return (CmdHttp) alCmds.get (i); }

//========================================================================================
    private void buildCommandList () throws IOException
    {
        alCmds = new ArrayList ();
        String sCmdFile = arguments.getCommandFile ();
        // The file name is resolved against the general directory from Arguments.
        File f = new File (FU.get (sCmdFile, Arguments.get ().getDirectory ()));
        if (!f.exists ()) throw new ABException ("File doesn't exist: " + f);
        LineNumberReader lnr = new LineNumberReader (new FileReader (f));
        String sLine;
        while (true)
        {
            sLine = lnr.readLine ();
            if (sLine == null)  break;

            sLine = sLine.trim ();
            Log.log (3, "# " + Util.strInt (lnr.getLineNumber (), 5) + ": " + sLine);

            try
            {
                // Skip comments, commented lines, and blank lines
                if (sLine.length () == 0 || sLine.charAt (0) == '#' || sLine.charAt (0) == ';')
                    ;
                else
                    alCmds.add (CmdHttp.build (sLine, lnr.getLineNumber(), sCmdFile));
            }
            catch (RuntimeException e)
            {
                // Errors are collected rather than thrown, so one run lists every bad line.
                logError (e.getMessage ());
            }
        }

        lnr.close ();

        // An empty file, or one with only comments, counts as an error.
        if (alCmds.size () == 0) logError ("No commands found in command file " + sCmdFile);
        if (bErrors)  Debug.failQuick ("Errors found in " + sCmdFile);

    } // buildCommandList

//========================================================================================
    private void logError (String s)
    {
        bErrors = true;
        Log.log (3, s);

    } // logError

} // class CmdFileHttp
