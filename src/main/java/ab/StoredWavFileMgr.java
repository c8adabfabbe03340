/*
 * Copies the wav resources packaged with the program into the temporary directory under lowercase
 * names. It records each base name in a sorted map so getStoredWavFile can answer lookups, then
 * logs the names. init must run before getStoredWavFile, because the map is created there.
 */
package ab;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class StoredWavFileMgr implements Constants
{
	private static StoredWavFileMgr swfm;
	/**
	 * Keys and values are the same lowercase base name without ".wav", so the map acts as a sorted
	 * set.
	 */
	private TreeMap tmStoredWavFiles;

	static StoredWavFileMgr get()
	{
		if (swfm == null) {
			new StoredWavFileMgr();
		}
		return swfm;
	}

	private StoredWavFileMgr()
	{
		swfm = this;
	}

	void init()
	{
		tmStoredWavFiles = new TreeMap();
		try
		{
			String sClassFiles = FU.getLocationClassFiles();
			if (sClassFiles.endsWith(".jar")) {
				getStoredWavFilesFromJar(sClassFiles);
			}
			else if (sClassFiles.endsWith("classes")) {
				getStoredWavFilesFromClasses(sClassFiles);
			}
			printStoredWavFileNames();
		}
		catch (IOException e) {
			Debug.fail(e);
		}
	}

	String getStoredWavFile(String sName)
	{
		// The lookup is case-insensitive, and the returned path has the lowercase name it was
		// extracted under.
		if (tmStoredWavFiles.get(sName.toLowerCase()) == null) {
			return null;
		}
		// For "Hello" this returns the temporary directory followed by "hello.wav".
		return TempFileMgr.get().getTempFileDir() + sName.toLowerCase() + ".wav";
	}

	private void getStoredWavFilesFromJar(String sClasses) throws IOException
	{
		// Jar file
		File fTempFileDir = new File(TempFileMgr.get().getTempFileDir());
		ZipFile zfABJar = new ZipFile(sClasses);
		for (Enumeration e = zfABJar.entries(); e.hasMoreElements();)
		{
			ZipEntry ze = (ZipEntry) e.nextElement();
			String sName = ze.getName();
			// The suffix test is case-sensitive, so a ".WAV" entry is skipped.
			if (sName.startsWith("resources/") && sName.endsWith(".wav"))
			{
				Log.log(4, "sName " + sName);
				// Removes the 10-character "resources/" prefix. "resources/Hello.wav" becomes
				// "hello.wav".
				sName = sName.substring(10).toLowerCase();
				FileOutputStream fos = new FileOutputStream(new File(fTempFileDir, sName));
				FU.copyInputStream(zfABJar.getInputStream(ze), fos);
				// Drops ".wav", so the map key is "hello".
				sName = sName.substring(0, sName.length() - 4);
				tmStoredWavFiles.put(sName, sName);
			}
		}
		zfABJar.close();
	}

	private void getStoredWavFilesFromClasses(String sClasses) throws IOException
	{
		// ClassFiles directory
		File fTempFileDir = new File(TempFileMgr.get().getTempFileDir());
		File fResourcesDir = new File(sClasses, "resources");
		if (!fResourcesDir.isDirectory()) {
			return;
		}

		String sFiles[] = fResourcesDir.list();
		for (int i = 0; i < sFiles.length; i++)
		{
			String sName = sFiles[i];
			
			if (sName.endsWith(".wav"))
			{
				sName = sName.toLowerCase();
				// Reads from the original name, because sName has already been lowercased and may
				// not match the file on disk.
				FileInputStream fis = new FileInputStream(new File(fResourcesDir, sFiles[i]));
				FileOutputStream fos = new FileOutputStream(new File(fTempFileDir, sName));
				FU.copyInputStream(fis, fos);
				sName = sName.substring(0, sName.length() - 4);
				tmStoredWavFiles.put(sName, sName);
			}
		}
	}

	private void printStoredWavFileNames()
	{
		// The keys come out of the TreeMap in alphabetical order; four names per line.
		int nStoredWavFiles = tmStoredWavFiles.size();
		Set s = tmStoredWavFiles.keySet();
		String sNames[] = (String []) s.toArray(new String [0]);
		int iName = 0;
		// (n + 3) / 4 rounds up. Nine names give 3 lines holding 4, 4 and 1 names.
		for (int iLine = 0; iLine < (nStoredWavFiles + 3) / 4; iLine++)
		{
			String sLine = "  ";
			if (iName < nStoredWavFiles) {
				sLine += Util.strStr(sNames[iName++], 30);
			}
			if (iName < nStoredWavFiles) {
				sLine += Util.strStr(sNames[iName++], 30);
			}
			if (iName < nStoredWavFiles) {
				sLine += Util.strStr(sNames[iName++], 30);
			}
			if (iName < nStoredWavFiles) {
				sLine += Util.strStr(sNames[iName++], 30);
			}
			Log.log(5, sLine);
		}
	}

}
