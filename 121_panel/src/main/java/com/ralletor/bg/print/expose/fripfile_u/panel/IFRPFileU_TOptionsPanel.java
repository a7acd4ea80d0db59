package com.ralletor.bg.print.expose.fripfile_u.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOutputPanel;
import com.ralletor.bg.core.expose.fripfile_u.panel.FRPFileU_TExpOptionsModel;
import com.ralletor.bg.core.expose.fripfile_u.panel.FRPFileU_TExpOutputPanel;
import com.ralletor.bg.print.expose.frpfile.panel.IFRPFile_TOptionsModel;
import com.ralletor.bg.print.expose.frpfile.panel.IFRPFile_TOptionsPanel;

public class IFRPFileU_TOptionsPanel extends IFRPFile_TOptionsPanel
{
	public IFRPFileU_TOptionsPanel()
	{
		super(new IFRPFileU_TOptionsModel());
	}

	@Override
	protected FRPGen_TExpOutputPanel createOutputPanel(IFRPFile_TOptionsModel model)
	{
		// The cast throws ClassCastException unless GetGRSModel() returns an
		// FRPFileU_TExpOptionsModel, so the model passed in must supply that type.
		return new FRPFileU_TExpOutputPanel((FRPFileU_TExpOptionsModel) model.GetGRSModel());
	}

}
