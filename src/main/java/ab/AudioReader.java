/*
 * Thread that binds a UDP socket to port 5200 on the badge's configured address and keeps
 * receiving datagrams of up to 400 bytes.
 */
package ab;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class AudioReader extends Thread {
	public final static int iAudioRxPort = 5200;
	final static int nMaxAudioStream = 400;
	Badge badge;
	public AudioReader(Badge badge) {		
		this.badge = badge;
	}
	
	@Override
	public void run() {
		byte[] byRx  = null;
		DatagramSocket soRx = null;
		DatagramPacket dpRx = null;
		try {
			soRx = new DatagramSocket(iAudioRxPort, badge.getBadgeConfig().getInetAddr());
			byRx = new byte[nMaxAudioStream]; 
			// Each datagram overwrites the same buffer. The loop ends only on an exception, which
			// closes the socket and reports the failure.
			for (;;) {						
				dpRx = new DatagramPacket(byRx, nMaxAudioStream);
				soRx.receive(dpRx);
			}
		} catch (Exception e) {
			if (soRx != null)
				soRx.close();
			Debug.fail(e);
		}
	}
}
