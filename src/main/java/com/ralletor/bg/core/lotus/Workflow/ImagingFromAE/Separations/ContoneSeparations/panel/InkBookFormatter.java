package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

import java.util.Hashtable;

/**
 * This formatter creates the book name to be displayed in the table.<br>
 * Logics:<br>
 * - If the book is registered, it displays the translation of the book's name<br>
 * - If the book is not registered, it displays "<unregistered "the book's name">"<br>
 */
class InkBookFormatter implements BG_IFormatter<Hashtable<?, ?>>
{
	public String getString(Hashtable<?, ?> val)
	{
		String sSeperator = "\"";
		
		String sBookUIName = (String) val.get("BookUI");
		Boolean isRegistered = (Boolean) val.get("Registered");
		// The map must hold a "Registered" Boolean, since unboxing a missing entry throws. An
		// unregistered book "Std" shows as <unregistered "Std">.
		if(!isRegistered)
			sBookUIName = "<unregistered " + sSeperator + sBookUIName + sSeperator + ">";
		
		return sBookUIName;
	}
	
}
