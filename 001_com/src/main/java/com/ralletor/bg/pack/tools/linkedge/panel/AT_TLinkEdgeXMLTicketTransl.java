/*
 * Converts LinkEdge ticket options between a typed option Hashtable and string attributes on one
 * XML element. LoadOptionsDict turns typed values keyed by option names into strings under the
 * matching XML attribute names, then stores them on the LinkEdge parameter element through
 * PutElementAttributes. GetOptionsDict reads those attributes back and retypes them through
 * ConvertAttributeToOption and ConvertToType. GetXML serializes the current document body as UTF-8
 * bytes. A document must exist first, created with NewDocument or read with LoadXML, as main does
 * before each round trip.
 */
package com.ralletor.bg.pack.tools.linkedge.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_IXMLTicketTransl;

import java.util.Hashtable;

/**
 * Class that converts ticket options between Java represetenatation and XML represetation.<br>
 * The XML representation is a special format in which all values are represented by a String
 * instead of the proper type (Integer, Boolean).<br> 
 * 
 */
public class AT_TLinkEdgeXMLTicketTransl extends AT_IXMLTicketTransl
{
	//Convert an existing string to a <code>Boolean</code>, <code>Double</code>, <code>Integer</code>, or <code>String</code> 
	private static Object ConvertToType(String aInput, String aDestType)
	{
		// Any destination type other than the three checked, such as "String", returns the input
		// text unchanged.
		Object destObject = aInput;
		
		if (aDestType.equals("Boolean")) {
			// Only "true", in any letter case, gives true; any other text, such as "yes" or "1",
			// gives false.
			destObject = Boolean.valueOf(aInput);
		}
		else
		if (aDestType.equals("Double")) {
			// A non-numeric text throws NumberFormatException, which is not caught here and
			// reaches the caller of GetOptionsDict.
			destObject = Double.valueOf(aInput);
		}
		else
		if (aDestType.equals("Integer")) {
			destObject = Integer.valueOf(aInput);
		}
	
		return destObject;
	}
	
	//Tries to retrieve the attribute defined in <code>aAttribute</code> from <code>aInputHashtable</code> and 
	//converts it to he type found in <code>aDestType</code>. The result is stored under the NVP <code>aOption</code> in
	//<code>aOutputHashtable</code>.
	private boolean ConvertAttributeToOption(Hashtable aInputHashtable, String aAttribute, String aDestType, Hashtable aOutputHashtable, String aOption)
	{
		String attrVal = (String)aInputHashtable.get(aAttribute);

		// A missing or empty attribute leaves the option out of the output table. The false result
		// is ignored by every caller shown.
		if (attrVal == null || attrVal.equals(""))
			return false;
	
		aOutputHashtable.put(aOption, ConvertToType(attrVal, aDestType));
		return true;
	}

	public AT_TLinkEdgeXMLTicketTransl(boolean aEncryption) {
		super(aEncryption);
	}

	public boolean LoadOptionsDict(Hashtable aIn)
	{
		Hashtable lOut1 = new Hashtable();
		Object l0;
		Object l1;
	
		l0 = aIn.get(LinkEdge_IOptionNames.sPAF);
		if (l0 != null)
			lOut1.put(LinkEdge_IXMLNames.sPAF, l0.toString());

		l0 = aIn.get(LinkEdge_IOptionNames.sXML);
		if (l0 != null)
			lOut1.put(LinkEdge_IXMLNames.sXML, l0.toString());

		l0 = aIn.get(LinkEdge_IOptionNames.sXMLXMP);
		if (l0 != null)
			lOut1.put(LinkEdge_IXMLNames.sXMLXMP, l0.toString());

		l0 = aIn.get(LinkEdge_IOptionNames.sIncFonts);
		if (l0 != null)
			lOut1.put(LinkEdge_IXMLNames.sIncFonts, l0.toString());

		l0 = aIn.get(LinkEdge_IOptionNames.sUnPackLoc);
		if (l0 != null)
			lOut1.put(LinkEdge_IXMLNames.sUnPackLoc, l0.toString());

		l0 = aIn.get(LinkEdge_IOptionNames.sPassWord);
		if (l0 != null)
			lOut1.put(LinkEdge_IXMLNames.sPassWord, l0.toString());

		l0 = aIn.get(LinkEdge_IOptionNames.sPassWordString);
		// The password object is stored as it is, without toString, unlike the other options.
		if (l0 != null)
			lOut1.put(LinkEdge_IXMLNames.sPassWordString, l0);

		l0 = aIn.get(LinkEdge_IOptionNames.sXMLMetric);
		// XMLMetric is always written. A BG_TUInt32 of 1 gives "true" and any other BG_TUInt32
		// gives "false". A missing value or one of another type gives "true".
		if (l0 != null && (l0 instanceof BG_TUInt32))
			if (((BG_TUInt32)l0).intValue() == 1)
				lOut1.put(LinkEdge_IXMLNames.sXMLMetric, new String("true"));
			else
				lOut1.put(LinkEdge_IXMLNames.sXMLMetric, new String("false"));
		else
			lOut1.put(LinkEdge_IXMLNames.sXMLMetric, new String("true"));

		l0 = aIn.get(LinkEdge_IOptionNames.sJPEG);
		if (l0 != null)
			lOut1.put(LinkEdge_IXMLNames.sJPEG, l0.toString());

		// The flag decides whether the resolution or the row and column counts go to the XML,
		// never both. The flag itself is not written, so a round trip keeps only whichever set was
		// chosen. A present value that is not a Boolean throws ClassCastException.
		l0 = aIn.get(LinkEdge_IOptionNames.sJPEGResolutionFixed);

		// a missing flag counts as a fixed resolution (the registered default)
		if (l0 == null || ((Boolean)l0).booleanValue())
		{
			// add resolution
			l1 = aIn.get(LinkEdge_IOptionNames.sJPEGResolution);
			if (l1 != null)
				lOut1.put(LinkEdge_IXMLNames.sJPEGResolution, l1.toString());
		}
		else 
		{
			// add rows/cols
     		l1 = aIn.get(LinkEdge_IOptionNames.sJPEGNumberOfRows);
			if (l1 != null)
	     		lOut1.put(LinkEdge_IXMLNames.sJPEGNumberOfRows, l1.toString());

			l1 = aIn.get(LinkEdge_IOptionNames.sJPEGNumberOfCols);
			if (l1 != null)
				lOut1.put(LinkEdge_IXMLNames.sJPEGNumberOfCols, l1.toString());
		}


		l0 = aIn.get(LinkEdge_IOptionNames.sJPEGCompression);
		if (l0 != null)
			lOut1.put(LinkEdge_IXMLNames.sJPEGCompression, l0.toString());

		l0 = aIn.get(LinkEdge_IOptionNames.sJPEGAntiAlias);
		if (l0 != null)
			lOut1.put(LinkEdge_IXMLNames.sJPEGAntiAlias, l0.toString());

		// All collected attributes are written to the single parameter element in one call, so a
		// document must already exist.
		PutElementAttributes(LinkEdge_IXMLNames.sLinkEdgeParam, lOut1);
		
		return true;
	}

	public Hashtable GetOptionsDict()
	{
		Hashtable lOptions;

		lOptions = new Hashtable();

		//Get the attributes for the LinkEdge element
		Hashtable lMetric = GetElementAttributes(LinkEdge_IXMLNames.sLinkEdgeParam);

		// Options whose attributes are absent are left out, so the result holds only what the XML
		// carried and no defaults.
		ConvertAttributeToOption(lMetric, LinkEdge_IXMLNames.sPAF,              "Boolean",     lOptions, LinkEdge_IOptionNames.sPAF);
		ConvertAttributeToOption(lMetric, LinkEdge_IXMLNames.sXML,              "Boolean",     lOptions, LinkEdge_IOptionNames.sXML);
		ConvertAttributeToOption(lMetric, LinkEdge_IXMLNames.sXMLXMP,           "Boolean",     lOptions, LinkEdge_IOptionNames.sXMLXMP);
		ConvertAttributeToOption(lMetric, LinkEdge_IXMLNames.sJPEG,             "Boolean",     lOptions, LinkEdge_IOptionNames.sJPEG);
		ConvertAttributeToOption(lMetric, LinkEdge_IXMLNames.sIncFonts,         "Boolean",     lOptions, LinkEdge_IOptionNames.sIncFonts);
		ConvertAttributeToOption(lMetric, LinkEdge_IXMLNames.sUnPackLoc,        "Boolean",     lOptions, LinkEdge_IOptionNames.sUnPackLoc);
		ConvertAttributeToOption(lMetric, LinkEdge_IXMLNames.sPassWord,         "Boolean",     lOptions, LinkEdge_IOptionNames.sPassWord);
		ConvertAttributeToOption(lMetric, LinkEdge_IXMLNames.sPassWordString,   "String",      lOptions, LinkEdge_IOptionNames.sPassWordString);

		// "true" maps back to BG_TUInt32 1 and any other non-empty text maps to 0. An absent
		// attribute leaves XMLMetric unset.
		String lMetricAttr = (String)lMetric.get(LinkEdge_IXMLNames.sXMLMetric);
		if (lMetricAttr != null && !lMetricAttr.equals(""))
		{
			Boolean lCheckIt = Boolean.valueOf(lMetricAttr);

			if (lCheckIt)
					lOptions.put(LinkEdge_IOptionNames.sXMLMetric, new BG_TUInt32(1L));
			else
					lOptions.put(LinkEdge_IOptionNames.sXMLMetric, new BG_TUInt32(0L));
		}

		// Row and column counts come back as String values, not as BG_TUInt32.
		ConvertAttributeToOption(lMetric, LinkEdge_IXMLNames.sJPEGNumberOfRows, "String",      lOptions, LinkEdge_IOptionNames.sJPEGNumberOfRows);
		ConvertAttributeToOption(lMetric, LinkEdge_IXMLNames.sJPEGNumberOfCols, "String",      lOptions, LinkEdge_IOptionNames.sJPEGNumberOfCols);

		// Resolution and compression are parsed as Double. For example, "72.0" becomes 72.0.
		ConvertAttributeToOption(lMetric, LinkEdge_IXMLNames.sJPEGResolution,   "Double",      lOptions, LinkEdge_IOptionNames.sJPEGResolution);
		ConvertAttributeToOption(lMetric, LinkEdge_IXMLNames.sJPEGCompression,  "Double",      lOptions, LinkEdge_IOptionNames.sJPEGCompression);
		ConvertAttributeToOption(lMetric, LinkEdge_IXMLNames.sJPEGAntiAlias,    "String",      lOptions, LinkEdge_IOptionNames.sJPEGAntiAlias);

		return lOptions;
	}

    public byte[] GetXML()
	{
		// 1024 is only the starting capacity; the buffer grows as GetXMLBody appends.
		StringBuffer TempBuffer = new StringBuffer(1024);

		byte[] lXML = null;

		GetXMLBody(TempBuffer);
		
		try
		{
			// On an encoding failure the stack trace is printed and null is returned in place of
			// bytes.
			lXML = TempBuffer.toString().getBytes("UTF-8");
			return lXML;
		}
		catch (Exception x)
		{
			x.printStackTrace();
			return null;
		}
	}

	/**
	 * Used to test/debug translations (dump the XML).<br>
	 * <br>
	 * Usage:
	 * AT_TLinkEdgeXMLTicketTransl &lt;xmlfile-in&gt;
	 */
	public static void main (String [] args)
	{
		byte[] lXVF;
		byte[] lXVF2;

		if (args.length != 1)
		{
			System.out.println("Usage: AT_TLinkEdgeXMLTicketTransl <xmlfile-in>");
			return;
		}

		try
		{
			java.io.FileInputStream lfis;

			lfis = new java.io.FileInputStream(args[0]);
			// The result of available() is taken as the file size, and the whole file is read with
			// one call.
			lXVF = new byte[lfis.available()];
			lfis.read(lXVF);
			lfis.close();

			
			AT_TLinkEdgeXMLTicketTransl lTransl = 
							new AT_TLinkEdgeXMLTicketTransl(false);
			lTransl.LoadXML(lXVF);
			Hashtable lDict = lTransl.GetOptionsDict();

			System.out.println("Ticket dump=");
			System.out.println(lDict.toString());

			AT_TLinkEdgeXMLTicketTransl lTransl2 = 
							new AT_TLinkEdgeXMLTicketTransl(false);
			// A fresh document is needed before LoadOptionsDict, because that method writes into
			// the current document.
			lTransl2.NewDocument("LINKEDGEPARAM");
			lTransl2.LoadOptionsDict(lDict);
			lXVF2 = lTransl2.GetXML();

			System.out.println("XML dump=");
			System.out.write(lXVF2);
			System.out.flush();
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}
}
