package com.ralletor.bg.core.expose.fripfile_u.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

/**
 * Rip options model that also records whether the selected device supports merging.
 */
public class FRPFileU_TRipOptionsModel extends FRPGen_TRipOptionsModel
{
    /**
     * Stays false until a frip info lookup succeeds.
     */
    boolean iMerge = false;

    //
    // Method:     Constructor
    //
    public FRPFileU_TRipOptionsModel()
    {
        // Special case : always allow this to happen, this makes sure the
        // combo boxes are properly updated.
        setFireEvent("Compression", true);
        setFireEvent("AntiAliasing", true);

        // Done.
        TGFS_TDBG.Type(2, " FRPFileU_TRipOptionsModel: Construction done.");
    }

    //
    // Method:     update
    // Task:       Updates the model and the support for merging.
    //
    public void update()
    {
        TGFS_TDBG.Type(2, " FRPFileU_TRipOptionsModel: Update started.");

        super.update();

        try
        {
            // Determine the support for merging.
            TGC_IFripInfo tInfo;
            // If the lookup fails, the failure is only printed. iMerge then keeps the value from
            // the previous update.
            tInfo = TGFS_TFripInfo.getInstance(getDevice());
            iMerge = tInfo.getMerging();
        }
        catch (TGC_EFripInfoException tExcep)
        {
            tExcep.printStackTrace();
        }

        // Done.
        TGFS_TDBG.Type(2, " FRPFileU_TRipOptionsModel: Update done.");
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
