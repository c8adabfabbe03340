package ab;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a class of this build in its own JVM, as a user starts it, and collects its output.
 */
class Run
{
	final Process p;
	final File fOut;

	Run(String... sArgs) throws Exception
	{
		List<String> lCmd = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path")));
		lCmd.addAll(Arrays.asList(sArgs));
		fOut = File.createTempFile("run", ".out");
		fOut.deleteOnExit();
		p = new ProcessBuilder(lCmd).redirectErrorStream(true).redirectOutput(fOut).start();
	}

	/**
	 * Runs the class to its end, at most iSeconds, and gives its output.
	 */
	static Run ended(int iSeconds, String... sArgs) throws Exception
	{
		Run r = new Run(sArgs);
		if (!r.p.waitFor(iSeconds, TimeUnit.SECONDS))
			r.stop();
		return r;
	}

	int exitCode() throws Exception
	{
		return p.waitFor();
	}

	String output() throws Exception
	{
		return new String(java.nio.file.Files.readAllBytes(fOut.toPath()));
	}

	/**
	 * Waits until the output holds s, at most iSeconds; true if it does.
	 */
	boolean waitFor(String s, int iSeconds) throws Exception
	{
		for (long lEnd = System.currentTimeMillis() + iSeconds * 1000L; System.currentTimeMillis() < lEnd; Thread.sleep(100))
			if (output().contains(s))
				return true;
		return output().contains(s);
	}

	void stop() throws Exception
	{
		p.destroy();
		p.waitFor();
	}
}
