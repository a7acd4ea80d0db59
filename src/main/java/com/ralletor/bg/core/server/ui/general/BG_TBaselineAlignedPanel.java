/*
 * Reports a chosen component's baseline as this panel's own, so baseline-aligned layouts line the
 * panel up with that component's text. Without a chosen component it falls back to the normal
 * JPanel behaviour.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.Border;

public class BG_TBaselineAlignedPanel extends JPanel {

    private Component iBaselineComponent;

    public void setBaselineComponent(Component aBaselineComponent) {
        iBaselineComponent = aBaselineComponent;
    }

    @Override
    public int getBaseline(int aWidth, int aHeight) {
        // The border insets are removed from the size and the top inset is added back. For
        // example, height 30 with top 4 and bottom 2 asks the component for height 24, then adds
        // 4.
        if (iBaselineComponent != null) {
            int theYShift = 0;
            final Border theBorder = getBorder();
            if (theBorder != null) {
                final Insets theInsets = theBorder.getBorderInsets(this);
                if (theInsets != null) {
                    aWidth -= (theInsets.left + theInsets.right);
                    aHeight -= (theInsets.top + theInsets.bottom);
                    theYShift += theInsets.top;
                }
            }
            return iBaselineComponent.getBaseline(aWidth, aHeight) + theYShift;
        }
        return super.getBaseline(aWidth, aHeight);
    }

    @Override
    public BaselineResizeBehavior getBaselineResizeBehavior() {
        if (iBaselineComponent != null) {
            return iBaselineComponent.getBaselineResizeBehavior();
        }
        return super.getBaselineResizeBehavior();
    }
}
