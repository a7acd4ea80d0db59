package com.ralletor.bg.pack.lwbrix_addons.barcode.panel;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AT_TBarCodeXMLTicketTranslTest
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
			AT_TBarCodeXMLTicketTransl.main(new String[] { f.getPath() });
		}
		finally
		{
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	/** ticket XML -> options -> ticket XML */
	@Test
	public void translatesBarcodeParams() throws Exception
	{
		String out = run("<eg:BarcodeParam xmlns:eg='urn:eg' xmlns:egBarc='urn:egBarc'"
			+ " egBarc:Type='CODE-128' egBarc:Code='ABC123' egBarc:Narrow='0.381' egBarc:Ratio='3'/>");
		String ticket = out.substring(out.indexOf("Ticket dump="), out.indexOf("XML dump="));
		for (String option : new String[] { "TYPE=CODE-128", "CODE=ABC123", "NARROW=0.381", "RATIO=3" })
			assertTrue(ticket, ticket.contains(option));
		String xml = out.substring(out.indexOf("XML dump="));
		for (String attribute : new String[] { "egBarc:Code=\"ABC123\"", "egBarc:Narrow=\"0.381\"", "egBarc:Ratio=\"3\"", "egBarc:Type=\"CODE-128\"" })
			assertTrue(xml, xml.contains(attribute));
	}
}
