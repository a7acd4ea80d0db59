package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.Message.Msg;

/**
 * Model for a combo box that displays available resolutions.
 */
public class TGC_TResolutionsComboBoxModel extends TGC_TFripInfoComboBoxModel
	{
	private TGC_TResolutionsComboBox iResComboBox;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(Object[] aObjects, Object aSelectedItem)
		{
		iSelectedObject = null;
		iObjects.removeAllElements();

		// Fill the objects
		for (int i = 0; i < aObjects.length; i++)
			{
			iObjects.addElement(aObjects[i]);

			// Selection
			if ((aSelectedItem != null) && (iSelectedObject == null) && (aSelectedItem.equals(aObjects[i])))
				{
				iSelectedObject = aSelectedItem;
				}
			}

		// No preference could be found in the list.
		// Therefore select first.
		if ((iSelectedObject == null) && (iObjects.size() > 0))
			{
			// setResComboBox must have been called before this point, or this call fails.
			if (iResComboBox.isVerbose())
				{
				Msg.warning(this.iResComboBox, "tgc.msg.RESOLUTIONNOTVALID", new Object[0]);
				}

			// Falls back to the first item, which is the smallest after sorting.
			iSelectedObject = iObjects.elementAt(0);
			}

		// An empty list fires no event.
		if (aObjects.length > 0)
			{
			fireIntervalAdded(this, 0, aObjects.length - 1);
			}
		}

	public void setResComboBox(TGC_TResolutionsComboBox aResComboBox)
		{
		iResComboBox = aResComboBox;
		}

	}
