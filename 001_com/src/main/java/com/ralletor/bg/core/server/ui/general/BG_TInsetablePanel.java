/*
 * Transparent panel that reports margin insets through its layout manager: when that layout is a
 * BG_ILayoutManager, the layout supplies the insets for this panel, and otherwise none are
 * reported.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class BG_TInsetablePanel extends JPanel implements BG_IInsetable{

	/*****************************************************************************/
	/**
	 * BG_TInsetablePanel
	 */
	/*****************************************************************************/
	public BG_TInsetablePanel() {
		// Not opaque, so the parent's background shows through wherever children do not paint.
		setOpaque(false);
	}

	/*****************************************************************************/
	/**
	 * getInsetableMarginInsets
	 */
	/*****************************************************************************/
	public Insets getInsetableMarginInsets() {
		LayoutManager layoutManager = this.getLayout();
		if(layoutManager instanceof BG_ILayoutManager) {
			return ((BG_ILayoutManager)layoutManager).getInsetableMarginInsets(this);
		} else {
			// Null means no margin insets; any other layout, including a null layout, ends here.
			return(null);
		}
	}
}
