package ab;

import static ab.CmdSpec.*;

//################################################################################################

class CmdSpecMgr implements Constants
{
    /**
     * The second field is the command type that callers test, for example 6 for FILE in
     * CmdFileBadge; then the parts the command takes, its default reply (1 yes) and its default
     * wait in seconds.
     */
    static CmdSpec[] cs = new CmdSpec[] {
        new CmdSpec ("CALL",            1, mReply | mWait | mIfState, 1, 5 ),                                    /* Issue callout call */
        new CmdSpec ("DND",             2, mReply | mWait | mIfState, 1, 5 ),                                    /* Issue callout DND */
        new CmdSpec ("START",           3, mReply | mWait, 1, 5 ),                                               /* Kick tester */
        new CmdSpec ("UNTIL",           4, mWait | mUntilPrompt | mUntilSignal, 0, 0 ),                          /* Listen for prompt */
        new CmdSpec ("PLAY",            0, mWavFiles | mExpect | mReply | mWait | mDuration | mIfState, 1, 0 ),  /* Issue wave IVR command */
        new CmdSpec ("GENIE",           5, mWavFiles | mExpect | mReply | mWait | mDuration | mIfState, 0, 2 ),  /* Issue genie IVR command */
        new CmdSpec ("FILE",            6, mFile, 0, 0 ),                                                        /* FILE to execute */
        new CmdSpec ("AP",              7, mAPMAC, 0, 0 ),                                                       /* fake AP NN change */
        new CmdSpec ("CALLCALL",        8, mWait, 0, 0 ),                                                        /* Place one call via phone UI */
        new CmdSpec ("CALLHOLD",        9, mWavFiles | mWait, 0, 0 ),                                            /* Place one call with hold via phone UI */
        new CmdSpec ("IDLE",            10,0, 0, 0 )                                                             /* Do nothing */
    };

//================================================================================================
    static CmdSpec getCmdSpec (String sCmd)
    {
        // The first name that matches case-insensitively wins. An unknown command returns null.
        for (int i = 0; i < cs.length; i++)
            if (cs[i].getCmdName ().equalsIgnoreCase (sCmd))
                return cs[i];
        return null;

    } // getCmdSpec

    // Commands
    static final String[] sCommandsHelp = {
            "AB4 badge-phone commands:",
            "\tCALL [wait NN] [reply yes|no]",
            "\tDND  [wait NN] [reply yes|no]",
            "\tCALLCALL",
            "\tCALLHOLD",
            "\tPLAY WavFiles [expect Expected] [duration NN] [wait NN] [reply yes|no]",
            "\tUNTIL Prompt [wait NN]",
            "\tSTART [wait NN] [reply yes|no]",
            "\tGENIE WavFiles [expect Expected] [duration NN] [wait NN] [reply yes|no]",
            "\tAP HexAsciiMACAddr",
            "\tIDLE",
            "",
            "   Commands are case-insensitive"
    };

    //----------------------------------------------------------------------------------------
    public static void printCmdHelp ()
    {
        for (int i = 0; i < CmdSpecMgr.sCommandsHelp.length; i++)
            System.out.println (CmdSpecMgr.sCommandsHelp[i]);

    } // printCmdHelp

} // class CmdSpecMgr
