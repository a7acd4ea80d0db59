package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

import java.util.Hashtable;

/**
 * This formatter creates the ink name to be displayed in the table.<br>
 * 
 */
class InkNameFormatter implements BG_IFormatter<Hashtable<?, ?>>
{

	@Override
	public String getString(Hashtable<?, ?> val)
	{
		// The ColorUI entry is shown as it is. A missing entry returns null.
		String sName = (String) val.get("ColorUI");
		return sName;
	}	
}
