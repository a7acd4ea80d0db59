/*
 * Makes a fixed-size, square, non-focusable small round-rect button whose side comes from the
 * height of a one-line text button.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;

public class BG_TRoundRectCircularButton extends JButton {

    private int mBaseline;

    public BG_TRoundRectCircularButton(Icon icon) {

        setFocusable(false);

        putClientProperty("JButton.buttonType", "roundRect");
        putClientProperty("JComponent.sizeVariant", "small");

        // Temporary text, so the measured height and baseline are those of a text button; cleared
        // at once.
        setText("nop");

        Dimension size = getPreferredSize();
        size.height -= 3;
        size.width = size.height;
        if (size.width % 2 != 0) {
            // Odd widths drop by one, so 21 becomes 20.
            size.width--;
        }

        mBaseline = super.getBaseline(size.width, size.height);

        setText(null);

        setIcon(icon);

        setMinimumSize(size);
        setPreferredSize(size);
        setMaximumSize(size);
    }

    @Override
    public int getBaseline(int width, int height) {
        // Returns the baseline measured at construction, whatever size is asked for.
        return mBaseline;
    }
}
