/*
 * A modal dialog that shows a folder tree for the host returned by Finder and lets the user pick
 * one folder. The caller builds it, may preselect a folder with setUrl, shows it, and then reads
 * getUrl after it closes. Confirming stores the URL of the selected tree node, and cancelling
 * resets it to null. A tree selection listener enables the Yes button only while some node is
 * selected.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFolderSelector;
import com.ralletor.bg.core.server.ui.fileselector.FS_TNode;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class PL_TFolderBrowser
	extends BG_TOptionDialog
{
	/**
	 * The tree whose current selection is the only source of iURL.
	 */
	private FS_TFolderSelector iFolderSelector;
	/**
	 * The result. It stays null until yes() finds a selected node, and cancel() clears it again.
	 */
	private BG_TURL iURL;

	public PL_TFolderBrowser(final Window aParent)
		throws PL_ENoContainersException
	{
		super(aParent, Loc.translate("utl.title.selectfolder"));

		setModal(true);

		iFolderSelector =
			new FS_TFolderSelector(Finder.getHost(), null, (byte) 1);
		// Job browsing is switched on before the listener is attached.
		iFolderSelector.AllowJobBrowsing(true);
		iFolderSelector.addTreeSelectionListener(new TreeSelectionHandler());

		final BG_TPageBox pageBox =
			new BG_TPageBox(BG_TSwingUtilities.toPixels(4));

		pageBox.add(new JLabel(Loc.translate("utl.label.usethisfolder")),
					"Horizontal");
		pageBox.add(new BG_TScrollPane(iFolderSelector));

		setContent(pageBox);


		// Both buttons are shown here. From then on, the Yes button's enabled state follows the
		// tree selection through updateButtons.
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		// pack() sizes the dialog from the getPreferredSize override, so the centering below uses
		// the final size.
		pack();

		setLocationRelativeTo(null);
	}

	public void setUrl(BG_TURL aUrl)
	{
		// If this selects a node, the selection listener enables the Yes button.
		iFolderSelector.selectFolderByUrl(aUrl, null);
	}

	public BG_TURL getUrl()
	{
		return iURL;
	}

	@Override
	public void yes()
	{
		// Only a selected node sets iURL. Without a selection an error is shown and the dialog
		// stays open.
		TreePath path = iFolderSelector.getSelectionPath();

		if (path != null)
		{
			iURL = ((FS_TNode) path.getLastPathComponent()).getURL();
		}
		else
		{
			Msg.error(this, Loc.translate("utl.error.selectafolder"));
			return;
		}

		super.yes();
	}

	@Override
	public void cancel()
	{
		// Cleared so that a cancelled dialog reports null even if an earlier yes() had set a URL.
		iURL = null;

		super.cancel();
	}

	@Override
	public Dimension getPreferredSize()
	{
		// A fixed 600 by 500 size, passed through toPixels, which pack() then uses.
		return new Dimension(BG_TSwingUtilities.toPixels(600),
							 BG_TSwingUtilities.toPixels(500));
	}

	private void updateButtons(TreePath aPath)
	{
		getYesButton().setEnabled(aPath != null);
	}

	private class TreeSelectionHandler
		implements TreeSelectionListener
	{
		public void valueChanged(TreeSelectionEvent e)
		{
			// Reads the selector's current selection rather than the event's paths, so the button
			// matches what is selected after the change.
			TreePath path = iFolderSelector.getSelectionPath();

			updateButtons(path);
		}
	}
}
