package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;

/**
 * A proof options model that also gives the UI items of a proof configuration: the tree of
 * options that the configuration shows (configuration dialogs, output inks, configuration
 * combo boxes).
 */
public interface FRPProof_IUIitems extends FRPProof_IOptionsModel {

	/**
	 * @param aConf the path of a proof configuration
	 * @return the tree of UI items of the configuration
	 */
	public BG_TTree getUIItemsForConfig(String aConf) throws TGC_EFripInfoException;
}
