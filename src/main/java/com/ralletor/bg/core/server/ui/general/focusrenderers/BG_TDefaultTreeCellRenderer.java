/*
 * Renders tree nodes without a focus border. For a selected node whose tree has the
 * "paintInactiveSelectionBackground" client property set to true while BG_TFocusColor.isActive
 * reports it inactive, it uses the inactive selection colors, and otherwise the look-and-feel's
 * tree selection colors. It stores the colors on the renderer before delegating to
 * DefaultTreeCellRenderer, which reads them while building the component.
 */
package com.ralletor.bg.core.server.ui.general.focusrenderers;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Custom default tree cell renderer that replaces {@link javax.swing.tree.DefaultTreeCellRenderer}.
 * This class uses custom colors for selected or not selected cell states.
 *
 */
public class BG_TDefaultTreeCellRenderer extends DefaultTreeCellRenderer
{
    @Override
    public Component getTreeCellRendererComponent(JTree pTree, Object pValue, boolean pIsSelected, boolean pExpanded, boolean pLeaf, int pRow, boolean pHasFocus)
    {
        // Reset focus flag to support non-focus behaviour
        pHasFocus = false;
        if (pIsSelected)
        {
            Boolean mPaintInactiveSelectionBackground = (Boolean) pTree.getClientProperty("paintInactiveSelectionBackground");
            // A missing property (null) counts as false, so such trees always get the normal
            // selection colors.
            if (mPaintInactiveSelectionBackground != null && mPaintInactiveSelectionBackground && !BG_TFocusColor.isActive(pTree))
            {
                setTextSelectionColor(BG_TFocusColor.getInactiveSelectionForeground());
                setBackgroundSelectionColor(BG_TFocusColor.getInactiveSelectionBackground());
            }
            else
            {
                setTextSelectionColor(UIManager.getColor("Tree.selectionForeground"));
                setBackgroundSelectionColor(UIManager.getColor("Tree.selectionBackground"));
            }
        }
        setEnabled(pTree.isEnabled());
        // This must run after the colors are set, because the superclass applies them during this
        // call; focus is passed as false.
        return super.getTreeCellRendererComponent(pTree, pValue, pIsSelected, pExpanded, pLeaf, pRow, pHasFocus);
    }
}
