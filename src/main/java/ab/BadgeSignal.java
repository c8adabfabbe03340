/*
 * Encodes and decodes the badge protocol's signals and hands received ones to a Badge. read checks
 * the signature, takes the header, picks the subclass by its code, lets that class's constructor
 * read the body, and then puts the header's serial number and MAC on the result. write emits the
 * same header and then calls writeBody, which each subclass with a body overrides in the order
 * read expects. dispatch leads a decoded signal to one of Badge's handle methods, and toString
 * joins getName, the header and getBodyAsString for logging. Codes 2 to 18 are in use, one per
 * concrete subclass.
 */
package ab;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * The signals between a badge and the server, one UDP datagram each. Wire form: the signature and
 * code of Signal.write, the serial number as an int, the badge's MAC, then the body of the signal.
 * A signal built without a Badge carries the null MAC unless it is given one.
 */
public abstract class BadgeSignal extends Signal implements Constants
{
	/**
	 * Zero for a signal built from a Badge until setSerialNo changes it; read overwrites it with
	 * the value from the header.
	 */
	private int iSerialNo;
	/**
	 * The MAC goes out in every header, and write calls ma.write, so it must be set before
	 * writing; read replaces whatever the subclass constructor put here.
	 */
	private MACAddr ma;

	protected BadgeSignal(int iCode, Badge b)
	{
		// The serial number starts at 0; a signal built from a badge, such as a PingSignal, takes
		// that badge's MAC from its BadgeConfig.
		this(iCode, 0, b == null ? MACAddr.maNull : b.getBadgeConfig().getMACAddr());
	}

	/**
	 * Used where the serial number and MAC come from outside, as read does for StartAudio and
	 * EndCall.
	 */
	protected BadgeSignal(int iCode, int iSerialNo, MACAddr ma)
	{
		super(iCode);
		this.iSerialNo = iSerialNo;
		this.ma = ma;
	}

	/**
	 * Reads one signal; ina is the sender's address, which tells AudioSettings the address size.
	 * A wrong signature or an unknown code throws IOException.
	 */
	public static BadgeSignal read(Badge b, DataInputStream is, InetAddress ina) throws IOException
	{
		// The four-byte signature comes first, and a mismatch stops before anything else is read.
		if (is.readInt() != iSignalSignature)
			throw new IOException("Bad signature");
		// The code is read as a 16-bit value; the serial number and MAC that follow are part of
		// every signal, whatever its code.
		int iCode = is.readShort();
		int iSerialNo = is.readInt();
		MACAddr ma = MACAddr.read(is);
		BadgeSignal bs;
		// Each case reads the body in the field order of that class's writeBody; Java evaluates
		// constructor arguments left to right, which is what keeps a case like PingSignal's seven
		// reads in wire order.
		switch (iCode) {
		// An ack has no body; its null Badge gives it maNull until the header's MAC is set below.
		case 2:  bs = new AckSignal(null, ina); break;
		case 3:  bs = new PingSignal(is.readUTF(), is.readInt(), is.readBoolean(), readBytes(is),
		                             is.readInt(), is.readInt(), MACAddr.read(is)); break;
		// The touch code is a 16-bit value, as TouchSignal.writeBody writes it.
		case 4:  bs = new TouchSignal(null, is.readShort()); break;
		// AudioSettings.read is given the sender's address as well as the stream.
		case 5:  bs = new StartAudioSignal(null, iSerialNo, ma, ina, AudioSettings.read(is, ina)); break;
		case 6:  bs = new EndCallSignal(null, iSerialNo, ma, ina); break;
		case 7:  bs = new HintSignal(is.readUTF()); break;
		case 8:  bs = new PlayPromptSignal(is.readUTF()); break;
		case 9:  bs = new NameSignal(is.readUTF(), is.readUTF()); break;
		case 10: bs = new LogOutSignal(); break;
		case 11: bs = new OptionsSignal(is.readInt()); break;
		case 12: bs = new MessageStatusSignal(readBytes(is)); break;
		case 13: bs = new MessageSignal(is.readInt(), is.readInt(), is.readUTF(), is.readUTF(), is.readInt()); break;
		case 14: bs = new VMessagesSignal(is.readInt(), is.readBoolean()); break;
		case 15: bs = new HoldSignal(); break;
		case 16: bs = new CallerNameSignal(is.readUTF()); break;
		case 17: bs = new ServerNamesSignal(is.readUTF(), is.readUTF(), is.readBoolean()); break;
		case 18: bs = new APNameSignal(is.readUTF()); break;
		// An unknown code throws before any body bytes are read.
		default: throw new IOException("Unknown signal code " + iCode);
		}
		// Overwrites the zero serial number and maNull that most constructors set, so every
		// decoded signal carries its header's values.
		bs.iSerialNo = iSerialNo;
		bs.ma = ma;
		return bs;
	}

	private static byte[] readBytes(DataInputStream is) throws IOException
	{
		// The length is a signed 16-bit prefix, as writeBytes writes it; e.g. a prefix of 3 reads
		// exactly three bytes, and readFully throws EOFException if the datagram ends first.
		byte[] by = new byte[is.readShort()];
		is.readFully(by);
		return by;
	}

	private static void writeBytes(DataOutputStream os, byte[] by) throws IOException
	{
		// Length first, then the bytes: the form readBytes reads back.
		os.writeShort(by.length);
		os.write(by);
	}

	@Override
	public void write(DataOutputStream os) throws IOException
	{
		// The order is the one read follows: signature and code, then serial number, then MAC,
		// then the body.
		super.write(os);
		os.writeInt(iSerialNo);
		ma.write(os);
		writeBody(os);
	}

	/**
	 * Left empty by the signals with no body, such as Ack, EndCall, LogOut and Hold.
	 */
	protected void writeBody(DataOutputStream os) throws IOException
	{
	}

	/**
	 * Hands a received signal to its Badge handler; the badge's own signals have none.
	 */
	public void dispatch(Badge b)
	{
	}

	public int getSerialNo()
	{
		return iSerialNo;
	}

	/**
	 * Lets a sender number a signal built from a Badge, whose serial number starts at 0.
	 */
	public void setSerialNo(int iSerialNo)
	{
		this.iSerialNo = iSerialNo;
	}

	public MACAddr getMACAddr()
	{
		return ma;
	}

	/**
	 * Ack and Ping override this with 4; every other signal logs at 3.
	 */
	public int getLogLevel()
	{
		return 3;
	}

	/**
	 * The class name without "Signal", e.g. "StartAudio": what UNTIL signal names.
	 */
	public String getName()
	{
		String sClass = getClass().getSimpleName();
		// E.g. "StartAudioSignal" less its last six characters gives "StartAudio"; every subclass
		// name here ends in Signal, which this relies on.
		return sClass.substring(0, sClass.length() - "Signal".length());
	}

	protected String getBodyAsString()
	{
		return "";
	}

	public String toString()
	{
		// A signal without a body ends in a blank, since getBodyAsString then gives "".
		return getName() + " #" + iSerialNo + " mac=" + ma + " " + getBodyAsString();
	}

	//
	//			Badge to server
	//

	public static class AckSignal extends BadgeSignal
	{
		// The address is the one acknowledged to; the serial number tells which signal is acked.
		public AckSignal(Badge b, InetAddress ina)
		{
			// Code 2; the serial number stays 0 until the caller sets it to that of the signal
			// being acked.
			super(2, b);
		}

		public int getLogLevel()
		{
			return 4;
		}

		public void dispatch(Badge b)
		{
			b.handleAckSignal(this);
		}
	}

	public static class PingSignal extends BadgeSignal
	{
		/**
		 * The badge state a ping reports, taken from the Badge when one is sent or from the
		 * datagram when one is read.
		 */
		String sUserName;
		int iOptions;
		boolean bDND;
		byte[] byMessageStatus;
		int nFirstPings;
		int iServerNamesHash;
		MACAddr maAP;

		public PingSignal(Badge b)
		{
			super(3, b);
			// The fields are set when the signal is built; write sends them as they stand then.
			sUserName = b.getUserName();
			iOptions = b.getOptions();
			bDND = b.getDND();
			byMessageStatus = b.getMessageStatus();
			nFirstPings = b.getNumberFirstPings();
			iServerNamesHash = b.getServerNamesHash();
			maAP = b.getMACAddrAP();
		}

		PingSignal(String sUserName, int iOptions, boolean bDND, byte[] byMessageStatus,
				   int nFirstPings, int iServerNamesHash, MACAddr maAP)
		{
			// The decoding constructor; read sets the serial number and MAC afterwards.
			super(3, null);
			this.sUserName = sUserName;
			this.iOptions = iOptions;
			this.bDND = bDND;
			this.byMessageStatus = byMessageStatus;
			this.nFirstPings = nFirstPings;
			this.iServerNamesHash = iServerNamesHash;
			this.maAP = maAP;
		}

		public int getLogLevel()
		{
			return 4;
		}

		protected void writeBody(DataOutputStream os) throws IOException
		{
			// The field order here is the order of the arguments in read's case 3; changing one
			// means changing the other.
			os.writeUTF(sUserName);
			os.writeInt(iOptions);
			os.writeBoolean(bDND);
			writeBytes(os, byMessageStatus);
			os.writeInt(nFirstPings);
			os.writeInt(iServerNamesHash);
			maAP.write(os);
		}

		protected String getBodyAsString()
		{
			// iOptions, iServerNamesHash and the message status are left out of the log text.
			return "user='" + sUserName + "' DND=" + bDND + " firstPings=" + nFirstPings + " ap=" + maAP;
		}
	}

	public static class TouchSignal extends BadgeSignal
	{
		int iTouchCode;

		/**
		 * Touch codes: 0 call press, 1 release, 2 hold, 3 DND, 9 second press.
		 */
		public TouchSignal(Badge b, int iTouchCode)
		{
			// Code 4; the touch code goes out as a short, so it comes back unchanged only if it
			// fits 16 bits.
			super(4, b);
			this.iTouchCode = iTouchCode;
		}

		public int getTouchCode()
		{
			return iTouchCode;
		}

		protected void writeBody(DataOutputStream os) throws IOException
		{
			os.writeShort(iTouchCode);
		}

		protected String getBodyAsString()
		{
			return "code=" + iTouchCode;
		}
	}

	//
	//			Server to badge
	//

	public static class StartAudioSignal extends BadgeSignal
	{
		AudioSettings as;

		// ina is the peer's address
		public StartAudioSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina, AudioSettings as)
		{
			// Code 5, with the serial number and MAC given rather than taken from a Badge.
			super(5, iSerialNo, ma);
			this.as = as;
		}

		protected void writeBody(DataOutputStream os) throws IOException
		{
			// The body is whatever AudioSettings.write emits, and AudioSettings.read reads it
			// back.
			as.write(os);
		}

		public void dispatch(Badge b)
		{
			// The handler gets only the settings, not the signal's serial number.
			b.handleStartAudioSignal(as);
		}

		protected String getBodyAsString()
		{
			return as.toString();
		}
	}

	public static class EndCallSignal extends BadgeSignal
	{
		public EndCallSignal(Badge b, int iSerialNo, MACAddr ma, InetAddress ina)
		{
			// Code 6; no body is written.
			super(6, iSerialNo, ma);
		}

		public void dispatch(Badge b)
		{
			b.handleEndCallSignal();
		}
	}

	/**
	 * A signal whose body is one text.
	 */
	protected abstract static class TextSignal extends BadgeSignal
	{
		String sText;

		TextSignal(int iCode, String sText)
		{
			// A null Badge, so the MAC is maNull unless read replaces it.
			super(iCode, null);
			this.sText = sText;
		}

		protected void writeBody(DataOutputStream os) throws IOException
		{
			// writeUTF uses modified UTF-8 with a two-byte length, so a text over 65535 encoded
			// bytes throws UTFDataFormatException.
			os.writeUTF(sText);
		}

		protected String getBodyAsString()
		{
			return "'" + sText + "'";
		}
	}

	public static class HintSignal extends TextSignal
	{
		public HintSignal(String sHint)
		{
			super(7, sHint);
		}

		public void dispatch(Badge b)
		{
			b.handleHintSignal(sText);
		}
	}

	public static class PlayPromptSignal extends TextSignal
	{
		public PlayPromptSignal(String sPrompt)
		{
			super(8, sPrompt);
		}

		public void dispatch(Badge b)
		{
			b.handlePlayPromptSignal(sText);
		}
	}

	public static class CallerNameSignal extends TextSignal
	{
		public CallerNameSignal(String sCallerName)
		{
			super(16, sCallerName);
		}

		public void dispatch(Badge b)
		{
			b.handleCallerNameSignal(sText);
		}
	}

	public static class APNameSignal extends TextSignal
	{
		public APNameSignal(String sAPName)
		{
			super(18, sAPName);
		}

		public void dispatch(Badge b)
		{
			b.handleAPNameSignal(sText);
		}
	}

	public static class NameSignal extends BadgeSignal
	{
		/**
		 * Two texts, user name then full name, in the order read's case 9 reads them.
		 */
		String sUserName;
		String sFullName;

		public NameSignal(String sUserName, String sFullName)
		{
			super(9, null);
			this.sUserName = sUserName;
			this.sFullName = sFullName;
		}

		protected void writeBody(DataOutputStream os) throws IOException
		{
			os.writeUTF(sUserName);
			os.writeUTF(sFullName);
		}

		public void dispatch(Badge b)
		{
			b.handleNameSignal(sUserName, sFullName);
		}

		protected String getBodyAsString()
		{
			return "user='" + sUserName + "' name='" + sFullName + "'";
		}
	}

	public static class LogOutSignal extends BadgeSignal
	{
		public LogOutSignal()
		{
			super(10, null);
		}

		public void dispatch(Badge b)
		{
			b.handleLogOutSignal();
		}
	}

	public static class OptionsSignal extends BadgeSignal
	{
		int iOptions;

		public OptionsSignal(int iOptions)
		{
			super(11, null);
			this.iOptions = iOptions;
		}

		protected void writeBody(DataOutputStream os) throws IOException
		{
			os.writeInt(iOptions);
		}

		public void dispatch(Badge b)
		{
			b.handleOptionsSignal(iOptions);
		}
	}

	public static class MessageStatusSignal extends BadgeSignal
	{
		byte[] byMessageStatus;

		public MessageStatusSignal(byte[] byMessageStatus)
		{
			super(12, null);
			this.byMessageStatus = byMessageStatus;
		}

		protected void writeBody(DataOutputStream os) throws IOException
		{
			// The same length-prefixed form as the ping's message status.
			writeBytes(os, byMessageStatus);
		}

		public void dispatch(Badge b)
		{
			b.handleMessageStatusSignal(byMessageStatus);
		}
	}

	public static class MessageSignal extends BadgeSignal
	{
		/**
		 * The five body fields go out in constructor order: sequence number, slot, header, body,
		 * status.
		 */
		int iSeqNo;
		int iSlot;
		String sHeader;
		String sBody;
		int iStatus;

		public MessageSignal(int iSeqNo, int iSlot, String sHeader, String sBody, int iStatus)
		{
			super(13, null);
			this.iSeqNo = iSeqNo;
			this.iSlot = iSlot;
			this.sHeader = sHeader;
			this.sBody = sBody;
			this.iStatus = iStatus;
		}

		protected void writeBody(DataOutputStream os) throws IOException
		{
			os.writeInt(iSeqNo);
			os.writeInt(iSlot);
			os.writeUTF(sHeader);
			os.writeUTF(sBody);
			os.writeInt(iStatus);
		}

		public void dispatch(Badge b)
		{
			b.handleMessageSignal(iSeqNo, iSlot, sHeader, sBody, iStatus);
		}

		protected String getBodyAsString()
		{
			// The slot, the body text and the status stay out of the log line.
			return "seq=" + iSeqNo + " '" + sHeader + "'";
		}
	}

	public static class VMessagesSignal extends BadgeSignal
	{
		int cUndelivered;
		boolean bAlert;

		public VMessagesSignal(int cUndelivered, boolean bAlert)
		{
			super(14, null);
			this.cUndelivered = cUndelivered;
			this.bAlert = bAlert;
		}

		protected void writeBody(DataOutputStream os) throws IOException
		{
			os.writeInt(cUndelivered);
			os.writeBoolean(bAlert);
		}

		public void dispatch(Badge b)
		{
			b.handleVMessagesSignal(cUndelivered, bAlert);
		}
	}

	public static class HoldSignal extends BadgeSignal
	{
		public HoldSignal()
		{
			super(15, null);
		}

		public void dispatch(Badge b)
		{
			b.handleHoldSignal();
		}
	}

	public static class ServerNamesSignal extends BadgeSignal
	{
		String sServerNames;
		String sMaster;
		boolean bRedirect;

		public ServerNamesSignal(String sServerNames, String sMaster, boolean bRedirect)
		{
			super(17, null);
			this.sServerNames = sServerNames;
			this.sMaster = sMaster;
			this.bRedirect = bRedirect;
		}

		protected void writeBody(DataOutputStream os) throws IOException
		{
			// Server names and master go out as two texts, then the redirect flag.
			os.writeUTF(sServerNames);
			os.writeUTF(sMaster);
			os.writeBoolean(bRedirect);
		}

		public void dispatch(Badge b)
		{
			// All three values reach the badge's handler unchanged.
			b.handleServerNamesSignal(sServerNames, sMaster, bRedirect);
		}
	}
}
