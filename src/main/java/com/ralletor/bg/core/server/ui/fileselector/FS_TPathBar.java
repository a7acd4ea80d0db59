/*
 * Builds a breadcrumb path for a node. setNode rebuilds all levels in order: a disabled host
 * level, then the URL ancestors above the topmost node that has a URL, then each node from there
 * down to the given node. getURL turns a level index back into a URL by walking parents up from
 * the stored node. On the listed macOS versions, paintComponent draws a platform background under
 * the transparent bar.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPathBar;
import com.ralletor.bg.core.server.ui.general.BG_TRepainter;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class FS_TPathBar extends BG_TPathBar {
    private FS_TNode mNode;

    public FS_TPathBar() {
        if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION ||
                    BG_TSystem.MAVERICKS || BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA
                    || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
                this.setOpaque(false);
                // The bar is transparent so paintComponent can draw the source-list background,
                // and repainting on window focus changes keeps that drawing current.
                BG_TRepainter.repaintComponentOnWindowFocusChanges(this);
            }
            else {
                this.setBackground(new Color(255, 255, 255));
            }
        }
        else {
            if (BG_TTheme.WINDOWS_7) {
                this.setBackground(new Color(248, 250, 253));
            }
            else if (BG_TTheme.WINDOWS_8) {
                this.setBackground(Color.WHITE);
            }
        }
        // Starts with the same single disabled blank level used for a null node, so the bar never
        // has zero levels.
        setNode(null);
    }

    public void setNode(FS_TNode aNode) {
        mNode = aNode;

        if (aNode == null) {
            this.setLevelCount(0);
            this.addLevel(null, " ");
            this.setLevelEnabled(0, false);
        }
        else {
            this.setLevelCount(0);

            ArrayList<FS_TNode> theNodes = new ArrayList<FS_TNode>();
            FS_TNode theNode = aNode;
            // Climbs until it reaches a node without a URL, inserting at the front so the list
            // runs from the topmost node that has a URL down to aNode.
            while ((theNode != null) && (theNode.getURL() != null)) {
                theNodes.add(0, theNode);
                theNode = theNode.getParent();
            }

            // The list is empty only when aNode itself has no URL, and then the blank placeholder
            // is shown as for null.
            if (theNodes.isEmpty()) {
                this.addLevel(null, " ");
                this.setLevelEnabled(0, false);
            }
            else {
                // Get first node in this path
                theNode = theNodes.get(0);

                // Get all the node's parents
                ArrayList<String> theParents = new ArrayList<String>();
                if (theNode.getURL() != null) {
                    Object theParent = theNode.getURL();
                    try {
                        // A failing Parent() is treated like reaching the top, so no ancestor
                        // levels are added past it.
                        theParent = ((BG_TURL) theParent).Parent();
                    }
                    catch (Exception e) {
                        theParent = null;
                    }

                    while (theParent != null) {
                        theParents.add(0, ((BG_TURL) theParent).FileName());

                        try {
                            theParent = ((BG_TURL) theParent).Parent();
                        }
                        catch (Exception e) {
                            theParent = null;
                        }
                    }
                }

                // Add a level for the host
                if (BG_TSystem.MAC_OS_X) {
                    this.addLevel(BG_TImageIcon.LoadImageFor("host_16x16"), aNode.getURL().GetHost());
                }
                else {
                    this.addLevel(UIManager.getIcon("FileView.computerIcon"), aNode.getURL().GetHost());
                }
                // Level 0, the host, is disabled like the placeholder level.
                this.setLevelEnabled(0, false);

                // Add levels for all the parents
                for (int i = 0; i < theParents.size(); i++) {
                    Icon theIcon;
                    // The outermost ancestor level gets its own image, and deeper ancestors use
                    // the look-and-feel closed-folder icon.
                    if (i == 0) {
                        theIcon = BG_TImageIcon.LoadImageFor("f_jobcon_tree");
                    }
                    else {
                        theIcon = UIManager.getIcon("Tree.closedIcon");
                    }
                    this.addLevel(theIcon, theParents.get(i));
                }

                // Add levels for the actual path
                for (FS_TNode node : theNodes) {
                    // Node levels use the same icon as the node renderer and show the file name
                    // passed through UnSFM.
                    this.addLevel(FS_TNodeRenderer.getIcon(node, false), BG_TURL.UnSFM((node).getURL().FileName()));
                }
            }
        }
    }


    public BG_TURL getURL(int aLevel) {
        BG_TURL theURL = this.mNode.getURL();

        // Levels mirror the URL hierarchy with the stored node at the last index, so each level
        // below it costs one Parent() call; with 5 levels and aLevel 2, two calls are made. A
        // failing Parent() returns null.
        int theLevel = this.getLevelCount()-1;
        while (theLevel > aLevel) {
            try {
                theURL = theURL.Parent();
            }
            catch (Exception e) {
                theURL = null;
                break;
            }
            theLevel--;
        }
        return theURL;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Only the non-opaque case from the constructor draws the source-list painter behind the
        // content, and it is skipped when the look-and-feel provides none.
        if (BG_TSystem.MAC_OS_X && (!this.isOpaque())) {
            final Border theBorder = UIManager.getBorder("List.sourceListBackgroundPainter");
            if (theBorder != null) {
                theBorder.paintBorder(FS_TPathBar.this, g, 0, 0, this.getWidth(), this.getHeight());
            }
        }
        super.paintComponent(g);
    }
}
