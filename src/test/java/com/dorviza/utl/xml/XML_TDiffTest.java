/*
 * Checks XML_TDiff.compareXMLFiles on three small files. a and b differ only in whitespace between
 * elements and are expected to match with no reported difference. a and c differ in one text value
 * and are expected not to match, with exactly one Difference handed to the consumer passed in.
 */
package com.dorviza.utl.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xmlunit.diff.Difference;

public class XML_TDiffTest
{
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder () ;

	private File write (String name, String text) throws Exception
	{
		File f = iFolder.newFile (name) ;
		Files.write (f.toPath (), text.getBytes ("UTF-8")) ;
		return f ;
	}

	@Test
	public void comparesTwoXmlFiles () throws Exception
	{
		File a = write ("a.xml", "<ticket><name>job</name><copies>2</copies></ticket>") ;
		File b = write ("b.xml", "<ticket>\n  <name>job</name>\n  <copies>2</copies>\n</ticket>\n") ;
		File c = write ("c.xml", "<ticket><name>job</name><copies>3</copies></ticket>") ;
		List<Difference> diffs = new ArrayList<Difference> () ;
		assertTrue (XML_TDiff.compareXMLFiles (a, b, diffs::add)) ;
		assertEquals (0, diffs.size ()) ;
		// diffs is not cleared in between, so the count of 1 holds only because the first
		// comparison added nothing.
		assertFalse (XML_TDiff.compareXMLFiles (a, c, diffs::add)) ;
		assertEquals (1, diffs.size ()) ;
	}
}
