package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

/**
 * getSheetsPlugIn returns null only when no sheets plug-in exists, so callers must handle null.
 */
public interface TGC_ISheetsOptionsModel extends TGF_IOptions {
	public Object getSheetsOption(String aName);
	public Object setSheetsOption(String aName, Object aValue);
	
	public BG_TFileInfo[] getInputs();
	
	/**
	 * @return only null if there really is no sheetsplugin
	 * @exception throws an exception with a descriptive message
	 */
	public TGC_ISheetsPlugIn getSheetsPlugIn();
}
