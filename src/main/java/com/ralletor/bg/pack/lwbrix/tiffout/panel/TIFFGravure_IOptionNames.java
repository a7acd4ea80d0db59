/*
 * Declares the string keys under which the TIFF gravure options model registers each export option
 * with its default value and by which the panel binds a control to each one.
 */
package com.ralletor.bg.pack.lwbrix.tiffout.panel;

public interface TIFFGravure_IOptionNames
{
    public final static String sComp = "Compression";
    public final static String sRes = "Resolution";
    public final static String sNoise = "Noise";
    public final static String sAntiA = "AntiAlias";
    public final static String sAntiAMarks = "ExcludeSmartMarksFromAntiAlias";
    public final static String sMargins = "IncludeMargins";
    public final static String sFF = "FastForwardData";
    public final static String sMarkSet = "GMF";
}
