package ab;

import java.util.ArrayList;

//################################################################################################
/*
**  The badge-side commands of -comet mode: one internal IDLE.  The -cmd file holds the
**  http commands, which CmdFileHttp reads once the pushed login has arrived.
*/

public class CmdFileIdle extends CmdFileBadge
{
//================================================================================================
    @Override void parse ()
    {
        // Stands in for reading a file. The -1 marks the line as internal, and the empty file name
        // shows in getFileAndLine.
        alCmds = new ArrayList ();
        alCmds.add (CmdBadge.build ("IDLE", -1, ""));

    } // parse

} // class CmdFileIdle
