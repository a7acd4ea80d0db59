package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Dimension;
import java.awt.Window;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JLabel;

/**
 * Modal dialog for choosing the favorites group. Index 0 of the combo box is the "Favorites"
 * entry, which maps to no group name.
 */
public class TGFS_TFavoriteGroupSelectionDialog extends BG_TOptionDialog
{
	private BG_TComboBox<String> mGroupNames;
	private String mGroupName;

	/**
	 * Constructs a dialog with the specified owner.
	 *
	 * @param aOwner the owner
	 */
	public TGFS_TFavoriteGroupSelectionDialog(Window aOwner)
	{
		super(aOwner);

		// - this is a modal dialog
		this.setModal(true);

		// - configure title
		this.setTitle(Loc.translate("tgf.title.addtofavorites"));

		// - collect the group names
		TGFS_TFavoriteTicketModel model = TGFS_TFavoriteTicketModel.GetInstance();
		Vector groupNames = new Vector();
		for (int i = 0; i < model.getSize(); i += 1) {
			String groupName = model.getElementAt(i).getGroupName();

			// - take the group name only into consideration, if it's not null and if it's
			// - not yet added to the list
			if (groupName != null && !groupNames.contains(groupName)) {
				groupNames.add(groupName);
			}
		}

		// - sort these group names alphabetically (case insensitive)
		Collections.sort(groupNames, String.CASE_INSENSITIVE_ORDER);

		// - add the '<Favorites>' node to it
		groupNames.add(0, Loc.translate("tgf.groupname.favorites"));

		mGroupNames = new BG_TComboBox(groupNames);

		// - show the yes and cancel buttons
		this.getYesButton().setVisible(true);
		this.getCancelButton().setVisible(true);

		// - a page box for this combo box
		BG_TParameterGroup parmGroup = new BG_TParameterGroup();
		BG_TPageBox pageBox = new BG_TPageBox();
		pageBox.add(new BG_TParameterContainer(parmGroup, mGroupNames, new JLabel(Loc.translate("tgf.label.favoritegroupname"))));


		// - set this page box as content of this dialog
		this.setContent(pageBox);

		this.pack();
		// The packed size becomes the minimum, so the dialog cannot shrink below its content.
		this.setMinimumSize(this.getSize());
		this.setLocationRelativeTo(null);
	}

	public Dimension getPreferredSize()
	{
		Dimension sz = super.getPreferredSize();
		// The dialog is at least 300 pixels wide.
		sz.width = Math.max(300, sz.width);
		return sz;
	}

	/**
	 * Implements the yes action for OK-button.
	 */
	public void yes()
	{
		// Index 0 is the "Favorites" entry added in the constructor.
		if (mGroupNames.getSelectedIndex() == 0) {
			// - Favorites was chosen, this doesn't have a group name
			mGroupName = null;
		}
		else {
			// - retrieve the combo box value and take it as group name
			mGroupName = (String) mGroupNames.getSelectedItem();
		}

		super.yes();
	}

	/**
	 * Returns the selected group name.
	 * If <Favorites> was selected, null will be returned, which signals that TGFS_ITicketProxy shall not have a
	 * group name.
	 *
	 * @return The selected group name.
	 */
	public String getGroupName()
	{
		// Null also when yes() never ran, for example after cancel.
		return mGroupName;
	}

}
