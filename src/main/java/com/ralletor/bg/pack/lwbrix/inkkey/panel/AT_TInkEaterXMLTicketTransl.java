/*
 * Converts ink eater settings between an options Hashtable and the attributes of one
 * eg:InkEaterParam XML element, using the base class for document handling. LoadOptionsDict turns
 * each present option into a string attribute and writes them on that element. GetOptionsDict
 * reads the attributes back and parses each one into a Boolean, Double, Integer or String, using a
 * fixed type for each option. A document must exist before options are written, and GetXML
 * serializes whatever the document holds as UTF-8 bytes. main runs a full round trip from file to
 * options to XML.
 */
package com.ralletor.bg.pack.lwbrix.inkkey.panel;

import com.ralletor.bg.core.server.ticket.AT_IXMLTicketTransl;

import java.io.FileInputStream;
import java.util.Hashtable;

public class AT_TInkEaterXMLTicketTransl extends AT_IXMLTicketTransl {
    /**
     * Chooses a parser by the exact type name; any other name, including "String", returns the
     * text unchanged. Boolean.valueOf yields true only for "true" in any case, so "yes" becomes
     * false, while a malformed number makes Double.valueOf or Integer.valueOf throw
     * NumberFormatException.
     */
    private static Object ConvertToType(String value,String type) {
	Object o = null;		
	if (type.equals("Boolean"))
	    o = Boolean.valueOf(value);
	else if (type.equals("Double"))
	    o = Double.valueOf(value);
	else if (type.equals("Integer"))
	    o = Integer.valueOf(value);
	else 
	    o = value;
	return o;
    }

    /**
     * Returns false and leaves the option absent when the attribute is missing or empty. Otherwise
     * it stores the converted value under the option key, replacing any earlier one, and returns
     * true. For example, eg:KeepAway="7.5" with type Double puts Double 7.5 under KeepAway.
     */
    private boolean ConvertAttributeToOption(Hashtable attributes,String AttrName,String AttrType,
					     Hashtable options,String OptionName) {
	String val = (String)attributes.get(AttrName);
	if (val==null || val.equals(""))
	    return false;
	Object o = ConvertToType(val,AttrType);
	o = options.put(OptionName,o);
	return true;
    }

    public AT_TInkEaterXMLTicketTransl(boolean lldb) {
	super(lldb);
    }  
	
    /**
     * Only options present in the table are copied, each as its toString form under the matching
     * XML attribute name, so an absent KeepAway produces no eg:KeepAway attribute at all. Keys not
     * named here, such as InkSelection or UseMinimumInkDensity, are dropped. Always returns true.
     */
    public boolean LoadOptionsDict (Hashtable options) {	
	Hashtable attributes = new Hashtable();
	Object o = null;
	
	o = options.get(InkEater_IOptionNames.sCreateInkEaterFromNamedObject);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sCreateInkEaterFromNamedObject,o.toString());
	o = options.get(InkEater_IOptionNames.sStartFrom);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sStartFrom,o.toString());
	o = options.get(InkEater_IOptionNames.sEndAt);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sEndAt,o.toString());
	o = options.get(InkEater_IOptionNames.sKeepAway);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sKeepAway,o.toString());
	o = options.get(InkEater_IOptionNames.sExcludeSmartMarks);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sExcludeSmartMarks,o.toString());
	o = options.get(InkEater_IOptionNames.sExcludeVarnishInks);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sExcludeVarnishInks,o.toString());
	o = options.get(InkEater_IOptionNames.sExcludeOpaqueInks);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sExcludeOpaqueInks,o.toString());
	o = options.get(InkEater_IOptionNames.sExcludeNonProcessInks);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sExcludeNonProcessInks,o.toString());
	o = options.get(InkEater_IOptionNames.sExcludeInks);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sExcludeInks,o.toString());
	o = options.get(InkEater_IOptionNames.sCommonOnTop);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sCommonOnTop,o.toString());
	o = options.get(InkEater_IOptionNames.sPreset);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sPreset,o.toString());
	o = options.get(InkEater_IOptionNames.sStrategy);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sStrategy,o.toString());
	o = options.get(InkEater_IOptionNames.sResolution);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sResolution,o.toString());
	o = options.get(InkEater_IOptionNames.sSolidDensity);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sSolidDensity,o.toString());
	o = options.get(InkEater_IOptionNames.sMinimumInkDensity);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sMinimumInkDensity,o.toString());
	o = options.get(InkEater_IOptionNames.sMinimumInkkeyValue);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sMinimumInkkeyValue,o.toString());
	o = options.get(InkEater_IOptionNames.sUseLimitTotalAreaCoverage);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sUseLimitTotalAreaCoverage,o.toString());
	o = options.get(InkEater_IOptionNames.sTotalAreaCoverage);
	if (o!=null)
	    attributes.put(InkEater_IXMLNames.sTotalAreaCoverage,o.toString());
	// All collected attributes are written in one call onto the eg:InkEaterParam element; callers
	// here create the document with NewDocument first.
	PutElementAttributes(InkEater_IXMLNames.sInkEaterParam,attributes);
	return true;
    }
	
    /**
     * Builds a fresh table from the eg:InkEaterParam attributes. Missing or empty attributes leave
     * their option out, so the result holds only what the XML states and no defaults. Strategy,
     * Preset, Resolution and TotalAreaCoverage come back as Integer, although the ticket context
     * registers BG_TUInt32 defaults for them.
     */
    public Hashtable GetOptionsDict () {
	Hashtable options = new Hashtable();
	
	Hashtable attributes = GetElementAttributes(InkEater_IXMLNames.sInkEaterParam);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sCreateInkEaterFromNamedObject,
				 "String",options,InkEater_IOptionNames.sCreateInkEaterFromNamedObject);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sStartFrom,
				 "String",options,InkEater_IOptionNames.sStartFrom);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sEndAt,
				 "String",options,InkEater_IOptionNames.sEndAt);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sKeepAway,
				 "Double",options,InkEater_IOptionNames.sKeepAway);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sExcludeSmartMarks,
				 "Boolean",options,InkEater_IOptionNames.sExcludeSmartMarks);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sExcludeVarnishInks,
				 "Boolean",options,InkEater_IOptionNames.sExcludeVarnishInks);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sExcludeOpaqueInks,
				 "Boolean",options,InkEater_IOptionNames.sExcludeOpaqueInks);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sExcludeNonProcessInks,
				 "Boolean",options,InkEater_IOptionNames.sExcludeNonProcessInks);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sExcludeInks,
				 "String",options,InkEater_IOptionNames.sExcludeInks);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sCommonOnTop,
				 "Boolean",options,InkEater_IOptionNames.sCommonOnTop);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sStrategy,
				 "Integer",options,InkEater_IOptionNames.sStrategy);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sPreset,
				 "Integer",options,InkEater_IOptionNames.sPreset);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sResolution,
				 "Integer",options,InkEater_IOptionNames.sResolution);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sSolidDensity,
				 "Double",options,InkEater_IOptionNames.sSolidDensity);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sMinimumInkDensity,
				 "Double",options,InkEater_IOptionNames.sMinimumInkDensity);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sMinimumInkkeyValue,
				 "Double",options,InkEater_IOptionNames.sMinimumInkkeyValue);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sTotalAreaCoverage,
				 "Integer",options,InkEater_IOptionNames.sTotalAreaCoverage);
	ConvertAttributeToOption(attributes,InkEater_IXMLNames.sUseLimitTotalAreaCoverage,
				 "Boolean",options,InkEater_IOptionNames.sUseLimitTotalAreaCoverage);
	return options;
    }

    public byte[] GetXML () {
	// The body is built in a buffer and then encoded as UTF-8; on an encoding failure the trace is
	// printed and null is returned instead of bytes.
	StringBuffer buffer = new StringBuffer(1024);
	GetXMLBody (buffer);
	try {
	    return buffer.toString().getBytes("UTF-8");
	}
	catch (Exception e) {
	    e.printStackTrace ();
	    return null;
	}
    }

    /**
     * Reads one XML file and prints the options parsed from it. It then builds a new INKEATERPARAM
     * document from those options and prints its XML, so comparing the two dumps shows what a
     * round trip keeps.
     */
    public static void main (String[] args) {
	if (args.length != 1) {
	    System.out.println ("Usage: AT_TInkEaterXMLTicketTransl <xmlfile-in>");
	    return;
	}
	
	try {
	    FileInputStream istream = new FileInputStream (args[0]);
	    byte[] binput = new byte[istream.available ()];
	    istream.read (binput);
	    istream.close ();
	    
	    AT_TInkEaterXMLTicketTransl xmlTranslTicket = new AT_TInkEaterXMLTicketTransl (false);
	    xmlTranslTicket.LoadXML (binput);
	    Hashtable options = xmlTranslTicket.GetOptionsDict ();
	    System.out.println ("Ticket dump=");
	    System.out.println (options.toString ());

	    // A second translator is used so the output document starts empty instead of reusing the
	    // parsed one.
	    AT_TInkEaterXMLTicketTransl xmlTransl = new AT_TInkEaterXMLTicketTransl (false);
	    xmlTransl.NewDocument ("INKEATERPARAM");
	    xmlTransl.LoadOptionsDict (options);
	    byte[] xmloutput = xmlTransl.GetXML ();
	    System.out.println ("XML dump=");
	    System.out.write (xmloutput);
	    System.out.flush ();
	}
	catch (Exception e) {
	    e.printStackTrace ();
	}
    }
}
