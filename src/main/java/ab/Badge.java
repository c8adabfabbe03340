package ab;

import java.net.InetAddress;
import java.util.Hashtable;

import syvario.SyvarioMessageHandler;
import syvario.common.SyvarioProfile;

//
//	AutoBadge badge.  This class plays the role of a Badge.
//
public class Badge extends Thread implements Constants {

	private static final int iAudioTCPTransmitPortStart = 5100;
	private static final int iAudioTCPTransmitPortEnd   = 5199;
	private static Badge instance;

	private static final String[] sStateNames = 
	{ null, null, "First Ping", "Standby", "Active", null };
	
	Q				queue;
	TimerQ			timerQueue;
	SignalMan		signalMan;
	AudioReader		audioReader;
	ClusterMan		clusterMan;
	CallManager     callManager;
	int				iSerialNo;
	
	BadgeConfig		badgeConfig;
	Arguments		args;
	CmdFileBadge	cmdFileBadge;
	String			sUserName;
	String          sFullName;
	int				iOptions;
	boolean			bDND;
	byte[]			byMessageStatus;
	int				nWatchdogSeconds;

    int				iState;
	int				iPingSerialNo;
	int				nFirstPings;
	int				nCycles;
	String			sHint;
	
	RecResult		recResult;

	WatchdogTimerExpired  watchdogTimer;
	UntilCmdTimerExpired  untilCmdTimer;
	PingTimerExpired      pingTimer;
	CmdBadge	          cmd;
	
	AudioSettings audioSettings;
	boolean		   bTCPAudio;
	boolean		   bTCPGenieServerSupport;
	InetAddress   TCPGenieServerIPAddr;
	boolean		   bTCPConnEstablished;
	boolean		   bNBestHintReceived;
	boolean		   bStartAudioNotInCall;
	
	boolean		   bForceEndCall;
	boolean		   bWaitingNextCmd;
	boolean		   bPlayingWavFile;
	boolean		   bForceLogOutAtStart;
	boolean		   bDeclineYesnoHint;
	boolean	       bPhoneCometCmdsStarted;
	
	boolean		   bIdle;
	boolean		   bRxFirstLoginEvent;
	int            iMode;
	
	SyvarioMessageHandler syvarioMessageHandler;
	
	//
	//	Canned message status reported by getMessageStatus();
	//	every entry is 5.
	//
	private final byte[] byCannedMessageStatusArray =
		{ 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
	
	//
	//	Constructor.
	//
	public Badge( BadgeConfig badgeConfig, Arguments args,
				  CmdFileBadge cmdFileBadge) {
		super("Badge " + badgeConfig.getInetAddr().getHostAddress());
		instance = this;
		
		try {
			this.badgeConfig = badgeConfig;
			this.args = args;
			this.cmdFileBadge = cmdFileBadge;
			this.iMode = args.getMode();
			bTCPAudio = false;
			bTCPGenieServerSupport = false;
			bTCPConnEstablished = false;
			sHint = "";
			byMessageStatus = new byte[20];
			
			queue = new Q("Q");
			timerQueue = new TimerQ(queue);
			// Mode 1 is the only mode with signal and cluster managers. Methods that use signalMan
			// or clusterMan assume mode 1.
			if (iMode == 1) {
				signalMan = new SignalMan(this);
				clusterMan     = new ClusterMan( this);
				audioReader = new AudioReader(this);
				audioReader.start();
			}
			nWatchdogSeconds = args.getWatchdogSeconds();
			queue.start();
			if (timerQueue != null) 
				timerQueue.start();
			if (clusterMan != null)
				clusterMan.start();
			CsvLog.logStart(this);
			resetBadge();	
			
			if (iMode == 1) {
				// The first ping is posted on the queue, and it re-arms itself every 30 seconds.
				pingTimerExpired();
			}
			else if (iMode == 2 || iMode == 8) {
				logVerbose("Starting Call Manager");
				callManager = new CallManager(new CallManager.ABListener());
			}
			else 
				Debug.failQuick("Badge ctor unknown iMode "+iMode);
		}
		catch (Exception e) {
			Debug.fail(e);
		}
	}

	//
	// Handle an event pushed down from the server.
	//
	public void serverPushRx(Hashtable hEvent) {
		// A missing "eventid" makes sId null and this call throws.
		String sId = (String)hEvent.get("eventid");
	
		if (sId.equals("10"))
			serverPushLogin((Hashtable)hEvent.get("loginuser"));
		else if (sId.equals("17"))
			serverPushPreTimeout();
	}
	
	//
	// A login has arrived. But we only process it once!
	//
	private void serverPushLogin(Hashtable hValues) {
		log("-comet: serverPushLogin");
		// Only the first login push is acted on. Later ones are logged and dropped, so the profile
		// and HTTP client are started at most once.
		if (!bRxFirstLoginEvent) {
			bRxFirstLoginEvent = true;
			SyvarioProfile.getInstance().changeState(
								(String)hValues.get("username"), 
								(String)hValues.get("login"),
								(String)hValues.get("password"), 
								"",
								"",
								"",
								true);
			new HttpClient().go(args, new CmdFileHttp());
		}
	}

	//
	// Pre-timeout event from the server.  Only logged.
	//
	private void serverPushPreTimeout() {
		log("-comet: serverPushPreTimeout");
	}
			
	//
	//	Change state.  The first time standby is entered
	//	command processing is started.  A call's end writes
	//	its recognition result, as EndCall does for a badge.
	//
	public void handleSetState( int iState ) {
		// Repeated calls with the same state are ignored. Command processing starts only on the
		// first entry to standby, one second later.
		if (this.iState == iState) return;
		if (this.iState == 4)
			finishRecResult();
		this.iState = iState;
		if (!bPhoneCometCmdsStarted && iState == 3) {
			bPhoneCometCmdsStarted = true;
			postSeconds(1, new StartCmds());
		}
	}
	
	//
	//	Get a reference to the one and only Badge.
	//
	public static Badge get() {
		return instance;
	}
	
	//
	//	Get the SignalMan.
	//
	public SignalMan getSignalMan() {
		return signalMan;
	}
	
	//
	//	Get the queue.
	//
	public Q getQ() {
		return queue;
	}
	
	//
	//	Post a Q event.
	//
	public void post( Q.Event ev ) {
		queue.post( ev );
	}
	
	//
	//	Post a timer event to be dispatched cMillis milliseconds
    //  in the future.
    //
	public void postMillis( long cMillis, Q.Event ev ) {
		// Zero delay bypasses the timer queue and posts directly.
		if (cMillis == 0)
			post( ev );
		else
			timerQueue.addTimer( cMillis, ev );
	}
	
	//
	//	Post a timer event to be dispatched nSecs seconds
    //  in the future.
    //
	public void postSeconds( int nSecs, Q.Event ev ) {
		// Multiplied as long so large second counts do not overflow int.
		postMillis( nSecs * 1000L, ev );
	}
	
	public void run() {
	}

	//
	//	Post the first event to start first command.
	//
	private void startCmds() {
		log("Starting Command Processing");
		if (iMode == 2 || iMode == 8) {
			if (sUserName == null)
				Debug.failQuick("In -phone or -comet mode the user is not logged in");
			startNextCmd();
		}
		else if (iMode == 1) {
			//
			//  If we're a logged in badge and the arguments tell
			//  us to log out, then do that before starting any commands.
			//  Otherwise start the command sequence with
			//  the first command in the command file.
			//
			if (sUserName != null && args.isLogOut()) {
				bForceLogOutAtStart = true;
				logGeneral("Logging the badge out.");
				startCmd( CmdBadge.build("call wait 2", -2, ""));
			}		
			else
				startNextCmd();
		}
	}

	//
	//	Start the next command in the command file.  If no more commands
	//	then end this badge thread.
	//
	private void startNextCmd() {
		CmdBadge cmd;
		
		// A forced logout at start is a two-step sequence: "call wait 2", then "play logout wait
		// 4". After that the command file is read.
		if (bForceLogOutAtStart) {
			bForceLogOutAtStart = false;
			cmd = CmdBadge.build("play logout wait 4", -1, "");
		}
		else
			cmd = cmdFileBadge.getNext();
		// -cycles: the list starts over after its end
		if (cmd == null && ++nCycles < args.getCycles())
			cmd = cmdFileBadge.getNext();
		
		if (cmd != null)
			startCmd( cmd );
		else if (bIdle) {
			if (iMode == 1 || iMode == 2) {
				log(args.getModeAsString() +": IDLE entered (peaceful sleep ...)");
			}
			else if (iMode == 8) {
				SyvarioProfile.init(args.getServerIPAddress().getHostAddress());
				syvarioMessageHandler = new SyvarioMessageHandler();
				syvarioMessageHandler.start();
			}
		}
		else {
			finishRecResult();
			CsvLog.logStop(this);
			Ab.badgeStopped();
		}
	}
	
	//
	//	Schedule the next command after the current command's wait time.
	//
	private void waitNextCmd() {
		logVerbose("** waitNextCmd "+getCmdType());
		// GENIE waits the global Genie wait from the arguments rather than the command's own wait.
		if (getCmdType() == 5) {
			waitNextCmd( args.getGenieWaitSeconds());
		}
		else
		if (cmd != null)
			waitNextCmd( cmd.getWaitSeconds());
		else
			logGeneral("waitNextCmd - cmd is null!");
	}
	
	//
	//  Force next command to start in given number of seconds.
	//
	private void waitNextCmd( int nSecs ) {
		// bWaitingNextCmd marks the gap between commands; StartAudio and EndCall handlers use it
		// to tell late signals from ones for the current command.
		bWaitingNextCmd = true;
		removeWatchdogTimer();
		logGeneral("Wait "+nSecs+" seconds for next command.");
		postSeconds( nSecs, new StartNextCmd());
	}
	
	//
	//	Check for IF statement to skip command.
	//
	private boolean skipCmd( CmdBadge cmd ) {
		// IF clauses compare against states 4 ("Active") and 3 ("Standby"). An empty IF state
		// never skips.
		if (cmd.getIfState().equals("Active") && getBadgeState() != 4) {
			return true;
		}
		if (cmd.getIfState().equals("Standby") && getBadgeState() != 3) {
			return true;
		}
		return false;
	}
	
	//
	//	Start the given command.
	//
	private void startCmd( CmdBadge cmd ) {
		removeWatchdogTimer();
		this.cmd = cmd;
		bForceEndCall = false;
		bWaitingNextCmd = false;
		logGeneral( cmd.toString());
		
		// A skipped command starts the next one at once and recursively, with no wait. A long run
		// of skipped lines deepens the stack.
		if (skipCmd( cmd )) {
			logGeneral("CmdBadge skipped due to IF clause.");
			startNextCmd();
			return;
		}
		
		// UNTIL commands run without the watchdog
		if (getCmdType() != 4)
			startWatchdogTimer();
			
		switch (getCmdType()) {
			
		case 1:
			cmdCall();
			break;
		
		case 8:
			cmdCallCall();
			break;		
			
		case 2:
			cmdDND();
			break;
			
		case 3:
			cmdStart();
			break;
			
		case 5:
			cmdGenie();
			break;
			
		case 0:
			cmdPlay();
			break;
			
		case 4:
			cmdUntil();
			break;
			
		case 7:
			cmdAP();
			break;
			
		case 9:
			cmdCallHold();
			break;
			
		case 10:
			cmdIdle();
			break;
			
		default:
			Debug.fail();
			break;
		}
	}
	
	//
	//	Play the command's .wav files.
	//
	private void cmdPlay() {
		finishRecResult();
		startPlayWavFile();
	}
	
	//
	//	Press the CALL button and wait for the next command.
	//
	private void cmdCall() {
		sendButtonCall( "CALL Command" );
		waitNextCmd();
	}

	//
	// Press the "CALL" button twice in quick succession.
	//
	private void cmdCallCall() {
		sendButtonCallCall( "CALLCALL Command", 0 );
		waitNextCmd();
	}

	//
	//	Toggle DND state unless in a call.  In standby a badge
	//	sends a ping, otherwise the DND button is pressed.
	//
	private void cmdDND() {
		// DND does not toggle during an active call; the button is still pressed.
		if (iState != 4)
			bDND = !bDND;
		if (iState == 3 && iMode == 1) {
			pingTimerExpired();		
		}
		else {
			sendButtonDND( "DND Command");
		}
		waitNextCmd();
	}

	//
	//	START command: if in a call force the call to end,
	//	otherwise summon the Genie.
	//
	private void cmdStart() {
		logVerbose("cmdStart badge state "+getBadgeStateAsText());
		if (getBadgeState() == 4) {
			bForceEndCall = true;
			sendButtonCall( "START Command forcing EndCall Signal");
		}
		else {
			sendButtonCall( "START Command Summoning the Genie");
			waitNextCmd();	
		}
	}

	private void cmdGenie() {
		if (getBadgeState() == 4) {
			bForceEndCall = true;
			sendButtonDND( "GENIE Command forcing EndCall Signal");
		} else
			getTheGenie();
	}

	//
	//	Start or restart Until timeout timer.
	//
	private void cmdUntil() {
		// A wait of 0 means UNTIL has no timeout and ends only on a matching prompt or signal.
		if (cmd.getWaitSeconds() != 0) {
			untilCmdTimer = new UntilCmdTimerExpired();
			postSeconds( cmd.getWaitSeconds(), untilCmdTimer );
		}
	}
	
	//
	//	Switch to the command's access point; a badge pings the server.
	//
	private void cmdAP() {
		badgeConfig.setMACAddrAP( cmd.getAPMACAddr() );
		if (iMode == 1)
			pingTimerExpired();
		waitNextCmd();
	}

	//
	//	Press the "CALL" button and hold it.
	//
	private void cmdCallHold() {
		sendButtonCallHold( "CALLHOLD Command", 0 );
	}
	
	//
	//	Enter idle state and do nothing for a little while.
	//
	private void cmdIdle() {
		bIdle = true;
		waitNextCmd( 2 );
	}
	//
	// Summon the Genie.
	//
	private void getTheGenie() {
		sendButtonCall( "GENIE Command Summoning the Genie");
	}
	
	//
	//	Start the watchdog timer.  If the command does not complete
	//	in time then terminate the command and move to the next command.
	//
	void startWatchdogTimer() {
		// Callers must remove any earlier watchdog first; a second start without removal fails
		// this assertion.
		Debug.assertx( watchdogTimer == null );
		watchdogTimer = new WatchdogTimerExpired();
		postSeconds( nWatchdogSeconds, watchdogTimer );
	}
	
	void removeWatchdogTimer() {
		if (watchdogTimer != null) {
			timerQueue.removeTimer( watchdogTimer );
			watchdogTimer = null;
		}
	}
	
	//
	//	The command watchdog timer expired.  Press the DND button then 
	//	move to the next command.
	//
	private void watchdogTimerExpired() {
		// Cleared before anything else because the timer has already fired and must not be removed
		// from the timer queue again.
		watchdogTimer = null;
		// In idle mode an expiry is ignored and no next command is scheduled, so the badge stays
		// where it is.
		if (!bIdle) {
			logErrorToCsv("Watchdog timer for cmd at "+cmd.getFileAndLine()+" expired after "+
						  nWatchdogSeconds + " seconds.");
			sendButtonDND( "Watchdog timer expired.");
			waitNextCmd();
		}
	}
		
	//
	//	Start the 30 second ping timer.
	//
	void startPingTimer() {
		pingTimer = new PingTimerExpired();
		postSeconds( 30, pingTimer );
	}
	
	void removePingTimer() {
		if (pingTimer != null) {
			timerQueue.removeTimer( pingTimer );
			pingTimer = null;
		}
	}

	private void pingTimerExpired() {
		post( new PingTimerExpired());
	}
	
	//
	//	Wait period for current until command expired.
	//
	private void untilCmdTimerExpired() {
		untilCmdTimer = null;
		waitNextCmd( 0 );
	}
	
	//
	//	Link to server has failed.  Switch to the next
	//  server in the list, reset the badge and restart
	//  the ping timer.
	//
	public void handleLinkFailed(String sMessage) {
		sMessage = "link Failed - "+sMessage;
		logErrorToCsv(sMessage);
		clusterMan.setNextServerIPAddr(); 	
		resetBadge();

		if (cmd != null) logVerbose("Current command is: "+cmd.toString());
		startPingTimer();
	}
	
	//
	//	Ack has arrived from server.
	//
	public void handleAckSignal(BadgeSignal s) {
		
		switch (getBadgeState()) {
		case 2:
			HandleAckFirstPingSignal();
			break;
		default:
			break;
		}
	}
	
	//
	//	Ack has arrived from server for first ping.
	//
	private void HandleAckFirstPingSignal() {
		// Command processing is scheduled only on the first acknowledged first ping. Later
		// reconnects return to standby without restarting the command file.
		setState( 3 );
		nFirstPings++;
		if (nFirstPings == 1)
			postSeconds( 2, new StartCmds() );
	}
	
	//
	//	Access point name signal.  Not used.
	//
	public void handleAPNameSignal(String sAPName) {
	}

	//
	// Play a prompt.  A "new_party.wav" prompt means another Badge
	// is calling us, so the next YesNo hint is answered with no.
	//
	public void handlePlayPromptSignal(String sPrompt) {
		if (sPrompt.equals("new_party.wav") && ! args.isIgnoreUnexpected()) {
			logGeneral("Call received from another Badge!");
			bDeclineYesnoHint = true;
		}
	}
	
	//
	//	Badge login/logout state changed.
	//
	public void handleNameSignal( String sUserName, String sFullName ) {
		this.sUserName = sUserName;
		this.sFullName = sFullName;
	}
	
	//
	//	Message status array.
	//
	public void handleMessageStatusSignal( byte[] byMessageStatus )	{
		this.byMessageStatus = byMessageStatus;
	}
	
	//
	//	Text message signal.
	//
	public void handleMessageSignal(int iSeqNo, int iSlot, String sHeader, String sBody, int iStatus) {

		CsvLog.logCsvNotificationLine(this,"Text Message -- "+sHeader+": "+sBody.replace('\n','!'));
	}
	//
	//	Voice messages signal.  Not used.
	//
	public void handleVMessagesSignal(int cUndelivered, boolean bAlert) {
	}
	
	//
	//	Badge is being forced to log out.
	//
	public void handleLogOutSignal() {
		sUserName   = null;
		sFullName = null;
	}

	//
	//	Badge options changed.
	//
	public void handleOptionsSignal( int iOptions ) {
		this.iOptions = iOptions;
	}

	//
	// We get the hold signal when s phone is placed on hold.
	//
	public void handleHoldSignal() {
	}
	//
	//	Not implemented.
	//
	public void handleDisplayName(String sName)	{
	}
	
	//
	//	Caller ID signal received.
	//
	public void handleCallerNameSignal( String sCallerName ) {
	}
	
	//
	//	Hint signal received.
	//
	public void handleHintSignal( String sHint ) {
		
		this.sHint = sHint;
		if (getBadgeState() != 4) 
			return;
		
		if (isHandleNotificationHint())
			return;

		int iCmdType = getCmdType();		
		switch (iCmdType) {
			case 0:
			case 5:
				handleHintVoiceCmd();
				break;
		
			case 4:	
				handleHintUntilCmd();
				break;
		}
	}

	//
	//	Hint text handling for notification messages.
	//
	private boolean isHandleNotificationHint() {
		
		if (sHint.equals("Prompt: you_had_a_message_from")) {
			CsvLog.logCsvNotificationLine(this, "you_had_a_message_from");
			return true;
		}
		
		if (sHint.equals("Prompt: you_had_a_call_from")) {
			CsvLog.logCsvNotificationLine(this, "you_had_a_call_from");
			return true;
		}
		
		return false;
	}
	
	

	
	//
	//	If a voice command is being processed by the command line
	//  PLAY or GENIE command then feed the recognizer response
	//  RecResult attribute to the RecResult object.  and handle
	//  hint prompt, if any.
	//
	private void handleHintVoiceCmd() {
		if (recResult != null) {
			recResult.analyzeHint( sHint );
		}
		
		if (sHint.equals("Prompt: forward_when")) {
			// Forward dialogs are not supported; cancel them
			sendButtonDND( "Forward command cancelled -- Dialog too complex.");
		}
		else if (sHint.equals("Prompt: record_message_at_beep")) {
			if (getCmdType() == 5) {
				sendButtonDND( "GENIE Command can not record a messages.  Command cancelled.");
			}
		}
		
		else if (sHint.equals("REJECTED")) {
			sendButtonDND( "REJECTED.  Cancel command.");
		}
		
		else if (sHint.equals("NO_SPEECH_TIMEOUT")) {
			sendButtonDND( "NO_SPEECH_TIMEOUT.  Cancel command.");
		}
		
		else if (sHint.startsWith("Prompt") ||
				 sHint.indexOf("RecResult") != -1) {
			// Do nothing for prompts
		}
		
		else if (sHint.indexOf(';') != -1) {
			logGeneral("N Best Hint Received.  Will Answer YES to First RecResult");
			bNBestHintReceived = true;
		}
		
		else if (sHint.equals("YesOrNo")) {
			// An unexpected incoming call takes priority, then N-best, then the command's REPLY.
			// Each flag is cleared once used.
			if (bDeclineYesnoHint) {
				bDeclineYesnoHint = false;
				sendButtonDND( "Answer no to UNEXPECTED YesNo hint (REPLY NO)");
			}
			else if (bNBestHintReceived) {
				sendButtonCall( "Anwser yes to first name in NBest Processing");
				bNBestHintReceived = false;
			}
			else if (cmd.getReply() == 1) {
				sendButtonCall( "Answer yes to YesNo hint (REPLY YES)");
			}
			else {
				sendButtonDND( "Answer no to YesNo hint (REPLY NO)");
			}
		}
	}
	
	//
	//	If A Prompt hint matches a specified UNTIL PROMPT
	//  then treat this as the UNTIL is raised and move to
	//  the next command.
	//
	private void handleHintUntilCmd() {
		if (sHint.startsWith("Prompt: ") && getCmdType() == 4 ) {
			// The 8 characters removed are the "Prompt: " prefix.
			checkUntilCmdCompleted( sHint.substring(8) );
		}
	}
	
	//
	//	EndCall signal arrived.  Start next call.
	//
	public void handleEndCallSignal() {
		setState( 3 );
		
		// A GENIE command that is already waiting for its next command and did not force this end
		// call is receiving a duplicate EndCall, so it is logged and ignored. The state is still
		// set to standby first.
		if (!bForceEndCall && bWaitingNextCmd && getCmdType() == 5) {
			logErrorToCsv( "Extra EndCall signal received!" );
			return;
		}
		
		endPromptPlay();
		closeTCPConnection();
		finishRecResult();
		
		// A forced end call comes from START or GENIE pressed during an active call. For GENIE the
		// Genie is summoned again once the call has ended; START moves on to the next command.
		if (bForceEndCall) {
			bForceEndCall = false;
			if (getCmdType() == 5) {
				getTheGenie();
			}			
			else
				waitNextCmd();
		}
		else if (getCmdType() == 5  && !bWaitingNextCmd)
			waitNextCmd();
		else if (getCmdType() == 0 && !bWaitingNextCmd) {
			logErrorToCsv("EndCall received playing .wav files during PLAY CmdBadge.  Moving to next command" );
			waitNextCmd();
		}
		else if (getCmdType() == 9 && !bWaitingNextCmd) {
			waitNextCmd();
		}
	}
	
	//
	//	Server names signal arrived.
	//
	public void handleServerNamesSignal(String sServerNames, String sMaster, boolean bRedirect) {
		if (bRedirect) {
			logGeneral("Redirection request in ServerNamesSignal");
			handleLinkFailed("Redirection request in ServerNamesSignal"); 
		}
	}

	public void handleStartAudioSignal(AudioSettings audioSettings) {
		if (audioSettings.iBroadcastMode == AudioSettings.mUnicast)
			handleStartAudioUnicast( audioSettings );
		else
			handleStartAudioMulticast( audioSettings );
	}
	
	//
	//	StartAudio bcast.
	//
	private void handleStartAudioMulticast(AudioSettings audioSettings) {
		this.audioSettings = audioSettings;
		if (bWaitingNextCmd && getCmdType() != 8 && getCmdType() != 9) {
			logGeneral("Unexpected StartAudio Signal for Broadcast waiting for next cmd.");
			return;
		}

		if (audioSettings.iBroadcastMode == AudioSettings.mMulticastTX) {
			setState( 4 );
			if (getCmdType() == 9)
				postMillis(300, new StartPlayWavFile());
		}
	}

	//
	//	StartAudio ucast.
	//
	private void handleStartAudioUnicast( AudioSettings audioSettings ) {
		closeTCPConnection();
		bTCPAudio = false;
		// A unicast StartAudio with no peers leaves the state unchanged, after any TCP link has
		// been closed and bTCPAudio cleared.
		if (audioSettings.cOthers == 0)
			return;
		this.audioSettings = audioSettings;

		// For CALLHOLD, playback is started by the multicast path, so a unicast start only stores
		// the settings.
		if (getCmdType() == 9) {
			return;
		}

		if (bWaitingNextCmd && getCmdType() != 1) {
			if (getCmdType() == 8)
				return;
			else {
				logGeneral("Unexpected StartAudio waiting for next cmd.");
				return;
			}
		}
		
		// Already active: keep the new peer settings for the next command and do not touch the TCP
		// link or state again.
		if (getBadgeState() == 4) {
			logGeneral("StartAudio Signal received in Active mode.  IP:Port saved for next command.");
			return;
		}
		
		// TCP audio is attempted only with exactly one peer whose port lies in 5100..5199;
		// otherwise audio stays on UDP.
		if ( args.isTCPGenieEnabled()		&& 
		     audioSettings.cOthers == 1		&&
			 audioSettings.iPortOthers[0] >= iAudioTCPTransmitPortStart &&
			 audioSettings.iPortOthers[0] <= iAudioTCPTransmitPortEnd) {
			// The TCP attempt runs when the previous server supported TCP or when the peer address
			// differs from the one last tried. The comparison is by object reference, not by
			// address value.
			if (bTCPGenieServerSupport ||  audioSettings.ipOthers[0] != TCPGenieServerIPAddr) {
				TCPGenieServerIPAddr = audioSettings.ipOthers[0];
				String sDestIP = audioSettings.ipOthers[0].getHostAddress();
				bTCPGenieServerSupport = false;
				// The TCP connection always targets the first port of the range, whatever port the
				// server reported. If silence play cannot start, the connection is closed again so
				// that later teardown does not end silence on a dead link.
				if (BadgeAudioServer.get().establishTCPConnection(
							badgeConfig.getAudioChannel(),
							sDestIP,
							iAudioTCPTransmitPortStart))
				{
					bTCPConnEstablished = true;
					if (BadgeAudioServer.get().startTCPSilencePlay(
											badgeConfig.getAudioChannel())) {
						bTCPAudio = true;
						bTCPGenieServerSupport = true;
					} else {
						logGeneral("Potential (unavoidable) deviation from badge behavior "+
									"- Could not start TCP silence audio - closing TCP connection "+
									"and failing over to UDP");
						BadgeAudioServer.get().closeTCPConnection(badgeConfig.getAudioChannel());
						bTCPConnEstablished = false;
					}
				} else
					logGeneral("Could not establish TCP connection to '"+sDestIP+
						"' port '"+iAudioTCPTransmitPortStart+"' - failing over to UDP");
			} else
				logGeneral("TCP connection not known to be possible with current server. "+
						"Using UDP");
		}

		// For GENIE, playback waits the command's wait seconds after audio starts so the server
		// prompt can finish first.
		setState( 4 );
		if (getCmdType() == 5)
			postSeconds(cmd.getWaitSeconds(), new StartPlayWavFile());				
	}
	
	public void closeTCPConnection() {
		if (bTCPConnEstablished) {
			BadgeAudioServer.get().endTCPSilencePlay(badgeConfig.getAudioChannel());
			BadgeAudioServer.get().closeTCPConnection(badgeConfig.getAudioChannel());
			bTCPConnEstablished = false;
		}
	}
	
	private void checkUntilCmdCompleted(String sHintPrompt) {
		// Spaces in the hint prompt become underscores to match UNTIL prompt names in the command
		// file, e.g. "record message" matches "record_message".
		sHintPrompt = sHintPrompt.replace(' ', '_');
		if (sHintPrompt.equals(cmd.getUntilPrompt()))
			untilCmdCompleted("PROMPT "+sHintPrompt);
	}
	
	public boolean checkUntilSignalMatch(String sSignalName) {
		if( getCmdType() == 4 &&
			cmd.getUntilSignal() != null && 
			sSignalName.equalsIgnoreCase(cmd.getUntilSignal()))
		{
			untilCmdCompleted("SIGNAL "+sSignalName);
			// For StartAudio and EndCall the match still ends UNTIL but returns false, which tells
			// the caller the signal must still be handled normally.
			if ( sSignalName.equalsIgnoreCase("StartAudio") ||
 			     sSignalName.equalsIgnoreCase("EndCall"))
			{
				return false;
			}
			return true;
		} else
			return false;
	}
	
	private void untilCmdCompleted(String sCsvText) {
		if (untilCmdTimer != null) {
			timerQueue.removeTimer( untilCmdTimer );
			untilCmdTimer = null;
		}
		logGeneral("Until prompt matched.");	
		CsvLog.logCsvUntilLine(this,sCsvText);
		waitNextCmd(0);
	}
	
	//
	//	Start playing the wav files in this command line.
	//
	private void startPlayWavFile() {
		
		if (checkAudioActive()) {
			startRecResult();
			playCmdWavFile();			
		}
		else
			waitNextCmd();
	}
	
	//
	//	Play next prompt in wav file list.  End command on error.
	//
	private void playCmdWavFile() {
		boolean bEndCmdEarly = false;
		String sWavFile = null;
		// A second play request while one is in progress is logged and dropped, and no next
		// command is scheduled here.
		if (bPlayingWavFile)
			logErrorToCsv("AB ERROR -- trying to play "+
						  cmd.getWavFiles() + " while playing another .wav file");
		else {
			if (checkAudioActive()) {
				try {
					sWavFile = CWavFileMgr.get().getConstructedWavFile(cmd.getWavFiles());
				}
				catch (ABException e) {
					bEndCmdEarly = true;
					logErrorToCsv( e.getMessage());
				}
			}
			else
				bEndCmdEarly = true;

			if (bEndCmdEarly)
				waitNextCmd();
			else if (iMode == 2){
				callManager.StreamFile(sWavFile);
				waitNextCmd();
			} else {
				if(!bTCPAudio) {
					String sDestIP = audioSettings.ipOthers[0].getHostAddress();
					int iDestPort  = audioSettings.iPortOthers[0];
					Log.log(4,this,"Play "+cmd.getWavFiles()+" ["+sWavFile+"] to "+sDestIP+":"+iDestPort);
					bPlayingWavFile = true;
					BadgeAudioServer.get().startPlay(badgeConfig.getAudioChannel(), sWavFile, sDestIP, iDestPort);
				} else {
					String sDestIP = audioSettings.ipOthers[0].getHostAddress();
					Log.log(4,this,"Play "+cmd.getWavFiles()+" ["+sWavFile+"] to "+sDestIP+":"+iAudioTCPTransmitPortStart);
					bPlayingWavFile = true;
					// On TCP the silence stream must stop before the prompt takes the channel;
					// promptPlayedCallBack restarts it.
					BadgeAudioServer.get().endTCPSilencePlay(badgeConfig.getAudioChannel());
					BadgeAudioServer.get().startTCPPlay( badgeConfig.getAudioChannel(), sWavFile);
				}
			}
		}
	}
	
	//
	//	Verify audio is active.  Otherwise flag that the audio
	//	was in the wrong state with the ERROR flag in the csv
	//	log file.
	//
	private boolean checkAudioActive() {
		if (getBadgeState() == 4)
			return true;
		else {
			logErrorToCsv( "Audio not active to play .wav files for "+getCmdName()+" command.");
			return false;
		}
	}
	
	//
	//	Prompt was played completely.  Resume TCP silence if
	//	needed and queue the PromptPlayed event.
	//
	void promptPlayedCallBack() {
		Log.log(5, this,"Prompt played");
		bPlayingWavFile = false;
		// Silence resumes only while TCP audio is in use.
		if (bTCPAudio)
			BadgeAudioServer.get().startTCPSilencePlay(badgeConfig.getAudioChannel());
		post(new PromptPlayed());
	}
	
	//
	//	Prompt was played completely.  Move on to the next command;
	//	for CALLHOLD release the call button first.
	//
	void promptPlayed() {
		// Only PLAY and CALLHOLD advance on prompt completion. GENIE advances on EndCall instead.
		if (getCmdType() == 0)
			waitNextCmd();
		if (getCmdType() == 9) {
			// CALLHOLD releases the held button 50 ms after playback and moves on one second
			// later.
			postMillis(50, new SendTouchSignalEvent(1));
			waitNextCmd(1);
		}
	}
	
	//
	//	Make sure play prompt is not in progress
	//
	private void endPromptPlay() {
		BadgeAudioServer.get().endPlay(badgeConfig.getAudioChannel());
		bPlayingWavFile = false;
	}

	//
	//	Set initial state of badge to the first ping state.
	//
	private void resetBadge() {
		// Reset clears pending signals and the recognition result, then returns to first-ping
		// state with DND off. The ping timer is left as it is.
		removeWatchdogTimer();
		if( signalMan != null)
			signalMan.flush();
		finishRecResult();
		setState( 2 );
		bDND = false;
	}

	//
	//	Start gathering responses for recognition results
	//  RecResult and RecState signals.
	//
	private void startRecResult() {
		recResult = RecResult.build(this, cmd);
	}
	
	//
	//	Finish capturing response for a recognition result sent 
	//  by the Badge server and write it to the csv log.
	//
	//  There is no timer in place to insure that all pieces
	//  of the recognition result arrive before the next
	//  prompt is played.
	//
	private void finishRecResult() {
		if (recResult != null) {
			// The result is written once and dropped, and the N-best flag is cleared with it so it
			// does not leak into the next command.
			recResult.writeCsv();
			recResult = null;
			bNBestHintReceived = false;
		}
	}
	
	//
	// Synonymous with sendButtonCall(s, 0);
	private void sendButtonCall( String s ) {
		sendButtonCall( s, 0);
	}
	//
	// Send the call button (push in quick way) and release
	//
	private void sendButtonCall( String s, int nMSDelay ) {
		logGeneral( "Call button pressed" );

		if (iMode == 1) {
			// A short press is a press code 0 and then a release code 1, 100 ms apart.
			postMillis( nMSDelay, new SendTouchSignalEvent( 0 ));
			postMillis( nMSDelay + 100, new SendTouchSignalEvent( 1 ));
		}
		else {
			callManager.makeCall();
			// assume we get a state change
			setState( 4 );
		}
	}

	//  Double press of the call button
	private void sendButtonCallCall( String s ) {
		sendButtonCallCall( s, 0 );
	}
	
	//  Double press of the call button after nMSDelay milliseconds
	private void sendButtonCallCall( String s, int nMSDelay ) {
		logGeneral( "Call button double press: " + s + (nMSDelay > 0 ? (" With " + nMSDelay + "ms delay") : ""));
		if (iMode == 1) {
			postMillis( nMSDelay, new SendTouchSignalEvent( 0 ));
			// Double press: press/release, then a second press with code 9 and release, each 150
			// ms apart. For example, with delay 0 the events are at 0, 150, 300 and 450 ms.
			postMillis( nMSDelay + 150, new SendTouchSignalEvent( 1 ));
			postMillis( nMSDelay + 300, new SendTouchSignalEvent( 9 ));
			postMillis( nMSDelay + 450, new SendTouchSignalEvent( 1 ));
		} else {
			Debug.fail();
		}
	}

	//	Call button hold - push, then send the hold code after 300ms
	private void sendButtonCallHold( String s, int nMSDelay ) {
		logGeneral( "Call button hold press: " + s + (nMSDelay > 0 ? (" With " + nMSDelay + "ms delay") : ""));
		if (iMode == 1) {
			postMillis( nMSDelay, new SendTouchSignalEvent( 0 ));
			postMillis( nMSDelay + 300, new SendTouchSignalEvent( 2 ));
		} else {
			Debug.fail();
		}
	}

	private void sendButtonDND( String s ) {
		sendButtonDND( s, 0 );
	}
	
	private void sendButtonDND( String s, int nMSDelay ) {
		logGeneral( "DND button pressed: " + s + (nMSDelay > 0 ? (" With " + nMSDelay + "ms delay") : ""));
		
		if (iMode == 1) 
			postMillis( nMSDelay, new SendTouchSignalEvent( 3 ));
		else
			callManager.sendDND();
	}
	//
	//	Send ping signal to the server.
	//
	private void sendPingSignal() {
		sendSignal( new BadgeSignal.PingSignal(this));
	}
	
	//
	//	Send touch key signal.
	//
	class SendTouchSignalEvent extends Q.Event {
		private int iTouchCode;
		public SendTouchSignalEvent( int iTouchCode ) {
			this.iTouchCode = iTouchCode;
		}
		public void dispatch() {
			sendSignal( new BadgeSignal.TouchSignal( Badge.this, iTouchCode ));
		}
	}
	
	//
	//	Send a signal to the server.  Must be called on the Q thread.
	//
	public void sendSignal( BadgeSignal s ) {
		// Signals go out only from the event-queue thread named "Q", so every caller must reach
		// here through a posted Q.Event; that is why button presses are queued as
		// SendTouchSignalEvent rather than sent directly.
		Debug.assertx(Thread.currentThread().getName().equals("Q"));
		// remember the serial number of ping signals
		if (s.getCode() == 3) {
			iPingSerialNo = s.getSerialNo();
		}
		signalMan.sendSignal( s );
	}
	
	//
	//	User name, or empty if not logged in.
	//
	public String getUserName() {
		return sUserName == null ? "" : sUserName;
	}
	
	public String getFullName() {
		return sFullName == null ? "" : sFullName;
	}
	
	public BadgeConfig getBadgeConfig() {
		return badgeConfig;
	}

	public MACAddr getMACAddrAP() {
		return badgeConfig.getMACAddrAP();
	}
	
	public InetAddress getInetAddrServer(){
		return clusterMan.getServerIPAddress();
	}
	
	public void setState( int iState ) {
		this.iState = iState;
		Log.log(5, this,"Badge state: " + getBadgeStateAsText());
		// Entering active clears DND, and leaving active drops the audio settings. Code that reads
		// audioSettings must therefore only run in state 4.
		if(iState == 4) 
			bDND = false;
		// audioSettings becomes null here, and playCmdWavFile dereferences it, so playback must be
		// checked with checkAudioActive first.
		if(iState != 4) 
			audioSettings = null;
	}
	
	private int getCmdType() {
		return cmd == null ? -1 : cmd.getCmdType();
	}
	
	private String getCmdName() {
		return cmd == null ? "" : cmd.getCmdName();
	}
	
	public int getBadgeState() {
		return iState;
	}
	
	public String getBadgeStateAsText() {
		// Only states 2, 3 and 4 have names. Any other value yields null, and a value outside 0..5
		// throws.
		return sStateNames[iState];
	}
	
	public int getOptions() {
		return iOptions;
	}

	public boolean getDND() {
		return bDND;
	}
	
	public byte[] getMessageStatus() {
		// The badge reports the canned 20-entry array, not the status last received from the
		// server.
		return byCannedMessageStatusArray;
	}
	
	public int getNumberFirstPings() {
		return nFirstPings;
	}

	public int getServerNamesHash() {
		return clusterMan.getServerNamesHash();
	}
	
	private void log( String s ) {
		Log.log(3, this,s);
	}
	
	private void logGeneral( String s ) {
		Log.log(3, this,s);
	}
	
	private void logVerbose( String s ) {
		Log.log(4, this,s);
	}
	
	private void logErrorToCsv( String s ) {
		log( "ERROR: " + s);
		CsvLog.logError(this, s);
	}
	
	//
	//	Start command processing.
	//
	class StartCmds extends Q.Event {
		public void dispatch() {
			startCmds();
		}
	}
	
	//
	//	Start the next command
	//
	class StartNextCmd extends Q.Event {
		public void dispatch() {
			startNextCmd();
		}
	}
	
	//
	//	Start the play of .wav files
	//
	class StartPlayWavFile extends Q.Event {
		public void dispatch() {
			startPlayWavFile();
		}
	}
	
	//
	//	Called when prompt is fully played.
	//
	class PromptPlayed extends Q.Event {
		public void dispatch() {
			promptPlayed();
		}
	}
	
	//	Watchdog timer expired.
	class WatchdogTimerExpired extends Q.Event {
		public void dispatch() {
			watchdogTimerExpired();
		}
	}
	
	//	Ping timer expired.
	class PingTimerExpired extends Q.Event {
		public void dispatch() {
			removePingTimer();
			sendPingSignal();
			startPingTimer();
		}
	}
	
	//	Until command timer expired.
	class UntilCmdTimerExpired extends Q.Event {
		public void dispatch() {
			untilCmdTimerExpired();
		}
	}

}
