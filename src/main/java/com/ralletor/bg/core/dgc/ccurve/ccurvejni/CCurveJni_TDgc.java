/*
 * Declares static natives for a DGC resource: three creators that return a long, save calls that
 * return an int, and paired getters and setters. Each of them takes the library long and the
 * resource long first. By extending CCurveJni_TCurveReader, the class depends on that class's
 * library-loading static block and inherits its reader natives, such as GetCurveType and SaveAs.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

/**
 * JNI Java class for the DGC lib Via JNI, this class communicates directly with
 * the C library
 *
 *
 */

public class CCurveJni_TDgc extends CCurveJni_TCurveReader {
	// DGC nodes
	public native static long NewDGCResource(long lib, String path);

	public native static long InitDGCResource(long lib, String verifiedPath, boolean doUpgrade);

	/**
	 * The separator is a single Java char, a UTF-16 code unit; SaveAsASCII takes its separator the
	 * same way.
	 */
	public native static long NewDGCResourceFromASCIIFile(long lib, String path, boolean eighttobit, char sep);

	public native static int SaveAsRef(long lib, long dgc, String path);

	public native static int SaveAsASCII(long lib, long dgc, String path, char sep);

	// getters
	public native static boolean GetIsRef(long lib, long dgc);

	public native static double GetSmoothingFactor(long lib, long dgc);

	public native static double GetMaxDensity(long lib, long dgc);

	public native static int GetNoMeasuredVals(long lib, long dgc);

	public native static double GetMeasuredValue(long lib, long dgc, int index, int leftRight, boolean mirror);

	public native static double GetMinValue(long lib, long dgc);

	public native static double GetMaxValue(long lib, long dgc);

	public native static boolean GetKeep0(long lib, long dgc);

	public native static double GetZeroRange(long lib, long dgc);

	public native static boolean GetKeep100(long lib, long dgc);

	public native static boolean GetUseReference(long lib, long dgc);

	public native static int GetLeftMeasuredType(long lib, long dgc);

	public native static int GetRightMeasuredType(long lib, long dgc);

	public native static double[] GetDotGainTable(long lib, long dgc, int steps);

	public native static double GetDotGainValue(long lib, long dgc, double val);

	public native static String GetReferenceName(long lib, long dgc);

	public native static String GetAnnotation(long lib, long dgc);

	public native static boolean GetOptimize(long lib, long dgc);

	public native static boolean GetBumpLeft(long lib, long dgc);

	public native static double GetLeftDerivativeValue(long lib, long dgc);

	public native static double GetLeftBumpRange(long lib, long dgc);

	public native static double[] GetBumpParams(long lib, long dgc);

	// setters
	public native static void SetSmoothingFactor(long lib, long dgc, double value);

	public native static void SetMaxDensity(long lib, long dgc, double value);

	/**
	 * AddMeasuredValue lists output before input, while DeleteMeasuredValue and
	 * ChangeMeasuredValue list input before output; both values are doubles, so a swapped pair
	 * still compiles.
	 */
	public native static int AddMeasuredValue(long lib, long dgc, double output, double input, boolean mirror);

	public native static void DeleteMeasuredValue(long lib, long dgc, double input, double output, boolean mirror);

	/**
	 * This overload picks the value by an int index instead of by its input/output pair.
	 */
	public native static void DeleteMeasuredValue(long lib, long dgc, int measuredValueIndex);

	public native static int ChangeMeasuredValue(long lib, long dgc, double inputOld, double outputOld, double inputNew,
			double outputNew, boolean mirror);

	/**
	 * This overload addresses the old value by int index, so only the new input, the new output
	 * and mirror follow it.
	 */
	public native static int ChangeMeasuredValue(long lib, long dgc, int measuredValueIndex, double inputNew,
			double outputNew, boolean mirror);

	public native static void SwapMeasuredValues(long lib, long dgc);

	public native static void SetMinValue(long lib, long dgc, double value);

	public native static void SetMaxValue(long lib, long dgc, double value);

	public native static void SetKeep0(long lib, long dgc, boolean value);

	public native static void SetZeroRange(long lib, long dgc, double value);

	public native static void SetKeep100(long lib, long dgc, boolean value);

	/**
	 * The reference flag and the reference name are set together in one call, whereas
	 * GetUseReference and GetReferenceName read them separately.
	 */
	public native static void SetReference(long lib, long dgc, boolean useRef, String refname);

	public native static void SetLeftMeasuredType(long lib, long dgc, int value);

	public native static void SetRightMeasuredType(long lib, long dgc, int value);

	public native static void SetAnnotation(long lib, long dgc, String text);

	public native static void SetOptimize(long lib, long dgc, boolean value);

	public native static void SetBumpLeft(long lib, long dgc, boolean value);

	public native static void SetLeftDerivativeValue(long lib, long dgc, double value);

	public native static void SetLeftBumpRange(long lib, long dgc, double value);

}
