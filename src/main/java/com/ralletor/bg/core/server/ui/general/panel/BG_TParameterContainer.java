package com.ralletor.bg.core.server.ui.general.panel;

import com.ralletor.bg.core.server.ui.general.BG_ILayoutManager;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * TParameterContainer represents a container with a layout that resembles a form.<br>
 * <p>
 * It holds an optional label component and an optional value component, laid out by a
 * BG_TParameterLayout which aligns them with the other members of its parameter group.
 */
public class BG_TParameterContainer extends BG_TInsetablePanel {

    public static final Border DEFAULT_BORDER;
    public static final Border SMALL_BORDER;
    public static final Border MINI_BORDER;
    public static final Border NO_BORDER;
    private static final boolean SHOW_LAYOUT;

    static {
        // Sizes are converted once when the class loads. Each border adds space only at the top.
        int largeBorderSize = BG_TSwingUtilities.toPixels(4);
        int mediumBorderSize = BG_TSwingUtilities.toPixels(2);
        int smallBorderSize = BG_TSwingUtilities.toPixels(1);
        DEFAULT_BORDER = new EmptyBorder(largeBorderSize, 0, 0, 0);
        SMALL_BORDER = new EmptyBorder(mediumBorderSize, 0, 0, 0);
        MINI_BORDER = new EmptyBorder(smallBorderSize, 0, 0, 0);
        NO_BORDER = new EmptyBorder(0, 0, 0, 0);
        // Only the exact value "1" turns the debug display on. An unset property or any other
        // value leaves it off.
        SHOW_LAYOUT = "1".equals(System.getProperty("pilot.showlayout"));
    }

    /**
     * Creates a BG_TParameterContainer with a value component only.
     * @param group the parameter group containing this parameter container
     * @param value the value component
     */
    public BG_TParameterContainer(BG_TParameterGroup group, Component value) {
        this(group, value, null);
    }

    /**
     * Creates a BG_TParameterContainer with a label and value component.
     * @param group the parameter group containing this parameter container
     * @param value the value component
     * @param label the label component
     */
    public BG_TParameterContainer(BG_TParameterGroup group, Component value, Component label) {
        this(group, value, label, 0);
    }

    /**
     * Creates a BG_TParameterContainer with a label and value component.
     * @param group the parameter group containing this parameter container
     * @param value the value component
     * @param label the label component
     * @param labelAlignment the alignment of the label component in its space
     */
    public BG_TParameterContainer(BG_TParameterGroup group, Component value, Component label, int labelAlignment) {
        setOpaque(false);
        setBorder(DEFAULT_BORDER);

        setLayout(new BG_TParameterLayout(group, labelAlignment));
        // This must come after setOpaque(false) so the debug background overrides it.
        if (SHOW_LAYOUT) {
            setOpaque(true);
            setBackground(Color.LIGHT_GRAY);
        }

        // Null components are not added, so a container may hold only a label or only a value.
        if (label != null) {
            add(label, "Label");
        }

        if (value != null) {
            add(value, "Value");
        }
    }

    /**
     * Sets the parameter group to which this parameter container belongs to.
     * @param group the parameter group
     */
    public void setGroup(BG_TParameterGroup group) {
        // Does nothing if another layout has replaced the parameter layout.
        if (getLayout() instanceof BG_TParameterLayout) {
            BG_TParameterLayout layout = (BG_TParameterLayout)getLayout();
            layout.setGroup(group);
        }
    }

    /**
     * Sets the label component alignment within its space.
     * @param labelAlignment the label component alignment
     */
    public void setLabelAlignment(int labelAlignment) {
        if (getLayout() instanceof BG_TParameterLayout) {
            BG_TParameterLayout layout = (BG_TParameterLayout)getLayout();
            layout.setLabelAlignment(labelAlignment);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Only direct children are switched, and they all follow this container's state.
        super.setEnabled(enabled);

        Component[] components = getComponents();
        for (Component component : components) {
            component.setEnabled(enabled);
        }
    }

    /**
     * Gets the baseline of this parameter container.
     * @param width The Component width.
     * @param height The Component height.
     * @return The baseline or -1 if the layout cannot determine one.
     */
    @Override
    public int getBaseline(int width, int height) {
        LayoutManager layout = getLayout();
        // Returns -1 for any layout that is not a BG_ILayoutManager, rather than falling back to
        // super.
        if (layout instanceof BG_ILayoutManager) {
            return ((BG_ILayoutManager)layout).getBaseline(this, width, height);
        } else {
            return -1;
        }
    }
}
