package com.ralletor.bg.core.dpc.server.vdp_pdf2pdfvt.panel;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Vector;

/**
 * smart combo box for options about field separator in Database Encoding
 */

public class FieldSeparatorCombo extends SmartCombo {
	
	
	
	private static final Vector<String> sFieldSeparatorChoices = new Vector<String> (5);
	private static final String[] sFieldSeparatorLoc = new String[5];
	
	static {

		// option values, in the same order as their localized descriptions
		sFieldSeparatorChoices.add("auto");
		sFieldSeparatorChoices.add(",");
		sFieldSeparatorChoices.add(";");
		// The space and tab entries are the literal separator characters, so trimming or otherwise
		// normalizing these strings would change the stored option value.
		sFieldSeparatorChoices.add(" ");
		sFieldSeparatorChoices.add("\t");

		// Descriptions pair by index with the values above, "auto" first, and all five slots must
		// be filled.
		sFieldSeparatorLoc[0] = Msg.getString("VDPpdf2pdfvtTaskPanel.separator.Autodetect");
		sFieldSeparatorLoc[1] = Msg.getString("VDPpdf2pdfvtTaskPanel.separator.Comma");
		sFieldSeparatorLoc[2] = Msg.getString("VDPpdf2pdfvtTaskPanel.separator.Semicolon");
		sFieldSeparatorLoc[3] = Msg.getString("VDPpdf2pdfvtTaskPanel.separator.Space");
		sFieldSeparatorLoc[4] = Msg.getString("VDPpdf2pdfvtTaskPanel.separator.Tab");

	}


	
	
	/**
	 * constructor
	 * @param aoptions
	 *            options
	 * @param adata
	 *            data
	 * @param aname
	 */
	public FieldSeparatorCombo(TGF_IOptions aoptions, String adata, T_TName aname) {

		 super(aoptions, adata, sFieldSeparatorChoices,
		 sFieldSeparatorLoc, aname);
	}

}
