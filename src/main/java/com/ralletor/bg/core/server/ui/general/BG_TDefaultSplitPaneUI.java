/*
 * Split pane UI that fires a "dragDividerLocation" property change on each divider drag step,
 * carrying the previous drag position (first -1) and the new one.
 */
package com.ralletor.bg.core.server.ui.general;

import javax.swing.plaf.basic.BasicSplitPaneUI;

public class BG_TDefaultSplitPaneUI extends BasicSplitPaneUI {

	private int mDragDividerLocation = -1;
	
	public BG_TDefaultSplitPaneUI() {
		super();
	}
	
	@Override
	protected void dragDividerTo(int pDividerLocation) {
		super.dragDividerTo(pDividerLocation);
		
		int lOldLocation = mDragDividerLocation;
		mDragDividerLocation = pDividerLocation;
		splitPane.firePropertyChange("dragDividerLocation", lOldLocation, pDividerLocation);
	}
}
