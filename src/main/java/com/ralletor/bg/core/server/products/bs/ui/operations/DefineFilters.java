/*
 * Opens the filter manager dialog for the filter provider of the BS main panel, listed in the
 * product menu at position 15 and always enabled. Any failure while building or showing the dialog
 * is caught, printed and shown to the user in an error message, so it does not leave the action.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.ui.BSMainPanel;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.ui.operations.ProductOperation;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilterManagerDialog;

import java.awt.event.ActionEvent;

public class DefineFilters extends BaseOperation {
	public DefineFilters(BSOperationManager parent) {
		super(parent);
		setName(Loc.translate("BSProducts.Operation.Filters"));
		setActionCommand("DefineFilters");
	}

	public ProductOperation.EMenuType getMenuType() {
		return ProductOperation.EMenuType.PRODUCT;
	}

	public int getMenuPosition() {
		return 15;
	}

	public void update() {
		setEnabled(true);
	}

	public void actionPerformedImpl(ActionEvent e) throws Exception {
		try {
			BSMainPanel mainPanel = (BSMainPanel) getManager().getParentPanel();
			// The cast requires the panel to supply a PL_TDefaultFilterProvider; any other
			// provider type throws ClassCastException, which the catch below reports like any
			// other failure.
			PL_TDefaultFilterProvider provider = (PL_TDefaultFilterProvider) mainPanel.getFilterProvider();
			PL_TFilterManagerDialog dlg = new PL_TFilterManagerDialog(getFrame(), provider);
			dlg.setVisible(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			Msg.error(getFrame(), Loc.translate("p.err.JFILTERS", ex.getMessage()), ex);
		}
	}
}
