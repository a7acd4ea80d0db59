/*
 * Separator for parameter panels that pads itself with preset empty borders and reports a maximum
 * size unbounded only along its orientation, so stretching layouts can lengthen it while its
 * thickness stays at the preferred value.
 */
package com.ralletor.bg.core.server.ui.general.panel;

import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;

import java.awt.Dimension;

import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * BG_TParameterSeparator
 * <p>
 * Special separator for use in parameter panels to ensure proper layout
 * </p>
 */
public class BG_TParameterSeparator extends BG_TSeparator {

    /**
     * All four presets share the same side and bottom gaps and differ only in the extra gap added
     * to the top; NO_BORDER adds none.
     */
    public static final Border DEFAULT_BORDER;
    public static final Border SMALL_BORDER;
    public static final Border MINI_BORDER;
    public static final Border NO_BORDER;

    static {
        int gap1 = BG_TSwingUtilities.toPixels(4);
        int gap2 = BG_TSwingUtilities.toPixels(2);
        int gap3 = BG_TSwingUtilities.toPixels(1);
        int smallGap = BG_TSwingUtilities.toPixels(10);

        DEFAULT_BORDER = new EmptyBorder(smallGap + gap1, 0, smallGap, 0);
        SMALL_BORDER = new EmptyBorder(smallGap + gap2, 0, smallGap, 0);
        MINI_BORDER = new EmptyBorder(smallGap + gap3, 0, smallGap, 0);
        NO_BORDER = new EmptyBorder(smallGap, 0, smallGap, 0);
    }

    public static BG_TParameterSeparator createGradientSeparator() {
        BG_TParameterSeparator separator = new BG_TParameterSeparator();
        // Apart from this client property, the result is the same as the no-argument constructor,
        // including DEFAULT_BORDER.
        separator.putClientProperty("BG_TSeparator.separatorType", "gradient");
        return separator;
    }

    public BG_TParameterSeparator() {
        super();

        setBorder(DEFAULT_BORDER);

    }// BG_TParameterSeparator

    /**
     * preferred size, unbounded along the orientation of the separator
     */
    @Override
    public Dimension getMaximumSize() {
        // Starting from the preferred size keeps the cross-axis fixed: a horizontal separator
        // keeps its preferred height while its width becomes Integer.MAX_VALUE.
        Dimension maximumSize = super.getPreferredSize();

        if (getOrientation() == SwingConstants.HORIZONTAL) {
            maximumSize.width = Integer.MAX_VALUE;
        } else {
            maximumSize.height = Integer.MAX_VALUE;
        }
        return maximumSize;

    }// getMaximumSize

}// BG_TParameterSeparator
