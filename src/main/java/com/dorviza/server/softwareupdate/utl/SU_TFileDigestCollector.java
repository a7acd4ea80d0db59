package com.dorviza.server.softwareupdate.utl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Walks a folder tree and lists each file's path relative to the folder, together with its
 * lowercase hex digest.
 */
public class SU_TFileDigestCollector
{

    /** Constructor TFileDigestCollector
    */
    public SU_TFileDigestCollector()
    {
        super();
    }

    /** Method setFolder.
    * @param inFolder
    */
    public void setFolder(File inFolder)
    {
        iFolder = inFolder;
    }

    /** Method setPattern.
    * @param inPattern
    */
    public void setPattern(String inPattern)
    {
        iPattern = inPattern;
    }

    /** Method setMessageDigest.
    * @param inMessageDigest*/
    public void setMessageDigest(MessageDigest inMessageDigest)
    {
        iMessageDigest = inMessageDigest;
    }

    /** Method setDebug.
    * @param inDebug*/
    public void setDebug(boolean inDebug)
    {
        iDebug = inDebug;
    }

    /** Method Collect.
    * @return List
    */
    public List<String> Collect()
    {
        // safeguards
        if (iFolder==null) return null;
        // Both the folder and the digest must be set, otherwise the result is null.
        if (iMessageDigest==null) return null;
        if (iDebug==true) System.out.println("TFileDigestCollector:Scanning folder " + iFolder);
        if (iDebug==true && iPattern!=null) System.out.println("TFileDigestCollector:using pattern " + iPattern);
        FilenameFilter lFilter;
        if (iPattern!=null)
        {
            lFilter = new SU_TFileSizeCollector.TFilter(iPattern);
        }
        else
        {
            lFilter = null;
        }
        // Subfolders are always descended; the pattern only filters the names listed in each
        // folder.
        List<File> lFileList = collectFiles(iFolder, lFilter);
        if (lFileList.isEmpty()==true)
        {
            if (iDebug==true) System.out.println("TFileDigestCollector:no files found in " + iFolder);
            // Returns null, not an empty listing, when no file is found.
            return null;
        }
        List<String> lStringList = new ArrayList<>();

        for (File lFile : lFileList)
        {
            String lFileName = lFile.getAbsolutePath();
            // Example: folder C:\app and file C:\app\bin\x.dll give \bin\x.dll, then /bin/x.dll
            // below, then bin/x.dll.
            lFileName = lFileName.replace(iFolder.getAbsolutePath(), "");
            lFileName = lFileName.replace("\\", "/");
            if (lFileName.startsWith("/"))
            {
                lFileName = lFileName.substring(1);
            }
            lStringList.add(lFileName);
        }

        // After the case-insensitive sort the relative names are resolved again against iFolder.
        // The listing holds the algorithm name first, then pairs of name and hex digest.
        String[] lFilelisting = new String[lStringList.size()];
        lStringList.toArray(lFilelisting);
        // process children
        Arrays.sort(lFilelisting, String.CASE_INSENSITIVE_ORDER);
        // create arraylist with an initial capacity equal to the item count (filename+checksum)
        // it could be bigger in case iPattern!=null, we accept this
        List<String> lListing = new ArrayList<>(lFilelisting.length*2+1);
        // add info about the digest used
        lListing.add(iMessageDigest.getAlgorithm());
        // start processing children files of this folder
        for (int i=0;i<lFilelisting.length;i++)
        {
            // get absolute file
            File lFile = new File (iFolder, lFilelisting[i]);
            // listFiles(filter) also returns directories whose name matches, and they are dropped
            // here.
            if (lFile.isDirectory()==false)
            {
                // collect file digest
                if (iDebug==true) System.out.println("TFileDigestCollector:calculating digest for " + lFile.toString());
                final String kCheckSum = CalcDigest(lFile,iMessageDigest, iDebug);
                // A file whose digest fails is left out of the listing, reported only when debug
                // is on.
                if (kCheckSum!=null)
                {
                    // add info to listing
                    lListing.add(lFilelisting[i]);      // filename
                    lListing.add(kCheckSum);            // digest
                }
            }
        }
        return lListing;
    }

    private List<File> collectFiles(File inDir, FilenameFilter inFilter)
    {
        List<File> oFilelist = new ArrayList<>();

        // First, handle the subdirs - using direct filesystem methods
        File[] lPathlist = inDir.listFiles();
        if (lPathlist==null)
        {
            // not a readable folder
            return oFilelist;
        }
        for (File lSubDir : lPathlist)
        {
            // Recursion has no depth limit, and each folder lists its subfolders' files before its
            // own.
            if (lSubDir.isDirectory()) oFilelist.addAll(collectFiles(lSubDir, inFilter));
        }

        // Handle the files in this dir - using filesystem methods, applying the filter
        File[] lFilelist;
        // This tests iPattern rather than inFilter. They agree because Collect passes null exactly
        // when iPattern is null.
        if (iPattern!=null)
        {
            lFilelist = inDir.listFiles(inFilter);
        }
        else
        {
            lFilelist = inDir.listFiles();
        }
        if (lFilelist==null)
        {
            lFilelist = new File[0];
        }
        oFilelist.addAll(Arrays.asList(lFilelist));

        // return the set of collected files, including the subdir files
        return oFilelist;
    }

    /**
    * Method CalcDigest.
    * @param inFile
    * @param inMessageDigest
    * @return String - the calculated digest or null if something went wrong
    */
    private static String CalcDigest(File inFile, MessageDigest inMessageDigest, boolean inDebug)
    {
        byte[] lDigestBytes = null;
        try (FileInputStream lFIS = new FileInputStream(inFile))
        {
            // One MessageDigest is shared by all files, so it is reset per file and the collector
            // cannot digest files concurrently.
            inMessageDigest.reset();                    // reset the object to initial values
            // calc message digest
            int lNumBytesRead = 1;                  // a dummy value to enter the while loop
            final int kBlockSize = 16 * 1024;
            byte[] lBuffer = new byte[kBlockSize];
            // process the incoming file
            while (lNumBytesRead > 0)
            {
                // read a part from file
                lNumBytesRead = lFIS.read(lBuffer);
                // read returns -1 at end of file. It cannot return 0 because the buffer is
                // non-empty.
                if (lNumBytesRead > 0)                              // <0 at the end of file
                {
                    inMessageDigest.update(lBuffer, 0 , lNumBytesRead);
                }
            }
            lDigestBytes = inMessageDigest.digest();    // get the byte array
        }
        catch (Exception e)
        {
            // could be file not found, io exception or others, in any case, ignore
            if (inDebug==true)
            {
                System.out.println ("TFileDigestCollector:Problem calculating digest for " + inFile);
                e.printStackTrace();
            }
        }
        // get the hexstring
        String oCheckSum = null;
        if (lDigestBytes!=null)
        {
            oCheckSum = calcHexString(lDigestBytes);
        }
        return oCheckSum;
    }

    // =========================
    // utility for hex string calculation, lowercase hex digits
    private final static byte[] HEX_CHAR_TABLE =
    {
        (byte)'0', (byte)'1', (byte)'2', (byte)'3',
        (byte)'4', (byte)'5', (byte)'6', (byte)'7',
        (byte)'8', (byte)'9', (byte)'a', (byte)'b',
        (byte)'c', (byte)'d', (byte)'e', (byte)'f'
    };

    private static String calcHexString(byte[] inSourceCharBuffer)
    {
        // Two characters per byte, so a 20-byte digest gives 40 characters.
        byte[] lLineBuffer = new byte[2 * inSourceCharBuffer.length];
        int lPosition=0;
        for (byte b : inSourceCharBuffer)
        {
            // Masking maps a negative byte into 0..255. Byte -89 becomes 167 (0xA7), which gives
            // 'a' then '7'.
            int i = b & 0xFF;
            lLineBuffer[lPosition++] = HEX_CHAR_TABLE[i >>> 4];    // upper 4 bits
            lLineBuffer[lPosition++] = HEX_CHAR_TABLE[i & 0x0F];   // lower 4 bits
        }
        return new String(lLineBuffer, StandardCharsets.US_ASCII);
    }


    /** Instance data of TFileDigestCollector*/
    private File iFolder;
    private String iPattern;
    private MessageDigest iMessageDigest;
    private boolean iDebug = false;
}
