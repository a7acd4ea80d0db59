package com.ralletor.bg.core.server.ui.statusdef;

import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;

import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;

/**
 * <code>SD_TComboBox</code> is a specialisation of
 * <code>BG_TComboBox</code> to display a list of milestone definitions.
 * This class displays the name of the milestone definition with its
 * icon in front of the text. Icons are optional.
 *
 */
public class SD_TComboBox extends BG_TComboBox<MS_TNameWrapper> {
    private MS_TNameWrapper[] iDefinitions;

    /**
     * The definitions array is sorted in place, so the caller's array order changes and
     * getDefinitions returns that same sorted array.
     */
    public SD_TComboBox(MS_TNameWrapper[] pDefinitions) {
        super();

        setDefinitions(pDefinitions);

        // This must run after super() so that getRenderer() returns the default renderer, which
        // the new renderer wraps.
        setRenderer(new SD_TNameListCellRenderer(getRenderer()));
    }

    public void setDefinitions(MS_TNameWrapper[] pDefinitions) {
        iDefinitions = pDefinitions;

        // Sort before building the model, because DefaultComboBoxModel keeps the array order.
        SD_TNameRenderer.sortDefinitions(iDefinitions);

        setModel(new DefaultComboBoxModel<MS_TNameWrapper>(iDefinitions));
    }

    public MS_TNameWrapper[] getDefinitions() {
        return iDefinitions;
    }

    /**
     * Returns the name of the milestone definition that is
     * currently selected.
     *
     * @return the milestone definition's name
     */
    public String getSelectedName() {

        String result = null;

        MS_TNameWrapper definition = (MS_TNameWrapper) getSelectedItem();
        if (definition != null) {
            result = definition.getName();
        }

        return result;
    }

    /**
     * Sets the currently selected milestone definition based on
     * the specified name.  If no milestone definition with
     * the specified name is found, a new, virtual item
     * will be added to the list.
     *
     * @param pName a valid milestone definition name
     */
    public void setSelectedName(String pName) {
        if (pName != null) {

            MS_TNameWrapper definition = null;

            // An added item goes at the end of the list and is never added to iDefinitions.
            for (int i = 0; i < getItemCount(); i++) {
                MS_TNameWrapper tempDefinition = getItemAt(i);
                if (tempDefinition.getName().equals(pName)) {
                    definition = tempDefinition;
                    break;
                }
            }

            if (definition == null) {
                definition = new MS_TNameWrapper();
                definition.setName(pName);
                addItem(definition);
            }

            setSelectedItem(definition);

        } else {
            setSelectedItem(null);
        }
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension minimumSize = super.getPreferredSize();

        // Keep the preferred height but allow layouts to shrink the width down to 40 pixels.
        minimumSize.width = 40;

        return minimumSize;
    }
}
