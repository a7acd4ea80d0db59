package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

import java.util.Hashtable;

/**
 * This formatter creates the index text of an ink, or "-" when the index is not set.<br>
 * 
 */
class InkIndexFormatter implements BG_IFormatter<Hashtable<?, ?>>
{

	private String iOption;
	
	/**
	 * Construct this formatter
	 * @param pOption key of the index in the ink's data
	 */
	public InkIndexFormatter(String pOption)
	{
		this.iOption = pOption;
	}


	@Override
	public String getString(Hashtable<?, ?> val)
	{
		String lOutputIndex = "-";
		
		// Only the key's presence is tested. A present value must be an Integer; for example, 3
		// shows as "3".
		if(val.containsKey(this.iOption))
			lOutputIndex = String.valueOf((Integer)val.get(this.iOption));
		
		return lOutputIndex;
	}	
}
