/*
 * Callback given a file URL, an output spec string and a TGF_TApplication; it may throw.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

interface TGFS_IOutputSpecListener
{
	public void OutputSpecSet(
			BG_TURL fileurl,
			String outspec,
			TGF_TApplication application)
					throws Exception;
}
