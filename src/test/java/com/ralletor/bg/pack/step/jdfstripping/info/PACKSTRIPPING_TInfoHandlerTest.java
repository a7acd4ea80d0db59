package com.ralletor.bg.pack.step.jdfstripping.info;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import com.ralletor.bg.core.server.bgtypes.BG_TList;

import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.node.JDFNode;
import org.junit.Test;

public class PACKSTRIPPING_TInfoHandlerTest {

 /** two sheets: a grid of 3 x 4 with plate, paper and strip mark, and a die layout of two stations */
 private static final String sJDF = "<JDF xmlns='http://www.CIP4.org/JDFSchema_1_1' ID='n1' JobID='J1' Type='Stripping'"
	+ " Status='Waiting' Version='1.4'><ResourcePool>"
	+ "<StrippingParams ID='sp' Class='Parameter' Status='Available' PartIDKeys='SheetName'>"
	+ "<StrippingParams SheetName='S1' BinderySignatureName='Grid A'>"
	+ "<Media MediaType='Plate' Dimension='1000 700'/><Media MediaType='Paper' Dimension='720 576'/>"
	+ "<StripMark MarkName='CropMarks'/><BinderySignature BinderySignatureType='Grid' NumberUp='3 4'/>"
	+ "</StrippingParams>"
	+ "<StrippingParams SheetName='S2'><BinderySignature BinderySignatureType='Die'><DieLayout>"
	+ "<Station StationName='Lid' StationAmount='6'/><Station StationName='Box' StationAmount='2'/>"
	+ "</DieLayout></BinderySignature></StrippingParams>"
	+ "</StrippingParams></ResourcePool>"
	+ "<ResourceLinkPool><StrippingParamsLink rRef='sp' Usage='Input'/></ResourceLinkPool></JDF>";

 @Test
 public void collectsDesignsAndPlateOfAStrippingNode() throws Exception {
	// info(BG_TURL) parses the file the url names and collects this for each Stripping node
	JDFNode node = new JDFParser().parseString(sJDF).getJDFRoot();
	Hashtable rv = new PACKSTRIPPING_TInfoHandler().getStrippingInfo(node, new Hashtable());

	StringBuilder designs = new StringBuilder();
	for (Object d : (BG_TList) rv.get("Designs"))
		designs.append(((Hashtable) d).get("Name")).append('=').append(((Hashtable) d).get("Amount")).append(';');
	assertEquals("Grid A=12;Lid=6;Box=2;", designs.toString());
	Hashtable plate = (Hashtable) rv.get("PlateCFG");
	// points to mm; the sheet is centred on the plate
	assertEquals(352.778, ((Double) plate.get("platew")).doubleValue(), 0.001);
	assertEquals(246.944, ((Double) plate.get("plateh")).doubleValue(), 0.001);
	assertEquals(254.0, ((Double) plate.get("sheetw")).doubleValue(), 0.001);
	assertEquals(203.2, ((Double) plate.get("sheeth")).doubleValue(), 0.001);
	assertEquals(49.389, ((Double) plate.get("sheetoffsx")).doubleValue(), 0.001);
	assertEquals(21.872, ((Double) plate.get("sheetoffsy")).doubleValue(), 0.001);
	assertEquals("BL", plate.get("sheetplatereg"));
	assertEquals("CropMarks", plate.get("markset"));
 }
}
