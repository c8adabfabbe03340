/*
 * Parses one line of an http command file into a command name and its parameters. build splits the
 * line on runs of whitespace. parse then lower-cases the first token, maps each alternate name to
 * its main name, and checks that exactly the required number of parameters follow. An unknown name
 * or a wrong count raises an exception. getCmd and getParameter give the result to callers, and
 * printCmdHelp prints the supported commands.
 */
package ab;

//################################################################################################
/*
**
**  Processes one line of a comet http command file.  The commands are documented below,
**  or printCmdHelp () can be called.
**
*/

public class CmdHttp implements Constants
{
    private int     nLine;
    private String  sFile;
    /**
     * Token 0 is the command as written, and the parameters start at index 1, so getParameter(0)
     * returns token 1. A line with leading blanks would give an empty token 0, which is why
     * CmdFileHttp trims lines first.
     */
    private String[] sTokens;
    /**
     * Lower-cased main name; for example, "SendMessage" becomes "sendtext".
     */
    private String  sCmd;

//================================================================================================
    CmdHttp (String sLine, int nLine, String sFile)
    {
        // A run of spaces or tabs counts as one separator, so a parameter cannot contain blanks.
        sTokens = sLine.split ("\\s+");
        this.nLine = nLine;
        this.sFile = sFile;

    } // Constructor

//================================================================================================
    static CmdHttp build (String sLine, int nLine, String sFile)
    {
        CmdHttp ch = new CmdHttp (sLine, nLine, sFile);
        ch.parse ();
        return ch;

    } // build

//================================================================================================
    String getCmd () { return sCmd; }
    //----------------------------------------------------------------------------------------
    String getParameter (int i) { return sTokens [1 + i]; }

//================================================================================================
    private void parse ()
    {
        // Names are compared after lower-casing, which makes them case-insensitive. Alternate
        // forms overwrite sCmd with the main name, so callers only test one name per command.
        sCmd = sTokens[0].toLowerCase ();

        if (sCmd.equals ("getbuddies"))     parseGetBuddies ();
        else if (sCmd.equals ("getusersgroupsabephoneno") || sCmd.equals ("search"))
                                            { sCmd = "search"; parseGetUsersGroupsABEPhoneNo (); }
        else if (sCmd.equals ("manualbyodconfig"))   parseManualBYODConfig ();
        else if (sCmd.equals ("sharedconfig"))  parseSharedConfig ();
        else if (sCmd.equals ("addbuddy") || sCmd.equals ("addtocontacts"))
                                            { sCmd = "addbuddy"; parseAddBuddy (); }

        else if (sCmd.equals ("deletebuddy") || sCmd.equals ("deletecontact"))
                                            { sCmd = "deletebuddy"; parseDeleteBuddy (); }

        else if (sCmd.equals ("sendtext") || sCmd.equals ("sendmessage"))
                                            { sCmd = "sendtext"; parseSendText (); }
        else
            ABException.raise ("http cmd not recognized: " + sTokens[0]);

    } // parse

//================================================================================================
    private void parseGetBuddies ()
    {
        // GETBUDDIES
        checkParms (0);

    } // parseGetBuddies

//================================================================================================
    private void parseGetUsersGroupsABEPhoneNo ()
    {
        // GETUSERSGROUPSABEPHONENO <search_string>
        checkParms (1);

    } // parseGetUsersGroupsABEPhoneNo

//================================================================================================
    private void parseAddBuddy ()
    {
        // ADDBUDDY user_id
        checkParms (1);

    } // parseAddBuddy

//================================================================================================
    private void parseDeleteBuddy ()
    {
        // DELETEBUDDY user_id
        checkParms (1);

    } // parseDeleteBuddy

//================================================================================================
    private void parseManualBYODConfig ()
    {
        // MANUALBYODCONFIG
        checkParms (0);

    } // parseManualBYODConfig

//================================================================================================
    private void parseSharedConfig ()
    {
        // SHAREDCONFIG
        checkParms (0);

    } // parseSharedConfig

//================================================================================================
    private void parseSendText ()
    {
        // SENDTEXT <user_id> <text>
        checkParms (2);

    } // parseSendText

//================================================================================================
    private void checkParms (int nParms)
    {
        // The count has to match exactly: "sendtext u-jsmith hello there" has four tokens instead
        // of three, so it is rejected.
        if (nParms + 1 != sTokens.length)
            ABException.raise ("cmd " + sTokens[0] + " requires " + nParms + " parm(s)");
    }

//================================================================================================
    @Override public String toString ()
    {
        // Joins the tokens with one space after each, which leaves a trailing space; this local
        // sCmd hides the field of the same name.
        String sCmd = "";
        for (int i = 0; i < sTokens.length; i++) sCmd += sTokens[i] + " ";
        return sCmd;
    }

//========================================================================================

    static final String[] sCommandsHelp = {

            "AB4 http-comet commands:",
            "   Command             Alternate Form Command      Parameters",
            "   =======             ======================      ==========",
            "",
            "   GETBUDDIES",
            "   ADDBUDDY            ADDTOCONTACTS               user_id",
            "   DELETEBUDDY         DELETECONTACT               user_id",
            "   SEARCH              GETUSERSGROUPSABEPHONENO    search_string",
            "   SENDTEXT            SENDMESSAGE                 user_id text",
            "   MANUALBYODCONFIG",
            "   SHAREDCONFIG",
            "",
            "   Commands are case-insensitive",
            "   No blanks or special characters in the parameters",
            "   user_id is the internal user id.  Ex: u-jsmith",
    };

    //----------------------------------------------------------------------------------------
    public static void printCmdHelp ()
    {
        // Prints each help line to standard output, in table order.
        for (int i = 0; i < CmdHttp.sCommandsHelp.length; i++)
            System.out.println (CmdHttp.sCommandsHelp[i]);

    } // printCmdHelp

} // class CmdHttp
