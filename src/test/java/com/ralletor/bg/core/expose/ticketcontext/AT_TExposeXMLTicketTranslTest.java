/*
 * Runs AT_TExposeXMLTicketTransl.main on an XML expose ticket and checks both its printed options
 * and the JDF XML it prints after "XML dump=". That XML is then fed back in, and the ink
 * separations must be written out the same way again.
 */
package com.ralletor.bg.core.expose.ticketcontext;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AT_TExposeXMLTicketTranslTest
{
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	private String run(String xml) throws Exception
	{
		File f = iFolder.newFile();
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output is swapped for a UTF-8 buffer and restored in finally even if main
		// throws; anything else printed meanwhile also lands in the buffer.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try
		{
			AT_TExposeXMLTicketTransl.main(new String[] { f.getPath() });
		}
		finally
		{
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	/** ticket XML -> options -> ticket XML */
	@Test
	public void translatesExposeParams() throws Exception
	{
		// the XML form in, the JDF form out (no config server here: trap distortion stays off)
		String out = run("<EXPOSEPARAM><SCALE><SCALEV>100.5</SCALEV><SCALEH>99.5</SCALEH></SCALE><ROTATE>90</ROTATE>"
			+ "<RIGHTREADING>true</RIGHTREADING><DEVICE>CDI</DEVICE><RESOLUTION>2540</RESOLUTION>"
			+ "<INKSELECTION><ALLINKS>false</ALLINKS><INKLIST><SEP><INK>1</INK></SEP><SEP><INK>4</INK><INK>5</INK></SEP></INKLIST></INKSELECTION></EXPOSEPARAM>");
		// Without the marker, indexOf gives -1 and substring throws, failing the test.
		String ticket = out.substring(0, out.indexOf("XML dump="));
		// Two SEP blocks give the nested selection [[1], [4, 5]]: one list per separation.
		for (String option : new String[] { "Inks={AllInks=false, InkSelection=[[1], [4, 5]]}", "DeviceName=CDI", "RightReading=true",
				"Rotate=90", "ScaleV=100.5", "ScaleH=99.5", "Resolution=2540" })
			assertTrue(ticket, ticket.contains(option));
		// The expected string lists attributes alphabetically (Device, Resolution, RightReading,
		// Rotate; ScaleH, ScaleV), so a different attribute order fails this exact match.
		assertTrue(out, out.contains("<eg:FlexRipParam eg:Device=\"CDI\" eg:Resolution=\"2540\" eg:RightReading=\"true\" eg:Rotate=\"90\">"
			+ "<eg:Scale eg:ScaleH=\"99.5\" eg:ScaleV=\"100.5\"/><eg:InkSelection eg:AllInks=\"false\"><eg:Sep><eg:InkID eg:Nr=\"1\"/></eg:Sep>"
			+ "<eg:Sep><eg:InkID eg:Nr=\"4\"/><eg:InkID eg:Nr=\"5\"/></eg:Sep></eg:InkSelection></eg:FlexRipParam>"));
		// its own output back in: the separations read from eg:Sep are written out again
		String again = run(out.substring(out.indexOf("XML dump=") + 9).trim());
		assertTrue(again, again.contains("<eg:InkSelection eg:AllInks=\"false\"><eg:Sep><eg:InkID eg:Nr=\"1\"/></eg:Sep>"
			+ "<eg:Sep><eg:InkID eg:Nr=\"4\"/><eg:InkID eg:Nr=\"5\"/></eg:Sep></eg:InkSelection>"));
	}
}
