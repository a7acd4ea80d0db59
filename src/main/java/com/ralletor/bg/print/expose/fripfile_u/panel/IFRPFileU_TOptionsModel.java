/*
 * Adapts the shared options model to this output type by passing a FRPFileU_TExpOptionsModel to
 * the superclass and overriding two capability queries, so screening is reported as unsupported
 * and public parameters as allowed.
 */
package com.ralletor.bg.print.expose.fripfile_u.panel;

import com.ralletor.bg.core.expose.fripfile_u.panel.FRPFileU_TExpOptionsModel;
import com.ralletor.bg.print.expose.frpfile.panel.IFRPFile_TOptionsModel;

/**
 * Package-private, so code outside this package cannot construct it directly.
 */
class IFRPFileU_TOptionsModel extends IFRPFile_TOptionsModel
{
    //---------------------------------------------------------------------------
    public IFRPFileU_TOptionsModel ()
    {
        // The options panel later casts the result of GetGRSModel to FRPFileU_TExpOptionsModel, so
        // the type of model built here matters.
        super (new FRPFileU_TExpOptionsModel());
    }
    //---------------------------------------------------------------------------
    protected boolean hasScreening()
    // FRIPfile doesn't provide Screening support
    {
        return false;
    }
    //---------------------------------------------------------------------------
    public boolean getAllowPublicParameters()
    {
        return true; // FR(IP)File supports public parameters
    }
	//---------------------------------------------------------------------------
}
