package com.ralletor.bg.core.fontcont.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

/**
 * This is the Options panel for the FONTCONT TFC.
 */
public class FontCont_TOptionsPanel 
                    extends TGF_TAbstractOptionsPanel {

	protected FontCont_TOptionsModel iModel;

	/**
	 * Constructor.
	 */
	public FontCont_TOptionsPanel(){
		super(new FontCont_TOptionsModel());
		// The cast only holds while getModel() returns the FontCont_TOptionsModel passed to super;
		// otherwise it throws ClassCastException.
		iModel = (FontCont_TOptionsModel)getModel();
		
	}

	/**
	 * Updates the panel from the model.
	 */
	public void update() {
	}

	/**
	 * Launches the options panel.
	 */
	public void launch() {	
	}
	
}
