package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.ui.operations.ProductOperation;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.Frame;
import java.awt.event.ActionEvent;

/**
 * Show the folder of the selected file in the default files explorer.
 */
public class Explore extends BaseFile {
	/**
	 * Construct this operation.
	 *
	 * @param inBSOperationManager the BSOperationManager.
	 */
	public Explore(BSOperationManager inBSOperationManager) {
		super(inBSOperationManager);
		setName(Loc.translate("BSProducts.Operation.Explore"));
		setActionCommand("explorer");
	}

	public ProductOperation.EMenuType getMenuType() {
		return ProductOperation.EMenuType.PRODUCT;
	}

	public int getMenuPosition() {
		return 7;
	}

	/**
	 * Update the menu/toolbar/..
	 */
	public void update() {
		// Enabled only while the selection has at least one file type. An empty array disables it.
		setEnabled(getFileTypes().length > 0);
	}

	/**
	 * The implementation of the action.
	 *
	 * @param inEvent the ActionEvent
	 * @throws Exception on error
	 */
	public void actionPerformedImpl(ActionEvent inEvent) throws Exception {

		BG_TURL url = getFile();
		// No selected file, so there is nothing to explore.
		if (url == null)
			return;

		Frame frame = getFrame();
		// The busy indicator goes on before the call and off in finally, so it is cleared even
		// when exploring fails.
		BGUtilities.setGlobalBusyOn(frame);
		try {
			// Opens the parent folder of the file, not the file itself.
			BGUtilities.Explore(url.Parent());
		} catch (Exception e) {
			ProductLog.error(e);
			String message = e.getMessage();
			// Some exceptions carry no message. Fall back to toString() so the warning always has
			// text.
			if (message == null)
				message = e.toString();
			Msg.warning(getFrame(), "applications.fileselector.warning.OpenURLFailed", new Object[]{message});
		}
		finally {
			BGUtilities.setGlobalBusyOff(frame);
		}
	}
}
