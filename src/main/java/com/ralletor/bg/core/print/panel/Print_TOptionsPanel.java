/*
 * Options panel over Print_TOptionsModel that runs the superclass update and then closes the panel
 * with a localized message when no printers are listed.
 */
package com.ralletor.bg.core.print.panel;

import com.ralletor.bg.core.psout.panel.PSOut_TOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;

import javax.swing.JOptionPane;

public class Print_TOptionsPanel extends PSOut_TOptionsPanel {

    private Print_TOptionsModel iModel;

static {
    Loc.addDatabase("print");
}

    public Print_TOptionsPanel() throws Exception {
        super(new Print_TOptionsModel());
        iModel = (Print_TOptionsModel) getModel();
    }

    public void update() {
        // The superclass update runs first; the printer check happens even if the panel is then
        // cancelled.
        super.update();
        try {
            if (iModel.getPsPrinters().size()==0) {
                JOptionPane.showMessageDialog(this,Loc.translate("print.caption.thereAreNoPsPrintersInstalledOnTheSystem"));
                Cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
