package com.ralletor.bg.core.expose.fripfile_u.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

/**
 * Options model for the unscreened file output; keeps track of whether
 * merging is supported by the device.
 */
public class FRPFileU_TExpOptionsModel extends FRPGen_TExpOptionsModel
{
    /** True if merging is supported by the device. */
    private boolean iMerge = false;

    public FRPFileU_TExpOptionsModel()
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
	TGFS_TDBG.Type(2," FRPFileU_TExpOptionsModel: Update started.");
	super.update();
	try {
	    // If the lookup fails, the exception is only printed and iMerge keeps its previous value,
	    // which is false on a fresh model.
	    iMerge = TGFS_TFripInfo.getInstance(getDevice()).getMerging();
	} catch (TGC_EFripInfoException e) {
	    e.printStackTrace();
	}
	TGFS_TDBG.Type(2," FRPFileU_TExpOptionsModel: Update done.");
    }

    /** 
     * @return boolean - Checks if the plate size is filled in.
     * @throws Exception if PlateSize fields have value 0.
     */
    public boolean OKToLaunch() throws Exception
    {
	// The plate size check applies only when the device supports merging. A zero width or height
	// then throws instead of returning false, so the caller gets the message text.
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
