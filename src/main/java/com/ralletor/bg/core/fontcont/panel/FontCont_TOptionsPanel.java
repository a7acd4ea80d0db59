/*
 * Builds an options panel around a new FontCont_TOptionsModel, drawn non-opaque with a default
 * titled border created from a null title.
 */
package com.ralletor.bg.core.fontcont.panel;

import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

public class FontCont_TOptionsPanel extends TGF_TAbstractOptionsPanel {
	
	public FontCont_TOptionsPanel() {
		super(new FontCont_TOptionsModel());
		setOpaque(false);
		setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
	}
	
	/**
	 * The update hook is overridden with an empty body, so calling it on this panel does nothing.
	 */
	@Override
	public void update() {
	}
	
}
