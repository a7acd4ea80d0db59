/*
 * Options component that supplies a Swing panel, can be updated and launched, and is linked to a
 * parent options model.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import javax.swing.JPanel;

public interface TGC_IDynamicOptions {

	public void update();
	public void launch();
	public JPanel getPanel();
	public void setParentModel(TGF_IOptions options);
	
}
