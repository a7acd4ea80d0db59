/*
 * Parses a WebCenter XML response stream into a DOM document and pulls the first error's code and
 * message out of it. The caller parses first, then passes the returned document to getError.
 * Parsing uses the calling thread's own DocumentBuilder, held in the shared ThreadLocal.
 */
package com.ralletor.bg.print.publish.utils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parser for WebCenter response.
 */
public class WCRResponseParser
{
	//#################################### Fields ########################################################################
	private final ThreadLocal<DocumentBuilder> iDocumentBuilder;

	//#################################### Constructors ##################################################################
	public WCRResponseParser(ThreadLocal<DocumentBuilder> aDocumentBuilder)
	{
		// The ThreadLocal itself is stored, not a builder, so each calling thread gets its own
		// DocumentBuilder.
		iDocumentBuilder = aDocumentBuilder;
	}

	//#################################### Public Methods ################################################################
	public Document parse(InputStream aIS) throws SAXException, IOException
	{
		InputSource source = new InputSource(aIS);
		DocumentBuilder builder = iDocumentBuilder.get();
		// Reset clears state left from this thread's previous parse, because the same builder is
		// reused across calls.
		builder.reset();
		Document doc = builder.parse(source);
		return doc;
	}

	/**
	 * Get error (if any)
	 * @param aResponseDocument WebCenter response
	 * @return error information
	 */
	public WCRError getError(Document aResponseDocument)
	{
		String errorMessage = null;
		String errorCode = null;
		WCRError result = null;
		// The search covers the whole document at any depth, so only the first "error" element in
		// document order is read.
		NodeList errorNodeList = aResponseDocument.getElementsByTagName("error");
		if (errorNodeList.getLength()>0)
		{
			Element errorElement = (Element)errorNodeList.item(0);
			NodeList messageNodeList = errorElement.getElementsByTagName("message");
			if (messageNodeList.getLength()>0)
			{
				String text = messageNodeList.item(0).getTextContent();
				if (text != null)
				{
					errorMessage = text;
				}
			}
			NodeList errorCodeNodeList = errorElement.getElementsByTagName("code");
			if (errorCodeNodeList.getLength()>0)
			{
				String text = errorCodeNodeList.item(0).getTextContent();
				if (text != null)
				{
					errorCode = text;
				}
			}
		}
		// Either field alone is enough: an error element with only a code child gives a WCRError
		// with a null message. With neither, null means no error was found.
		if (errorMessage != null || errorCode != null)
		{
			result = new WCRError(errorCode, errorMessage);
		}
		return result;
	}
}
