/*
 * Static helpers read simple string values out of a DOM tree. A value is found either in an
 * element named after it, or in a <name> element whose following <value> sibling holds it. A value
 * is the first text or CDATA child, or the "value" attribute when that child is absent. Lookups
 * swallow exceptions and return null.
 */
package com.dorviza.utl.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public abstract class XML_TSimpleValueLookup {
	public XML_TSimpleValueLookup() {
	}

	/**
	 * The name-tag form is tried first, and the tag form only when that gives null. With both
	 * flags false the result is null.
	 */
	public static String FindVal(Element ctx,String valName,boolean orLookupByValTag,boolean orLookupByNameTag) {
		String rc = null;
		try {
			do {
				if (orLookupByNameTag &&
					(rc = FindValByNameTag(ctx,valName)) != null) {
					break;
				}
				if (orLookupByValTag &&
					(rc = FindValByTag(ctx,valName)) != null) {
					break;
				}
			} while(false);
		} catch (Throwable t) {
		}
		return rc;
	}
	
	private static String FindValByTag(Element ctx,String valName) {
		String rc = null;
		try {
			// Passing true here searches all descendants, not only direct children.
			Element vel = GetChildEl(ctx,valName,true);
			if (vel != null) {
				// The value attribute is consulted only when the element has no text or CDATA
				// child.
				if ((rc = GetElText(vel)) == null) {
					/* lookup attribute value */
					Attr attr;
					if ((attr = vel.getAttributeNode("value")) != null) {
						rc = attr.getValue();
					}
				}
			}
		} catch (Throwable t) {
		}
		return rc;
	}

	/* <value><name>cc<name>val</value> */
	private static String FindValByNameTag(Element ctx,String valName) {
		String rc = null;
		try {
			// getElementsByTagName walks all descendants in document order, and neither loop stops
			// on a hit. Later matches therefore overwrite earlier ones: for
			// <name>cc</name><value>1</value><value>2</value> the result is "2".
			NodeList nl = ctx.getElementsByTagName("name");
			if (nl != null &&
					nl.getLength() > 0) {
				for(int i=0;i<nl.getLength();i++) {
					Element el = (Element)nl.item(i);
					if (valName.equals(GetElText(el))) {
						for(Node sb = el.getNextSibling();sb != null;sb = sb.getNextSibling()) {
							if (sb instanceof Element) {
								if ("value".equals(sb.getNodeName())) {
									rc = GetElText((Element)sb);
									if (rc == null) {
										/* lookup attribute value */
										Attr attr;
										if ((attr = ((Element)sb).getAttributeNode("value")) != null) {
											rc = attr.getValue();
										}
									}
								} else {
									// The first sibling element that is not <value> ends the run
									// of values for this name.
									break;
								}
							}
						}
					}
				}
 			}
		} catch (Throwable t) {
		}
		return rc;
	}

	/* ^name */
	private static String GetTextOfChild(Element parent,String childTag) {
		return GetElText(GetChildEl(parent,childTag,true));
	}
	
	
	/**
	 * return any sub-element with the given tag-name
	 */
	public static Element GetChildEl(Element parent,String elTag,boolean needToBeShallow) {
		Element rc = null;
		if (needToBeShallow == false) {
			rc = GetChildEl(parent,elTag,null,null);
		} else {
			/* just get any element even if its buried in the hierarchy */
			NodeList nl = parent.getElementsByTagName(elTag);
			if (nl != null &&
				nl.getLength() > 0) {
				rc = (Element)nl.item(0);
			}
		}
		return rc;
	}
	
	private static Element GetChildEl(Element parent,String name) {
		return GetChildEl(parent,name,true);
	}

	/**
	 * Returns the first direct child element with the given name. When an attribute name is given,
	 * expectedAttributeValue must be non-null, and an empty expected value matches a missing
	 * attribute, because getAttribute returns "" for an absent attribute.
	 */
	public static Element GetChildEl(Node pel,String elName,String maybeAttributeName,String expectedAttributeValue ) {
		Element rc = null;
		for(Node sb = pel.getFirstChild();sb != null;sb = sb.getNextSibling()) {
			if (sb.getNodeType() == Node.ELEMENT_NODE) {
				if (elName.equals(sb.getNodeName()) &&
						/* if a attribute is given it has to have the expected value */
						(maybeAttributeName == null ||
								expectedAttributeValue.equals(((Element)sb).getAttribute(maybeAttributeName)))) {
					rc = (Element)sb;
					break;
				}
			}
		}
		return rc;
	}


	
	private static String GetElText(Element el) {
		String rc = null;
		Text tn = GetElTextAsEl(el);
		if (tn != null) {
			rc = tn.getNodeValue();
		}
		return rc;
	}
	
	/**
	 * Only the first text or CDATA child is returned, so text split by a comment or a child
	 * element yields just its first piece.
	 */
	private static Text GetElTextAsEl(Element el) {
		Text tn = null;
		if (el != null) {
			Node sb = el.getFirstChild();
			while(tn == null && sb != null) {
				if (sb.getNodeType() == Node.TEXT_NODE ||
					sb.getNodeType() == Node.CDATA_SECTION_NODE) {
					tn = (Text)sb;
				} else  {
					sb = sb.getNextSibling();
				}
			}
		}
		return tn;
	}
}
