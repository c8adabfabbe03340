/*
 * Starts main classes as separate runs through Run.ended and checks the printed text and the exit
 * code. The checks cover the usage text, help for each mode, rejected argument combinations, and
 * MAC address increment with carry.
 */
package ab;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ArgumentsTest
{
	@Test
	void usageIsPrintedWithNoArgumentsOrWithQuestionMark() throws Exception
	{
		// Both no arguments and "-?" must print the usage text.
		for (String[] sArgs : new String[][] { {}, {"-?"} }) {
			String[] sCmd = new String[sArgs.length + 1];
			sCmd[0] = "ab.Ab";
			// The class name goes first and the arguments follow. For example, {"-?"} becomes
			// {"ab.Ab", "-?"}.
			System.arraycopy(sArgs, 0, sCmd, 1, sArgs.length);
			Run r = Run.ended(20, sCmd);
			assertTrue(r.output().contains("-cmd someName.cmd                          (Required cmd file)"), r.output());
			assertEquals(1, r.exitCode());
		}
	}

	@Test
	void helpListsTheCommandsOfEachMode() throws Exception
	{
		Run r = Run.ended(20, "ab.Ab", "-help", "badge");
		assertTrue(r.output().contains("\tGENIE WavFiles [expect Expected]"), r.output());
		r = Run.ended(20, "ab.Ab", "-help", "HTTP");
		assertTrue(r.output().contains("SENDTEXT            SENDMESSAGE                 user_id text"), r.output());
		// An unrecognised help mode falls back to the usage text.
		r = Run.ended(20, "ab.Ab", "-help", "other");
		assertTrue(r.output().contains("usage:"), r.output());
	}

	@Test
	void mistakesOnTheCommandLineAreReported() throws Exception
	{
		// Each row holds the expected message first and the command-line arguments after it.
		String[][] sCases = {
			{"-cmd not specified", "-ipServer", "127.0.0.1"},
			{"-ipServer not specified", "-cmd", "x.cmd"},
			{"Value after -apmac must be 12 digits", "-cmd", "x.cmd", "-ipServer", "127.0.0.1", "-apmac", "12"},
			{"Unknown argument: -bogus", "-cmd", "x.cmd", "-bogus"},
			{"Argument missing at end", "-cmd"},
			{"-badge: -mac must start with 0009ef", "-cmd", "x.cmd", "-ipServer", "127.0.0.1", "-mac", "aaaa00000001"},
			{"-phone: -mac required and must start with aaaa", "-phone", "-vcg", "127.0.0.1", "-cmd", "x.cmd",
				"-ipServer", "127.0.0.1", "-ip", "127.0.0.2", "-mac", "0009ef000001"},
			{"-vcg required with -comet", "-comet", "-cmd", "x.cmd", "-ipServer", "127.0.0.1"},
			{"-user required with -http", "-http", "-cmd", "x.cmd", "-ipServer", "127.0.0.1"},
		};
		for (String[] sCase : sCases) {
			// The clone's first slot, which holds the message, is overwritten with the class name.
			// For example, {"Argument missing at end", "-cmd"} runs as {"ab.Ab", "-cmd"}.
			String[] sCmd = sCase.clone();
			sCmd[0] = "ab.Ab";
			Run r = Run.ended(20, sCmd);
			// Only containment is checked, so the output may carry more text around the message.
			assertTrue(r.output().contains(sCase[0]), r.output());
			assertEquals(1, r.exitCode());
		}
	}

	@Test
	void macAddressIsIncrementedWithCarry() throws Exception
	{
		// Adding 3 carries past the low byte: 0xff + 3 = 0x102, which gives ...000102.
		Run r = Run.ended(20, "ab.MACAddr", "0009ef0000ff", "3");
		assertEquals("0009ef000102", r.output().trim());
		// "" is the null address, which stays as it is
		r = Run.ended(20, "ab.MACAddr", "", "3");
		// The output is a full twelve digits, with the 3 added to an all-zero address.
		assertEquals("000000000003", r.output().trim());
	}
}
