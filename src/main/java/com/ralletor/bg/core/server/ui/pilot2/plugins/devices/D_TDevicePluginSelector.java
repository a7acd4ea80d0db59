package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.ui.general.BG_TTabButtonUI;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * A GUI component used to select a device plugin.
 */
public class D_TDevicePluginSelector extends BG_TParameterBox {
    private String[] mCategories;
    private String[] mNames;
    private JToggleButton[] mButtons;

    /**
     * Creates a plugin selector that displays the plugins with the 
     * specified names and allows the user to choose one using
     * a toggle button interface.
     */
    public D_TDevicePluginSelector(String[] inCategories, String[] inNames) {
        super(11);
        // inCategories and inNames are paired by index. inNames must be at least as long as
        // inCategories.
        setDevicePlugins(inCategories, inNames);
    }
    /**
     * Sets the device plugin categories and plugin names to
     * be displayed
     */
    public void setDevicePlugins(String[] inCategories, String[] inNames) {
        // make sure the panel is empty
        removeAll();

        // save the categories/names
        mCategories = inCategories;
        // Must be set before the loop. PluginChangedAction reads mNames in its constructor to
        // label the button.
        mNames = inNames;
        mButtons = new JToggleButton[inCategories.length];
        
        // create the category buttons
        for (int i=0; i<inCategories.length; i++) {
            // setAction replaces the button text with the action's name, so the label comes from
            // mNames.
            JToggleButton button = createCategoryButton(inNames[i], new PluginChangedAction(i));
            mButtons[i] = button;
            add(button);
        }
    }
    /**
     * Sets the selected plugin class name
     */
    public void setPluginClassName(String inPluginClassName) {
        // select only the button of the matching category
        for (int i=0; i<mCategories.length; i++) {
            JToggleButton button = mButtons[i];
            // A null or unknown name leaves every button deselected.
            if (mCategories[i].equals(inPluginClassName)) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
        }
    }
    /**
     * Returns the selected plugin class name
     */
    public String getPluginClassName() {
        for (int i=0; i<mCategories.length; i++) {
            JToggleButton button = mButtons[i];
            if (button.isSelected()) {
                return mCategories[i];
            }
        }
        // Null when no button is selected.
        return null;
    }

    private JToggleButton createCategoryButton(String inText, Action inAction) {
        JToggleButton button = new JToggleButton(inText);
        button.setUI(new BG_TTabButtonUI());
        button.setAction(inAction);
        button.putClientProperty("JComponent.sizeVariant", "small");
        return button;
    }

    /**
     * Exclusivity is enforced here by hand. Clicking the already selected button toggles it off,
     * and this turns it back on.
     */
    private void pluginClassNameSelected(Object inSelected) {
        for (JToggleButton button : mButtons) {
            if (button==inSelected) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
        }
        // With old value null the event always fires, even when the selection is unchanged.
        firePropertyChange("pluginClassName", null, getPluginClassName());
    }

    private class PluginChangedAction extends AbstractAction {
        private int mIndex;
        
        public PluginChangedAction(int inIndex) {
            super(mNames[inIndex]);
            mIndex = inIndex;
        }
        
        public void actionPerformed(ActionEvent inEvent) {
            JToggleButton button = mButtons[mIndex];
            pluginClassNameSelected(button);
        }
    }
}
