package ab;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Delivers badge signals one at a time: the next one is sent only after the current one is acked,
 * retrying every 500 ms.
 */
public class SignalMan implements Constants
{
	// Signal delivery policy
	static final int iRetryMillis = 500;
	static final int cMaxRetries = 10;
	public static final int cSignalRxPort = 5002;

	private Badge b;
	private BadgeSignalStream ss;
	private int iLastSerialTx;  // The last transmitted (TX) serial number
	private SignalQueue sq;
	private int iLastSerialRx;  // The last received (RX) serial number
	private int nRetries;

	public SignalMan(Badge b)
	{
		this.b = b;
		sq = new SignalQueue();
		ss = new BadgeSignalStream(cSignalRxPort, b);
		ss.start();
	}

	public void sendSignal(BadgeSignal bs)
	{
		sq.enqueue(bs);
		// Only the head of the queue is ever in flight; later signals wait for the ack of the
		// head.
		if (sq.size() == 1) {
			// Empty queue. Start delivery of this one.
			nRetries = 0;
			writeSignal(bs, ++iLastSerialTx);
		}
	}

	/**
	 * Resets both serial counters, so numbering starts again at 1 on each side.
	 */
	public void flush()
	{
		sq.empty();
		iLastSerialTx = 0;
		iLastSerialRx = 0;
		nRetries = 0;
	}

	private void writeSignal(BadgeSignal bs, int iSerialNo)
	{
		bs.setSerialNo(iSerialNo);
		ss.sendSignal(bs, b.getInetAddrServer());
		Log.log(bs.getLogLevel(), b, "TX " + bs);

		// Code 2 is an ack; acks are not retried
		if (bs.getCode() != 2)
		{
			class TimerTickEvent extends Q.Event
			{
				private BadgeSignal bs;

				public TimerTickEvent(BadgeSignal bs)
				{
					this.bs = bs;
				}

				public void log() {
				}

				public void dispatch() {
					timerTick(bs);
				}

				public String toString()
				{
					return "SignalMan.TimerTickEvent";
				}
			}
			b.postMillis(iRetryMillis, new TimerTickEvent(bs));
		}
	}

	private void timerTick(BadgeSignal bs)
	{
		// A tick for a signal that is no longer at the head has already been acked and is ignored.
		if (sq.getOldest() != bs) {
			return;
		}
		// Post-increment: the give-up branch runs on the eleventh tick, after ten resends.
		if (nRetries++ == GetMaxRetries())
		{
			// Tried too many times without getting an ack: give up.
			Log.log(3, b, "Too many retries! Giving up: " + bs);
			b.closeTCPConnection();
			b.handleLinkFailed("Timeout - no ACKs received from Server.");
		}
		else
		{
			// Try again
			Log.log(3, b, "Ack timeout retry for: " + bs);
			// A resend reuses the same serial number so the receiver can recognise it as a
			// duplicate.
			writeSignal(sq.getOldest(), iLastSerialTx);
		}
	}

	private int GetMaxRetries()
	{
		return cMaxRetries;
	}


	public static void receiveSignal(Badge b, BadgeSignal bs)
	{
		// Must run on the Q thread; the serial and queue state is not synchronized.
		Debug.assertx(Thread.currentThread().getName().equals("Q"));
		Log.log(bs.getLogLevel(), b, "RX " + bs.toString());
		if (bs.getCode() == 2) {
			b.getSignalMan().handleAck(bs);
		}
		else {
			b.getSignalMan().handleNonAck(bs);
		}
	}

	private void handleAck(BadgeSignal bsAck)
	{
		// Stale or duplicate acks whose serial differs from the in-flight signal are ignored.
		if (bsAck.getSerialNo() != iLastSerialTx || sq.getOldest() == null) {
			return;
		}
		else
		{
			BadgeSignal siOldest = sq.getOldest();
			Debug.assertx(siOldest.getSerialNo() == iLastSerialTx);
			sq.dequeue();
			if (sq.size() > 0) {
				// Transmit the next signal
				nRetries = 0;
				writeSignal(sq.getOldest(), ++iLastSerialTx);
			}
			bsAck.dispatch(b);
		}
	}

	private void handleNonAck(BadgeSignal bs)
	{
		// Send back a bsAck so Server knows that we've got it.
		int iSerialNo = bs.getSerialNo();

		// Serial 1 is always accepted as new, since the peer restarts numbering at 1.
		if (iSerialNo == 1 || iSerialNo > iLastSerialRx)
		{
			// This is a new serial number
			iLastSerialRx = iSerialNo;
			if (!b.checkUntilSignalMatch(bs.getName())) {
				bs.dispatch(b);
			}
		}

		// Ack in any case; a repeated serial number means the Server missed our ack.
		writeSignal(new BadgeSignal.AckSignal(b, b.getInetAddrServer()), iSerialNo);
	}

	private void handleFailed()
	{
		Debug.fail();
	}


	private class SignalQueue extends Queue
	{
		public SignalQueue()
		{
			super(10);
		}

		public void enqueue(BadgeSignal bs)
		{
			enqueueObject(bs);
		}

		public BadgeSignal dequeue()
		{
			return (BadgeSignal) dequeueObject();
		}

		public BadgeSignal getOldest()
		{
			return (BadgeSignal) getOldestObject();
		}
	}


	private static class BadgeSignalStream extends UDPSignalStream
	{
		public BadgeSignalStream(int iPort, Badge b)
		{
			super("BadgeSignalStream", b, iPort, iPort);
		}

		public Signal readSignal(DataInputStream is, InetAddress ina) throws IOException
		{
			return BadgeSignal.read(b, is, ina);
		}

		public void receiveSignal(Signal s)
		{
			SignalMan.receiveSignal(b, (BadgeSignal) s);
		}
	}
}
