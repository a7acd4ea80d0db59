/*
 * parse turns each comma-separated part into a [start, end] pair and tests every number the pair
 * covers with findNumber. It then sorts the pairs by start and merges overlapping ones. check runs
 * the same membership test on ranges built elsewhere. Without a valid set, findNumber accepts any
 * number.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Enumeration;
import java.util.Vector;

/**
 *
 *  Parses comma separated lists of numbers and ranges ("1,3-5")
 *  and checks them against an optional set of valid numbers.
 */
public class NumberSelection {


	/**
	 * Holds the allowed numbers, or null to allow all. Its first and last elements serve as the
	 * defaults for open range ends.
	 */
	private int iValidNumbers[];

	public NumberSelection( int[] aValidNumbers ) {
		// Cloning keeps later changes to the caller's array out of this selection.
		iValidNumbers=aValidNumbers.clone();
	}

	public NumberSelection( ) {
		iValidNumbers=null;
	}


	/**
	 * For example, "5,1-3,2-4" yields [5,5],[1,3],[2,4], which sort to [1,3],[2,4],[5,5] and merge
	 * to [1,4],[5,5]. Bad numerals throw NumberFormatException, and numbers outside the set throw
	 * InvalidNumberException.
	 */
	public int [][]  parse( String aStr) throws Exception {
	  boolean first=true;
	  boolean last=false;

      Vector lResultVector= new Vector(10);
      int    	iStartNumber;
      int    	iEndNumber;
      int    	lHelp;

      String lCur=new String(aStr);
      String lPart;

      while (lCur.compareTo("")!=0) {
				int lSeppositie=lCur.indexOf(',');
				if (lSeppositie > -1) {
					lPart=lCur.substring(0,lSeppositie).trim();
					lCur=lCur.substring(lSeppositie+1).trim();
				} else {
					lPart=lCur;
					lCur=new String("");
					last=true;
				}
				// Empty parts, as in "1,,2", are skipped.
				if (lPart.compareTo("")==0) continue;
				lSeppositie=lPart.indexOf('-');
				if (lSeppositie > -1) {
					String lPartA=lPart.substring(0,lSeppositie).trim();
					String lPartB=lPart.substring(lSeppositie+1).trim();
					if (lPartA.compareTo("")==0) {
						// open start: only allowed before any other range
						if (!first) throw new InvalidRangeException(lPart);
						if (iValidNumbers == null) {
							lHelp=1;
						} else {
							lHelp=iValidNumbers[0];
						}
						iStartNumber=lHelp;
					} else {
						iStartNumber=Integer.parseInt(lPartA);
					}
					if (lPartB == null || lPartB.compareTo("")==0) {
						// open end: only allowed in the last part
						if (!last) throw new InvalidRangeException(lPart);
						if (iValidNumbers == null) {
							// With no valid set, both open ends default to 1, so "4-" as the last
							// part becomes [1,4] after the swap below.
							lHelp=1;
						} else {
							lHelp=iValidNumbers[iValidNumbers.length-1];
						}
						iEndNumber=lHelp;
					} else {
						iEndNumber=Integer.parseInt(lPartB);
					}
					// Reversed ranges are accepted and normalized: "5-2" becomes [2,5].
					if (iStartNumber>iEndNumber) {
						lHelp=iStartNumber;
						iStartNumber=iEndNumber;
						iEndNumber=lHelp;
					}
				  if (!findNumber(iStartNumber)) {
				    throw new InvalidNumberException(iStartNumber);
					}
				  if (!findNumber(iEndNumber)) {
				    throw new InvalidNumberException(iEndNumber);
					}
			    // Both ends are already checked, so only the interior is scanned.
			    for (lHelp=iStartNumber+1;lHelp<iEndNumber;lHelp=lHelp+1) {
				  	if (!findNumber(lHelp)) {
				    	throw new InvalidNumberException(lHelp);
						}
					}
		    	int lTmpList[] = new int[2];
				 	lTmpList[0] = iStartNumber;
					lTmpList[1] = iEndNumber;
		    	lResultVector.addElement(lTmpList);
					// Single numbers leave first set, so an open start may still follow them, as
					// in "3,-5".
					first=false;
				} else {
					// A single number is stored as a one-point range.
					iEndNumber=Integer.parseInt(lPart);
					if (!findNumber(iEndNumber)) {
				    throw new InvalidNumberException(iEndNumber);
					}
	    		int lTmpList[] = new int[2];
					lTmpList[0] = iEndNumber;
					lTmpList[1] = iEndNumber;
	    		lResultVector.addElement(lTmpList);
				}
		}

    // the vector now holds ranges that may overlap;
    // copy them into an array first

    int lTmpListResult1[][]=new int[lResultVector.size()][2];
    int i=0;
	  Enumeration r=lResultVector.elements();
		while (r.hasMoreElements()) {
			lTmpListResult1[i]=(int [])r.nextElement();
			i++;
		}

		// now order the array ( simple bubble sort )

		bubbleSortIntArray(lTmpListResult1);
  	// Sorting by start first lets joinedIntervals merge by comparing neighbours only.
  	return joinedIntervals(lTmpListResult1);
  }

  public boolean check( int aRange[][] ) {
  	return check(aRange,false);
  }


  /**
   * With aOrdered false, each pair may be given either way round. With it true, a pair whose start
   * exceeds its end covers nothing and passes.
   */
  public boolean check( int aRange[][], boolean aOrdered ) {
  	int i;

  	if (!aOrdered) {
	  	for (i=0;i<aRange.length; i=i+1)  {
	    	int k;
	    	if (aRange[i][0] <= aRange[i][1]) {
		      	for (k=aRange[i][0];k<=aRange[i][1];k=k+1)  {
		      		if (!findNumber(k)) return false;
		    	}
	    	} else {
		      	for (k=aRange[i][1];k<=aRange[i][0];k=k+1)  {
	      			if (!findNumber(k)) return false;
	    		}
				}
		}
  	} else {
	  	for (i=0;i<aRange.length; i=i+1)  {
	    	int k;
      	for (k=aRange[i][0];k<=aRange[i][1];k=k+1)  {
      		if (!findNumber(k)) return false;
    		}
		}
   	}
   	return true;
  }

  private final boolean findNumber( int aLookingFor ) {
  	int i;

  	if (iValidNumbers == null) {
  		return true;
  	} else {
	  	for (i=0;i<iValidNumbers.length; i++) {
		    if (aLookingFor==iValidNumbers[i]) return true;
		}
		return false;
	}
  }

	/**
	 * Orders the rows by start only and stops early after a pass with no swaps.
	 */
	private final void bubbleSortIntArray(int A[][]) {
		// O(n^2)
		boolean stop;
		int j;
		int i;
		int temp[];
		for (i=0; i <= A.length - 2; i++) {
		    stop = true;
		    for (j=0; j <= A.length - 2 - i; j++) {
		            if (A[j][0] > A[j+1][0]) {
		                temp = A[j];  // swap
				A[j]  = A[j+1];
		                A[j+1] = temp;
		                stop = false;
		            }  // if
		    }  // for
		    if (stop) break;
		}  // for
	}

	/**
	 * Each pass merges at most one adjacent pair: with equal starts the longer interval is kept,
	 * and an overlap extends the left interval. The absorbed interval gets start -1 and is
	 * dropped. Touching ranges such as [1,3],[4,5] stay separate.
	 */
	private static final int [][] joinedIntervals(int[][] aRange) {
		int[][] lResult=new int[aRange.length][2];
		int i;
		for (i=0;i<aRange.length; i++) {
		  lResult[i]=aRange[i];
		}
		boolean lGevonden=true;

		// Repeat the pass until no more intervals are merged.
		while (lGevonden) {
			lGevonden=false;
			i=0;
		  while (i<=lResult.length-2&&!lGevonden) {
		  	int [] a=lResult[i];
		  	int [] b=lResult[i+1];
		  	if (a[0]==b[0]) {
					lGevonden=true;
		      if (a[1]>=b[1])
						b[0]=-1;
		      else
						a[0]=-1;
		    } else if ((a[0]<b[0]) && (b[0]<=a[1])) {
					lGevonden=true;
					if (b[1]>a[1]) a[1]=b[1];
					b[0]=-1;
		    }
		    i++;
		  }
		  if (lGevonden) {
		  	// Remove the merged interval ( a[0]==-1 )
		  	int lResult2[][] = new int[lResult.length-1][2];
		  	i=0;
		  	int k;
		  	for (k=0;k<lResult.length;k++) {
		  		int[] a=lResult[k];
		  		if (a[0] != -1) {
		  			lResult2[i++] = a;
		  		}
		  	}
		  	lResult=lResult2;
		  }
		}
		return lResult;
	}
}
