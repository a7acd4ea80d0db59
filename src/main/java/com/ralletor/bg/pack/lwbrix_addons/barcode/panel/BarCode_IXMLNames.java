/*
 * Gives the names that barcode options use as XML elements and attributes. Each option name
 * matches, at the same array position, a GUI key from BarCode_IOptionNames.
 */
package com.ralletor.bg.pack.lwbrix_addons.barcode.panel;

public interface BarCode_IXMLNames
{
	/**
	 * The translator looks up each option name both bare and with the egBarc: prefix, and it
	 * writes options only in the prefixed form.
	 */
	public final static String sType                  = "Type";  
	public final static String sSymbolType            = "SymbolType";
	public final static String sCode                  = "Code";
	public final static String sCompositeCode         = "Code2";
	public final static String sExpppi                = "Resolution";
	public final static String sBwr                   = "BarWidthReduction"; 
	public final static String sDevBwr                = "DeviceCompensation";	 
	public final static String sMagn	              = "Magnification";	      
	public final static String sNarrow			      = "Narrow"; 	    
	public final static String sRatio			      =	"Ratio";  
	public final static String sErrorCorrection	      =	"ErrorCorrection";
	public final static String sXML                   = "AsXML";
	/**
	 * The root element that holds the barcode options as attributes. GetOptionsDict reads its
	 * attributes by this exact prefixed name.
	 */
	public final static String sMain				  = "eg:BarcodeParam";
	//"main part of XML object with attributes type"
	public final static String sPrefix				  = "egBarc:";
	//Prefix of the barcode attribute namespace
}
