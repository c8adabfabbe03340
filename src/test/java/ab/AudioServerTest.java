/*
 * Runs server.AudioServer against a fake badge on 127.0.0.31. The test expects a StartAudio
 * signal, then every audio byte of the file on the audio port, then EndCall.
 */
package ab;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioServerTest
{
	@Test
	void audioServerCheckSendsStartAudioTheFileAndEndCall(@TempDir File fDir) throws Exception
	{
		File fWav = new File(fDir, "tone.wav");
		Run.writeWav(fWav, 3000);
		InetAddress ina = InetAddress.getByName("127.0.0.31");
		try (FakeServer fsBadge = new FakeServer("127.0.0.31");
			 DatagramSocket soAudio = new DatagramSocket(AudioReader.iAudioRxPort, ina)) {
			Run r = new Run("server.AudioServer", fWav.getPath(), "127.0.0.31", "0009ef000031");
			try {
				BadgeSignal bs = fsBadge.receive();
				assertEquals("StartAudio", bs.getName());
				assertEquals("0009ef000031", bs.getMACAddr().toHexString());
				int nAudio = 0;
				soAudio.setSoTimeout(10000);
				// Counts datagram payload until it equals the file size minus the 44-byte WAV
				// header. If audio stalls, the 10 s receive time-out fails the test.
				while (nAudio < fWav.length() - 44) {
					DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
					soAudio.receive(dp);
					nAudio += dp.getLength();
				}
				assertEquals(fWav.length() - 44, nAudio);
				assertEquals("EndCall", fsBadge.receive().getName());
				assertEquals(0, r.exitCode());
				assertTrue(r.output().contains("Prompt played channel 1"), r.output());
			} finally {
				// Stops the run even when an assertion fails.
				r.stop();
			}
		}
	}
}
