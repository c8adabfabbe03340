/*
 * Writes badge signals to bytes and parses them back with BadgeSignal.read, checking that fields
 * survive the round trip. It also checks that a damaged signature or an unknown code is refused
 * with an IOException.
 */
package ab;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class BadgeSignalTest
{
	static byte[] bytes(Signal s) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		s.write(new DataOutputStream(bos));
		return bos.toByteArray();
	}

	static BadgeSignal readBack(byte[] by) throws IOException
	{
		// Reads with a null first argument and a loopback sender address.
		return BadgeSignal.read(null, new DataInputStream(new ByteArrayInputStream(by)), InetAddress.getByName("127.0.0.1"));
	}

	@Test
	void signalsReadBackAsWritten() throws Exception
	{
		InetAddress ina = InetAddress.getByName("127.0.0.9");
		AudioSettings as = new AudioSettings.AS4(2, 1, 1, new InetAddress[] {ina}, new int[] {40150}, 2);
		MACAddr ma = MACAddr.fromHexString("0009ef000002");
		byte[] by = bytes(new BadgeSignal.StartAudioSignal(null, 7, ma, ina, as));
		// Only the first six bytes are compared, as hex.
		assertEquals("aeaeaeae0005", Util.toHexFromByteArray(by, 6));
		BadgeSignal bs = readBack(by);
		assertEquals("StartAudio", bs.getName());
		assertEquals(7, bs.getSerialNo());
		assertEquals(ma, bs.getMACAddr());
		AudioSettings asRead = ((BadgeSignal.StartAudioSignal) bs).as;
		// Settings are compared through their string form.
		assertEquals(as.toString(), asRead.toString());
		// an IPv6 sender's settings, with a port above 32767 as well
		InetAddress ina6 = InetAddress.getByName("::1");
		as = new AudioSettings.AS6(1, 1, 1, new InetAddress[] {ina6}, new int[] {40000}, 2);
		by = bytes(new BadgeSignal.StartAudioSignal(null, 8, ma, ina6, as));
		// Read with the same IPv6 address that was written as the sender.
		bs = BadgeSignal.read(null, new DataInputStream(new ByteArrayInputStream(by)), ina6);
		assertEquals(as.toString(), ((BadgeSignal.StartAudioSignal) bs).as.toString());

		BadgeSignal.HintSignal hs = new BadgeSignal.HintSignal("RecResults=hi Conf=80; ");
		hs.setSerialNo(3);
		bs = readBack(bytes(hs));
		assertEquals("Hint", bs.getName());
		assertEquals(3, bs.getSerialNo());
		assertEquals("RecResults=hi Conf=80; ", ((BadgeSignal.HintSignal) bs).sText);

		// The third constructor argument comes back as bRedirect.
		bs = readBack(bytes(new BadgeSignal.ServerNamesSignal("a,b", "a", true)));
		assertTrue(((BadgeSignal.ServerNamesSignal) bs).bRedirect);
		assertEquals(4, readBack(bytes(new BadgeSignal.AckSignal(null, ina))).getLogLevel());
		assertEquals("EndCall", readBack(bytes(new BadgeSignal.EndCallSignal(null, 1, ma, ina))).getName());
	}

	@Test
	void badSignatureOrUnknownCodeIsRefused() throws Exception
	{
		byte[] by = bytes(new BadgeSignal.LogOutSignal());
		by[0] = 0;
		// Zeroing the first byte breaks the signature, so the read must throw.
		assertThrows(IOException.class, () -> readBack(by));
		// A fresh array is used because by has already been corrupted at byte 0.
		byte[] by2 = bytes(new BadgeSignal.LogOutSignal());
		// The sixth byte holds the signal code, as the expected message shows.
		by2[5] = 99;
		IOException e = assertThrows(IOException.class, () -> readBack(by2));
		assertEquals("Unknown signal code 99", e.getMessage());
	}
}
