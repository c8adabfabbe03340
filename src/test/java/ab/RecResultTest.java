/*
 * Checks how RecResult folds a stream of hints into one recognition result; the build helper
 * parses a fixed command line, then makes a result for a play command whose file and expected
 * phrase the tests read back.
 */
package ab;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RecResultTest
{
	static RecResult build(String... sMoreArgs)
	{
		String[] sArgs = {"-cmd", "x.cmd", "-ipServer", "127.0.0.1", "-ip", "127.0.0.2", "-csv", "x.csv", ""};
		// Slot 8 takes the first extra argument, else -badge, so each test parses nine arguments.
		sArgs[8] = sMoreArgs.length > 0 ? sMoreArgs[0] : "-badge";
		Arguments.parse(sArgs);
		return RecResult.build(null, CmdBadge.build("play a.wav expect x", 1, "t.cmd"));
	}

	@Test
	void hintsMakeOneResult()
	{
		RecResult rr = build();
		for (String sHint : new String[] {"Prompt: say a name", "Prompt: now", "Prompt completed", "YesOrNo",
				"RECOGNITION", "RecResults=John Smith, Jr Conf=87; ", "RecResults=other Conf=5; "})
			rr.analyzeHint(sHint);
		assertEquals("say_a_name+now", rr.sPrompts);
		assertEquals("RECOGNITION", rr.sRecognitionStatus);
		// The later RecResults hint is ignored; spaces become underscores and the comma a plus.
		assertEquals("John_Smith+_Jr", rr.sActual);
		assertEquals(87, rr.iConfidence);
		assertEquals("x", rr.sExpected);
		assertEquals("a.wav", rr.sFile);

		rr = build();
		rr.analyzeHint("RECOGNITION");
		rr.analyzeHint("NO_SPEECH_TIMEOUT");
		rr.analyzeHint("RecResults=17.0+11.5 Conf=0.87 Grammar=names");
		assertEquals("REJECTED", rr.sRecognitionStatus);
		assertEquals(87, rr.iConfidence);

		assertNull(RecResult.build(null, CmdBadge.build("play logout", -1, "")));
	}

	@Test
	void siteResultsAreDroppedWhenAsked()
	{
		RecResult rr = build("-ignoreSiteResult");
		rr.analyzeHint("RecResults=call-site1+bob-site2 Conf=50; ");
		assertEquals("call+bob", rr.sActual);
	}
}
