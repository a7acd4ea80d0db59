package com.dorviza.dfs.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers: builders, an indenting transformer, and the direct child element of a given tag.
 */
public class UTL_TXML {

	private UTL_TXML() {
	}

	public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/**
	 * Writes the XML declaration and indents nested elements by two spaces.
	 */
	public static Transformer newPrettyPrintTransformer() throws TransformerConfigurationException {
		Transformer aTransformer = TransformerFactory.newInstance().newTransformer();
		aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
		aTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		return aTransformer;
	}

	/**
	 * The first direct child element of theRoot named theTagName, or null.
	 */
	public static Element getChildElement(Node theRoot, String theTagName) {
		for (Node aChild = theRoot.getFirstChild(); aChild != null; aChild = aChild.getNextSibling()) {
			if (aChild.getNodeType() == Node.ELEMENT_NODE && theTagName.equals(aChild.getNodeName())) {
				return (Element) aChild;
			}
		}
		return null;
	}

	/**
	 * Sets the text of the child element named theTagName, appending the element to theRoot when it
	 * has none. The text is String.valueOf(theTextContent), so an absent value is written as "null".
	 */
	public static void addOrAdaptChildElement(Node theRoot, String theTagName, String theTextContent) {
		Element anElement = getChildElement(theRoot, theTagName);
		if (anElement == null) {
			anElement = theRoot.getOwnerDocument().createElement(theTagName);
			theRoot.appendChild(anElement);
		}
		anElement.setTextContent(String.valueOf(theTextContent));
	}
}
