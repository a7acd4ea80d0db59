/*
 * Shows the merge database as a single-selection tree whose model comes from
 * MRGM_TDBTreeModel.GetInstance(). Each node value is a string whose first character marks its
 * kind; the tree strips that character for display, and the inner renderer treats nodes marked 'P'
 * as pools. For a pool, the renderer looks the full node string up in the kernel's merge database
 * to colour locked pools red and to build a size tooltip, while other nodes get default colours
 * and no tooltip. Icons are shared statically by all trees, and BGFree detaches renderer, models
 * and UI.
 */
package com.ralletor.bg.core.server.mergermon.kernel;

import com.ralletor.bg.core.server.merger.MRG_TPool;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
   The tree which holds and shows the overall database info (devices, pooles)
 */
public class MRGM_TDBJTree extends javax.swing.JTree implements BG_IFreeable {

    /**
     * Filled once by InitIcons and shared by every tree: closed, open and leaf icons in that
     * order.
     */
    private static Icon[] sIcons;
    private static final java.text.MessageFormat sSizeFmt =
            new MessageFormat("{0} mm (V) x {1} mm (H)");

    public MRGM_TDBJTree() {
        super(MRGM_TDBTreeModel.GetInstance());
        // Icons must exist before the renderer created below reads them in its constructor.
        InitIcons();
        setRootVisible(false);
        setShowsRootHandles(true);
        putClientProperty("JTree.lineStyle", "Angled");
        getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(new MRGM_TDBJTreeCellRenderer());
        // A non-null tooltip text registers the tree with Swing's tooltip manager, so the
        // renderer's per-node tooltips can appear.
        setToolTipText("");
    }

    /**
       strips the leading type character
     */
    public String convertValueToText(Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Every node value must be a non-empty String; e.g. a value "Pxyz" displays as "xyz".
        String p = ((String) value).substring(1);
        return p;
    }

    private final static void InitIcons() {
        // Later calls return here, so trees created after the first reuse the same icons.
        if (sIcons != null) return;
        sIcons = new Icon[3];
        sIcons[0] = new BG_TImageIcon("f_outputdev");
        sIcons[1] = sIcons[0];
        sIcons[2] = new BG_TImageIcon("f_devpool");
    }

    // ****  INNER CLASS **** **** **** **** *****
    class MRGM_TDBJTreeCellRenderer extends javax.swing.tree.DefaultTreeCellRenderer {
        // the next two Colors are reset on rendering; until then they
        // default to red
        private Color iCurrTextCol = Color.red;
        private Color iCurrTextNonCol = Color.red;
        /**
         * Reused argument array for sSizeFmt, so rendering allocates no new array per pool.
         */
        private Object iArr[] = new Object[2];  // for the tooltip format

        public MRGM_TDBJTreeCellRenderer() {
            setClosedIcon(sIcons[0]);
            setOpenIcon(sIcons[1]);
            setLeafIcon(sIcons[2]);
            setToolTipText("");
        }

        // ** GETTERS for the color settings
        // override get for selected pool (they will be different)
        public Color getTextSelectionColor() {
            // A null colour falls back to the base renderer's colour; pool rendering sets both
            // colours to red for locked pools.
            return iCurrTextCol == null ? super.getTextSelectionColor() : iCurrTextCol;
        }

        public Color getTextNonSelectionColor() {
            return iCurrTextNonCol == null ? super.getTextNonSelectionColor() : iCurrTextNonCol;
        }

        private final void ResetColors() {
            iCurrTextCol = null;
            iCurrTextNonCol = null;
        }

        public java.awt.Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
            // Colours and tooltip are set before super is called, so the component it builds uses
            // this node's state; one renderer instance draws every row.
            switch (((String) value).charAt(0)) {
                case 'P': // pool
                    try {
                        // The lookup uses the full node string, type character included, as the
                        // pool id.
                        MRG_TPool pool = MRGM_TMonitorKernel.GetInstance().GetMergeDB().GetPool((String) value);
                        if (pool != null && pool.IsLocked()) {
                            // locked
                            iCurrTextCol = Color.red;
                            iCurrTextNonCol = Color.red;
                        } else {
                            //normal
                            ResetColors();
                        }
                        if (pool != null) {
                            // Integer division by 10000 truncates before formatting, e.g. 2105000
                            // gives 210.
                            iArr[0] = Integer.valueOf(pool.GetVSize() / 10000);
                            iArr[1] = Integer.valueOf(pool.GetHSize() / 10000);
                            setToolTipText(MRGM_TDBJTree.sSizeFmt.format(iArr));
                        }
                    } catch (Throwable exc) {
                        // Any failure resets the colours and drops the tooltip so the node still
                        // renders.
                        exc.printStackTrace();
                        ResetColors();
                        setToolTipText(null);
                    }
                    break;
                default:
                    // Non-pool nodes clear the colours and tooltip left by a previously drawn
                    // pool.
                    ResetColors();
                    setToolTipText(null);
            }
            return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }
    }

    /** reduce the memory */
    public void BGFree() {
        // The protected treeModelListener field is cleared directly along with the renderer,
        // models and UI.
        setCellRenderer(null);
        setModel(null);
        setSelectionModel(null);
        treeModelListener = null;
        setUI(null);
    }



}
