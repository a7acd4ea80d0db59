/*
 * Options panel for a delete task that creates a WF_TDeleteOptionsModel through the superclass and
 * keeps a typed reference; update() refreshes nothing.
 */
package com.ralletor.bg.core.server.workflowtasks.deletefile.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

public class WF_TDeleteOptionsPanel extends TGF_TAbstractOptionsPanel
{
	private WF_TDeleteOptionsModel iModel;

	public WF_TDeleteOptionsPanel()
	{
        super(new WF_TDeleteOptionsModel());
		iModel =  (WF_TDeleteOptionsModel)getModel();

	}

	
	@Override
	public void update()
	{
	}
	
}
