package com.ralletor.bg.core.dgc.editor;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The PS_TArrayListComparator class represent a <b>Comparator</b> implementation for a <b>ArrayList</b> class.<br> 
 * This class implements ordering comparison based on the index in the given <b>ArrayList</b>. Items not contained <br>
 * in the given ArrayList are ordered before the contained ones; two such items compare as equal.
 * 
 * @param <T> - The type of object this class will be used to compare against.
 * 
 */
class PS_TArrayListComparator<T> implements Comparator<T> {
	
	/** The sorted query array. */
	private ArrayList<T> mArray;
	
	/**
	 * The constructor. 
	 * 
	 * @param pSortArray - The query array to sort the sort/compare querries against.
	 */
	public PS_TArrayListComparator(ArrayList<T> pSortArray) {
		// The list is held, not copied, so later changes to it change the ordering.
		mArray = pSortArray;
	}

	/*
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(T pFirst, T pSecond) {
		// get the index as found in the Arraylist for the 2 given parameters
		int ix1 = mArray.indexOf(pFirst);
		// indexOf matches with equals and takes the first hit. Each compare scans the list, and a
		// duplicate sorts by its first position.
		int ix2 = mArray.indexOf(pSecond);
		// items not found in the list are ordered before the found ones.
		if(ix1==-1 && ix2==-1){
			return 0;
		}
		else if( ix1==-1 ){
			return -1;
		}
		else if( ix2==-1 ){
			return 1;
		}
		else{
			// return the index order
			return Integer.valueOf(ix1).compareTo(Integer.valueOf(ix2));
		}
	}
}
