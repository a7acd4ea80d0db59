package com.ralletor.bg.core.server.ticket;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Interface between XML and tickte.
 */
public abstract class AT_IXMLTicketTransl 
{
	/**
	 * Constructor not validating parser. 
	 */
	public AT_IXMLTicketTransl() 
	{
		this(false);
	}
	 
	/**
	 * Constructor.
	 * 
	 * @param validating If true parser is validating, otherwize not. 
	 */
	public AT_IXMLTicketTransl(boolean validating)
	{
		// Builder setup failures are only printed, never thrown. If newDocumentBuilder fails,
		// iBuild stays null: LoadXML then returns false, but NewDocument needs a builder and
		// cannot be used.
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		factory.setValidating(validating);

		// Keep external entities out of parsed tickets.
		try
		{
			// A parser that does not support one of these features throws here. The error is only
			// printed and the builder is still created, with the parser's default entity handling.
			factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
		}
		catch (ParserConfigurationException e) { e.printStackTrace(); }

		try 
		{
			iBuild=factory.newDocumentBuilder();
			iDomImpl=iBuild.getDOMImplementation();
		}
		catch (ParserConfigurationException e) { e.printStackTrace(); }
	}

	/**
	 * Starts to build new XML document with given root.
	 * 
	 * @param root Root of document.
	 */
	public void NewDocument(String root)
	{
		iDoc=iBuild.newDocument();
		Element rootel=iDoc.createElement(root);
		iDoc.appendChild(rootel);
	}
	
	/**
	 * Builds our document importing passed root element. 
	 * 
	 * @param el Root element.
	 */
	public void NewDocument(Element el)
	{
		// importNode makes a deep copy owned by iDoc. The passed element and its own document are
		// left unchanged.
		iDoc=iBuild.newDocument();
		Node e=iDoc.importNode(el,true);
		iDoc.appendChild(e);
	}

	/**
	 * Loads XML document from byte array.
	 * 
	 * @param ticket Byte array (string of bytes) containing XML document.
	 * @return Parsing result. If true parsing is OK.
	 */	
	public boolean LoadXML(byte[] ticket) 
	{		
		if(iBuild==null) return false;		
		ByteArrayInputStream instream=new ByteArrayInputStream(ticket);
		
		// iDoc is assigned only when parsing succeeds, so after a failed parse the previously
		// loaded or built document stays current.
		try { iDoc=iBuild.parse(instream); }
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
			return false;
		}
			
		return true;
	}

	/**
	 * Loads options dictionary from transient variable dictionary value.
	 * 
	 * @param dict Dictionary.
	 * @return <code>true</code> if OK.
	 */
	public abstract boolean LoadOptionsDict(Hashtable<String, Object> dict);

	/**
	 * Returns options dictionary.
	 * 
	 * @return Options dictionary.
	 */
	public abstract Hashtable<String, Object> GetOptionsDict();

	/**
	 * Returns XML document in byte array (byte string).
	 * 
	 * @return XML document as byte array (byte string).
	 */
	public abstract byte[] GetXML();

	/**
	 * Add body of XML document to passed buffer. 
	 * 
	 * @param sb Buffer to add the body to.
	 */
	protected void GetXMLBody(StringBuffer sb)
	{
		if(iDoc==null) { return; }
		
		// Every child of the root must be an element, because a text node such as whitespace
		// between tags fails this cast. Only the root's children are written, not the root tag
		// itself.
		Element el=(Element)iDoc.getDocumentElement().getFirstChild();
		
		while(el!=null) 
		{
			ElementToString(el,sb);
			el=(Element)el.getNextSibling();
		}
	}
	
	/**
	 * Check wether element is present or not. 
	 * @param expr Element expression to check.
	 * @return <code>true</code> if the element is present.  
	 */
	protected boolean ElementPresent(String expr)
	{
		if(GetEl(expr)==null) return false;
		return true;
	}

	/**
	 * Retrusn element's value.
	 * 
	 * @param expr Element expression to find value of (e.g.: "Document/TMonitorImage/Name"). 
	 * @return Element value.
	 */
	protected String GetElementValue(String expr)
	{
		Element el=GetEl(expr);
		if(el==null) return null;
		
		return GetElValue(el);
	}
	
	/**
	 * Returns element attributes in a dictionary.
	 * 
	 * @param expr Element expression to find attributes of.
	 * @return Dictionary containing attributes.
	 */
	protected Hashtable<String, String> GetElementAttributes(String expr)
	{
		Element el=GetEl(expr);
		if(el==null) return null;
		
		return GetElAttr(el);
	}	
	
	/**
	 * Returns element's sub-elements as a dictionary. 
	 * 
	 * @param expr Element expression to find element's sub-elements of.
	 * @return Dictionary containing sub-elements. 
	 */
	protected Hashtable GetElementDict(String expr)
	{
		Element el=GetEl(expr);
		if(el==null) return null;
		
		return GetElDict(el);
	}
	
	/**
	 * Returns elements of one type as a vector. 
	 * 
	 * @param expr Element expression to find vector to. 
	 * @param name Vector element name.
	 * @return Vector.
	 */
	protected Vector GetElementVector(String expr,String name)
	{
		Element el=GetEl(expr);
		if(el==null) return null;
		
		return GetElVector(el,name);
	}
	
	/**
	 * Returns elements as vector of dictionaries. These elements are xml element containers. 
	 * Each dictionary maps the child element names of one element to their values.
	 *
	 * @param expr Element expression to find elements to.
	 * @param name Element name to check for.
 	 * @return Vector containinig dictionaries.
	 */
	protected Vector GetElementDictVector(String expr,String name)
	{
		Element el=GetEl(expr);
		if(el==null) return null;
		
		return GetElDictVector(el,name);
	}
	
	/**
	 * Returns elements as vector of dictionaries. Difference from GetElementDictVector 
	 * is that here each dictionary contains the attributes of one element. 
	 *
	 * @param expr Element expression to find elements to.
	 * @param name Element name to check for.
 	 * @return Vector containinig attribute dictionaries.
	 */
	protected Vector GetElementAttributesVector(String expr, String name)
	{
		Element el=GetEl(expr);
		if(el==null) return null;
		
		return GetElAttrVector(el,name);
	}

	/**
	 * Returns elements as vector of vectors with values. For each group (row) element 
	 * a vector with the values of its elements of given name is added.
	 *
	 * @param expr Element expression to find elements to.
	 * @param groupname Element group (row) name to check for.
	 * @param name Element name to check for.
 	 * @return Vector with vectors containinig values.
	 */
	protected Vector GetElement2DVector(String expr,String groupname,String name)
	{
		Element parent=GetEl(expr);
		if(parent==null) return null;
				
		Vector res=new Vector();
		// Groups are found at any depth below parent. Every group adds a vector, even an empty
		// one, because GetElVector returns null only for a null element.
		NodeList nlist2=parent.getElementsByTagName(groupname);
		
		for(int iii=0;iii<nlist2.getLength();iii++)
		{
			Element el2=(Element)nlist2.item(iii);
			Vector v=GetElVector(el2,name);
			if(v!=null) res.addElement(v);
		}
		
		return res;
	}

	/**
	 * Returns elements as vector of vectors with dictionaries. These elements are xml element containers. 
	 * For each group (row) element a vector with the child dictionaries of its elements of given name is added.
	 *
	 * @param expr Element expression to find elements to.
	 * @param groupname Element group (row) name to check for.
	 * @param name Element name to check for.
 	 * @return Vector with vector containinig dictionaries.
	 */
	protected Vector GetElement2DDictVector(String expr,String groupname,String name)
	{
		Element parent=GetEl(expr);
		if(parent==null) return null;
				
		Vector res=new Vector();
		NodeList nlist2=parent.getElementsByTagName(groupname);
		
		for(int iii=0;iii<nlist2.getLength();iii++)
		{
			Element el2=(Element)nlist2.item(iii);
			Vector v=GetElDictVector(el2,name);
			if(v!=null) res.addElement(v);
		}
		
		return res;
	}
	
	/**
	 * Returns elements as vector of vectors with attribute dictionaries. For each group (row) 
	 * element a vector with the attribute dictionaries of its elements of given name is added.
	 *
	 * @param expr Element expression to find elements to.
	 * @param groupname Element group (row) name to check for.
	 * @param name Element name to check for.
 	 * @return Vector with vector containinig dictionaries.
	 */
	protected Vector GetElement2DAttrVector(String expr,String groupname,String name)
	{
		Element parent=GetEl(expr);
		if(parent==null) return null;
				
		Vector res=new Vector();
		NodeList nlist2=parent.getElementsByTagName(groupname);
		
		for(int iii=0;iii<nlist2.getLength();iii++)
		{
			Element el2=(Element)nlist2.item(iii);
			Vector v=GetElAttrVector(el2,name);
			if(v!=null) res.addElement(v);
		}
		
		return res;
	}

	/**
	 * Set element's value.
	 * 
	 * @param expr Element expression to find and set value of (e.g.: "Document/TMonitorImage/Name"). 
	 * @param v Value.
	 */
	protected void PutElementValue(String expr,String v)
	{
		Element el=CreateEl(expr);
		if(el!=null) PutElValue(el,v);	
	}

	/**
	 * Set element's attribute.
	 * 
	 * @param expr Element expression to find Element to add attribute to (e.g.: "Document/TMonitorImage/Name"). 
	 * @param name Attribute name.
	 * @param value Attribute value.
	 */
	protected void PutElementAttribute(String expr,String name,String value)
	{
		Element el=CreateEl(expr);
		if(el!=null) PutElAttribute(el,name,value);
	}	
	
	/**
	 * Set element's attributes from dictionary.
	 * 
	 * @param expr Element expression to find Element to add attributes to.
	 * @param dict Attribute dictionary.
	 */
	protected void PutElementAttributes(String expr,Hashtable dict)
	{
		Element el=CreateEl(expr);
		if(el!=null) PutElAttributes(el,dict);
	}	
	
	/**
	 * Set element's childs from dictionary.
	 * Old child elements with same name are not removed automatically. 
	 * If you want to remove them you should do it manually.
	 * 
	 * @param expr Element expression to find Element to add childs to.
	 * @param dict Child element dictionary.
	 */
	protected void PutElementDict(String expr,Hashtable dict)
	{
		Element el=CreateEl(expr);
		if(el!=null) PutElDict(el,dict);
	}
	
	/**
	 * Set element's childs from vector.
	 * Removes all the childs with same name that allready exist.
	 *  
	 * @param expr Element expression to find Element to add childs to. 
	 * @param name Element name to add to parent element  
	 * @param v Vector of values to be set as values of the new elements.
	 */
	protected void PutElementVector(String expr,String name,Vector v)
	{
		Element el=CreateEl(expr);
		if(el!=null) PutElVector(el,name,v);
	}
	
	/**
	 * Set element's childs from dictionary vector.
	 * Removes all the childs with same name that allready exist.
	 * 
	 * @param expr Element expression to find Element to add childs to.
	 * @param name Element name to add to parent element.
	 * @param v Vector of dictionaries. Dictionaries are used as sub-elements of parent.
	 */
	protected void PutElementDictVector(String expr,String name,Vector v)
	{
		Element el=CreateEl(expr);
		if(el!=null) PutElDictVector(el,name,v);
	}
	
	/**
	 * Set element's childs from dictionary attribute list.
	 * Removes all the childs that allready exist.
	 * 
	 * @param expr Element expression to find Element to add childs to. 
	 * @param name Element name to add to parent element.
	 * @param v Vector of dictionaries. Dictionaries are used as attributes of the new elements.
	 */
	protected void PutElementAttrVector(String expr,String name,Vector v)
	{
		Element el=CreateEl(expr);
		if(el!=null) PutElAttrVector(el,name,v);
	}
	
	/**
	 * Set element's childs from 2D vector. Child element is created for each row, 
	 * all items of child element are of same name.
	 * Removes all the childs with same name that allready exist.
	 * 
	 * @param expr Element expression to find Element to add childs to. 
	 * @param groupname Name of child sub-elements.
	 * @param name Name of elements in child sub-element.
	 * @param v 2D Vector. 
	 */
	protected void PutElement2DVector(String expr,String groupname,String name,Vector v)
	{
		Element parent=CreateEl(expr);
		
		for(int iii=0;iii<v.size();iii++)
		{
			// The group element is filled while still detached, so PutElVector finds no old
			// children to remove. Each row adds a new group after any existing ones.
			Element el=iDoc.createElement(groupname);
			PutElVector(el,name,(Vector)v.elementAt(iii));
			parent.appendChild(el);
		}
	}
	
	/**
	 * Set element's childs from 2D dictionary vector. Child element is created for each row, 
	 * all items of child element are of same name.
	 * Removes all the childs with same name that allready exist.
	 * 
	 * @param expr Element expression to find Element to add childs to. 
	 * @param groupname Name of child sub-elements.
	 * @param name Name of elements in child sub-element.
	 * @param v 2D Vector. 
	 */
	protected void PutElement2DDictVector(String expr,String groupname,String name,Vector v)
	{
		Element parent=CreateEl(expr);
		
		for(int iii=0;iii<v.size();iii++)
		{
			Element el=iDoc.createElement(groupname);
			PutElDictVector(el,name,(Vector)v.elementAt(iii));
			parent.appendChild(el);
		}
	}

	/**
	 * Set element's childs from 2D dictionary attributes vector. 
	 * Child element is created for each row, 
	 * all items of child element are of same name.
	 * Removes all the childs that allready exist.
	 * 
	 * @param expr Element expression to find Element to add childs to. 
	 * @param groupname Name of child sub-elements.
	 * @param name Name of elements in child sub-element.
	 * @param v 2D Vector. 
	 */
	protected void PutElement2DAttrVector(String expr,String groupname,String name,Vector v)
	{
		Element parent=CreateEl(expr);
		
		for(int iii=0;iii<v.size();iii++)
		{
			Element el=iDoc.createElement(groupname);
			PutElAttrVector(el,name,(Vector)v.elementAt(iii));
			parent.appendChild(el);
		}
	}

	/**
	 * Changes element into string.
	 * 
	 * @param el Element.
	 * @param sb String buffer to add the string to.
	 */
	private void ElementToString(Element el,StringBuffer sb)
	{
		String nm=el.getTagName();
		sb.append("<"+nm);
		NamedNodeMap list;
		Node n;
		
		list=el.getAttributes();

		if(list!=null) for(int iii=0;iii<list.getLength();iii++)
		{
			n=list.item(iii);
			sb.append(" "+((Attr)n).getName()+"=\""+EscapeXml(((Attr)n).getValue())+"\"");
		}

		// Only element and text children are written; comments, CDATA sections and processing
		// instructions are dropped. An element without children is written self-closing, e.g.
		// <Name/>.
		Node el2=el.getFirstChild();
		
		if(el2==null) { sb.append("/>"); }
		else
		{
			sb.append(">");
			
			while(el2!=null)
			{
				if(el2.getNodeType()==Node.ELEMENT_NODE)
				{
					ElementToString((Element)el2,sb);
				}
				else if(el2.getNodeType()==Node.TEXT_NODE)
				{
					sb.append(EscapeXml(el2.getNodeValue()));
				}
				
				el2=el2.getNextSibling();
			}
			
			sb.append("</"+nm+">");
		}
	}	

	/**
	 * Escapes XML special characters of a text or attribute value.
	 * 
	 * @param s Value to escape.
	 * @return Escaped value.
	 */
	private static String EscapeXml(String s)
	{
		// Apostrophes are left as they are because ElementToString always quotes attribute values
		// with double quotes. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		if(s==null) return null;
		StringBuffer sb=new StringBuffer(s.length());
		
		for(int iii=0;iii<s.length();iii++)
		{
			char c=s.charAt(iii);
			if(c=='&') sb.append("&amp;");
			else if(c=='<') sb.append("&lt;");
			else if(c=='>') sb.append("&gt;");
			else if(c=='"') sb.append("&quot;");
			else sb.append(c);
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns element based on expresion.
	 * 
	 * @param expr Element expression (e.g.: "Document/TMonitorImage/Name").
	 * @return Element.
	 */
	private Element GetEl(String expr)
	{
		if(iDoc==null) return null;
		Element el=iDoc.getDocumentElement();
			
		String nm=el.getTagName();
		// An expression equal to the root tag returns the root itself.
		if(nm.equals(expr)) return el;
		
		// Example: with root Document, "Document/TMonitorImage/Name" becomes "TMonitorImage/Name".
		// A path without the root name is used as given.
		if(expr.startsWith(nm))
		{
			int idx=expr.indexOf("/");
			if(idx>=0) expr=expr.substring(idx+1);
		}

		while(true)
		{
			String tag;
			boolean flag=false;
			
			int idx=expr.indexOf("/");
			if(idx>=0) 
			{
				tag=expr.substring(0,idx); expr=expr.substring(idx+1);
			}
			else 
			{ 
				tag=expr; flag=true; 
			}
			
			// getElementsByTagName searches all descendants, so each step takes the first match at
			// any depth in document order, not only a direct child.
			NodeList list=el.getElementsByTagName(tag);
			
			if(list.getLength()<=0) return null;
			Node n=list.item(0);
			if(n.getNodeType()!=Node.ELEMENT_NODE) return null;
			
			el=(Element)n;
			
			if(flag) break;
		}

		return el;
	}
	
	/**
	 * Creates new element in parent element.
	 * 
	 * @param parent Parent element.
	 * @param expr Element expresion ("name/subname/childname").
	 * @return Created or existing element.
	 */
	private Element CreateEl(Element parent,String expr)
	{
		String name;
		String tail=null;
		// The path is relative to parent and a leading root name is not stripped here. Callers of
		// PutElement* pass paths without the root tag, or a nested element of the root's name is
		// created.
		int idx=expr.indexOf("/");
		if(idx>=0) 
		{
			name=expr.substring(0,idx); tail=expr.substring(idx+1);
		}
		else name=expr;
		
		// The first element of that name at any depth below parent is reused. Only when none
		// exists is a new one appended as the last direct child. Example: "A/B" with no A creates
		// A, then B inside it.
		NodeList list=parent.getElementsByTagName(name);
		Element el;
		
		if(list.getLength()>0) el=(Element)list.item(0); 
		else 
		{
			el=iDoc.createElement(name);
			parent.appendChild(el);
		}
		
		if(tail==null) return el;
		return CreateEl(el,tail);
	}
	
	/**
	 * Creates new element in parent element.
	 * 
	 * @param expr Element expresion ("name/subname/childname").
	 * @return Created or existing element.
	 */
	private Element CreateEl(String expr)
	{
		if(iDoc==null) return null;
		Element el=iDoc.getDocumentElement();
			
		return CreateEl(el,expr);
	}

	/**
	 * Returns element's value.
	 * 
	 * @param el Element to return value of.
	 * @return Element's value. 
	 */
	private String GetElValue(Element el)
	{
		if(el==null) return null;
		// Only the first text child counts. For <X>ab<Y/>cd</X> this returns "ab". A CDATA section
		// is not a TEXT_NODE and is skipped, and whitespace before a nested element is returned as
		// the value.
		for(Node nnn=el.getFirstChild();nnn!=null;nnn=nnn.getNextSibling())
		{
			if(nnn.getNodeType()==Node.TEXT_NODE)
				return nnn.getNodeValue();
		}

		return null;
	}

	/**
	 * Returns dictionary of child elements' values.
	 * 
	 * @param el Element to return children of in form of dictionary. 
	 * @return Dictionary of child element values. 
	 */
	private Hashtable GetElDict(Element el)
	{
		Hashtable result = new Hashtable();
		
		if (el == null) return null;
		// Only direct element children are read. Children without text are left out because
		// Hashtable rejects null values, and with duplicate names the last one wins.
		for (Node nnn = el.getFirstChild(); nnn != null;)
		{
			if (nnn.getNodeType() == Node.ELEMENT_NODE)
			{
				String e = nnn.getNodeName();
				String v = GetElValue((Element)nnn);
				if (v!=null) result.put(e,v);
			}
			
			nnn=nnn.getNextSibling();
			if (nnn == null) break;
		}

		return result;
	}
	
	/**
	 * Returns element's attributes in dictionary.
	 * 
	 * @param el Element to return attributes of.
	 * @return Dictionary containing element's attributes.
	 */
	private Hashtable<String, String> GetElAttr(Element el)
	{
		Hashtable<String, String> result = new Hashtable<String, String>();
		
		if(el==null) return null;
		
		NamedNodeMap m=el.getAttributes();
		if(m==null) return null;
				
		result=new Hashtable<String, String>(m.getLength());

		for(int iii=0;iii<m.getLength();iii++)
		{
			Node n=m.item(iii);
			result.put(n.getNodeName(),n.getNodeValue());
		}

		return result;
	}	
	
	/**
	 * Sets element's value.
	 * 
	 * @param el Element to set value of.
	 * @param v Value to be set.
	 */
	private void PutElValue(Element el, String v)
	{
		Text text=iDoc.createTextNode(v);
		// Replaces the first text child, or appends one if there is none. Other text children and
		// child elements are kept.
		Node nnn=el.getFirstChild();

		while (true)
		{
			if(nnn==null) { el.appendChild(text); break; }
			if(nnn.getNodeType()==Node.TEXT_NODE) 
			{
				el.replaceChild(text,nnn); break;
			}
			nnn=nnn.getNextSibling();
		}
	}

	/**
	 * Sets element's attribute in form attr_name=attr_value.
	 * 
	 * @param el Element to set attributes of.
	 * @param a Attribute name.
	 * @param v Attribute value.
	 */
	private void PutElAttribute(Element el,String a,String v)
	{
		Attr attr=iDoc.createAttribute(a);
		attr.setValue(v);
		// setAttributeNode replaces an existing attribute of the same name.
		el.setAttributeNode(attr);
	}

	/**
	 * Sets element's attributes.
	 * 
	 * @param el Element to set attributes of.
	 * @param dict Dictionary of attributes.
	 */
	private void PutElAttributes(Element el,Hashtable dict)
	{
		// Keys and values must be Strings. Hashtable enumeration order is unspecified, so
		// attribute order in the output can vary between runs.
		for(Enumeration e=dict.keys();e.hasMoreElements();)
		{
			String key=(String)e.nextElement();
			String value=(String)dict.get(key);
			PutElAttribute(el,key,value);
		}
	}
	
	/**
	 * Set element's chldren to elements given by dictionary.
	 * 
	 * @param el Element to set children of.
	 * @param dict Dictionary of children.
	 */
	private void PutElDict(Element el,Hashtable dict)
	{
		for(Enumeration e=dict.keys();e.hasMoreElements();)
		{
			String key=(String)e.nextElement();
			String value=(String)dict.get(key);

			// A key may be a path such as "A/B". An existing element of that name anywhere below
			// el is reused, so its value is overwritten rather than duplicated.
			Element el2=CreateEl(el,key);
			if(el2!=null) PutElValue(el2,value);
		}	
	}
	
	/**
	 * Returns child elements with given name in vector.
	 * 
	 * @param el Element to cass children of.
	 * @param name Child element name.
	 * @return Vector with child elements' values.
	 */
	private Vector GetElVector(Element el,String name)
	{
		Vector res=new Vector();
		
		if(el==null) return null;
		// Matches elements at any depth below el, so grandchildren of that name are included.
		// Elements without text are skipped, so the result can be shorter than the number of
		// matches. The result is empty, not null, when nothing matches.
		NodeList list=el.getElementsByTagName(name);
		
		for(int iii=0;iii<list.getLength();iii++)
		{
			String v=GetElValue((Element)list.item(iii));
			if(v!=null) res.addElement(v);
		}
		
		return res;
	}

	/**
	 * Return child elements of same type in form of vector of dictionaries.
	 *  
	 * @param el Parent element.
	 * @param name Child element name.
	 * @return Result vector.
	 */
	private Vector GetElDictVector(Element el,String name)
	{
		Vector res=new Vector();
		
		if(el==null) return null;
		NodeList list=el.getElementsByTagName(name);

		for(int iii=0;iii<list.getLength();iii++)
		{
			Hashtable v=GetElDict((Element)list.item(iii));
			if(v!=null) res.addElement(v);
		}
		
		return res;
	}
	
	/**
	 * Return child elements of same type in form of vector of dictionaries. 
	 * In the difference from GetElDictVector, elements names are not in a dictionary, only its attributes (if present) are in a dictionary. 
	 *  
	 * @param el Parent element.
	 * @param name Child element name.
	 * @return Result vector.
	 */
	private Vector GetElAttrVector(Element el,String name)
	{
		Vector res=new Vector();
		
		if(el==null) return null;
		NodeList list=el.getElementsByTagName(name);

		for(int iii=0;iii<list.getLength();iii++)
		{
			Hashtable v=GetElAttr((Element)list.item(iii));
			if(v!=null) res.addElement(v);
		}
		
		return res;
	}
	
	/**
	 * Set elements from vector using the same name.
	 * 
	 * @param el Parent element.
	 * @param name Name of child elements to be set.
	 * @param v Values of elements.
	 */
	private void PutElVector(Element el,String name,Vector v)
	{
		NodeList list=el.getElementsByTagName(name);
		
		for(int iii=list.getLength()-1;iii>=0;iii--)
		{
			list.item(iii).getParentNode().removeChild(list.item(iii));
		}
		
		for(int iii=0;iii<v.size();iii++)
		{
			Node e=iDoc.createElement(name);
			Node vv=iDoc.createTextNode(name);
			// The text node's initial data is replaced at once by the row value, which must be a
			// String.
			vv.setNodeValue((String)v.elementAt(iii));
			e.appendChild(vv);
			el.appendChild(e);
		}
	}

	/**
	 * Set elements from vector of dictionaries using the same name.
	 * Each new element gets child elements from its dictionary.
	 *  
	 * @param el Parent element.
	 * @param name Name of child elements to be set.
	 * @param v Values of elements.
	 */
	private void PutElDictVector(Element el,String name,Vector v)
	{
		NodeList list=el.getElementsByTagName(name);
		
		for(int iii=list.getLength()-1;iii>=0;iii--)
		{
			list.item(iii).getParentNode().removeChild(list.item(iii));
		}

		for(int iii=0;iii<v.size();iii++)
		{
			Element e=iDoc.createElement(name);
			PutElDict(e,(Hashtable)v.elementAt(iii));
			el.appendChild(e);
		}	
	}

	/**
	 * Set elements given by vector of dictionaries using the same name.
	 * Elements are added to given parent element and attributes are 
	 * added to each child element from its dictionary.
	 * In case of attributes, dictionary key is used as attribute name, and value as its value. 
	 * 
	 * @param el Parent element.
	 * @param name Name of elements to be added.
	 * @param v Vector of elements.
	 */
	private void PutElAttrVector(Element el,String name,Vector v)
	{
		NodeList list=el.getElementsByTagName(name);
		
		for(int iii=list.getLength()-1;iii>=0;iii--)
		{
			list.item(iii).getParentNode().removeChild(list.item(iii));
		}
		
		for(int iii=0;iii<v.size();iii++)
		{
			Element e=iDoc.createElement(name);
			PutElAttributes(e,(Hashtable)v.elementAt(iii));
			el.appendChild(e);
		}	
	}
	
	protected DocumentBuilder iBuild=null;	// Document builder.
	protected DOMImplementation iDomImpl=null;
	/**
	 * Null until NewDocument or a successful LoadXML. Until then lookups return null and the
	 * single-element Put methods do nothing.
	 */
	protected Document iDoc=null; 			// Ticket DOM document.
}
