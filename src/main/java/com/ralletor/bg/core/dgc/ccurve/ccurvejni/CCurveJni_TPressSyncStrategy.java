/*
 * Declares natives for a PressSync strategy resource that mirror the DGC strategy calls, with node
 * edits that also carry lpi and angle values. It also declares static name helpers that convert
 * between a PressSync name String and its series, midpoint, minimum and maximum attributes. These
 * helpers take no library or resource long, while the node calls take both. By extending
 * CCurveJni_TCurveReader, the class depends on that class's library-loading static block.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

/**
 *
 *
 * JNI Java class for the PressSync Strategy class of CCurve library
 *
 */

public class CCurveJni_TPressSyncStrategy extends CCurveJni_TCurveReader
{
    // new objects
    public native static long NewPressSyncStrategyResource(long lib, String path);

    public native static String GetInfoOfRoot(long lib, long pstrat);

    public native static String GetInfoOfChild(long lib, long pstrat, String nodeIdentifier, int childIndex);

    /**
     * Unlike the DGC strategy version, this call takes a fourth new value, newAngle, after ink,
     * dot and lpi.
     */
    public native static String ChangeValuesOfNode(long lib, long pstrat, String nodeIdentifier, String newInk,
    		String newDot, String newLpi, String newAngle) throws CCurve_TInkAlreadyExistsOnCurrentLevelException, 
    			CCurve_TDotAlreadyExistsOnCurrentLevelException, CCurve_TLPIAlreadyExistsOnCurrentLevelException,
    			CCurve_TAngleAlreadyExistsOnCurrentLevelException;

    public native static void RemoveNode(long lib, long pstrat, String nodeIdentifier) throws
    	CCurve_TOtherInksCannotBeDeletedYetException, CCurve_TOtherDotshapesCannotBeDeletedYetException;

    /**
     * Takes newLpi in addition to ink and dot, one argument more than the DGC strategy InsertNode,
     * and keeps the single char insertAfter.
     */
    public native static String InsertNode(long lib, long pstrat, String parentNode, char insertAfter, String newInk, String newDot, String newLpi)
    		throws CCurve_TInkAlreadyExistsOnCurrentLevelException, CCurve_TDotAlreadyExistsOnCurrentLevelException,
    	    	CCurve_TLPIAlreadyExistsOnCurrentLevelException, CCurve_TAngleAlreadyExistsOnCurrentLevelException;

    public native static String GetAllowedNodeTypesForInsertion(long lib, long pstrat, String parentNode);

    public native static void SetExpandedStateOfNode(long lib, long pstrat, String nodeIdentifier, boolean expanded);

    public native static String GetAnnotation(long lib, long pstrat);

    public native static void SetAnnotation(long lib, long pstrat, String annotation);

    /**
     * These name helpers need neither a library long nor a resource long, so they can be called
     * without either; the static block still has to have run for them to resolve.
     */
    public native static String GetPressSyncName(String inkSeries, int inkLimitPercent, double minPressure, double maxPressure)
    		throws CCurve_TPressSyncInvalidAttributeException;
    
    /**
     * The String counterpart of GetPressSyncName takes each attribute as text instead of int and
     * double, and it declares the same invalid-attribute exception.
     */
    public native static String GetPressSyncNameString(String inkSeries, String inkLimitPercent, String minPressure, String maxPressure)
    		throws CCurve_TPressSyncInvalidAttributeException;

    public native static String GetPressSyncAttributeSeries(String pressSyncName) throws
    		 CCurve_TPressSyncInvalidNameException;

    /**
     * After the series getter, each attribute comes in a numeric form and a String form: midpoint
     * as int and String, minimum and maximum as double and String.
     */
    public native static int GetPressSyncAttributeMidpoint(String pressSyncName) throws
    		CCurve_TPressSyncInvalidNameException;
    
    public native static String GetPressSyncAttributeMidpointString(String pressSyncName) throws
    		CCurve_TPressSyncInvalidNameException;

    public native static double GetPressSyncAttributeMinimum(String pressSyncName)
    		throws CCurve_TPressSyncInvalidNameException;

    public native static String GetPressSyncAttributeMinimumString(String pressSyncName)
    		throws CCurve_TPressSyncInvalidNameException;

    public native static double GetPressSyncAttributeMaximum(String pressSyncName)
    		throws CCurve_TPressSyncInvalidNameException;

     public native static String GetPressSyncAttributeMaximumString(String pressSyncName)
    		throws CCurve_TPressSyncInvalidNameException;

   }
