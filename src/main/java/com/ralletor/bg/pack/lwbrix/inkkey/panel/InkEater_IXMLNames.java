/*
 * Names the XML attribute that carries each ink eater option, each with the eg: prefix, plus
 * sInkEaterParam, the element on which AT_TInkEaterXMLTicketTransl reads and writes them. Each
 * attribute name is the matching key from InkEater_IOptionNames with eg: added. A key without an
 * entry here cannot pass through XML.
 */
package com.ralletor.bg.pack.lwbrix.inkkey.panel;

public interface InkEater_IXMLNames {
	final static String sCreateInkEaterFromNamedObject = "eg:CreateInkEaterFromNamedObject";
	final static String sStartFrom = "eg:StartFrom";
	final static String sEndAt = "eg:EndAt";
	final static String sKeepAway = "eg:KeepAway";
	final static String sExcludeSmartMarks = "eg:ExcludeSmartMarks";
	final static String sExcludeVarnishInks = "eg:ExcludeVarnishInks";
	final static String sExcludeOpaqueInks = "eg:ExcludeOpaqueInks";
	final static String sExcludeNonProcessInks = "eg:ExcludeNonProcessInks";
	final static String sExcludeInks = "eg:ExcludeInks";
	final static String sCommonOnTop = "eg:CommonOnTop";
	final static String sPreset = "eg:Preset";
	final static String sStrategy = "eg:Strategy";
	final static String sResolution = "eg:Resolution";
	final static String sSolidDensity = "eg:SolidDensity";
	final static String sMinimumInkDensity = "eg:MinimumInkDensity";
	final static String sMinimumInkkeyValue = "eg:MinimumInkkeyValue";
	final static String sTotalAreaCoverage = "eg:TotalAreaCoverage";
	final static String sUseLimitTotalAreaCoverage = "eg:UseLimitTotalAreaCoverage";

	final static String sInkEaterParam = "eg:InkEaterParam";
}
