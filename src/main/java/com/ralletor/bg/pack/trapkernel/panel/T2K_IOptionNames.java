/*
 * Defines String constants whose values are used as option keys; the interface declares no
 * methods. Every field of an interface is implicitly public, static and final. Each value here is
 * a string literal, so each constant is a compile-time constant that Java copies into every class
 * referring to it, and changing a value means recompiling those classes as well.
 */
package com.ralletor.bg.pack.trapkernel.panel;

public interface T2K_IOptionNames
{
    /**
     * The key is not the field name: sExpertType holds "scanFunctorName", so search for the string
     * value, not the field name, when tracing where this option is read or written.
     */
    final public static String sExpertType= "scanFunctorName";
    final public static String sMinInkDiff="minInkDiff";
    final public static String sOpacityInkMode="inkOpacityMode";
    final public static String sReverseTrapDirection="reverseTrapDirection";
    final public static String sCTDirection="CTDirection";
    final public static String sCTTrapType="CTTrapType";
    /**
     * The value "CTToLWIntensityDelta" also does not echo the field name sCTTrapDetail.
     */
    final public static String sCTTrapDetail="CTToLWIntensityDelta";
    final public static String sSuggestCTPullback="suggestCTPullback";
    final public static String sIgnoreLuminanceForPullback="ignoreLuminanceForPullback";

    final public static String sGlobalizePerFillPair="globalizePerFillPair";
    final public static String sGlobalizePerFillPairLevel="globalizePerFillPairLevel";
    final public static String sMaxSizeForGlobalDecision="maxSizeForGlobalDecision";

    final public static String sGapDistance="gapDistance";

    final public static String sSelectionMode="selectionMode";
    final public static String sIgnorePatterns="ignorePatterns";
    final public static String sIgnoreBitmaps="ignoreBitmaps";
    final public static String sIgnoreOverprintingBlends="ignoreOverprintingBlends";
    final public static String sIgnoreExternalObjects="ignoreExternalObjects";
    final public static String sIgnoreTrapLayers="ignoreTrapLayers";
    final public static String sMinTextSize="minTextSize";
    final public static String sTrapAction="trapAction";
    final public static String sPullbackAction="pullbackAction";
    final public static String sReverseAction="reverseAction";
    final public static String sAllowCTPullback="allowCTPullback";
    final public static String sTrapDistance="trapDistance";
    final public static String sPullbackDistance="pullbackDistance";
    /**
     * The SN variants are distinct strings from sTrapDistance and sPullbackDistance, differing
     * only by the suffix, so a map keyed by these names keeps separate entries for each.
     */
    final public static String sTrapDistanceSN="trapDistanceSN";
    final public static String sPullbackDistanceSN="pullbackDistanceSN";
    final public static String sTrapWeight="trapWeight";

    final public static String sTruncationMode="truncationMode";
    final public static String sCaps="caps";
    final public static String sCorners="corners";
    final public static String sMiterLimit="miterLimit";

    //color pair rules
    final public static String sRules="rules";
    /**
     * The left and right keys below come in matching pairs, one for each side of a color pair, and
     * each pair differs only in the "left" or "right" prefix of its value.
     */
    final public static String sColorPair="colorPair";
    final public static String sLeftColorType="leftColorType";
    final public static String sRightColorType="rightColorType";
    final public static String sLeftColorName="leftColorName";
    final public static String sRightColorName="rightColorName";
    final public static String sLeftColorString="leftColorString";
    final public static String sRightColorString="rightColorString";
    final public static String sLeftMinimalInkDensity="leftMinimalInkDensity";
    final public static String sRightMinimalInkDensity="rightMinimalInkDensity";
    final public static String sLeftInkIsSolid="leftInkIsSolid";
    final public static String sRightInkIsSolid="rightInkIsSolid";
    final public static String sLeftColorIsPure="leftColorIsPure";
    final public static String sRightColorIsPure="rightColorIsPure";
    /**
     * The value "deleteOriginalLayers" speaks of layers while the field name speaks of objects; go
     * by the value when matching keys.
     */
    final public static String sDeleteOriginalObjects="deleteOriginalLayers";
    
    final public static String sImagingModel="imagingModel";
    final public static String sRichDistance="richDistance";

    final public static String sAddInkName1="addInkName1";
    final public static String sAddInkName2="addInkName2";
    final public static String sAddInkName3="addInkName3";
    final public static String sAddInkName4="addInkName4";
    final public static String sAddInkPercentage1="addInkPercentage1";
    final public static String sAddInkPercentage2="addInkPercentage2";
    final public static String sAddInkPercentage3="addInkPercentage3";
    final public static String sAddInkPercentage4="addInkPercentage4";
    final public static String sSourceInkName="sourceInkName";
    final public static String sSourceInkThreshold="sourceInkThreshold";
    /**
     * Unlike most keys here, this value starts with a capital letter, as do the sCTDirection,
     * sCTTrapType and sCTTrapDetail values. String.equals is case-sensitive, so "complexTrapType"
     * would not match it.
     */
    final public static String sComplexTrapType="ComplexTrapType";
}
