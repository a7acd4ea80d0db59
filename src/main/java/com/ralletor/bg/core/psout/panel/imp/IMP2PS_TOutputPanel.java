package com.ralletor.bg.core.psout.panel.imp;

import com.ralletor.bg.core.psout.panel.PSOut_TOptionsModel;
import com.ralletor.bg.core.psout.panel.PSOut_TOutputPanel;

/**
 * Output tab of the IMP to PostScript panel: the PostScript output panel on the wrapped PSOut
 * model. The imposition decides the pages and the tiles (the IMP model clears "pagelist" and
 * "Tiling"), so the page selector and the tiling choice are hidden.
 */
class IMP2PS_TOutputPanel extends PSOut_TOutputPanel
{
    private static final long serialVersionUID = 1L;

    IMP2PS_TOutputPanel(IMP2PS_TOptionsModel aModel) throws Exception
    {
        super((PSOut_TOptionsModel) aModel.GetGRSModel());
        setShowPageSelector(false);
        setShowTiling(false);
    }
}
