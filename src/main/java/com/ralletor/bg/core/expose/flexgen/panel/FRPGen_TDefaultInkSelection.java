/*
 * Gives the base ink selection the merge model of a device output options model, but keeps the
 * original model. Chain inputs and the ticket persistence state are answered from the original
 * model rather than from the merge model.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDefaultInkSelection;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDeviceOutputOptionsModel;

public class FRPGen_TDefaultInkSelection extends TGC_TDefaultInkSelection
{
	/**
	 * The model passed to the constructor, which all three overrides read from.
	 */
	private TGC_TDeviceOutputOptionsModel iOriginalModel;
	
	public FRPGen_TDefaultInkSelection(TGC_TDeviceOutputOptionsModel aDeviceOutputOptionsModel,
			   							String aDeviceUUID,
                                       String aTitle,
                                       String aCaption)
	{
		super(aDeviceOutputOptionsModel.getMergeModel(), aDeviceUUID, aTitle, aCaption);
		iOriginalModel = aDeviceOutputOptionsModel;
	}
	
	public BG_TFileInfo[] getChainInputs()
	{
		return iOriginalModel.getChainInputs();
	}	

  public boolean isPersistingTicket(){
    return iOriginalModel.isPersistingTicket();
  }
  
  public boolean isPersistedTicket(){
    return iOriginalModel.isPersistedTicket();
  }

}
