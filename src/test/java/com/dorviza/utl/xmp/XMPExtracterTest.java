/*
 * Runs XMPExtracter's main over a fake PDF with two XMP packets embedded in binary filler,
 * capturing System.out, and checks three modes. -raw copies both packets verbatim, in file order,
 * into the -outf file. The parsed mode, given -xpath, is expected to answer from the packet with
 * the later ModifyDate. A file without a complete packet is reported as having no XMP data.
 */
package com.dorviza.utl.xmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMPExtracterTest
{
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	/**
	 * Builds one complete packet with its begin and end processing instructions; the same call
	 * rebuilds the expected raw output byte for byte.
	 */
	private static String packet(String date, String format)
	{
		return "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
			+ "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
			+ "<rdf:Description xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
			+ "<xmp:ModifyDate>" + date + "</xmp:ModifyDate><dc:format>" + format + "</dc:format>"
			+ "</rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";
	}

	private static String run(String... args) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			XMPExtracter.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void findsThePacketsInABinaryFile() throws Exception
	{
		// two packets between binary data, the older one first
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write("%PDF-1.4\n".getBytes("ISO-8859-1"));
		// i % 251 cycles through 0 to 250, and any value equal to '<' (60) is written as 0, so the
		// filler can never look like the start of a packet.
		for (int i = 0; i < 20000; i++)
			data.write(i % 251 == '<' ? 0 : i % 251);
		data.write(packet("2019-03-01T10:00:00", "application/pdf").getBytes("UTF-8"));
		// This filler also runs through byte values 128 to 255, again with '<' written as 0.
		for (int i = 0; i < 9000; i++)
			data.write(i % 256 == '<' ? 0 : i % 256);
		data.write(packet("2021-05-02T11:00:00", "image/tiff").getBytes("UTF-8"));
		data.write("\n%%EOF\n".getBytes("ISO-8859-1"));
		File pdf = iFolder.newFile("two.pdf");
		Files.write(pdf.toPath(), data.toByteArray());

		// raw: both packets, back to back, into the output file
		File raw = new File(iFolder.getRoot(), "raw.xmp");
		String out = run("-raw", "-outf", raw.getPath(), pdf.getPath());
		assertTrue(out, out.contains("Scanning for XMP data(raw) in:<" + pdf.getPath() + ">"));
		// The two packets are expected back to back, with no separator between them.
		assertEquals(packet("2019-03-01T10:00:00", "application/pdf") + packet("2021-05-02T11:00:00", "image/tiff"),
			new String(Files.readAllBytes(raw.toPath()), "UTF-8"));

		// parsed: the packets are sorted by ModifyDate, the xpath is evaluated on them
		out = run(pdf.getPath(), "-xpath", "//*[local-name()='format']");
		// image/tiff is the format of the packet dated 2021, so after sorting the later packet is
		// the one the xpath is evaluated on.
		assertTrue(out, out.contains("XPath <//*[local-name()='format']> evaluated to <image/tiff>"));

		File none = iFolder.newFile("none.bin");
		// The bytes end in '<', '?', 'x', only the start of a packet marker, which must not be
		// taken for a packet.
		Files.write(none.toPath(), new byte[] { 1, 2, 3, '<', '?', 'x' });
		out = run(none.getPath());
		assertTrue(out, out.contains("No XMP data found in " + none.getPath()));
	}
}
