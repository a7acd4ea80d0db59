/*
 * Mirrors the scope bar's toggle-search-criteria action: update() copies its enabled state and
 * name, and actionPerformedImpl forwards the event to it. On the first update with a BSMainPanel,
 * a listener is attached to that action so its later property changes re-run update() and keep
 * this copy in step.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.products.bs.ui.BSMainPanel;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.ui.MainPanel;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * Toggles the search criteria of the scope bar.
 */
public class SearchCriteria extends BaseOperation {

	/**
	 * Created once and attached to the first scope-bar action seen; it is never reattached to
	 * another action.
	 */
	private DelegatePropertyChangeHandler mDelegatePropertyChangeHandler;

	public SearchCriteria(final BSOperationManager pManager) {
		super(pManager);

		setActionCommand("viewsearchcriteria");
	}

	@Override
	public void update() {
		MainPanel mainPanel = getManager().getParentPanel();
		if (mainPanel instanceof BSMainPanel) {
			Action originalAction = ((BSMainPanel) mainPanel).getScopeBar().getToggleSearchCriteriaAction();
			setEnabled(originalAction.isEnabled());
			putValue(Action.NAME, originalAction.getValue(Action.NAME));

			// Guards against adding a new listener on every update call, since the listener itself
			// triggers update.
			if (mDelegatePropertyChangeHandler == null) {
				mDelegatePropertyChangeHandler = new DelegatePropertyChangeHandler();
				originalAction.addPropertyChangeListener(mDelegatePropertyChangeHandler);
			}
		} else {
			setEnabled(false);
		}
	}

	@Override
	public void actionPerformedImpl(final ActionEvent pEvent) throws Exception {
		MainPanel mainPanel = getManager().getParentPanel();

		if (mainPanel instanceof BSMainPanel) {
			((BSMainPanel) mainPanel).getScopeBar().getToggleSearchCriteriaAction().actionPerformed(pEvent);
		}
	}

	/**
	 * Simply delegate to update method
	 */
	private class DelegatePropertyChangeHandler implements PropertyChangeListener {

		/**
		 * {@inheritDoc}
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			// Any property change re-copies both the enabled state and the name, not only the
			// property that changed.
			update();
		}

	}
}
