/*
 * Builds an options panel on a model whose IsOutputSectionDisabled always returns true.
 */
package com.ralletor.bg.print.impose.imp2ft.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

public class imp2ft_TOptionsPanel extends TGF_TAbstractOptionsPanel {

	public imp2ft_TOptionsPanel() {
		super(new imp2ft_TOptionsModel());
	}
	
	/**
	 * Both launch and update are empty, so calling them has no effect in this class.
	 */
	public void launch(){
	}
	public void update(){
	}
}
