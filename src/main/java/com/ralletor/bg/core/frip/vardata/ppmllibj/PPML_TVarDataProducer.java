package com.ralletor.bg.core.frip.vardata.ppmllibj;

import java.util.Hashtable;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parses a PPML file with SAX and passes its content to a consumer through PPML_TSaxHandler.
 */
public class PPML_TVarDataProducer implements IVarDataProducer
{
	// Feature id's - used when initializing the XML parser
	protected static final String NAMESPACES_FEATURE_ID = "http://xml.org/sax/features/namespaces";
	protected static final String NAMESPACE_PREFIXES_FEATURE_ID = "http://xml.org/sax/features/namespace-prefixes";
	protected static final String VALIDATION_FEATURE_ID = "http://xml.org/sax/features/validation";
	protected static final String SCHEMA_VALIDATION_FEATURE_ID = "http://apache.org/xml/features/validation/schema";
	protected static final String SCHEMA_FULL_CHECKING_FEATURE_ID = "http://apache.org/xml/features/validation/schema-full-checking";

	// Default parser name
	protected static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

	protected String iInputFileName;
	/**
	 * These defaults stay in place until a Process call completes without throwing.
	 */
	protected double iInputVersion = -1;
	protected String iInputCreator = "";
 
	protected boolean iRelaxedCreatorCheck;

	@Override
	public void Options(Hashtable aProperties)
		throws Exception
	{
		iInputFileName = (String)aProperties.get("JD_InputFile");
		if (iInputFileName == null)
		{
			throw new PPML_Exception("Missing JD_INPUTFILE parameter.");
		}
		iInputFileName = iInputFileName.replace('\\', '/');

		// A missing RelaxedCreatorCheck entry means a strict check.
		Boolean relaxedCreatorCheckBool = (Boolean)aProperties.get("RelaxedCreatorCheck");
		if (relaxedCreatorCheckBool == null)
			iRelaxedCreatorCheck = false;
		else
			iRelaxedCreatorCheck = relaxedCreatorCheckBool.booleanValue();
	}

	@Override
	public void Process(IVarDataConsumer aConsumer)
		throws Exception
	{
		// Create an XML parser and initialize features
		XMLReader parser;
		try
		{
			// This tries Xerces by class name first. Any failure here falls back, and the fallback
			// may itself throw.
			parser = XMLReaderFactory.createXMLReader(DEFAULT_PARSER_NAME);
		}
		catch (Exception err)
		{
			// Fall back to the platform's default SAX parser
			 parser = XMLReaderFactory.createXMLReader();
		}

		// Feature failures only print a warning, so parsing continues with whatever settings the
		// parser accepts.
		setFeature(parser, NAMESPACES_FEATURE_ID, false);
		setFeature(parser, NAMESPACE_PREFIXES_FEATURE_ID, false);
		setFeature(parser, VALIDATION_FEATURE_ID, false);
		setFeature(parser, SCHEMA_VALIDATION_FEATURE_ID, false);
		setFeature(parser, SCHEMA_FULL_CHECKING_FEATURE_ID, false);
		// Do not resolve external entities
		setFeature(parser, "http://xml.org/sax/features/external-general-entities", false);
		setFeature(parser, "http://xml.org/sax/features/external-parameter-entities", false);

		// Create a SAX event handler to receive events from the ppml parser
		// This handler will call the consumer for us to supply to this instance of the producer
		PPML_TSaxHandler handler = new PPML_TSaxHandler(aConsumer);

		// Set flag to indicate to handler that the creator check should be relaxed
		handler.setRelaxedCreatorCheck(iRelaxedCreatorCheck);

		parser.setContentHandler(handler);
		parser.setErrorHandler(handler);

		// Parse the input file
		parser.parse(iInputFileName);

		// These are read only after a successful parse. If the parse throws, the previous values
		// are kept.
		iInputVersion = handler.getVersion();
		iInputCreator = handler.getCreator();
	}

	public double getInputVersion()
	{
		return iInputVersion;
	}

	public String getInputCreator()
	{
		return iInputCreator;
	}

	/**
	 * Returns false instead of throwing when the parser rejects the feature. Process ignores the
	 * result.
	 */
	protected boolean setFeature(XMLReader aParser, String aFeatureId, boolean aValue)
	{
		try
		{
			aParser.setFeature(aFeatureId, aValue);
		}
		catch (SAXNotRecognizedException error)
		{
			System.err.println("PPML warning: XML parser does not recognize feature (" + aFeatureId + ")");
			return false;
		}
		catch (SAXNotSupportedException error)
		{
			System.err.println("PPML warning: XML parser does not support feature (" + aFeatureId + ")");
			return false;
		}
		return true;
	}
}
