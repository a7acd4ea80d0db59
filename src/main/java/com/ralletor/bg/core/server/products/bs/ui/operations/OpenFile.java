package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * Open the selected files.
 */
public class OpenFile extends BaseFile {
	/**
	 * Construct this operation.
	 *
	 * @param inBSOperationManager the BSOperationManager.
	 */
	public OpenFile(BSOperationManager inBSOperationManager) {
		super(inBSOperationManager);
		setName(Loc.translate("BSProducts.Operation.Open"));
		setActionCommand("open");
	}

	/**
	 * Update the menu/toolbar/..
	 */
	public void update() {
		// Enabled when the selection has any file type.
		setEnabled(getFileTypes().length > 0);
	}

	/**
	 * The implementation of the action.
	 *
	 * @param inEvent the ActionEvent
	 * @throws Exception on error
	 */
	public void actionPerformedImpl(ActionEvent inEvent) throws Exception {
		// Each file is opened in turn through one shared file server proxy. An exception on one
		// file stops the rest and is passed to the caller.
		Vector files = getFiles(true);
		FS_TProxy fileServerProxy = Finder.getFileServer();
		for (Object file : files) {
			BGUtilities.OpenURL((BG_TURL) file, fileServerProxy);
		}
	}
}
