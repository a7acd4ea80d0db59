/*
 * Print options panel built on the PostScript options panel with a print-specific model; each
 * update first runs the inherited refresh, then closes the panel when no PostScript printers are
 * installed.
 */
package com.ralletor.bg.core.print.panel.imp;

import javax.swing.JOptionPane;

public class IMP2Printer_TOptionsPanel extends com.ralletor.bg.core.psout.panel.imp.IMP2PS_TOptionsPanel

{
	public IMP2Printer_TOptionsPanel() throws Exception
		{ super(new IMP2Printer_TOptionsModel());}

	private com.ralletor.bg.core.print.panel.Print_TOptionsModel getGRSModel()
		{ return (com.ralletor.bg.core.print.panel.Print_TOptionsModel)((IMP2Printer_TOptionsModel)getModel()).GetGRSModel();}

	@Override
	public void update()
	{
		super.update();

		try
		{
			// Without any installed PostScript printer the panel cannot be used
			if(getGRSModel().getPsPrinters().size() == 0)
			{
				// The modal dialog blocks, so Cancel() runs only after the user dismisses it.
				JOptionPane.showMessageDialog(this, com.ralletor.bg.core.server.Localization.Loc.translate("print.caption.thereAreNoPsPrintersInstalledOnTheSystem"));
				Cancel();
			}
		}
		catch(Exception e)
			{ e.printStackTrace();}
	}

	@Override
	public void launch()
		{ super.launch();}
}
