/*
 * Renders file selector tree nodes with icons chosen by node kind and type, labelled with the
 * node's getMacName text. Type icons are loaded on first use and cached in a static map keyed by
 * lower-cased type, with folder keys ending in _closed.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTreeCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;

final class FS_TFolderRenderer extends BG_TDefaultTreeCellRenderer 
{
	private static Icon sFolderIcon = null;
	private static Icon sContainerIcon = null;
	private static Icon sContainerUnavailableIcon = null;
	private static Icon sGenericFileIcon = null;
	private static Hashtable<String, Icon> sFileTypeIcons = null;
	
	static 
	{
		if (BG_TSystem.MAC_OS_X)
			sFolderIcon = UIManager.getIcon("Tree.closedIcon");
		else
			sFolderIcon = UIManager.getIcon("Tree.closedIcon");
		sContainerIcon = new BG_TImageIcon("f_jobcon_tree");
		sGenericFileIcon = UIManager.getIcon("FileView.fileIcon");
		
		sContainerUnavailableIcon = new UnavailableIcon(sContainerIcon);

		sFileTypeIcons = new Hashtable<String, Icon>(10);
	}
	
	/**
	 * Example: type PDF is looked up as pdf and loaded from image pdf-file. When that image is
	 * missing or the type is empty, the generic file icon is cached instead, so later calls skip
	 * loading.
	 */
	private static Icon getTypeIcon(String theType) {
		String		lType = theType.toLowerCase();
		Icon		lIcon = sFileTypeIcons.get(lType);
		
		if (lIcon == null) {
			lIcon = sGenericFileIcon;
			if (lType.length() > 0) {
				BG_TImageIcon	lLogo = BG_TImageIcon.LoadImageFor(lType + "-file");
				
				if (lLogo.isFound())
					lIcon = lLogo;
				else
					lIcon = sGenericFileIcon;
			}
			sFileTypeIcons.put(lType, lIcon);
		}
		return(lIcon);
	}
	
	private static Icon getFolderIcon(String theFolderType) {
		// Type Hot becomes key hot_closed and image name hot_closed-folder; a missing image is
		// reported as ignorable and the default closed folder icon is cached.
		String		lType = theFolderType.toLowerCase() + "_closed";
		Icon		lIcon = sFileTypeIcons.get(lType);

		if (lIcon == null) {
			lIcon = sFolderIcon;
			if (lType.length() > 0) {
				BG_TImageIcon	lLogo = BG_TImageIcon.LoadImageFor(lType + "-folder");
				
						if (lLogo.isFound())
							 lIcon = lLogo;
						else
							 BG_TImageIcon.IgnoreMissingImage(lType + "-folder");
			}
			sFileTypeIcons.put(lType, lIcon);
		}
		return(lIcon);
	}

	private static Icon getIcon(FS_TNode theNode) {
		Icon				lRetVal = null;
		// Root mode 3 suppresses the icon. Otherwise leaves show their file type, containers show
		// whether they are accessible, and other nodes show a folder icon for their type.
		int					lType = theNode.getRootMode();
		
		switch (lType) {
			// nodes in root mode 3 get no icon
			case 3:
				lRetVal = null;
				break;

			default:
				if (theNode.isLeaf())
					lRetVal = getTypeIcon(theNode.getType());
				else if (theNode.isContainer()) {
					if (theNode.isAccessible())
						lRetVal = sContainerIcon;
					else
						lRetVal = sContainerUnavailableIcon;
				}
				else
					lRetVal = getFolderIcon(theNode.getType());
				break;
		}
		return(lRetVal);
	}

	public Component getTreeCellRendererComponent(JTree theTree, Object theValue, boolean theSelectedFlag, boolean theExpandedFlag, boolean theLeafFlag, int theRow, boolean theHasFocusFlag) {
		FS_TNode	lNode = null;

		// The superclass call runs first so the icon and text set afterwards replace whatever it
		// chose; theValue must be an FS_TNode or the cast fails.
		super.getTreeCellRendererComponent(theTree, theValue, theSelectedFlag, theExpandedFlag, theLeafFlag, theRow, theHasFocusFlag);
		lNode = (FS_TNode) theValue;
		setIcon(getIcon(lNode));
		setText(lNode.getMacName());
		return(this);
	}
	
	private static class UnavailableIcon implements Icon 
	{
		private Icon iIcon;

		public UnavailableIcon(Icon theIcon) 
		{
			iIcon = theIcon;
		}

		@Override
		public int getIconHeight() 
		{
			return iIcon.getIconHeight();
		}

		@Override
		public int getIconWidth() 
		{
			return iIcon.getIconWidth();
		}

		@Override
		public void paintIcon(Component theComp, Graphics theG, int theX, int theY) 
		{
			iIcon.paintIcon(theComp, theG, theX, theY);
			// Drawing on a copy keeps the antialiasing hint and red colour out of the caller's
			// Graphics, and dispose in finally frees the copy even if drawing fails.
			Graphics2D tG2D = (Graphics2D) theG.create();
			try 
			{
				tG2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				tG2D.setColor(Color.RED);
				// The minus one keeps both diagonals inside the icon: a 16 by 16 icon at (0,0)
				// gets lines from (0,0) to (15,15) and from (15,0) to (0,15).
				tG2D.drawLine(theX, theY, theX + getIconWidth() - 1, theY + getIconHeight() - 1);
				tG2D.drawLine(theX + getIconWidth() - 1, theY, theX, theY + getIconHeight() - 1);
			} 
			finally 
			{
				tG2D.dispose();
			}
		}
	}
}
