package com.ralletor.bg.core.server.mergermon.kernel;

import com.ralletor.bg.core.server.merger.MRG_TPool;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.tree.TreeSelectionModel;

/**
 * Tree to show the list of devices and the pool on each device
 * 
 */

public class MRGM_TDBJTree extends javax.swing.JTree implements BG_IFreeable {

  /**
   * Icons for the device nodes and the pool leaves.
   */
  private static javax.swing.Icon[] sIcons;

  /**
   * Icons are shared by all trees and created once. The renderer reads them in its constructor, so
   * this must run before a renderer is built.
   */
  private final static void InitIcons() {
    if (sIcons != null) {
      return;
    }
    sIcons = new javax.swing.Icon[3];
    sIcons[0] = new BG_TImageIcon("f_outputdev");
    // Closed and expanded device nodes use the same icon.
    sIcons[1] = sIcons[0];
    sIcons[2] = new BG_TImageIcon("f_devpool");
  }

  /**
   * Constructor!!
   */
  public MRGM_TDBJTree() {
    super(MRGM_TDBTreeModel.GetInstance());

    // Must precede setCellRenderer below, which builds a renderer that reads sIcons.
    MRGM_TDBJTree.InitIcons();

    this.setRootVisible(false);
    this.setShowsRootHandles(true);
    this.putClientProperty("JTree.lineStyle", "Angled");
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    this.setCellRenderer(new MRGM_TDBJTreeCellRenderer());
    this.setToolTipText(""); // so that the renderer gets used
  }

  /**
   * The entries in the tree start with a type identifier, we trim it for they not be presented
   */
  public String convertValueToText(Object pValue, boolean pSel, boolean pExp, boolean pLeaf,
          int pRow, boolean pHasFocus) {
    // Nodes are Strings whose first character gives the node type ('P' for pools); an empty String
    // would fail here.
    String xRet = (String) pValue;
    xRet = xRet.substring(1);
    return xRet;
  }

  /**
   * Re-defined to show locked pools in red and the pool size as tool tip
   */
  class MRGM_TDBJTreeCellRenderer extends javax.swing.tree.DefaultTreeCellRenderer {

    private Color iCurrTextCol;

    private Color iCurrTextNonCol;

    private Object[] iArr;

    public MRGM_TDBJTreeCellRenderer() {
      // Both colors are set again on every render call; these values only apply before the first
      // one.
      iCurrTextCol = Color.red;
      iCurrTextNonCol = Color.red;
      iArr = new Object[2];
      setClosedIcon(MRGM_TDBJTree.sIcons[0]);
      setOpenIcon(MRGM_TDBJTree.sIcons[1]);
      setLeafIcon(MRGM_TDBJTree.sIcons[2]);
      this.setToolTipText(""); // so that the renderer gets used
    }

    public Color getTextSelectionColor() {
      return iCurrTextCol == null ? super.getTextSelectionColor() : iCurrTextCol;
    }

    public Color getTextNonSelectionColor() {
      return iCurrTextNonCol == null ? super.getTextNonSelectionColor() : iCurrTextNonCol;
    }

    private final void ResetColors() {
      iCurrTextCol = null;
      iCurrTextNonCol = null;
    }

    public Component getTreeCellRendererComponent(javax.swing.JTree qTree, Object pNode,
            boolean pSelected, boolean pExpanded, boolean pLeaf, int pRow, boolean pHasFocus) {
      // For 'P' nodes whose lookup throws, there is no break, so control falls through to the
      // default branch, which resets colors and clears the tool tip.
      switch (((String) pNode).charAt(0)) {
        case 'P': {
          try {
            MRG_TPool xPool = MRGM_TMonitorKernel.GetInstance().GetMergeDB().GetPool(
                    (java.lang.String) pNode);
            if (xPool != null && xPool.IsLocked()) {
              this.iCurrTextNonCol = this.iCurrTextCol = Color.red;
            } else {
              ResetColors();
            }
            // set the size of the pool
            if (xPool != null) {
              // Sizes are divided by 10000 with integer truncation to give the mm values of
              // sSizeFmt; 2105000 gives 210.
              iArr[0] = new Integer(xPool.GetVSize() / 10000);
              iArr[1] = new Integer(xPool.GetHSize() / 10000);
              this.setToolTipText(sSizeFmt.format(iArr));
            }
            break;
          }

          catch (java.lang.Throwable pTh) {
            pTh.printStackTrace();
          }
        }

        default: {
          ResetColors();
          setToolTipText(null); //no tool tip  
          break;
        }
      }
      return super.getTreeCellRendererComponent(qTree, pNode, pSelected, pExpanded, pLeaf, pRow,
              pHasFocus);
    }
  }

  /**
   * This format holds the message format which describes the size of the pool.
   */
  private static final MessageFormat sSizeFmt = new MessageFormat("{0} mm (V) x {1} mm (H)");

  /**
   * Drops the renderer, models, listener and UI so the tree holds no references once released.
   */
  public void BGFree() {
    setCellRenderer(null);
    setModel(null);
    setSelectionModel(null);
    treeModelListener = null;
    setUI(null);
  }
}
