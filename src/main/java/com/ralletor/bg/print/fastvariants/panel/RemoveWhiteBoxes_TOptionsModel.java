package com.ralletor.bg.print.fastvariants.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

public class RemoveWhiteBoxes_TOptionsModel extends TGF_TDefaultOptionsModel 
{
	
	public boolean getAllowPublicParameters()    { return( true ); }

	/** the inputs, or the chain inputs when there are none */
	BG_TFileInfo[] getFileInfos()
	{
		BG_TFileInfo[] theInputs = getInputs();
		if( theInputs == null || theInputs.length == 0 ) theInputs = getChainInputs();
		return( theInputs );
	}

	/** store the url of the first input as option "_inputfile" */
	public void update() 
	{
		BG_TFileInfo[] fileInfos = getFileInfos();
		// Only the first input's URL is stored. With no inputs, "_inputfile" keeps whatever value
		// it had before.
		if (fileInfos.length > 0)
		{
			setOption("_inputfile", fileInfos[0].GetURL());
		}
	}

	/** set an option and notify the listeners */
	public Object setOption(String pName, Object pValue)
	{
		Object oldValue = super.setOption(pName, pValue);
		// The value is stored before the event fires, so listeners already read the new value.
		firePropertyChange(pName, oldValue, pValue);
		return( oldValue );
	}
}
