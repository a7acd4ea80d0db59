/*
 * Translates a stepping-parameters ticket between a flat options Hashtable and a document held by
 * the base translator. The Hashtable uses keys such as VPlate, HShrink, Grids and FatPDF.
 * LoadOptionsDict writes the dictionary as JDF-style attributes on eg:TabularSRParam and its
 * children. GetOptionsDict reads either that layout or an element-based XML layout, chosen by
 * whether eg:TabularSRParam is present. Along the way, smart names switch between the "<name/>"
 * form in the dictionary and the "[name]" form in the document, shrink percentages become
 * fractions, and registration names map through two static tables that MakeRegTrans builds lazily.
 */
package com.ralletor.bg.pack.step.ticketcontext;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_IXMLTicketTransl;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The document helpers (Put/Get element and attribute calls, LoadXML, NewDocument, GetXMLBody) are
 * not defined here, so they come from the base translator.
 */
public class AT_TQuickStepXMLTicketTransl
    extends AT_IXMLTicketTransl
{
    /**
     * Dictionary keys for smart-name options; index i pairs with XMLSmartNameOptions[i], so both
     * arrays must keep the same length and order.
     */
    final String[] SmartNameOptions = {
        "VPlate", "HPlate",
        "VSheet", "HSheet",
        "VSheetOffset", "HSheetOffset",
        "VReg", "HReg"
    };

    
    /**
     * Element names in the XML layout for the keys above; for example VReg at index 6 is stored
     * under VREGSHEETPLATE.
     */
    final String[] XMLSmartNameOptions = {
        "VPLATE", "HPLATE",
        "VSHEET", "HSHEET",
        "VSHEETOFFSET", "HSHEETOFFSET",
        "VREGSHEETPLATE", "HREGSHEETPLATE"        
    };

    /**
     * String options copied without smart-name conversion, paired by index with XMLStringOptions,
     * so Origin is stored under ORIENTATION.
     */
    final String[] StringOptions = {
        "MarkSet", "Unit", "Origin"        
    };

    final String[] XMLStringOptions = {
        "MACROSET", "UNITS", "ORIENTATION"        
    };

    
    /**
     * Static and shared by every instance: each key is the document's registration name and each
     * value the short dictionary name. Both stay null until MakeRegTrans runs, so every reader
     * calls it first.
     */
    static Hashtable iVRegTrans, iHRegTrans;

	/**
	 * Fills both tables on first use; later calls see non-null tables and return without work.
	 */
	private synchronized void MakeRegTrans()
	{

		// Rebuilding when either table is null keeps the pair filled together.
		if (iVRegTrans == null || iHRegTrans == null)
		{
			iVRegTrans = new Hashtable();
			iHRegTrans = new Hashtable();
						
			// Nine vertical combinations: sheet top, vertical centre or bottom against the same
			// three plate positions. Every value is distinct, so the reverse lookup in
			// LoadOptionsDictJDF matches at most one key.
			iVRegTrans.put("SHEETTOP2PLATETOP", "TOP2TOP");
			iVRegTrans.put("SHEETTOP2PLATEVCENTER", "TOP2VCENTER");
			iVRegTrans.put("SHEETTOP2PLATEBOTTOM", "TOP2BOTTOM");
			
			iVRegTrans.put("SHEETVCENTER2PLATETOP", "VCENTER2TOP");
			iVRegTrans.put("SHEETVCENTER2PLATEVCENTER", "VCENTER2VCENTER");
			iVRegTrans.put("SHEETVCENTER2PLATEBOTTOM", "VCENTER2BOTTOM");
			
			iVRegTrans.put("SHEETBOTTOM2PLATETOP", "BOTTOM2TOP");
			iVRegTrans.put("SHEETBOTTOM2PLATEVCENTER", "BOTTOM2VCENTER");
			iVRegTrans.put("SHEETBOTTOM2PLATEBOTTOM", "BOTTOM2BOTTOM");


			// Nine horizontal combinations of sheet left, centre or right against plate left,
			// centre or right, again with distinct values.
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


    /////////////////////////////////////////////////////////////////////////
    // put options dictionary (server side editable features) into the dom

    public AT_TQuickStepXMLTicketTransl(boolean aServer)
    {
    		// aServer is passed straight to the base translator; nothing in this class reads it.
    		super(aServer);
    }
    
    public boolean LoadOptionsDict(Hashtable aDict)
    {
       // Always writes the JDF attribute layout, whatever layout GetOptionsDict read, so a
       // read-then-write cycle turns an element-based ticket into the JDF form.
       return LoadOptionsDictJDF(aDict);  // JDF uses attributes instead of elements, so we have to handle each option globally
    }

    // only XML
    private boolean LoadOptionsDictXML(Hashtable aDict)
    {
        // string options
        for (int i = 0; i < StringOptions.length; i++)
        {
            // Values are cast to String, so a value of another type under these keys throws
            // ClassCastException; an absent key writes nothing.
            String v = (String) aDict.get(StringOptions[i]);
            if (v != null)
               PutElementValue(XMLStringOptions[i], v);
        }

        // Step options

        for (int i = 0; i < SmartNameOptions.length; i++)
        {
            // Smart names are rewritten before storing, so "<Top/>" is stored as "[Top]".
            String v = (String) aDict.get(SmartNameOptions[i]);
            if (v != null)
                PutElementValue(XMLSmartNameOptions[i], SmartNamesToXML(v));
        }

        // Distort shrinks
        String v = (String) aDict.get("VShrink");
        if (v != null)
        {
            // VShrink is a percentage stored as a fraction: "80" gives 0.8 under DISTORT/DISTV; a
            // non-numeric value throws NumberFormatException.
            double vv = Double.valueOf(v).doubleValue();
            PutElementValue("DISTORT/DISTV", new Double(vv/100.0).toString());
        }

        v = (String) aDict.get("HShrink");
        if (v != null)
        {
            Double vv = Double.valueOf(v);
            PutElementValue("DISTORT/DISTH", new Double(vv.doubleValue()/100.0).toString());
        }

        // bools    
        Boolean v1 = (Boolean) aDict.get("FatPDF");
        // Booleans are written as "true" or "false" through Boolean.toString.
        if (v1 != null)
            PutElementValue("FatPDF", v1.toString());

        v1 = (Boolean) aDict.get("SaveCCP");
        if (v1 != null)
            PutElementValue("SaveCCP", v1.toString());

        // grid lists

        Vector v2 = (Vector) aDict.get("Grids");
            
        if (v2 != null)
        {
            // Each grid Hashtable goes through GridlineToXML; the vector keeps the grid order and
            // is written as GRID entries under GRIDS.
            Vector lGrids = new Vector(v2.size());
            for (int i = 0; i < v2.size(); i++)
                lGrids.addElement(GridlineToXML((Hashtable)v2.elementAt(i)));

            PutElementDictVector("GRIDS", "GRID", lGrids);
        }

        v = (String) aDict.get("MainJobName");
        if (v != null)
            PutElementValue("MAINJOBNAME", v);
            
        return true;
    }

    // only JDF
    private boolean LoadOptionsDictJDF(Hashtable aDict)
    {
        // Must run before the HReg and VReg reverse lookups below, which read the static tables.
        MakeRegTrans();
        
        // top level options/ steppingparams

        Hashtable self1 = new Hashtable();

        // Mark set
        String v = (String) aDict.get("MarkSet");
        // MarkSet is copied as is into the attribute set for eg:TabularSRParam.
        if (v != null)
            self1.put("eg:MarkSet", v);

        // Distort
        // First create a weird encoding for the 2 shrink values
        v = (String) aDict.get("HShrink");
        // Shrink percentages become fractions, so "50" gives "0.5". An absent value is written as
        // "1", the fraction of 100 %. A non-numeric value throws NumberFormatException.
        if (v != null)
        {
            Double vv = Double.valueOf(v);
            v = new Double(vv.doubleValue()/100.0).toString();
        }
        else
            v = "1";

        // Both shrinks share one attribute as "H V", horizontal first, matching the split in
        // GetOptionsDictJDF; HShrink "50" with no VShrink gives "0.5 1".
        v += " ";

       String v2 = (String) aDict.get("VShrink");
        if (v2 != null)
        {
            Double vv2 = Double.valueOf(v2);
            vv2 = new Double(vv2.doubleValue()/100.0);
            v += vv2.toString();
        }
        else
        	  v += "1";
        self1.put("eg:Distort", v);

        // bool options
        Boolean v1 = (Boolean) aDict.get("FatPDF");
        // Booleans become the strings "true" or "false" on the same element as the shrinks.
        if (v1 != null)
            self1.put("FatPDF", v1.toString());

        v1 = (Boolean) aDict.get("SaveCCP");
        if (v1 != null)
            self1.put("SaveCCP", v1.toString());

        // put top level of stepping params
        PutElementAttributes("eg:TabularSRParam", self1);

        // smart names (Plate, Sheet, Reg, etc) in the Sheetplate element

        Hashtable self2 = new Hashtable();

        // Second attribute set, for eg:SRPlateSheet under eg:TabularSRParam; unlike the entries
        // below, Origin is stored without smart-name conversion.
        String v_plt = (String) aDict.get("Origin");
        if (v_plt != null)
            self2.put("eg:SmOrigin", v_plt);

        v_plt = (String) aDict.get("HReg");
        if (v_plt != null) {
			// Reverse lookup scans for the key whose short name equals the dictionary value, so
			// "LEFT2HCENTER" yields "SHEETLEFT2PLATEHCENTER"; an unknown value writes no
			// eg:XRegSheet.
			for (Enumeration enumer = iHRegTrans.keys(); enumer.hasMoreElements();) {
				String newname = (String) enumer.nextElement();
				if (((String)iHRegTrans.get(newname)).equals(v_plt))
					self2.put("eg:XRegSheet", newname);				
			}
		}

        v_plt = (String) aDict.get("VReg");
        if (v_plt != null) {
			// Same reverse scan on the vertical table, so "TOP2BOTTOM" yields
			// "SHEETTOP2PLATEBOTTOM" for eg:YRegSheet.
			for (Enumeration enumer = iVRegTrans.keys(); enumer.hasMoreElements();) {
				String newname = (String) enumer.nextElement();
				if (((String)iVRegTrans.get(newname)).equals(v_plt))
					self2.put("eg:YRegSheet", newname);				
			}
		}

        // The X attributes take the H keys and the Y attributes take the V keys, each with smart
        // names turned into [name] form.
        v_plt = (String) aDict.get("HSheetOffset");
        if (v_plt != null)
            self2.put("eg:SmXSheetOffset", SmartNamesToXML(v_plt));

        v_plt = (String) aDict.get("VSheetOffset");
        if (v_plt != null)
            self2.put("eg:SmYSheetOffset", SmartNamesToXML(v_plt));

        v_plt = (String) aDict.get("VPlate");
        if (v_plt != null)
            self2.put("eg:SmYPlate", SmartNamesToXML(v_plt));

        v_plt = (String) aDict.get("HPlate");
        if (v_plt != null)
            self2.put("eg:SmXPlate", SmartNamesToXML(v_plt));

        v_plt = (String) aDict.get("VSheet");
        if (v_plt != null)
            self2.put("eg:SmYSheet", SmartNamesToXML(v_plt));

        v_plt = (String) aDict.get("HSheet");
        if (v_plt != null)
            self2.put("eg:SmXSheet", SmartNamesToXML(v_plt));

        // Written unconditionally, even when self2 is empty, as the top-level set was above.
        PutElementAttributes("eg:TabularSRParam/eg:SRPlateSheet", self2);
        
        // others
        Vector v3 = (Vector) aDict.get("Grids");            
        if (v3 != null)
        {
            // Grids become eg:TabularSRGrid attribute sets under eg:TabularSRParam, one per grid
            // in order; GridlineToJDF leaves out FileSpec.
            Vector lGrids = new Vector(v3.size());
            for (int i = 0; i < v3.size(); i++)
                lGrids.addElement(GridlineToJDF((Hashtable)v3.elementAt(i)));

            PutElementAttrVector("eg:TabularSRParam", "eg:TabularSRGrid", lGrids);
        }

        return true;
    }

    /**
     * Maps one grid from dictionary keys to XML element keys; keys absent from h are left out of
     * the result rather than given defaults.
     */
    public Hashtable GridlineToXML(Hashtable h)
    {
        Hashtable outHash = new Hashtable();
        
        // Paired by index with XMLOptionNames below, so FileSpec maps to FILEUNC; both arrays must
        // keep the same order.
        String[] OptionNames = {
            "FileSpec",  "VOffset",  "HOffset",  "VCount",  "HCount",  "VStep",  "HStep",  "Angle",
            "Mask",  "Bleed"
        };
        
        String[] XMLOptionNames = {
            "FILEUNC", "VOFFSET", "HOFFSET", "VCOUNT", "HCOUNT", "VSTEP", "HSTEP", "ANGLE", "MASK", "BLEED"
        };
        
        for (int i = 0;  i< OptionNames.length; i++)
        {
            String v = (String) h.get(OptionNames[i]);
            if (v != null)
            {
            	// Only FileSpec, at index 0, gets path handling.
            	if (i == 0) // FileSpec
            	{
	            		// A spec with no "<" holds no smart name and is treated as a path,
	            		// replaced by BG_TURL's LocalName(true); if that throws, the trace is
	            		// printed and the original string is kept.
	            		if (v.indexOf("<", 0) < 0) // no smart names inside
	            		{
	            			try {
							v = new BG_TURL(v).LocalName(true);
            		        } catch (Exception e) {e.printStackTrace();}
	            		}
            	}
                // Every value, the file spec included, then has <name/> turned into [name].
                outHash.put(XMLOptionNames[i], SmartNamesToXML(v));
            }
        }

        return outHash;
    }

    /**
     * Same mapping as GridlineToXML, but to eg: attribute names. FileSpec is not carried, so a
     * grid written this way comes back from JDFToGridline with a fixed FileSpec.
     */
    public Hashtable GridlineToJDF(Hashtable h)
    {
        Hashtable outHash = new Hashtable();
        
        String[] OptionNames = {
            "VOffset",  "HOffset",  "VCount",  "HCount",  "VStep",  "HStep",  "Angle",
            "Mask",  "Bleed"
        };
        
        String[] JDFOptionNames = {
            "eg:SmYOffset", "eg:SmXOffset", "eg:SmYCount", "eg:SmXCount", "eg:SmYStep", "eg:SmXStep", "eg:SmAngle", "eg:Mask", "eg:MaskBleed"
        };
        
        for (int i = 0;  i< OptionNames.length; i++)
        {
            String v = (String) h.get(OptionNames[i]);
            if (v != null)
            {
	       outHash.put(JDFOptionNames[i], SmartNamesToXML(v));
            }
        }

        return outHash;
    }

    /////////////////////////////////////////////////////////////////////////
    // getting editable features from dom
    
    public Hashtable GetOptionsDict()
    {
    		// The layout is chosen by content: the presence of eg:TabularSRParam means the JDF
    		// layout.
    		if (ElementPresent("eg:TabularSRParam"))
    			return GetOptionsDictJDF();
    		else
    			return GetOptionsDictXML();
    }
    
    public Hashtable GetOptionsDictJDF()
    {
        // Must precede the registration lookups below, which read the static tables.
        MakeRegTrans();

        Hashtable outHash = new Hashtable();

        // get all params
        Hashtable attrs = GetElementAttributes("eg:TabularSRParam");
        
        // Booleans are parsed with Boolean.valueOf, so anything other than a case-insensitive
        // "true" gives false.
        String v = (String)attrs.get("FatPDF");
        if (v != null)
            outHash.put("FatPDF", Boolean.valueOf(v));

        v = (String)attrs.get("SaveCCP");
        if (v != null)
            outHash.put("SaveCCP", Boolean.valueOf(v));

        v = (String)attrs.get("eg:MarkSet");
        if (v != null)
            outHash.put("MarkSet", v);

        // decode distorts
        v = (String)attrs.get("eg:Distort");
        // Reverses the encoding from LoadOptionsDictJDF: "0.5 1" splits at index 3 into HShrink
        // "50.0" and VShrink "100.0". No space, or a leading space, leaves both shrinks unset; a
        // non-numeric part throws NumberFormatException.
        if (v != null && !v.equals(""))
        {
        	int i = v.indexOf(" ");
        	if (i > 0)
        	{
        		Double vv1 = Double.valueOf(v.substring(0, i));
        		vv1 = new Double(vv1.doubleValue()*100.0);
        		Double vv2 = Double.valueOf(v.substring(i+1));
        		outHash.put("VShrink", new Double(vv2.doubleValue() * 100.0).toString());
        		outHash.put("HShrink", vv1.toString()); // value before the space is hshrink ...
        	}
        }

        // Looked up by its own name rather than the full path used when writing; a null result
        // skips every plate and sheet option.
        attrs = GetElementAttributes("eg:SRPlateSheet");
        if (attrs != null)
        {

            v = (String)attrs.get("eg:XRegSheet");
            if (v != null) {
            	// Direct lookup from document name to short name; names outside the nine table
            	// entries are dropped.
            	String v2 = (String)iHRegTrans.get(v);
            	if (v2 != null)
            		outHash.put("HReg", v2);            	
            }

            v = (String)attrs.get("eg:YRegSheet");
            if (v != null)  {
            	String v2 = (String) iVRegTrans.get(v);
            	if (v2 != null)
            		outHash.put("VReg", v2);            	
            }

            v = (String)attrs.get("eg:SmOrigin");
            if (v != null)
                outHash.put("Origin", v);

            v = (String)attrs.get("eg:SmXSheetOffset");
            if (v != null)
                outHash.put("HSheetOffset", SmartNamesFromXML(v));

            v = (String)attrs.get("eg:SmYSheetOffset");
            if (v != null)
                outHash.put("VSheetOffset", SmartNamesFromXML(v));

            v = (String)attrs.get("eg:SmXPlate");
            if (v != null)
                outHash.put("HPlate", SmartNamesFromXML(v));

            v = (String)attrs.get("eg:SmYPlate");
            if (v != null)
                outHash.put("VPlate", SmartNamesFromXML(v));

            v = (String)attrs.get("eg:SmXSheet");
            if (v != null)
                outHash.put("HSheet", SmartNamesFromXML(v));

            v = (String)attrs.get("eg:SmYSheet");
            if (v != null)
                outHash.put("VSheet", SmartNamesFromXML(v));
            
        }

        // Each grid attribute set goes through JDFToGridline, which always returns a table, so
        // every grid appears in the output.
        Vector grids = GetElementAttributesVector("eg:TabularSRParam", "eg:TabularSRGrid");
            
        if (grids != null)
        {
            Vector out_vec = new Vector(grids.size());
            for (int i = 0; i < grids.size(); i++) {
            	Hashtable h = JDFToGridline((Hashtable)grids.elementAt(i));
            	if (h != null) out_vec.addElement(h);
            }
            outHash.put("Grids", out_vec);
        }
        
        return outHash;
    }

    /**
     * Converts one eg:TabularSRGrid attribute set back to dictionary keys, filling defaults for
     * missing values: 0 for offsets, steps and angle, and 1 for counts.
     */
    public Hashtable JDFToGridline(Hashtable h)
    {
        Hashtable outHash = new Hashtable();

        // The JDF layout carries no file, so every grid gets this fixed smart-name spec.
        outHash.put("FileSpec", "< file/>");

        // The order matches JDFOptionNames in GridlineToJDF; v1 to v9 below are read by index, so
        // reordering breaks the mapping.
        String OptionNames[] =  {
            "eg:SmYOffset", "eg:SmXOffset", "eg:SmYCount", "eg:SmXCount", "eg:SmYStep", "eg:SmXStep", "eg:SmAngle", "eg:Mask", "eg:MaskBleed"
        };
        
        String v1 = (String)h.get(OptionNames[0]);
        String v2 = (String)h.get(OptionNames[1]);
        String v3 = (String)h.get(OptionNames[2]);
        String v4 = (String)h.get(OptionNames[3]);
        String v5 = (String)h.get(OptionNames[4]);
        String v6 = (String)h.get(OptionNames[5]);
        String v7 = (String)h.get(OptionNames[6]);
        String v8 = (String)h.get(OptionNames[7]);
        String v9 = (String)h.get(OptionNames[8]);

        if (v1 == null)
            outHash.put("VOffset", new String("0"));
        else
            outHash.put("VOffset", SmartNamesFromXML(v1));

        if (v2 == null)
            outHash.put("HOffset", new String("0"));
        else
            outHash.put("HOffset", SmartNamesFromXML(v2));

                // Step
        if (v5 == null)
            outHash.put("VStep", new String("0"));
        else
            outHash.put("VStep", SmartNamesFromXML(v5));
                
        if (v6 == null)
            outHash.put("HStep", new String("0"));
        else
            outHash.put("HStep", SmartNamesFromXML(v6));
                
        // Count
        if (v3 == null)
            outHash.put("VCount", new String("1"));
        else
            outHash.put("VCount", SmartNamesFromXML(v3));
                
        if (v4 == null)
            outHash.put("HCount", new String("1"));
        else
            outHash.put("HCount", SmartNamesFromXML(v4));
                
        if (v7 == null)
            outHash.put("Angle", new String("0"));
        else
            outHash.put("Angle", SmartNamesFromXML(v7));
        
        // Absent, UNDEFINED or none (any case) collapse to UNDEFINED with Bleed 0, and BORDERS
        // keeps its bleed, defaulting to 0. Any other mask value puts neither Mask nor Bleed in
        // the result.
        if (v8 == null || v8.equalsIgnoreCase("UNDEFINED") || v8.equalsIgnoreCase("none"))
        {
             outHash.put("Mask", new String("UNDEFINED"));
       		 outHash.put("Bleed", new String("0"));
        }
        else
        {
            if (v8.equalsIgnoreCase("BORDERS"))
            {
                 outHash.put("Mask", new String("BORDERS"));
                 if (v9 == null)
                     outHash.put("Bleed", new String("0"));
                 else
                     outHash.put("Bleed", v9);
            }
        }

        return outHash;
    }
 
    /**
     * Reads the element-based layout; each missing element leaves its key out, so the dictionary
     * holds only what the document has.
     */
    public Hashtable GetOptionsDictXML()
    {
        Hashtable outHash = new Hashtable();

        // SmartName Elements
        for (int i = 0; i < SmartNameOptions.length; i++)
        {
            // Stored [name] templates come back in <name/> form, so "[Top]" gives "<Top/>".
            String v = GetElementValue(XMLSmartNameOptions[i]);
            if (v != null)
            {
                String smartname = SmartNamesFromXML(v);             
                outHash.put(SmartNameOptions[i], smartname);
            }
        }

        // strings
        for (int i = 0; i < StringOptions.length; i++)
        {
            String v = GetElementValue(XMLStringOptions[i]);
            if (v != null)
                outHash.put(StringOptions[i], v);
        }

        // distort shrinks
        String v = GetElementValue("DISTORT/DISTV");
        // Fractions go back to percentages: 0.8 gives "80.0"; a non-numeric value throws
        // NumberFormatException.
        if (v != null)
            outHash.put("VShrink", String.valueOf(Double.valueOf(v).doubleValue() * 100.0));

        v = GetElementValue("DISTORT/DISTH");
        if (v != null)
            outHash.put("HShrink", String.valueOf(Double.valueOf(v).doubleValue() * 100.0));

        // bools    
        String v1 = GetElementValue("FatPDF");
        if (v1 != null)
            outHash.put("FatPDF", Boolean.valueOf(v1));
        
        v1 = GetElementValue("SaveCCP");
        if (v1 != null)
            outHash.put("SaveCCP", Boolean.valueOf(v1));

        // GridLines

        Vector GridLists = GetElementDictVector("GRIDS", "GRID");
        if (GridLists != null)
        {
            Vector out_vec = new Vector(GridLists.size());
            for (int i = 0; i < GridLists.size(); i++) {
            	// Grids without FILEUNC come back as null and are dropped, so the output vector
            	// can be shorter than GridLists.
            	Hashtable h = XMLToGridline((Hashtable)GridLists.elementAt(i));
            	if (h != null) out_vec.addElement(h);
            }
            outHash.put("Grids", out_vec);
        }

        // others

        String s = GetElementValue("MAINJOBNAME");
        if (s != null)
            outHash.put("MainJobName", s);
    
        return outHash;
    }

    // convert a gridline to Display
    public Hashtable XMLToGridline(Hashtable h)
    {
    		// Stays null, and is returned as null, when the grid has no FILEUNC.
    		Hashtable outHash = null;
        
        String v0 = (String) h.get("FILEUNC");
        if (v0 != null)
        {
        		outHash = new Hashtable();
        		
            // A '[' marks a smart-name spec, which is converted to <name/> form; otherwise the
            // value is a local path turned into a BG_TURL string, keeping the raw value if that
            // throws.
            if (v0.indexOf('[', 0) >= 0)
            		v0 = SmartNamesFromXML(v0);
            else {	    
            		try {
    	        		v0 = BG_TURL.LocalToBG_TURL(v0).toString();
    				} catch (Exception e) {e.printStackTrace();}
            }
            outHash.put("FileSpec", v0);

            String v1 = (String) h.get("VOFFSET");
            String v2 = (String) h.get("HOFFSET");
            String v3 = (String) h.get("VCOUNT");
            String v4 = (String) h.get("HCOUNT");
            String v5 = (String) h.get("VSTEP");
            String v6 = (String) h.get("HSTEP");
            String v7 = (String) h.get("ANGLE");
            String v8 = (String) h.get("MASK");
            String v9 = (String) h.get("BLEED");

            // Offset
            if (v1 == null)
                outHash.put("VOffset", new String("0"));
            else
                outHash.put("VOffset", SmartNamesFromXML(v1));

            if (v2 == null)
                outHash.put("HOffset", new String("0"));
            else
                outHash.put("HOffset", SmartNamesFromXML(v2));

            // Step
            if (v5 == null)
                outHash.put("VStep", new String("0"));
            else
                outHash.put("VStep", SmartNamesFromXML(v5));
                
            if (v6 == null)
                outHash.put("HStep", new String("0"));
            else
                outHash.put("HStep", SmartNamesFromXML(v6));
                
            // Count
            if (v3 == null)
                outHash.put("VCount", new String("1"));
            else
                outHash.put("VCount", SmartNamesFromXML(v3));
                
            if (v4 == null)
                outHash.put("HCount", new String("1"));
            else
                outHash.put("HCount", SmartNamesFromXML(v4));
                
            if (v7 == null)
                outHash.put("Angle", new String("0"));
            else
                outHash.put("Angle", SmartNamesFromXML(v7));
        
            // Same mask rules as JDFToGridline, except that an undefined mask sets no Bleed.
            if (v8 == null || v8.equalsIgnoreCase("UNDEFINED") || v8.equalsIgnoreCase("none"))
            {
                 outHash.put("Mask", new String("UNDEFINED"));
            }
            else
            {
                if (v8.equalsIgnoreCase("BORDERS"))
                {
                    outHash.put("Mask", new String("BORDERS"));
                    if (v9 == null)
                        outHash.put("Bleed", new String("0"));
                    else
                        outHash.put("Bleed", v9);
                }
            }
        }

        return outHash;
    }
    
    /**
     * Serializes the document through GetXMLBody, echoes it to standard output and returns its
     * UTF-8 bytes; on an encoding exception the trace is printed and null is returned.
     */
    public byte[] GetXML()
    {
    		
    		StringBuffer iBuf = new StringBuffer(1024);
    		byte[] rc = null;
    		Object osello = null; 
    	
    		GetXMLBody(iBuf);
    		System.out.println("getxml " + iBuf.toString());
	    	try {
	    		rc = iBuf.toString().getBytes("UTF-8");
        }
	    	catch (Exception e) { e.printStackTrace();}
    		return rc;
    }
    
   /////////////////////////////////////////////////////////////////////////
    // smart names
    
    // converts "[name]" templates into "<name/>"
    private String SmartNamesFromXML(String input)
    {
        // Copies the text between templates; last holds the index of the previous ']' (-1 at the
        // start). "a[b]c" yields "a", then "<b/>", then the tail "c", giving "a<b/>c".
        String rc = new String("");
        int pos = 0, last = -1;
        
        pos = input.indexOf("[", 0);
        
        while (pos >= 0)
        {
            int end = input.indexOf("]", pos);
            // A '[' with no later ']' stops the scan, and the rest after the last closed template
            // is copied unchanged, so "a[b" comes back as "a[b".
            if (end == -1)
            {
                System.out.println("There is no end mark found for the template!");
                break;
            }
            // Skips the copy when a template starts right after the previous one.
            if (last+1 < pos)
                rc = rc.concat(input.substring(last+1, pos));
            rc = rc.concat("<").concat(input.substring(pos+1, end)).concat("/>");
            last = end;
            pos = input.indexOf("[", last+1);
        }

        if (last+1 < input.length())
           rc = rc.concat(input.substring(last+1, input.length()));

        return rc;
    }

    // converts "<name/>" templates into "[name]"
    private String SmartNamesToXML(String input)
    {
        // Mirror of SmartNamesFromXML: "a<b/>c" has '<' at 1 and "/>" at 3, giving "a" then "[b]".
        // last becomes 4 and the tail "c" completes "a[b]c".
        String rc = new String("");
        int pos = 0, last = -1;
        
        pos = input.indexOf("<", 0);
        
        while (pos >= 0)
        {
            int end = input.indexOf("/>", pos);
            if (end == -1)
            {
                System.out.println("There is no end mark found for the template!");
                break;
            }

            if (last+1 < pos)
                rc = rc.concat(input.substring(last+1, pos));

            rc = rc.concat("[").concat(input.substring(pos+1, end)).concat("]");
            // end points at the '/', so end+1 is the closing '>' and copying resumes just after
            // the whole marker.
            last = end+1;
            pos = input.indexOf("<", last+1);
        }

        if (last+1 < input.length())
           rc = rc.concat(input.substring(last+1, input.length()));

        return rc;
    }
    
    /**
     * Round-trip check: reads a ticket file, prints the dictionary from GetOptionsDict, then
     * writes that dictionary into a fresh STEPPINGPARAM document and prints its XML.
     */
    public static void main(String str[])
    {
    		if (str.length != 1) {
    			System.out.println("Usage: AT_TQuickStepXMLTicketTransl <xmlfile-in>"); return;
    		}
    		try {
    			FileInputStream in = new FileInputStream(str[0]);
    			    			
    			byte f_input[] = new byte[in.available()];
    			in.read(f_input);
    			in.close();

    			// read ticket and create dict

    			AT_TQuickStepXMLTicketTransl transl = new AT_TQuickStepXMLTicketTransl(false);
    			transl.LoadXML(f_input);

    			Hashtable dict = transl.GetOptionsDict();
    			
    			System.out.println("Ticket dump=");
    			System.out.println(dict.toString());

    			// test : create a xml ticket from the dict
    			AT_TQuickStepXMLTicketTransl transl2 = new AT_TQuickStepXMLTicketTransl(false);
    			transl2.NewDocument("STEPPINGPARAM");
    			// LoadOptionsDict writes the JDF layout, so the second dump is in that form
    			// whichever layout the input used.
    			transl2.LoadOptionsDict(dict);

    			byte[] xml = transl2.GetXML();
    			System.out.println("XML dump=");
    			System.out.write(xml);
    			System.out.flush();
    		}
    		catch (Exception e) { e.printStackTrace(); }
    }

}
