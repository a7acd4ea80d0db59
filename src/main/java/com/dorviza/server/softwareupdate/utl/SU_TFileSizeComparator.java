package com.dorviza.server.softwareupdate.utl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SU_TFileSizeComparator
{
    /** Constructor TFileSizeComparator
    */
    public SU_TFileSizeComparator()
    {
        super();
    }

    /** Method CompareContents.
    * @param inExpectedList - the expected filelisting
    * @param inActualList - list to compare with
    * @return List
    */
    public List<String> Compare (List<Object> inExpectedList, List<Object> inActualList)
    {
        // The expected list alternates name and Long. An odd length throws NoSuchElementException,
        // and a non-Long value throws ClassCastException. The result is null when nothing differs.
        List<String> lMismatches = null;         // create mismatch list when needed (when differences are found)
        Iterator<Object> lIterator = inExpectedList.iterator();
        while (lIterator.hasNext())
        {
            String lName = (String)lIterator.next();
            Long lExpectedFilesize = (Long)lIterator.next();
            if (Compare (inActualList,lName,lExpectedFilesize)==false)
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
    * @param inExpectedFilesize
    * @return boolean
    */
    private boolean Compare (List<Object> inList, String inFileName, Long inExpectedFilesize)
    {
        boolean lSucces = true;
        // A missing name counts as a match. An Integer 5 in the actual list would not equal Long
        // 5.
        int lIndex = inList.indexOf(inFileName);
        if (lIndex>=0)
        {
            // found, now compare the file sizes
            Object lActualFilesize = inList.get(lIndex+1);
            if (inExpectedFilesize.equals(lActualFilesize)==false) lSucces = false;
        }
        return lSucces;
    }
}
