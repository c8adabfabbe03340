/*
 * Checks how CmdBadge.build parses one command line: its values and defaults, and the message for
 * each bad line. Then it parses a command file through CmdFileBadge after Arguments.parse has set
 * its directory and file.
 */
package ab;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CmdBadgeTest
{
	@Test
	void partsOfALineAreReadWithTheCommandsDefaults()
	{
		// The command name is case-insensitive and extra spaces are ignored. reply NO gives 0, and
		// the if value keeps the spelling it was written with.
		CmdBadge cmd = CmdBadge.build("play  a.wav+hello expect hello_world reply NO wait 3 duration 2 if Active", 7, "t.cmd");
		assertEquals(0, cmd.getCmdType());
		assertEquals("a.wav+hello", cmd.getWavFiles());
		assertEquals("hello_world", cmd.getExpectedResult());
		assertEquals(0, cmd.getReply());
		assertEquals(3, cmd.getWaitSeconds());
		assertEquals("Active", cmd.getIfState());
		// The file name and line number are joined with a colon.
		assertEquals("t.cmd:7", cmd.getFileAndLine());
		assertFalse(cmd.isInternal());

		cmd = CmdBadge.build("Genie x.wav", 1, "t.cmd");
		// Without expect, the expected result is null rather than "".
		assertNull(cmd.getExpectedResult());
		assertEquals(0, cmd.getReply());
		// GENIE waits 2 seconds unless a wait value is given, while UNTIL below defaults to 0.
		assertEquals(2, cmd.getWaitSeconds());
		assertEquals("", cmd.getIfState());
		// CALL defaults to reply 1.
		assertEquals(1, CmdBadge.build("call", -2, "").getReply());
		// Built with line -2 and an empty file name, the command counts as internal.
		assertTrue(CmdBadge.build("call", -2, "").isInternal());

		cmd = CmdBadge.build("UNTIL record_message", 1, "t.cmd");
		assertEquals("record_message", cmd.getUntilPrompt());
		assertNull(cmd.getUntilSignal());
		assertEquals(0, cmd.getWaitSeconds());
		cmd = CmdBadge.build("until signal EndCall wait 9", 1, "t.cmd");
		assertEquals("EndCall", cmd.getUntilSignal());
		assertEquals(9, cmd.getWaitSeconds());

		// The AP MAC comes back in lowercase hex.
		assertEquals("0009ef00aabb", CmdBadge.build("AP 0009EF00AABB", 1, "t.cmd").getAPMACAddr().toHexString());
		assertEquals("more.cmd", CmdBadge.build("FILE more.cmd", 1, "t.cmd").getCmdFile());
	}

	@Test
	void badLinesRaiseTheirReason()
	{
		// Each row holds the start of the expected message first and then the line.
		String[][] sCases = {
			{"Unknown command: jump", "jump"},
			{"START does not take expect", "start expect yes"},
			{"IDLE does not take wait", "idle wait 3"},
			{"No value after wait", "call wait"},
			{"Bad number after wait: x", "dnd wait x"},
			{"reply must be yes or no: maybe", "call reply maybe"},
			{"if must be active or standby: busy", "call if busy"},
			{"AP MAC must be 12 digits", "ap 0009ef"},
			{"AP requires an AP MAC address", "ap"},
			{"PLAY requires .wav files", "play wait 2"},
			{"Unexpected 'b.wav' for PLAY", "play a.wav b.wav"},
			{"UNTIL requires a prompt or signal name", "until wait 4"},
			{"FILE requires a file name", "file"},
		};
		for (String[] sCase : sCases) {
			ABException e = assertThrows(ABException.class, () -> CmdBadge.build(sCase[1], 1, "t.cmd"), sCase[1]);
			// startsWith allows the message to carry further detail after the reason.
			assertTrue(e.getMessage().startsWith(sCase[0]), e.getMessage());
		}
	}

	@Test
	void commandFileIncludesFilesAndStopsOnBadLines(@TempDir File fDir) throws Exception
	{
		// Lines starting with # or ;, and blank lines, are skipped, and FILE splices more.cmd in
		// at its own place.
		Files.writeString(new File(fDir, "main.cmd").toPath(), "# comment\n\ncall wait 1\nfile more.cmd\n; other\nidle\n");
		Files.writeString(new File(fDir, "more.cmd").toPath(), "dnd\nstart\n");
		// The directory and command file come from the parsed arguments, so this must run before
		// CmdFileBadge.parse.
		Arguments.parse(new String[] {"-dir", fDir.getPath(), "-cmd", "main.cmd", "-ipServer", "127.0.0.1", "-ip", "127.0.0.2"});
		CmdFileBadge cfb = new CmdFileBadge();
		cfb.parse();
		String sNames = "";
		for (CmdBadge cmd = cfb.getNext(); cmd != null; cmd = cfb.getNext())
			sNames += cmd.getCmdName() + " ";
		assertEquals("CALL DND START IDLE ", sNames);
		// After getNext returns null, the next call starts again at the first command.
		assertEquals("CALL", cfb.getNext().getCmdName());

		// A bad line in the included file fails the whole parse, and the error names the main
		// file.
		Files.writeString(new File(fDir, "more.cmd").toPath(), "dnd\nplay\n");
		ABException e = assertThrows(ABException.class, () -> cfb.parse());
		assertEquals("Errors found in main.cmd", e.getMessage());
	}
}
