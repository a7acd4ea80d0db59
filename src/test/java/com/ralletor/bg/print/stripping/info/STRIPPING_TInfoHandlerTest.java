/*
 * Checks that STRIPPING_TInfoHandler.getStrippingInfo turns a Stripping JDF node into a Hashtable
 * of sections: General, Assemblies and StrippingParams. The node comes from the inline JDF string
 * parsed with JDFParser, so no file is read. StrippingParams is a Vector with a master summary
 * first, then one Hashtable for each sheet leaf of the partitioned resource.
 */
package com.ralletor.bg.print.stripping.info;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.node.JDFNode;
import org.junit.Test;

public class STRIPPING_TInfoHandlerTest {

	/** a Stripping node with one signature of two sheets; the first sheet names paper and press */
	private static final String sJDF = "<JDF xmlns='http://www.CIP4.org/JDFSchema_1_1' ID='n1' JobID='J1' Type='Stripping'"
			+ " Status='Waiting' Version='1.4' DescriptiveName='Magazine'><ResourcePool>"
			+ "<StrippingParams ID='sp' Class='Parameter' Status='Available' PartIDKeys='SignatureName SheetName'>"
			+ "<StrippingParams SignatureName='Sig1'>"
			+ "<StrippingParams SheetName='S1' WorkStyle='Perfecting'>"
			+ "<Media MediaType='Paper' Dimension='595.2756 841.8898' DescriptiveName='A4 Gloss'/>"
			+ "<Device DeviceID='P1' FriendlyName='Press One' DescriptiveName='Speedmaster'/>"
			+ "</StrippingParams>"
			+ "<StrippingParams SheetName='S2' WorkStyle='Perfecting'/>"
			+ "</StrippingParams></StrippingParams>"
			+ "<Assembly ID='as' Class='Parameter' Status='Available' Order='Collecting'/>"
			+ "</ResourcePool><ResourceLinkPool>"
			+ "<StrippingParamsLink rRef='sp' Usage='Input'/><AssemblyLink rRef='as' Usage='Input'/>"
			+ "</ResourceLinkPool></JDF>";

	@Test
	public void extractsSheetsPaperAndPressOfAStrippingNode() throws Exception {
		// info(BG_TURL) parses the file the url names and collects this for each Stripping node
		JDFNode node = new JDFParser().parseString(sJDF).getJDFRoot();
		Hashtable info = new STRIPPING_TInfoHandler().getStrippingInfo(node);

		// General carries the node's own DescriptiveName and nothing else for this input.
		assertEquals("{DescriptiveName=Magazine}", info.get("General").toString());
		// One map for each Assembly resource, holding its Order.
		assertEquals("[{Order=Collecting}]", info.get("Assemblies").toString());
		Vector sheets = (Vector) info.get("StrippingParams");
		// Two sheet leaves, S1 and S2, plus the master entry give 3.
		assertEquals(3, sheets.size());
		Hashtable master = (Hashtable) sheets.get(0);
		Hashtable s1 = (Hashtable) sheets.get(1);
		Hashtable s2 = (Hashtable) sheets.get(2);
		assertEquals("Master", master.get("SheetName"));
		// a sheet is named by the signature it inherits
		assertEquals("Sig1", s1.get("SheetName"));
		// S2 has no Media or Device of its own, yet it still gets the signature name from its
		// parent partition.
		assertEquals("Sig1", s2.get("SheetName"));
		assertEquals("Perfecting", s2.get("WorkStyle"));
		// paper size in mm; the master takes the most used values of its sheets
		Hashtable paper = (Hashtable) s1.get("Paper");
		assertEquals("A4 Gloss", paper.get("DescriptiveName"));
		// Dimension is in points: 595.2756 / 72 * 25.4 = 210.0 mm, and 841.8898 gives 297.0 mm.
		assertEquals(210.0, ((Double) paper.get("PaperWidth")).doubleValue(), 0.001);
		assertEquals(297.0, ((Double) paper.get("PaperHeight")).doubleValue(), 0.001);
		// S2 names no paper, so S1's is the only value and becomes the master's.
		assertEquals(paper, master.get("Paper"));
		assertEquals("Perfecting", master.get("WorkStyle"));
		// The press also comes from S1 alone.
		Hashtable press = (Hashtable) master.get("Press");
		assertEquals("P1", press.get("DeviceID"));
		assertEquals("Press One", press.get("FriendlyName"));
		assertEquals("Speedmaster", press.get("DescriptiveName"));
	}
}
