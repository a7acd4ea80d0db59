/*
 * Interface constants that give the XML names for barcode parameter fields. The Java field name
 * does not always match its string: for example, sCompositeCode holds "Code2" and sExpppi holds
 * "Resolution".
 */
package com.ralletor.bg.pack.lwbrix_addons.barcode.panel;

public interface BarCode_IXMLNames
{

    public static final String sType            = "Type";
    public static final String sSymbolType      = "SymbolType";
    public static final String sCode            = "Code";
    public static final String sCompositeCode   = "Code2";
    public static final String sExpppi          = "Resolution";
    public static final String sBwr             = "BarWidthReduction";
    public static final String sDevBwr          = "DeviceCompensation";
    public static final String sMagn            = "Magnification";
    public static final String sNarrow          = "Narrow";
    public static final String sRatio           = "Ratio";
    public static final String sErrorCorrection = "ErrorCorrection";
    public static final String sXML             = "AsXML";

    /**
     * sMain is a prefixed element name. sPrefix ends with the colon, so a local name can be
     * appended to it directly.
     */
    public static final String sMain            = "eg:BarcodeParam";
    public static final String sPrefix          = "egBarc:";

}
