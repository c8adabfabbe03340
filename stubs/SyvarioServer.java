/*
 * Stand-in for the communications server that the badges talk to: another product's server,
 * which is not rebuilt here. It lets every badge command run, speaking through the project's own
 * ab.BadgeSignal classes, and binds only the address it is given:
 *
 *     java -cp target/ab.jar stubs/SyvarioServer.java 127.0.0.1
 *
 * UDP <ip>:5002 - every signal but an ack is acked with its serial number; a badge's first ping
 *     (serial 1) starts its session and logs it in. Call press and release while idle starts a
 *     call: StartAudio to <ip> and the badge's own audio port (5100 up, one a badge), then the
 *     greeting hints. Press and release, or DND, in a call ends it; press then hold starts a
 *     broadcast (mode 2) call that the release ends.
 * Audio - on the badge's UDP port, or TCP <ip>:5100 (a connection belongs to the badge that has
 *     waited longest for one since its call started). A phrase starts with the first packet that
 *     is not silence (zero bytes) and ends after 300 ms of silence (4800 zero bytes in a row) or
 *     300 ms without audio. It is answered by the hints RECOGNITION, "RecResults=<bytes>
 *     Conf=<percent of bytes not zero>; ", "Prompt: ok", "Prompt completed", counting the phrase
 *     without its trailing silence. Audio that is silence throughout is no phrase. A call with no
 *     audio for 10 s is ended.
 * HTTP <ip>:8080 /console/SmartphoneService - the users of stubs/users.txt (read from the working
 *     directory) log in (validateLogin) and keep buddy lists and messages in memory; a message to
 *     the user id of a logged-in badge (u<MAC>) is sent to it as a Message signal; every answer
 *     is zlib-deflated. A request with an Authorization header must carry the hex SHA-1 of nonce,
 *     authdatetime, formAction, user and the user's encpassword.
 * HTTP <ip>:8080 /console/CometService - the push connection: it is kept open, and each event is
 *     a frame of a 4-byte length and the deflated <event>. It pushes a pre-timeout event (17),
 *     then the login (10) of the first user of the table, and a pre-timeout every 30 s after.
 * It prints a line for each signal and request it receives and each signal it sends.
 */

import ab.AudioSettings;
import ab.BadgeSignal;
import ab.MACAddr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SyvarioServer
{
	static final int iSignalPort = 5002;
	static final int iAudioPortStart = 5100;
	static final long msUtteranceEnd = 300;
	static final int cUtteranceEndZeros = 4800;		// 300 ms of 8 kHz 16-bit silence
	static final long msCallIdle = 10000;
	static final String sGreeting = "Prompt: say_a_command";
	static final String sReply = "Prompt: ok";

	static InetAddress inaServer;
	static DatagramSocket soSignals;
	static HashMap<MACAddr, Badge> hmBadges = new HashMap<MACAddr, Badge>();
	static ArrayList<Badge> alAwaitingTcpAudio = new ArrayList<Badge>();

	static class Badge
	{
		MACAddr ma;
		InetAddress ina;
		int iAudioPort;
		int iSerialTx;
		int iLastSerialRx;
		boolean bInCall;
		int iLastTouch = 1;
		long lLastActivity;
		long lLastAudio;
		int cUtteranceBytes;		// up to the last byte that is not zero
		int cNotZero;
		int cZeroRun;
	}

	public static void main(String[] sArgs) throws Exception
	{
		inaServer = InetAddress.getByName(sArgs[0]);
		soSignals = new DatagramSocket(iSignalPort, inaServer);
		ServerSocket ssAudio = new ServerSocket(iAudioPortStart, 50, inaServer);
		startThread(() -> { for (;;) acceptAudio(ssAudio.accept()); });
		startThread(() -> { for (;;) { Thread.sleep(50); tick(); } });
		startHttp();
		print("listening on " + inaServer.getHostAddress());
		byte[] by = new byte[1024];
		for (;;) {
			DatagramPacket dp = new DatagramPacket(by, by.length);
			soSignals.receive(dp);
			try {
				handleSignal(BadgeSignal.read(null, new DataInputStream(new ByteArrayInputStream(by, 0, dp.getLength())),
											  dp.getAddress()), dp.getAddress());
			} catch (IOException e) {
				print("corrupt signal from " + dp.getAddress().getHostAddress() + ": " + e.getMessage());
			}
		}
	}

	interface Loop
	{
		void run() throws Exception;
	}

	static void startThread(Loop l)
	{
		Thread t = new Thread(() -> {
			try {
				l.run();
			} catch (Exception e) {
				print("thread ends: " + e);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static synchronized void print(String s)
	{
		System.out.println("SyvarioServer: " + s);
	}

	static synchronized void handleSignal(BadgeSignal bs, InetAddress ina) throws IOException
	{
		print("RX " + bs + " from " + ina.getHostAddress());
		if (bs.getCode() == 2)
			return;
		Badge b = getBadge(bs.getMACAddr(), ina);
		BadgeSignal.AckSignal ack = new BadgeSignal.AckSignal(null, ina);
		ack.setSerialNo(bs.getSerialNo());
		write(b, ack);
		// The badge numbers its signals from 1 again when it starts over; a repeat is only acked
		if (bs.getSerialNo() != 1 && bs.getSerialNo() <= b.iLastSerialRx)
			return;
		b.iLastSerialRx = bs.getSerialNo();
		if (bs instanceof BadgeSignal.PingSignal && bs.getSerialNo() == 1) {
			b.iSerialTx = 0;
			b.bInCall = false;
			alAwaitingTcpAudio.remove(b);
			send(b, new BadgeSignal.NameSignal(userId(b), "User " + b.ma.toHexString()));
		} else if (bs instanceof BadgeSignal.TouchSignal)
			touch(b, ((BadgeSignal.TouchSignal) bs).getTouchCode());
	}

	static String userId(Badge b)
	{
		return "u" + b.ma.toHexString();
	}

	static Badge getBadge(MACAddr ma, InetAddress ina) throws IOException
	{
		Badge b = hmBadges.get(ma);
		if (b == null) {
			b = new Badge();
			b.ma = ma;
			b.iAudioPort = iAudioPortStart + hmBadges.size();
			hmBadges.put(ma, b);
			DatagramSocket soAudio = new DatagramSocket(b.iAudioPort, inaServer);
			Badge bAudio = b;
			startThread(() -> {
				byte[] by = new byte[2048];
				for (;;) {
					DatagramPacket dp = new DatagramPacket(by, by.length);
					soAudio.receive(dp);
					audio(bAudio, by, dp.getLength());
				}
			});
		}
		b.ina = ina;
		return b;
	}

	// Touch codes: 0 call press, 1 release, 2 hold, 3 DND, 9 second press
	static void touch(Badge b, int iTouchCode) throws IOException
	{
		int iPrevious = b.iLastTouch;
		b.iLastTouch = iTouchCode;
		if (iTouchCode == 2)
			startCall(b, AudioSettings.mMulticastTX);
		else if (iTouchCode == 1 && iPrevious == 2)
			endCall(b);
		else if (iTouchCode == 1 && (iPrevious == 0 || iPrevious == 9)) {
			if (b.bInCall)
				endCall(b);
			else
				startCall(b, AudioSettings.mUnicast);
		} else if (iTouchCode == 3 && b.bInCall)
			endCall(b);
	}

	static void startCall(Badge b, int iMode) throws IOException
	{
		b.bInCall = true;
		b.lLastActivity = System.currentTimeMillis();
		AudioSettings as = new AudioSettings.AS4(iMode, AudioSettings.vtMuLaw, 1,
			new InetAddress[] {inaServer}, new int[] {b.iAudioPort}, 2);
		send(b, new BadgeSignal.StartAudioSignal(null, 0, b.ma, inaServer, as));
		if (iMode == AudioSettings.mUnicast) {
			alAwaitingTcpAudio.add(b);
			send(b, new BadgeSignal.HintSignal(sGreeting));
			send(b, new BadgeSignal.HintSignal("Prompt completed"));
		}
	}

	static void endCall(Badge b) throws IOException
	{
		b.bInCall = false;
		alAwaitingTcpAudio.remove(b);
		send(b, new BadgeSignal.EndCallSignal(null, 0, b.ma, inaServer));
	}

	static void send(Badge b, BadgeSignal bs) throws IOException
	{
		bs.setSerialNo(++b.iSerialTx);
		write(b, bs);
	}

	static void write(Badge b, BadgeSignal bs) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bs.write(new DataOutputStream(bos));
		soSignals.send(new DatagramPacket(bos.toByteArray(), bos.size(), b.ina, iSignalPort));
		print("TX " + bs + " to " + b.ina.getHostAddress());
	}

	static synchronized void audio(Badge b, byte[] by, int n) throws IOException
	{
		b.lLastAudio = b.lLastActivity = System.currentTimeMillis();
		if (b.cUtteranceBytes == 0)
			b.cZeroRun = 0;
		for (int i = 0; i < n; i++)
			if (by[i] != 0) {
				b.cUtteranceBytes += b.cZeroRun + 1;
				b.cNotZero++;
				b.cZeroRun = 0;
			} else if (++b.cZeroRun == cUtteranceEndZeros && b.cUtteranceBytes > 0)
				endUtterance(b);
	}

	static void endUtterance(Badge b) throws IOException
	{
		print("heard " + b.cUtteranceBytes + " bytes from " + b.ina.getHostAddress());
		send(b, new BadgeSignal.HintSignal("RECOGNITION"));
		send(b, new BadgeSignal.HintSignal("RecResults=" + b.cUtteranceBytes + " Conf="
			+ b.cNotZero * 100 / b.cUtteranceBytes + "; "));
		send(b, new BadgeSignal.HintSignal(sReply));
		send(b, new BadgeSignal.HintSignal("Prompt completed"));
		b.cUtteranceBytes = b.cNotZero = b.cZeroRun = 0;
	}

	static void acceptAudio(Socket so) throws IOException
	{
		Badge b;
		synchronized (SyvarioServer.class) {
			b = alAwaitingTcpAudio.isEmpty() ? null : alAwaitingTcpAudio.remove(0);
		}
		print("TCP audio connection from " + so.getInetAddress().getHostAddress());
		InputStream is = so.getInputStream();
		startThread(() -> {
			byte[] by = new byte[2048];
			for (int n; (n = is.read(by)) > 0; )
				if (b != null)
					audio(b, by, n);
			so.close();
		});
	}

	static synchronized void tick() throws IOException
	{
		long lNow = System.currentTimeMillis();
		for (Badge b : hmBadges.values()) {
			if (b.cUtteranceBytes > 0 && lNow - b.lLastAudio > msUtteranceEnd)
				endUtterance(b);
			if (b.bInCall && lNow - b.lLastActivity > msCallIdle)
				endCall(b);
		}
	}

	//
	//			HTTP
	//

	static class User
	{
		String sLogin;
		String sPassword;
		String sUserId;
		String sName;
		ArrayList<String> alBuddies = new ArrayList<String>();
	}

	static LinkedHashMap<String, User> hmUsers = new LinkedHashMap<String, User>();
	static int iMessageSeqNo;

	static void startHttp() throws IOException
	{
		for (String sLine : Files.readAllLines(Path.of("stubs", "users.txt"))) {
			String[] sFields = sLine.trim().split("\\s+", 4);
			if (sFields.length == 4 && !sFields[0].startsWith("#")) {
				User u = new User();
				u.sLogin = sFields[0];
				u.sPassword = sFields[1];
				u.sUserId = sFields[2];
				u.sName = sFields[3];
				hmUsers.put(u.sUserId, u);
			}
		}
		HttpServer hs = HttpServer.create(new InetSocketAddress(inaServer, 8080), 0);
		hs.createContext("/console/SmartphoneService", ex -> answer(ex, smartphoneService(ex)));
		hs.createContext("/console/CometService", SyvarioServer::comet);
		hs.setExecutor(Executors.newCachedThreadPool());
		hs.start();
	}

	static HashMap<String, String> getParameters(HttpExchange ex)
	{
		HashMap<String, String> hm = new HashMap<String, String>();
		for (String sPair : ex.getRequestURI().getRawQuery().split("&")) {
			int i = sPair.indexOf('=');
			if (i > 0)
				hm.put(sPair.substring(0, i), URLDecoder.decode(sPair.substring(i + 1), java.nio.charset.StandardCharsets.UTF_8));
		}
		return hm;
	}

	static synchronized String smartphoneService(HttpExchange ex) throws IOException
	{
		HashMap<String, String> hm = getParameters(ex);
		String sAction = hm.get("formAction");
		print("HTTP " + sAction + " " + hm);
		if ("validateLogin".equals(sAction)) {
			for (User u : hmUsers.values())
				if (u.sLogin.equals(hm.get("loginname")))
					return u.sPassword.equals(hm.get("password")) ? "<login><userid>" + u.sUserId + "</userid><encpassword>"
						+ encPassword(u) + "</encpassword><version>4.3</version></login>" : status("Invalid password", "");
			return status("Unknown login name: " + hm.get("loginname"), "");
		}
		String sAuthorization = ex.getRequestHeaders().getFirst("Authorization");
		if (sAuthorization != null) {
			User u = hmUsers.get(ex.getRequestHeaders().getFirst("user"));
			if (u == null || !sAuthorization.equals(sha1(ex.getRequestHeaders().getFirst("nonce")
					+ ex.getRequestHeaders().getFirst("authdatetime") + sAction + u.sUserId + encPassword(u))))
				return status("Authentication failed", "");
		}
		User u = hmUsers.get(hm.get("userid"));
		if (u == null)
			return status("Unknown user: " + hm.get("userid"), "");
		String sContact = hm.get("contactid");
		switch (String.valueOf(sAction)) {
		case "getBuddies":
			return status("", "<buddies>" + users(u.alBuddies) + "</buddies>");
		case "addToContacts":
			if (!hmUsers.containsKey(sContact))
				return status("Unknown user: " + sContact, "");
			if (!u.alBuddies.contains(sContact))
				u.alBuddies.add(sContact);
			return status("", "<buddies>" + users(u.alBuddies) + "</buddies>");
		case "deleteContact":
			if (!u.alBuddies.remove(sContact))
				return status("Not a contact: " + sContact, "");
			return status("", "<buddies>" + users(u.alBuddies) + "</buddies>");
		case "getUsersGroupsABEPhoneNo":
			ArrayList<String> alFound = new ArrayList<String>();
			for (User uFound : hmUsers.values())
				if ((uFound.sLogin + " " + uFound.sUserId + " " + uFound.sName).toLowerCase().contains(hm.get("searchstring").toLowerCase()))
					alFound.add(uFound.sUserId);
			return status("", "<users>" + users(alFound) + "</users>");
		case "sendMessage":
			Badge bRecipient = null;
			for (Badge b : hmBadges.values())
				if (userId(b).equals(hm.get("recipient")))
					bRecipient = b;
			if (bRecipient == null && !hmUsers.containsKey(hm.get("recipient")))
				return status("Unknown user: " + hm.get("recipient"), "");
			print("message " + ++iMessageSeqNo + " from " + u.sUserId + " to " + hm.get("recipient") + ": " + hm.get("message"));
			// a badge's message slots are the 20 of its message status
			if (bRecipient != null)
				send(bRecipient, new BadgeSignal.MessageSignal(iMessageSeqNo, (iMessageSeqNo - 1) % 20, u.sName, hm.get("message"), 0));
			return status("", "<seqno>" + iMessageSeqNo + "</seqno>");
		case "sharedConfig":
			return status("", "<config><serverip>" + inaServer.getHostAddress() + "</serverip><servernames>"
				+ inaServer.getHostAddress() + "</servernames><isconnected>true</isconnected></config>");
		case "manualBYODConfig":
			return status("", "<byodconfig><userid>" + u.sUserId + "</userid><sipserver>" + inaServer.getHostAddress()
				+ "</sipserver><sipport>5060</sipport></byodconfig>");
		default:
			return status("Unknown formAction: " + sAction, "");
		}
	}

	static String status(String sError, String sData)
	{
		return "<event><eventid>20</eventid><operationstatus><errormessage>" + escape(sError)
			+ "</errormessage></operationstatus>" + sData + "</event>";
	}

	static String users(ArrayList<String> alUserIds)
	{
		String s = "";
		for (String sUserId : alUserIds)
			s += "<user><userid>" + sUserId + "</userid><name>" + escape(hmUsers.get(sUserId).sName) + "</name></user>";
		return s;
	}

	static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String encPassword(User u) throws IOException
	{
		return sha1(u.sUserId + ":" + u.sPassword);
	}

	static String sha1(String s) throws IOException
	{
		try {
			return syvario.common.Util.byteArrayToHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes("utf-8")));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	static byte[] deflate(String s) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DeflaterOutputStream dos = new DeflaterOutputStream(bos)) {
			dos.write(s.getBytes("utf-8"));
		}
		return bos.toByteArray();
	}

	static void comet(HttpExchange ex) throws IOException
	{
		User u = hmUsers.values().iterator().next();
		print("HTTP comet connection; pushing the login of " + u.sUserId);
		ex.sendResponseHeaders(200, 0);
		DataOutputStream dos = new DataOutputStream(ex.getResponseBody());
		String sPreTimeout = "<event><eventid>17</eventid></event>";
		try {
			push(dos, sPreTimeout);
			push(dos, "<event><eventid>10</eventid><loginuser><username>" + u.sUserId + "</username><login>" + u.sLogin
				+ "</login><password>" + encPassword(u) + "</password></loginuser></event>");
			for (;;) {
				Thread.sleep(30000);
				push(dos, sPreTimeout);
			}
		} catch (IOException | InterruptedException e) {
			print("HTTP comet connection closed");
			ex.close();
		}
	}

	static void push(DataOutputStream dos, String sEvent) throws IOException
	{
		byte[] by = deflate(sEvent);
		dos.writeInt(by.length);
		dos.write(by);
		dos.flush();
	}

	static void answer(HttpExchange ex, String sXml) throws IOException
	{
		byte[] by = deflate(sXml);
		ex.sendResponseHeaders(200, by.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(by);
		}
	}
}
