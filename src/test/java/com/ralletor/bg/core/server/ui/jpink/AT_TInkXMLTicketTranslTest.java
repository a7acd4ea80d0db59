/*
 * Runs AT_TInkXMLTicketTransl.main on ink-parameter XML written to a temporary file. It checks the
 * printed output in two parts: the ticket values read from the XML, and after "XML dump=" the XML
 * made back from them.
 */
package com.ralletor.bg.core.server.ui.jpink;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AT_TInkXMLTicketTranslTest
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
			AT_TInkXMLTicketTransl.main(new String[] { f.getPath() });
		}
		finally
		{
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	/** ticket XML -> options -> ticket XML */
	@Test
	public void translatesInkParams() throws Exception
	{
		String out = run("<INKPARAMS><ColorantControl><ColorPool><Color Name='Cyan' ColorType='Normal'/>"
			+ "<Color Name='PANTONE 185 C' ColorBook='PANTONE C' ColorType='Normal'/></ColorPool>"
			+ "<DeviceNSpace><SeparationSpec Name='Cyan'/><SeparationSpec Name='PANTONE 185 C'/></DeviceNSpace></ColorantControl>"
			+ "<ScreeningParams><ScreenSelector Separation='Cyan' Frequency='150' Angle='15' SpotFunction='Round'/></ScreeningParams></INKPARAMS>");
		// If the marker is missing, indexOf gives -1 and substring throws, which fails the test.
		String ticket = out.substring(0, out.indexOf("XML dump="));
		// inknr is expected to follow the SeparationSpec order, Cyan 1 and PANTONE 185 C 2; only
		// Cyan, which has a ScreenSelector, gets lineature, angle and dotshape.
		assertTrue(ticket, ticket.contains("PANTONE 185 C={type=Normal, group=PANTONE, inknr=2}"));
		assertTrue(ticket, ticket.contains("Cyan={lineature=150.0, type=Normal, angle=15.0, dotshape=Round, inknr=1}"));
		String xml = out.substring(out.indexOf("XML dump="));
		// On the way back, numbers are expected as doubles (150.0), DeviceNSpace gains N="2" and
		// the spot colour gains ColorBookEntry="185".
		assertTrue(xml, xml.contains("<Color ColorBook=\"PANTONE C\" ColorBookEntry=\"185\" ColorType=\"Normal\" Name=\"PANTONE 185 C\"/>"));
		assertTrue(xml, xml.contains("<DeviceNSpace N=\"2\"><SeparationSpec Name=\"Cyan\"/><SeparationSpec Name=\"PANTONE 185 C\"/></DeviceNSpace>"));
		assertTrue(xml, xml.contains("<ScreenSelector Angle=\"15.0\" Frequency=\"150.0\" ScreeningFamily=\"EG\" ScreeningType=\"AM\" Separation=\"Cyan\" SpotFunction=\"Round\"/>"));
	}
}
