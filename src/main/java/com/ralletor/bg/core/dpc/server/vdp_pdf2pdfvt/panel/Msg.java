package com.ralletor.bg.core.dpc.server.vdp_pdf2pdfvt.panel;

import com.ralletor.bg.core.server.Localization.Loc;

/**
 * The texts of the VDP panels, by key.
 */
final class Msg
{
	private Msg ()
	{
	}

	static String getString (String aKey)
	{
		return Loc.translate (aKey) ;
	}
}
