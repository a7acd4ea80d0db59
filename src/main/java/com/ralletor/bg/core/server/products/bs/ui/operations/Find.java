package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.products.bs.ui.BSMainPanel;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.ui.MainPanel;

import java.awt.event.ActionEvent;

/**
 * Triggers the find action of the scope bar.
 */
public class Find extends BaseOperation {
	/**
	 * Construct this operation.
	 *
	 * @param inBSOperationManager the BSOperationManager.
	 */
	public Find(BSOperationManager inBSOperationManager) {
		super(inBSOperationManager);
		setActionCommand("find");
	}

	/**
	 * Update the menu/toolbar/..
	 */
	public void update() {
		// Enabled only under a BSMainPanel, because the scope bar's find action is reached through
		// it.
		if (getManager().getParentPanel() instanceof BSMainPanel)
			setEnabled(true);
		else
			setEnabled(false);
	}

	/**
	 * The implementation of the action.
	 *
	 * @param inEvent the ActionEvent
	 * @throws Exception on error
	 */
	public void actionPerformedImpl(ActionEvent inEvent) throws Exception {
		MainPanel parent = getManager().getParentPanel();
		if (parent instanceof BSMainPanel) {
			BSMainPanel mainPanel = (BSMainPanel) parent;
			// The original event is passed on, so the find action sees the same source and
			// command.
			mainPanel.getScopeBar().getFindAction().actionPerformed(inEvent);
		}
	}
}
