/*
 * Group box panel with a lowered, etched, titled border whose title is the localized form of a
 * key. The raw key and its translation are kept side by side: each constructor and setLabel sets
 * both through Loc, and setLabel updates the existing border's title in place. Enabling or
 * disabling the panel also switches the title color between black and gray.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Group box component that can be used to emphasize particular functionalities.
 */
public class BG_TGroup extends JPanel {

	private TitledBorder iBorder;

	private String iLabel;
	private String iTranslatedLabel;

	/**
	 * Every constructor sets iTranslatedLabel before calling this, since the border is built with
	 * it.
	 */
	private void initBorder() {
		iBorder = new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
				iTranslatedLabel);
		this.setBorder(iBorder);
		this.setOpaque(false);
	}

	public BG_TGroup() {
		super();
		iLabel = "";
		iTranslatedLabel = "";
		initBorder();
	}

	public BG_TGroup(String label) {
		super();
		iTranslatedLabel = Loc.translate(label);
		iLabel = label;
		initBorder();
	}

	public BG_TGroup(String label, Object[] parameters) {
		super();
		iTranslatedLabel = Loc.translate(label, parameters);
		iLabel = label;
		initBorder();
	}

	public String getLabel() {
		return iLabel;
	}

	/**
	 * Reuses iBorder rather than building a new one, so a title color set through setTitleEnabled
	 * is kept.
	 */
	public void setLabel(String label) {
		iLabel = label;
		iTranslatedLabel = Loc.translate(label);
		iBorder.setTitle(iTranslatedLabel);
		this.repaint();
	}

	public void setLabel(String label, Object[] parameters) {
		iLabel = label;
		iTranslatedLabel = Loc.translate(label, parameters);
		iBorder.setTitle(iTranslatedLabel);
		this.repaint();
	}

	public String getTranslatedLabel() {
		return iTranslatedLabel;
	}

	/**
	 * Visualize disablement
	 * 
	 * @param enabled
	 *            state
	 */
	public void setTitleEnabled(boolean enabled) {
		if (enabled) {
			iBorder.setTitleColor(Color.black);
			this.setBorder(iBorder);
		} else {
			iBorder.setTitleColor(Color.gray);
			this.setBorder(iBorder);
		}
	}

	/**
	 * Also greys out the title when disabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setTitleEnabled(enabled);
	}
}
