/*
 * Starts a test run from the command line. It parses the arguments, opens the logs, prepares the
 * temp and stored file managers, and then starts the run mode that Arguments selected. Badge mode
 * starts nBadges Badge threads with consecutive IP and MAC addresses, phone and comet modes each
 * start a single Badge, and http mode hands control to HttpClient. The static badges array is
 * shared with the badge threads, which report through badgeStopped. When the number of stopped
 * badges reaches the array length, endAutoBadge closes the logs, deletes temp files unless they
 * are kept, and exits the process.
 */
package ab;

import java.net.InetAddress;
import java.util.Random;

import syvario.Version;

public class Ab implements Constants {
	private Arguments arguments;
	/**
	 * Filled by the start method for the chosen mode and indexed by channel number. badgeStopped
	 * compares its stop count against this length, so the array is created at full size before any
	 * badge is started.
	 */
	static Badge[] badges;
	/**
	 * Only changed inside the synchronized badgeStopped, so concurrent badge threads cannot lose
	 * an increment.
	 */
	private static int nBadgesStopped;
	private MACAddr			ma;
	private MACAddr			maAP;
	private int				nBadges;
	private String 			sBadgeMac;
	private InetAddress 	inaBadge;
	public static String jvmArch = System.getProperty("java.vm.name").indexOf("64")!=-1 ? "64" : "32";
	
	  public static void main(String[] sArgs) {
		try {
			Arguments arguments = Arguments.parse(sArgs);			
			new Ab(arguments);
		} catch (Exception e){            
            Debug.fail("Failure: " + e.getMessage());
        }
	}	
	
	/**
	 * The CSV log is closed first so its results are flushed, and the stop banner is written
	 * before the main log closes. Arguments.get() must already hold parsed arguments. System.exit
	 * also ends any badge threads still running.
	 */
	public static void endAutoBadge(int iRetCode) {
		CsvLog.close();			// flush the files		
		Log.log(3, "================ AB STOP  ========================");
		Log.close();
		
		if (! Arguments.get().isKeepWavFiles())
			TempFileMgr.get().killTempFiles();
		
		System.exit(iRetCode);
	}
		 
	/**
	 * The run ends when the last of its badges has stopped.
	 */
	static synchronized void badgeStopped() {
		// The count is incremented before the comparison, so with 3 badges the third call sees 3
		// == 3 and exits with code 0.
		if (++nBadgesStopped == badges.length)
			endAutoBadge(0);
	}

	/**
	 * iChannel is the same index i that startBadges passes to BadgeConfig. Values outside
	 * 0..badges.length-1 throw ArrayIndexOutOfBoundsException.
	 */
	static public Badge getBadge(int iChannel) {
		return badges[iChannel];
	}
		
	static public Badge getBadge() {
		return getBadge(0);
	}
				
	//
	//
	//					+++++++++++++++++++++   INSTANCE  INSTANCE   ++++++++++++++++++++
	//
	//
	public Ab(Arguments arguments) throws Exception {
		try {
			this.arguments = arguments;
						
			// Opened before anything else so that every later step, including failures, can be
			// logged.
			openLogs();			// open log first thing
			
			Log.log(4, "java.vm.name " + System.getProperty("java.vm.name"));
			Log.log(4, "java.runtime.version " + System.getProperty("java.runtime.version"));	
			
			if (System.getProperty("java.vm.name").indexOf("64")!=-1) {
		    	jvmArch = "64";  // jvm arch has to match dll arch
			} else {
				jvmArch = "32";
			}
			
    		printRecentChangeHistory();
						
			TempFileMgr.get().init();
			StoredWavFileMgr.get().init();
			StoredDllFileMgr.get().init();
						
			nBadges = arguments.getNumberIPAddresses();
			sBadgeMac = arguments.getBadgeMac();
			inaBadge = arguments.getHomeIPAddress();
			maAP = arguments.getAPMacAddr();
			
			// The values 1, 2, 4 and 8 are the mode bits set by Arguments.
			if (arguments.getMode() == 1)
				startBadges();
			else if (arguments.getMode() == 2) 
				startPhone();
			else if (arguments.getMode() == 4)
				startHttp();
			else if (arguments.getMode() == 8)
				startComet();

		} catch (Exception e) {
			// The constructor reports the failure through Debug.fail instead of rethrowing it to
			// main.
			e.printStackTrace();
			Debug.fail(e);
		}
	}
		
	private void startBadges() throws Exception {
		// The command file is parsed once, and each badge is handed cfb.copy() rather than the
		// parsed instance itself.
		CmdFileBadge cfb = new CmdFileBadge();
		cfb.parse();
		
		BadgeAudioServer.construct(arguments.getHomeIPAddress().getHostAddress(), arguments.getAudioFormat());
		
		// start badges
		badges = new Badge[nBadges];
		for (int i = 0 ; i < nBadges ; i++) {			
			// The delay is drawn fresh for each badge and lies from 0 up to just under 5000 ms;
			// for example, nextDouble() of 0.4 gives 2000 ms, so starting n badges can take up to
			// about 5n seconds.
			Thread.sleep((long)(new Random().nextDouble() * 5000.0));	// start w/ random sleep to decorrellate
			
			InetAddress inaThisBadge = buildIpAddr(inaBadge, i);
			// With -mac, badge i gets that MAC incremented by i; otherwise its MAC is derived from
			// its own IP.
			if (sBadgeMac != null)
				ma = MACAddr.fromHexString(sBadgeMac).increment(i);
			else 
				ma = constructMACAddr(inaThisBadge);
			Log.log(3, "Starting badge with MAC " + ma.toHexString() + " and IP '" + inaThisBadge.getHostAddress() + "'.");
			badges[i] = new Badge(new BadgeConfig(ma, inaThisBadge, maAP, i), arguments, cfb.copy());
			badges[i].start();													// kick off the thread
		}					
	}	
	
	private void startPhone() throws Exception {		
		CmdFileBadge cfb = new CmdFileBadge();
		cfb.parse();
	
		badges = new Badge[1];
		// Uses -mac as given, which Arguments has already required to be 12 characters with an
		// accepted prefix for this mode.
		badges[0] = new Badge(new BadgeConfig(MACAddr.fromHexString(sBadgeMac), inaBadge, maAP, 0), arguments, cfb); 
		badges[0].start();
		
	}
	
	public void startHttp() throws Exception {
		new HttpClient().go(arguments, new CmdFileHttp());	
	}
						
	private void startComet() throws Exception {
		// A CmdFileIdle is used here in place of the plain CmdFileBadge that the badge and phone
		// modes parse.
		CmdFileBadge cfb = new CmdFileIdle();
		cfb.parse();
	
		badges = new Badge[1];
		badges[0] = new Badge(new BadgeConfig(MACAddr.fromHexString(sBadgeMac), inaBadge, maAP, 0), arguments, cfb); 
		badges[0].start();
	}
	
	private MACAddr constructMACAddr(InetAddress ina) {
		byte[] byIna = ina.getAddress(); 
		
		if (arguments.getDeviceType().equals("g1")) 
			return new MACAddr(0, 9, 0xef, 0, byIna[2], byIna[3]);	
		else
			return new MACAddr(0, 9, 0xef, 0x10, byIna[2], byIna[3]);
	}	
	
	InetAddress buildIpAddr(InetAddress ina, int i) throws Exception {
		return NetworkMan.incInetAddr(ina, i);		
	}
		
	/**
	 * The arguments are logged after the start banner, and the CSV log is opened last.
	 */
	private void openLogs() {
		Log.open(arguments);
		Log.log(3, "================ AB START ========================");	
		arguments.logArguments();
		CsvLog.open(arguments);	
	}
	
	private static void printRecentChangeHistory() {
		for (int i = 0 ; i < sRecentChangeHistory.length ; i++)
			Log.log(3, sRecentChangeHistory[i]);
	}
	
    private final static String [] sRecentChangeHistory = {
    	"AB4 -- Automated Badge Version 4 (Build " + Version.iMinor + ")",
    	"Apr 21 2013  added -phoneLogDir for vomo-SIP logs.",
    	"Mar 29 2013  abUserAgent.dll nowe loads ok.",
    	"Jan 21 2013  DLL crash fixed.  Log files (non-AB) re-directed.  Speaker can be turned off.",
    };		
}
