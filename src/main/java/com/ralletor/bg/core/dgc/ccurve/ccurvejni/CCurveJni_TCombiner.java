/*
 * Declares static native entry points that create a combiner from path strings or from long curve
 * values, with or without a parallel int type array, and add more curves to it by path or by long
 * reader. Because the class extends CCurveJni_TCurveReader, that class's library-loading static
 * block runs before any of these natives is first called.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

/**
 *
 *
 * JNI Java class of the Combiner class for CCurve library
 *
 */

public class CCurveJni_TCombiner extends CCurveJni_TCurveReader
{
    public native static long NewCCurveCombiner(long lib, String[] pResources);

    public native static long NewCCurveCombiner(long lib, String[] pResources, int[] pResourceTypes);

    public native static long NewCCurveCombiner(long lib, long[] pCurves, int[] pResourceTypes);

    public native static int Add(long lib, long combiner, String path);

    public native static int Add(long lib, long combiner, String path, int curveType);
    
    public native static int Add(long lib, long combiner, long reader, int curveType);
  
}
