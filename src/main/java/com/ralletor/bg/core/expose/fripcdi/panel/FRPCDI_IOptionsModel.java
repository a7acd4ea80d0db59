package com.ralletor.bg.core.expose.fripcdi.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_IOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;

/** 

    FRIP CDI Options model interface. 
 
 */

public interface FRPCDI_IOptionsModel extends FRPGen_IOptionsModel {   
    // Get perimeter for given FRIP.
    public double       getPerimeterForCDI(String iFrip) throws TGC_EFripInfoException;
    /**
     * Drives the plate size check before launch, the merge tab and the plate size fields on the
     * output panel.
     */
    public boolean      mergingEnabled();
    public boolean      isCDI_Spark();
}
