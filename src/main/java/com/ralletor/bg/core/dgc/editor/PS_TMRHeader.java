package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * 
 * This class provides a reusable class that draws table headers on top or left side of the
 * PS Measurement Results tables.  It can create and update headers as needed.
 * 
 */
class PS_TMRHeader extends JComponent {
    
    enum eTableOrientation {TABLE_HORIZONTAL, TABLE_VERTICAL};
    
    private eTableOrientation mOrientation;
    private int mVHGap;
    private int mVHPrefSize;
    
    /**
     * Constructor with just the text values
     * @param labels Text associated with the JLabels used as the headers.
     */
    public PS_TMRHeader(ArrayList<String> labels) {
        // Default is a 20 pixel gap, and -1 keeps each label's own preferred size.
        this(labels, 20, -1);
    }
    
    public PS_TMRHeader(ArrayList<String> labels, int gap, int widthOrHeightOfAllColumns) {
        this(labels, gap, widthOrHeightOfAllColumns, eTableOrientation.TABLE_HORIZONTAL);
    }
    
    /**
     * Constructor
     * @param labels Text associated with the JLabels used as the headers.
     * @param gap Gap between labels.  If horiztonal orientation, the horizontal spacing.
     *            If vertical orientation, the vertical spacing.
     * @param widthOrHeightOfAllColumns The fixed preferred width of all the JLabels 
     *            used as the headers (if you want the same preferred size of all).
     *            If you just want to use the preferred width and height of each JLabel, pass in -1.
     *            Only applied in horizontal orientation, where it sets the preferred width of each JLabel header.
     * @param orientation TABLE_HORIZONTAL or TABLE_VERTICAL header.
     */
    public PS_TMRHeader(ArrayList<String> labels, int gap, int widthOrHeightOfAllColumns, eTableOrientation orientation) {
        
        mVHGap = gap;
        mVHPrefSize = widthOrHeightOfAllColumns;
        mOrientation = orientation;
        if (mOrientation == eTableOrientation.TABLE_HORIZONTAL) {
            setBorder(new MatteBorder(0, 0, 1, 0, Color.GRAY));
        } 
        else {
            // The 1 pixel line plus gap-1 of empty space makes the total right spacing equal the
            // gap; for example, a gap of 20 gives 1 + 19.
            setBorder(new CompoundBorder(new MatteBorder(0, 0, 0, 1, Color.GRAY), new EmptyBorder(0,0,0,gap-1)));
        }
        
        updatePanel(labels);
    }
    
    /**
     * Can be used to update the labels in the panel.  Basically just rebuilds the panel
     * every time the method is called.
     * @param labels Text associated with the JLabels used as the headers.
     */
    public void updatePanel(ArrayList<String> labels) {
        // Drops all old labels so repeated calls never stack headers.
        removeAll();
        if (mOrientation == eTableOrientation.TABLE_HORIZONTAL) {
            // GridLayout gives every cell the same size. An empty list gives a layout with zero
            // cells, which is allowed, and an empty header.
            setLayout(new GridLayout(1, labels.size(), mVHGap, 0));
        }
        else {
            setLayout(new GridLayout(labels.size(), 1, 0, mVHGap));
        }
        for (int i=0; i<labels.size(); i++) {
            JLabel lab = new JLabel(labels.get(i));
            lab.setHorizontalAlignment(SwingConstants.RIGHT);
            if (mVHPrefSize > 0 && mOrientation == eTableOrientation.TABLE_HORIZONTAL) {
                // Only the width is fixed; the height stays the label's own preferred height.
                lab.setPreferredSize(new Dimension(mVHPrefSize, lab.getPreferredSize().height));
            }
            add(lab);
        }

        // The labels changed after the header may already be on screen, so layout and painting
        // have to be redone.
        revalidate();
        repaint();
    }
}
