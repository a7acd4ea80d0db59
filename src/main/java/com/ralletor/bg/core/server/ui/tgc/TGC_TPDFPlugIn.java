package com.ralletor.bg.core.server.ui.tgc;

import java.util.Vector;

/**
 * PDF plug-in, registers the PDF type: the ink panel asks the file server for the inks of PDF
 * inputs the same way as for the other graphic files (TGC_TGrxPlugIn).
 */
public class TGC_TPDFPlugIn extends TGC_TGrxPlugIn
{
    /**
     * Type names this plug-in registers.
     */
    private static String[] sTypes = { "PDF" };

    /**
     * Constructs the instance
     */
    public TGC_TPDFPlugIn()
    {
        super();

        // Assigned after super(), so it replaces any list the superclass constructor set.
        iTypes=new Vector(1 + sTypes.length);
        for (int i=0; i<sTypes.length; i++)
        {
            iTypes.addElement(sTypes[i]);
        }
    }

}// TGC_TPDFPlugIn - class
