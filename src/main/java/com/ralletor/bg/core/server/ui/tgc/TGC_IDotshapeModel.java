/*
 * Options model that reports whether the job bag is big and gives its inputs and chain inputs as
 * file info arrays.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

public interface TGC_IDotshapeModel extends TGF_IOptions {
	public boolean isBigJobBag();
	public BG_TFileInfo[] getInputs();
	public BG_TFileInfo[] getChainInputs();
}
