/*
 * Path bar showing the cloud folder path of the current node. setNodePath rebuilds every level: a
 * null path gives one disabled blank level, otherwise a disabled cloud root level followed by one
 * level per node, where the first node gets a job icon if setRootJobFolder(true) was called
 * beforehand. The constructor picks background and opacity per platform, and paintComponent draws
 * the look-and-feel's source-list background behind a non-opaque bar on macOS.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPathBar;
import com.ralletor.bg.core.server.ui.general.BG_TRepainter;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.dorviza.server.cloud.map.clt.CM_TFolderEntry;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.UIManager;
import javax.swing.border.Border;

public class FS_TCloudPathBar extends BG_TPathBar {

    /**
     * Read only inside setNodePath, so a change takes effect at the next setNodePath call.
     */
    private boolean mRootJobFolder = false;
    private FS_TCloudNode[] mNodePath;

    /**
     * Listed macOS versions get a transparent bar repainted on window focus changes; other macOS
     * versions get white; the Windows 7 and 8 themes get fixed colors; anything else keeps the
     * inherited background.
     */
    public FS_TCloudPathBar() {
        if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS
                    || BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE
                    || BG_TSystem.CATALINA) {
                this.setOpaque(false);
                BG_TRepainter.repaintComponentOnWindowFocusChanges(this);
            } else {
                this.setBackground(new Color(255, 255, 255));
            }
        } else if (BG_TTheme.WINDOWS_7) {
            this.setBackground(new Color(248, 250, 253));
        } else if (BG_TTheme.WINDOWS_8) {
            this.setBackground(Color.WHITE);
        }
    }

    public void setRootJobFolder(boolean isRootJobFolder) {
        mRootJobFolder = isRootJobFolder;
    }

    public void setNodePath(FS_TCloudNode[] aNodePath) {
        this.mNodePath = aNodePath;

        if (mNodePath == null) {
            // Clearing to zero levels first keeps levels from a previous path from piling up.
            this.setLevelCount(0);
            this.addLevel(null, " ");
            this.setLevelEnabled(0, false);
        } else {
            this.setLevelCount(0);
            this.addLevel(BG_TImageIcon.LoadImageFor("Path_Cloud"), "Esko Cloud");
            this.setLevelEnabled(0, false);
            // Level 0 is the cloud root, so node i shows at level i+1; every node must carry a
            // folder entry because its name is read directly, and placeholders have none.
            for (int i = 0; i < mNodePath.length; i++) {
                CM_TFolderEntry entry = mNodePath[i].getFolderEntry();
                if (mRootJobFolder && i == 0) {
                    this.addLevel(BG_TImageIcon.LoadImageFor("Path_Job_in_cloud"), entry.getName());
                } else {
                    this.addLevel(BG_TImageIcon.LoadImageFor("Path_folder_in_cloud"), entry.getName());
                }
            }
        }
    }

    /**
     * Returns the array given to setNodePath, not a copy.
     */
    public FS_TCloudNode[] getNodePath() {
        return mNodePath;
    }

    @Override
    protected void paintComponent(Graphics aGraphics) {
        // Only a non-opaque bar, as the constructor sets on the listed macOS versions, gets the
        // source-list painter first; if the UI manager has none, nothing extra is drawn.
        if (BG_TSystem.MAC_OS_X) {
            if (!this.isOpaque()) {
                Border border = UIManager.getBorder("List.sourceListBackgroundPainter");
                if (border != null) {
                    border.paintBorder(this, aGraphics, 0, 0, this.getWidth(), this.getHeight());
                }
            }
        }
        super.paintComponent(aGraphics);
    }

}
