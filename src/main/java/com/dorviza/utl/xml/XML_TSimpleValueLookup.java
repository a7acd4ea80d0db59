package com.dorviza.utl.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Static lookups over DOM trees; failures inside the value searches are swallowed and returned as
 * null.
 */
public abstract class XML_TSimpleValueLookup {

	/**
	 * Find value based on if tagcontents, value attributes or name/value tables
	 * should be considered
	 * 
	 * @param el
	 *            An element (tag) for which the tree should be traversed for
	 *            the value
	 * @param valName
	 *            name of value (might be name in name/value table)
	 * @return the value from the xml tag(s)
	 */
	public static String FindVal(Element el, String valName, boolean checkAttrs,
			boolean checkNameValue) {
		String ret = null;
		try {
			// Name/value tables take precedence; the tag and value-attribute lookup only runs when
			// they give no value.
			if (checkNameValue) {
				ret = FindValByNameTag(el, valName); // also checking for
														// name/value tables
			}
			if (ret == null && checkAttrs) {
				ret = FindValByTag(el, valName);
			}
		} catch (Throwable t) {
		}
		return ret;
	}

	private static String FindValByTag(Element el, String valName) {
		String ret = null;
		try {
			// Deep search: the first descendant with this tag name in document order, not only a
			// direct child.
			Element ev = GetChildEl(el, valName);
			if (ev != null) {
				ret = GetElText(ev); // might return null - meaning that the tag
										// has no text content - then check
										// for the value attribute
				if (ret == null) {
					Attr attr = ev.getAttributeNode("value");
					if (attr != null)
						ret = attr.getValue();
				}
			}
		} catch (Throwable t) {
		}
		return ret;
	}

	private static String FindValByNameTag(Element el, String valName) {
		String ret = null;
		try {
			// Considers every descendant name element, e.g. <name>w</name><value>3</value> yields
			// "3" for valName "w".
			NodeList nl = el.getElementsByTagName("name");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					Element ev = (Element) nl.item(i);
					String nameTagVal = GetElText(ev);
					if (valName.equals(nameTagVal))
					{
						// Scans following siblings, skipping non-elements, and stops at the first
						// element that is not value; with several matching names or consecutive
						// value elements, the last one read wins.
						for (Node n = ev.getNextSibling(); n != null; n = n
								.getNextSibling()) {
							if (n instanceof Element) {
								if (!"value".equals(n.getNodeName()))
									break;
								else {
									ret = GetElText((Element) n);
									// might return null - meaning that an empty
									// value tag - then check for attributes
									if (ret == null) {
										Attr attr = ((Element) n)
												.getAttributeNode("value");
										if (attr != null)
											ret = attr.getValue();
									}
								}
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			// if exception happens, simply return null that assumes there is no
			// value
		}
		return ret;
	}

	/**
	 * First child tag based on given name
	 * 
	 * @param el
	 *            An element (tag) for which the tree should be traversed for
	 *            the tag text
	 * @param tagName
	 *            the name of the value tag to look for in children
	 * @return the text of any found tag - as String - must be null safe...
	 */
	public static String GetTextOfChild(Element el, String tagName) {
		// Deep lookup; null when there is no such descendant or it has no text child.
		return XML_TSimpleValueLookup.GetElText(GetChildEl(el, tagName));
	}

	/**
	 * First child tag based on given name
	 * 
	 * @param el
	 *            An element (tag) in which all children should be considered
	 * @param tagName
	 *            the name of the value tag to look for in children
	 * @param deep
	 *            do not simply consider only direct children (i.e. tag's
	 *            residing directly under <code>el</code> but also nested node
	 *            tags.
	 * @return the child tag or null if name of value tag was not found
	 * @see {@link #GetChildEl(Node, String, String, String)}
	 */
	public static Element GetChildEl(Element el, String tagName, boolean deep) {
		Element ret = null;
		if (!deep) {
			ret = GetChildEl(el, tagName, null, null);
		} else {
			// Matches all descendants in document order, so the first hit may sit at any depth.
			NodeList nl = el.getElementsByTagName(tagName);
			if ((nl != null) && (nl.getLength() > 0)) {
				ret = (Element) nl.item(0); // first matching node...
			}
		}

		return ret;
	}

	/**
	 * First child tag based on given name
	 * 
	 * @param el
	 *            An element (tag) in which all children should be considered
	 * @param tagName
	 *            the name of the value tag to look for in children
	 * @return the child tag or null if name of value tag was not found
	 */
	private static Element GetChildEl(Element el, String tagName) {
		return GetChildEl(el, tagName, true);
	}

	/**
	 * Finds a specific child tag based on given name and attribute's value...
	 * 
	 * @param el
	 *            An element (tag) in which all children should be considered
	 * @param nodeName
	 *            the name of the children tag that has to match
	 * @param attrName
	 *            if provided the name of an attribute tag that has to match
	 *            attrValue
	 * @param attrValue
	 *            if provided str should be equal matched against attr
	 *            specified...
	 * @return the filtered tag
	 */
	public static Element GetChildEl(Node el, String nodeName, String attrName,
			String attrValue) {
		Element ret = null;

		// find matching nodes with parent el that match name/nattr/attrValue
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (nodeName.equals(n.getNodeName())) {
					// With attrName given, attrValue must be non-null; a missing attribute reads
					// as the empty string, so attrValue "" also matches elements lacking it.
					if ((attrName == null)
							|| (attrValue
									.equals(((Element) n).getAttribute(attrName)))) {
						ret = (Element) n;
						break; // found
					}
				}
			}
		}

		return ret;
	}

	/**
	 * return the text node of the element. Simple interface only for elements
	 * with plain text body.
	 * 
	 * @param el
	 *            An element (tag) for which the inner body text should be
	 *            retrieved
	 * @return null if no text in body else string element that represents text
	 *         node. Returns null if el =null
	 */
	private static String GetElText(Element el) {
		String ret = null;
		Text tn = GetElTextAsEl(el);
		if (tn != null) {
			ret = tn.getNodeValue();
		}
		return ret;
	}

	/**
	 * return the text node of the element. Simple interface only for elements
	 * with plain text body.
	 * 
	 * @param el
	 *            An element (tag) for which the inner body text should be
	 *            retrieved
	 * @return null if no text in body else string element that represents text
	 *         node. Returns null if el =null
	 */
	private static Text GetElTextAsEl(Element el) {
		Text ret = null;
		if (el != null) {
			Node tn = el.getFirstChild();
			// Only the first text or CDATA child counts, e.g. <a>x<!--c-->y</a> gives "x"; an
			// element without text children gives null.
			while (ret == null && tn != null) {
				if ((tn.getNodeType() == Node.TEXT_NODE)
						|| (tn.getNodeType() == Node.CDATA_SECTION_NODE)) {
					ret = (Text) tn;
				} else {
					tn = tn.getNextSibling();
				}
			}
		}
		return ret;
	}

}
