/*
 * Options panel that builds its content on an IFRPP_TOptionsModel and supplies an
 * FRPP_TExpOutputPanel as the output panel.
 */
package com.ralletor.bg.print.expose.fripp.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOutputPanel;
import com.ralletor.bg.core.expose.fripp.panel.FRPP_TExpOptionsModel;
import com.ralletor.bg.core.expose.fripp.panel.FRPP_TExpOutputPanel;
import com.ralletor.bg.print.expose.frpfile.panel.IFRPFile_TOptionsModel;
import com.ralletor.bg.print.expose.frpfile.panel.IFRPFile_TOptionsPanel;

public class IFRPP_TOptionsPanel extends IFRPFile_TOptionsPanel
{
	public IFRPP_TOptionsPanel()
	{
		super(new IFRPP_TOptionsModel());
	}

	@Override
	protected FRPGen_TExpOutputPanel createOutputPanel(IFRPFile_TOptionsModel model)
	{
		// The cast relies on GetGRSModel returning an FRPP_TExpOptionsModel, which is the type
		// IFRPP_TOptionsModel passes to its superclass.
		return new FRPP_TExpOutputPanel((FRPP_TExpOptionsModel)model.GetGRSModel());
	}

}
