/*
 * Options panel built on a submit-XML options model that paints transparently with a default
 * titled border and replaces update with an empty body.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

public class ICUT_TSubmitXMLOptionPanel extends TGF_TAbstractOptionsPanel
{
	public ICUT_TSubmitXMLOptionPanel()
	{
		super(new ICUT_TSubmitXMLOptionsModel());
		
		setOpaque(false);    	
    	
    	setBorder((BG_TBorderFactory.createDefaultTitledBorder(null)));         
    }

	public void update()
    {   
        //intentionally does nothing
    }
  
}
