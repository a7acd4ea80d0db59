package com.ralletor.bg.core.server.ui.general.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses the text of a BG_TXMLPane as namespace aware XML, without loading external entities
 * or DTDs.
 */
public class BG_TDefaultTextToXMLDocumentHandler extends BG_TAbstractTextToXMLDocumentHandler {

	@Override
	public Document parseXML(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
				// a parser without these features parses all the same
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// parse errors are not printed; a fatal one ends the parse
			builder.setErrorHandler(new ErrorHandler() {
				@Override
				public void warning(SAXParseException exception) {
				}

				@Override
				public void error(SAXParseException exception) {
				}

				@Override
				public void fatalError(SAXParseException exception) throws SAXException {
					throw exception;
				}
			});
			return builder.parse(new InputSource(new StringReader(text)));
		} catch (Exception e) {
			// Malformed or incomplete text, e.g. while typing, yields no document.
			return null;
		}
	}
}
