/*
 * Collects the recognition hints for one command and turns them into a single CSV result row.
 * build returns null when no CSV results file is configured or the command is internal, so callers
 * must handle a missing result. analyzeHint is called once per hint. Prompt hints are gathered
 * into sPrompts, the first RecResult hint sets the actual text and confidence, and status words
 * set sRecognitionStatus. writeCsv then logs the status, confidence, expected text, actual text
 * and wav files.
 */
package ab;

import java.util.Vector;

public class RecResult implements Constants
{
	Badge b;
	String sFile;
	String sExpected;
	String sActual;
	String sRecognitionStatus;
	int iConfidence;
	boolean bRecResultFound;
	/**
	 * Time of the first recognition-related hint; later hints leave it unchanged.
	 */
	long lMillisRecognitionHint;

	// Parsing of hints gets complicated. We need to coalesce several hints into one.
	Vector vPromptHints;
	String sPrompts;

	static final String sKnownRecognitionStatus[] =
	{
		"RECOGNITION", "REJECTED", "SPEECH_TOO_EARLY", "NO_SPEECH_TIMEOUT",  "TOO_MUCH_SPEECH_TIMEOUT",
		"RECOGNIZER_TOO_SLOW_TIMEOUT", "UNEXPECTED_KEY", "ENROLLMENT", "EMPTY", "EXCEPTION"
	};

	static RecResult build(Badge b, CmdBadge cmd)
	{
		if (Arguments.get().getCsvResultsFile() == null) {
			return null;
		}
		if (cmd.isInternal()) {
			return null;
		}
		return new RecResult(b, cmd);
	}

	private RecResult(Badge b, CmdBadge cmd)
	{
		this.b = b;
		sActual = "NO_ACTUAL";
		vPromptHints = new Vector();
		sPrompts = "";
		sFile = cmd.getWavFiles();
		sExpected = cmd.getExpectedResult();
	}

	public void analyzeHint(String sHint)
	{
		if (isPromptHint(sHint)) {
			analyzePromptHint(sHint);
			return;
		}
		if (bRecResultFound) {
			// We already found one RecResults hint. Ignore additional, spurious hints.
			return;
		}

		if (sHint.equalsIgnoreCase("YesOrNo")) {
			return;
		}
		// Matching here is loose, but doAnalyzeRecResultHint asserts the hint holds "RecResults="
		// and " Conf=".
		if (sHint.indexOf("RecResult") != -1) {
			analyzeRecResultHint(sHint);
			bRecResultFound = true;
		}
		else if (isKnownRecognitionStatus(sHint))
		{
			if (sRecognitionStatus != null
			&& sRecognitionStatus.equalsIgnoreCase("RECOGNITION")
			&& sHint.equalsIgnoreCase("NO_SPEECH_TIMEOUT")) {
				// Gotcha - RecResult hint is coming later.
				// This is NO_SPEECH_TIMEOUT but also REJECTED.
				sHint = "REJECTED";
				Log.log(3, "RECOGNITION followed by NO_SPEECH_TIMEOUT becomes REJECTED");
			}
			sRecognitionStatus = sHint;
		}
		else {
			Debug.fail("Can't analyze hint: " + sHint);
		}

		// YesOrNo hints and hints arriving after a RecResult hint return early, so they never set
		// this time.
		if (lMillisRecognitionHint == 0) {
			lMillisRecognitionHint = System.currentTimeMillis();
		}
	}

	public void writeCsv()
	{
		CsvLog.logRecResult(b, sRecognitionStatus, iConfidence, sExpected, sActual, sFile);
	}

	private boolean isKnownRecognitionStatus(String sHint)
	{
		for (int i = 0; i < sKnownRecognitionStatus.length; i++)
		{
			if (sKnownRecognitionStatus[i].equalsIgnoreCase(sHint)) {
				return true;
			}
		}
		return false;
	}

	private boolean isPromptHint(String sHint)
	{
		if (sHint.startsWith("Prompt")) {
			return true;
		}
		return false;
	}

	private void analyzePromptHint(String sHint)
	{
		if (sHint.startsWith("Prompt: "))
		{
			// Drops the 8-character "Prompt: " prefix.
			vPromptHints.addElement(sHint.substring(8));
		}
		else if (sHint.equalsIgnoreCase("Prompt completed"))
		{
			buildHintString();
		}
		else
		{
			Debug.fail("Unknown Prompt hint: " + sHint);
		}
	}

	private void buildHintString()
	{
		StringBuffer sb = new StringBuffer();
		int nElements = vPromptHints.size();
		for (int i = 0; i < nElements; i++)
		{
			if (i != 0) {
				sb.append('+');
			}
			sb.append(vPromptHints.elementAt(i));
		}
		// For example, the hints "Welcome" and "Say your name" become "Welcome+Say_your_name". The
		// clear lets the next prompt group start empty.
		sPrompts = new String(sb).replace(' ', '_');
		vPromptHints.clear();
	}

	private void analyzeRecResultHint(String sHint)
	{
		try
		{
			doAnalyzeRecResultHint(sHint);
			sActual = sActual.replace(',', '+');
			sActual = sActual.replace(' ', '_');

			// Example: "yes-s1,no-s2" becomes "yes-s1+no-s2". The regex turns it into "yes+no-s2",
			// and the last-dash cut leaves "yes+no".
			if (Arguments.get().isIgnoreSiteResult() && sActual.contains("-")) {
				sActual = sActual.replaceAll("-[^\\+]*\\+", "\\+");
				if (sActual.contains("-"))
					sActual = sActual.substring(0, sActual.lastIndexOf("-"));
			}
		}
		catch (Exception e)
		{
			// Parse errors, such as a missing " Conf=" or a non-numeric confidence, end up here.
			// sActual keeps whatever was assigned before the failure.
			System.err.println("Can't parse: " + sHint);
			Debug.fail(e);
		}
	}

	private void doAnalyzeRecResultHint(String sHint)
	{
		int iRecResultOffset = sHint.indexOf("RecResults=");
		Debug.assertx(iRecResultOffset != -1);

		int iConfOffset = sHint.indexOf(" Conf=");
		Debug.assertx(iConfOffset != -1);

		// 11 is the length of "RecResults=". For "RecResults=yes Conf=85; ...", sActual is "yes".
		sActual = sHint.substring(iRecResultOffset + 11, iConfOffset);

		int iEndConfOffset = sHint.indexOf("; ");
		if (iEndConfOffset == -1) {
			// No "; " terminator: the confidence ends at " Grammar=" instead.
			iEndConfOffset = sHint.indexOf(" Grammar=");
		}
		String sConf = sHint.substring(iConfOffset + 6, iEndConfOffset);
		if (sConf.indexOf(".") != -1) {
			// Things like this: RecResult(s)=17.0+11.5510268 Conf=169.31477 WQS
			sConf = sHint.substring(iConfOffset + 8, iEndConfOffset);
		}

		// With the example above, sConf is "85" and iConfidence becomes 85. Non-numeric text
		// throws NumberFormatException, which the caller catches.
		iConfidence = Integer.parseInt(sConf);
	}

}
