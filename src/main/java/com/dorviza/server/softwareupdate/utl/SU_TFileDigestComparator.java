package com.dorviza.server.softwareupdate.utl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SU_TFileDigestComparator
{
    /** Constructor TFileDigestComparator
    */
    public SU_TFileDigestComparator()
    {
        super();
    }

    /** Method Compare - compates the given digest list against the actual one. Subsets are allowed.
    * @param inDigestList - list to check for differences
    * @param inActualList - list that is compared with
    * @return List
    */
    public List<String> Compare (List<String> inDigestList, List<String> inActualList)
    {
        List<String> lMismatches = null;         // create mismatch list when needed (when differences are found)
        // inDigestList must start with the algorithm entry, followed by name/digest pairs; an
        // empty list throws NoSuchElementException below. The algorithm entries of the two lists
        // are not compared. The result is null when all digests match.
        Iterator<String> lIterator = inDigestList.iterator();

        // the first entry is the description of the digest type, skip it
        lIterator.next();

        while (lIterator.hasNext())
        {
            String lName = lIterator.next();
            String lExpectedDigest = lIterator.next();
            if (Compare (inActualList,lName,lExpectedDigest)==false)
            {
                if (lMismatches==null) lMismatches = new ArrayList<>(20);
                lMismatches.add(lName);
            }
        }
        return lMismatches;     // can return null for succes!!!
    }

    /** Method CompareList.
    * @param inList - the actual listing to compare with
    * @param inFileName - filename for the referred digest
    * @param inExpectedDigest - the digest to compare with
    * @return boolean - true for succes or no entry present, false for a digest mismatch
    */
    private boolean Compare (List<String> inList, String inFileName, String inExpectedDigest)
    {
        boolean lSucces = true;
        // A name missing from the actual list counts as a match, so the expected list may be a
        // subset.
        int lIndex = inList.indexOf(inFileName);
        if (lIndex>=0)
        {
            // found, now compare the digests
            String lActualDigest = inList.get(lIndex+1);
            if (inExpectedDigest.equals(lActualDigest)==false) lSucces = false;
        }
        return lSucces;
    }
}
