/*
 * Defines the string keys under which ink eater settings are stored in an options Hashtable.
 * AT_TInkEaterXMLTicketTransl pairs many of these keys with XML attribute names of the same suffix
 * to convert between the table and XML. InkEater_TTicketContext registers defaults under the same
 * spellings, written as literal strings.
 */
package com.ralletor.bg.pack.lwbrix.inkkey.panel;

public interface InkEater_IOptionNames {
    // ticket options
    public static final String sExcludeSmartMarks = "ExcludeSmartMarks";
    public static final String sExcludeVarnishInks = "ExcludeVarnishInks";
    public static final String sExcludeOpaqueInks = "ExcludeOpaqueInks";
    public static final String sExcludeNonProcessInks = "ExcludeNonProcessInks";
    public static final String sExcludeInks = "ExcludeInks";
    /**
     * InkSelection gets a default of "*" in the ticket context but has no XML attribute, so it is
     * not carried through an XML round trip.
     */
    public static final String sInkSelection = "InkSelection";
    public static final String sCommonOnTop = "CommonOnTop";
    public static final String sStatusWhenNoInkEaterObject = "StatusWhenNoInkEaterObject";
    public static final String sDoCreateInkEaterFromNamedObject = "DoCreateInkEaterFromNamedObject";
    public static final String sCreateInkEaterFromNamedObject = "CreateInkEaterFromNamedObject";
    public static final String sStartFrom = "StartFrom";
    public static final String sEndAt = "EndAt";
    public static final String sKeepAway = "KeepAway";
    public static final String sInkKeyScan = "InkKeyScan";
    public static final String sPosition = "Position";
    public static final String sResolution = "Resolution";
    public static final String sSolidDensity = "SolidDensity";

    public static final String sPreset = "Preset";
    public static final String sStrategy = "Strategy";
    public static final String sMinimumInkDensity = "MinimumInkDensity";
    public static final String sMinimumInkkeyValue = "MinimumInkkeyValue";
    public static final String sTotalAreaCoverage = "TotalAreaCoverage";
    /**
     * The two UseMinimum flags likewise have no XML attribute, while UseLimitTotalAreaCoverage
     * does.
     */
    public static final String sUseMinimumInkDensity = "UseMinimumInkDensity";
    public static final String sUseMinimumInkkeyValue = "UseMinimumInkkeyValue";
    public static final String sUseLimitTotalAreaCoverage = "UseLimitTotalAreaCoverage";
    /**
     * DieShape and TrimBox equal the default values the ticket context registers for StartFrom and
     * EndAt.
     */
    public static final String sDieShape = "DieShape";
    public static final String sTrimBox = "TrimBox";
    public static final String sMediaBox = "MediaBox";
    public static final String sDieAnnotation = "DieAnnotation";
    public static final String sMargins = "Margins";
}
