package com.ralletor.bg.core.expose.fripp.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

/**
 * Rip options model of the FlexRip/P rips; also records whether the selected device supports
 * merging.
 */
public class FRPP_TRipOptionsModel extends FRPGen_TRipOptionsModel
{
    /**
     * Stays false until a frip info lookup succeeds.
     */
    private boolean iMerge = false;

    //
    // Method:     Constructor
    //
    public FRPP_TRipOptionsModel()
    {
        // Always fire these, so the combo boxes of the output panel are updated.
        setFireEvent("Compression", true);
        setFireEvent("AntiAliasing", true);

        TGFS_TDBG.Type(2, " FRPP_TRipOptionsModel: Construction done.");
    }

    /** Public parameters are supported. */
    public boolean getAllowPublicParameters()
    {
        return true;
    }

    //
    // Method:     update
    // Task:       Updates the model and the support for merging.
    //
    public void update()
    {
        TGFS_TDBG.Type(2, " FRPP_TRipOptionsModel: Update started.");

        super.update();

        try
        {
            // If the lookup fails, the failure is only printed. iMerge then keeps the value from
            // the previous update.
            TGC_IFripInfo tInfo = TGFS_TFripInfo.getInstance(getDevice());
            iMerge = tInfo.getMerging();
        }
        catch (TGC_EFripInfoException tExcep)
        {
            tExcep.printStackTrace();
        }

        TGFS_TDBG.Type(2, " FRPP_TRipOptionsModel: Update done.");
    }

    //
    // Method:     mergingEnabled
    // Task:       Returns the support for merging.
    //
    public boolean mergingEnabled()
    {
        return (iMerge);
    }
}
