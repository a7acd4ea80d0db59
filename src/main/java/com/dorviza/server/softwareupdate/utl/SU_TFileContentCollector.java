package com.dorviza.server.softwareupdate.utl;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SU_TFileContentCollector
{

    public SU_TFileContentCollector()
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

    /** Method Collect.
    * @return List
    */
    public List<Object> Collect()
    {
        // safeguards
        if (iFolder==null) return null;
        // get list of children
        String[] list;
        // The result alternates file name (String) and BG_TDataBlock, sorted case-insensitively.
        // It is null when no folder is set or the folder cannot be listed. Only this folder is
        // scanned, not its subfolders.
        if (iPattern!=null)
        {
            // The pattern is a regular expression that must match the whole file name. This line
            // is outside the try, so an invalid pattern throws PatternSyntaxException out of
            // Collect.
            SU_TFileSizeCollector.TFilter filter = new SU_TFileSizeCollector.TFilter(iPattern);
            list = iFolder.list(filter);
        }
        else
        {
            list = iFolder.list();
        }
        if (list==null) return null;
        // process children
        Arrays.sort(list, String.CASE_INSENSITIVE_ORDER);
        // create arraylist with an initial capacity equal to the item count (filename+contents)
        // it could be bigger in case iPattern!=null, we accept this
        List<Object> lListing = new ArrayList<>(list.length*2+1);
        // One buffer is reused for every file. CollectZipEntry resets it, and toByteArray returns
        // a copy, so earlier entries are not overwritten.
        ByteArrayOutputStream lBarray = new ByteArrayOutputStream(16*1024);
        for (int i=0;i<list.length;i++)
        {
            try
            {
                // get absolute file
                File lFile = new File (iFolder, list[i]);
                // Directories are skipped even when their name matches the pattern.
                if (lFile.isDirectory()==false)
                {
                    // collect the manifest
                    byte[] lBA = CollectZipEntry(lFile,"META-INF/MANIFEST.MF",lBarray);
                    if (lBA==null) lBA = new byte[0];
                    // add info to listing
                    lListing.add(lFile.getName());          // filename
                    lListing.add(new BG_TDataBlock(lBA));   // manifest of file in datablock
                }
            }
            catch (Exception e) { /* problem in this file, continue */ }
        }
        return lListing;
    }

    /** Method CollectManifest.
    * @param inJarFile
    * @param inBarray
    * @return byte[]
    * @throws Exception*/
    public byte[] CollectManifest(File inJarFile, ByteArrayOutputStream inBarray) throws Exception
    {
        byte[] lBA = null;
        // Opened read-only without jar signature verification.
        try (JarFile lJF = new JarFile(inJarFile,false,ZipFile.OPEN_READ))
        {
            Manifest lMF = lJF.getManifest();
            if (lMF!=null)
            {
                // get byte[]
                inBarray.reset();
                // Manifest.write serializes the parsed attributes, so these bytes are not a raw
                // copy of the entry.
                lMF.write(inBarray);
                lBA = inBarray.toByteArray();
            }
        }
        return lBA; // can be null if no manifest is found
    }

    /** Method CollectZipEntry.
    * @param inJarFile
    * @param inEntry
    * @param inBarray
    * @return byte[]
    * @throws Exception if the zip file can't be read or the entry is missing*/
    public byte[] CollectZipEntry(File inJarFile, String inEntry, ByteArrayOutputStream inBarray) throws Exception
    {
        byte[] lBA = null;
        // Reset first so bytes from a previous call don't end up in front of this entry.
        inBarray.reset();
        TZipFileReader lReader = null;
        try
        {
            lReader = new TZipFileReader(inJarFile);
            lReader.extractFile (inEntry, inBarray);
            lBA = inBarray.toByteArray();
        }
        finally
        {
            // Runs also when extraction throws, so the zip file is closed on every path.
            if (lReader!=null) lReader.dispose();
        }
        return lBA;
    }

    // ==============================================================

    /**
    * Internal class. Provide a stream to descent(e) Zipfile catalog, use of ZipFile , replacement of ZipInputStream
    */
    static private class TZipFileReader
    {
        private java.util.zip.ZipFile iZipFile;
        /**
        * New TZipFileReader instance
        * @param inZip - java.io.File Zipfile to use
        * @throws IOException if zipfile can't be openend
        */
        TZipFileReader(File inZip) throws IOException
        {
            iZipFile = new java.util.zip.ZipFile(inZip, ZipFile.OPEN_READ);
        }

        /**
         * Close errors are swallowed, so cleanup in a finally block cannot replace the exception
         * already being thrown.
         */
        void dispose()
        {
            if (iZipFile!=null)
            {
                try
                {
                    iZipFile.close();
                }
                catch (IOException inIO) {}
            }
        }

        /**
        * opens an inputstream for a Zip entry
        * @return InputStream to specified zip entry, null if not found*/
        private InputStream getInputStream(String inName) throws Exception
        {
            InputStream oIs = null;
            // create a stream to out
            ZipEntry lZe = iZipFile.getEntry(inName);           // returns null if not found
            // Wrapped in an 8192-byte buffer. A missing entry yields null here.
            if (lZe != null) oIs = new BufferedInputStream(iZipFile.getInputStream(lZe), 8192);
            return oIs;
        }

        /**
         * Throws when the entry is missing, otherwise copies it in 8 KB blocks. The entry stream
         * is always closed, but the output is only flushed because the caller owns it.
         */
        void extractFile(String inName, OutputStream inOutput) throws Exception
        {
            InputStream lIn = getInputStream(inName);
            if (lIn==null)
            {
                throw new Exception("InputStream to Zip entry not established:<"+inName+">");
            }
            // initiate copy action
            final int kBufferLength = 8192;
            int iCurrentByte = 0;
            byte[] lBuffer = new byte[kBufferLength];
            try
            {
                while ((iCurrentByte = lIn.read(lBuffer, 0, lBuffer.length)) != -1)
                {
                    inOutput.write(lBuffer, 0, iCurrentByte);
                }
            }
            finally
            {
                try
                {
                    lIn.close();
                }
                catch (IOException inEx) {}
                if (inOutput!=null)
                {
                    try
                    {
                        inOutput.flush();
                    }
                    catch (IOException inEx) {}
                }
            }
        }
    }

    // ==============================================================

    private File iFolder;
    private String iPattern;

    // =======================================================================================
    // testing, some modes of collecting
    // =======================================================================================

    public static void main (String inArgs[])
    {
        // parse command line
        int i=0;
        String lCommand = "collect"; // default
        String lFolder = null;
        boolean lDebug = false;
        // Unknown arguments are skipped. -cmd and -folder consume the next argument, and if it is
        // missing, usage is printed and the JVM exits.
        while (i<inArgs.length)
        {
            String lArg = inArgs[i++];
            if ("-cmd".equals(lArg))
            {
                if (i>=inArgs.length) PrintUsage();
                lCommand = inArgs[i++];
            }
            else
            if ("-folder".equals(lArg))
            {
                if (i>=inArgs.length) PrintUsage();
                lFolder = inArgs[i++];
            }
            else
            if ("-verbose".equals(lArg))
            {
                lDebug = true;
            }
            else
            if ("-help".equals(lArg))
            {
                PrintUsage();
            }
            else
            {
                // ignore for now
            }
        } // while

        if (lCommand==null) PrintUsage();
        if (lCommand.equals("collect")==true)
        {
            if (lFolder==null)
            {
                PrintUsage();
            }
            // start collecting
            try
            {
                SU_TFileContentCollector lFileContentCollector = new SU_TFileContentCollector();
                lFileContentCollector.setFolder(new File (lFolder));
                List<Object> lManifests = lFileContentCollector.Collect();
                // Each file takes two list entries, so half the size is the file count.
                System.out.println ("collected Manifests for files:" + lManifests.size()/2);
                // the human readable stream writes a Vector, not other lists
                if (lDebug) new BG_THumanReadableOutputStream(System.out).WriteObject(new Vector<Object>(lManifests));
            }
            catch(Exception inEx)
            {
                inEx.printStackTrace();
            }
        } // collect

    }

    private static void PrintUsage()
    {
        System.out.println ("Usage: ");
        System.out.println ("[-cmd collect] -folder <folder> [-verbose]");
        // Exits with status 0, also for bad arguments.
        System.exit(0);
    }

} // TFileContentCollector
