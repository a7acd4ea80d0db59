package com.dorviza.server.softwareupdate.utl;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Recursively lists each file's relative path with its length, using the same path rules as
 * SU_TFileDigestCollector.
 */
public class SU_TFileSizeCollector
{

    /** Constructor TFileSizeCollector
    */
    public SU_TFileSizeCollector()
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
    public List<Object> Collect() throws Exception
    {
        // safeguards
        if (iFolder==null) return null;
        FilenameFilter lFilter;
        if (iPattern!=null)
        {
            lFilter = new TFilter(iPattern);
        }
        else
        {
            lFilter = null;
        }
        List<File> lFileList = collectFiles(iFolder, lFilter);
        // Returns null, not an empty listing, when no file is found.
        if (lFileList.isEmpty()==true) return null;
        List<String> lStringList = new ArrayList<String>();

        for (File lFile : lFileList)
        {
            String lFileName = lFile.getAbsolutePath();
            lFileName = lFileName.replace(iFolder.getAbsolutePath(), "");
            lFileName = lFileName.replace("\\", "/");
            if (lFileName.startsWith("/")) lFileName = lFileName.substring(1);
            lStringList.add(lFileName);
        }

        String[] lFilelisting = new String[lStringList.size()];
        lStringList.toArray(lFilelisting);
        // process children
        Arrays.sort(lFilelisting, String.CASE_INSENSITIVE_ORDER);
        // create arraylist with an initial capacity equal to the item count (filename+filesize)
        // it could be bigger in case iPattern!=null, but we accept this
        List<Object> lListing = new ArrayList<Object>(lFilelisting.length*2+1);
        synchronized(lListing)
        {
            for (int i=0;i<lFilelisting.length;i++)
            {
                // get absolute file
                File lFile = new File (iFolder, lFilelisting[i]);
                if (lFile.isDirectory()==false)
                {
                    // add info to listing
                    lListing.add(lFilelisting[i]);          // filename
                    // Stored as Long because the comparator uses Long.equals. File.length gives 0
                    // for a file that disappeared after listing.
                    lListing.add(Long.valueOf(lFile.length()));      // filesize
                }
            }
        }
        return lListing;
    }

    private List<File> collectFiles(File inDir, FilenameFilter inFilter)
    {
        List<File> oFilelist = new ArrayList<File>();

        // First, handle the subdirs - using direct filesystem methods
        File[] lPathlist = inDir.listFiles();

        if (lPathlist==null)
        {
            // permission problems, i.e. on parts of a MacOS X boot disk, we can get a null array
            return oFilelist;
        }

        for (File lSubDir : lPathlist)
        {
            // Subfolders are always descended regardless of the pattern, and their files come
            // before this folder's own.
            if (lSubDir.isDirectory()) oFilelist.addAll(this.collectFiles(lSubDir, inFilter));
        }

        // Handle the files in this dir - using filesystem methods, applying the filter
        File[] lFilelist;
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

    /** Instance data of TFileSizeCollector*/
    private File iFolder;
    private String iPattern;

    // =========================
    // Internal class TFilter for file selection
    // =========================
    static class TFilter implements FilenameFilter
    {
        /**
        * Method ctor TFilter
        * @param inPattern - regex to apply as filefilter
        */
        TFilter(String inPattern) throws PatternSyntaxException
        {
            // for performance, uses only one Matcher over all filenames
            Pattern lPat = Pattern.compile(inPattern);
            // with "", it will never call an actual (internal) matchin operation!!!
            iMatcher = lPat.matcher("");
        }

        /** Method accept.
        * @param inFile
        * @param inString
        * @return boolean
        */
        @Override
        public boolean accept(File inFile, String inString)
        {
            // set the new target string
            iMatcher.reset(inString);
            // check it
            return iMatcher.matches();
        }

        /**
         * One Matcher is reset for each name, so a TFilter must not be used by two threads at
         * once. matches() requires the whole name to match: pattern .*\.jar accepts a.jar but not
         * a.jar.bak.
         */
        private java.util.regex.Matcher iMatcher;
    }
}
