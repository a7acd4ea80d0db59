package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Vector;

/**
 * Interface for a page-related plug-in that reports a page range given a book number. 
 */
public interface TGC_IBookPagePlugIn extends TGC_IPagePlugIn
{
	/**
	 * Same nested-vector result as getPageRange, limited to the pages of book aBookNbr.
	 */
	public Vector<Vector<BG_TUInt32>> getPageRangeForBook(BG_TURL anURL, int aBookNbr) throws Exception;
	public int getNBooks(BG_TURL anURL) throws Exception;
}
