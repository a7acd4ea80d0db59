/*
 * Forwards to the scope bar's search action, and is enabled only while the parent panel is a
 * BSMainPanel.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.products.bs.ui.BSMainPanel;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.ui.MainPanel;

import java.awt.event.ActionEvent;

/**
 * Triggers the search action of the scope bar.
 */
public class Search extends BaseOperation {

	public Search(final BSOperationManager pManager) {
		super(pManager);

		setActionCommand("search");
	}

	@Override
	public void update() {
		if (getManager().getParentPanel() instanceof BSMainPanel) {
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}

	@Override
	public void actionPerformedImpl(final ActionEvent pEvent) throws Exception {
		MainPanel parentPanel = getManager().getParentPanel();

		// Any other panel type makes the action do nothing, which matches update() disabling it.
		if (parentPanel instanceof BSMainPanel) {
			((BSMainPanel) parentPanel).getScopeBar().getSearchAction().actionPerformed(pEvent);
		}
	}
}
