package com.dorviza.server.softwareupdate.utl;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class compares the actual files content with the directory as present at the server during installation prepare.
 */

public class SU_TFileContentComparator
{
    /** Constructor TFileContentComparator
    */
    public SU_TFileContentComparator()
    {
        super();
    }

    public void setDebug(boolean inSet)
    {
        iDebug = inSet;             // switch on/off debug messages
    }

    /** Method CompareContents.
    * @param inExpectedContents - manifest contents as present at the server side
    * @param inActualContents - manifest contents of actual files
    * @return List
    */
    public List<String> Compare (List<Object> inExpectedContents, List<Object> inActualContents)
    {
        // The expected list must alternate name and BG_TDataBlock; an odd length throws
        // NoSuchElementException. When nothing differs the result is null, not an empty list.
        List<String> lMismatches = null;         // create mismatch list when needed (when differences are found)
        Iterator<Object> lIterator = inExpectedContents.iterator();
        while (lIterator.hasNext())
        {
            String lName = (String)lIterator.next();
            byte[] lExpectedManifestBA = ((BG_TDataBlock)lIterator.next()).GetData();
            if (Compare (inActualContents,lName,lExpectedManifestBA)==false)
            {
                if (lMismatches==null) lMismatches = new ArrayList<String>(20);
                lMismatches.add(lName);
            }
        }
        return lMismatches;     // can return null for succes!!!
    }

    /** Method CompareList.
    * @param inList
    * @param inFileName
    * @param inExpectedManifestBA
    * @return boolean
    */
    private boolean Compare (List<Object> inList, String inFileName, byte[] inExpectedManifestBA)
    {
        if (iDebug==true) System.out.println ("TFileContentComparator: comparing " + inFileName);
        boolean lSucces = true;
        // indexOf tests with String.equals, so only name entries can match. A name absent from the
        // actual list counts as a match.
        int lIndex = inList.indexOf(inFileName);
        if (lIndex>=0)
        {
            // found, now compare; returns -2 for succes, -1 on different length, >=0 noted index
            byte[] lActualManifestBA = ((BG_TDataBlock)inList.get(lIndex+1)).GetData();
            // Any result other than -2 is a mismatch: -1 for a length difference, otherwise the
            // index of the first differing byte.
            if (Compare(inExpectedManifestBA,lActualManifestBA)>=-1)
            {
                lSucces = false;
            }
        }
        return lSucces;
    }

    /** Method Compare.
    * @param inBA1 - expected content
    * @param inBA2 - actual content
    * @return int - -2 for succces, -1 for different length, >=0 (array index) when first mismatch is noted
    */
    public int Compare (byte[] inBA1, byte[] inBA2)
    {
        // Both arrays must be non-null. Example: {1,2,3} vs {1,5,3} returns 1, and {1,2} vs
        // {1,2,3} returns -1.
        if (inBA1.length!=inBA2.length)
        {
            if (iDebug==true) System.out.println ("TFileContentComparator:different lengths:"+inBA1.length+" - "+inBA2.length);
            return -1;
        }
        else
        {   // same length, compare byte per byte
            for (int i=0;i<inBA1.length;i++)
            {
                if (inBA1[i]!=inBA2[i])
                {
                    if (iDebug==true) System.out.println ("TFileContentComparator:difference found at pos "+i+" "+inBA1[i]+" != "+ inBA2[i]);
                    return i;
                }
            }
        }
        return -2;
    }

    /** data TDebug - set to true to get LOTS of output*/
    private boolean iDebug = false;
}
