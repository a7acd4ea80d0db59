package com.dorviza.utl.xmp;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.utl.LRUCache;
import com.dorviza.utl.xml.NamespaceContextSimpleProvider;

import java.io.File;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//This class works 1. usually with xmp packet wrappers but 2. can also
//work on plain XML. The two kinds are cached under different keys.

public class XMPXPathHandler
{
	private static final String sXMLPrfx = "XML_";

	private Map<String, TXMP>	iCache;
	private boolean		iNSAware = true;

	private boolean     iNeverExpires = false;
		// - set to true if the xmp/xml is known to never change
	        // - set to false if chance exists, that xmp change without the principal knowing.
	private Object		iLock = new Object();
	//for statistic only
	private long iCountXMPExtracted = 0;		//debug only
	private long iCountXMLExtracted = 0;		//debug only
	private long iResolveRequests   = 0;
	private long iCacheHits   	= 0;
	private long iCacheNoHits 	= 0;


	//================================
	public XMPXPathHandler(int aCapacity)
	{
		iCache = Collections.<String, TXMP>synchronizedMap(
			new LRUCache<String, TXMP>(aCapacity, aCapacity));
	}



	//================================
	public XMPXPathHandler(int aCapacity, boolean aNSAwareness)
	{
		this(aCapacity);
		iNSAware = aNSAwareness;
	}



	//================================
	public XMPXPathHandler(int aCapacity, boolean aNSAwareness, boolean aNeverExpires)
	{
		this(aCapacity);
		iNSAware = aNSAwareness;
		iNeverExpires = aNeverExpires;
	}



	//================================
	public Hashtable getDebugInfo()
	{
		Hashtable t = new Hashtable(4);
		t.put("ResolveRequests", iResolveRequests);
		t.put("XMP-Extractions", iCountXMPExtracted);
		t.put("XML-Extractions", iCountXMLExtracted);
		t.put("Cache-Size", iCache.size());
		t.put("Cache-Hits", iCacheHits);
		t.put("Cache-NoHits", iCacheNoHits);
		return t;
	}



	//================================
	public void Reset()
	{
		iCache.clear();
 	}



	//================================
	public void Clear(File aFil)
	{
		// Removes the XMP entry if there is one, and the XML entry only otherwise. When both are
		// cached, the XML entry stays.
		if(iCache.remove(aFil.toString()) == null) {
			iCache.remove(sXMLPrfx + aFil.toString());
		}
	}



	//================================
	//convenience
	public String ResolveAsString(File aFil, String aXPath)
		throws Exception
	{
		return ResolveAsString(aFil, aXPath, true);
	}



	//================================
	public String ResolveAsString(File aFil, String aXPath, boolean aXMP)
		throws Exception
	{
		synchronized(iLock) { iResolveRequests++; }
		String out = null;
		TXMP f = GetTXMP(aFil, aXMP);
		if(f != null) {
			// Returns null when the node does not exist, and an empty string when it exists but is
			// empty.
			out = f.GetXPathValue(aXPath);
		}
		return out;
	}



	//================================
	//for use when more than one value is expected:
	//all matching values are returned in one String, separated by aIter
	public String ResolveAsXml(File aFil, String aXPath, String aIter, boolean aXMP)
		throws Exception
	{
		synchronized(iLock) { iResolveRequests++; }
		String xml = null;
		TXMP f = GetTXMP(aFil, aXMP);
		if(f != null) {
			xml = f.GetXPathValue(aXPath, false, aIter);
		}
		return xml;
	}



	//================================
	static String ResolveAsString(Document[] aDoc, String aXPath)
		throws Exception
	{
		return new TXMP(null, aDoc).GetXPathValue(aXPath);
	}



	//================================
	public static String ResolveAsXml(Document[] aDoc, String aXPath, String aIter)
		throws Exception
	{
		return new TXMP(null, aDoc).GetXPathValue(aXPath, false, aIter);
	}



	//================================
	public String[] GetXMPBlocks(File aFil)
		throws Exception
	{
		String block[] = null;
		Document doc[] = GetXMPDocs(aFil);
		if(doc != null) {
			block = new String[doc.length];
			for(int i = 0; i < doc.length; i++) {
				block[i] =
					Node2String(doc[i],
						true /*aCleanWhiteSpaces*/,
						false /*aOmitXMLHeader*/);
			}
		}
		return block;
	}



	//================================
	public Document GetXMLDoc(File aFil)
		throws Exception
	{
		Document xdc = null;
		TXMP f = GetTXMP(aFil, /*XMP=*/false);
		if(f != null) {
			Document d[] = f.GetDocs();
			// Only the first document is returned for plain XML.
			xdc = (d != null && d.length > 0) ? d[0] : null;
		}
		return xdc;
	}



	//================================
	public Document[] GetXMPDocs(File aFil)
		throws Exception
	{
		TXMP f = GetTXMP(aFil, /*XMP=*/true);
		return (f == null) ? null : f.GetDocs();
	}



	//================================
	//A cached entry could be outdated if the file changed meanwhile.
	//Unless entries never expire, they are checked against lastModified()
	//and re-extracted when no longer valid.
	private TXMP GetTXMP(File aFil, boolean aXMP)
		throws Exception
	{
		TXMP x = null;
		Document[] doc = null;
		// The map only synchronizes single calls, so the whole get, check, extract and put
		// sequence locks on this. This also means extractions for different files run one at a
		// time.
		synchronized(this)
		{
			// XMP and plain-XML results for the same file are kept under separate keys, with the
			// XML key carrying the prefix.
			x = aXMP ? iCache.get(aFil.toString()) : iCache.get(sXMLPrfx + aFil.toString());	
			if(x != null && !iNeverExpires && !x.IsStillValid()) {
				Clear(aFil);
				x = null;
			}
			if(x == null)
			{
				synchronized(iLock) { iCacheNoHits++; }
				doc = ExtractDOM(aFil, aXMP, iNSAware);
				x = new TXMP(aFil, doc);
				if(aXMP) {
					iCache.put(aFil.toString(), x);
				}
				else {
					iCache.put(sXMLPrfx + aFil.toString(), x);
				}

			}
			else {
				synchronized(iLock) { iCacheHits++; }
			}
		}
		return x;
	}



	//================================
	//purpose: allow to distinguish between file content
	//objects which either have or do not have XMP.
	//A valid cache entry counts as XMP being present; otherwise
	//the content is extracted, and any failure counts as no XMP.
	public boolean HasXMP(File aFil, boolean aXMP)
		throws Exception
	{
		boolean hasXMP = false;
		TXMP x = null;
		Document[] doc = null;
		synchronized(this)
		{
			x = aXMP ? iCache.get(aFil.toString()) : iCache.get(sXMLPrfx + aFil.toString());	
			if(x != null) {
				if(iNeverExpires || x.IsStillValid()) {
					hasXMP = true;
				} else {
					Clear(aFil);
					x = null;
				}
			}
			if(x == null)
			{
				//try in case nonsense is in File Content or could not find
				try {
					// Any failure, including an unreadable file, counts as no XMP. The extracted
					// documents are not cached, so a later resolve extracts the file again.
					doc = ExtractDOM(aFil, aXMP, iNSAware);
				} 
				catch(Throwable t) {
				}
				if(doc != null) {
					hasXMP = true;
				}
			}
		}
		return hasXMP;
	}



	//================================
	private Document[] ExtractDOM(File aFil, boolean aXMP,
		boolean aNsAware)
		throws Exception
	{
		XMPExtracter xmpextracter = new XMPExtracter(aFil, aNsAware);
		Document[] doc;
		synchronized(iLock) {
			if(aXMP)
				iCountXMPExtracted++;
			else
				iCountXMLExtracted++;
		}
		// The counter is incremented before extraction, so failed extractions are counted too.
		doc = aXMP ? xmpextracter.ExtractDOM() : xmpextracter.ParseAsXML();
		xmpextracter.Free();
		return doc;
	}



	//================================
	private static String Node2String(Node aNod,
		boolean aCleanWhiteSpaces, boolean aOmitXMLHeader)
	{
		String out = null;
		try {
			BGM_TByteArrayOutputStream bao = new BGM_TByteArrayOutputStream(2048);
			Transformer trn = TransformerFactory.newInstance().newTransformer();
	trn.setOutputProperty(OutputKeys.INDENT, aCleanWhiteSpaces ? "yes" : "no");
	trn.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, aOmitXMLHeader ? "yes" : "no");
	trn.transform(
						new DOMSource(aNod),
						new StreamResult(bao));
			// Only the first size() bytes of the buffer hold output. Any failure returns null.
			out = new String(bao.GetBuf(), 0, bao.size(), "UTF-8");
		} catch(Throwable t) {}
	return out;
	}



	//============================================================
	private static class TXMP
	{
		File		iFil;		//for cache controlling
		long		iMdf;
		Document[]	iDocs;
		NamespaceContext[]	iNSCs;
		XPath[]		iXPs;
		private static XPathFactory sXPathFactory;	//shared between the XPath creations



		//============================================================
		TXMP(File aFil, Document[] aDocs)
		{
			iFil = aFil;
			//lazy-cache aware
			iMdf = (aFil != null) ? aFil.lastModified() : Long.MAX_VALUE;
			iDocs = aDocs;
		}



		//================================
		//Valid as long as the file's lastModified() still matches
		//the value recorded when this entry was created.
		boolean IsStillValid()
		{
			boolean valid = false;
			try {
				long mdf = iFil.lastModified();
				// Valid only while lastModified() is positive and within 2 ms of the recorded
				// value. For example, recorded 1000 and now 1002 is still valid, but 1003 is not.
				// A missing file reports 0 and so is invalid. A TXMP built without a file throws
				// here, which is caught, so it is never valid.
				valid = (mdf > 0) && (Math.abs(mdf - iMdf) < 3); //ms
			} catch(Throwable t) {
			}
			return valid;
		}



		//================================
		Document[] GetDocs()
		{
			return iDocs;
		}



		//================================
		private synchronized void PrepareForXPath()
		{
			if(iXPs == null && iDocs != null) {	//lazy initialization
				iNSCs = new NamespaceContext[iDocs.length];
				iXPs  = new XPath[iDocs.length];
				for(int i = 0; i < iNSCs.length; i++) {
					// Namespace contexts are built first because each XPath instance is bound to
					// the context of its document.
					iNSCs[i] = MakeNamespaceContext(iDocs[i].getDocumentElement());
				}
				for(int i = 0; i < iXPs.length; i++) {
					iXPs[i] = MakeXPathInst(iNSCs[i]);
				}
			}
		}



		//================================
		//also called from static ResolveAsString(Document[] aDoc, String aXPath)
		private String GetXPathValue(String aXPath) throws Exception
		{
			// The separator is not used in string mode.
			return GetXPathValue(aXPath, true, "");
		}



		//================================
		//First try to get the result as a node set; if the expression
		//does not yield one, evaluate it as a String instead.
		private String evaluateExpression( XPath xpath, String xPathExpression, String aIter, Document doc )
			throws XPathExpressionException
		{
			String xPathResult = null;
			NodeList	iter;
			try {
				iter = (NodeList)xpath.evaluate(xPathExpression, doc, XPathConstants.NODESET);
			} catch(XPathExpressionException e1) {
				// Expressions that do not yield a node set, such as count(...), throw here and are
				// returned as their string value.
				return xpath.evaluate(xPathExpression, doc);
			}

			// An empty node set gives null, not an empty string.
			if(iter != null && iter.getLength() > 0)
			{
				StringBuffer buf = new StringBuffer(300);
				StringWriter sw = null;
				Transformer transformer = null;
				for(int i = 0; i < iter.getLength(); i++)
				{
					Node node = iter.item(i);
					// Element nodes have no node value and are serialized instead. Attribute and
					// text nodes contribute their value directly.
					String val = node.getNodeValue();
					if(val == null) {
						try {
							//shared for multiple use
							if(transformer == null) {
								transformer = TransformerFactory.newInstance().newTransformer();
								transformer.setOutputProperty(OutputKeys.INDENT, "yes");
								transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
							}
							if(sw == null) {
								sw = new StringWriter(300);
							}
							else {
								sw.getBuffer().setLength(0);
							}
							transformer.transform(new DOMSource(node), new StreamResult(sw));
							val = TNormalizeXMLString(sw.toString().trim());
						} catch(Exception e) { e.printStackTrace(); }
					}
					if(i > 0) {
						buf.append(aIter);
					}
					buf.append(val);
				}
				xPathResult = buf.toString();
			}
			return xPathResult;
		}



		//================================
		private String GetXPathValue(String aXPath, boolean aAsString, String aIter)
				throws Exception
		{
			String out = null;
			PrepareForXPath();
			if(iXPs != null)
			{
				// Runs from the last document to the first and stops at the first non-null result,
				// so later documents take precedence over earlier ones.
				for(int i = iXPs.length - 1; i >= 0 && out == null; i--) {
					//serialize access to each XPath instance
					synchronized(iXPs[i]) {
						if(aAsString == false) {
							out = evaluateExpression(iXPs[i],aXPath, aIter, iDocs[i]);
						}
						else {
							// In string mode the expression is evaluated against the root element,
							// while node-set mode uses the document node. Relative paths can
							// therefore differ between the two modes.
							out = (String)iXPs[i].evaluate(aXPath,
									iDocs[i].getDocumentElement(),
									XPathConstants.STRING);
							if(out != null && out.length() <= 0) {
								//an empty string may mean the node does not exist;
								//check for the node to tell both cases apart
								Object n = iXPs[i].evaluate(aXPath,
									iDocs[i].getDocumentElement(),
									XPathConstants.NODE);
								if(n == null)		//did not exist at all
									out = null;
							}
						}
					}
				}
			}
			return out;
		}



		//================================
		private static NamespaceContext MakeNamespaceContext(Element aEle)
		{
			NamespaceContextSimpleProvider npc = new NamespaceContextSimpleProvider();
			npc.ExtractNamespaceInfo(aEle, null, true);
			return npc;
		}



		//================================
		private static XPath MakeXPathInst(NamespaceContext aNsC)
		{
			if(sXPathFactory == null) {
				sXPathFactory = XPathFactory.newInstance();
			}
			XPath xp = sXPathFactory.newXPath();
			xp.setNamespaceContext(aNsC);
			return xp;
		}

	}	//end of TXMP



	//================================
	/*
	 * Algorithm:
	 * Expand each self-closing tag <tag .../>
	 * into an open/close pair <tag ...></tag>
	 */
	public static String TNormalizeXMLString(String aInputXML)
	{
		if(aInputXML == null) return null;
		if(aInputXML.length() <= 0) return aInputXML;
		// Called with aAllowDlmtInsideLine false, so a self-closing tag whose text spans a line
		// break is left unexpanded.
		int delimitnum[] = FindDelimiterPair(aInputXML, "<", "/>", false);
		if(delimitnum == null) return aInputXML;
		StringBuffer buf = new StringBuffer(aInputXML.length()+40);
		String remainingString = aInputXML;
		do
		{
			// Starts two characters past the "<" to skip the bracket and the first name character.
			// Without a space inside the tag, the name runs up to "/>". For example, "<br/>"
			// becomes "<br></br>", and "<a><b x='1'/></a>" becomes "<a><b x='1'></b></a>".
			int spacePos = remainingString.indexOf((int)' ', delimitnum[0]+2);
			if(spacePos <= delimitnum[0] || spacePos >= delimitnum[1]) {
				spacePos = delimitnum[1];
			}
			buf.append(remainingString.substring(0,delimitnum[1]));
			buf.append("></");
			buf.append(remainingString.substring(delimitnum[0]+1,spacePos));
			buf.append(">");
			remainingString = remainingString.substring(delimitnum[1]+2);
			delimitnum = FindDelimiterPair(remainingString, "<", "/>", false);
		}
		while(delimitnum != null);
		buf.append(remainingString);
		return buf.toString();
	}



	//================================
	private static int[] FindDelimiterPair(
			String aString,
			String aInDlmtL,
			String aInDlmtR,
			boolean aAllowDlmtInsideLine)
	{
		int[] out = null;
		if(aString == null) return out;
		int nstart = 0;
		while(true)
		{
			int cend = aString.indexOf(aInDlmtR, nstart);
			// A "/>" at index 0 cannot have a "<" before it, so the search stops there.
			if(cend <= 0) {
				break;
			}
			// Takes the nearest "<" before the "/>", which is the start of the self-closing tag.
			int cstart = aString.lastIndexOf(aInDlmtL,cend);
			if(cstart < 0) {
				nstart = cend + aInDlmtR.length();
				continue;
			}
			if(aAllowDlmtInsideLine == false) {
				// The first newline after the "<" decides whether the pair spans lines. If it
				// does, the search continues after this "/>".
				int nextNL = aString.indexOf("\n",cstart);
				if(nextNL > cstart && nextNL < cend) {
					nstart = cend + aInDlmtR.length();
					continue;
				}
			}
			out = new int[2];
			out[0] = cstart;
			out[1] = cend;
			break;
		}
		return out;
	}

}
