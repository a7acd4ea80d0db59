/*
 * Renders a publishable cell as text and icon through the base renderer, then shows the cell
 * disabled when the publishable already has a public parameter or has no model.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;

import java.awt.Component;

import javax.swing.JTable;

class TGFS_TPublishableRenderer extends BG_TTextTableRenderer<TGFS_IPublishable>{

    // @formatter:off
    // ----------------------------------------------------------------------------
    // Constructors & initializers
    // ----------------------------------------------------------------------------
    // @formatter:on

    public TGFS_TPublishableRenderer(TGFS_TPublishableNameFormatter aFormatter, TGFS_TPublishableIconProvider aIconProvider) {
        super(aFormatter, aIconProvider);
    }
    
    
    // @formatter:off
    // ----------------------------------------------------------------------------
    // override BG_TTextTableRenderer
    // ----------------------------------------------------------------------------
    // @formatter:on

    @Override
    public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRowIndex, int aColumnIndex) {
        // Runs first so the base class prepares text, icon and selection colours; the enabled
        // state is then applied on top of that.
        super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRowIndex, aColumnIndex);
        
        // The cast expects table values to be publishables; a null value renders as disabled.
        TGFS_IPublishable publishable = (TGFS_IPublishable)aValue;
        setEnabled(TGFS_TPublishableEnabler.isEnabled(publishable));
        
        return this;
        
    }

    
}
