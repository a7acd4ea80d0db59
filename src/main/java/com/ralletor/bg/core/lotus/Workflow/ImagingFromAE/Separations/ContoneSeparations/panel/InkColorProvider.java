package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_ColorIcon;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;

import java.util.Hashtable;

import javax.swing.Icon;

/**
 * This provider creates the subject color to be displayed in the table.<br>
 * Technical, varnish, knife and background inks are drawn as a circle.
 */
class InkColorProvider implements BG_IIconProvider<Hashtable<?,?>> 
{

	@Override
	public Icon getIcon(Hashtable<?, ?> value) {
		Double R = (Double)value.get("R");
		Double G = (Double)value.get("G");
		Double B = (Double)value.get("B");
		
		IE_ColorIcon col = new IE_ColorIcon(R, G, B);
		String sAttribute = (String)value.get("Attribute");
		String sOrigAttribute = (String)value.get("OrigAttribute");
		
		// Attribute is matched only against technical and varnish. OrigAttribute is also matched
		// against knife and background, and case is ignored. Both entries must be present, because
		// calling equalsIgnoreCase on a null string throws.
		if(sAttribute.equalsIgnoreCase("technical") || sAttribute.equalsIgnoreCase("varnish") || 
				sOrigAttribute.equalsIgnoreCase("technical") || sOrigAttribute.equalsIgnoreCase("varnish") ||
				sOrigAttribute.equalsIgnoreCase("knife")  || sOrigAttribute.equalsIgnoreCase("background"))
			col.setCircle(true);
		return col;
	}
	
	/**
	 * No prototype icon is offered.
	 */
	public Icon getPrototypeIcon()
	{
		return null;
	}
  
}
