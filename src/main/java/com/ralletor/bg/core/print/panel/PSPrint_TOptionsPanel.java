/*
 * Options panel over PSPrint_TOptionsModel that, on update, closes itself with a localized message
 * when the model reports no printers. The static block loads the "print" localization database
 * before any panel is built.
 */
package com.ralletor.bg.core.print.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import javax.swing.JOptionPane;

public class PSPrint_TOptionsPanel extends TGF_TAbstractOptionsPanel {

    private PSPrint_TOptionsModel iModel;

static {
    Loc.addDatabase("print");
}

    public PSPrint_TOptionsPanel() throws Exception {
        super(new PSPrint_TOptionsModel());
        iModel = (PSPrint_TOptionsModel) getModel();
    }

    public void update() {
        try {
            // An empty list, which is also what the model returns when the server call fails,
            // shows the message and then cancels the panel.
            if (iModel.getPsPrinters().size()==0) {
                JOptionPane.showMessageDialog(this,Loc.translate("print.caption.thereAreNoPsPrintersInstalledOnTheSystem"));
                Cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
