package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * Notified with the URL and its new output specification; implementations may throw.
 */
public interface BG_IBG_TURLChangeListener {
	/**
	 * This method is executed after the URL's output specification has been modified.
	 */
	public void OutputSpecChanged (BG_TURL aURL, String aOutputSpec) throws Exception;
}
