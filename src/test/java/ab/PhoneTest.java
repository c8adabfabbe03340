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
		Files.writeString(new File(fDir, "phone.cmd").toPath(), "CALL wait 1\nPLAY hello.wav wait 1\nDND wait 1\n");
		Run r = Run.ended(30, "ab.Ab", "-phone", "-dir", fDir.getPath(), "-cmd", "phone.cmd", "-ipServer", "127.0.0.1",
						  "-vcg", "127.0.0.1", "-mac", "aaaa00000001", "-ip", "127.0.0.2", "-phoneLogDir", fDir.getPath());
		assertEquals(0, r.exitCode(), r.output());
		String sLog = Files.readString(new File(fDir, "abUserAgent.log").toPath());
		// the built file: a 44-byte header, the 8000 bytes of audio and 8000 of silence
		assertTrue(sLog.matches("abUserAgent: registered aaaa00000001 via 127.0.0.1\nabUserAgent: call\n"
			+ "abUserAgent: stream .*__1\\.wav 16044 bytes\nabUserAgent: DND\n"), sLog);
	}
}
