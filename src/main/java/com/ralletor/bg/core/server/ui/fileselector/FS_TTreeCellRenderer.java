/*
 * Picks tree icons per node. Leaves get an icon by file type, looked up once and cached in a map
 * shared by all instances. Inner nodes get folder icons, or a drive icon when their info is null.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

public class FS_TTreeCellRenderer extends DefaultTreeCellRenderer {
    private static Hashtable<String, Icon>   sTypeIcons   = null;
    private static Icon                      sOpenIcon    = null;
    private static Icon                      sClosedIcon  = null;
    private static Icon                      sDeviceIcon  = null;
    private static Icon                      sFileIcon    = null;

    public FS_TTreeCellRenderer() {
        // The null map acts as the loaded flag: the first renderer fills all the static icons, and
        // later ones reuse them.
        if (sTypeIcons == null) {
            sOpenIcon = UIManager.getIcon("Tree.openIcon");
            sClosedIcon = UIManager.getIcon("Tree.closedIcon");
            sDeviceIcon = UIManager.getIcon("FileView.hardDriveIcon");
            sFileIcon = UIManager.getIcon("FileView.fileIcon");
            sTypeIcons = new Hashtable<String, Icon>(20);
        }
    }

    public Icon getTypeIcon(String aType) {
        if (!sTypeIcons.containsKey(aType)) {
            // The image name is the lower-cased type plus "-file". A missing image caches the
            // generic file icon instead, so later calls for that type skip the lookup.
            BG_TImageIcon theIcon = new BG_TImageIcon(aType.toLowerCase()+"-file");
            if (theIcon.isFound()) {
                sTypeIcons.put(aType, theIcon);
            }
            else {
                sTypeIcons.put(aType, sFileIcon);
            }
        }
        return sTypeIcons.get(aType);
    }

    public Component getTreeCellRendererComponent(JTree aTree, Object aValue, boolean aSelected, boolean aExpanded, boolean aIsLeaf, int aRow, boolean aHasFocus) {
        if (aValue != null) {
            if (((FS_TNode)aValue).isLeaf()) {
                setLeafIcon(getTypeIcon(((FS_TNode)aValue).getType()));
            }
            else {
                setOpenIcon(((FS_TNode)aValue).getInfo() == null ? sDeviceIcon : sOpenIcon);
                setClosedIcon(((FS_TNode)aValue).getInfo() == null ? sDeviceIcon : sClosedIcon);
            }
        }
        // Focus is always passed as false, so no cell draws the focus indicator.
        return super.getTreeCellRendererComponent(aTree, aValue, aSelected, aExpanded, aIsLeaf, aRow, false);
    }
}
