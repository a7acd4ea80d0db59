/*
 * Trap options model: takes every scan option from the parent, adds two trap options with their
 * defaults, and reports the output section as enabled.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.util.Hashtable;

public class T2K_TTrapOptionsModel extends T2K_TScanOptionsModel
{

	/**
	 * @see com.ralletor.bg.pack.trapkernel.panel.T2K_TScanOptionsModel#IsOutputSectionDisabled()
	 */
	public boolean IsOutputSectionDisabled()
	{
		return false;
	}


	// -------------------------------------------------------------------
	// -- protected register methods
	
    protected void registerOptions( Hashtable thisOptionHashtable )
    {
    	// Parent options go in first so the two trap options land in the same table.
    	super.registerOptions(thisOptionHashtable);
      	
    	registerOption( thisOptionHashtable, "deleteOriginalLayers", Boolean.FALSE );
    	registerOption( thisOptionHashtable, "imagingModel",  new BG_TUInt32(1L));

    }

	
}
