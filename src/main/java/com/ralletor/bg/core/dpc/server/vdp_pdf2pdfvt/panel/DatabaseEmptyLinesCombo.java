package com.ralletor.bg.core.dpc.server.vdp_pdf2pdfvt.panel;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Vector;

/**
 * smart combo box for options about emptylines in Database Encoding
 */

public class DatabaseEmptyLinesCombo extends SmartCombo{
	
	
	private static final long serialVersionUID = 1L;
	private static final Vector<String> sEmptyLinesChoices = new Vector<String> (2);
	private static final String[] sEmptyLinesLoc = new String[2];
	
	static {

		// option values, in the same order as their localized descriptions
		sEmptyLinesChoices.add("FALSE");
		sEmptyLinesChoices.add("TRUE");

		// Index i of this array describes choice i, so "FALSE" is shown as skipping empty lines
		// and "TRUE" as loading them. Both arrays must stay at length 2 together.
		sEmptyLinesLoc[0] = Msg.getString("VDPpdf2pdfvtTaskPanel.emptyLines.Skip");
		sEmptyLinesLoc[1] = Msg.getString("VDPpdf2pdfvtTaskPanel.emptyLines.Load");

	}


	
	
	/**
	 * constructor
	 * @param aoptions
	 *            options
	 * @param adata
	 *            data
	 * @param aname
	 */
	public DatabaseEmptyLinesCombo(TGF_IOptions aoptions, String adata, T_TName aname) {

		 super(aoptions, adata, sEmptyLinesChoices,
		 sEmptyLinesLoc, aname);
	}

}
