/*
 * Opens the status definition overview dialog against a newly created proxy for the host, listed
 * in the product menu at position 16 and always enabled.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.ui.operations.ProductOperation;
import com.ralletor.bg.core.server.ui.statusdef.SD_TOverviewDlg;

import java.awt.event.ActionEvent;

public class ManageStatuses extends BaseOperation {
	public ManageStatuses(BSOperationManager parent) {
		super(parent);
		setName(Loc.translate("BSProducts.Operation.ManageStatuses"));
		setActionCommand("ManageStatuses");
	}

	public ProductOperation.EMenuType getMenuType() {
		return ProductOperation.EMenuType.PRODUCT;
	}

	public int getMenuPosition() {
		return 16;
	}

	public void update() {
		setEnabled(true);
	}

	public void actionPerformedImpl(ActionEvent e) throws Exception {
		MS_TProxy msProxy = new MS_TProxy(Finder.getHost());
		SD_TOverviewDlg dlg = new SD_TOverviewDlg(getFrame(), true, msProxy);
		dlg.setUsage((short) 2);
		dlg.setVisible(true);
		// dispose and CancelConnection run after setVisible(true) returns, closing the dialog and
		// then the proxy's connection; an exception thrown earlier skips both.
		dlg.dispose();
		msProxy.CancelConnection();
	}
}
