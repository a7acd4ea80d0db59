package com.ralletor.bg.core.dpc.server.vdp_pdf2pdfvt.panel;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Vector;

/**
 * smart combo box for options about fieldnames in Database Encoding
 */

public class DatabaseHeaderCombo extends SmartCombo{
	
	
	
	private static final Vector<String> sFieldNamesChoices = new Vector<String> (2);
	private static final String[] sFieldNamesLoc = new String[2];
	
	static {

		// option values, in the same order as their localized descriptions
		sFieldNamesChoices.add("FALSE");
		sFieldNamesChoices.add("TRUE");

		// Descriptions follow the choice order. "FALSE" takes field names from the CSV data itself
		// and "TRUE" takes them from a header. Both arrays stay at length 2.
		sFieldNamesLoc[0] = Msg.getString("VDPpdf2pdfvtTaskPanel.fieldnames.FromCSV");
		sFieldNamesLoc[1] = Msg.getString("VDPpdf2pdfvtTaskPanel.fieldnames.FromHeader");

	}


	
	
	/**
	 * constructor
	 * @param aoptions
	 *            options
	 * @param adata
	 *            data
	 * @param aname
	 */
	public DatabaseHeaderCombo(TGF_IOptions aoptions, String adata, T_TName aname) {

		 super(aoptions, adata, sFieldNamesChoices,
		 sFieldNamesLoc, aname);
	}

}
