package com.ralletor.bg.core.dgc.editor;

import java.awt.Dimension;

import javax.swing.JScrollPane;

  /**
   *
   * convenience class to enable minimum size for the scrollpane
   * containing the table of selectable PS curve sets
   *
   */
@SuppressWarnings("serial")
class PS_PSStrategyTableScrollPane extends JScrollPane {
    private PS_PSStrategyTable mSepTable = null; // the separation table

    /**
     * Create scroll pane showing separation table in editor
     *
     * @param table
     */
    public PS_PSStrategyTableScrollPane(PS_PSStrategyTable table) {
        super();

        mSepTable = table;
        // Sizes the viewport to the table's preferred size, so the pane adds no empty space around
        // it.
        mSepTable.setPreferredScrollableViewportSize(mSepTable.getPreferredSize());
        setViewportView(mSepTable);
        // The minimum size is taken once, here; later table changes do not update it.
        setMinimumSize(getPreferredSize());
    }

    /**
     * JScrollPane wants always to be as big as possible. Force it here to the preferred table view size.
     *
     * @see javax.swing.JComponent#getMaximumSize()
     */
    @Override
    public Dimension getMaximumSize() {
        // Covers calls made before the table field is assigned.
        if (mSepTable == null) {
            return super.getMaximumSize();
        }

        // The maximum size equals the preferred layout size, so layouts that honour maximum sizes
        // will not stretch the pane.
        return getLayout().preferredLayoutSize(this);
    }
}
