/*
 * Shows a list of strings as one line of right-aligned labels in a grid, horizontal by default.
 * updatePanel rebuilds the labels whenever the values change.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * One table row or column, whose cells are rebuilt as a whole rather than edited in place.
 */
class PS_TMRRow extends JComponent {

    /**
     * Gap between cells, and fixed cell width used only in horizontal orientation. A width of zero
     * or less keeps each label's natural width.
     */
    private int mVHGap;
    private int mVHPrefSize;

    private eTableOrientation mOrientation;
    private Color mForeground;

    enum eTableOrientation {
        TABLE_HORIZONTAL, TABLE_VERTICAL
    }


    public PS_TMRRow(ArrayList<String> values,
                     int vhGap,
                     int vhPrefSize) {
        this(values, null, vhGap, vhPrefSize, eTableOrientation.TABLE_HORIZONTAL);
    }

    public PS_TMRRow(ArrayList<String> values,
                     Color fg,
                     int vhGap,
                     int vhPrefSize) {
        this(values, fg, vhGap, vhPrefSize, eTableOrientation.TABLE_HORIZONTAL);
    }

    /**
     * A null foreground keeps the label default. The initial values go through updatePanel, the
     * same path used for later refreshes.
     */
    public PS_TMRRow(ArrayList<String> values,
                     Color fg,
                     int vGap,
                     int vPrefSize,
                     eTableOrientation orientation) {

        mForeground = fg;
        mVHGap = vGap;
        mVHPrefSize = vPrefSize;
        mOrientation = orientation;

        updatePanel(values);
    }

    public void updatePanel(ArrayList<String> values) {
        // Old labels are dropped first, so the new list fully replaces the row even if its length
        // changed.
        removeAll();

        if (mOrientation == eTableOrientation.TABLE_HORIZONTAL) {
            // Horizontal uses one row with one column per value and the gap between columns. With
            // 5 values, a gap of 20 and cells 50 wide, the preferred width is 5×50 + 4×20 = 330.
            // An empty list gives zero columns, which GridLayout accepts because it has one row.
            setLayout(new GridLayout(1, values.size(), mVHGap, 0));
        } else {
            setLayout(new GridLayout(values.size(), 1, 0, mVHGap));
        }

        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            JLabel l = new JLabel(value);
            l.setHorizontalAlignment(JLabel.RIGHT);
            if (mForeground != null) {
                l.setForeground(mForeground);
            }

            // Only the width is forced. The height stays the label's own so text is not clipped.
            if (mVHPrefSize > 0 && mOrientation == eTableOrientation.TABLE_HORIZONTAL) {
                l.setPreferredSize(new Dimension(mVHPrefSize, l.getPreferredSize().height));
            }

            add(l);
        }

        // The cells changed after the row may already be on screen, so layout and painting have to
        // be redone.
        revalidate();
        repaint();
    }
}
