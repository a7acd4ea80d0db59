package com.ralletor.bg.core.server.ui.tgc;

import java.util.Vector;

/**
 * TIFF plug-in, registers the TIFF type.
 */
public class TGC_TTiffPlugIn extends TGC_TGrxPlugIn
{
    /**
     * Type names this plug-in registers.
     */
    private static String[] sTypes = { "TIFF" };



    /**
     * Constructs the instance
     */
    public TGC_TTiffPlugIn()
    {
        super();

        // Assigned after super(), so it replaces any list the superclass constructor set.
        iTypes=new Vector(1 + sTypes.length);
        for (int i=0; i<sTypes.length; i++)
        {
            iTypes.addElement(sTypes[i]);
        }
    }

}// TGC_TTiffPlugIn - class
