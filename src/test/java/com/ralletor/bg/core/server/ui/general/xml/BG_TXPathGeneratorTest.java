/*
 * Parses a small mixed-content document and asks BG_TXPathGenerator for the XPath of its last text
 * node. It then evaluates that XPath with the JDK's XPath engine to see that it picks out exactly
 * that node.
 */
package com.ralletor.bg.core.server.ui.general.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BG_TXPathGeneratorTest
{
	/** The XPath made for the second text of mixed content selects that text only. */
	@Test
	public void textNodeGetsItsPosition() throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader("<a>first<b/>second</a>")));
		// In <a>first<b/>second</a> the children of a are text, element, text, so the last child
		// is the second text; a bare text() step would match both.
		Node second = doc.getDocumentElement().getLastChild();

		String xpath = BG_TXPathGenerator.getXPath(second, false, new ArrayList<Node>(), doc, false);

		NodeList found = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
		assertEquals(xpath, 1, found.getLength());
		assertEquals(xpath, "second", found.item(0).getNodeValue());
	}
}
