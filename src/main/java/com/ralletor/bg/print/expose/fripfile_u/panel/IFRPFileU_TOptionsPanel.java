/*
 * Builds the options panel for this output type: the constructor supplies this package's options
 * model and registers the FRIPFILE_U localization database, and the factory override builds the
 * output panel from the model's GRS model.
 */
package com.ralletor.bg.print.expose.fripfile_u.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOutputPanel;
import com.ralletor.bg.core.expose.fripfile_u.panel.FRPFileU_TExpOptionsModel;
import com.ralletor.bg.core.expose.fripfile_u.panel.FRPFileU_TExpOutputPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.print.expose.frpfile.panel.IFRPFile_TOptionsModel;
import com.ralletor.bg.print.expose.frpfile.panel.IFRPFile_TOptionsPanel;

public class IFRPFileU_TOptionsPanel extends IFRPFile_TOptionsPanel
{
    //---------------------------------------------------------------------------
    public IFRPFileU_TOptionsPanel()
    {
        super(new IFRPFileU_TOptionsModel());
        // Runs only after super returns, so any localized lookups made during superclass
        // construction cannot use this database.
        Loc.addDatabase("FRIPFILE_U");
    }
    //---------------------------------------------------------------------------
    @Override
    protected FRPGen_TExpOutputPanel createOutputPanel(IFRPFile_TOptionsModel model)
    {
        // Throws ClassCastException if GetGRSModel returns anything other than an
        // FRPFileU_TExpOptionsModel.
        return new FRPFileU_TExpOutputPanel((FRPFileU_TExpOptionsModel)model.GetGRSModel());
    }
}
