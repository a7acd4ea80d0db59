package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the text nodes of small XML files of the job plug-in (category lists and the like).
 */
final class J_TXMLHandler
{
	private Document Parse(BG_TURL aURL) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder().parse(new File(aURL.LocalName()));
	}

	/** The trimmed, non-empty texts of the elements right under the root, in document order. */
	Vector CollectFirstLevelTextNodes(BG_TURL aURL) throws Exception
	{
		Vector result = new Vector(20);
		for (Node n = Parse(aURL).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				String t = n.getTextContent().trim();
				if (t.length() > 0)
				{
					result.addElement(t);
				}
			}
		}
		return result;
	}

	/** Every non-empty text node of the file, as "path=text" (path of element names from the root). */
	Vector ListXMLTextNodes(BG_TURL aURL) throws Exception
	{
		Vector result = new Vector(20);
		Collect(Parse(aURL).getDocumentElement(), "", result);
		return result;
	}

	private static void Collect(Node aNode, String aPath, Vector aResult)
	{
		String path = aPath + "/" + aNode.getNodeName();
		for (Node n = aNode.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Collect(n, path, aResult);
			}
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				String t = n.getNodeValue().trim();
				if (t.length() > 0)
				{
					aResult.addElement(path + "=" + t);
				}
			}
		}
	}
}
