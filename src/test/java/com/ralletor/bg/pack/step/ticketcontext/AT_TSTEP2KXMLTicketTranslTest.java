package com.ralletor.bg.pack.step.ticketcontext;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AT_TSTEP2KXMLTicketTranslTest
{
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	private String run(String xml) throws Exception
	{
		File f = iFolder.newFile();
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try
		{
			AT_TSTEP2KXMLTicketTransl.main(new String[] { f.getPath() });
		}
		finally
		{
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	/** ticket XML -> options -> ticket XML */
	@Test
	public void translatesSteppingParams() throws Exception
	{
		// the XML form in, the JDF form out
		String out = run("<STEPPINGPARAM><VPLATE>800</VPLATE><HPLATE>1030</HPLATE><MACROSET>Offset</MACROSET>"
			+ "<DISTORT><DISTV>99.5</DISTV><DISTH>100.2</DISTH></DISTORT><ORIENTATION>TopLeft</ORIENTATION><MAINJOBNAME>Job42</MAINJOBNAME></STEPPINGPARAM>");
		String ticket = out.substring(0, out.indexOf("XML dump="));
		for (String option : new String[] { "VPlate=800", "HPlate=1030", "SRMarkSet=Offset", "VShrink=99.5", "HShrink=100.2", "Origin=TopLeft", "MainJobName=Job42" })
			assertTrue(ticket, ticket.contains(option));
		assertTrue(out, out.endsWith("XML dump=\n<eg:TemplateSRParam eg:Distort=\"1.002 0.995\" eg:MarkSet=\"Offset\">"
			+ "<eg:SRPlateSheet eg:SmOrigin=\"TopLeft\" eg:SmXPlate=\"1030\" eg:SmYPlate=\"800\"/></eg:TemplateSRParam>"));
	}

	/** a ticket without a shrink, written and read back: 100 %, not 10000 % */
	@Test
	public void keepsNoShrink() throws Exception
	{
		String out = run("<STEPPINGPARAM><MACROSET>Offset</MACROSET></STEPPINGPARAM>");
		String jdf = out.substring(out.indexOf("XML dump=\n") + "XML dump=\n".length());
		assertTrue(jdf, jdf.contains("eg:Distort=\"1 1\""));
		String back = run(jdf);
		String ticket = back.substring(0, back.indexOf("XML dump="));
		assertTrue(ticket, ticket.contains("VShrink=100.0") && ticket.contains("HShrink=100.0"));
	}

	/** a station mapping without TEMPLATESTATION: the JDF form is still written */
	@Test
	public void writesMappingWithoutTemplateStation() throws Exception
	{
		String out = run("<STEPPINGPARAM><MACROSET>Offset</MACROSET><STATIONMAPPINGS><STATIONMAPPING>"
			+ "<REPLACESTATION>[Job].pdf</REPLACESTATION></STATIONMAPPING></STATIONMAPPINGS></STEPPINGPARAM>");
		assertTrue(out, out.contains("XML dump=\n<eg:TemplateSRParam"));
	}
}
