/*
 * Renders file selector nodes in a table cell with an icon and the node's getMacName text, and
 * offers static icon lookups by node, type and open state. Type and folder icons are loaded on
 * first use and cached in a static map keyed by lower-cased type, with _open or _closed appended
 * for folders. Inaccessible devices get the device icon crossed in red.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;

final class FS_TNodeRenderer extends BG_TDefaultTableCellRenderer {
	private static Icon sOpenIcon = null;
	private static Icon sClosedIcon = null;
	private static Icon sDeviceIcon = null;
	private static Icon sDeviceNACCIcon = null;
	private static Icon sFileIcon = null;
	private static Hashtable<String, Icon> sTypeIcons = null;

	static {
		sOpenIcon = UIManager.getIcon("Tree.openIcon");
		sClosedIcon = UIManager.getIcon("Tree.closedIcon");
		sDeviceIcon = new BG_TImageIcon("f_jobcon_tree");
		sFileIcon = UIManager.getIcon("FileView.fileIcon");
		sDeviceNACCIcon = new FS_TNRIcon(sDeviceIcon);
		sTypeIcons = new Hashtable<String, Icon>(20);
	}

	static Icon getTypeIcon(String theType) {
		final String type = theType.toLowerCase();
		Icon retval = sTypeIcons.get(type);
		if (retval == null) {
			retval = sFileIcon;
			if (type.length() > 0) {
				final BG_TImageIcon logo = BG_TImageIcon.LoadImageFor(type + "-file");
				if (logo.isFound())
					retval = logo;
				else
					retval = sFileIcon;
			}
			sTypeIcons.put(type, retval);
		}
		return retval;
	}

	static Icon getFolderIcon(String theType, boolean isOpen) {
		// Open and closed states are cached separately: type Hot when open uses key hot_open and
		// image hot_open-folder, falling back to the default open or closed tree icon.
		final String type = theType.toLowerCase() + (isOpen ? "_open" : "_closed");
		Icon retval = sTypeIcons.get(type);
		if (retval == null) {
			retval = (isOpen) ? sOpenIcon : sClosedIcon;
			if (type.length() > 0) {
				final BG_TImageIcon logo = BG_TImageIcon.LoadImageFor(type + "-folder");
				if (logo.isFound())
					retval = logo;
				else
					BG_TImageIcon.IgnoreMissingImage(type + "-folder");
			}
			sTypeIcons.put(type, retval);
		}
		return retval;
	}

	static Icon getIcon(FS_TNode theNode) {
		Icon retval = null;
		if (theNode != null) 
			retval = getIcon(theNode, theNode.isExpanded());
		return retval;
	}

	static Icon getIcon(FS_TNode theNode, boolean isExpanded) {
		Icon retval = null;
		if (theNode.isLeaf())
			retval = getTypeIcon(theNode.getType());
		else if (theNode.getInfo() == null) {
			if (theNode.isAccessible())
				retval = sDeviceIcon;
			else
				retval = sDeviceNACCIcon;
		} else
			retval = getFolderIcon(theNode.getType(), isExpanded);
		return retval;
	}

	public Component getTableCellRendererComponent(JTable theTable, Object theValue, boolean isSelected,
			boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(theTable, theValue, isSelected, hasFocus, row, column);
		final FS_TNode node = (FS_TNode) theValue;
		// A null cell value clears both icon and text, so the reused renderer does not show the
		// previous row's node.
		if (node != null) {
			setIcon(getIcon(node));
			setText(node.getMacName());
		} else {
			setIcon(null);
			setText("");
		}
		return(this);
	}
	
	private static class FS_TNRIcon implements Icon {

		private Icon iIcon;

		public FS_TNRIcon(Icon theIcon) {
			iIcon = theIcon;
		}

		@Override
		public int getIconHeight() {
			return iIcon.getIconHeight();
		}

		@Override
		public int getIconWidth() {
			return iIcon.getIconWidth();
		}

		@Override
		public void paintIcon(Component theComp, Graphics theG, int theX, int theY) {
			iIcon.paintIcon(theComp, theG, theX, theY);
			theG.setColor(Color.RED);
			// Draws red diagonals corner to corner over the wrapped icon, directly on the given
			// Graphics.
			theG.drawLine(theX, theY, theX + getIconWidth() - 1, theY + getIconHeight() - 1);
			theG.drawLine(theX + getIconWidth() - 1, theY, theX, theY + getIconHeight() - 1);
		}

	}
}
