package com.ralletor.bg.pack.backstage.barcodejp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.resource.JDFResource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorviza.jdf.core.JDF_IHandler;

public class JDFPBarcodeTransformTest
{
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	private static String jdf(String encodingDetails)
	{
		return "<JDF xmlns='http://www.CIP4.org/JDFSchema_1_1' ID='n1' JobID='J1' Type='ProcessGroup' Category='ContentCreation'"
			+ " Status='Waiting' Version='1.4'><ResourcePool>"
			+ "<LayoutElementProductionParams ID='r1' Class='Parameter' Status='Available'>"
			+ "<LayoutElementPart><BarcodeProductionParams>"
			+ "<BarcodeReproParams Magnification='2' Ratio='3'><BarcodeCompParams CompensationProcess='Printing' CompensationValue='20'/></BarcodeReproParams>"
			+ "<IdentificationField Encoding='Barcode' EncodingDetails='" + encodingDetails + "' Value='ABC123'/>"
			+ "</BarcodeProductionParams></LayoutElementPart>"
			+ "<LayoutElementPart><BarcodeProductionParams>"
			+ "<IdentificationField Encoding='BarCode1D' EncodingDetails='EAN_13' Value='400638133393'><ExtraValues Usage='Supplemental' Value='12'/></IdentificationField>"
			+ "<BarcodeReproParams Magnification='0.8'/>"
			+ "</BarcodeProductionParams></LayoutElementPart>"
			+ "</LayoutElementProductionParams></ResourcePool>"
			+ "<ResourceLinkPool><LayoutElementProductionParamsLink rRef='r1' Usage='Input'/></ResourceLinkPool></JDF>";
	}

	private File write(String name, String text) throws Exception
	{
		File f = new File(iFolder.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void convertsTheBarcodesOfAJDFFile() throws Exception
	{
		File f = write("barcode.jdf", jdf("Code128"));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try
		{
			JDFPBarcodeTransform.main(new String[] { f.getPath() });
		}
		finally
		{
			System.setOut(out);
		}
		String s = buf.toString("UTF-8").replaceAll("\\s+", " ");
		String eg = s.substring(s.indexOf("EGstr"));
		// Code128 -> CODE-128, narrow bar 2 * 0.1905 mm, printing compensation 20 -> 0.02
		assertTrue(eg, eg.contains("barcode 0="));
		assertTrue(eg, eg.contains("egBarc:BarWidthReduction=\"0.02\" egBarc:Code=\"ABC123\" egBarc:Narrow=\"0.381\" egBarc:Ratio=\"3\" egBarc:Type=\"CODE-128\""));
		// EAN_13 -> EAN-13, supplement appended to the code, magnification passed on
		assertTrue(eg, eg.contains("barcode 1="));
		assertTrue(eg, eg.contains("egBarc:Code=\"40063813339312\" egBarc:Magnification=\"0.8\" egBarc:Type=\"EAN-13\""));
	}

	@Test
	public void reportsAnUnsupportedBarcodeTypeToTheHandler() throws Exception
	{
		File f = write("telepen.jdf", jdf("Telepen"));
		JDFNode root = new JDFParser().parseFile(f.getPath()).getJDFRoot();
		JDFResource res = (JDFResource) root.getResourceLinkPool()
			.getLinkedResources("LayoutElementProductionParams", new JDFAttributeMap(), new JDFAttributeMap(), true).elementAt(0);
		List<String> errors = new ArrayList<String>();
		JDFPBarcodeTransform conv = new JDFPBarcodeTransform();
		conv.setJDFIHandler((JDF_IHandler) (code, msg) -> errors.add(code + " " + msg));
		assertNull(conv.Stream(res));
		assertEquals("[-300 Unsupported Barcode Type:Telepen]", errors.toString());
	}
}
