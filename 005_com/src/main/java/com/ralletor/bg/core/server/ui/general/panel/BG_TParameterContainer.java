package com.ralletor.bg.core.server.ui.general.panel;

import com.ralletor.bg.core.server.ui.general.BG_ILayoutManager;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * {@link BG_TParameterContainer} is a special container used for (parametric) control components in a {@link BG_TParameterGroup}.
 * The {@link BG_TParameterContainer} contains a value component and a label component. Both can be a complex component (e.g. a combo box).
 */
public class BG_TParameterContainer extends BG_TInsetablePanel {

    /******************
     *              *
     * Constants    *
     *              *
     ******************/

    /**
     * Default spacing between two items in the container.
     */
    public static final Border DEFAULT_BORDER;

    /**
     * Small spacing between two items in the container.
     */
    public static final Border SMALL_BORDER;

    /**
     * Mini spacing between two items in the container.
     */
    public static final Border MINI_BORDER;

    /**
     * No spacing between two items in the container.
     */
    public static final Border NO_BORDER;

    static {
        // Base top spacings in pixels, before scaling.
        int b4 = 4;
        int b2 = 2;
        int b1 = 1;

        // scale the spacings by the desktop scale factor, if one is set
        Number value = (Number) UIManager.get("Desktop.scale");
        if (value != null) {
            b4 *= value.doubleValue();
            b2 *= value.doubleValue();
            b1 *= value.doubleValue();
        }

        // Spacing is applied only on the top edge.
        DEFAULT_BORDER = new EmptyBorder(b4, 0, 0, 0);
        SMALL_BORDER = new EmptyBorder(b2, 0, 0, 0);
        MINI_BORDER = new EmptyBorder(b1, 0, 0, 0);

        // NO_BORDER is never scaled.
        NO_BORDER = new EmptyBorder(0, 0, 0, 0);
    }

    /**
     * Read once at class load; only the exact value "1" enables it.
     */
    private static final boolean SHOW_LAYOUT = "1".equals(System.getProperty("pilot.showlayout"));

    /******************
     *              *
     * Constructors *
     *              *
     ******************/

    /**
     * Creates a new {@link BG_TParameterContainer} for a single value component.
     *
     * @param group the {@link BG_TParameterGroup} the container belongs to
     * @param valueComponent the value component.
     */
    public BG_TParameterContainer(final BG_TParameterGroup group, final Component valueComponent) {
        this(group, valueComponent, null);
    }

    /**
     * Creates a new {@link BG_TParameterContainer} for a value component and a label component.
     *
     * @param group the {@link BG_TParameterGroup} the container belongs to
     * @param valueComponent the value component
     * @param labelComponent the label component. If {@code null} the container will only have the {@code valueComponent}
     */
    public BG_TParameterContainer(final BG_TParameterGroup group, final Component valueComponent, final Component labelComponent) {
        this(group, valueComponent, labelComponent, 0);
    }

    /**
     * Creates a new {@link BG_TParameterContainer} for a value component and a label component.
     *
     * @param group the {@link BG_TParameterGroup} the container belongs to
     * @param valueComponent the value component
     * @param labelComponent the label component. If {@code null} the container will only have the {@code valueComponent}
     * @param leftGap the left gap in pixels passed to the layout
     */
    public BG_TParameterContainer(final BG_TParameterGroup group, final Component valueComponent, final Component labelComponent, final int leftGap) {
        // Non-opaque, so the parent background shows through unless layout display is on.
        this.setOpaque(false);
        this.setBorder(DEFAULT_BORDER);
        // Each container gets its own layout instance, tied to the group and the left gap.
        this.setLayout(new BG_TParameterLayout(group, leftGap));

        if (SHOW_LAYOUT) {
            this.setOpaque(true);
            this.setBackground(Color.LIGHT_GRAY);
        }

        // The label is added before the value, with the "Label" and "Value" constraint strings
        // passed to the layout.
        if (labelComponent != null) {
            this.add(labelComponent, "Label");
        }

        // A null value component is skipped, so the container can end up with no children.
        if (valueComponent != null) {
            this.add(valueComponent, "Value");
        }
    }

    /******************
     *              *
     * Setters      *
     *              *
     ******************/

    /**
     * Sets the group the {@link BG_TParameterContainer} belongs to.
     *
     * @param group the group
     */
    public void setGroup(final BG_TParameterGroup group) {
        // Has no effect if the layout was replaced by a different manager.
        LayoutManager manager = this.getLayout();
        if (manager instanceof BG_TParameterLayout) {
            ((BG_TParameterLayout) manager).setGroup(group);
        }
    }

    /**
     * Sets the horizontal alignment of the container's label component. Use one of the following constants:
     * <ul>
     * <li>{@code SwingConstants.LEFT}</li>
     * <li>{@code SwingConstants.CENTER}</li>
     * <li>{@code SwingConstants.RIGHT}</li>
     * </ul>
     *
     * @param horizontalAlignment the horizontal alignment
     */
    public void setLabelAlignment(final int horizontalAlignment) {
        LayoutManager manager = this.getLayout();
        if (manager instanceof BG_TParameterLayout) {
            ((BG_TParameterLayout) manager).setLabelAlignment(horizontalAlignment);
        }
    }

    /******************
     *              *
     * Overridables *
     *              *
     ******************/

    /**
     * {@inheritDoc}<br />
     * Override to propagate the set state also to all child components.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        // Only direct children are changed here.
        for (Component component : this.getComponents()) {
            component.setEnabled(enabled);
        }
    }

    /**
     * {@inheritDoc}<br />
     * Override to call the {@code getBaseline} method on the baseline-layout instance.
     */
    @Override
    public int getBaseline(final int width, final int height) {
        // Delegates the baseline to the layout when it can compute one; otherwise -1 reports no
        // baseline.
        LayoutManager manager = this.getLayout();
        if (manager instanceof BG_ILayoutManager) {
            return ((BG_ILayoutManager) manager).getBaseline(this, width, height);
        }

        return -1;
    }
}
