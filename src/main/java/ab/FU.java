package ab;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

/** File and path helper methods.
 */
public class FU
{
    /**
     * <p>Returns the path of a file by concatenating a directory, if any, and the file's path.</p>
     *
     * <p>Returns <code>null</code> if <code>sFile == null</code>. Otherwise,
     * <code>sFile</code> is hardcoded and will be returned unchanged if
     * its first character is a slash or backslash or its second character is a colon,
     * e.g. "C:". That is, it is of the form of a UNIX absolute path
     * or a DOS or Windows absolute path.</p>
     *
     * <p>When <code>sFile</code> is not deemed hardcoded, <code>sDirectory</code>, if not
     * <code>null</code>, is prepended.</p>
     *
     * @param sFile
     * @param sDirectory
     *
     * @return the resulting path
     */
    public static String get(String sFile, String sDirectory)
    {
        // A null file stays null, whatever the directory.
        if(sFile == null)
            return(null);
        else if (isHardCodedPath(sFile))
            return(sFile);
        
        // The directory is joined by plain concatenation, so it must already end with a separator;
        // forceDirectoryTerminatorChar gives that.
        return((sDirectory == null) ? sFile : sDirectory + sFile);
    }

    /**
     * <p>Reads an <code>InputStream</code> emptying it completely and writes the results to
     * an <code>OutputStream</code> finally closing the stream.</p>
     *
     * @param is an <code>InputStream</code> to read and then close.
     * @param os an <code>OutputStream</code> to write and then close.
     */
    public static void copyInputStream(InputStream is, OutputStream os)
    {
        try
        {
            byte abyBuffer[] = new byte[ 32768 ];
            int  cb;

            // A read of 0 also ends the copy, as does -1 at end of stream.
            while((cb = is.read(abyBuffer)) > 0)
                os.write(abyBuffer, 0, cb);

            // The streams are closed only on success; after an IOException they stay open when
            // Debug.fail returns.
            is.close();
            os.close();
        }
        catch(IOException e)
        {
            Debug.fail(e);
        }
    }

    /** <p>Returns the absolute path of the directory or jar file
     * the application's .class files were loaded from.</p>
     *
     * @return <p>a string containing the location of the class files
     */
    public static String getLocationClassFiles()
    {
      try
        {
          // Fails if the code source has no location; toURI turns escapes such as %20 into real
          // characters.
          File fABClasses = new File(Ab.class.getProtectionDomain().getCodeSource().getLocation().toURI());
          return fABClasses.getAbsolutePath();
        }
        catch (URISyntaxException e)
        {
            Debug.failQuick("FU.getLocationClassFiles " + e);
            return null;
        }
    }

    /**
     * <p>Returns the path of a DLL: next to the jar file, or in the <code>lib</code>
     * directory below a <code>classes</code> directory; otherwise <code>null</code>.</p>
     *
     * @param sDLLFile the DLL file name
     *
     * @return the DLL path, or <code>null</code>
     */
    public static String getDLLLocation(String sDLLFile)
    {
        String sABClasses = getLocationClassFiles();
        String sDLLPath;

        sDLLPath = null;

        // A jar puts the DLL beside it; a classes directory puts it in classes/lib; any other
        // location yields null.
        if (sABClasses.endsWith(".jar"))
        {
            String sDir = new File(sABClasses).getParent();
            sDLLPath = new File(sDir, sDLLFile).getAbsolutePath();
        }
        else if (sABClasses.endsWith("classes"))
        {
            sDLLPath = new File(sABClasses, "lib/" + sDLLFile).getAbsolutePath();
        }
        Log.log(3, "FU.getDLLLocation " + sDLLPath);
        return sDLLPath;
    }

   /**
    * <p>Fetches the current directory path for temp files</p>
    *
    * @return <p>a string containing the temp file directory path</p>
    *
    */
    static String getTempDirectory()
    {
        return(forceDirectoryTerminatorChar(System.getProperty("java.io.tmpdir")));
    }

    /**
    * <p>This method makes certain that a directory path terminates with a slash or backslash,
    * appending a slash if necessary.</p>
    *
    * @param sDirectoryName Path to be tested for terminating character and repaired if necessary.
    *
    * @return A corrected (if necessary) version of the passed-in sDirectoryName.
    *
    */
    public static String forceDirectoryTerminatorChar(String sDirectoryName)
    {
        // An empty name throws StringIndexOutOfBoundsException here.
        if(isDirSeparator(sDirectoryName.charAt(sDirectoryName.length() - 1)))
            return(sDirectoryName);

        return(sDirectoryName + '/');
    }

    private static boolean isHardCodedPath(String sFile)
    {
        // "/x" and "\\x" match by their first character, "C:x" by its second; "C:" with nothing
        // after it also counts.
        return((sFile.length() > 0 && isDirSeparator(sFile.charAt(0)))
               || (sFile.length() > 1 && sFile.charAt(1) == ':'));
    }

    private static boolean isDirSeparator(char ch)
    {
        return(ch == '/' || ch == '\\');
    }
}
