package ab;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhoneTest
{
	@Test
	void phoneRunCallsStreamsTheBuiltFileAndSendsDND(@TempDir File fDir) throws Exception
	{
		Run.writeWav(new File(fDir, "hello.wav"), 4000);
		Run.writeWav(new File(fDir, "tone.wav"), 6000);
		Files.writeString(new File(fDir, "phone.cmd").toPath(),
			"DND wait 1\nCALL wait 1\nPLAY hello.wav expect 8000 wait 1\nAP 0009ef00aa01\nDND wait 1\n"
			+ "CALL wait 1\nPLAY tone.wav expect 12000 wait 1\n");
		// -phone needs a -vcg and a -mac starting with aaaa.
		Run r = Run.ended(30, "ab.Ab", "-phone", "-dir", fDir.getPath(), "-cmd", "phone.cmd", "-ipServer", "127.0.0.1",
						  "-vcg", "127.0.0.1", "-mac", "aaaa00000001", "-ip", "127.0.0.2", "-phoneLogDir", fDir.getPath(),
						  "-csv", "out.csv");
		assertEquals(0, r.exitCode(), r.output());
		// The user agent's log is written to -phoneLogDir.
		String sLog = Files.readString(new File(fDir, "abUserAgent.log").toPath());
		// DND in standby goes through the user agent; the built file is a 44-byte header, the 8000
		// bytes of audio and 8000 of silence, answered before the stream returns
		assertTrue(sLog.matches("abUserAgent: registered aaaa00000001 via 127.0.0.1\nabUserAgent: DND at AP 010203040506\n"
			+ "abUserAgent: call at AP 010203040506\n(abUserAgent: hint .*\n){2}abUserAgent: stream .*__1\\.wav 16044 bytes\n"
			+ "(abUserAgent: hint .*\n){4}abUserAgent: DND at AP 0009ef00aa01\n"
			+ "abUserAgent: call at AP 0009ef00aa01\n(abUserAgent: hint .*\n){2}abUserAgent: stream .*__2\\.wav 20044 bytes\n"
			+ "(abUserAgent: hint .*\n){4}"), sLog);
		String sCsv = Files.readString(new File(fDir, "out.csv").toPath());
		assertTrue(sCsv.contains(",pass,RECOGNITION,99,8000,8000,hello.wav\n"), sCsv);
		// the last line's PLAY gets its row before the stop row
		assertTrue(sCsv.matches("(?s).*,pass,RECOGNITION,99,12000,12000,tone\\.wav\n[^\n]*,stop\n"), sCsv);
	}
}
