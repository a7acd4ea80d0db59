/*
 * Extends the inherited options model so that, after the base update, it prints the model state,
 * stops if no options were loaded, and otherwise registers an "Overwrite" option with a default of
 * true.
 */
package com.ralletor.bg.print.impose.grs2pdf.panel;

import com.ralletor.bg.core.lwbrix.pdfnative.grs2pdfnative.panel.GRS2PDFNative_TOptionsModel;

public class IMPGRS2PDF_TOptionsModel extends GRS2PDFNative_TOptionsModel {


    //==========================================================================

    //--------------------------------------------------------------------------
    /** Update the model.
     */
    //--------------------------------------------------------------------------

    public void update() {
        super.update();
	try {
	    System.out.println("--- model:update---");
	    print();
	    System.out.println("--- done");
	    // With no options there is nothing to add the default to, so the method returns after the
	    // message.
	    if(getOptions() == null) {
		System.out.println("GRS2PDFNative_TOptionsModel: an error occurred while loading ticket");
		return;
	    }

	    // set the default values.
	    setFireEventsEnabled(false);
	    registerOption("Overwrite", new Boolean(true));
	    setFireEventsEnabled(true);
	} catch(Exception pExc) {
	    pExc.printStackTrace();
	}
    }

    //==========================================================================
}
