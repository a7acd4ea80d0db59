/*
 * Lays out components in a fixed number of columns addressed by row and column, inside an inner
 * panel that this panel holds in a GridBagLayout cell. With unequal widths the inner panel is a
 * single GridBagLayout, and each column sizes to its content. With equal widths it is a one-row
 * GridLayout of column panels, each stacking its rows in its own GridBagLayout. Per-column anchors
 * and fills, insets, background and border must all be set before the first add, which sets
 * iAdded; from then on those setters throw RuntimeException.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class BG_TGridPanel extends JPanel {

    public static final int CENTER_ANCHOR = GridBagConstraints.CENTER;
    public static final int NORTH_ANCHOR = GridBagConstraints.NORTH;
    public static final int NORTHEAST_ANCHOR = GridBagConstraints.NORTHEAST;
    public static final int EAST_ANCHOR = GridBagConstraints.EAST;
    public static final int SOUTHEAST_ANCHOR = GridBagConstraints.SOUTHEAST;
    public static final int SOUTH_ANCHOR = GridBagConstraints.SOUTH;
    public static final int SOUTHWEST_ANCHOR = GridBagConstraints.SOUTHWEST;
    public static final int WEST_ANCHOR = GridBagConstraints.WEST;
    public static final int NORTHWEST_ANCHOR = GridBagConstraints.NORTHWEST;

    public static final int NONE_FILL = GridBagConstraints.NONE;
    public static final int BOTH_FILL = GridBagConstraints.BOTH;
    public static final int HOR_FILL = GridBagConstraints.HORIZONTAL;
    public static final int VERT_FILL = GridBagConstraints.VERTICAL;
    
    /**
     * Inner panel holding every cell; its layout depends on iColumnWidthsEqual.
     */
    private JPanel iDummy;

    /**
     * Set by the first successful add; afterwards every configuration setter throws.
     */
    private boolean iAdded = false;

    private Color iBackgroundColor;
    private int iAnchor;
    private int iNrColumns;
    private boolean iColumnWidthsEqual;
    private int[] iAnchors;
    private int[] iFill;
    /**
     * Applied to every cell added later: 1 pixel above and below and 2 left and right by default.
     */
    private Insets iInsets = new Insets(1, 2, 1, 2);

    /**
     * iGbl1 and iGbc1 exist only for unequal widths, and iColumns, iGbl2 and iGbc2 only for equal
     * widths; the other group stays null.
     */
    private JPanel[] iColumns;
    private GridBagLayout iGbl1;
    private GridBagConstraints iGbc1;
    private GridBagLayout[] iGbl2;
    private GridBagConstraints[] iGbc2;

    public BG_TGridPanel(int iAnchor, int iNrColumns, boolean iColumnWidthsEqual) {

        setOpaque(false);

        this.iAnchor = iAnchor;
        this.iNrColumns = iNrColumns;
        this.iColumnWidthsEqual = iColumnWidthsEqual;

        iDummy = new JPanel();
        iDummy.setOpaque(false);

        // Weights of 1 with the default NONE fill give the inner panel all spare space without
        // stretching it, so iAnchor decides where the grid sits, e.g. top-left for
        // NORTHWEST_ANCHOR.
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbl);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.anchor = this.iAnchor;
        gbl.setConstraints(iDummy, gbc);
        add(iDummy);

        // Defaults for the three-argument add: every column starts centered and unfilled.
        iAnchors = new int[this.iNrColumns];
        for (int i = 0; i < this.iNrColumns; i++) {
            iAnchors[i] = CENTER_ANCHOR;
        }
        iFill = new int[this.iNrColumns];
        for (int i = 0; i < this.iNrColumns; i++) {
            iFill[i] = NONE_FILL;
        }

        // Unequal widths: one shared grid, so cells in the same row line up across columns.
        if (!this.iColumnWidthsEqual) {

            iGbl1 = new GridBagLayout();
            iGbc1 = new GridBagConstraints();
            iDummy.setLayout(iGbl1);

        } else {

            // Equal widths: GridLayout gives each column panel the same width, but rows in
            // different columns are laid out independently and need not line up.
            iDummy.setLayout(new GridLayout(1, this.iNrColumns));

            iColumns = new JPanel[this.iNrColumns];
            iGbl2 = new GridBagLayout[this.iNrColumns];
            iGbc2 = new GridBagConstraints[this.iNrColumns];

            for (int i = 0; i < this.iNrColumns; i++) {
                iColumns[i] = new JPanel();
                iColumns[i].setOpaque(false);
                iGbl2[i] = new GridBagLayout();
                iGbc2[i] = new GridBagConstraints();
                iColumns[i].setLayout(iGbl2[i]);
                iDummy.add(iColumns[i]);
            }

        }

    }

    public BG_TGridPanel(int iNrColumns, boolean iColumnWidthsEqual) {
        this(BG_TGridPanel.NORTHWEST_ANCHOR, iNrColumns, iColumnWidthsEqual);
    }

    public BG_TGridPanel(int iNrColumns) {
        this(BG_TGridPanel.NORTHWEST_ANCHOR, iNrColumns, false);
    }

    /**
     * The color is also stored so add can give each new component the same background, which is
     * why it must come before the first add.
     */
    public void setBackgroundColor(Color color) throws RuntimeException {
        if (!iAdded) {
            iBackgroundColor = color;
            setBackground(color);
            iDummy.setBackground(color);
            // column panels only exist when the column widths are equal
            if (iColumns != null) {
                for (int i = 0; i < iColumns.length; i++) {
                    iColumns[i].setBackground(color);
                }
            }
        } else {
            throw new RuntimeException("BG_TGridPanel : You have to set the background color before you add any components.");
        }
    }

    /**
     * A column at or beyond iNrColumns throws IllegalArgumentException; a call after any add
     * throws RuntimeException.
     */
    public void setAnchor(int column, int anchor) throws IllegalArgumentException, RuntimeException {
        if (column < iNrColumns) {
            if (!iAdded) {
                iAnchors[column] = anchor;
            } else {
                throw new RuntimeException("BG_TGridPanel : You have to set the anchorment before you add any components.");
            }
        } else {
            throw new IllegalArgumentException("BG_TGridPanel : The column number is not valid.");
        }
    }

    /**
     * The same checks as setAnchor; the stored value is one of the *_FILL constants above.
     */
    public void setFill(int column, int fill) throws IllegalArgumentException, RuntimeException {
        if (column < iNrColumns) {
            if (!iAdded) {
                iFill[column] = fill;
            } else {
                throw new RuntimeException("BG_TGridPanel : You have to set the filling before you add any components.");
            }
        } else {
            throw new IllegalArgumentException("BG_TGridPanel : The column number is not valid.");
        }
    }

    public void setInsets(Insets inset) throws RuntimeException {
        if (!iAdded) {
            iInsets = inset;
        } else {
            throw new RuntimeException("BG_TGridPanel : You have to set the insets before you add any components.");
        }
    }

    /**
     * Uses an empty-titled border as a plain frame.
     */
    public void setBorder() throws RuntimeException {
        if (!iAdded) {
        	setBorder(new TitledBorder(""));
        } else {
            throw new RuntimeException("BG_TGridPanel : You have to set the border before you add any components.");
        }
    }

    public void setBorder(String label) throws RuntimeException {
        if (!iAdded) {
            setBorder(new TitledBorder(label));
        } else {
            throw new RuntimeException("BG_TGridPanel : You have to set the border before you add any components.");
        }
    }

    /**
     * The column is checked before anything is placed, so an invalid column throws without marking
     * the panel as used. Anchor and fill here override the per-column defaults.
     */
    public void add(int row, int column, Component comp, int anchor, int fill) throws IllegalArgumentException {
        if (column < iNrColumns) {

            if (!iColumnWidthsEqual) {

                if (iBackgroundColor != null) {
                    comp.setBackground(iBackgroundColor);
                }
                // Cells land at gridx column and gridy row in the shared grid; e.g. add(2, 1, c)
                // puts c in the second column, third row.
                iGbc1.gridx = column;
                iGbc1.gridy = row;
                iGbc1.weightx = 1;
                iGbc1.weighty = 1;
                iGbc1.anchor = anchor;
                iGbc1.fill = fill;
                iGbc1.insets = iInsets;
                iGbl1.setConstraints(comp, iGbc1);
                iDummy.add(comp);

            } else {

                if (iBackgroundColor != null) {
                    comp.setBackground(iBackgroundColor);
                }
                // A column panel has a single column, so gridx is 0 and only the row varies.
                iGbc2[column].gridx = 0;
                iGbc2[column].gridy = row;
                iGbc2[column].weightx = 1;
                iGbc2[column].weighty = 1;
                iGbc2[column].anchor = anchor;
                iGbc2[column].fill = fill;
                iGbc2[column].insets = iInsets;
                iGbl2[column].setConstraints(comp, iGbc2[column]);
                iColumns[column].add(comp);

            }

        } else {
            throw new IllegalArgumentException("BG_TGridPanel : The column number is not valid.");
        }

        // Reached only after a successful placement.
        iAdded = true;

    }

    public void add(int row, int column, Component comp) throws IllegalArgumentException {
        if (column < iNrColumns) {
            // The column check above keeps this lookup within the per-column arrays.
            add(row, column, comp, iAnchors[column], iFill[column]);
        } else {
            throw new IllegalArgumentException("BG_TGridPanel : The column number is not valid.");
        }
    }

}
