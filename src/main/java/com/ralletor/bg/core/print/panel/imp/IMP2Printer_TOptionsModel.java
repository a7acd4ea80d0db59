/*
 * Supplies the PostScript options model with a print options model and exposes its
 * public-parameters flag.
 */
package com.ralletor.bg.core.print.panel.imp;

class IMP2Printer_TOptionsModel extends com.ralletor.bg.core.psout.panel.imp.IMP2PS_TOptionsModel

{
	public IMP2Printer_TOptionsModel()
		{ super(new com.ralletor.bg.core.print.panel.Print_TOptionsModel());}

	public boolean getAllowPublicParameters() {return GetGRSModel().getAllowPublicParameters();}
}
