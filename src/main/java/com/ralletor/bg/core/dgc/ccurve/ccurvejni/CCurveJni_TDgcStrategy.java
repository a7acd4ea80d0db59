/*
 * Declares natives that edit a DGC strategy resource whose nodes are addressed by String
 * identifiers. GetInfoOfRoot and GetInfoOfChild return Strings, the second for an identifier plus
 * an int child index, and edits go through node change, insert and remove calls.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

/**
 *
 *
 * JNI Java class for the DGC Strategy class of CCurve library
 *
 */

public class CCurveJni_TDgcStrategy extends CCurveJni_TCurveReader
{
    // new objects
    public native static long NewDGCStrategyResource(long lib, String path);

    public native static String GetInfoOfRoot(long lib, long dstrat);

    public native static String GetInfoOfChild(long lib, long dstrat, String nodeIdentifier, int childIndex);

    /**
     * javac enforces the throws clause only for callers, so they must catch or declare all four
     * AlreadyExists exceptions even though only native code can raise them.
     */
    public native static String ChangeValuesOfNode(long lib, long dstrat, String nodeIdentifier, String newInk,
    		String newDot, String newLpi) throws CCurve_TInkAlreadyExistsOnCurrentLevelException, 
    			CCurve_TDotAlreadyExistsOnCurrentLevelException, CCurve_TLPIAlreadyExistsOnCurrentLevelException,
    			CCurve_TAngleAlreadyExistsOnCurrentLevelException;

    public native static void RemoveNode(long lib, long dstrat, String nodeIdentifier) throws
    	CCurve_TOtherInksCannotBeDeletedYetException, CCurve_TOtherDotshapesCannotBeDeletedYetException;

    /**
     * Takes a single char insertAfter and only ink and dot, without the lpi that the PressSync
     * version adds.
     */
    public native static String InsertNode(long lib, long dstrat, String parentNode, char insertAfter, String newInk, String newDot)
    		throws CCurve_TInkAlreadyExistsOnCurrentLevelException, CCurve_TDotAlreadyExistsOnCurrentLevelException,
    	    	CCurve_TLPIAlreadyExistsOnCurrentLevelException, CCurve_TAngleAlreadyExistsOnCurrentLevelException;

    public native static String GetAllowedNodeTypesForInsertion(long lib, long dstrat, String parentNode);

    public native static void SetExpandedStateOfNode(long lib, long dstrat, String nodeIdentifier, boolean expanded);

    public native static String GetAnnotation(long lib, long dstrat);

    public native static void SetAnnotation(long lib, long dstrat, String annotation);

    public native static int GetCurveNodeType(long lib, long dstrat, String nodeIdentifier);
}
