package ab;

//################################################################################################
/*
**  One row of the CmdSpecMgr table: a command's name, its type, the mask of the parts it
**  takes, and its default reply and wait.
*/

class CmdSpec implements Constants
{
    // Parts of a command line, as bits of the mask
    static final int    mWavFiles       = 0x001;
    static final int    mFile           = 0x002;
    static final int    mAPMAC          = 0x004;
    static final int    mExpect         = 0x008;
    static final int    mReply          = 0x010;
    static final int    mWait           = 0x020;
    static final int    mDuration       = 0x040;
    static final int    mUntilPrompt    = 0x080;
    static final int    mUntilSignal    = 0x100;
    static final int    mIfState        = 0x200;

    private String      sName;
    private int         iType;
    /**
     * Bitwise OR of the m constants above. takes() is true when any bit of its argument is set, so
     * callers pass one bit at a time.
     */
    private int         iMask;
    private int         iDefaultReply;              // 1 yes, 0 no
    /**
     * Used when the line has no wait keyword.
     */
    private int         nDefaultWaitSeconds;

//================================================================================================
    CmdSpec (String sName, int iType, int iMask, int iDefaultReply, int nDefaultWaitSeconds)
    {
        this.sName = sName;
        this.iType = iType;
        this.iMask = iMask;
        this.iDefaultReply = iDefaultReply;
        this.nDefaultWaitSeconds = nDefaultWaitSeconds;

    } // Constructor

//================================================================================================
    String  getCmdName ()               { return sName; }
    int     getCmdType ()               { return iType; }
    int     getDefaultReply ()          { return iDefaultReply; }
    int     getDefaultWaitSeconds ()    { return nDefaultWaitSeconds; }
    //----------------------------------------------------------------------------------------
    boolean takes (int mPart)           { return (iMask & mPart) != 0; }

} // class CmdSpec
