/*
 * Option keys for SmartMark_TOptionsModel. The model registers defaults for six of them and marks
 * AllPages and UseBackGMF to fire property changes.
 */
package com.ralletor.bg.pack.mark2k.panel;

// A good place to handle special options
public interface SmartMark_IOptionNames
{

    public static final String sMarkSet = "GMF";
    public static final String sMarkSetBack = "GMFBack";
    public static final String sReplaceMarkSet = "ReplaceGMF";
    public static final String sAllPages = "AllPages";
    public static final String sSetForBack = "UseBackGMF";
    public static final String sFitMargins = "FitMargins";
    public static final String sMarksBottom = "MarkSetAtBack";
}
