/*
 * Options model for FRPP output that hands an FRPP_TExpOptionsModel to the inherited file-options
 * model. It turns screening off when the FRP type option is PDFU or PSU, and it always allows
 * public parameters.
 */
package com.ralletor.bg.print.expose.fripp.panel;

import com.ralletor.bg.core.expose.fripp.panel.FRPP_TExpOptionsModel;
import com.ralletor.bg.print.expose.frpfile.panel.IFRPFile_TOptionsModel;

public class IFRPP_TOptionsModel extends IFRPFile_TOptionsModel  
{
	private static final String sFRPType	= "FRPType";
	private static final String sPDFU		= "PDFU";
	private static final String sPSU		= "PSU";

	public IFRPP_TOptionsModel()
	{
		super(new FRPP_TExpOptionsModel());
	}

	// Screening applies to every FRP type except PDFU and PSU
    @Override
	protected boolean hasScreening()
	{ 
		// The option is read and cast to String on each call, so a change to the FRP type is seen
		// the next time screening is checked.
		String imgFRPType = (String)GetGRSModel().getOption(sFRPType); 
		return !imgFRPType.equals(sPDFU) && !imgFRPType.equals(sPSU);
	}   
    
    @Override
	public boolean getAllowPublicParameters()
	{
		return true;
	}
}
