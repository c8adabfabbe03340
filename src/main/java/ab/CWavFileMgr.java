/*
 * Builds one playable mono 16-bit .wav temp file from a '+'-separated list of sound names, and
 * caches its path under that list. getConstructedWavFile creates a CWavFile for a list it has not
 * seen. construct resolves each name to a path and reads the audio that follows a fixed 44-byte
 * header. It can scale that audio toward full volume and zero random 288-sample frames, then
 * appends a block of zero bytes. writeFile adds the chunk sizes into a new header and writes the
 * header and chunks to a numbered file in the temp directory. The settings are read from Arguments
 * once, when the single instance is built.
 */
package ab;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

//################################################################################################
/*
**  Needed for the phone emulation - uses the abvomo library.
**  Takes one or more .wav files, strips their headers, strings the audio together,
**  appends silence and writes the result with a new header to a temp file.
*/

public class CWavFileMgr implements Constants
{

    /**
     * Single instance, set inside the constructor, so get() only has to call new and then return
     * this field.
     */
    private static CWavFileMgr cwfm;

    /**
     * Shared by every CWavFile; each frame-nulling decision draws one value from it, so the frames
     * that get nulled differ from run to run.
     */
    private static Random       r                = new Random();
    /**
     * Bytes skipped at the start of each input file; writeHeader writes eleven 4-byte fields,
     * which is also 44 bytes.
     */
    private static int          nHeaderBytes  = 44;
    /**
     * Used twice: as the count of zero bytes that addSilence appends, and as the sample rate in
     * the header. At 16-bit mono, 8000 bytes are 4000 samples, half a second at 8000 per second.
     */
    private static int          nSilenceSamples  = 8000;
    /**
     * Frame length in samples for doOverlayNulls; at two bytes per sample, 288 samples are 576
     * bytes.
     */
    private static int          nAudioSamples38msFrame = 288;
    /**
     * Maps the lower-cased '+' list to the path of the temp file built for it.
     */
    private HashMap             hmConstructedWavFiles;
    private String              sTempDir;
    /**
     * Base directory for names that end in .wav.
     */
    private String              sWavDir;
    private boolean             bAudioAdjust;
    /**
     * Counts the files written by every CWavFile of this manager, so each one gets a new name:
     * __1.wav, __2.wav and so on.
     */
    private int                 nFile;
    /**
     * Percent taken from the arguments; 0 turns frame nulling off completely.
     */
    private int                 iNullPercent;
    private double              dNullPercent;

//================================================================================================
    static CWavFileMgr get ()
    {
        // Singleton
        if (cwfm == null) new CWavFileMgr ();
        return cwfm;

    } // get

//================================================================================================
    private CWavFileMgr ()
    {
        cwfm = this;

        hmConstructedWavFiles = new HashMap ();

        Arguments arguments = Arguments.get ();
        // Falls back to the general directory when no .wav directory is given.
        sWavDir = (arguments.getWavDirectory () != null) ? arguments.getWavDirectory () : arguments.getDirectory ();

        // Temp files
        sTempDir = TempFileMgr.get ().getTempFileDir ();

        // Default is to adjust the .wav to max volume, but let user turn it off
        bAudioAdjust = !Arguments.get ().getDisableAudioAdjust ();

        // Idle network tests - null some percent of transmitted frames
        iNullPercent     = arguments.getNullPercent ();
        // Turned into a probability for isForceNullFrame; for example, 25 becomes 0.25.
        dNullPercent     = iNullPercent / 100.0;

    } // Constructor

//================================================================================================
    String getConstructedWavFile (String sWavFiles)
    {
        // The cache key is case-insensitive, so "A.wav+b.wav" and "a.WAV+B.wav" share one temp
        // file; the files are opened under the names as given.
        String sKey = sWavFiles.toLowerCase ();
        String sConstructedWavFile = (String) hmConstructedWavFiles.get (sKey);
        if (sConstructedWavFile == null)
        {
            // A new builder for each list, because CWavFile keeps the state of one build in its
            // fields.
            CWavFile cwf = new CWavFile ();
            sConstructedWavFile = cwf.construct (sWavFiles);
            // When construct fails it returns null, and that null is stored. HashMap.get also
            // returns null for it, so the next request for the same list builds again.
            hmConstructedWavFiles.put (sKey, sConstructedWavFile);
        }
        return sConstructedWavFile;

    } // getConstructedWavFile

//################################################################################################
    class CWavFile
    {
        /**
         * Open only while writeFile runs; writeBE, writeLE and writeByte all write through it.
         */
        private FileOutputStream    fos;
        private String[]            sFiles;
        /**
         * Byte arrays of raw audio in output order: one for each input file, then the silence
         * block. writeHeader adds up their lengths.
         */
        private ArrayList           alChunks;

//========================================================================================
        String construct (String sWavFiles)
        {
            try
            {
                // The '+' is escaped because split takes a regular expression; "a.wav+b.wav" gives
                // two names, played in that order.
                sFiles = sWavFiles.split ("\\+");
                alChunks = new ArrayList ();
                for (String sFile : sFiles)
                {
                    addFile (sFile);
                }
                // Silence has to be added before writeFile runs, because writeHeader counts it in
                // the sizes it writes.
                addSilence ();
                return writeFile ();
            }
            catch (Exception e)
            {
                // Any failure while resolving, reading or writing is reported here, and the caller
                // gets null instead of a path.
                Debug.fail (e);
                return null;
            }

        } // Construct

//========================================================================================
        private void addFile (String sFile) throws IOException
        {
            byte[] byHeader = new byte [nHeaderBytes];

            // Names ending in .wav become files under sWavDir, other names are looked up as stored
            // files, and either lookup raises if nothing is found.
            sFile = getWavFileAsPathName (sFile);
            File f = new File (sFile);
            int nSize = (int) f.length ();
            // Expects the audio to follow a 44-byte header and run to the end of the file; a file
            // shorter than 44 bytes gives a negative array size and throws.
            byte[] byAudioData = new byte [nSize - nHeaderBytes];
            FileInputStream fis = new FileInputStream (f);
            try
            {
                // Header
                fis.read (byHeader);
                // Data
                fis.read (byAudioData);
            }
            finally
            {
                // Closed even when a read throws.
                fis.close ();
            }

            // Voice quality tests
            if (bAudioAdjust)
            {
                // Both steps change the array in place and return it.
                byAudioData = doAudioAdjust (byAudioData, sFile);
            }

            // Idle network tests - null some percent of transmitted frames
            if (iNullPercent != 0)
            {
                byAudioData = doOverlayNulls (byAudioData, sFile);
            }

            // Chunks keep the order of the names in the list.
            alChunks.add (byAudioData);
        } // addFile

//========================================================================================
        /*
         *      Scale the audio so the largest value is 32,000 - nominally the maximum is 32,768.
         *      Leave some room.
         */
        private byte[] doAudioAdjust (byte[] byAudio, String sFile)
        {
            short[]     iAudio;
            short       iLargest = 0, iScale, iNumber;
            int         i;

            // Expects an even byte count. Each pair, byte i+1 and byte i, becomes one sample, and
            // the write-back below stores the low byte at i and the high byte at i+1.
            iAudio = new short[byAudio.length / 2];
            for (i = 0; i < byAudio.length; i += 2)
                iAudio[i / 2] = Util.makeShort (byAudio[i + 1], byAudio[i]);
            for (i = 0; i < iAudio.length; i++)
            {
                // The peak is taken over absolute values, so negative swings count as much as
                // positive ones.
                if (iAudio[i] < 0)
                    iNumber = (short) -iAudio[i];
                else
                    iNumber = iAudio[i];
                if (iNumber > iLargest)
                    iLargest = iNumber;
            }
            if (iLargest == 0 || iLargest >= 32000)  // silent, or won't multiply by anything!
                return byAudio;

            // Integer gain, so the new peak lands at or under 32000. A peak of 10000 gives a gain
            // of 3 and a new peak of 30000; a peak of 20000 gives 1, and the audio is left as it
            // is.
            iScale = (short) (32000 / iLargest);
            if (iScale > 1)
            {
                for (i = 0; i < byAudio.length; i += 2)
                {
                    // Samples are rescaled from the unpacked copy and written back over the
                    // original bytes.
                    iNumber = (short) (iAudio[i / 2] * iScale);
                    byAudio[i + 0] = (byte) (iNumber & 0x00ff);
                    byAudio[i + 1] = (byte) ((iNumber >> 8) & 0x00ff);
                }
            }

            return byAudio;

        } // doAudioAdjust

//========================================================================================
        private byte[] doOverlayNulls (byte[] byAudio, String sFile)
        {
            short[]     iAudio;
            int         nNulls;
            int         iNullStart, iNullEnd;
            int         nFrame;
            int         i, j;
            short       iNumber;

            nNulls = 0;

            // Unpacks samples the same way as doAudioAdjust.
            iAudio = new short[byAudio.length / 2];
            for (i = 0; i < byAudio.length; i += 2)
                iAudio[i / 2] = Util.makeShort (byAudio[i + 1], byAudio[i]);

            // number of whole 38 ms frames (288 audio samples each)
            nFrame = iAudio.length / nAudioSamples38msFrame;

            // Each frame is nulled on its own draw, so the number of nulled frames only averages
            // out to the percent. Samples after the last whole frame are never nulled: 10000
            // samples make 34 frames covering 9792 samples, which leaves 208 untouched.
            for (i = 0; i < nFrame; i++)
            {
                if (isForceNullFrame (i))
                {
                    nNulls++;
                    iNullStart = i * nAudioSamples38msFrame;
                    iNullEnd = iNullStart +  nAudioSamples38msFrame;
                    for (j = iNullStart; j < iNullEnd; j++)
                        iAudio[j] = 0;
                }
            }

            // now from shorts back to bytes in simple little endian format
            for (i = 0; i < byAudio.length; i += 2)
            {
                iNumber = iAudio[i / 2];
                byAudio[i + 0] = (byte) (iNumber & 0x00ff);
                byAudio[i + 1] = (byte) ((iNumber >> 8) & 0x00ff);
            }

            Log.log (3, sFile + " " + nFrame + " 38 ms frames - " + nNulls + " nulled");

            return byAudio;

        } // doOverlayNulls

//========================================================================================
        /*
         *  Randomly picks frames to null, with probability dNullPercent (0.0 - 1.0)
         */
        private boolean isForceNullFrame (int iFrame)
        {
            // nextDouble returns values from 0 up to but not including 1, so 0.0 never nulls a
            // frame and 1.0 always does.
            return (r.nextDouble () < dNullPercent);

        } // isForceNullFrame

//========================================================================================
        private void addSilence ()
        {
            // New Java byte arrays start at zero, so this block is 8000 bytes of silence.
            byte[] bySilence = new byte [nSilenceSamples];
            for (int i = 0; i < bySilence.length; i++)
                bySilence[i] = 0;
            alChunks.add (bySilence);

        } // addSilence

//========================================================================================
        private String getWavFileAsPathName (String sWavFile)
        {
            String sFullFileName;

            // Get from local
            if (sWavFile.toLowerCase ().endsWith (".wav"))
            {
                // FU.get receives the name and sWavDir; the resulting path has to exist on disk,
                // or the build stops with an exception.
                sFullFileName = FU.get (sWavFile, sWavDir);
                if (!new File (sFullFileName).exists ())
                    ABException.raise ("File doesn't exist: " + sFullFileName);
            }
            else
            {
                // Names without .wav are keys for StoredWavFileMgr; a null result means there is
                // no such stored file.
                sFullFileName = StoredWavFileMgr.get().getStoredWavFile (sWavFile);
                if (sFullFileName == null)
                    ABException.raise ("No stored .wav file for: " + sWavFile);
            }

            return sFullFileName;

        } // getWavFileAsPathName

//========================================================================================
        private String writeFile () throws IOException
        {
            String sFile;

            // The counter goes up before it is used, so the first file is __1.wav; the name is
            // joined directly onto sTempDir.
            nFile++;
            sFile = sTempDir + "__" + nFile + ".wav";
            fos = new FileOutputStream (new File (sFile));

            // The header comes first in the file and needs the full chunk list to know its sizes.
            writeHeader ();

            Iterator it = alChunks.iterator ();
            while (it.hasNext ())
                fos.write ((byte[]) it.next ());

            fos.close ();

            return sFile;

        } // writeFile

//========================================================================================
        private void writeHeader () throws IOException
        {
            int nAudioBytes;

            // Total audio bytes across all chunks, silence included.
            nAudioBytes = 0;
            Iterator it = alChunks.iterator ();
            while (it.hasNext ())
                nAudioBytes += ((byte[]) it.next ()).length;

            // Four-character tags are written big-endian so their bytes land in reading order.
            // Numeric fields use writeLE, or writeBE with their bytes already laid out in
            // little-endian order.
            writeBE (0x52494646);   // "RIFF"
            // The RIFF size counts everything after this field: the 36 remaining header bytes plus
            // the audio. Two 16000-byte files and the 8000-byte silence give 40000 audio bytes, so
            // 40036 is written here.
            writeLE (nAudioBytes + (nHeaderBytes - 8));
            writeBE (0x57415645);   // "WAVE" Format
            writeBE (0x666d7420);   // "fmt"
            // Written as the bytes 10 00 00 00, which a little-endian reader sees as 16.
            writeBE (0x10000000);   // format header size
            writeBE (0x01000100);   // pcm, 1 channel
            // The sample rate is the same constant as the silence length, 8000.
            writeLE (nSilenceSamples); // sample rate
            // The bytes 80 3e 00 00, read little-endian, are 16000: 8000 samples of 2 bytes each.
            writeBE (0x803e0000);   // byte rate : 16000
            writeBE (0x02001000);   // block align : 2, bits per sample : 16 bits
            writeBE (0x6461_7461);  // "data"
            // Size of the data chunk: the audio bytes only, without the header.
            writeLE (nAudioBytes);

        } // writeHeader

//================================================================================================
        private void writeBE (int i) throws IOException
        {
            // Most significant byte first.
            writeByte ((i >> 24) & 0xff);
            writeByte ((i >> 16) & 0xff);
            writeByte ((i >> 8) & 0xff);
            writeByte ((i >> 0) & 0xff);

        } // writeBE

//================================================================================================
        private void writeLE (int i) throws IOException
        {
            // Least significant byte first, as WAV numeric fields expect.
            writeByte ((i >> 0) & 0xff);
            writeByte ((i >> 8) & 0xff);
            writeByte ((i >> 16) & 0xff);
            writeByte ((i >> 24) & 0xff);

        } // writeLE

//================================================================================================
        private void writeByte (int i) throws IOException
        {
            // FileOutputStream.write(int) keeps only the low 8 bits, which the masks in the
            // callers already ensure.
            fos.write (i);

        } // writeByte

    } // CWavFile

} // CWavFileMgr
