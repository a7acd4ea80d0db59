package com.ralletor.bg.core.server.ui.general.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>BG_TXPathGenerator</code> is a class that is used to
 * generate a XPath expression that allows to select an interesting DOM node.
 */
public class BG_TXPathGenerator
{
	/**
	 * Generates a XPath expression for referencing the specified node within
	 * the <code>Document</code> that contents this node.
	 * 
	 * @param node				a node for which the XPath expression should be
	 * 							generated
	 * @param useIndex			flag whether the sibling index of the addressed
	 * 							node itself should be omitted
	 * @param mustAddressNodes	a list of nodes, that must be addressed with
	 * 							the resulting XPath expression (attribute nodes,
	 * 							text nodes...)
	 * @param context			the parent that provides the context for the
	 * 							generated XPath expression
	 * @param useNamespaceUri	flag whether namespaces should be used via the
	 * 							full URIs of the namespaces
	 * @return					a generated XPath expression that addresses the
	 * 							specified node
	 */
	public static String getXPath( Node node, boolean useIndex, List<Node> mustAddressNodes, Node context, boolean useNamespaceUri )
	{
		// Keeps the five-argument form producing local-name filters rather than namespace
		// prefixes.
		return getXPath( node, useIndex, mustAddressNodes, context, useNamespaceUri, false );
	}
	
	/**
	 * Generates a XPath expression for referencing the specified node within
	 * the <code>Document</code> that contents this node.
	 * 
	 * @param node				a node for which the XPath expression should be
	 * 							generated
	 * @param useIndex			flag whether the sibling index of the addressed
	 * 							node itself should be omitted
	 * @param mustAddressNodes	a list of nodes, that must be addressed with
	 * 							the resulting XPath expression (attribute nodes,
	 * 							text nodes...)
	 * @param context			the parent that provides the context for the
	 * 							generated XPath expression
	 * @param useNamespaceUri	flag whether namespaces should be used via the
	 * 							full URIs of the namespaces
	 * @param prefixNode		flag whether namespace prefixes should be used
	 * 							instead of local name filters
	 * @return					a generated XPath expression that addresses the
	 * 							specified node
	 */
	public static String getXPath( Node node, boolean useIndex, List<Node> mustAddressNodes, Node context, boolean useNamespaceUri, boolean prefixNode )
	{
		// only elements, processing instructions and comments may omit their own sibling index
		if ( ( node != null ) && ( node.getNodeType() != Node.ELEMENT_NODE ) && ( node.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE ) && ( node.getNodeType() != Node.COMMENT_NODE ) )
			useIndex = false;
		
		// copy list of required nodes for filtering in connection with traversing
		List<Node> unprocessedNodes = new ArrayList<Node>( mustAddressNodes );
		// The path grows from the addressed node upward. Text, attribute, comment and PI steps are
		// only ever the starting node, so they are appended while the path is still empty. Element
		// steps are prepended.
		String xpath = "";
		Node current = node;
		
		// traverse the node and its parents
		while ( current != null )
		{
			// Text and CDATA both map to text(), followed by a position when the parent has
			// several matching children.
			if ( ( current.getNodeType() == Node.TEXT_NODE ) || ( current.getNodeType() == Node.CDATA_SECTION_NODE ) )
			{
				xpath = xpath + "/text()";
				if ( !useIndex &&  ( current != context ) )
				{
					int index = getNodeSiblingIndex( current );
					if ( index >= 0 )
						xpath = xpath + "[" + ( index + 1 ) + "]";
				}
				current = current.getParentNode();
			}
			else if ( current.getNodeType() == Node.ATTRIBUTE_NODE )
			{
				xpath = xpath + "/" + getAttributeName( current, useNamespaceUri, prefixNode );
				// An attribute continues at its owner element, not at getParentNode(), which DOM
				// defines as null for Attr.
				current = ( ( Attr )current ).getOwnerElement();
			}
			else if ( current.getNodeType() == Node.DOCUMENT_NODE )
			{
				// specify the applied filters of the root document object if there are some unprocessed nodes
				if ( !unprocessedNodes.isEmpty() )
				{
					// Required nodes still left at the document level become a filter on
					// self::node(), placed in front of the absolute path, e.g. "self::node()[a/@b
					// = 'x']/a[2]".
					ArrayList<String> predicates = getPredicates( unprocessedNodes, current, useNamespaceUri, prefixNode );

					if ( !predicates.isEmpty() )
						xpath = getPredicatesExpression( predicates, current, context ) + xpath;
				}
				// Traversal always stops at the document, even when the context was never passed.
				break;
			}
			else if ( current.getNodeType() == Node.COMMENT_NODE )
			{
				xpath = xpath + "/comment()";
				// The position is written only when useIndex is false, and never for the context.
				if ( !useIndex &&  ( current != context ) )
				{
					int index = getNodeSiblingIndex( current );
					// A negative index means no sibling shares the type and name, so no position
					// is needed. The index is 0-based and XPath positions are 1-based, so the
					// second match is written as [2].
					if ( index >= 0 )
						xpath = xpath + "[" + ( index + 1 ) + "]";
				}
				current = current.getParentNode();
			}
			else if ( current.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE )
			{
				xpath = xpath + "/processing-instruction('" + current.getNodeName() + "')";
				if ( !useIndex &&  ( current != context ) )
				{
					int index = getNodeSiblingIndex( current );
					if ( index >= 0 )
						xpath = xpath + "[" + ( index + 1 ) + "]";
				}
				current = current.getParentNode();
			}
			else if ( current.getNodeType() == Node.ELEMENT_NODE )
			{
				// The context contributes no name step, because the result is relative to it.
				String nodeXPath = "";
				
				if ( current != context )
					nodeXPath = nodeXPath + "/" + getNodeName( current, useNamespaceUri, prefixNode );
				
				// add all filters that should be applied for the current node
				ArrayList<String> predicates = getPredicates( unprocessedNodes, current, useNamespaceUri, prefixNode );

				// traverse into parents if the current node is the context (and there are some unprocessed nodes...)
				if ( ( current == context ) && !unprocessedNodes.isEmpty() )
				{
					// Nodes not under the context are matched from the topmost ancestor. The
					// leading "/" makes those predicates absolute.
					Node root = current;
					Node parent = current;
					// traverse to the root parent
					while ( parent != null )
					{
						root = parent;
						parent = parent.getParentNode();
					}
					// getPredicates removes every node it turns into a predicate from
					// unprocessedNodes. The same node can therefore never be filtered twice along
					// the path.
					ArrayList<String> parentPredicates = getPredicates( unprocessedNodes, root, useNamespaceUri, prefixNode );
					for ( String predicate : parentPredicates )
						predicates.add( "/" + predicate );
				}
				
				// Several predicates are joined by "and" in one bracket. For the context they are
				// attached to self::node().
				if ( !predicates.isEmpty() )
					nodeXPath = nodeXPath + getPredicatesExpression( predicates, current, context );
				
				// determine whether the current node should get the current node position as an index postfix
				if ( !useIndex && predicates.isEmpty() && ( current != context ) )
				{
					int index = getNodeSiblingIndex( current );
					if ( index >= 0 )
						nodeXPath = nodeXPath + "[" + ( index + 1 ) + "]";
				}
				
				// all parents of the element get their sibling index
				useIndex = false;
				
				// generate the new xpath for the upper entries
				if ( current != context )
				{
					xpath = nodeXPath + xpath; 
					current = current.getParentNode();
				}
				else
				{
					// remove the leading slash if the xpath starts with it, but no leading part is present
					if ( nodeXPath.isEmpty() && xpath.startsWith( "/" ) )
						xpath = xpath.substring( 1 );
					 
					// The context ends the walk. For example, a child at position 2 gives "/b[2]"
					// and becomes "b[2]" once the slash is dropped.
					xpath = nodeXPath + xpath;
					break;
				}
			}
			else
				// skip all unsupported node types (the nodes of them cannot be used as individual nodes)
				current = current.getParentNode();
		}
		
		// This is empty for a null node, and also for the context itself when it has no
		// predicates.
		return xpath;
	}
	
	/**
	 * Returns a flag whether the parameter descends from the parent node.
	 * @param node		the node that should be checked
	 * @param parent	the uptree node of that the first should be the child
	 * @return			true if <code>node</code> descends from <code>parent</code>,
	 * 					or <code>node</code> and <code>parent</code> are the same nodes,
	 * 					otherwise false
	 */
	private static boolean isDescendingFrom( Node node, Node parent )
	{
		// A node counts as descending from itself, so a node directly under the root is accepted.
		if ( node == parent )
			return true;
		else
		{
			Node current = node.getParentNode();
			while ( current != null )
			{
				if ( current == parent )
					return true;
				current = current.getParentNode();
			}
			return false;
		}
	}
	
	/**
	 * Returns the name of the XPath expression that addresses the specified
	 * attribute node.
	 * @param node				the attribute whose reference should be generated
	 * @param useNamespaceUri	flag whether namespaces should be used via the
	 * 							full URIs of the namespaces
	 * @param prefixNode		flag whether namespace prefixes should be used
	 * 							instead of local name filters
	 * @return					the XPath expression of the attribute
	 */
	private static String getAttributeName( Node node, boolean useNamespaceUri, boolean prefixNode )
	{		
		// check whether the current node represents a namespace declaration
		if ( XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals( node.getNamespaceURI() ) )
		{
			// handle a declaration for the default namespace (fixed name without prefix)
			if ( XMLConstants.XMLNS_ATTRIBUTE.equals( node.getLocalName() ) )
			{
				// use a more compact referencing (without wildcard) if namespace prefixes are used
				if ( prefixNode )
					return "namespace::" + XMLConstants.XMLNS_ATTRIBUTE;
				else
					return "namespace::*[local-name() = '']";
			}
			else
			{
				// declaration for a custom namespace binding
				String prefix = node.getLocalName();	
				
				// use a more compact referencing (without wildcard) if namespace prefixes are used
				if ( prefixNode )
					return "namespace::" + prefix;
				else
					return "namespace::*[local-name() = '" + prefix + "']";
			}
		}
		else
		{
			// extract local name
			String postfix = null;
			// This branch covers attributes without a namespace URI. A qualified name such as
			// "xmlns:foo" is split into prefix "xmlns" and local part "foo".
			String nodeName = node.getNodeName();
			int index = nodeName.lastIndexOf( ":" );
			// "xmlns:foo" becomes "namespace::foo". A bare "xmlns" becomes "namespace::xmlns".
			if ( index >= 0 )
			{
				postfix = nodeName.substring( 0, index );
				nodeName = nodeName.substring( index + 1 );
			}
			
			// check whether the node has to be handled like a namespace declaration (no real namespace definition)
			if ( XMLConstants.XMLNS_ATTRIBUTE.equals( postfix ) ||
			     ( ( postfix == null ) && ( XMLConstants.XMLNS_ATTRIBUTE.equals( nodeName ) ) ) )
				// address the declaration by its local name only
				return "namespace::" + nodeName;
			else
				// treat the element like a normal attribute
				return "@" + getNodeName( node, useNamespaceUri, prefixNode );
		}
	}
	
	/**
	 * Returns the position (counted only from nodes with the same type and node
	 * name) within the parent.
	 * @param node		the node of interest
	 * @return			the index of the node within the parent, or -1 if the node
	 * 					has no parent or no sibling of the same type and name
	 */
	private static int getNodeSiblingIndex( Node node )
	{
		int result = -1;
		int index = -1;
		// determine the index for the current node if the node has a parent
		if ( node.getParentNode() != null )
		{
			NodeList siblings = node.getParentNode().getChildNodes();
			for ( int i = 0; i < siblings.getLength(); i++ )
			{
				Node currentSibling = siblings.item( i );
				// Siblings must match both node type and node name. Names differing only in prefix
				// are counted separately.
				if ( ( currentSibling.getNodeType() == node.getNodeType() ) && node.getNodeName().equals( currentSibling.getNodeName() ) )
				{
					index++;
					if ( currentSibling == node )
						result = index;
				}
			}
		}
		// The index reaches 1 or more only when at least two siblings match. A unique node reports
		// -1 even though it was found.
		if ( index > 0 )
			return result;
		
		return -1;
	}
	
	/**
	 * Returns the expression for the specified list of predicates (filters that
	 * shall be applied for a specified node). The predicates are joined by 'and'.
	 * 
	 * The resulting expression works like an filter on the specified node.
	 * 
	 * @param predicates		the predicates that should be included
	 * @param node				the node that should be filtered
	 * @param context			the context node of the generated expression
	 * 					
	 * @return	an XPath predicate expression for the parameters
	 */
	private static String getPredicatesExpression( ArrayList<String> predicates, Node node, Node context )
	{
		// Callers only pass non-empty lists, so the null result is never concatenated.
		if ( predicates.isEmpty() )
			return null;
		
		String result = "";
		
		// The context and the document have no name step, so self::node() carries the filter.
		if ( ( node == context ) || ( node.getNodeType() == Node.DOCUMENT_NODE ) )
			result = result + "self::node()";
		
		result = result + "[";
		for ( int i = 0; i < predicates.size(); i++ )
		{
			if ( i > 0 )
				result = result + " and ";
			result = result + predicates.get( i );
		}
		result = result + "]";
		
		return result;
	}
	
	/**
	 * Generates a predicate for the addressed document node. This node must
	 * exist in the specified tree structure.
	 * 
	 * @param toApply			a list of nodes for that corresponding branch of the node
	 * 							has to be found in order to generate a predicate for it
	 * @param root				the root node that addresses a document or document
	 * 							fragment
	 * @param useNamespaceURI	flag whether the full namespace URI of an element/attribute
	 * 							shall be used
	 * @param prefixNode		flag whether namespace prefixes should be used
	 * 							instead of local name filters
	 * @return					the generated predicates
	 */
	private static ArrayList<String> getPredicates( Collection<Node> toApply, Node root, boolean useNamespaceURI, boolean prefixNode )
	{
		// Only attribute, text, CDATA, comment and PI nodes yield predicates. Elements in toApply
		// are left there untouched.
		ArrayList<String> result = new ArrayList<String>();
		
		// traverse the current elements of the list to find addressed elements or a natural ancestor
		for ( Node node : new ArrayList<Node>( toApply ) )
		{
			if ( node.getNodeType() == Node.ATTRIBUTE_NODE )
			{
				// retrieves the owner element of the attribute
				Node parent = ( ( Attr )node ).getOwnerElement();
				
				// determine whether the owner element is contained within the parent tree
				if ( isDescendingFrom( parent, root ) )
				{
					// collect all filters of parental elements between original root and attribute's owner (at the tree path from the root) already
					String path = "";
					// The path excludes the root and ends with "/". An attribute id on c in
					// root/b/c gives "b/c/@id = 'x'". On the root itself it gives "@id = 'x'".
					Node traversal = parent;
					while ( traversal != root )
					{
						path = getNodeName( traversal, useNamespaceURI, prefixNode ) + "/" + path;
						traversal = traversal.getParentNode();
					}
					
					// add a filter that checks for the match of the attribute value and the result of the so far collected XPath segment
					String nodeValue = encodeXPathNodeValue( node.getNodeValue() );
					String predicate =  path + getAttributeName( node, useNamespaceURI, prefixNode ) + " = " + nodeValue;
				
					// Nodes outside this root stay in toApply so that a higher ancestor can match
					// them later.
					toApply.remove( node );
					result.add( predicate );
				}
			}
			else if ( ( node.getNodeType() == Node.TEXT_NODE ) || ( node.getNodeType() == Node.CDATA_SECTION_NODE ) ||
			          ( node.getNodeType() == Node.COMMENT_NODE ) || ( node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE ) )
			{
				// retrieves the parent element of the child node
				Node parent = node.getParentNode();
				
				// determine whether the text node is contained within the parent tree
				if ( isDescendingFrom( parent, root ) )
				{
					// collect all filters of parental elements between original root and the node's parent (at the tree path from the root) already
					String path = "";
					// Unlike the attribute path, this one has no trailing slash. The separator is
					// added per node type below.
					Node traversal = parent;
					while ( traversal != root )
					{
						if ( path.isEmpty() )
							path = getNodeName( traversal, useNamespaceURI, prefixNode );
						else
							path = getNodeName( traversal, useNamespaceURI, prefixNode ) + "/" + path;
						traversal = traversal.getParentNode();
					}
					
					// add the text node representation
					if ( node.getNodeType() == Node.COMMENT_NODE )
					{
						if ( !path.isEmpty() )
							path = path + "/";
						path = path + "comment()";
					}
					else if ( node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE )
					{
						if ( !path.isEmpty() )
							path = path + "/";
						path = path + "processing-instruction('" + node.getNodeName() + "')";
					}
					else
					{
						// A text node directly under the root compares text(). Deeper down,
						// "/text()" is added only when the parent has other children. Otherwise
						// the element's string value is compared, e.g. "b/c = 'x'".
						if ( path.isEmpty() )
							path = "text()";
						else if ( node.getParentNode().getChildNodes().getLength() > 1 )
							path = path + "/text()";
					}
					
					// add a filter that checks for the match of the node value and the result of the so far collected XPath segment
					String nodeValue = encodeXPathNodeValue( node.getNodeValue() );
					String predicate =  path + " = " + nodeValue;
				
					toApply.remove( node );
					result.add( predicate );
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the local name of the node including a potentially added namespace prefix.
	 * @param node				the node whose name should be constructed
	 * @param useNamespaceURI	flag whether the full namespace URI of an element/attribute
	 * 							shall be used
	 * @param prefixNode		flag whether namespace prefixes should be used
	 * 							instead of local name filters
	 * @return an XPath expression that addresses the specified node
	 */
	private static String getNodeName( Node node, boolean useNamespaceURI, boolean prefixNode )
	{
		String result = "";
		
		String nodeURI = node.getNamespaceURI();
		if ( nodeURI != null )
		{
			String nodeName = node.getLocalName();
			
			if ( prefixNode )
			{
				// lookup the prefix for the namespace used on the node
				String prefix = null;
				// lookupPrefix resolves through in-scope declarations and returns null for the
				// default namespace.
				prefix = node.lookupPrefix( nodeURI );
				
				// add the matching prefix (if there is any) as addressing item first
				if ( prefix != null )
					result = result + prefix + ":" + nodeName;
				else
					result = result + "*[local-name() = '" + nodeName + "' and namespace-uri() = '" + nodeURI + "']";
			}
			else
			{
				// Example: "*[local-name() = 'item' and namespace-uri() = 'urn:x']". The URI part
				// is added only with useNamespaceURI.
				result = result + "*[local-name() = '" + nodeName + "'";
				
				// represent the namespace URI if it is really necessary by using an additionnal filter
				if ( useNamespaceURI )
					result = result + " and namespace-uri() = '" + nodeURI + "'";
				
				result = result + "]";
			}
		}
		else
		{
			// just use the node name
			String nodeName = node.getNodeName();
			
			// remove the namespace prefix of the node if it exists
			int index = nodeName.lastIndexOf( ":" );
			// Without a namespace URI, any prefix in the node name is dropped and only the local
			// part is kept.
			if ( index >= 0 )
				nodeName = nodeName.substring( index + 1 );
		
			result = result + nodeName;
		}
		
		return result;
	}
	
	/**
	 * Returns the matching quoted string for the specified node value
	 * that can be used within addressing expressions.
	 * 
	 * @param value				a value for that a quoted replacement string
	 * 							should be returned
	 * @return					the internal representation of the given
	 * 							node value
	 */
	private static String encodeXPathNodeValue( String value )
	{
		if ( value == null )
			return null;
		
		// XPath 1.0 literals have no escape for their own delimiter. The value is quoted with
		// whichever delimiter it lacks.
		boolean contains_apostrophes = value.contains( "'" );
		boolean contains_quotes = value.contains( "\"" );
		
		if ( !contains_apostrophes )
			// there are no apostrophes included, so the value can be enclosed
			// in apostrophes
			return "'" + value + "'";
		else if ( !contains_quotes )
			// there are no quotes included, so the value can be enclosed in quotes
			return "\"" + value + "\"";
		else
		{
			// the value contains both apostrophes and quotes, so produce a
			// concatenation of arbitrary combinations of apostrophes and quotes
			
			Pattern pattern = Pattern.compile( "'+" );
			// Each run of apostrophes becomes a double-quoted literal, and the text between runs
			// becomes single-quoted. For example, it's "x" gives concat('it',"'",'s "x"').
			Matcher matcher = pattern.matcher( value );
			
			String result = "";
			int pos = 0;
			while ( matcher.find() )
			{
				String part = value.substring( pos, matcher.start() );
				pos = matcher.end();
				
				if ( !result.isEmpty() )
					result += ',';
				// An empty part appears when a run starts the value. It is skipped so the
				// arguments stay non-empty.
				if ( !part.isEmpty() )
					result += "'" + part + "',";
				result += '\"' + matcher.group() + '\"';
			}
			String part = value.substring( pos );
			if ( !part.isEmpty() )
			{
				// add the last part to the resulting expression
				result += ",'" + part + '\'';
			}
			return "concat(" + result + ")";
		}
	}
}
