/*
 * Supplies the options model for the panel, filling in its input list. When the inherited inputs
 * are null or empty, the chain inputs are used instead, provided each has file type IMP, compared
 * case-insensitively. Before the inherited update runs, it renames old output names, and it always
 * allows public parameters.
 */
package com.ralletor.bg.print.impose.imp2grs.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOutputOptionsModelIMP;

class IMP2GRS_TOptionsModel extends TGC_TOutputOptionsModelIMP.IMP2GRSModel
{
    public IMP2GRS_TOptionsModel()
    {
    }

    public BG_TFileInfo[] getInputs()
    {
        BG_TFileInfo[] res = super.getInputs();
        
        if (res == null || res.length == 0)
        {
            BG_TFileInfo[] chainInfos = getChainInputs();
            // Fall back to the chain inputs only when all of them are IMP files.
            
            if (chainInfos != null)
            {
                for (BG_TFileInfo chainInfo : chainInfos)
                {
                   // A single non-IMP chain input returns the original null or empty result
                   // unchanged.
                   if (!"IMP".equalsIgnoreCase(chainInfo.GetFileType()))
                       return res;
                }
            }
            
            // Also reached when chainInfos is null, so an empty inherited array is then replaced
            // by null.
            res = chainInfos;
        }
        return res;
    }

    public void update() {
        TGC_TOutputOptionsModelIMP.fixOldOutputNames(this);
        super.update();
    }
    
	public boolean getAllowPublicParameters() {
		return true;
	}
}
