/*
 * Copies the DLLs packaged with the program into the shared temporary directory. init picks the
 * jar or the classes directory by the suffix of the class location. Any other location copies
 * nothing. getStoredDllFile only builds a path and does not check that the file exists.
 */
package ab;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class StoredDllFileMgr implements Constants
{
	private static StoredDllFileMgr sdfm;

	/**
	 * Lazily created single instance. The constructor stores itself in sdfm, so the bare new is
	 * enough.
	 */
	public static StoredDllFileMgr get()
	{
		if (sdfm == null) {
			new StoredDllFileMgr();
		}
		return sdfm;
	}

	private StoredDllFileMgr()
	{
		sdfm = this;
	}

	public void init()
	{
		try
		{
			String sClassFiles = FU.getLocationClassFiles();
			if (sClassFiles.endsWith(".jar")) {
				getStoredDllFilesFromJar(sClassFiles);
			}
			else if (sClassFiles.endsWith("classes")) {
				getStoredDllFilesFromClasses(sClassFiles);
			}
		}
		catch (IOException e) {
			Debug.fail(e);
		}
	}

	public String getStoredDllFile(String sName)
	{
		// Plain concatenation works because the temporary directory string ends with '/'.
		return TempFileMgr.get().getTempFileDir() + sName;
	}

	private void getStoredDllFilesFromJar(String sClasses) throws IOException
	{
		// Jar file
		File fTempFileDir = new File(TempFileMgr.get().getTempFileDir());
		ZipFile zfABJar = new ZipFile(sClasses);
		for (Enumeration e = zfABJar.entries(); e.hasMoreElements();)
		{
			ZipEntry ze = (ZipEntry) e.nextElement();
			// Matching ignores case, so "LIB/X.DLL" also matches; the file keeps its name.
			String sName = ze.getName();
			if (sName.toLowerCase().startsWith("lib/") && sName.toLowerCase().endsWith(".dll"))
			{
				Log.log(4, "Loading DLL " + sName);
				// Strips the 4-character "lib/" prefix, so "lib/foo.dll" is written as "foo.dll".
				sName = sName.substring(4);
				FileOutputStream fos = new FileOutputStream(new File(fTempFileDir, sName));
				FU.copyInputStream(zfABJar.getInputStream(ze), fos);
			}
		}
		zfABJar.close();
	}

	private void getStoredDllFilesFromClasses(String sClasses) throws IOException
	{
		// ClassFiles directory
		File fTempFileDir = new File(TempFileMgr.get().getTempFileDir());
		File fLibDir = new File(sClasses, "lib");
		// With no lib directory, nothing is copied.
		if (!fLibDir.isDirectory()) {
			return;
		}

		String sFiles[] = fLibDir.list();
		for (int i = 0; i < sFiles.length; i++)
		{
			String sName = sFiles[i];
			
			// Unlike the jar case, only the suffix is tested here, and case is ignored.
			if (sName.toLowerCase().endsWith(".dll"))
			{
				FileInputStream fis = new FileInputStream(new File(fLibDir, sName));
				FileOutputStream fos = new FileOutputStream(new File(fTempFileDir, sName));
				FU.copyInputStream(fis, fos);
			}
		}
	}


}
