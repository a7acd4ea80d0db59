/*
 * Turns the text of one WebCenter answer into a one-element response array. One DOM builder is
 * configured once and reused by every call, so parse is synchronized and resets it before each
 * use.
 */
package com.ralletor.bg.core.server.wccreate.wcrinterface;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the XML text a WebCenter JSP answered (WebCenterSDKCaller) into responses. One answer is
 * one XML document and gives one response; text that is no XML throws.
 */
public class WebCenterResponseParser
{
	private final DocumentBuilder iBuilder;

	public WebCenterResponseParser()
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// External entities and external DTDs are not loaded, so parsing reads only the answer
			// text itself.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			iBuilder = factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			// A parser configuration failure surfaces from the constructor as an unchecked
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public synchronized WebCenterResponse[] parse(String aResponse) throws SAXException, IOException
	{
		// Null or whitespace-only text, such as "  ", throws before the parser is reached.
		if (aResponse == null || aResponse.trim().isEmpty())
			throw new SAXException("Empty answer from WebCenter");
		iBuilder.reset();
		// Surrounding whitespace is trimmed, so text before the XML declaration does not make
		// parsing fail.
		Document doc = iBuilder.parse(new InputSource(new StringReader(aResponse.trim())));
		return new WebCenterResponse[] { new WebCenterResponse(doc.getDocumentElement()) };
	}
}
