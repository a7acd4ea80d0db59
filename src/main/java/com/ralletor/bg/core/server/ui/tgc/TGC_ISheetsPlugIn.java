package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Vector;

/**
 * Groups, sheets and layers come from three separate calls, each taking the file URL.
 */
public interface TGC_ISheetsPlugIn extends TGC_IPlugIn {
	/**
	 * Return the groups, sheets and layers of a file.
	 */
	public Vector getGroups(BG_TURL aUrl) throws Exception;
	public Vector getSheets(BG_TURL aUrl) throws Exception;
	public Vector getLayers(BG_TURL aUrl) throws Exception;

}
