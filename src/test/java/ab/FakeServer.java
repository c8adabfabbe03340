package ab;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A test's own server end on port 5002: it reads the badge's signals and sends what the test says.
 */
class FakeServer implements AutoCloseable
{
	final DatagramSocket so;
	final DatagramSocket soAudio;
	InetAddress inaBadge;
	int iSerialTx;

	FakeServer(String sIP) throws Exception
	{
		// Binding the signal port to one address lets each test's server sit on its own loopback
		// IP.
		so = new DatagramSocket(SignalMan.cSignalRxPort, InetAddress.getByName(sIP));
		so.setSoTimeout(15000);
		soAudio = new DatagramSocket(5100, InetAddress.getByName(sIP));
		soAudio.setSoTimeout(15000);
	}

	BadgeSignal receive() throws Exception
	{
		DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
		so.receive(dp);
		// The sender of the last signal is where write sends to, so a receive must come before any
		// write.
		inaBadge = dp.getAddress();
		return BadgeSignal.read(null, new DataInputStream(new ByteArrayInputStream(dp.getData(), 0, dp.getLength())), inaBadge);
	}

	/**
	 * The next signal that is not an ack, acked.
	 */
	BadgeSignal receiveAcked() throws Exception
	{
		BadgeSignal bs = receive();
		// Acks, code 2, are skipped and never acked back.
		while (bs.getCode() == 2)
			bs = receive();
		BadgeSignal.AckSignal ack = new BadgeSignal.AckSignal(null, inaBadge);
		ack.setSerialNo(bs.getSerialNo());
		write(ack);
		return bs;
	}

	int receiveTouch() throws Exception
	{
		BadgeSignal bs = receiveAcked();
		while (!(bs instanceof BadgeSignal.TouchSignal))
			bs = receiveAcked();
		return ((BadgeSignal.TouchSignal) bs).getTouchCode();
	}

	/**
	 * Waits for a play to reach the server's audio port, and takes in all of it.
	 */
	void awaitAudio() throws Exception
	{
		soAudio.receive(new DatagramPacket(new byte[1024], 1024));
		// After the first datagram, 300 ms of silence marks the end of the play. Only then does
		// the 15 s timeout come back.
		soAudio.setSoTimeout(300);
		try {
			for (;;)
				soAudio.receive(new DatagramPacket(new byte[1024], 1024));
		} catch (java.net.SocketTimeoutException e) {
			soAudio.setSoTimeout(15000);
		}
	}

	void send(BadgeSignal bs) throws Exception
	{
		// Serials start at 1 and rise by one per send. write alone keeps whatever serial the
		// caller set.
		bs.setSerialNo(++iSerialTx);
		write(bs);
	}

	void write(BadgeSignal bs) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bs.write(new DataOutputStream(bos));
		so.send(new DatagramPacket(bos.toByteArray(), bos.size(), inaBadge, SignalMan.cSignalRxPort));
	}

	public void close()
	{
		so.close();
		soAudio.close();
	}
}
