package ab;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

//################################################################################################
/*
**
**  A command file contains ab commands for the badge side.
**
**  parse () reads the command file into a list of CmdBadges, FILE commands pulling in
**  further command files; getNext () returns them one by one.
**
*/

public class CmdFileBadge implements Constants
{
    protected Arguments         arguments                       = Arguments.get ();
    protected ArrayList         alCmds;
    private boolean             bErrors;
    private int                 iCmdIndex;
    private ArrayList           alOpenFiles;                    // the files being read, outermost first

//================================================================================================
    CmdFileBadge ()
    {
    } // Constructor

//================================================================================================
    void parse ()
    {
        try
        {
            buildCommandList ();
        }
        catch (IOException e)   { ABException.raise ("IOException " + e.getMessage ()); }

    } // parse

//================================================================================================
    CmdBadge getNext ()
    {
        // Returns null once, at the end of the list, then starts over from the first command.
        if (iCmdIndex >= alCmds.size ())
        {
            iCmdIndex = 0;
            return null;
        }
        return (CmdBadge) alCmds.get (iCmdIndex++);

    } // getNext

//================================================================================================
    CmdFileBadge copy ()
    {
        // The commands are shared; each badge goes through them on its own
        CmdFileBadge cfb = new CmdFileBadge ();
        cfb.alCmds = alCmds;
        return cfb;

    } // copy

//========================================================================================
    private void buildCommandList (String sCmdFile) throws IOException
    {
        // Relative names are resolved against the working directory, including names of included
        // files.
        File f = new File (FU.get (sCmdFile, arguments.getDirectory ()));
        if (!f.exists ()) throw new ABException ("File doesn't exist: " + f);
        String sPath = f.getCanonicalPath ();
        if (alOpenFiles.contains (sPath)) throw new ABException ("File includes itself: " + f);
        alOpenFiles.add (sPath);
        LineNumberReader lnr = new LineNumberReader (new FileReader (f));
        String sLine;
        CmdBadge cmd;
        while (true)
        {
            sLine = lnr.readLine ();
            // readLine returns null at end of file.
            if (sLine == null)  break;

            sLine = sLine.trim ();
            Log.log (3, "# " + Util.strInt (lnr.getLineNumber (), 5) + ": " + sLine);

            try
            {
                // Skip comments, commented lines, and blank lines
                if (sLine.length () == 0 || sLine.charAt (0) == '#' || sLine.charAt (0) == ';')
                    ;
                else
                {
                    // CALL, DND, START, UNTIL, PLAY, GENIE
                    cmd = CmdBadge.build (sLine, lnr.getLineNumber(), sCmdFile);
                    // Type 6 is FILE in CmdSpecMgr. Commands from the included file are added at
                    // the point where FILE appears. A file that includes itself is an error.
                    if (cmd.getCmdType () == 6)     // FILE: include another command file
                        buildCommandList (cmd.getCmdFile());
                    else
                        alCmds.add (cmd);
                }
            }
            catch (RuntimeException e)
            {
                // Bad lines are logged and parsing goes on, so every error in the file is reported
                // in one pass.
                logError ("Error: " + e.getMessage ());
            }
        }

        lnr.close ();
        alOpenFiles.remove (sPath);

        // alCmds is shared across includes, so this counts everything collected so far rather than
        // this file alone.
        if (alCmds.size () == 0) logError ("No commands found in command file " + sCmdFile);
        // Every error, including one inside an included file, stops the whole build.
        if (bErrors)  throw new ABException ("Errors found in " + sCmdFile);

    } // buildCommandList

    //----------------------------------------------------------------------------------------
    private void        buildCommandList  () throws IOException
    {
        // Reset here, so calling parse () again reads the file from scratch.
        alCmds = new ArrayList ();
        alOpenFiles = new ArrayList ();
        bErrors = false;
        buildCommandList (arguments.getCommandFile ());

    } // buildCommandList

//========================================================================================
    private void        logError (String s)
    {
        bErrors = true;
        Log.log (3, s);

    } // logError

} // CmdFileBadge
