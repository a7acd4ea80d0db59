package com.ralletor.bg.core.server.ui.general.panel;

import com.ralletor.bg.core.server.ui.general.BG_IInsetable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * BG_TParameterPane
 * <p>
 * Wraps the parameter component in a panel to ensure the correct alignment and size behavior.
 * </p>
 */
public class BG_TParameterPane extends JPanel implements BG_IInsetable {

    private Component mComponent;

    /**
     * BoxLayout on the line axis makes the pane follow the component's own minimum and maximum
     * sizes.
     */
    public BG_TParameterPane(Component component) {

        mComponent = component;
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        add(mComponent);

    }// BG_TParameterPane

    /**
     * sets the enable state of the pane and the component
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Forwarded so the wrapped component follows the pane's enabled state.
        mComponent.setEnabled(enabled);

    }// setEnabled

    /**
     * @return component insets as <code>BG_IInsetable</code> or <code>null</code> if the component does not implement the
     *         <code>BG_IInsetable</code> interface
     */
    @Override
    public Insets getInsetableMarginInsets() {
        // Null when the component has no insetable margins; BG_TParameterLayout treats null as no
        // margin.
        if (mComponent instanceof BG_IInsetable) {
            return ((BG_IInsetable) mComponent).getInsetableMarginInsets();
        }
        return null;

    }// getInsetableMarginInsets()

    /** baseline of the component, offset by the pane insets */
    @Override
    public int getBaseline(int width, int height) {
        // The pane insets are removed before asking the component, and the top inset is added back
        // only for a real baseline, so -1 stays -1.
        Insets insets = getInsets();
        width -= insets.left + insets.right;
        height -= insets.top + insets.bottom;
        int baseline = mComponent.getBaseline(width, height);
        if (baseline >= 0) {
            baseline += insets.top;
        }
        return baseline;

    }// getBaseline

    /** @return component baseline resize type */
    @Override
    public Component.BaselineResizeBehavior getBaselineResizeBehavior() {
        return mComponent.getBaselineResizeBehavior();

    }// getBaselineResizeBehavior()

    /** rounds preferred width up to next multiple of 25 */
    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();

        // Example: 101 becomes 125, 100 stays 100, and 0 stays 0. Steps of 25 give similar values
        // similar widths.
        preferredSize.width = (int) (Math.ceil(preferredSize.width / 25d) * 25d);

        return preferredSize;

    }// getPreferredSize()

    public Component getComponent() {
        return mComponent;

    }// getComponent

}// BG_TParameterPane
