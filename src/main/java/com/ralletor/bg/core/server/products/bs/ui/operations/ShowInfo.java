/*
 * Opens a file-info dialog for each selected file, one after another, using a delegate and data
 * provider built once per action from the config, file and CMS servers. It is enabled when
 * getFileTypes() returns at least one entry.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.def.FI_TData;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDataProvider;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDelegate;

import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * Manage the file info operation
 */
public class ShowInfo extends BaseFile {

	/**
	 * Constructor
	 */
	public ShowInfo(final BSOperationManager pManager) {
		super(pManager);
		setName(Loc.translate("BSProducts.Operation.Info"));
		setActionCommand("FileInfo");
	}

	public void update() {
		// At least one file type must be present for the action to be enabled.
		setEnabled(getFileTypes().length > 0);
	}

	@Override
	public void actionPerformedImpl(final ActionEvent pEvent) throws Exception {
		Vector vectorFiles = getFiles(true);
		if (vectorFiles.isEmpty()) {
			return;
		}
		// The delegate and provider are shared by every dialog opened in the loop below.
		FS_TFileInfoDelegate infoDelegate = new FS_TFileInfoDelegate(Finder.getConfigServer());
		FS_TFileInfoDataProvider infoDataProvider = new FS_TFileInfoDataProvider(Finder.getFileServer(),
				Finder.getCMSServer());
		// Dialogs open one per file, in selection order.
		for (int i = 0; i < vectorFiles.size(); i++) {
			try {
				BG_TURL file = (BG_TURL) vectorFiles.get(i);

				FI_TDialog.ShowInfo(getFrame(), new FI_TData(file, infoDataProvider), infoDelegate, true);
			} catch (BG_EException e) {
				// A could-not-get-file-info error shows a message and moves on to the next file;
				// any other BG_EException is rethrown and stops the remaining files.
				if ("BG_ECouldNotGetFileInfo".equals(e.GetSubClassName())) {
					msgError(null, Loc.translate("BSProducts.Operation.Info.FileNotFound", ((BG_TURL) vectorFiles.get(i))
							.toString2()));
				} else {
					throw e;
				}
			}
		}
	}

}
