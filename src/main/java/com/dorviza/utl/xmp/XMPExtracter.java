/*
 * Scans a file or stream for embedded XMP packets bounded by xpacket begin and end processing
 * instructions. It either copies each packet's bytes to a caller's stream or parses each packet
 * into a DOM. When several packets are parsed, they are ordered by a modify-date text read from
 * each document, with the tag names, default and direction set through system properties. Parsers
 * come from two lazily created shared factories, one namespace-aware and one not, with external
 * entity and DTD loading turned off. main wraps this as a command-line tool that prints packets,
 * parses a whole file as XML, or evaluates an XPath through XMPXPathHandler.
 */
package com.dorviza.utl.xmp;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.dorviza.utl.sea.BMByteSearch;
import com.dorviza.utl.sea.BMByteSearchStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * helper to locate inline xmp-data sections and optional parse it into a dom 
 */
public class XMPExtracter {
	/**
	 * The begin pattern stops before the attribute value, so any begin value matches.
	 */
	private static byte[] sTagXMPBegin1 = "<?xpacket begin=".getBytes();
	private static byte[] sTagXMLInstrEnd = "?>".getBytes();
	private static byte[] sTagXMPEnd = "<?xpacket end=".getBytes();
	
	@SuppressWarnings("unused")
	private static byte[] sTagXMPId = "W5M0MpCehiHzreSzNTczkc9d".getBytes();
	
	/**
	 * Semicolon-separated element names are tried in order to find each packet's sort key.
	 */
	private static String[] sMultiXMPSortKey;
	/**
	 * Used as the sort key when a packet has no modify date at all.
	 */
	private static String sMXDefaultSortKeyValue = System.getProperty("xmp.multi.defval","1900");
	/**
	 * Any integer above zero reverses the order to newest first.
	 */
	private static boolean sMXSortDesc = Integer.getInteger("xmp.multi.desc",0).intValue() > 0;
	
	static {
		sMultiXMPSortKey = System.getProperty("xmp.multi.sort","xmp:ModifyDate;xap:ModifyDate").split(";");
	}
	
	/**
	 * volatile makes the double-checked lazy creation in GetXMLDocBuilder publish fully configured
	 * factories to other threads.
	 */
	private static volatile DocumentBuilderFactory sBuilderFactory,sBuilderFactoryNSA;
	
	private File iFil;
	private InputStream iInp;
	
	/**
	 * The File constructors default to namespace-aware parsing, and the InputStream constructors
	 * default to not namespace-aware.
	 */
	private boolean iNSAware = true;
	
	public XMPExtracter(File filOnDeck) {
		this(filOnDeck,true);
	}
	public XMPExtracter(File filOnDeck,boolean nsAware) {
		iFil = filOnDeck;
		iNSAware = nsAware;
	}

	public XMPExtracter(InputStream stream) {
		this(stream,false);
	}
	public XMPExtracter(InputStream stream,boolean nsAware) {
		iInp = stream;
		iNSAware = nsAware;
	}
	
	/**
	 * Only drops references: a caller-supplied stream is not closed here, and DoExtractXMP closes
	 * only the streams it opens from the file.
	 */
	public void Free() {
		iFil = null;
		iInp = null;
	}
	
	/**
	 * returns the found XMP sections parsed as dom 
	 * (or null if no such exists).
	 * In case multiple sections are present - they will be sorted according to a datestamp (optional).
	 */
	public Document[] ExtractDOM()
	throws Exception {
		return DoExtractXMP(null);
	}
	
	public void ExtractBytes(OutputStream xop) 
	throws Exception {
		DoExtractXMP(xop);
	}
	
	
	/**
	 * With xop set, packets are copied raw and nothing is parsed. Otherwise each packet is
	 * buffered, parsed and collected.
	 */
	private Document[] DoExtractXMP(OutputStream xop) 
	throws Exception {
		BMByteSearchStream sst;
		Document[] docz = null;
		ArrayList docs = null;
		long xptb;
		InputStream inp = iInp;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		
		if (iFil != null) {
			if (iFil.exists() == false) {
				throw new FileNotFoundException("" + iFil);
			}
			fis = new FileInputStream(iFil);
			bis = new BufferedInputStream(fis,16384);
			inp = bis;
		}
		if (inp == null){
			throw new Exception("No input stream");
		}
		try {
			BMByteSearch bmBeginSig = new BMByteSearch(sTagXMPBegin1);
			sst = new BMByteSearchStream(inp,bmBeginSig,8192);
			BGM_TByteArrayOutputStream baos = null;
			Document xdoc = null;
			DocumentBuilder bldr = null ;
			// A negative result means no further begin tag exists in the input.
			while((xptb = sst.skipTo()) >= 0) {
				if (xop != null) {
					/* just stream into given target stream */
					PumpXMPInto(xop,sst);
				} else {
					// One buffer is reused for every packet through reset, so each parse sees only
					// the current packet.
					if (baos == null) {
						baos = new BGM_TByteArrayOutputStream(8192); 
					} else {
						baos.reset();
					}
					PumpXMPInto(baos,sst);
					if (bldr == null) {
						/* get rdy to parse */
						bldr = GetXMLDocBuilder(iNSAware);
					}
					// Parses just the first size() bytes of the buffer, so bytes left from an
					// earlier, longer packet are ignored.
					xdoc = bldr.parse(new ByteArrayInputStream(baos.GetBuf(),0,baos.size()));
					if (docs == null) {
						docs = new ArrayList(5);
					}
					docs.add(xdoc);
				}
				// FillUntil switched the search to the end tags, so the begin pattern must be
				// restored before the next skipTo.
				sst.setPattern(bmBeginSig);
			}
		
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (bis != null) {
				try { bis.close(); } catch (Throwable t) {}
			}
			if (fis != null) {
				try { fis.close(); } catch (Throwable t) {}
			}
		}
		
		// Returns null rather than an empty array when no packet was found, and always returns
		// null in raw mode because docs is never created.
		if (docs != null &&
			docs.size() > 0) {
			if (docs.size() <= 1) {
				/* just go with first doc */
				docz = new Document[docs.size()];
				docs.toArray(docz);
			} else {
				/* sort xmp's according to some modify-date info */
				docz = SortXMPs(docs);
			}
		}
		return docz;
	}
	
	
	private static Document[] SortXMPs(ArrayList docz) {
		// Each key is computed once in the TXD constructor, so the comparator never searches a
		// DOM.
		TXD[] txds = new TXD[docz.size()];
		int di = 0;
		for(Iterator docit = docz.iterator();docit.hasNext();) {
			txds[di++] = new TXD((Document)docit.next());
		}
		/* sort */
		Arrays.sort(txds,new TXDComparator(sMXSortDesc));
		Document[] sdoc = new Document[txds.length];
		for(int i=0;i<txds.length;i++) {
			sdoc[i] = txds[i].iDoc;
		}
		return sdoc;
	}
	
	
	private static class TXD {
		private String iSortKey;
		private Document iDoc;
		
		TXD(Document doc) {
			iDoc = doc;
			iSortKey = LookupKey(sMultiXMPSortKey);
		}
		/**
		 * use one of the given key-names in the correct order
		 */
		private String LookupKey(String[] keyz) {
			String key = null;
			NodeList nl;
			Element el;
			for(int ki=0;key == null && ki<keyz.length;ki++) {
				// Names are matched as qualified tag names, so "xmp:ModifyDate" finds only
				// elements written with that exact prefix.
				nl = iDoc.getDocumentElement().getElementsByTagName(keyz[ki]);
				if (nl != null &&
					nl.getLength() > 0) {
					el = (Element)nl.item(0);
					key = GetElText(el);
				}
			}
			if (key == null) {
				/* last resort: any modify-date */
				nl = iDoc.getDocumentElement().getElementsByTagName("*");
				if (nl != null) {
					for(int ni=0;key == null && ni<nl.getLength();ni++) {
						Node nd = nl.item(ni);
						if (nd instanceof Element) {
							String ndName = nd.getNodeName();
							if (ndName != null &&
								ndName.endsWith("ModifyDate")) {
								key = GetElText((Element)nd);
							}
						}
					}
				}
				
			}
			return key != null?key:sMXDefaultSortKeyValue;
		}
	}
	
	private static class TXDComparator
	implements Comparator<TXD> {
		private boolean iDesc;
		TXDComparator(boolean desc) {
			iDesc = desc;
		}
		@Override
		public boolean equals(Object obj) {
			if (obj != null) {
				return obj instanceof TXDComparator;
			}
			return false;
		}
		@Override
		public int compare(TXD txd1, TXD txd2) {
			// Keys compare as plain strings, so dates order correctly only in a shared fixed-width
			// form such as "2011-03-01T10:00". The default "1900" sorts before any key starting
			// with "2". Arrays.sort on objects is stable, so equal keys keep file order.
			int rc = txd1.iSortKey.compareTo(txd2.iSortKey);
			if (iDesc) {
				rc = -1 * rc;
			}
			return rc;
		}
	}
	
	private static String GetElText(Element el) {
		String rc = null;
		final Text tn = GetElTextAsEl(el);
		if (tn != null) {
			rc = tn.getNodeValue();
		}
		return rc;
	}
	
	/**
	 * Only TEXT_NODE counts here, so a date held in CDATA gives no key from that element.
	 */
	private static Text GetElTextAsEl(Element el) {
		Text tn = null;
		if (el != null) {
			Node sb = el.getFirstChild();
			while(tn == null && sb != null) {
				if (sb.getNodeType() == Node.TEXT_NODE){
					tn = (Text)sb;
				} else  {
					sb = sb.getNextSibling();
				}
			}
		}
		return tn;
	}

	
	/*
	 * stream out everything 'until' the xmp-end tag 
	 */
	private static void PumpXMPInto(OutputStream xop,BMByteSearchStream sst) 
	throws IOException {
		byte[] buf = new byte[4096];
		/* read until xpacket-end */
		if (FillUntil(xop,sst,sTagXMPEnd,buf)) {
			/* read until end-of-xml-instr */
			FillUntil(xop,sst,sTagXMLInstrEnd,buf);
		}
	}

	private static boolean FillUntil(OutputStream xop,BMByteSearchStream sst,byte[] until,byte[] buf) 
	throws IOException {
		int sz;
		BMByteSearch bsi = new BMByteSearch(until);
		boolean found = false;
		sst.setPattern(bsi);
		while (true) {
			// Here a positive result is a byte count, -2 means the pattern was reached, and -1
			// means end of input.
			sz = sst.readTo(buf,0,buf.length);
			if (sz > 0) {
				xop.write(buf,0,sz);
			} else if (sz == -2) {
				/* stopped readTo at the xmp-end-tag */
				found = true;
				break;
			} else if (sz == -1) {
				/* end of input */
				break;
			}
		}
		if (found) {
			/* eats the xpacket-end tag */
			xop.write(until);
			sst.skip(until.length);
		}
		return found;
	}

	/**
	 * parse the doc as XML-doc
	 */
	public Document[] ParseAsXML()
	throws Exception {
		// A one-element array gives callers the same shape that ExtractDOM returns.
		Document[] docz = new Document[1];
		DocumentBuilder bldr = GetXMLDocBuilder(iNSAware);
		InputStream inp = iInp;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		
		if (iFil != null) {
			if (iFil.exists() == false) {
				throw new FileNotFoundException("" + iFil);
			}
			fis = new FileInputStream(iFil);
			bis = new BufferedInputStream(fis,16384);
			inp = bis;
		}
		if (inp == null){
			throw new Exception("No input stream");
		}
		try {
			docz[0] = bldr.parse(inp);
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (bis != null) {
				try { bis.close(); } catch (Throwable t) {}
			}
			if (fis != null) {
				try { fis.close(); } catch (Throwable t) {}
			}
		}
		return docz;
	}
	
	
	/**
	 * Factories are created once and shared. A new builder is made on every call because a
	 * DocumentBuilder is not guaranteed to be thread-safe.
	 */
	private static DocumentBuilder GetXMLDocBuilder(boolean nsAware) 
	throws Exception {
		DocumentBuilder bldr = null;
		if (nsAware) {
			if (sBuilderFactoryNSA == null) {
				synchronized (XMPExtracter.class) {
					if (sBuilderFactoryNSA == null) {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						dbf.setValidating(false);
						dbf.setNamespaceAware(true);
						DisableExternalEntities(dbf);
						sBuilderFactoryNSA = dbf;
					}
				}
			}
			bldr = sBuilderFactoryNSA.newDocumentBuilder();
		} else {
			if (sBuilderFactory == null) {
				synchronized (XMPExtracter.class) {
					if (sBuilderFactory == null) {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						dbf.setValidating(false);
						DisableExternalEntities(dbf);
						sBuilderFactory = dbf;
					}
				}
			}
			bldr = sBuilderFactory.newDocumentBuilder();
		}
		return bldr;
	}
	
	/* keep the parser from resolving external entities and DTDs */
	private static void DisableExternalEntities(DocumentBuilderFactory dbf) {
		// All three settings share one try, so if the parser rejects one feature, the features
		// after it are not set either.
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
		} catch (ParserConfigurationException ex) {
		}
	}
	
private static void StreamNode(Node node,OutputStream ostr) 
throws Exception {
	TransformerFactory tx = null;
	tx = TransformerFactory.newInstance();

	Transformer transformer = null;
	transformer = tx.newTransformer();
	
	transformer.setOutputProperty("indent","yes");
	DOMSource src = new DOMSource(node);
	StreamResult outxml = new StreamResult(ostr);
	transformer.transform(src,outxml);
}

	public static void main(String[] args) {
		int pargi=0;
		boolean doRaw = false;
		boolean parseXML = false;
		String fileToScan = null,outFile = null;
		String xpath = null;
		// Any unrecognised argument is taken as the input file, and the last one wins.
		while(pargi < args.length) {
			String argi = args[pargi];
			pargi++;
			if (argi.equals("-help")) {
				PrintUsage(true);
			} else if (argi.equals("-raw")) {
				doRaw = true;
			} else if (argi.equals("-outf")) {
				// PrintUsage ends the JVM through System.exit(0), so a flag missing its value
				// stops the run before the array index is read.
				if (pargi>=args.length) {
					PrintUsage(false);
				}
				outFile = args[pargi]; pargi++;
			} else if (argi.equals("-xpath")) {
				if (pargi>=args.length) {
					PrintUsage(false);
				}
				xpath = args[pargi]; pargi++;
			} else if (argi.equals("-parsexml")) {
				parseXML = true;
			} else  {
				fileToScan = argi;
			}
		}
		
		if (fileToScan == null) {
			PrintUsage(false);
		}
		if (doRaw) {
			/* xpath is not supported with raw streaming */
			xpath = null;
		}
		
		FileOutputStream fos = null;
		OutputStream ostr = System.out;
		boolean closeostr = false;
		
		try {
			// Status lines always go to System.out, even when -outf sends the document output to a
			// file.
			System.out.println("");
			if (outFile != null) {
				fos = new FileOutputStream(outFile);
				ostr = fos;
				closeostr = true;
			}
			// -parsexml takes precedence over -raw.
			if (parseXML) {
				System.out.println("Parsing as xml:<" + fileToScan + ">");
				System.out.println("");
				XMPExtracter ext = new XMPExtracter(new File(fileToScan));
				/* just parse xml to look at */
				Document[] docz = ext.ParseAsXML();
				ext.Free();
				if (xpath == null) {
					/* just show content of inputfile */
					StreamNode(docz[0],ostr);
				} else {
					String vstr = XMPXPathHandler.ResolveAsString(docz,xpath);
					System.out.println("XPath <" + xpath + "> evaluated to <" + vstr + ">");
				}
			} else {
				XMPExtracter ext = new XMPExtracter(new File(fileToScan));
				if (doRaw) {
					System.out.println("Scanning for XMP data(raw) in:<" + fileToScan + ">");
					System.out.println("");
					ext.ExtractBytes(ostr);
				} else {
					System.out.println("Scanning for XMP data(as XML) in:<" + fileToScan + ">");
					System.out.println("");
					Document[] docz = ext.ExtractDOM();
					if (docz == null) {
						System.out.println("No XMP data found in " + fileToScan);
					} else {
						if (xpath == null) {
							for(int di=0;di<docz.length;di++) {
								if (di > 0) System.out.println("");
								StreamNode(docz[di],ostr);
							}
						} else {							
							String vstr = XMPXPathHandler.ResolveAsString(docz,xpath);
							System.out.println("XPath <" + xpath + "> evaluated to <" + vstr + ">");
						}
					}
				}
			}
			ostr.flush();
			// Only a file stream opened here is closed, which leaves System.out open.
			if (closeostr) {
				ostr.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void PrintUsage(boolean detailed) {
		System.out.println("Find and extract XMP section(s) from the given file");
		System.out.println("Usage:< file> options");
		System.out.println("options:             ");
		if (detailed)
			System.out.println("  -raw               : find XMP but do not parse as XML");
		System.out.println("  -outf <outputfile> : stream XMP into given file");
		if (detailed)
			System.out.println("  -parsexml          : just parse inputfile as XML");
		if (detailed)
			System.out.println("  -xpath <expr>      : evaluate the xpath expr");
		System.out.println("  -help");
		// Holds the double-quote character used to build the quoted XPath in the usage example.
		int q = (int)'"';
		if (detailed)
			System.out.println("Example: d:\\data\\JobContainer\\TestJob\\LenFiles\\box_c.len  -xpath " + (char)q + "//*[local-name()=" + (char)q + "vsize" + (char)q + "]" + (char)q);
		System.exit(0);
	}

}
