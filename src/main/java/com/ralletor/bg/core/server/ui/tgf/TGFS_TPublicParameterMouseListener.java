/*
 * Opens the public-parameter popup menu for a publishable item when a mouse press or release is
 * the platform's popup trigger; both events are checked because platforms differ on which one
 * triggers.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public class TGFS_TPublicParameterMouseListener extends MouseAdapter
{

	private TGFS_IPublishable				iPublishable;

	public TGFS_TPublicParameterMouseListener(TGFS_IPublishable inPublishable)
	{
		iPublishable	= inPublishable;
	}

	public void mousePressed(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			showPublicParameterPopup(e);
		}
	}
	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			showPublicParameterPopup(e);
		}
	}

	private void showPublicParameterPopup(MouseEvent e)
	{
		JPopupMenu				aPopupMenu				= new TGFS_TPublicParameterPopupMenu(iPublishable);
		// A new menu is built on each trigger and shown only if it ended up with items.
		if (aPopupMenu.getComponentCount() > 0)
		{
			aPopupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

}
