package com.ralletor.bg.core.server.ui.general;

import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/** Panel reporting the insetable margin insets of its layout manager. */
public class BG_TInsetablePanel extends JPanel implements BG_IInsetable
{
	/***************************
	 * OPERATIONS
	 ***************************/

	@Override
	public Insets getInsetableMarginInsets()
	{
		// Only a BG_ILayoutManager can supply margin insets. Any other layout yields null, meaning
		// no adjustment.
		LayoutManager layout = getLayout();
		if (layout instanceof BG_ILayoutManager)
			return ((BG_ILayoutManager) layout).getInsetableMarginInsets(this);
		else
			return null;
	}

}
