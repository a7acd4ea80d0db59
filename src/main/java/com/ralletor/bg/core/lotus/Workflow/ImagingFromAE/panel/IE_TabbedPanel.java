/*
 * Tabbed panel that shows translated titles but keeps the untranslated title keys, so a tab can be
 * looked up by the key it was added with.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPanel;

import java.awt.Component;
import java.util.Vector;

public class IE_TabbedPanel extends BG_TTabbedPanel {

	private static final long serialVersionUID = 1L;

	private Vector<String> iTitles = new Vector<String>();
	
	public IE_TabbedPanel(int aPlacement) {
		super(aPlacement);
	}

	@Override
	public void addTab(String aTitle, Component aComponent) {
		// The title is looked up under "ie.tab." plus the key, and the key is recorded in the
		// order the tabs are added.
		super.addTab(Loc.translate("ie.tab." + aTitle), aComponent);
		iTitles.add(aTitle);
	}
	
	/**
	 * Returns -1 for a key that was never added.
	 */
	public int getIndex(String aTitle) {
		return iTitles.indexOf(aTitle);
	}
}
