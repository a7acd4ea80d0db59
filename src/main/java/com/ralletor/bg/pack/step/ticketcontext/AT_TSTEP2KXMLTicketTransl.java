/*
 * Translates between an option Hashtable of plate, register, shrink, template and station settings
 * and a ticket document kept by the AT_IXMLTicketTransl base, in two layouts: a JDF layout under
 * eg:TemplateSRParam and a plain XML layout with elements such as VPLATE and STATIONMAPPINGS.
 * Writing goes through LoadOptionsDict, which takes the JDF path, and GetXML then encodes the
 * document as UTF-8. Reading goes through GetOptionsDict, which picks the JDF or XML reader by
 * whether eg:TemplateSRParam is present. Option values mark smart names as <name/> and the
 * document marks them as [name]; SmartNamesToXML and SmartNamesFromXML convert between the two.
 * Register values go through two static tables that MakeRegTrans builds on first use, and both JDF
 * methods call it first.
 */
package com.ralletor.bg.pack.step.ticketcontext;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_IXMLTicketTransl;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AT_TSTEP2KXMLTicketTransl extends AT_IXMLTicketTransl {

    // Option names and the XML elements they map to

    final String[] SmartNameOptions = new String[] {
	    "VPlate","HPlate",
	    "VSheetOffset","HSheetOffset",
	    "VReg","HReg"};

    /**
     * Each XML array pairs by index with the option array above it: SmartNameOptions[i] is written
     * to and read from XMLSmartNameOptions[i], and the string and URL pairs work the same way, so
     * each pair must keep equal length and order.
     */
    final String[] XMLSmartNameOptions = new String[] {
	    "VPLATE","HPLATE",
	    "VSHEETOFFSET","HSHEETOFFSET",
	    "VREGSHEETPLATE", "HREGSHEETPLATE"};

    /**
     * _SRInputfileNameForTemplate is also in URLOptions. GetOptionsDictXML stores URL results
     * under StringOptions[i], which names the same option as URLOptions[i] only because both
     * arrays start with this key.
     */
    final String[] StringOptions = new String[] {
	    "_SRInputfileNameForTemplate","SRMarkSet",
	    "VShrink","HShrink","Origin"};

    final String[] XMLStringOptions = new String[] {
	    "TEMPLATE", "MACROSET",
	    "DISTORT/DISTV", "DISTORT/DISTH",
	    "ORIENTATION"};

    final String[] URLOptions = new String[] {"_SRInputfileNameForTemplate"};
    final String[] XMLURLOptions = new String[] {"TEMPLATE"};

    private Object ConvertToType(String name, String type) {
	Object retval;
	if( type.equals("Boolean") ) {
	    retval = new Boolean(name);
	} else if( type.equals("Double") ) {
	    retval = new Double(name);
	} else if( type.equals("Integer") ) {
	    retval = new Integer(name);
	} else {
	    retval = name;
	}
	return retval;
    }

    /**
     * Shared by all instances. Keys are the JDF register names and values are the short option
     * forms; for example, SHEETTOP2PLATEVCENTER maps to TOP2VCENTER.
     */
    static Hashtable iVRegTrans;
    static Hashtable iHRegTrans;
    private synchronized void MakeRegTrans() {

	// Both tables are rebuilt if either one is missing. Every value is distinct, so the reverse
	// lookup in LoadOptionsDictJDF matches at most one key.
	if( iVRegTrans == null || iHRegTrans == null ) {
	    iVRegTrans = new Hashtable();
	    iHRegTrans = new Hashtable();

	    // sheet top register
	    iVRegTrans.put("SHEETTOP2PLATETOP", "TOP2TOP");
	    iVRegTrans.put("SHEETTOP2PLATEVCENTER", "TOP2VCENTER");
	    iVRegTrans.put("SHEETTOP2PLATEBOTTOM", "TOP2BOTTOM");
	    // vertical center register
	    iVRegTrans.put("SHEETVCENTER2PLATETOP", "VCENTER2TOP");
	    iVRegTrans.put("SHEETVCENTER2PLATEVCENTER", "VCENTER2VCENTER");
	    iVRegTrans.put("SHEETVCENTER2PLATEBOTTOM", "VCENTER2BOTTOM");
	    // sheet bottom register
	    iVRegTrans.put("SHEETBOTTOM2PLATETOP", "BOTTOM2TOP");
	    iVRegTrans.put("SHEETBOTTOM2PLATEVCENTER", "BOTTOM2VCENTER");
	    iVRegTrans.put("SHEETBOTTOM2PLATEBOTTOM", "BOTTOM2BOTTOM");

	    // sheet left register
	    iHRegTrans.put("SHEETLEFT2PLATELEFT", "LEFT2LEFT");
	    iHRegTrans.put("SHEETLEFT2PLATEHCENTER", "LEFT2HCENTER");
	    iHRegTrans.put("SHEETLEFT2PLATERIGHT", "LEFT2RIGHT");
	    // horizontal center register
	    iHRegTrans.put("SHEETHCENTER2PLATELEFT", "HCENTER2LEFT");
	    iHRegTrans.put("SHEETHCENTER2PLATEHCENTER", "HCENTER2HCENTER");
	    iHRegTrans.put("SHEETHCENTER2PLATERIGHT", "HCENTER2RIGHT");
	    // sheet right register
	    iHRegTrans.put("SHEETRIGHT2PLATELEFT", "RIGHT2LEFT");
	    iHRegTrans.put("SHEETRIGHT2PLATEHCENTER", "RIGHT2HCENTER");
	    iHRegTrans.put("SHEETRIGHT2PLATERIGHT", "RIGHT2RIGHT");
	}
    }

    /**
     * Returns the URL attribute under head/LayoutElement/FileSpec as a BG_TURL. It returns null
     * when the attribute is missing, and also when BG_TURL throws on the string, after printing
     * the stack trace.
     */
    private BG_TURL GetLayoutElement(String head) {
	Hashtable urlattrs = GetElementAttributes(head + "/LayoutElement/FileSpec");
	if( (urlattrs != null) && (urlattrs.containsKey("URL")) ) {
	    String uStr = (String)urlattrs.get("URL");
	    BG_TURL template = null;
	    try {
		template = new BG_TURL(uStr);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    System.out.println("returing " + template);
	    return template;
	}
	System.out.println("does not contain element");
	return null;
    }

	public AT_TSTEP2KXMLTicketTransl(boolean ANProperties2XML) {
		super(ANProperties2XML);
	}

	/**
	 * Writes only the JDF layout; LoadOptionsDictXML is not called here.
	 */
	public boolean LoadOptionsDict(Hashtable aOptions) {
	boolean retval;
	retval = LoadOptionsDictJDF(aOptions);
	return retval;
	}
	
	public boolean LoadOptionsDictXML(Hashtable aOptions) {
	int i;

	    for( i=0; i<StringOptions.length; i++) {
		Object value = aOptions.get(StringOptions[i]);
		// BG_TURL values are left to the URL loop below, so a template given as a URL is written
		// only once, as its local name.
		String param = (value != null && !(value instanceof BG_TURL)) ? value.toString() : null;
		if( param != null ) {
		    PutElementValue(XMLStringOptions[i], param);
		}
	    }
	    for( i=0; i<SmartNameOptions.length; i++) {
		// Smart-name options must be Strings or absent; the cast throws on any other type.
		String param = (String)aOptions.get(SmartNameOptions[i]);
		if( param != null ) {
		    PutElementValue(XMLSmartNameOptions[i], SmartNamesToXML(param));
		}
	    }
	    for( i=0; i<URLOptions.length; i++) {
		String param = null;
		Object value = aOptions.get(URLOptions[i]);
		if( value != null ) {
		    if( value instanceof BG_TURL ) {
			try {
			    BG_TURL uparam = (BG_TURL)value;
			    // If LocalName throws, param stays null and TEMPLATE is not written.
			    param = uparam.LocalName(true);
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    } else if( value instanceof java.lang.String ) {
			param = (String)value;
		    } else {
			param = null;
		    }

		    if( param != null ) {
			PutElementValue(XMLURLOptions[i], SmartNamesToXML(param));
		    }
		}
	    }

	// The three vectors are parallel: entry i of the output folders, original names and template
	// stations describes one station. The other two vectors must be at least as long as this one.
	Vector fileNameVector = (Vector)aOptions.get("SRSubstitutedOutputName");
	if( fileNameVector != null ) {
	    Vector originalNameVector = (Vector)aOptions.get("SRSubstitutedFileName");
	    Vector templateStationVector = (Vector)aOptions.get("SRTemplates");
	    Vector dictVector = new Vector(fileNameVector.size());
	    for( i=0; i < fileNameVector.size(); i++) {
		Hashtable subFileTable = new Hashtable();
		BG_TURL fileName = (BG_TURL)fileNameVector.elementAt(i);
		String originalName = (String)originalNameVector.elementAt(i);
		// Entries with a null original name are skipped, so dictVector can end up shorter than the
		// input vectors.
		if( originalName != null ) {
		    int index = originalName.indexOf("<", 0);
		    // Only plain file names (without smart names) are resolved against the output folder
		    if( index < 0 ) {
			// For folder F and name a.pdf, this builds F/a.pdf and takes its local name; if that
			// throws, the plain name is kept.
			try {
			    originalName = new BG_TURL(fileName.toString() + "/" +
				originalName).LocalName(true);
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    }

		    subFileTable.put("TEMPLATESTATION", templateStationVector.elementAt(i));
		    subFileTable.put("REPLACESTATION",SmartNamesToXML(originalName));
		    dictVector.addElement(subFileTable);
		}

	    }
	    // Writes one STATIONMAPPING under STATIONMAPPINGS for each entry collected.
	    PutElementDictVector("STATIONMAPPINGS", "STATIONMAPPING", dictVector);
	}

	String param = (String)aOptions.get("MainJobName");
	if( param != null) {
	    PutElementValue("MAINJOBNAME", param);
	}

	return true;
    }

    public boolean LoadOptionsDictJDF(Hashtable aOptions) {
	// Make the tables that translate register values to and from JDF
	MakeRegTrans();

	Hashtable jdfAttrs = new Hashtable();

	String stemp = (String)aOptions.get("SRMarkSet");
	if( stemp != null ) {
	    jdfAttrs.put("eg:MarkSet", stemp);
	}

	// Each shrink may be a Double or a numeric String and is written divided by 100 as "H V".
	// Example: HShrink 50 and VShrink 200 give "0.5 2.0". A missing side is written as "1" (100 %).
	Object otemp = aOptions.get("HShrink");
	Double hshrink;
	if( otemp instanceof Double) {
	    hshrink = (Double)otemp;
	} else {
	    // A shrink that is not a Double must be a numeric String; otherwise the cast or the Double
	    // parse throws.
	    hshrink = (otemp == null) ? null : new Double((String)otemp);
	}
	if( hshrink != null ) {
	    stemp = new Double(hshrink.doubleValue()/100.0).toString();
	} else {
	    stemp = "1";
	}
	stemp = stemp + " ";
	otemp = aOptions.get("VShrink");
	Double vshrink;
	if( otemp instanceof Double) {
	    vshrink = (Double)otemp;
	} else {
	    vshrink = (otemp == null) ? null : new Double((String)otemp);
	}
	if( vshrink != null ) {
	    stemp = stemp + new Double(vshrink.doubleValue()/100.0).toString();
	} else {
	    stemp = stemp + "1";
	}
	jdfAttrs.put("eg:Distort", stemp);

	PutElementAttributes("eg:TemplateSRParam", jdfAttrs);

	Hashtable jdfPlateAttrs = new Hashtable();

	stemp = (String)aOptions.get("Origin");
	if( stemp != null ) {
	    jdfPlateAttrs.put("eg:SmOrigin", stemp);
	}

	stemp = (String)aOptions.get("HReg");
	if( stemp != null ) {
	    // Looks up the JDF key whose short form equals HReg; for example, LEFT2HCENTER writes
	    // SHEETLEFT2PLATEHCENTER. A value not found in the table writes no eg:XRegSheet.
	    Enumeration keys = iHRegTrans.keys();
	    while( keys.hasMoreElements() ) {
		String key = (String)keys.nextElement();
		if( ((String)iHRegTrans.get(key)).equals(stemp) ) {
		    jdfPlateAttrs.put("eg:XRegSheet", key);
		}
	    }
	}

	stemp = (String)aOptions.get("VReg");
	if( stemp != null ) {
	    // Does the same reverse lookup in the vertical table to set eg:YRegSheet.
	    Enumeration keys = iVRegTrans.keys();
	    while( keys.hasMoreElements() ) {
		String key = (String)keys.nextElement();
		if( ((String)iVRegTrans.get(key)).equals(stemp) ) {
		    jdfPlateAttrs.put("eg:YRegSheet", key);
		}
	    }
	}

	otemp = aOptions.get("HSheetOffset");
	// toString lets numeric offsets through as well as strings; smart names are then rewritten as
	// [name].
	stemp = (otemp != null) ? otemp.toString() : null;
	if( stemp != null ) {
	    jdfPlateAttrs.put("eg:SmXSheetOffset",
			      SmartNamesToXML(stemp));
	}

	otemp = aOptions.get("VSheetOffset");
	stemp = (otemp != null) ? otemp.toString() : null;
	if( stemp != null ) {
	    jdfPlateAttrs.put("eg:SmYSheetOffset",
			      SmartNamesToXML(stemp));
	}

	Boolean btemp;

	btemp = (Boolean)aOptions.get("FitPlate");
	// When FitPlate is true, no plate size is written. GetOptionsDictJDF reads the absence of both
	// eg:SmXPlate and eg:SmYPlate back as FitPlate true.
	if( (btemp != null) && btemp.booleanValue() ) {
	    // No need to write anything for FitPlate
	} else {
	    otemp = aOptions.get("VPlate");
	    stemp = (otemp != null) ? otemp.toString() : null;
	    if( stemp != null ) {
		jdfPlateAttrs.put("eg:SmYPlate",
				  SmartNamesToXML(stemp));
	    }

	    otemp = aOptions.get("HPlate");
	    stemp = (otemp != null) ? otemp.toString() : null;
	    if( stemp != null ) {
		jdfPlateAttrs.put("eg:SmXPlate",
				  SmartNamesToXML(stemp));
	    }
	}
	
	PutElementAttributes("eg:TemplateSRParam/eg:SRPlateSheet", jdfPlateAttrs);

	Object fNameObj = aOptions.get("_SRInputfileNameForTemplate");
	String param = null;
	// A BG_TURL is written through toString with no smart-name conversion. Only a String passes
	// through SmartNamesToXML, and any other type writes no template.
	if( fNameObj instanceof BG_TURL ) {
	    param = ((BG_TURL)fNameObj).toString();
	} else if( fNameObj instanceof java.lang.String ) {
	    param = SmartNamesToXML((String)fNameObj);
	}
	if( param != null) {
	    Hashtable layoutElem = new Hashtable();
	    layoutElem.put("URL", param);
	    PutElementAttributes("eg:TemplateSRParam/eg:Template/LayoutElement/FileSpec",
				 layoutElem);
	}

	Vector tempList = (Vector)aOptions.get("SRTemplates");
	if( tempList != null ) {
	    Vector dictVector = new Vector(tempList.size());
	    int i;
	    for( i=0; i < tempList.size(); i++) {
		Hashtable tElem = new Hashtable();
		Object inObj = tempList.elementAt(i);
		if( inObj == null ) {
		    continue;
		}
		if( inObj instanceof String ) {
		    String templateElem = (String)inObj;
		    // For example, "A1 - Cover" gives station A1 and print item Cover. With no separator,
		    // or a separator at index 0, the whole string becomes the station. Null entries are
		    // dropped.
		    int Index = templateElem.indexOf(" - ");
		    if( Index > 0 ) {
			tElem.put("eg:TemplateStation",
				  templateElem.substring(0, Index));
			tElem.put("eg:PrintItem",
				  templateElem.substring(Index+3));
		    } else {
			tElem.put("eg:TemplateStation",
				  templateElem);
		    }
		} else {
		    tElem.put("eg:TemplateStation",
			      inObj.toString());
		}
		dictVector.addElement(tElem);
	    }
	    // Writes one eg:TemplateSRMap per entry under eg:TemplateSRParam.
	    PutElementAttrVector("eg:TemplateSRParam",
				 "eg:TemplateSRMap",
				 dictVector);
	}

	return true;
    }
   
    public Hashtable GetOptionsDict() {
	Hashtable outDict = null;
	
	if( ElementPresent("eg:TemplateSRParam")) {
	    // It is a JDF ticket
	    outDict = GetOptionsDictJDF();
	} else {
	    // It is a STEP XML Ticket
	    outDict = GetOptionsDictXML();
	}
	return outDict;
    }

    public Hashtable GetOptionsDictJDF() {
	MakeRegTrans();
	Hashtable outDict = new Hashtable();
	String stemp;
	// attrs is used without a null check, so this reader expects eg:TemplateSRParam to exist,
	// which GetOptionsDict checks before calling it.
	Hashtable attrs = GetElementAttributes("eg:TemplateSRParam");
	stemp = (String)attrs.get("eg:MarkSet");
	if( stemp != null ) {
	    outDict.put("SRMarkSet", stemp);
	}
	stemp = (String)attrs.get("eg:Distort");
	if( (stemp != null) && !stemp.equals("") ) {
	 // Reverses the write in LoadOptionsDictJDF: "0.5 2.0" gives HShrink 50.0 and VShrink 200.0.
	 // If there is no space after index 0, neither shrink is set.
	 int space = stemp.indexOf(" ");
	 if( space > 0 ) {
	    Double hShritemp = (new Double(stemp.substring(0, space))).doubleValue()*100;
	    Double vShritemp = (new Double(stemp.substring(space+1))).doubleValue()*100;
		outDict.put("VShrink", vShritemp);
		    outDict.put("HShrink",hShritemp);
	    }
	}
	
	// When eg:SRPlateSheet is absent, no register, offset, origin or FitPlate entry is produced.
	attrs = GetElementAttributes("eg:SRPlateSheet");
	if( attrs != null ) {
	 stemp = (String)attrs.get("eg:XRegSheet");
	 if( stemp != null ) {
	     // Register names that are not in the table are dropped rather than passed through.
	     stemp = (String)iHRegTrans.get(stemp);
	     if( stemp != null ) {
		outDict.put("HReg", stemp);
	     }
	 }
	 stemp = (String)attrs.get("eg:YRegSheet");
	 if( stemp != null ) {
	     stemp = (String)iVRegTrans.get(stemp);
	     if( stemp != null ) {
		outDict.put("VReg",stemp);
		    }
	    }
	    stemp = (String)attrs.get("eg:SmXSheetOffset");
	    if( stemp != null ) {
	    	outDict.put("HSheetOffset", stemp);
	    }
	    stemp = (String)attrs.get("eg:SmYSheetOffset");
	    if( stemp != null ) {
	    	outDict.put("VSheetOffset", stemp);
	    }
	    stemp = (String)attrs.get("eg:SmOrigin");
	    if( stemp != null ) {
		outDict.put("Origin",stemp);
		}
	    // If either plate size is present, FitPlate is false; if both are absent, it is true. This
	    // mirrors how the writer omits plate sizes for FitPlate.
	    if( attrs.containsKey("eg:SmXPlate") ||
		attrs.containsKey("eg:SmYPlate") ) {
		stemp = (String)attrs.get("eg:SmXPlate");
		if( stemp != null ) {
			    outDict.put("HPlate",stemp);
		    }
		stemp = (String)attrs.get("eg:SmYPlate");
		if( stemp != null ) {
		    outDict.put("VPlate", stemp);
		}
		outDict.put("FitPlate",
			    new Boolean(false));
	    } else {
		outDict.put("FitPlate",
			    new Boolean(true));
	    }
	}
	BG_TURL tURL = GetLayoutElement("eg:Template");
	if( tURL != null ) {
	    outDict.put("_SRInputfileNameForTemplate", tURL);
	}
	Vector templateList = GetElementAttributesVector("eg:TemplateSRParam",
							 "eg:TemplateSRMap");
	if( templateList != null ) {
	    Vector dtempF = new Vector();
	    int i;
	    for( i=0; i < templateList.size(); i++) {
		Hashtable attr = (Hashtable)templateList.elementAt(i);
		stemp = (String)attr.get("eg:TemplateStation");
		String pItem = (String)attr.get("eg:PrintItem");
		// Rejoins station and print item with " - ", the reverse of the split in
		// LoadOptionsDictJDF; an empty station gives just the print item.
		if( (pItem != null) && !pItem.equals("") ) {
		    if( !stemp.equals("") ) {
			stemp += " - ";
		    }
		    stemp += pItem;
		}
		if( stemp != null ) {
		    dtempF.addElement(stemp);
		}
	    }
	    outDict.put("SRTemplates", dtempF);
	}
	return outDict;
    }

    public Hashtable GetOptionsDictXML() {
	Hashtable outDict = new Hashtable();

	int i;
	for( i=0; i<SmartNameOptions.length; i++) {
	    // Smart-name elements are turned back from [name] to <name/>.
	    String param = GetElementValue(XMLSmartNameOptions[i]);
	    if( param != null ) {
		param = SmartNamesFromXML(param);
		outDict.put(SmartNameOptions[i], param);
	    }
	}
	for( i=0; i<StringOptions.length; i++) {
	    // String options are read raw. TEMPLATE lands here under _SRInputfileNameForTemplate and
	    // is then replaced by the URL loop below, which uses the same key.
	    String param = GetElementValue(XMLStringOptions[i]);
	    if( param != null ) {
		outDict.put(StringOptions[i], param);
	    }
	}
	for( i=0; i<URLOptions.length; i++) {
	    String param = GetElementValue(XMLURLOptions[i]);
	    if( param != null ) {
		// A '[' marks smart names, so the value stays a string using <name/> marks. Otherwise it
		// becomes a BG_TURL; if that conversion throws, the raw string from the loop above stays.
		int index = param.indexOf('[', 0);
		if( index >= 0 ) {
		    param = SmartNamesFromXML(param);
		    outDict.put(StringOptions[i], param);
		} else {
		    try {
			BG_TURL URL = BG_TURL.LocalToBG_TURL(param);
			outDict.put(StringOptions[i], URL);
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		}
	    }
	}
	Vector dictList = GetElementDictVector("STATIONMAPPINGS", "STATIONMAPPING");
	if( dictList != null ) {
		Vector templateStationVector = new Vector(dictList.size());
	    Vector outFileNameVector = new Vector(dictList.size());
	    Vector originalNameVector = new Vector(dictList.size());
	    // setSize fills each vector with nulls so that entry i can be placed at index i. Entries
	    // without REPLACESTATION leave null at i in all three vectors, which keeps them aligned.
	    outFileNameVector.setSize(dictList.size());
	    originalNameVector.setSize(dictList.size());
		templateStationVector.setSize(dictList.size());
	    for( i=0; i<dictList.size(); i++) {
		Hashtable dictElem = (Hashtable) dictList.elementAt(i);
		BG_TURL outputFileName = null;
		String stemp = (String)dictElem.get("REPLACESTATION");
		if( stemp != null ) {
		    // Reverses the join in LoadOptionsDictXML: a plain path such as F/a.pdf gives output
		    // folder F and name a.pdf. A smart-name value, or a failed split, leaves the output
		    // slot null.
		    if( stemp.indexOf('[', 0) >= 0 ) {
			stemp = SmartNamesFromXML(stemp);
		    } else {
			try {
			    BG_TURL URL = BG_TURL.LocalToBG_TURL(stemp);
			    
			    // The outfile name is a URL.  We need to
			    // separate the path and filename
			    try {
				outputFileName = URL.Parent();
				stemp = URL.FileName();
			    } catch (Exception e) {
				e.printStackTrace();
			    }

				
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    }
		    if( outputFileName != null ) {
		    	outFileNameVector.setElementAt(outputFileName, i);
		    }
		    originalNameVector.setElementAt(stemp, i);
			templateStationVector.setElementAt(dictElem.get("TEMPLATESTATION"), i);
		}
	    }
		outDict.put("SRTemplates", templateStationVector);
	    outDict.put("SRSubstitutedOutputName", outFileNameVector);
	    outDict.put("SRSubstitutedFileName", originalNameVector);
	}

	String param = GetElementValue("MAINJOBNAME");
	if(param != null) {
	    outDict.put("MainJobName",param);
	}
	return outDict;
    }

    /**
     * Fills a buffer through GetXMLBody and encodes it as UTF-8; the result stays null if encoding
     * throws.
     */
    public byte[] GetXML() {
    	StringBuffer aStringBuf = new StringBuffer(1024);
    	byte[] converted = null;

		GetXMLBody(aStringBuf);

    	try {
    		converted = aStringBuf.toString().getBytes("UTF-8");
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}

    	return converted;
	}

    /**
     * Turns each [name] into <name/> and copies the text between marks unchanged; for example,
     * "job_[Name].pdf" becomes "job_<Name/>.pdf". An unclosed '[' stops the scan, and the rest
     * from the end of the last mark is copied as it is, so "a[b" stays "a[b".
     */
    public String SmartNamesFromXML(String in) {
	String out = new String("");
	int start;
	int end;
	int lastEnd;

	start = in.indexOf("[", 0);
	end = -1;
	lastEnd = 0;

	while( start >= 0 ) {
	    end = in.indexOf("]", start);
	    if( end == -1 ) {
		System.out.println("There is no end mark found for the template!");
		break;
	    }

	    if( lastEnd < start ) {
		out += in.substring(lastEnd, start);
	    }
	    out += "<";
	    out += in.substring(start+1, end);
	    out += "/>";
	    lastEnd = end+1;
	    start = in.indexOf("[", lastEnd);
	}

	if( lastEnd < in.length() ) {
	    out += in.substring(lastEnd, in.length());
	}
	
	return out;
    }
    
    /**
     * Reverses SmartNamesFromXML: each <name/> becomes [name], and lastEnd steps past the
     * two-character "/>". For example, "<Job/>_<Page/>" becomes "[Job]_[Page]". A '<' with no
     * later "/>" ends the scan, and the rest is copied unchanged.
     */
    private String SmartNamesToXML(String in) {
	String out = new String("");
	int start;
	int end;
	int lastEnd;

	start = in.indexOf("<", 0);
	end = -1;
	lastEnd = 0;

	while( start >= 0 ) {
	    end = in.indexOf("/>", start);
	    if( end == -1 ) {
		System.out.println("There is no end mark found for the template!");
		break;
	    }

	    if( lastEnd < start ) {
		out = out.concat(in.substring(lastEnd, start));
	    }
	    out = out.concat("[");
	    out = out.concat(in.substring(start+1, end));
	    out = out.concat("]");
	    lastEnd = end+2;
	    start = in.indexOf("<", lastEnd);
	}

	if( lastEnd < in.length() ) {
	    out = out.concat(in.substring(lastEnd, in.length()));
	}
	return out;
    }

  // Test program
  public static void main(String args[]) {
    AT_TSTEP2KXMLTicketTransl XML2Ticket;
    byte XMLData[];

    if( args.length != 1) {
	System.out.println("Usage: AT_TSTEP2KXMLTicketTransl <xmlfile-in>");

    } else {
	try {
	    FileInputStream in = new FileInputStream(args[0]);
	    XMLData = new byte[in.available()];
	    in.read(XMLData);
	    in.close();

	    // Round trip: reads the file into a ticket and prints its option dictionary. It then loads
	    // that dictionary into a fresh document with root STEPPINGPARAM and prints the resulting
	    // XML. Since LoadOptionsDict writes JDF, the output is in the JDF layout whichever layout
	    // the input used.
	    XML2Ticket = new AT_TSTEP2KXMLTicketTransl(false);
	    XML2Ticket.LoadXML(XMLData);
	    Hashtable AppExportDict = XML2Ticket.GetOptionsDict();
	    System.out.println("Ticket dump=");
	    System.out.println(AppExportDict.toString());

	    AT_TSTEP2KXMLTicketTransl ticket2XML = new AT_TSTEP2KXMLTicketTransl(false);
	    ticket2XML.NewDocument("STEPPINGPARAM");
	    ticket2XML.LoadOptionsDict(AppExportDict);
	    byte[] xmlString = ticket2XML.GetXML();
	    System.out.println("XML dump=");
	    System.out.write(xmlString);
	    System.out.flush();
 
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

  }
}
