/*
 * Option keys for the ink eater, shared by the options model as Hashtable keys and as
 * property-change event names. The trailing comments give each key's expected value type, which
 * matches the default class the model registers. Some keys, such as ExcludeInks, SolidDensity,
 * Strategy, MediaBox, DieAnnotation and Margins, are not registered by the model shown.
 */
package com.ralletor.bg.pack.lwbrix.inkkey.panel;

public interface InkEater_IOptionNames
{
    /**
     * The model registers this key with a Boolean default of true.
     */
    public final static String sExcludeSmartMarks           = "ExcludeSmartMarks";
    public final static String sExcludeVarnishInks          = "ExcludeVarnishInks";             //bool
    public final static String sExcludeOpaqueInks           = "ExcludeOpaqueInks";              //bool
    public final static String sExcludeNonProcessInks       = "ExcludeNonProcessInks";          //bool
    public final static String sExcludeInks                 = "ExcludeInks";
    /**
     * The model compares keys against the literal "InkSelection" to skip type conversion, so this
     * value must stay equal to that text.
     */
    public final static String sInkSelection                = "InkSelection";                   //string
    public final static String sCommonOnTop                 = "CommonOnTop";                    //bool
    /**
     * Its default is 2, wrapped as BG_TUInt32.
     */
    public final static String sStatusWhenNoInkEaterObject  = "StatusWhenNoInkEaterObject";     //ui32
    /**
     * Its value is a Boolean, default false; it is one of the keys whose writes fire events.
     */
    public final static String sDoCreateInkEaterFromNamedObject = "DoCreateInkEaterFromNamedObject";
    public final static String sCreateInkEaterFromNamedObject = "CreateInkEaterFromNamedObject";//string
    public final static String sStartFrom                   = "StartFrom";                      //string
    public final static String sEndAt                       = "EndAt";                          //string
    public final static String sKeepAway                    = "KeepAway";                       //double
    public final static String sInkKeyScan                  = "InkKeyScan";                     //ui32
    public final static String sPosition                    = "Position";                       //ui32
    public final static String sResolution                  = "Resolution";                     //ui32
    public final static String sSolidDensity                = "SolidDensity";                   //double
    public final static String sPreset                      = "Preset";                         //ui32
    public final static String sStrategy                    = "Strategy";
    public final static String sMinimumInkDensity           = "MinimumInkDensity";              //double
    public final static String sMinimumInkkeyValue          = "MinimumInkkeyValue";             //double
    public final static String sTotalAreaCoverage           = "TotalAreaCoverage";              //ui32
    public final static String sUseMinimumInkDensity        = "UseMinimumInkDensity";           //bool
    public final static String sUseMinimumInkkeyValue       = "UseMinimumInkkeyValue";          //bool
    public final static String sUseLimitTotalAreaCoverage   = "UseLimitTotalAreaCoverage";      //bool
    /**
     * This equals the model's default for StartFrom; TrimBox equals its default for EndAt, which
     * suggests these constants are the allowed values of those two options.
     */
    public final static String sDieShape                    = "DieShape";                      //string
    public final static String sTrimBox                     = "TrimBox";                        //string
    public final static String sMediaBox                    = "MediaBox";                       //string
    public final static String sDieAnnotation               = "DieAnnotation";                  //string
    public final static String sMargins                     = "Margins";                        //string
}
