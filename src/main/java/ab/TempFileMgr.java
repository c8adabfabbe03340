/*
 * Owns the temporary directory for this run. The directory is created when the single instance is
 * first requested. init calls createTempFileDir again, but that returns at once because the path
 * is already set. killTempFiles deletes the files directly inside the directory, then the
 * directory itself.
 */
package ab;

import java.io.File;

public class TempFileMgr implements Constants
{
	private static TempFileMgr tfm;
	private File fTempFileDir;
	private String sTempFileDir;

	static TempFileMgr get()
	{
		if (tfm == null) {
			new TempFileMgr();
		}
		return tfm;
	}

	private TempFileMgr()
	{
		tfm = this;
		createTempFileDir();
	}

	String getTempFileDir()
	{
		return sTempFileDir;
	}

	void init()
	{
		createTempFileDir();
	}

	void killTempFiles()
	{
		try
		{
			// listFiles returns null if the directory is missing. The loop then throws, and the
			// catch only logs it.
			File fTempFiles[] = fTempFileDir.listFiles();
			for (File f : fTempFiles) {
				f.delete();
			}
			fTempFileDir.delete();
		}
		catch (Exception e) {
			Log.log(3, "Exception thrown in cleanup (ignored: " + e.getMessage());
		}
	}

	private void createTempFileDir()
	{
		// Keeps the path fixed once chosen, so every caller shares one directory.
		if (sTempFileDir != null) {
			return;
		}
		// The name comes from the clock modulo 1000000, so it is not unique. The '/' separators
		// serve on Windows too.
		sTempFileDir = FU.getTempDirectory() + "ab_temp/" + randomNumber() + "/";
		fTempFileDir = new File(sTempFileDir);
		fTempFileDir.mkdirs();
		Log.log(5, "Temporary files directory: " + sTempFileDir);
	}

	private long randomNumber()
	{
		return System.currentTimeMillis() % 1000000;
	}

}
