package ab;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BadgeTest
{
	@Test
	void badgeRunAgainstTheServerWritesAPassRow(@TempDir File fDir) throws Exception
	{
		Run.writeWav(new File(fDir, "hello.wav"), 4000);
		Run.writeWav(new File(fDir, "Beep.wav"), 2000);
		// each play lasts as long as its audio, and the server hears each file's audio as a phrase;
		// a file is opened under its name as written
		Files.writeString(new File(fDir, "test.cmd").toPath(),
			"CALL wait 1\nPLAY hello.wav expect 8000\nPLAY Beep.wav expect 4000\nSTART wait 1\nAP 0009ef00aa01\n");
		Run server = Run.server();
		try {
			Run r = Run.ended(90, "ab.Ab", "-badge", "-dir", fDir.getPath(), "-cmd", "test.cmd", "-ipServer", "127.0.0.1",
							  "-ip", "127.0.0.2", "-n", "2", "-csv", "out.csv", "-cycles", "2", "-watchdog", "3");
			assertEquals(0, r.exitCode(), r.output());
			String sCsv = Files.readString(new File(fDir, "out.csv").toPath());
			assertFalse(sCsv.contains(",error,"), sCsv);
			// each badge runs the whole list twice, and the run ends after the last one
			for (String sBadge : new String[] {",127.0.0.2,null,", ",127.0.0.3,null,"}) {
				assertTrue(sCsv.contains(sBadge + "start\n"), sCsv);
				for (String sPass : new String[] {"pass,RECOGNITION,99,8000,8000,hello.wav\n", "pass,RECOGNITION,99,4000,4000,Beep.wav\n"})
					assertEquals(2, sCsv.split(java.util.regex.Pattern.quote(sBadge + sPass), -1).length - 1, sCsv);
				assertTrue(sCsv.contains(sBadge + "stop\n"), sCsv);
			}
		} finally {
			server.stop();
		}
	}

	@Test
	void hintsYesOrNoTheIfClauseAndTheWatchdog(@TempDir File fDir) throws Exception
	{
		Run.writeWav(new File(fDir, "a.wav"), 800);
		Files.writeString(new File(fDir, "f.cmd").toPath(), "CALL if active wait 1\nCALL if standby wait 1\n"
			+ "PLAY a.wav reply yes wait 3\nPLAY a.wav reply no wait 3\nPLAY a.wav reply no wait 3\n"
			+ "PLAY a.wav reply yes wait 3\nCALLHOLD a.wav\n");
		try (FakeServer fs = new FakeServer("127.0.0.9")) {
			Run r = new Run("ab.Ab", "-dir", fDir.getPath(), "-cmd", "f.cmd", "-ipServer", "127.0.0.9", "-ip", "127.0.0.20",
							"-watchdog", "4");
			try {
				// The first signal past any acks is the ping, code 3. Acking it lets the run go
				// on.
				assertEquals(3, fs.receiveAcked().getCode());
				// only the second CALL runs
				assertEquals(0, fs.receiveTouch());
				assertEquals(1, fs.receiveTouch());
				InetAddress ina = InetAddress.getByName("127.0.0.9");
				// Starting audio tells the badge where to send its plays: this server's audio port
				// 5100, which awaitAudio reads.
				fs.send(new BadgeSignal.StartAudioSignal(null, 0, MACAddr.maNull, ina,
					new AudioSettings.AS4(AudioSettings.mUnicast, AudioSettings.vtMuLaw, 1, new InetAddress[] {ina}, new int[] {5100}, 2)));

				String[][] sHintsAndTouches = {
					{"YesOrNo", "01"},							// reply yes: the call button
					{"YesOrNo", "3"},							// reply no: DND
					{"Anna;Anne", "YesOrNo", "01"},				// N-best: yes to the first
					{"new_party.wav", "YesOrNo", "3"},			// an unexpected call is declined
				};
				for (String[] sCase : sHintsAndTouches) {
					// Hints go out only after the play's audio has arrived, so each set answers
					// its own play.
					fs.awaitAudio();
					for (int i = 0; i < sCase.length - 1; i++)
						fs.send(sCase[i].endsWith(".wav") ? new BadgeSignal.PlayPromptSignal(sCase[i])
														   : new BadgeSignal.HintSignal(sCase[i]));
					// The expected touches are the codes as digits; "01" is touch 0 followed by
					// touch 1.
					String sTouches = "";
					for (char c : sCase[sCase.length - 1].toCharArray())
						sTouches += fs.receiveTouch();
					assertEquals(sCase[sCase.length - 1], sTouches, String.join(" ", sCase));
				}
				// CALLHOLD: press and hold, no answer, and the watchdog presses DND
				assertEquals(0, fs.receiveTouch());
				assertEquals(2, fs.receiveTouch());
				assertEquals(3, fs.receiveTouch());
				assertEquals(0, r.exitCode());
				assertTrue(r.output().contains("CmdBadge skipped due to IF clause."), r.output());
				// f.cmd:7 is the CALLHOLD line, cut off by -watchdog 4.
				assertTrue(r.output().contains("Watchdog timer for cmd at f.cmd:7 expired after 4 seconds."), r.output());
			} finally {
				r.stop();
			}
		}
	}

	@Test
	void unackedSignalsAreResentThenTheBadgeFailsOver(@TempDir File fDir) throws Exception
	{
		Files.writeString(new File(fDir, "f.cmd").toPath(), "CALL\n");
		try (FakeServer fs = new FakeServer("127.0.0.9")) {
			Run r = new Run("ab.Ab", "-dir", fDir.getPath(), "-cmd", "f.cmd", "-ipServer", "127.0.0.9",
							"-ipServer2", "127.0.0.10", "-ip", "127.0.0.21");
			try {
				BadgeSignal bs = fs.receive();
				// An ack carrying serial 7 rather than the ping's serial; the resends below go on
				// regardless.
				BadgeSignal.AckSignal ackStale = new BadgeSignal.AckSignal(null, null);
				ackStale.setSerialNo(7);
				fs.write(ackStale);
				// the first ping and ten resends of it, 500 ms apart, all with its serial number
				for (int i = 0; i < 10; i++) {
					BadgeSignal bsResent = fs.receive();
					assertEquals(3, bsResent.getCode());
					assertEquals(bs.getSerialNo(), bsResent.getSerialNo());
				}
				// Once the retries give out, the badge moves to the -ipServer2 address.
				assertTrue(r.waitFor("Current Server is 127.0.0.10", 5), r.output());
				assertTrue(r.output().contains("Too many retries! Giving up"), r.output());
			} finally {
				r.stop();
			}
		}
	}
}
