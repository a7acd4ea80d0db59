/*
 * Sets up a fixed list of seventeen encoding option values and their localized labels once, in a
 * static initializer, then passes both to SmartCombo for every instance. Entry i of the label
 * array describes entry i of the value list, and SmartCombo.createTypeInfo pairs them by that
 * index. Adding a choice therefore needs a label at the same position and both sizes raised.
 */
package com.ralletor.bg.core.dpc.server.vdp_pdf2pdfvt.panel;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Vector;

/**
 * smart combo box for options about Encoding in Database Encoding
 */

public class DatabaseEncodingCombo extends SmartCombo {
	
	
	
	/**
	 * The capacity matches the seventeen values added below; the Vector would still grow past it,
	 * but the label array would not.
	 */
	private static final Vector<String> sEncodingChoices = new Vector<String> (17);
	/**
	 * Sized to the value count; if the Vector held more entries, createTypeInfo would read past
	 * this array's end and throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] sEncodingLoc = new String[17];
	
	static {

		// option values, in the same order as their localized descriptions
		sEncodingChoices.add("utf-8");
		sEncodingChoices.add("Mac Roman");
		sEncodingChoices.add("1250");
		sEncodingChoices.add("1251");
		sEncodingChoices.add("1252");
		sEncodingChoices.add("1253");
		sEncodingChoices.add("1254");
		sEncodingChoices.add("1255");
		sEncodingChoices.add("1256");
		sEncodingChoices.add("1257");
		sEncodingChoices.add("1258");
		sEncodingChoices.add("1361");
		sEncodingChoices.add("874");
		sEncodingChoices.add("949");
		sEncodingChoices.add("950");
		sEncodingChoices.add("936");
		sEncodingChoices.add("932");


		// The labels are fetched once, when the class is initialized, not for each combo.
		sEncodingLoc[0] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.UTF8");
		sEncodingLoc[1] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.Mac");
		sEncodingLoc[2] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.1250");
		sEncodingLoc[3] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.1251");
		sEncodingLoc[4] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.1252");
		sEncodingLoc[5] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.1253");
		sEncodingLoc[6] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.1254");
		sEncodingLoc[7] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.1255");
		sEncodingLoc[8] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.1256");
		sEncodingLoc[9] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.1257");
		sEncodingLoc[10] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.1258");
		sEncodingLoc[11] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.1361");
		sEncodingLoc[12] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.874");
		sEncodingLoc[13] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.949");
		sEncodingLoc[14] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.950");
		sEncodingLoc[15] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.936");
		sEncodingLoc[16] = Msg.getString("VDPpdf2pdfvtTaskPanel.encoding.932");

	}


	
	
	/**
	 * constructor
	 * @param aoptions
	 *            options
	 * @param adata
	 *            data
	 * @param aname
	 */
	public DatabaseEncodingCombo(TGF_IOptions aoptions, String adata, T_TName aname) {

		 // SmartCombo keeps these exact shared references rather than copies, so
		 // createEditorComponent hands the same static lists to each copy it makes.
		 super(aoptions, adata, sEncodingChoices,
		 sEncodingLoc, aname);
	}

}
