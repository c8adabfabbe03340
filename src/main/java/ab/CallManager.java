/*
 * Wraps a native call-manager object behind Java methods and receives its events through a
 * Listener. The constructor loads two native libraries located by StoredDllFileMgr. It then
 * creates the native object with the listener and the addresses from Arguments, and keeps the
 * returned handle in _object. Each public call passes that handle to its native counterpart, and
 * finalize hands it back to be released. ABListener forwards display-name, name, state and hint
 * events to the Badge singleton, answers the AP MAC request from it, and only logs the other
 * events.
 */
package ab;

//################################################################################################
/*
**  Implements call-manager jni dll library
*/

public class CallManager
{
    /**
     * Names of the call-manager states, indexed by the state number that handleSetState receives;
     * only 0 to 4 are valid.
     */
    final static String[]   sStates = {
                                                    "usOff",                // Call Manager shutdown / turning off
                                                    "usOffNetwork",         // Powering up or after SIPSetNetworkStatus(sipNetworkNone)
                                                    "usFirstPing",          // Hack state while establishing first WiFi NSP connection
                                                    "usStandby",            // Idle
                                                    "usActive"              // Call active
                                                        };

    /**
     * Handle returned by _call_manager and passed to every native call; it stays 0 if construction
     * fails.
     */
    private long                _object;                                    // ptr to native object

//========================================================================================
// Calls from Java to the jni call-manager
//========================================================================================
    private native long         _call_manager       (Listener l,
                                                     String sLocalIPAddr, String sVCGIPAddr,
                                                     String sDeviceMACAddr, String sPhoneLogDir,
                                                     boolean bInSessionSampleMode);
    /**
     * Every native method after the constructor takes the handle, so it acts on the object that
     * _call_manager created.
     */
    private native void         _finalize           (long _object);
    private native void         _makeCall           (long _object);
    private native void         _hangup             (long _object);
    private native void         _sendDND            (long _object);
    private native void         _DialOut            (long _object, String sDialStr);
    private native void         _StreamFile         (long _object, String sFile);

//========================================================================================
// Constructor, destructor and calls available to the Java user of CallManager
//========================================================================================
    CallManager (CallManager.Listener l)
    {
        Arguments a = Arguments.get();
        // The library paths are resolved before the try block, so a failure here is not caught by
        // it.
        String sVomoFile  = StoredDllFileMgr.get().getStoredDllFile ("abvomo.dll");     // abvomo library
        String sCMFile    = StoredDllFileMgr.get().getStoredDllFile ("abUserAgent.dll");// user agent library

        try
        {
            Log.log (3, "Loading " + sVomoFile + ", " + sCMFile);

            // Both libraries have to be loaded before any native method of this class is called;
            // until then the JVM cannot bind those methods and throws UnsatisfiedLinkError.
            System.load (sVomoFile);
            System.load (sCMFile);

            String sDeviceMACAddr = a.getBadgeMac();
            String sPhoneLogDir = a.getPhoneLogDir();

            Log.log (4, "Constructing _call_manager - Local IP " + a.getHomeIPAddress().getHostAddress() +
                    ", VCG IP " + a.getVCGIPAddress().getHostAddress() + "Device MAC Addr " + sDeviceMACAddr);

            // The listener goes to native code, which calls its methods when events happen; the
            // last argument sets bInSessionSampleMode to false.
            _object = _call_manager (l, a.getHomeIPAddress().getHostAddress(), a.getVCGIPAddress().getHostAddress(),
                    sDeviceMACAddr, sPhoneLogDir, false);

            Log.log (3, "CallManager constructed");

        }
        catch (Exception e)
        {
            // Only Exception subclasses are caught here; errors such as UnsatisfiedLinkError from
            // System.load pass straight through.
            Debug.fail (e);
        }

    } // Constructor

        //----------------------------------------------------------------------------------------
        @Override protected void finalize ()
        {
            // Runs when the garbage collector reclaims this object and passes the handle back to
            // native code for release; the JVM decides when that happens.
            _finalize (_object);
        }

        //----------------------------------------------------------------------------------------
        public void         makeCall ()     { _makeCall (_object); }

        //----------------------------------------------------------------------------------------
        public void         hangup ()       { _hangup (_object); }

        //----------------------------------------------------------------------------------------
        public void         sendDND ()      { _sendDND (_object); }

        //----------------------------------------------------------------------------------------
        public void         DialOut (String sDialStr)   { _DialOut (_object, sDialStr);  }

        //----------------------------------------------------------------------------------------
        public void         StreamFile (String sFile)   { _StreamFile (_object, sFile); }

//========================================================================================
// Listener that forwards the call-manager callbacks to the Badge
//========================================================================================
    public static class ABListener implements Listener
    {
        //----------------------------------------------------------------------------------------
        @Override public void handleDisplayName (String sName, int bBlink)
        {
            // bBlink is not passed on; only the name reaches the Badge.
            Badge.get().handleDisplayName (sName);
        }

        //----------------------------------------------------------------------------------------
        @Override public void handleNameSignal  (String sUserName, String sFullName)
        {
            Log.log (4, "CallManager.handleNameSignal sUserName " + sUserName + ", sFullName = " + sFullName);
            Badge.get().handleNameSignal (sUserName, sFullName);
        }

        //----------------------------------------------------------------------------------------
        @Override public void handleSetState (int iState)
        {
            // The state name is looked up before the state is forwarded, so a number outside the
            // table throws here and never reaches the Badge.
            Log.log (4, "CallManager.handleSetState " + sStates[iState]);
            Badge.get().handleSetState (iState);
        }

        //----------------------------------------------------------------------------------------
        @Override public void handleDisplayStatusIcons (int iMask)
        {
            // Only logged; nothing else acts on the icon mask.
            Log.log (4, "CallManager.handleDisplayStatusIcons " + iMask);
        }

        //----------------------------------------------------------------------------------------
        @Override public void handleSetSpeakerPhone (int bOn)
        {
            // Only logged; the speaker setting is not passed on.
            Log.log (4, "CallManager.handleSetSpeakerPhone bOn=" + bOn);
        }

        //----------------------------------------------------------------------------------------
        @Override public void handleHint (String sHint)
        {
            Log.log (4, "CallManager.handleHint " + sHint);
            Badge.get().handleHintSignal (sHint);
        }

        //----------------------------------------------------------------------------------------
        @Override public void handleAPName (String sAPName)
        {
            // Only logged.
            Log.log (4, "CallManager.handleAPName " + sAPName);
        }

        //----------------------------------------------------------------------------------------
        @Override public void handlePlayAlert (String sFileName)
        {
            // Only logged; nothing is played.
            Log.log (4, "CallManager.handlePlayAlert " + sFileName);
        }

        //----------------------------------------------------------------------------------------
        @Override public String handleGetAPMACAddress()
        {
            Log.log (4, "CallManager.handleGetAPMACAddress");
            // Native code gets the string form of the Badge's AP MAC address.
            return Badge.get().getMACAddrAP().toString();
        }

    } // ABListener

//========================================================================================
// This is a callback interface - the native code calls back to the Java side through this interface
//========================================================================================
    public  interface Listener
    {
        /**
         * Each method is called from native code when an event happens; handleGetAPMACAddress is
         * the only one that returns a value to it.
         */
        public void         handleDisplayName           (String sName, int bBlink);
        public void         handleDisplayStatusIcons    (int iMask);
        public void         handleSetSpeakerPhone       (int bOn);
        public void         handleHint                  (String sText);
        public void         handleAPName                (String sText);
        public void         handlePlayAlert             (String sText);
        public String       handleGetAPMACAddress       ();
        public void         handleNameSignal            (String sUserName, String sFullName);
        public void         handleSetState              (int iState);
    }

} // class CallManager
