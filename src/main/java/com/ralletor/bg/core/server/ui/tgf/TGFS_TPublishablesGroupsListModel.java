/*
 * Builds a list model of distinct publishable groups once, in the constructor, from each
 * publishable's default group name and icon, ordered by name.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.Icon;

@SuppressWarnings("serial")
class TGFS_TPublishablesGroupsListModel extends DefaultListModel
{
	TGFS_TPublishablesGroupsListModel(TGFS_TPublishableListModel pModel)
	{
		// Groups with equal names collapse into one, and TreeSet.add keeps the first icon seen.
		// Two publishables in "Inputs" with different icons yield a single entry carrying the
		// first icon.
		SortedSet<TGFS_TPublishablesGroupModel> lGroups = new TreeSet<TGFS_TPublishablesGroupModel>();

		for (int i = 0; i < pModel.getSize(); i++)
		{
			TGFS_IPublishable lPublishable = pModel.getElementAt(i);
			if (lPublishable != null)
			{
				String lName = lPublishable.getPublicParametersModel().getDefaultGroupName();
				Icon lIcon = lPublishable.getPublicParametersModel().getDefaultGroupIcon();
				// Null elements and publishables without a default group name add no group.
				if (lName != null)
					lGroups.add(new TGFS_TPublishablesGroupModel(lName, lIcon));
			}
		}

		// Elements are added in the set's sorted name order.
		for (TGFS_TPublishablesGroupModel lGroup : lGroups)
			this.addElement(lGroup);
	}
}
