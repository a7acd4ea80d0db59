/*
 * Runs the XML parser's command-line main on files written to a temporary folder and checks what
 * it prints: a ticket that matches its schema and one that breaks it. The schema is only named in
 * the document, and the eg.schemadir property points at the folder holding it.
 */
package com.ralletor.bg.core.server.gen.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XML_TParseTest
{
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder () ;

	/**
	 * Writes the text as UTF-8 into the temporary folder and returns the file.
	 */
	private File write (String name, String text) throws Exception
	{
		File f = new File (iFolder.getRoot (), name) ;
		Files.write (f.toPath (), text.getBytes ("UTF-8")) ;
		return f ;
	}

	/**
	 * Sends System.out to a buffer and System.err to a discarded one while main runs, restoring
	 * both in finally so a throwing main does not leave later output captured; only standard
	 * output is returned.
	 */
	private String run (String... args) throws Exception
	{
		PrintStream out = System.out, err = System.err ;
		ByteArrayOutputStream buf = new ByteArrayOutputStream () ;
		// Autoflush on, so every println reaches the buffer before it is read.
		System.setOut (new PrintStream (buf, true, "UTF-8")) ;
		System.setErr (new PrintStream (new ByteArrayOutputStream (), true, "UTF-8")) ;
		try
		{
			XML_TParse.main (args) ;
		}
		finally
		{
			System.setOut (out) ;
			System.setErr (err) ;
		}
		return buf.toString ("UTF-8") ;
	}

	@Test
	public void validatesAgainstTheSchemaOfTheFile () throws Exception
	{
		// The schema wants a ticket with a string name followed by an int copies.
		write ("t.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='ticket'><xs:complexType>"
				+ "<xs:sequence><xs:element name='name' type='xs:string'/><xs:element name='copies' type='xs:int'/></xs:sequence>"
				+ "</xs:complexType></xs:element></xs:schema>") ;
		String head = "<ticket xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='t.xsd'><name>job</name>" ;
		File good = write ("good.xml", head + "<copies>2</copies></ticket>") ;
		// "two" is not an xs:int, so this file breaks the schema.
		File bad = write ("bad.xml", head + "<copies>two</copies></ticket>") ;

		// the schema named relative to the working folder is found in the fall back folder
		System.setProperty ("eg.schemadir", iFolder.getRoot ().getPath ()) ;
		String ok, ko ;
		try
		{
			ok = run ("-f", good.getPath ()) ;
			ko = run ("-f", bad.getPath ()) ;
		}
		finally
		{
			// Cleared in finally so the property does not reach other tests.
			System.clearProperty ("eg.schemadir") ;
		}
		// The parser is expected to report the full path of the schema it resolved.
		assertTrue (ok, ok.contains ("resolveEntity:using " + new File (iFolder.getRoot (), "t.xsd"))) ;
		assertTrue (ok, ok.contains ("====================================")) ;

		// an invalid file stops the parse: the closing line is not printed
		assertTrue (ko, ko.contains ("JDom generic")) ;
		assertFalse (ko, ko.contains ("====")) ;
	}
}
