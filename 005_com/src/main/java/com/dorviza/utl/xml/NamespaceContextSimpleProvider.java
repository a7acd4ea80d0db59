/*
 * Keeps a prefix-to-URI table that answers the standard NamespaceContext lookups, and falls back
 * to the fixed xml and xmlns bindings when the table has no entry. The table is filled directly
 * through setNamespace, or from the xmlns attributes of a DOM element and, when asked, of all its
 * descendant elements. Each later entry for a prefix replaces the earlier one. In a recursive scan
 * a parent is read before its children, so a nested declaration overrides its ancestor's.
 */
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

public class NamespaceContextSimpleProvider
implements NamespaceContext {
	/**
	 * Hashtable accepts neither null keys nor null values, so a null prefix or URI passed to
	 * setNamespace throws NullPointerException.
	 */
	private Hashtable iMap;
	public NamespaceContextSimpleProvider() {
		super();
		iMap = new Hashtable(4);
	}
	/**
	 * associates an URI with a prefix. Note: if the prefix already exists then its old-uri will be replaced
	 * @return 1 if the given prefix did not exist.
	 */
	public int setNamespace(String prefix,String uri) {
		// put returns the previous URI, so a new prefix yields 1 and a replacement yields 0;
		// summing these results counts only the prefixes that were new.
		return iMap.put(prefix,uri) == null?1:0;
	}
	/* (non-Javadoc)
	 * @see javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String)
	 */
	public String getNamespaceURI(String prefix) {
		String uri = (String)iMap.get(prefix);
		// Table entries take precedence over the built-in bindings, and an unknown prefix gets the
		// empty-string URI rather than null.
		if (uri == null) {
			if (prefix.equals(XMLConstants.XML_NS_PREFIX)) {
				uri = XMLConstants.XML_NS_URI;
			} else if (prefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
				uri = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
			} else {
				uri = XMLConstants.NULL_NS_URI;
			}
		}
		return uri;
	}

	/* (non-Javadoc)
	 * @see javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
	 */
	public String getPrefix(String uri) {
		Iterator i;
		String prefix = null,key;
		// The loop stops at the first match, and Hashtable key order is unspecified, so when
		// several prefixes share a URI the one returned is not fixed.
		for(i=iMap.keySet().iterator();prefix == null && i.hasNext();) {
			key = (String)i.next();
			if (iMap.get(key).equals(uri)) {
				prefix = 	key;
			}
		}
		// The xml fallbacks apply only when no table entry matched; any other unmatched URI
		// returns null.
		if (prefix == null) {
			if (uri.equals(XMLConstants.XML_NS_URI)) {
				return XMLConstants.XML_NS_PREFIX;
			} else if (uri.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
				return XMLConstants.XMLNS_ATTRIBUTE;
			}
		}
		return prefix;
	}

	/* (non-Javadoc)
	 * @see javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
	 */
	public Iterator getPrefixes(String uri) {
		// Unlike getPrefix, this has no fallback for the xml URIs, and it returns an empty
		// iterator when nothing matches.
		List prfs = new ArrayList();
		String prf;
		for(Iterator i=iMap.keySet().iterator();i.hasNext();) {
			prf = (String)i.next();
			if (iMap.get(prf).equals(uri)) {
				prfs.add(prf);
			}
		}
		return prfs.iterator();
	}
	

	
	/**
	 * extends the map with attribute-based mappings taken from this element.
	 * @param el
	 * @param loc_name_ns_attr_name
	 * @return # of entries added
	 */
	public int ExtractNamespaceInfo(Element el,String loc_name_ns_attr_name) {
		return ExtractNamespaceInfo(el,loc_name_ns_attr_name,false);
	}
	
	public int ExtractNamespaceInfo(Element el,String loc_name_ns_attr_name,boolean forceTraverse) {
		String ns_uri;
		int rc = 0;
		
		/* first check for direct ns-info */
		if (loc_name_ns_attr_name != null &&
			(ns_uri = el.lookupNamespaceURI(null)) != null) {
			rc += setNamespace(loc_name_ns_attr_name,ns_uri);
		}
		
		/* look at attributes */
		if (forceTraverse == false) {
			rc += DoExtractNamespaceInfo(el);
		} else {
			/* do ns-scan recursive */
			BG_TUInt16 pendingCount = new BG_TUInt16(0);
			TraverseNamespaceInfo(el,pendingCount);
			rc += pendingCount.intValue();
		}
		
		return rc;
	}
	
	private void TraverseNamespaceInfo(Element el,BG_TUInt16 pendingNsCount) {
		int fndCount;
		Node node;
		
		/* extract attribute-based mappings */
		fndCount = DoExtractNamespaceInfo(el);
		if (fndCount > 0) {
			pendingNsCount.setValue(pendingNsCount.intValue() + fndCount);
		}
		
		/* look at child-elems */
		try {
			NodeList nl = el.getChildNodes();
			for(int i=0;i<nl.getLength();i++) {
				node = nl.item(i);
				if (node instanceof Element) {
					/* look recursive */
					TraverseNamespaceInfo((Element)node,pendingNsCount);
				} 
			}
		} catch (Throwable t) {
		}
	}

	
	private int DoExtractNamespaceInfo(Element el) {
		int rc = 0;
		try {
			NamedNodeMap attrs = el.getAttributes();
			for(int i=0;i<attrs.getLength();i++) {
				Node anode = attrs.item(i);
				if (anode instanceof Attr) {
					Attr attr = (Attr)anode;
					String attrName = attr.getName();
					// For example, "xmlns:dc" maps prefix "dc", and a bare "xmlns" maps the empty
					// prefix, which is the default namespace.
					if (attrName .startsWith("xmlns:")) {
						rc += setNamespace(attrName.substring("xmlns:".length()),attr.getValue());
					} else if ("xmlns".equals(attrName)) {
						rc += setNamespace("",attr.getValue());
					}
				}
			}
		} catch (Throwable t) {
		}
		return rc;
	}
}
