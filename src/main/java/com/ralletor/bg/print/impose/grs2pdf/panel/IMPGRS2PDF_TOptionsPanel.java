/*
 * Builds an options panel that adds one "Overwrite" check box to the inherited panel layout, bound
 * to the model option of the same key. The constructor places the box, and update refreshes the
 * base panel first and then the box; exceptions there are printed, not rethrown.
 */
package com.ralletor.bg.print.impose.grs2pdf.panel;

import com.ralletor.bg.core.lwbrix.pdfnative.grs2pdfnative.panel.GRS2PDFNative_TOptionsModel;
import com.ralletor.bg.core.lwbrix.pdfnative.grs2pdfnative.panel.GRS2PDFNative_TOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class IMPGRS2PDF_TOptionsPanel extends GRS2PDFNative_TOptionsPanel {

    //==========================================================================
    //--------------------------------------------------------------------------
    static {
        // Runs once when the class loads, so the translation table is in place before the
        // constructor calls Loc.translate.
        Loc.addDatabase("impgrs2pdf");
    }

    //--------------------------------------------------------------------------
    private TGC_TCheckBox iChB_overwrite;
    //--------------------------------------------------------------------------
    public IMPGRS2PDF_TOptionsPanel() throws Exception {
        super(1);

        // The cast fails with ClassCastException, thrown out of the constructor, if the base model
        // is another type.
        GRS2PDFNative_TOptionsModel myModel = (GRS2PDFNative_TOptionsModel) getModel();

        iChB_overwrite = new TGC_TCheckBox(myModel,
                Loc.translate("IMPGRS2PDF.panel.caption.overwrite"),
                "Overwrite", false);

            GridBagConstraints pConGridBag = new GridBagConstraints();

            pConGridBag.insets = new Insets(0, 0, 0, 0);
            // Top-left cell spanning two columns, no padding, kept at its natural size.
            pConGridBag.anchor = GridBagConstraints.NORTHWEST;
            pConGridBag.fill = GridBagConstraints.NONE;

            pConGridBag.gridx = 0;
            pConGridBag.gridwidth = 2;
            pConGridBag.gridy = 0;
            add(iChB_overwrite, pConGridBag);
    }


    public void update() {
        super.update();
        try {
            iChB_overwrite.update();
        } catch (Exception pExc) {
            pExc.printStackTrace();
        }
    }


    public void launch() {
        super.launch();
    }

    //==========================================================================
}
