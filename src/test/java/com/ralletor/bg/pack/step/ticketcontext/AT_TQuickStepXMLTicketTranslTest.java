package com.ralletor.bg.pack.step.ticketcontext;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AT_TQuickStepXMLTicketTranslTest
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
			AT_TQuickStepXMLTicketTransl.main(new String[] { f.getPath() });
		}
		finally
		{
			System.setOut(out);
		}
		return buf.toString("UTF-8");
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
}
