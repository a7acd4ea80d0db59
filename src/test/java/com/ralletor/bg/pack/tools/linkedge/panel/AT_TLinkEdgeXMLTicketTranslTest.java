package com.ralletor.bg.pack.tools.linkedge.panel;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AT_TLinkEdgeXMLTicketTranslTest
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
			AT_TLinkEdgeXMLTicketTransl.main(new String[] { f.getPath() });
		}
		finally
		{
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	/** ticket XML -> options -> ticket XML */
	@Test
	public void translatesLinkEdgeParams() throws Exception
	{
		String out = run("<LINKEDGEPARAM xmlns:eg='urn:eg'><eg:LinkEdgeParam eg:PAF='true' eg:XMLXMP='true'"
			+ " eg:XMLMetric='false' eg:JPEGResolution='72' eg:JPEGAntiAlias='High' eg:PassWord='pw'/></LINKEDGEPARAM>");
		String ticket = out.substring(0, out.indexOf("XML dump="));
		for (String option : new String[] { "PAF=true", "XMP=true", "XMLMetric=0", "JPEGResolution=72.0", "JPEGAntiAliasing=High", "PassWord=pw" })
			assertTrue(ticket, ticket.contains(option));
		// a resolution read back counts as fixed, so it is written again
		assertTrue(out, out.endsWith("XML dump=\n<eg:LinkEdgeParam eg:JPEGAntiAlias=\"High\" eg:JPEGResolution=\"72.0\" eg:PAF=\"true\" eg:PassWord=\"pw\" eg:XMLMetric=\"false\" eg:XMLXMP=\"true\"/>"));
	}
}
