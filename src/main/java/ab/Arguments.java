/*
 * Holds the parsed command line as one static instance. parse sets the defaults, reads every flag
 * in a single pass, and then validates the result against the selected mode, after which
 * Arguments.get returns the instance. Flags are matched without regard to case, and a flag that
 * takes a value consumes the next element. Modes are the bit values 1, 2, 4 and 8, so a single
 * mask can name all the modes in which a flag is required. Errors are reported through
 * Debug.failQuick after the raw arguments are logged.
 */
package ab;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Arguments implements Constants {
	
	/**
	 * Assigned before parsing starts, so get() called during parsing returns the partly filled
	 * object.
	 */
	static Arguments instance;
	
	/**
	 * Static so that logArguments can print the raw command line even when parsing has failed.
	 */
	static String[] sArgs;
	
	private InetAddress	inaServer;
	private InetAddress	inaServer2;		// 2nd failover
	private InetAddress inaBadge;
	private InetAddress inaVCG;
	/**
	 * Number of devices to start, from -n, with a default of 1 set in parse().
	 */
	private int 		cIp;
	private String		sDirectory;
	private String		sWavDirectory;	// allows wav files in one directory, output in another
	private String		sOutputLogFile;
	private int			nCycles;
	private String		sCommandFile;	
	private String 		sCsvResultsFile;
	private MACAddr		maAP;
	private boolean		bLogOut;
	private int			nGenieWait;
	private int			nWatchdog;
	private int         iNullPercent;
	private boolean		bKeepWavFiles;
	private boolean		bIgnoreUnexpected;
	private boolean		bTCPGenieBadgeConf;
	private boolean		bDisableAudioAdjust;
	private boolean		bIgnoreSiteResult;
	private boolean		bNoAuth;
	private String		sDeviceType;
	private String		sBadgeMac;			// forces device MAC start
	/**
	 * One of the mode bits 1 (badge), 2 (phone), 4 (http) or 8 (comet). The default of 1 is set in
	 * parse().
	 */
	private int 		iMode;
	private long		msHttpWait;
	private String		sUser;
	private String		sPassword;
	private String		sPhoneLogDir;
	/**
	 * Defaults to "vrtp"; whichever of -rtp or -vrtp comes last on the command line wins.
	 */
	private String sAudioFormat = "vrtp";
	
	private Arguments(String[] sArgs)  throws Exception {
		Arguments.sArgs = sArgs;			// save for log later on
	}
	
	public static Arguments get() {
		return instance;
	}
	
	/**
	 * The instance is stored before parsing begins. On any exception the raw arguments are logged,
	 * failQuick is called, and null is returned if control comes back.
	 */
	public static Arguments parse(String[] sArgs) {
		try {
			instance = new Arguments(sArgs);
			instance.parse();
			return instance;
		} catch (Exception e) {
			exceptionCleanUp("Arguments error: " + e.getMessage());
			return null;
		}
	}
	
	private static void exceptionCleanUp(String sText) {
		logArguments();		
		Debug.failQuick(sText);
	}
	
	private static void printArgsAndExit(String sText) {		
		printArgumentsHelp();
		Debug.failQuick(sText);
	}
	
	/**
	 * Defaults are assigned before the flags are read so that any flag can override them.
	 */
	private void parse() {
		cIp = 1;
		nCycles = 1;
		nGenieWait = 5;
		nWatchdog = 60;
		bTCPGenieBadgeConf = false;
		iMode = 1;
		msHttpWait = 1000L;
		try {
			parseTheArgs();
			validateTheArgs();
		} catch (IndexOutOfBoundsException e) {
			// Reached when a flag that needs a value is the last argument; for example, a trailing
			// "-cmd" makes sArgs[++i] read past the end of the array.
			exceptionCleanUp("Argument missing at end");
		} catch (Exception ee) {
			exceptionCleanUp(ee.getMessage());
		}
	}
	
	private static void printArgumentsHelp() {
		for (int i = 0 ; i < sArgsHelp.length ; i++)
			log(sArgsHelp[i]);
	}
	/**
	 * Printed when -? is given, when there are no arguments, or when -help names an unknown topic.
	 */
	final static String[] sArgsHelp = {
			"usage:",
			"java -jar ab.jar",
			"    [-?]                                       (Display these args)",
			"    [-help badge]                              (Display badge-phone commands)",
			"    [-help http]                               (Display http-comet commands)",
			"    [-badge | -phone | -http | -comet]         (AB Mode.  -badge default)",
			"    -cmd someName.cmd                          (Required cmd file)",
			"    -ipServer ipAddrSyvarioServer               (Required)",
			"    [-vcg ipAddr]                              (-phone: required)",
			"    -ip ipAddr                                 (ip addr for device.  optional for -http)",			
			"    [-dir homeDirectory]                       (Home directory for .wav, .cmd, .csv)",
			"    [-wavDir homeDirectoryForWavFiles]         (Home directory for just .wav files)",
			"    [-n {NumberDevices | 1}]                   (-badge: # badges at onced - usually default of 1)",
			"                                               (  Other modes: must be 1 - default)",
			"    [-log {normal | verbose | full},           (Level detail in logs to stdout)",
			"    [-log {3      | 4       | 5   },           (Old log level scheme)",
			"    [-out logOutputFile]                       (Optional: stdout logs also to file)",
			"    [-cycles numberCycles]",
			"    [-csv fileName]                            (-badge or -vcg: key results as .csv file)",
			"                                               (  Includes actual vs. expected)",
			"    [-apmac MacAddress 12-hex-ascii chars]     (Specify AP MAC - forces site)",			
			"    [-ipServer2  ipAddrFailOverSyvarioServer]   (-badge: Syvario Server if failover happens",			
			"    [-keepWavFiles]                            (All .wav files kept in temp directory)",						
			"    [-logout]                                  (-badge: only force logout when done)",
			"    [-ignoreUnexpected]                        (-badge: ignore incoming calls)",
			"    [-genieWait {nn | 5}]",
			"    [-watchdog {nn | 60}]",
			"    [-usetcp]                                  (-badge: use tcp instead of udp for audio to VS)",
			"    [-device] {g1,g2,g3}                       (-badge: Gen 1, 2, or 3 MAC Address - Gen 2 default)",
			"    [-mac macAddrDevice]                       (-badge optional:  if present must start with 0009ef)",
			"                                               (  -vcg or -comet required: must start with aaaa, bbbb,)",
			"                                               (  cccc, ddd, or eeee)",
			"                                               (-http ignored)",
			"    [-user userName]                           (-http required: user's login name (ex: jdoe)",
			"    [-password userPassword]                   (-http required: user's password   (ex: secret)",
			"    [-httpwait #millis]                        (-http optional: # millis wait between http requests)",
			"                                               (  Default is 1000 ms)",
			"    [-noauth]                                  (-http or -comet: Skip the Authentication - a debugging tool)",
			"    [-phoneLogDir DirName]                     (-phone or -comet: Logs from vomo and SIP User Agent)",
			"    [-rtp | -vrtp]                             (-rtp or -vrtp: Default is -vrtp, use -rtp for rtp format audio with VS 5.X)",
			};
		
	public Boolean getDisableAudioAdjust() {
		return bDisableAudioAdjust;
	}
	
	public int getMode() {
		return iMode;
	}
	
	public String getModeAsString() {
		if (iMode == 1)
			return "-badge";
		else if (iMode == 2)
			return "-phone";
		else if (iMode == 4)
			return "-http";
		else if (iMode == 8)
			return "-comet";
		// Returns null for any mode value other than the four mode bits.
		return null;
	}
	
	public String getAudioFormat(){
		return sAudioFormat;
	}
	

	public String getDirectory() {
		return sDirectory;
	}
	
	public String getWavDirectory() {
		return sWavDirectory;
	}
	
	public String getCsvResultsFile() {
		// The file name is resolved through FU.get together with the -dir directory.
		return FU.get(sCsvResultsFile, getDirectory());
	}
	
	public String getCommandFile() {
		return sCommandFile;
	}
	
	public String getOutputLogFile() {
		return FU.get(sOutputLogFile, getDirectory()); 
	}
	
	public int getNumberIPAddresses() {
		return cIp;
	}
	
	public int getNullPercent() {
		return iNullPercent;
	}
	
	public InetAddress getHomeIPAddress() {
		return inaBadge;
	}

	public InetAddress getServerIPAddress() {
		return inaServer;
	}
	
	public InetAddress getServerIPAddress2() {
		return inaServer2;
	}
	
	public InetAddress getVCGIPAddress() {
		return inaVCG;
	}
	
	public int getCycles() {
		return nCycles;
	}
	
	public int getGenieWaitSeconds() {
		return nGenieWait;
	}
	
	public int getWatchdogSeconds() {
		return nWatchdog;
	}
	
	public MACAddr getAPMacAddr() {
		return maAP;
	}
	 
	
	public boolean isLogOut() {
		return bLogOut;
	}
	
	public boolean isKeepWavFiles() {
		return bKeepWavFiles;
	}

	public boolean isIgnoreUnexpected() {
		return bIgnoreUnexpected;
	}
	
	public boolean isNoAuthentication() {
		return bNoAuth;
	}
	
	public boolean isTCPGenieEnabled() {
		return bTCPGenieBadgeConf;
	}
	
	public boolean isIgnoreSiteResult() {
		return bIgnoreSiteResult;
	}
		
	public String getDeviceType() {
		// Returns "g1" when -device was not given, and this value selects the MAC pattern that Ab
		// builds.
		if (sDeviceType == null)
			return "g1";
		else 
			return sDeviceType;
	}
	
		
	public String getUser() {
		return sUser;
	}

	public String getPassword() {
		return sPassword;
	}
	
	public String getPhoneLogDir() {
		return sPhoneLogDir;
	}
	
	public long getHttpWaitMillis() {
		return msHttpWait;
	}

	public String getBadgeMac() {
		return sBadgeMac;
	}
	
	public static void logArguments() {
		// Reads only static state, so it can be called before the instance has parsed anything.
		log("Args: " + Util.stringArrayToString(sArgs));		
		log("");
	}
	
	//
	//			+++++++++++++++++++ ARG PARSING +++++++++++++++++++++++++++++
	//
	
	private void parseTheArgs() throws Exception {
		// validate args

		if (sArgs.length == 0)
			printArgsAndExit("-?");
		
		// Later flags override earlier ones, so "-badge -http" ends up in http mode. Log-level
		// flags take effect immediately, while parsing is still going on.
		for (int i = 0 ; i < sArgs.length ; i++) {
			String sArg = sArgs[i];	
			if (sArg.equalsIgnoreCase("-?"))
				printArgsAndExit("-?");
			else if (sArg.equalsIgnoreCase("-help")) {		// -help badge, -help http
				// -help takes one topic word. After the help is printed, failQuick is called.
				String sHelpMode = sArgs[++i].toLowerCase();
				if (sHelpMode.equals("badge")) {
					CmdSpecMgr.printCmdHelp();
					Debug.failQuick("-help badge");
				} else if (sHelpMode.equals("http")) { 
					CmdHttp.printCmdHelp();
					Debug.failQuick("-help http");
				} else
					printArgsAndExit("-help " + sHelpMode);				
			} else if (sArg.equalsIgnoreCase("-ipServer"))
				inaServer = InetAddress.getByName(sArgs[++i]);
			else if (sArg.equalsIgnoreCase("-ipServer2"))
				inaServer2 = InetAddress.getByName(sArgs[++i]);
			else if (sArg.equalsIgnoreCase("-vcg"))
				inaVCG = InetAddress.getByName(sArgs[++i]);
			else if (sArg.equalsIgnoreCase("-ip"))
				inaBadge = InetAddress.getByName(sArgs[++i]);
			else if (sArg.equalsIgnoreCase("-logout") || sArg.equalsIgnoreCase("-loggedout"))
				bLogOut = true;  
			else if (sArg.equalsIgnoreCase("-noauth") || sArg.equalsIgnoreCase("-noauthentication"))
				bNoAuth = true;  
			else if (sArg.equalsIgnoreCase("-IgnoreUnexpected"))
				bIgnoreUnexpected = true;
			else if (sArg.equalsIgnoreCase("-badge"))
				iMode = 1;
			else if (sArg.equalsIgnoreCase("-phone"))
				iMode = 2;
			else if (sArg.equalsIgnoreCase("-http")) 
				iMode = 4;
			else if (sArg.equalsIgnoreCase("-comet"))
				iMode = 8;
			else if (sArg.equalsIgnoreCase("-keepWavFiles"))
				bKeepWavFiles = true;
			else if (sArg.equalsIgnoreCase("-n"))
				cIp = Integer.parseInt(sArgs[++i]);
			else if (sArg.equalsIgnoreCase("-null"))
				iNullPercent = Integer.parseInt(sArgs[++i]);
			else if (sArg.equalsIgnoreCase("-log")) {
				String sLogLevel = sArgs[++i].toLowerCase();
				int iLogLevel;
				// "general" and "normal" map to 3, "verbose" to 4 and "full" to 5. Any other text
				// is parsed as a number, so "x" raises NumberFormatException, which parse()
				// reports with its message.
				if (sLogLevel.equals("general") || sLogLevel.equals("normal"))
					iLogLevel = 3;
				else if (sLogLevel.equals("verbose"))
					iLogLevel = 4;
				else if (sLogLevel.equals("full"))
					iLogLevel = 5;
				else
					iLogLevel = Integer.parseInt(sLogLevel);		// old numeric log level scheme
				Log.setLogLevel(iLogLevel);
			} else if (sArg.equalsIgnoreCase("-verbose"))
				Log.setLogLevel(4);
			else if (sArg.equalsIgnoreCase("-out") || sArg.equalsIgnoreCase("-output"))
				sOutputLogFile = sArgs[++i];
			else if (sArg.equalsIgnoreCase("-dir"))
				sDirectory = sArgs[++i];
			else if (sArg.equalsIgnoreCase("-wavdir"))
				sWavDirectory = sArgs[++i];
			else if (sArg.equalsIgnoreCase("-phoneLogDir"))
				sPhoneLogDir = sArgs[++i];
			else if (sArg.equalsIgnoreCase("-cycles"))
				nCycles = Integer.parseInt(sArgs[++i]);
			else if (sArg.equalsIgnoreCase("-httpwait"))
				msHttpWait = Long.parseLong(sArgs[++i]);
			else if (sArg.equalsIgnoreCase("-geniewait"))
				nGenieWait = Integer.parseInt(sArgs[++i]);
			else if (sArg.equalsIgnoreCase("-watchdog"))
				nWatchdog = Integer.parseInt(sArgs[++i]);
			else if (sArg.equalsIgnoreCase("-csv"))
				sCsvResultsFile = sArgs[++i];
			else if (sArg.equalsIgnoreCase("-cmd") || sArg.equalsIgnoreCase("-cmds") || sArg.equalsIgnoreCase("-commands"))
				sCommandFile = sArgs[++i];
			else if (sArg.equalsIgnoreCase("-aaa"))
				bDisableAudioAdjust = true;
			else if (sArg.equalsIgnoreCase("-apmac")) {
				String sAPMac = sArgs[++i];
				maAP = MACAddr.fromHexString(sAPMac);
				// fromHexString returns null for input it cannot parse, and this is turned into an
				// argument error.
				if (maAP == null)
					ABException.raise("Value after -apmac must be 12 digits of hex-ascii");				
			} else if (sArg.equalsIgnoreCase("-usetcp"))
				bTCPGenieBadgeConf = true;
			else if (sArg.equalsIgnoreCase("-ignoreSiteResult"))
				bIgnoreSiteResult = true;
			else if (sArg.equalsIgnoreCase("-device"))
				sDeviceType = sArgs[++i];
			else if (sArg.equalsIgnoreCase("-mac"))
				sBadgeMac = sArgs[++i];	
			else if (sArg.equalsIgnoreCase("-user"))
				sUser = sArgs[++i];	
			else if (sArg.equalsIgnoreCase("-password"))
				sPassword = sArgs[++i];
			else if (sArg.equalsIgnoreCase("-rtp"))
				sAudioFormat = "rtp";
			else if(sArg.equalsIgnoreCase("-vrtp"))
				sAudioFormat = "vrtp";
			else
				ABException.raise("Unknown argument: " + sArg);
		}
	}
	
	private void missingDataAfterArg(String sArg) {
		ABException.raise("No value after argument " + sArg);
	}
	
	/**
	 * The required flags are checked first, then the directories get a terminator character, then
	 * the AP MAC gets its default, and finally the mode-dependent checks run.
	 */
	private void validateTheArgs() throws Exception {
		// validate what got parsed
		checkRequired();
		if (sDirectory != null) {				// force directory terminator char
			sDirectory = FU.forceDirectoryTerminatorChar(sDirectory);
		}
		if (sWavDirectory != null) {			
			sWavDirectory = FU.forceDirectoryTerminatorChar(sWavDirectory);
		}
		if (maAP==null)
			maAP = new MACAddr(1,2,3,4,5,6);
		checkParmPresent(sUser, "-user", 4);
		checkParmPresent(sPassword, "-password", 4);
		// The mask 2 + 8 = 10 covers phone and comet. In comet mode 10 & 8 is non-zero, so -vcg is
		// required; in badge mode 10 & 1 is 0, so a given -vcg is only logged as ignored.
		checkParmPresent(inaVCG, "-vcg", 2 + 8);
		checkLocalIP();
		checkMACAddress();
	}
	
	private void checkRequired() {
		if (sCommandFile == null)
			ABException.raise("-cmd not specified");
		if (inaServer == null)
			ABException.raise("-ipServer not specified");
		// phone & comet will validate -ip in checkLocalIP
	}
	
	
	/**
	 * iMode here is a mask of the modes that require the parameter, and it is compared with
	 * this.iMode. A missing parameter is an error only in a required mode, and a parameter given
	 * outside those modes is only logged; for example, -user in badge mode gives 4 & 1 = 0 and is
	 * logged as ignored.
	 */
	private void checkParmPresent(Object oArg, String sName, int iMode) {
		if (oArg == null) {
			if ((iMode & this.iMode) != 0)				// required is missing
				ABException.raise(sName + " required with " + getModeAsString());
		} else	{
			if ((iMode & this.iMode) == 0)				// present but ignored
				log(sName + " ignored with " + getModeAsString());
		}
	}
	
	/**
	 * Every mode except http needs a device address, so if -ip is absent the local host address is
	 * used.
	 */
	private void checkLocalIP() throws UnknownHostException {
		if (iMode != 4) {
			if (inaBadge == null) {
					inaBadge = InetAddress.getLocalHost();
					if (inaBadge != null)
						log("-ip not specified.  Will try " + inaBadge);				
			}			
			if (inaBadge == null) 
				ABException.raise("-phone and -comet requires -ip");
		}
	}
	
	private void checkMACAddress() {
		if (iMode == 4 && sBadgeMac != null)
			log("-http: -mac ignored");
		// In badge mode -mac is optional, but if given it must be exactly 12 characters and begin
		// with lowercase "0009ef", because this check does not change its case. Phone and comet
		// modes require it.
		if (iMode == 1) {
			if (sBadgeMac!=null && (!sBadgeMac.startsWith("0009ef") || sBadgeMac.length()!=12))
				ABException.raise("-badge: -mac must start with 0009ef and be 12 chars long");
		} else if (iMode == 2 || iMode == 8){
			checkGoodPhoneMAC(sBadgeMac);
		}
	}

	private void checkGoodPhoneMAC(String sMac) {
		boolean bGoodMAC = false;
		if (sMac!=null && sMac.length()==12) {
			// Lowercased first so that "AAAA00000001" passes; null input or a length other than 12
			// always fails.
			sMac = sMac.toLowerCase();
			if (sMac.startsWith("aaaa") ) bGoodMAC = true;			
			else if (sMac.startsWith("bbbb") ) bGoodMAC = true;
			else if (sMac.startsWith("cccc") ) bGoodMAC = true;
			else if (sMac.startsWith("dddd") ) bGoodMAC = true;
			else if (sMac.startsWith("eeee") ) bGoodMAC = true;
		} 
		if (!bGoodMAC)
			ABException.raise(getModeAsString() + ":" + " -mac required and must start with aaaa, bbbb, cccc, dddd, or eeee");
	}
	
	private static void logGeneral(String s) {
		Log.log(3, s);
	}
	
	//
	//
	//			STATIC
	//
	//
	
	private static void log(String s) {
		// Every message from this class is logged at level 3.
		Log.log(3, s);
	}
	
}
