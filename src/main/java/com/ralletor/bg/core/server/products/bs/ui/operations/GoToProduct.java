/*
 * Hands the selected file to an event consumer so it can go to that file; the action is listed in
 * the product menu at position 6.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.ui.operations.ProductOperation;

import java.awt.event.ActionEvent;

public class GoToProduct extends BaseFile {
	private TM_IEventConsumer iEventConsumer;

	public GoToProduct(BSOperationManager parent, TM_IEventConsumer
			inEventConsumed) {
		super(parent);
		iEventConsumer = inEventConsumed;
		setName(Loc.translate("BSProducts.Operation.GoTo"));
		setActionCommand("GoToProduct");
	}

	public ProductOperation.EMenuType getMenuType() {
		return ProductOperation.EMenuType.PRODUCT;
	}

	public int getMenuPosition() {
		return 6;
	}

	public void update() {
		// Enabled only when a consumer was given and the selection offers at least one file type.
		setEnabled(iEventConsumer != null && getFileTypes().length > 0);
	}

	public void actionPerformedImpl(ActionEvent e) throws Exception {
		if (iEventConsumer == null)
			return;

		// When no file is returned the action ends without calling the consumer.
		BG_TURL url = getFile();
		if (url == null)
			return;

		iEventConsumer.GoToFile(url);
	}
}
