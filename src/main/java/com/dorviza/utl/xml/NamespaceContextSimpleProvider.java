package com.dorviza.utl.xml;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Simple implementation of Java SE 1.5
 * {@link javax.xml.namespace.NamespaceContext} interface handling one
 * namespace per prefix
 */
public class NamespaceContextSimpleProvider implements NamespaceContext {
	/**
	 * Maps prefix to namespace URI, one URI per prefix; Hashtable accepts neither null prefixes
	 * nor null URIs.
	 */
	private Hashtable iMap = new Hashtable(4);

	/**
	 * Sets a namespace and the prefix it belongs to
	 * 
	 * @param prefix
	 *            a namespace prefix or a named reference in XML
	 * @param namespace
	 *            namespace (uri) belonging to the prefix
	 * @return the number of newly inserted NS/Prefix pairs
	 */
	public int setNamespace(String prefix, String namespace) {
		// Returns 1 only when the prefix was new; replacing an existing mapping counts 0, even
		// with a different URI.
		return (iMap.put(prefix, namespace) == null) ? 1 : 0;
	}

	// *** implement NamespaceContext ***

	public String getNamespaceURI(String prefix) {
		String ret = (String) iMap.get(prefix);

		// should never ever happen - however - this will avoid an
		// exception in
		// javax.xml.xpath.XPathExpression#evaluate
		if (ret == null) {
			// Unmapped prefixes fall back to the fixed xml and xmlns bindings, and anything else
			// yields the empty string.
			if (prefix.equals(XMLConstants.XML_NS_PREFIX)) {
				ret = XMLConstants.XML_NS_URI;
			} else if (prefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
				ret = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
			} else {
				ret = XMLConstants.NULL_NS_URI;
			}
		}
		// the above deviates a bit from the specification - i do return an
		// empty
		// namespace instead null - but that is compatible because
		// http://www.w3.org/TR/xpath/#function-namespace-uri demands
		// exactly that - irrelevant of what the API specs say...

		return ret;
	}

	public String getPrefix(String namespace) {
		String ret = null;
		// Stops at the first match; when several prefixes share a URI, which one is returned
		// depends on Hashtable iteration order.
		for (Iterator it = iMap.keySet().iterator(); ret == null
				&& it.hasNext();) {
			String prefix = (String) it.next();
			if (((String) iMap.get(prefix)).equals(namespace)) {
				ret = prefix;
			}
		}
		// The fixed xml and xmlns URIs are answered only when no explicit mapping claims them;
		// other unknown URIs return null.
		if (ret == null) {
			if (namespace.equals(XMLConstants.XML_NS_URI)) {
				ret = XMLConstants.XML_NS_PREFIX;
			} else if (namespace.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
				ret = XMLConstants.XMLNS_ATTRIBUTE;
			}
		}
		return ret;
	}

	public Iterator getPrefixes(String namespace) {
		// Unlike getPrefix, the fixed xml/xmlns bindings are not added here; an unmatched URI
		// gives an empty iterator.
		List ret = new ArrayList();
		for (Iterator it = iMap.keySet().iterator(); it.hasNext();) {
			String prefix = (String) it.next();
			if (((String) iMap.get(prefix)).equals(namespace)) {
				ret.add(prefix);
			}
		}
		return ret.iterator();
	}

	/**
	 * Will parse the element to set up the namespace mapping - that doesn't
	 * require general NodeList parsing - i.e. recursive sub parsing will not
	 * happen.<br>
	 * This is equivalent to <code>
	 * ExtractNamespaceInfo (includeNode, prefixSubstitutionName, false)</code>.
	 * 
	 * @param includeNode
	 *            the element to parse for recording xmlns namespace
	 *            definitions.
	 * @param prefixSubstitutionName
	 *            the prefix to use in case of a default/fallback namespace
	 *            (defined with xmlns="..." or xmlns:="")
	 * @return the number of newly inserted NS/Prefix pairs
	 * @see setNamespace(String prefix, String namespace) and
	 *      {@link #ExtractNamespaceInfo(Element includeNode, String prefix)}
	 */
	public int ExtractNamespaceInfo(Element includeNode,
			String prefixSubstitutionName) {
		return ExtractNamespaceInfo(includeNode, prefixSubstitutionName, false);
	}

	/**
	 * Will parse the element to set up the namespace mapping...
	 * 
	 * @param includeNode
	 *            the element to parse for recording xmlns namespace
	 *            definitions.
	 * @param prefixSubstitutionName
	 *            the prefix to use in case of a default/fallback namespace
	 *            (defined with xmlns="..." or xmlns:="")
	 * @param subParsing
	 *            also parse all nested child elements
	 * @return the number of newly inserted NS/Prefix pairs
	 * @see setNamespace(String prefix, String namespace)
	 */
	public int ExtractNamespaceInfo(Element includeNode,
			String prefixSubstitutionName, boolean subParsing) {
		int ret = 0;
		if (prefixSubstitutionName != null) {
			// Resolves the default namespace in scope at this element, including one inherited
			// from ancestors, and stores it under the substitution prefix before the element's own
			// declarations are read.
			String fb = includeNode.lookupNamespaceURI(null);
			if (fb != null) {
				ret += setNamespace(prefixSubstitutionName, fb);
			}
		}

		if (!subParsing)
			ret += DoExtractNamespaceInfo(includeNode);
		else {
			// Mutable holder so every recursion level adds to one running total of new mappings.
			BG_TUInt16 counter = new BG_TUInt16(0);
			TraverseNamespaceInfo(includeNode, counter);
			ret += counter.intValue();
		}

		return ret;
	}

	/**
	 * Will parse the element to set up the namespace mapping - by recursively
	 * parsing all {@link Element} children of the given elem...
	 * 
	 * @param includeNode
	 *            the element to parse for recording xmlns namespace
	 *            definitions.
	 * @param counter
	 *            will be used to increment namespaces found during this
	 *            traverse
	 */
	private void TraverseNamespaceInfo(Element includeNode,
			BG_TUInt16 counter) {
		int nsaddNS = DoExtractNamespaceInfo(includeNode);
		if (nsaddNS > 0) {
			counter.setValue(counter.intValue() + nsaddNS);
		}
		try {
			NodeList nl = includeNode.getChildNodes();
			// Only element children are descended into; an exception while walking ends this
			// subtree silently and keeps the counts gathered so far.
			for (int i = 0; i < nl.getLength(); i++) {
				Node ni = nl.item(i);
				if (ni instanceof Element) {
					TraverseNamespaceInfo((Element) ni, counter);
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Will parse the element to set up the namespace mapping...
	 * 
	 * @param includeNode
	 *            the element to parse for recording xmlns namespace
	 *            definitions.
	 * @return the number of newly inserted NS/Prefix pairs
	 */
	private int DoExtractNamespaceInfo(Element includeNode) {
		int ret = 0;
		try {
			NamedNodeMap nAttr = includeNode.getAttributes();
			for (int i = 0; i < nAttr.getLength(); i++) {
				if (nAttr.item(i) instanceof Attr) {
					Attr an = (Attr) nAttr.item(i);
					// The text after the six-character "xmlns:" is the prefix, e.g. "xmlns:x"
					// stores prefix "x".
					if (an.getName().startsWith("xmlns:")) {
						ret += setNamespace(an.getName().substring(6),
								an.getValue()); // note:
												// substring(6)!!!
					} else if (XMLConstants.XMLNS_ATTRIBUTE
							.equals(an.getName()))
						ret += setNamespace(XMLConstants.DEFAULT_NS_PREFIX,
								an.getValue());
				}
			}
		} catch (Throwable t) {
		}
		return ret;
	}

}
