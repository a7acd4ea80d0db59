/*
 * Wraps the main panel in a titled border with a null title and places it at the top (NORTH), so
 * it keeps its preferred height. update only refreshes that panel.
 */
package com.ralletor.bg.core.lwbrix.sdbtask.generic.panel;

import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

public class Generic_TOptionsPanel extends TGF_TAbstractOptionsPanel {

    protected Generic_TOptionsModel iModel = (Generic_TOptionsModel) getModel();
    /**
     * This is declared after iModel because field initializers run in order after the super
     * constructor; swapping them would pass a null model to the main panel.
     */
    protected Generic_TMainPanel iMainPanel = new Generic_TMainPanel(iModel);

    public Generic_TOptionsPanel() {
        super(new Generic_TOptionsModel());

        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
        setLayout(new BorderLayout());
        add(iMainPanel, BorderLayout.NORTH);
    }

    /**
     * @see TGF_TAbstractOptionsPanel#update
     */
    public void update() {
        iMainPanel.update();
    }
}
