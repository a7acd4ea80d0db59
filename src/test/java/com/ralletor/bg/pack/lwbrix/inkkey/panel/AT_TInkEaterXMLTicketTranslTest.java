package com.ralletor.bg.pack.lwbrix.inkkey.panel;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AT_TInkEaterXMLTicketTranslTest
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
			AT_TInkEaterXMLTicketTransl.main(new String[] { f.getPath() });
		}
		finally
		{
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	/** ticket XML -> options -> ticket XML */
	@Test
	public void translatesInkEaterParams() throws Exception
	{
		String out = run("<INKEATERPARAM xmlns:eg='urn:eg'><eg:InkEaterParam eg:StartFrom='DieShape'"
			+ " eg:KeepAway='2.5' eg:ExcludeVarnishInks='true' eg:Strategy='1' eg:SolidDensity='1.4'/></INKEATERPARAM>");
		String ticket = out.substring(0, out.indexOf("XML dump="));
		for (String option : new String[] { "StartFrom=DieShape", "KeepAway=2.5", "ExcludeVarnishInks=true", "Strategy=1", "SolidDensity=1.4" })
			assertTrue(ticket, ticket.contains(option));
		assertTrue(out, out.endsWith("XML dump=\n<eg:InkEaterParam eg:ExcludeVarnishInks=\"true\" eg:KeepAway=\"2.5\" eg:SolidDensity=\"1.4\""
			+ " eg:StartFrom=\"DieShape\" eg:Strategy=\"1\"/>"));
	}
}
