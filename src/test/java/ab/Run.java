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
		// The child gets this JVM's class path, so it sees the classes of this build.
		List<String> lCmd = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path")));
		lCmd.addAll(Arrays.asList(sArgs));
		fOut = File.createTempFile("run", ".out");
		fOut.deleteOnExit();
		// Standard error goes into the same file, so output() shows both streams. Because the
		// output goes to a file, the child cannot block on a full pipe.
		p = new ProcessBuilder(lCmd).redirectErrorStream(true).redirectOutput(fOut).start();
	}

	/**
	 * The server stand-in on 127.0.0.1, once it listens.
	 */
	static Run server() throws Exception
	{
		Run server = new Run("stubs/SyvarioServer.java", "127.0.0.1");
		if (!server.waitFor("listening on 127.0.0.1", 30))
			throw new IllegalStateException(server.output());
		return server;
	}

	/**
	 * Runs the class to its end, at most iSeconds, and gives its output.
	 */
	static Run ended(int iSeconds, String... sArgs) throws Exception
	{
		Run r = new Run(sArgs);
		// The process is destroyed only after a timeout. exitCode() then gives the code of the
		// killed process.
		if (!r.p.waitFor(iSeconds, TimeUnit.SECONDS))
			r.stop();
		return r;
	}

	/**
	 * An 8 kHz 16-bit mono .wav of nSamples samples of a tone.
	 */
	static void writeWav(File f, int nSamples) throws Exception
	{
		java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(44 + 2 * nSamples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// 36 + 2 * nSamples is the RIFF size. 16000 is the byte rate: 8000 samples a second times
		// 2 bytes. For example, 4000 samples give 8000 data bytes, half a second of sound.
		bb.put("RIFF".getBytes()).putInt(36 + 2 * nSamples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
		  .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
		  .put("data".getBytes()).putInt(2 * nSamples);
		for (int i = 0; i < nSamples; i++)
			bb.putShort((short) (8000 * Math.cos(i / 5.0)));
		java.nio.file.Files.write(f.toPath(), bb.array());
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
		return waitFor(fOut, s, iSeconds);
	}

	/**
	 * Waits until the file holds s, at most iSeconds; true if it does.
	 */
	static boolean waitFor(File f, String s, int iSeconds) throws Exception
	{
		for (long lEnd = System.currentTimeMillis() + iSeconds * 1000L; System.currentTimeMillis() < lEnd; Thread.sleep(100))
			if (new String(java.nio.file.Files.readAllBytes(f.toPath())).contains(s))
				return true;
		// One last look after the deadline, so that text written in the final interval still
		// counts.
		return new String(java.nio.file.Files.readAllBytes(f.toPath())).contains(s);
	}

	void stop() throws Exception
	{
		p.destroy();
		p.waitFor();
	}
}
