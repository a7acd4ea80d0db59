/*
 * Offers an open-with submenu for the selected files and opens a file with the application picked
 * there. The submenu gets this object as its file selector, so it can fetch the current files
 * through GetFiles, and the picked entry arrives as an action event whose command is turned into
 * the file's URL.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JMenuItem;

/**
 * Open the file with a selected application.
 */
public class OpenFileWith extends BaseFile implements BG_TOpenWithMenu.BG_IFileSelector {
	private JMenuItem iOpenWith;

	/**
	 * Construct this operation.
	 *
	 * @param inBSOperationManager the BSOperationManager.
	 */
	public OpenFileWith(BSOperationManager inBSOperationManager) {
		super(inBSOperationManager);
		setName(Loc.translate("BSProducts.Operation.OpenWith"));
		setActionCommand("openwith");
	}

    @Override
	public JMenuItem getMenuItem() {
		// The menu is created on the first call and the same instance is returned afterwards.
		if (iOpenWith == null) {
			iOpenWith = BG_TOpenWithMenu.GetOpenWithMenu(this);
			iOpenWith.setEnabled(true);
		}

		return iOpenWith;
	}

	/**
	 * Update the menu/toolbar/..
	 */
	public void update() {
		setSelectionSource();
		setEnabled(getFileTypes().length > 0);
	}

	/**
	 * The implementation of the action.
	 *
	 * @param inEvent the ActionEvent
	 * @throws Exception on error
	 */
	public void actionPerformedImpl(ActionEvent inEvent) throws Exception {
		BGUtilities.OpenURL(new BG_TURL(inEvent.getActionCommand()), Finder.getFileServer());
	}

	public BG_TURL[] GetFiles() {
		// The files from getFiles(true) are copied into an array sized to the vector, so an empty
		// selection gives an empty array, not null.
		Vector urlVector = getFiles(true);
		BG_TURL[] urls = new BG_TURL[urlVector.size()];
		urlVector.toArray(urls);
		return urls;
	}
}
