package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Vector;

/**
 * Interface for a page-related plug-in that reports a page range.
 * 
 */
public interface TGC_IPagePlugIn extends TGC_IPlugIn
{
	/**
	 * Implementations may throw instead of returning a range, so callers must handle Exception.
	 */
	public Vector<Vector<BG_TUInt32>> getPageRange(BG_TURL anFripURL) throws Exception;
}
