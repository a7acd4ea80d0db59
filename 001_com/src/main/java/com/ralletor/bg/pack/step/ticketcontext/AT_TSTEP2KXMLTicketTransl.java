/*
 * Converts a flat option Hashtable for step-and-repeat jobs to and from an XML ticket, in two
 * layouts: a flat layout of uppercase elements with STATIONMAPPINGS, and a JDF-style layout under
 * eg:TemplateSRParam. LoadOptionsDict always writes the JDF layout, while GetOptionsDict picks its
 * reader by whether eg:TemplateSRParam is present. The option-name arrays are parallel, so each
 * option key pairs with the element name at the same index. The JDF methods first call
 * MakeRegTrans to fill the static registration tables that all instances share. SmartNamesToXML
 * and SmartNamesFromXML convert between "<name/>" placeholders and the "[name]" form.
 */
package com.ralletor.bg.pack.step.ticketcontext;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_IXMLTicketTransl;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <B>Purpose:</B>	Performs XML ticket translation for Step & Repeat tickets
 */
public class AT_TSTEP2KXMLTicketTransl extends AT_IXMLTicketTransl {
/**
 * Static tables map JDF sheet-to-plate registration names to short option values. All instances
 * share them, they stay null until MakeRegTrans runs, and only MakeRegTrans fills them.
 */
static	Hashtable		iVRegTrans;
static	Hashtable		iHRegTrans;

	/**
	 * Each name here pairs with the XML element at the same index of XMLSmartNameOptions, and the
	 * loops index both arrays with this array's length, so the two must stay the same length and
	 * order.
	 */
	final String[]	SmartNameOptions =
									{"VPlate", "HPlate", "VSheetOffset", "HSheetOffset", "VReg",  "HReg"};
	final String[]	XMLSmartNameOptions =
									{"VPLATE", "HPLATE", "VSHEETOFFSET", "HSHEETOFFSET", "VREGSHEETPLATE",  "HREGSHEETPLATE"};
	final String[]	StringOptions =
									{"_SRInputfileNameForTemplate", "SRMarkSet", "VShrink", "HShrink", "Origin"};
	final String[]	XMLStringOptions =
									{"TEMPLATE", "MACROSET", "DISTORT/DISTV", "DISTORT/DISTH", "ORIENTATION"};
	/**
	 * Pairs by index with XMLURLOptions, in the same way as the arrays above.
	 */
	final String[]	URLOptions =
									{"_SRInputfileNameForTemplate"};
	final String[]	XMLURLOptions =
									{"TEMPLATE"};


/**
 * Maps a type name to a boxed value and returns the input string for any other type name.
 * Double.valueOf and Integer.valueOf throw NumberFormatException on malformed text, while
 * Boolean.valueOf yields false for anything but "true" in any case.
 */
private Object ConvertToType(String inp, String type) {
	Object result;
	
	if (type.equals("Boolean"))
		result = Boolean.valueOf(inp);
	else if (type.equals("Double"))
		result = Double.valueOf(inp);
	else if (type.equals("Integer"))
		result = Integer.valueOf(inp);
	else
		result = inp;
	
	return result;
}

/**
 * Rebuilds both tables if either is null and leaves them untouched otherwise. Each table holds
 * nine entries, one for every pairing of three sheet positions with three plate positions.
 */
private synchronized void MakeRegTrans() {
	if ((iVRegTrans == null) || (iHRegTrans == null)) {
		iVRegTrans = new Hashtable();
		iHRegTrans = new Hashtable();
		iVRegTrans.put("SHEETTOP2PLATETOP", "TOP2TOP");
		iVRegTrans.put("SHEETTOP2PLATEVCENTER", "TOP2VCENTER");
		iVRegTrans.put("SHEETTOP2PLATEBOTTOM", "TOP2BOTTOM");
		iVRegTrans.put("SHEETVCENTER2PLATETOP", "VCENTER2TOP");
		iVRegTrans.put("SHEETVCENTER2PLATEVCENTER", "VCENTER2VCENTER");
		iVRegTrans.put("SHEETVCENTER2PLATEBOTTOM", "VCENTER2BOTTOM");
		iVRegTrans.put("SHEETBOTTOM2PLATETOP", "BOTTOM2TOP");
		iVRegTrans.put("SHEETBOTTOM2PLATEVCENTER", "BOTTOM2VCENTER");
		iVRegTrans.put("SHEETBOTTOM2PLATEBOTTOM", "BOTTOM2BOTTOM");
		iHRegTrans.put("SHEETLEFT2PLATELEFT", "LEFT2LEFT");
		iHRegTrans.put("SHEETLEFT2PLATEHCENTER", "LEFT2HCENTER");
		iHRegTrans.put("SHEETLEFT2PLATERIGHT", "LEFT2RIGHT");
		iHRegTrans.put("SHEETHCENTER2PLATELEFT", "HCENTER2LEFT");
		iHRegTrans.put("SHEETHCENTER2PLATEHCENTER", "HCENTER2HCENTER");
		iHRegTrans.put("SHEETHCENTER2PLATERIGHT", "HCENTER2RIGHT");
		iHRegTrans.put("SHEETRIGHT2PLATELEFT", "RIGHT2LEFT");
		iHRegTrans.put("SHEETRIGHT2PLATEHCENTER", "RIGHT2HCENTER");
		iHRegTrans.put("SHEETRIGHT2PLATERIGHT", "RIGHT2RIGHT");
	}
}

/**
 * Reads the URL attribute of the FileSpec under the given element. It returns null when the
 * attribute is absent, and also when the BG_TURL constructor throws, after printing the trace.
 */
private BG_TURL GetLayoutElement(String jdfElement) {
	Hashtable FileSpecAttribs = this.GetElementAttributes(jdfElement + "/LayoutElement/FileSpec");
	if(FileSpecAttribs != null && FileSpecAttribs.containsKey("URL")){
		String ss = (String) FileSpecAttribs.get("URL");
		BG_TURL url = null;
		try {
			url = new BG_TURL(ss);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("returing " + url);
		return url;
	} else {
		System.out.println("does not contain element");
	}
	return null;
}

//----------------------------------------------------------------------------------
//	public methods
//----------------------------------------------------------------------------------

/**
 * Constructor
 * @param 	bVersion	passed on to the superclass
 */
public AT_TSTEP2KXMLTicketTransl(boolean bVersion) {
	super(bVersion);
}

@Override
public boolean LoadOptionsDict(Hashtable opt) {
	return LoadOptionsDictJDF(opt);
}

public boolean LoadOptionsDictXML(Hashtable opt) {
	for (int i = 0; i < this.StringOptions.length; i++) {
		Object o = opt.get(this.StringOptions[i]);
		// BG_TURL values are skipped here, because the URL loop below writes them as local names.
		String s = (o == null || o instanceof BG_TURL) ? null : o.toString();
		if (s != null)
			this.PutElementValue(this.XMLStringOptions[i], s);
	}
	
	for (int i = 0; i < this.SmartNameOptions.length; i++) {
		String s = (String) opt.get(this.SmartNameOptions[i]);
		if (s != null)
			this.PutElementValue(this.XMLSmartNameOptions[i], this.SmartNamesToXML(s));
	}
	
	for (int i = 0; i < this.URLOptions.length; i++) {
		String s = null;
		Object o = opt.get(this.URLOptions[i]);
		if (o != null) {
			if (o instanceof BG_TURL)
				try {
					// If LocalName throws, s stays null and nothing is written for this option.
					s = ((BG_TURL) o).LocalName(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			else if (o instanceof String)
				s = (String) o;
			else
				s = null;
			if (s != null)
				this.PutElementValue(this.XMLURLOptions[i], this.SmartNamesToXML(s));
		}
	}
	
	// Output names, base names and templates are read as parallel vectors by the same index, so
	// the other two must be at least as long as outputnames. Entries with a null base name are
	// skipped, so the written vector can hold fewer mappings.
	Vector outputnames = (Vector) opt.get("SRSubstitutedOutputName");
	if (outputnames != null) {
		Vector basenames = (Vector) opt.get("SRSubstitutedFileName");
		Vector templates = (Vector) opt.get("SRTemplates");
		Vector vect = new Vector(outputnames.size());
		
		for (int i = 0; i < outputnames.size(); i++) {
			Hashtable h = new Hashtable();
			BG_TURL url = (BG_TURL) outputnames.elementAt(i);
			String s = (String) basenames.elementAt(i);
			if(s != null) {
				// A name holding '<' after its first character is kept as a smart name. Otherwise
				// it is joined to the output URL, for example "out" and "p1.pdf" into
				// "out/p1.pdf", and turned into a local name.
				if (s.indexOf("<", 0) > 0) {
				} else {
					try {
						BG_TURL sub = new BG_TURL(url.toString() + "/" + s);
						s = sub.LocalName(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				h.put("TEMPLATESTATION", templates.elementAt(i));
				h.put("REPLACESTATION", SmartNamesToXML(s));
				vect.addElement(h);
			}
		}
		this.PutElementDictVector("STATIONMAPPINGS", "STATIONMAPPING", vect);
	}
	
	String jobname = (String) opt.get("MainJobName");
	if (jobname != null)
		this.PutElementValue("MAINJOBNAME", jobname);
	return true;
}

/**
 * HShrink and VShrink may be given as Double or String, and HSheetOffset and VSheetOffset may be
 * absent. VPlate and HPlate are required unless FitPlate is true and are dereferenced without a
 * null check.
 */
public boolean LoadOptionsDictJDF(Hashtable opt) {
	
	// Must run before the registration lookups below, which would otherwise read null tables.
	MakeRegTrans();

	// fill the TemplateSRParam section
	Hashtable paramAttr = new Hashtable();
	String s = (String) opt.get("SRMarkSet");
	if (s != null)
		paramAttr.put("eg:MarkSet", s);

	Object oo = opt.get("HShrink");
	Double d;
	if(oo instanceof Double)
		d=(Double)oo;
	else
		d=(oo == null) ? null : Double.valueOf((String)oo);

	// Distort holds "h v", each shrink percentage divided by 100, with 1 for a missing value. For
	// example, HShrink 50.0 and VShrink "100" give "0.5 1.0".
	String distort;
	if (d != null)
		distort = (new Double(d.doubleValue() / 100)).toString() + " ";
	else
		distort = "1 ";
	
	oo = opt.get("VShrink");
	if(oo instanceof Double)
		d=(Double)oo;
	else
		d=(oo == null) ? null : Double.valueOf((String)oo);
	
	if (d != null) {
		d = new Double(d.doubleValue() / 100);
		distort += d.toString();
	} else
		distort += "1";
	paramAttr.put("eg:Distort", distort);
	this.PutElementAttributes("eg:TemplateSRParam", paramAttr);

	// fill the SRPlateSheet subsection
	paramAttr = new Hashtable();
	s = (String) opt.get("Origin");
	if (s != null)
		paramAttr.put("eg:SmOrigin", s);
	
	// This is a reverse lookup: it finds the JDF key whose short value equals the option, so
	// "LEFT2RIGHT" becomes "SHEETLEFT2PLATERIGHT". The values are distinct, so at most one key
	// matches, and an unknown value writes no attribute.
	s = (String) opt.get("HReg");
	if (s != null) {
		Enumeration en = iHRegTrans.keys();
		
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String value = (String) iHRegTrans.get(key);
			if (value.equals(s))
				paramAttr.put("eg:XRegSheet", key);
		}
	}
	
	s = (String) opt.get("VReg");
	if (s != null) {
		Enumeration en = iVRegTrans.keys();
		
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String value = (String) iVRegTrans.get(key);
			if (value.equals(s))
				paramAttr.put("eg:YRegSheet", key);
		}
	}
	
	// Offsets go through toString, so numeric values are accepted as well as strings.
	oo = opt.get("HSheetOffset");
	s = (oo == null) ? null : oo.toString();
	if (s != null)
		paramAttr.put("eg:SmXSheetOffset", SmartNamesToXML(s));

	oo = opt.get("VSheetOffset");
	s = (oo == null) ? null : oo.toString();
	if (s != null)
		paramAttr.put("eg:SmYSheetOffset", SmartNamesToXML(s));
	
	// When FitPlate is true the plate sizes are left out. GetOptionsDictJDF reads the absence of
	// both plate attributes as FitPlate true.
	Boolean fitPlate = (Boolean) opt.get("FitPlate");

	if ((fitPlate != null) && fitPlate.booleanValue()) {
	} else {
		s = opt.get("VPlate").toString();
		if (s != null)
			paramAttr.put("eg:SmYPlate", SmartNamesToXML(s));

		s = opt.get("HPlate").toString();
		if (s != null)
			paramAttr.put("eg:SmXPlate", SmartNamesToXML(s));
	}
	
	this.PutElementAttributes("eg:TemplateSRParam/eg:SRPlateSheet", paramAttr);

	// fill for SRInputfileNameForTemplate in eg:Template/LayoutElement/FileSpec
	Object filename = opt.get("_SRInputfileNameForTemplate");
	String URL = null;
	if (filename instanceof BG_TURL) {
		URL = ((BG_TURL) filename).toString();
	} else if (filename instanceof String) {
		URL = SmartNamesToXML((String) filename);
	}

	if (URL != null) {
		Hashtable paramFileSpec = new Hashtable();
		paramFileSpec.put("URL", URL);
		this.PutElementAttributes("eg:TemplateSRParam/eg:Template/LayoutElement/FileSpec", paramFileSpec);
	}
	
	
	
	// fill for templates vector
	Vector templatesVector = (Vector) opt.get("SRTemplates");
	if (templatesVector != null) {
		Vector vect = new Vector(templatesVector.size());
		for (int i = 0; i < templatesVector.size(); i++) {
			Hashtable h = new Hashtable();
			Object scan = templatesVector.elementAt(i);
			if (scan == null)
				continue;
			if (scan instanceof String) {
				String s1 = (String) scan;
				int pos = s1.indexOf(" - ");
				if (pos > 0) {
					h.put("eg:TemplateStation", s1.substring(0, pos));
					h.put("eg:PrintItem", s1.substring(pos + 3));
				} else
					h.put("eg:TemplateStation", s1);
			} else
				h.put("eg:TemplateStation", scan.toString());

			vect.addElement(h);
		}
		this.PutElementAttrVector("eg:TemplateSRParam", "eg:TemplateSRMap", vect);
	}
	
	return true;
}
	
@Override
public Hashtable GetOptionsDict() {
	Hashtable opt;
	if( this.ElementPresent("eg:TemplateSRParam"))
		opt = GetOptionsDictJDF();
	else
		opt = GetOptionsDictXML();
	return opt;
}

public Hashtable GetOptionsDictJDF() {

	MakeRegTrans();

	Hashtable opt = new Hashtable();
	
	// get the parameter attributes
	Hashtable parMap = this.GetElementAttributes("eg:TemplateSRParam");
	String s = (String) parMap.get("eg:MarkSet");
	if (s != null) {
		opt.put("SRMarkSet", s);
	}

	// Reverses the Distort encoding, so "0.5 1" gives HShrink 50.0 and VShrink 100.0 as Doubles.
	// Neither option is set unless a space occurs after the first character.
	s = (String) parMap.get("eg:Distort");
	Double h;
	Double v;
	if ((s != null) && !s.equals("")) {
		int pos = s.indexOf(" ");
		if (pos > 0) {
			h = Double.valueOf(s.substring(0, pos));
			h = new Double(h.doubleValue() * 100);
			v = Double.valueOf(s.substring(pos + 1));
			v = new Double(v.doubleValue() * 100);
			opt.put("VShrink", v);
			opt.put("HShrink", h);
		}
	}
	
	// When this element is missing, no registration, offset, origin, plate or FitPlate options are
	// set.
	parMap = this.GetElementAttributes("eg:SRPlateSheet");

	if (parMap != null) {
		s = (String) parMap.get("eg:XRegSheet");
		if (s != null) {
			String s1 = (String) iHRegTrans.get(s);
			if (s1 != null)
				opt.put("HReg", s1);
		}
		s = (String) parMap.get("eg:YRegSheet");
		if (s != null) {
			String s1 = (String) iVRegTrans.get(s);
			if (s1 != null)
				opt.put("VReg", s1);
		}
		s = (String) parMap.get("eg:SmXSheetOffset");
		if (s != null)
			opt.put("HSheetOffset", s);
		s = (String) parMap.get("eg:SmYSheetOffset");
		if (s != null)
			opt.put("VSheetOffset", s);
		s = (String) parMap.get("eg:SmOrigin");
		if (s != null)
			opt.put("Origin", s);
		
		// FitPlate becomes false as soon as either plate attribute exists, even if only one of
		// them has a value.
		if ((parMap.containsKey("eg:SmXPlate")) || (parMap.containsKey("eg:SmYPlate"))) {
			s = (String) parMap.get("eg:SmXPlate");
			if (s != null) {
				opt.put("HPlate", s);
			}
			s = (String) parMap.get("eg:SmYPlate");
			if (s != null)
				opt.put("VPlate", s);
			opt.put("FitPlate", new Boolean(false));
		} else
			opt.put("FitPlate", new Boolean(true));
	}

	BG_TURL url = this.GetLayoutElement("eg:Template");
	if(url != null)
		opt.put("_SRInputfileNameForTemplate", url);


	// Station and print item are rejoined, with " - " added only when the station is not empty, so
	// an empty station yields just the item.
	Vector allParMaps = this.GetElementAttributesVector("eg:TemplateSRParam", "eg:TemplateSRMap");
	if (allParMaps != null) {
		Vector templatesVector = new Vector();
		for (int i = 0; i < allParMaps.size(); i++) {
			Hashtable template = (Hashtable) allParMaps.elementAt(i);
			String station = (String) template.get("eg:TemplateStation");
			String item = (String) template.get("eg:PrintItem");
			if ((item != null) && !item.equals("")) {
				if (!station.equals(""))
					station = station + " - ";
				station = station + item;
			}
			if (station != null)
				templatesVector.addElement(station);
		} 
		opt.put("SRTemplates", templatesVector);
	}
	return opt;
}

/**
 * Reads the flat layout, undoing LoadOptionsDictXML by turning "[name]" values back into "<name/>"
 * placeholders.
 */
public Hashtable GetOptionsDictXML() {
	Hashtable opt = new Hashtable();
	
	for (int i = 0; i < SmartNameOptions.length; i++) {
		String s = GetElementValue(XMLSmartNameOptions[i]);
		if (s != null) {
			s = SmartNamesFromXML(s);
			opt.put(SmartNameOptions[i], s);
		}
	}
	
	for (int i = 0; i < StringOptions.length; i++) {
		String s = GetElementValue(this.XMLStringOptions[i]);
		if (s != null) {
			opt.put(this.StringOptions[i], s);
		}
	}
	
	for (int i = 0; i < URLOptions.length; i++) {
		String s = GetElementValue(XMLURLOptions[i]);
		if (s != null) {
			// A value containing '[' is taken as a smart name. Any other value is parsed as a
			// local path into a BG_TURL, and it is dropped if parsing throws.
			if (s.indexOf('[', 0) >= 0) {
				s = SmartNamesFromXML(s);
				opt.put(StringOptions[i], s);
			} else {
				try {
					BG_TURL url = BG_TURL.LocalToBG_TURL(s);
					opt.put(StringOptions[i], url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	Vector outputnames = null;
	Vector basenames = null;
	Vector templates = null;
	// The three vectors are set to the mapping count with setSize, so that setElementAt can fill
	// any index. Mappings without REPLACESTATION leave nulls at their index. A local path is split
	// into its parent, which becomes the output name, and its file name, which becomes the base
	// name. For a smart name the output slot stays null.
	Vector vect = this.GetElementDictVector("STATIONMAPPINGS", "STATIONMAPPING");
	if (vect != null) {
		outputnames = new Vector(vect.size());
		basenames = new Vector(vect.size());
		templates = new Vector(vect.size());
		outputnames.setSize(vect.size());
		basenames.setSize(vect.size());
		templates.setSize(vect.size());
		for (int i = 0; i < vect.size(); i++) {
			Hashtable h = (Hashtable) vect.elementAt(i);
			BG_TURL url = null;
			String s = (String) h.get("REPLACESTATION");
			if (s != null) {
				if (s.indexOf('[', 0) >= 0) {
					s = SmartNamesFromXML(s);
				} else {
					try {
						BG_TURL full = BG_TURL.LocalToBG_TURL(s);
						url = full.Parent();
						s = full.FileName();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(url != null)
					outputnames.setElementAt(url, i);
				basenames.setElementAt(s, i);
				templates.setElementAt(h.get("TEMPLATESTATION"), i);
			}

		} 
		opt.put("SRTemplates", templates);
		opt.put("SRSubstitutedOutputName", outputnames);
		opt.put("SRSubstitutedFileName", basenames);
	}
	
	String mainjobname = GetElementValue("MAINJOBNAME");
	if(mainjobname != null) 
		opt.put("MainJobName",mainjobname);

	return opt;
}

/**
 * Returns the XML document as UTF-8 bytes
 */
@Override
public byte[] GetXML() {
	// GetXMLBody fills the buffer, and the method returns null if the UTF-8 conversion throws.
	StringBuffer Buffer = new StringBuffer(1024);
	byte[] xml = null;

	GetXMLBody(Buffer);

	// convert the buffer to a byte array using UTF-8 encoding
	try {
		xml = Buffer.toString().getBytes("UTF-8");
	} catch (Exception ue) {
		ue.printStackTrace();
		xml=null;	// make sure to return null
	}

	return xml;
}

/**
 * Each "[name]" becomes "<name/>" and the text between placeholders is copied, so "a[b]c" gives
 * "a<b/>c". An unmatched '[' stops the scan and the rest is copied verbatim.
 */
public String SmartNamesFromXML(String s) {
	int pointer = 0;
	
	String result = new String("");
	
	int p = s.indexOf("[", pointer);
	int pt = -1;
	
	while (p >= 0) {
		int pt2 = s.indexOf("]", p);
		if (pt2 == -1) {
			System.out.println("There is no end mark found for the template!");
			break;
		}
		if (pointer < p)
			result = result.concat(s.substring(pointer, p));
		result = result.concat("<").concat(s.substring(p + 1, pt2)).concat("/>");
		
		pt = pt2;
		pointer = pt2 + 1;
		p = s.indexOf("[", pointer);
	}
	
	if (pointer < s.length())
		result = result.concat(s.substring(pointer, s.length()));
	
	return result;
}

/**
 * Each "<name/>" becomes "[name]" and pointer skips the two characters of "/>", so "x<Job/>.pdf"
 * gives "x[Job].pdf". A '<' with no later "/>" stops the scan and the rest is copied verbatim.
 */
private String SmartNamesToXML(String s) {
	int pointer = 0;
	
	String result = new String("");
	
	int p = s.indexOf("<", pointer);
	int pt = -1;
	
	while (p >= 0) {
		int pt1 = s.indexOf("/>", p);
		if (pt1 == -1) {
			System.out.println("There is no end mark found for the template!");
			break;
		}
		if (pointer < p)
			result = result.concat(s.substring(pointer, p));
		result = result.concat("[").concat(s.substring(p + 1, pt1)).concat("]");
		
		pt = pt1;
		pointer = pt1 + 2;
		p = s.indexOf("<", pointer);
	}
	if (pointer < s.length())
		result = result.concat(s.substring(pointer, s.length()));
	
	return result;
}

/**
 * test entry
 * @param args[0]	filename for input XML ticket
 */
public static void main(String[] args) {
	// Round trip: reads the XML file, prints its options, writes them into a new ticket and prints
	// the resulting XML.
	if (args.length != 1) {
		System.out.println("Usage: AT_TSTEP2KXMLTicketTransl <xmlfile-in>");
		return;
	}
			
	try {
		FileInputStream ins = new FileInputStream(args[0]);
		byte[] xml = new byte[ins.available()];
		Hashtable opt;
		ins.read(xml);
		ins.close();
		
		AT_TSTEP2KXMLTicketTransl bgx = new AT_TSTEP2KXMLTicketTransl(false);
		bgx.LoadXML(xml);
		opt = bgx.GetOptionsDict();

		System.out.println("Ticket dump=");
		System.out.println(opt.toString());

		// now test the other way
		AT_TSTEP2KXMLTicketTransl bgx2 = new AT_TSTEP2KXMLTicketTransl(false);
		// Starts an empty document with root STEPPINGPARAM before the options are written into it.
		bgx2.NewDocument("STEPPINGPARAM");
		bgx2.LoadOptionsDict(opt);
		xml = bgx2.GetXML();
		System.out.println("XML dump=");
		System.out.write(xml);
		System.out.flush();
	} catch(Exception e) {
		e.printStackTrace();
	}
}
}
