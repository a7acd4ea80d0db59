package com.dorviza.utl.xml;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Static helpers for copying namespace declarations between elements.
 */
public abstract class NamespaceHandler {

	/**
	 * Adds all namespace declarations to the current node. Namespace
	 * declarations are searched on current and all parent nodes. Namespace
	 * declarations are added only if not defined in the current node - i.e. if
	 * the namespace declaration exists the definition in the current node is
	 * considered and no other parent defnition will overwrite it.
	 * 
	 * @param toNode
	 *            the node all namespace declarations have to be added to
	 * @param fromNode
	 *            the node the namespace declartions have to be searched for.
	 *            Note: fromNode is searched for all parents for namespace
	 *            decls..
	 */
	public static void AddAncestorNamespacesToNode(Element toNode,
			Element fromNode) {
		// find parents for namespace nodes
		for (Element cand = fromNode; cand != null; cand = (Element) cand
				.getParentNode()) {
			// Walks from fromNode upward; because an attribute already on toNode is never
			// overwritten, toNode's own declarations and then the nearest ancestor's win.
			NamedNodeMap nm = cand.getAttributes();
			for (int i = 0; i < nm.getLength(); i++) {
				Attr a = (Attr) nm.item(i);
				if (a.getName().startsWith("xmlns:")) {
					if (!toNode.hasAttribute(a.getNodeName()))
						toNode.setAttribute(a.getNodeName(), a.getValue());
				} else if (XMLConstants.XMLNS_ATTRIBUTE.equals(a.getName())) {
					if (!toNode.hasAttribute(a.getNodeName()))
						toNode.setAttribute(a.getNodeName(), a.getValue());
				} else if (XMLConstants.XMLNS_ATTRIBUTE.equals(a.getPrefix())) {
					if (!toNode.hasAttribute(a.getNodeName()))
						toNode.setAttributeNode((Attr) a.cloneNode(false));
				}
			}
			// Stops at the document element, since its parent is the Document rather than an
			// Element and the cast in the loop update would fail.
			if (cand.getParentNode() == null
					|| cand.getParentNode().getNodeType() != Node.ELEMENT_NODE)
				break;
		}
	}

}
