package com.ralletor.bg.core.expose.fripp.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

/**
 * Options model of the FlexRip/P output (PDF or PostScript, screened or unscreened by the
 * "FRPType" option); keeps track of whether merging is supported by the device.
 */
public class FRPP_TExpOptionsModel extends FRPGen_TExpOptionsModel
{
    /** True if merging is supported by the device. */
    private boolean iMerge = false;

    public FRPP_TExpOptionsModel()
    {
	super();
	setFireEvent("ResolutionUnit",true);
    }

    /** @return boolean - Public parameters are always supported. */
    public boolean getAllowPublicParameters()
	{ return true; }
    
    /** @return void - Updates the model and gets merging info. */
    public void update()
    {
	TGFS_TDBG.Type(2," FRPP_TExpOptionsModel: Update started.");
	super.update();
	try {
	    // If the lookup fails, the exception is only printed and iMerge keeps its previous value,
	    // which is false on a fresh model.
	    TGC_IFripInfo info = TGFS_TFripInfo.getInstance(getDevice());
	    iMerge = info.getMerging();
	} catch (TGC_EFripInfoException e) {
	    e.printStackTrace();
	}
	TGFS_TDBG.Type(2," FRPP_TExpOptionsModel: Update done.");
    }

    /** 
     * @return boolean - Checks if the plate size is filled in.
     * @throws Exception if PlateSize fields have value 0 while merging.
     */
    public boolean OKToLaunch() throws Exception
    {
	if (!super.OKToLaunch()) return false;
	double[] iPlateSizes = getFilmSizesFromTicket();
	if ((iMerge) && (iPlateSizes[0] == 0 || iPlateSizes[1] == 0))
	    {
		throw new Exception("PlateSize has no valid value.");
	    }
	return true;
    }

    /** @return boolean - @see iMerge. */
    public boolean mergingEnabled() 
    { 
	return iMerge; 
    }

}
