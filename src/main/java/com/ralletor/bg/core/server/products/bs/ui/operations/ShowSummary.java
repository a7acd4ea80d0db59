/*
 * Shows one combined summary dialog for several selected files, built from the config, file and
 * CMS servers. update() enables it for more than one file info, and actionPerformedImpl again
 * checks that more than one file is present before opening the dialog.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.summary.FI_TSumData;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDataProvider;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDelegate;

import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * Manage the file summary operation
 */
public class ShowSummary extends BaseFile {

	/**
	 * Constructor
	 */
	public ShowSummary(final BSOperationManager pManager) {
		super(pManager);
		setName(Loc.translate("BSProducts.Operation.Summary"));
		setActionCommand("summary");
	}

	/**
	 * Enables this action if more than one file is selected. {@inheritDoc}
	 */
	public void update() {
		// Needs at least two file infos, since a summary of one file is not offered.
		setEnabled(getFileInfos().length > 1);
	}

	@Override
	public void actionPerformedImpl(final ActionEvent pEvent) throws Exception {

		Vector vectorFiles = getFiles(true);
		// Zero or one file returns without any dialog, even if the action was enabled from a
		// different count.
		if (vectorFiles.size() <= 1) {
			return;
		}

		// FI_TSumData takes an array, so the Vector is copied into one sized to the selection.
		BG_TURL[] files = new BG_TURL[vectorFiles.size()];
		vectorFiles.toArray(files);

		FS_TFileInfoDelegate infoDelegate = new FS_TFileInfoDelegate(Finder.getConfigServer());
		FS_TFileInfoDataProvider infoDataProvider = new FS_TFileInfoDataProvider(Finder.getFileServer(),
				Finder.getCMSServer());

		// One dialog covers all files together, unlike ShowInfo which opens one per file.
		FI_TDialog.ShowInfo(getFrame(), new FI_TSumData(files, infoDataProvider), infoDelegate, true);
	}
}
