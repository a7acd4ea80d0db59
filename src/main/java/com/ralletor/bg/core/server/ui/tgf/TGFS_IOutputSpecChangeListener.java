/*
 * Callback given an output directory URL and an output spec string; it may throw.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

public interface TGFS_IOutputSpecChangeListener
{
	public void OutputSpecChanged(BG_TURL outdir, String outspec)
			throws Exception;
}
