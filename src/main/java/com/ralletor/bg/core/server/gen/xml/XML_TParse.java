/*
 * Reads the options, sets proxy system properties when asked, and then parses and validates one
 * XML file with JDOM's SAXBuilder against XML Schema, discarding the result. Schemas and other
 * external entities are looked up through TEntityResolver: first as a local file named by the
 * system id, then as a file of the same name in a fall-back directory taken from the eg.schemadir
 * property. Two more routes, a DocumentBuilderFactory parse and a Xerces DOMParser wrapped in
 * TXerces that reports through TErrorHandler, are also defined, but main calls only JDomWay.
 */
package com.ralletor.bg.core.server.gen.xml;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.parsers.DOMParser;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**-------------------------------------------------------
* Test generic parsing for xml
*
*--------------------------------------------------------*/

public class XML_TParse {


public static void main(String[] p_args)
{

String		fname	      	= null,
			proxyHost	 	 = null,
			proxyPortStr   = null,
			proxyUser	 	 = null,
			proxyPwd	 	 = null;
boolean  fullCheck = false;

	// The index is advanced in the body, not in the loop header, so an option that takes a value
	// can step past it. For example, with "-f a.xml -F", reading -f leaves i at 1, fname becomes
	// a.xml and i moves to 2, and -F then sets fullCheck.
	for (int i=0; i < p_args.length; ) {
	String arg = p_args[i++];

		// Options
		if (arg.compareTo("-f") == 0) {
			// A value option given as the last argument has nothing left to read; PrintUsage ends
			// the process, so the read below is not reached.
			if (i >= p_args.length)
				PrintUsage();
			fname = p_args[i++];
		} else if (arg.compareTo("-F") == 0) {
			fullCheck = true;
		} else if (arg.compareTo("-help") == 0) {
			PrintUsage();
		} else if(arg.compareTo("-proxyHost")==0) {
			if (i >= p_args.length)
				PrintUsage();
			proxyHost   = p_args[i++];
		} else if(arg.compareTo("-proxyPort")==0) {
			if (i >= p_args.length)
				PrintUsage();
			proxyPortStr =p_args[i++];
		} else if(arg.compareTo("-proxyUser")==0) {
			if (i >= p_args.length)
				PrintUsage();
			proxyUser =p_args[i++];
		} else if(arg.compareTo("-proxyPassword")==0) {
			if (i >= p_args.length)
				PrintUsage();
			proxyPwd = p_args[i++];
		}
	}
	// -f is the only required option. Unknown arguments are ignored, and a repeated option keeps
	// its last value.
	if (fname == null)
		PrintUsage();

	// proxy info
	if(proxyHost != null) {
	// The properties object is the JVM-wide one, so these entries are seen by all later code in
	// the process. Port, user and password are stored only when -proxyHost is also given.
	Properties prop = System.getProperties();

		prop.put("proxySet", "true");
		prop.put("proxyHost",proxyHost);
		if(proxyPortStr != null)
			prop.put("proxyPort",proxyPortStr);
		if(proxyUser != null)
			prop.put("proxyUser",proxyUser);
		if(proxyPwd != null)
			prop.put("proxyPassword",proxyPwd);
	}
	// Any failure to open, parse or validate the file is printed as a stack trace, and main then
	// returns normally.
	try{
		System.out.println("JDom generic");
		JDomWay(fname, fullCheck);
		System.out.println();

		System.out.println("====================================");
		System.out.println();

	} catch(Exception e){
		e.printStackTrace();
	}
}
/**-------------------------------------------------------
* Prints usage and exits
*-------------------------------------------------------*/
private static void PrintUsage() {
	System.out.println("usage: options ");
	System.out.println("options:");
	System.out.println("  -f < file>  XML file to parse");
	System.out.println("  -F  Turn on full validation [default=off]");
	System.out.println("  -proxyHost     <host> ");
	System.out.println("  -proxyPort     <port> ");
	System.out.println("  -proxyUser     <user> ");
	System.out.println("  -proxyPassword <pw> ");
	System.out.println("  -help    This help screen.");
	System.out.println("system properties:");
	System.out.println("  -Deg.schemadir=%BG_PROG_FASTSERVER_V020%\\dat\\xsd");

	// Both -help and a missing or incomplete option end with exit status 1.
	System.exit(1);
}
// -------------------------- JDom way of validating a file --------------------
/*=======================================================
						JDOM way
=======================================================*/
private static void JDomWay(String fname, boolean fullCheck) throws Exception {
FileInputStream ins = new FileInputStream(new File(fname));
InputSource src = new InputSource(ins);
SAXBuilder b = new SAXBuilder();

	// Validation on its own checks against a DTD. The two Xerces feature names turn on XML Schema
	// validation and, only with -F, the more thorough full schema checking.
	b.setValidation(true);
	b.setFeature("http://apache.org/xml/features/validation/schema", true);
	b.setFeature("http://apache.org/xml/features/validation/schema-full-checking", fullCheck);
	b.setEntityResolver(new TEntityResolver());

	System.out.println("Parser:" + b);

	// The built document is not kept; the call is made for its validation. With validation on, a
	// validation error ends the build with an exception.
	b.build(src);

	ins.close();
}
/*=======================================================
  				Simple Entity Resolver.
=======================================================*/
static class TEntityResolver implements EntityResolver
{
private File  iFallBackDir;

	/*-------------------------------------------------------
	* Sets up the fall back directory for schema files
	*-------------------------------------------------------*/
	public TEntityResolver() {
		// The fall-back directory is read once, when the resolver is built, so a later change to
		// eg.schemadir does not affect this resolver.
		iFallBackDir  = new File(System.getProperty("eg.schemadir","C:\\temp"));
	}
	/*-------------------------------------------------------
	* Resolves the system id to a local file, or to a file with the
	* same name in the fall back directory
	*-------------------------------------------------------*/
	public InputSource resolveEntity (String publicId, String systemId)
	{
	// Returning null leaves the parser to open the system id by itself, which is what happens when
	// neither file is found.
	InputSource src = null;

		System.out.println("resolveEntity:" + publicId);
		System.out.println("resolveEntity:" + systemId);

		try{
		// A File can be built only from an absolute file: URI. An http system id, or a null one,
		// throws here and goes to the catch block, so the fall-back directory is not tried for it.
		File schemaFile=null;

			// Try systemId
			schemaFile = new File(new URI(systemId));

			if(schemaFile.exists()){
				src = new InputSource(new FileInputStream(schemaFile));
			} else{
				// fall back
				schemaFile = new File(iFallBackDir,schemaFile.getName());

				if(schemaFile.exists()){
					System.out.println("resolveEntity:using " + schemaFile.toString());
					src = new InputSource(new FileInputStream(schemaFile));
				}
			}
		}catch(Exception e){
			// only print the exception
			e.printStackTrace();
		}

		// finish
		System.out.println("resolveEntity returning:" + src);
		return src;
	}
}
/*=======================================================
  				Simple Error Handler.
=======================================================*/
static class TErrorHandler implements ErrorHandler
{
	public void warning(SAXParseException ex) throws SAXException
	{
		printError("Warning", ex);
	}
	public void error(SAXParseException ex) throws SAXException
	{
		printError("Error", ex);
	}
	/**
	 * Warnings and errors are only printed and parsing continues. A fatal error is printed and
	 * then rethrown, which stops the parse.
	 */
	public void fatalError(SAXParseException ex) throws SAXException
	{
		printError("Fatal Error", ex);
		throw ex;
	}

    private void printError(String type, SAXParseException ex) {

        System.err.print("[");
        System.err.print(type);
        System.err.print("] ");

        String systemId = ex.getSystemId();

        if (systemId != null) {
            // The system id is cut down to its last path segment, giving lines such as "[Error]
            // a.xml:12:5: message" on standard error.
            int index = systemId.lastIndexOf('/');
            if (index != -1)
                systemId = systemId.substring(index + 1);
            System.err.print(systemId);
        }


        System.err.print(':');
        System.err.print(ex.getLineNumber());
        System.err.print(':');
        System.err.print(ex.getColumnNumber());
        System.err.print(": ");
        System.err.print(ex.getMessage());

        System.err.println();
        System.err.flush();

    } // printError(String,SAXParseException)
}
// -------------------------- Generic way of validating a file --------------------
/*=======================================================
* Generic way of parsing validating files,
* using DocumentBuilderFactory.
*
=======================================================*/
private static void Generic1(String fname, boolean fullCheck) throws Exception {
DocumentBuilder builder;
DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	// Setting validation without a schema language gives DTD validation, and namespace awareness
	// makes prefixed names resolve to their namespaces.
	factory.setValidating(true);
	factory.setNamespaceAware(true);

DefaultHandler h = new DefaultHandler();

	builder = factory.newDocumentBuilder();
	// DefaultHandler returns null from resolveEntity, so the parser resolves every entity by
	// itself.
	builder.setEntityResolver( h );

	System.out.println("Parser:" + builder);
	System.out.println("validating    :" + builder.isValidating());
	System.out.println("namespaceAware:" + builder.isNamespaceAware());

    FileInputStream ins = new FileInputStream(new File(fname));

    builder.parse(ins);

    ins.close();
}
// -------------------------- Xerces way of validating a file --------------------
/*=======================================================
* Specific Xerces way of parsing validating files.
*
=======================================================*/
private static void XercesSpecific(String fname, boolean fullCheck) throws Exception {
DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
factory.setValidating(true);
factory.setNamespaceAware(true);

	TXerces x= new TXerces();

	// The features are set directly on the wrapped DOMParser, so they apply to the parse call
	// below.
	x.setFeature("http://apache.org/xml/features/validation/schema",true);
	x.setFeature("http://apache.org/xml/features/validation/schema-full-checking", fullCheck);

	System.out.println("Parser:" + x);

	x.parse(new File(fname).toURI().toString());
}
/*-------------------------------------------------------
* Helper class Xerces wrapper.
*--------------------------------------------------------*/
	private static class TXerces
	{
	// data members
	protected DOMParser 	parser;

		public TXerces() {
			// Each wrapper owns one parser, with the error handler and resolver installed before
			// any feature is set or any file is parsed.
			parser = new DOMParser();
			parser.setErrorHandler(new TErrorHandler());
			parser.setEntityResolver(new TEntityResolver());
		}
		public Document parse(String systemId) throws Exception {
			// The DOM tree is read from the parser after parse returns, so it belongs to the most
			// recent call.
			parser.parse(systemId);
			return parser.getDocument();
		}
		public void setFeature(String name, boolean value)
			throws SAXNotRecognizedException, SAXNotSupportedException {

			parser.setFeature(name, value);
		}
	}
}
