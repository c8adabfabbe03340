/*
 * Parses one command line into the parts its CmdSpec allows and holds them for the caller to read.
 * build trims the line and parse splits it on whitespace: the first token picks the spec, whose
 * defaults fill reply and wait, and each later token is either a keyword that takes the next token
 * as its value or a bare part that fills the next empty slot the spec takes. Any token the spec
 * does not allow, a bad value, or a required part left empty raises ABException, so a CmdBadge
 * that build returns has passed every check.
 */
package ab;

//################################################################################################
/*
**
**  One line of a badge-phone command file.  The commands are listed in
**  CmdSpecMgr.sCommandsHelp; CmdSpecMgr.cs says which parts each one takes.
**
*/

public class CmdBadge implements Constants
{
    /**
     * Kept trimmed; toString returns it for messages.
     */
    private String      sLine;
    private int         nLine;
    private String      sFile;
    private CmdSpec     spec;
    private String      sWavFiles;
    private String      sCmdFile;
    private MACAddr     maAP;
    private String      sExpected;
    private int         iReply;
    private int         nWaitSeconds;
    /**
     * Stays empty unless an if keyword sets it to Active or Standby.
     */
    private String      sIfState        = "";
    private String      sUntilPrompt;
    private String      sUntilSignal;

//================================================================================================
    private CmdBadge (String sLine, int nLine, String sFile)
    {
        this.sLine = sLine;
        this.nLine = nLine;
        this.sFile = sFile;

    } // Constructor

//================================================================================================
    /*
     *  Lines that Badge builds itself pass nLine < 0.  A bad line raises ABException.
     */
    static CmdBadge build (String sLine, int nLine, String sFile)
    {
        // Trimming first keeps split from giving an empty first token, which would then be looked
        // up as the command name.
        CmdBadge cmd = new CmdBadge (sLine.trim (), nLine, sFile);
        cmd.parse ();
        return cmd;

    } // build

//================================================================================================
    private void parse ()
    {
        String[] sTokens = sLine.split ("\\s+");
        spec = CmdSpecMgr.getCmdSpec (sTokens[0]);
        if (spec == null)
            ABException.raise ("Unknown command: " + sTokens[0]);
        // The defaults come before the loop so that a reply or wait keyword on the line overrides
        // them.
        iReply = spec.getDefaultReply ();
        nWaitSeconds = spec.getDefaultWaitSeconds ();

        for (int i = 1; i < sTokens.length; i++)
        {
            String sToken = sTokens[i];
            // Keywords match in any case; values keep theirs, except reply and if, which are
            // lower-cased before the check.
            String sKey = sToken.toLowerCase ();
            // Each keyword branch moves i onto its value, so e.g. for a spec that takes mWait,
            // tokens [CMD, wait, 5] put 5 in nWaitSeconds and the loop ends after index 2.
            if (sKey.equals ("wait"))
                nWaitSeconds = getNumber (sTokens, ++i, CmdSpec.mWait);
            else if (sKey.equals ("duration"))
                getNumber (sTokens, ++i, CmdSpec.mDuration);     // checked; nothing plays by it
            else if (sKey.equals ("expect"))
                sExpected = getValue (sTokens, ++i, CmdSpec.mExpect);
            else if (sKey.equals ("signal"))
                sUntilSignal = getValue (sTokens, ++i, CmdSpec.mUntilSignal);
            else if (sKey.equals ("reply"))
            {
                String sReply = getValue (sTokens, ++i, CmdSpec.mReply).toLowerCase ();
                if (!sReply.equals ("yes") && !sReply.equals ("no"))
                    ABException.raise ("reply must be yes or no: " + sReply);
                // E.g. "reply YES" lowers to "yes" and stores 1; "no" stores 0.
                iReply = sReply.equals ("yes") ? 1 : 0;
            }
            else if (sKey.equals ("if"))
            {
                String sState = getValue (sTokens, ++i, CmdSpec.mIfState).toLowerCase ();
                if (!sState.equals ("active") && !sState.equals ("standby"))
                    ABException.raise ("if must be active or standby: " + sState);
                sIfState = sState.equals ("active") ? "Active" : "Standby";
            }
            // The remaining parts stand alone, in the order of the mask bits
            else if (spec.takes (CmdSpec.mWavFiles) && sWavFiles == null)
                sWavFiles = sToken;
            else if (spec.takes (CmdSpec.mFile) && sCmdFile == null)
                sCmdFile = sToken;
            else if (spec.takes (CmdSpec.mAPMAC) && maAP == null)
            {
                // A null result means the token is not a valid MAC in hex form.
                maAP = MACAddr.fromHexString (sToken);
                if (maAP == null)
                    ABException.raise ("AP MAC must be 12 digits of hex-ascii: " + sToken);
            }
            else if (spec.takes (CmdSpec.mUntilPrompt) && sUntilPrompt == null && sUntilSignal == null)
                sUntilPrompt = sToken;
            else
                ABException.raise ("Unexpected '" + sToken + "' for " + getCmdName ());
        }

        // Bare parts are required whenever the spec takes them; keyword parts are optional.
        if (spec.takes (CmdSpec.mWavFiles) && sWavFiles == null)
            ABException.raise (getCmdName () + " requires .wav files");
        if (spec.takes (CmdSpec.mFile) && sCmdFile == null)
            ABException.raise (getCmdName () + " requires a file name");
        if (spec.takes (CmdSpec.mAPMAC) && maAP == null)
            ABException.raise (getCmdName () + " requires an AP MAC address");
        // A signal keyword meets the prompt requirement, so one of the two has to be present.
        if (spec.takes (CmdSpec.mUntilPrompt) && sUntilPrompt == null && sUntilSignal == null)
            ABException.raise (getCmdName () + " requires a prompt or signal name");

    } // parse

//================================================================================================
    private String getValue (String[] sTokens, int i, int mPart)
    {
        // The mask is checked before the bounds, so a keyword the spec does not take fails even
        // when it ends the line.
        if (!spec.takes (mPart))
            ABException.raise (getCmdName () + " does not take " + sTokens[i - 1]);
        // sTokens[i - 1] is the keyword itself, since callers pass the index after it.
        if (i >= sTokens.length)
            ABException.raise ("No value after " + sTokens[i - 1]);
        return sTokens[i];

    } // getValue

    //----------------------------------------------------------------------------------------
    private int getNumber (String[] sTokens, int i, int mPart)
    {
        String sNumber = getValue (sTokens, i, mPart);
        try
        {
            // Integer.parseInt accepts a leading sign, so a negative number passes this step.
            return Integer.parseInt (sNumber);
        }
        catch (NumberFormatException e)
        {
            ABException.raise ("Bad number after " + sTokens[i - 1] + ": " + sNumber);
            // Never reached, as raise always throws, but raise is void, so the compiler needs a
            // return here.
            return 0;
        }

    } // getNumber

//================================================================================================
    int         getCmdType ()           { return spec.getCmdType (); }
    String      getCmdName ()           { return spec.getCmdName (); }
    String      getWavFiles ()          { return sWavFiles; }
    String      getCmdFile ()           { return sCmdFile; }
    MACAddr     getAPMACAddr ()         { return maAP; }
    String      getExpectedResult ()    { return sExpected; }
    int         getReply ()             { return iReply; }
    int         getWaitSeconds ()       { return nWaitSeconds; }
    String      getIfState ()           { return sIfState; }
    String      getUntilPrompt ()       { return sUntilPrompt; }
    String      getUntilSignal ()       { return sUntilSignal; }
    /**
     * True for lines built in code, such as the IDLE that CmdFileIdle adds with -1.
     */
    boolean     isInternal ()           { return nLine < 0; }
    /**
     * E.g. "cmds.txt:12"; an internal line shows its negative number.
     */
    String      getFileAndLine ()       { return sFile + ":" + nLine; }

    //----------------------------------------------------------------------------------------
    @Override public String toString () { return sLine; }

} // class CmdBadge
