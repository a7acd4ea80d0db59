/*
 * Wraps one dot gain curve resource held by a native curve library: each method passes the library
 * ID and the inherited resource ID to a static CCurveJni_TDgc call and returns its result
 * unchanged. Constructors either create an empty resource, open one by file name or by a
 * press-sync curve's short name, or build one from an XML or ASCII file. Wrapping adds three
 * things: scaling of the smoothing factor between UI and library, fixed default arguments for
 * compensation lookups, and translation of measured-type IDs into localized axis labels.
 * DGC_TGraph builds scratch handles through the empty constructor, fills them with
 * AddMeasuredValue and then reads their tables.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurveJni_TDgc;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.server.Localization.Loc;

/**
 * Wrapper around DGC resource handle
 */

public class DGC_THandle extends ICPro_TGeneralCurveHandle
{
	/**
	 * Measured-type IDs: on the right axis 1 is print and 2 is plate, on the left axis 1 is film
	 * and 2 is plate, so the same number names different types per side.
	 */
	private static final int RIGHT_PRINT_ID = 1;
	private static final int RIGHT_PLATE_ID = 2;
	private static final int LEFT_FILM_ID = 1;
	private static final int LEFT_PLATE_ID = 2;	
	/**
	 * Labels are translated once when the class loads, so they follow the locale active at that
	 * moment.
	 */
	private static final String scFILM = Loc.translate("dgceditor.label.XYAXIS.FILM");
	private static final String scPLATE = Loc.translate("dgceditor.label.XYAXIS.PLATE");
	private static final String scPRINT = Loc.translate("dgceditor.label.XYAXIS.PRINT");
	
	// Scale between the smoothing factor shown in the UI and the one stored in the library
	private static final double scSMOOTHING_SCALE_UI = 100.0;  
	
	/**
	 * Creates a new, empty resource with an empty name; DGC_TGraph uses this to build
	 * zero-smoothing copies of measured points.
	 */
	public DGC_THandle(ICPro_TCCurveLibraryHandle theLibHandle)
	{
		super(theLibHandle); 
		iCurveResourceID = CCurveJni_TDgc.NewDGCResource(iLibHandle.GetLibraryID(), "");
	}
	
	/**
	 * Opening the file is left entirely to the parent constructor.
	 */
	public DGC_THandle(ICPro_TCCurveLibraryHandle theLibHandle, String theCurveFile)
	{
		super(theLibHandle, theCurveFile);
	}
	
	/**
	 * Opens the resource named by the curve's short name; DGC_TGraph only calls this after
	 * checking that the short name is non-null.
	 */
	public DGC_THandle(ICPro_TCCurveLibraryHandle theLibHandle, PSC_TPressSyncCurve theCurve)
	{
		super(theLibHandle, theCurve.getShortName());
	}
	
	/**
	 * Loads the file through the library with theXMLSpecified forwarded; DGC_TGraph loads
	 * references this way with the flag set and treats a resource ID of 0 as a failure.
	 */
	public DGC_THandle(ICPro_TCCurveLibraryHandle theLibHandle, String theCurveFile, boolean theXMLSpecified)
	{
		super(theLibHandle);
		iCurveResourceID = CCurveJni_TDgc.InitDGCResource(iLibHandle.GetLibraryID(), theCurveFile, theXMLSpecified);
	}
	
	/**
	 * Builds the resource from an ASCII file through the library, forwarding theSeparator.
	 */
	public DGC_THandle(ICPro_TCCurveLibraryHandle theLibHandle, String theCurveFile, boolean theXMLSpecified, char theSeparator)
	{
		super(theLibHandle);
		iCurveResourceID = CCurveJni_TDgc.NewDGCResourceFromASCIIFile(iLibHandle.GetLibraryID(), theCurveFile, theXMLSpecified, theSeparator);
	}
	public boolean IsRef()
	{
		return CCurveJni_TDgc.GetIsRef(iLibHandle.GetLibraryID(), iCurveResourceID);
	}
	/**
	 * The library's int result is returned unchecked, as it is for SaveAsASCII.
	 */
	public int SaveAsRef(String theFileName)
	{
		return CCurveJni_TDgc.SaveAsRef(iLibHandle.GetLibraryID(), iCurveResourceID, theFileName);
	}	
	public int SaveAsASCII(String theFileName, char theSeparator)
	{
		return CCurveJni_TDgc.SaveAsASCII(iLibHandle.GetLibraryID(), iCurveResourceID, theFileName, theSeparator);
	}
	/**
	 * Calls the parent's full form with empty names and the fixed arguments 1.0, 0.0 and 1; the
	 * three-argument overload differs only by passing theRefDgc and theRsp.
	 */
	public double[] GetCompensationTable(int theNrEntries)
	{
		return super.GetCompensationTable(theNrEntries, "", "", "", 1.0, 0.0, 1);
	}		
	public double[] GetCompensationTable(int theNrEntries, String theRefDgc, String theRsp)
	{
		return super.GetCompensationTable(theNrEntries, theRefDgc, theRsp, "", 1.0, 0.0, 1);
	}	
	/**
	 * Unlike the table overloads, this passes 0.0 as the first numeric argument; DGC_TGraph feeds
	 * it a measured output percentage to place points against the reference.
	 */
	public double GetCompensationValue(double theValuePercent)
	{
		return super.GetCompensationValue(theValuePercent, "", "", "", 0.0, 0.0, 1);
	}	
	/**
	 * Scales by 100 between UI and library: setting 50 stores 0.5 and reading 0.5 back gives 50,
	 * while the 0.0 that DGC_TGraph sets stays 0.
	 */
	public double GetSmoothingFactor() throws Exception
	{
		return scSMOOTHING_SCALE_UI * CCurveJni_TDgc.GetSmoothingFactor(iLibHandle.GetLibraryID(), iCurveResourceID);
	}
	public void SetSmoothingFactor(double theSmoothValue) throws Exception
	{
		CCurveJni_TDgc.SetSmoothingFactor(iLibHandle.GetLibraryID(), iCurveResourceID, (theSmoothValue / scSMOOTHING_SCALE_UI));
	}	
	public double GetMaximumDensity() throws Exception
	{
		return CCurveJni_TDgc.GetMaxDensity(iLibHandle.GetLibraryID(), iCurveResourceID);
	}
	public void SetMaximumDensity(double theMaxDens) throws Exception
	{
		CCurveJni_TDgc.SetMaxDensity(iLibHandle.GetLibraryID(), iCurveResourceID, theMaxDens);
	}		
	/**
	 * DGC_TGraph reads measured indexes 0 to this count minus one, on axes 0 and 1.
	 */
	public int GetNumberMeasuredValues()
	{
		return CCurveJni_TDgc.GetNoMeasuredVals(iLibHandle.GetLibraryID(), iCurveResourceID);
	}	
	public double GetMeasuredValue(int theAxis, int theIndex, boolean theOriginal)
	{
		return CCurveJni_TDgc.GetMeasuredValue(iLibHandle.GetLibraryID(), iCurveResourceID, theAxis, theIndex, theOriginal);
	}		
	/**
	 * theOriginal is forwarded as is; DGC_TGraph passes false when copying points.
	 */
	public int AddMeasuredValue(double theInPercent, double theOutPercent, boolean theOriginal) 
	{
		return CCurveJni_TDgc.AddMeasuredValue(iLibHandle.GetLibraryID(), iCurveResourceID, theInPercent, theOutPercent, theOriginal);
	}
	/**
	 * This overload finds the point by its old input and output pair; the next one finds it by
	 * axis and index. Both return the library's int result.
	 */
	public int ChangeMeasuredValue(double theOldInPercent, double theOldOutPercent, double theNewInPercent, double theNewOutPercent, boolean theOriginal) 
	{
		return CCurveJni_TDgc.ChangeMeasuredValue(iLibHandle.GetLibraryID(), iCurveResourceID, theOldInPercent, theOldOutPercent, theNewInPercent, theNewOutPercent, theOriginal);
	}
	public int ChangeMeasuredValue(int theAxis, int theIndex, double theNewValPercent, boolean theOriginal) 
	{
		return CCurveJni_TDgc.ChangeMeasuredValue(iLibHandle.GetLibraryID(), iCurveResourceID, theAxis, theIndex, theNewValPercent, theOriginal);
	}	
	/**
	 * Deletes either by value pair or by index; neither overload returns a result.
	 */
	public void DeleteMeasuredValue(double theInPercent, double theOutPercent, boolean theOriginal)
	{
		CCurveJni_TDgc.DeleteMeasuredValue(iLibHandle.GetLibraryID(), iCurveResourceID, theInPercent, theOutPercent, theOriginal);
	}	
	public void DeleteMeasuredValue(int theIndex)
	{
		CCurveJni_TDgc.DeleteMeasuredValue(iLibHandle.GetLibraryID(), iCurveResourceID, theIndex);
	}	
	public void SwapMeasuredValues()
	{
		CCurveJni_TDgc.SwapMeasuredValues(iLibHandle.GetLibraryID(), iCurveResourceID);
	}	
	/**
	 * DGC_TGraph reads the minimum, the maximum and the keep-zero range and divides each by 100
	 * before fitting.
	 */
	public double GetMinimumValue() throws Exception
	{
		return CCurveJni_TDgc.GetMinValue(iLibHandle.GetLibraryID(), iCurveResourceID);
	}	
	public void SetMinimumValue(double theMinValue) throws Exception
	{
		CCurveJni_TDgc.SetMinValue(iLibHandle.GetLibraryID(), iCurveResourceID, theMinValue);
	}	
	public boolean GetOptimize() throws Exception
	{
		return CCurveJni_TDgc.GetOptimize(iLibHandle.GetLibraryID(), iCurveResourceID);
	}
	public boolean GetBumpLeft() throws Exception
	{
		return CCurveJni_TDgc.GetBumpLeft(iLibHandle.GetLibraryID(), iCurveResourceID);
	}
	public double GetLeftDerivativeValue() throws Exception
	{
		return CCurveJni_TDgc.GetLeftDerivativeValue(iLibHandle.GetLibraryID(), iCurveResourceID);
	}
	public double GetLeftBumpRange() throws Exception
	{
		return CCurveJni_TDgc.GetLeftBumpRange(iLibHandle.GetLibraryID(), iCurveResourceID);
	}
	public double[] GetBumpParams() throws Exception
	{
		return CCurveJni_TDgc.GetBumpParams(iLibHandle.GetLibraryID(), iCurveResourceID);
	}	
	/**
	 * Setters hand values straight to the library with no range checks in this class.
	 */
	public void SetOptimize(boolean theOptimize) throws Exception
	{
		CCurveJni_TDgc.SetOptimize(iLibHandle.GetLibraryID(), iCurveResourceID, theOptimize);
	}
	public void SetBumpLeft(boolean theBumpLeft) throws Exception
	{
		CCurveJni_TDgc.SetBumpLeft(iLibHandle.GetLibraryID(), iCurveResourceID, theBumpLeft);
	}
	public void SetLeftDerivativeValue(double theLeftDerivativeValue) throws Exception
	{
		CCurveJni_TDgc.SetLeftDerivativeValue(iLibHandle.GetLibraryID(), iCurveResourceID, theLeftDerivativeValue);
	}	
	public void SetLeftBumpRange(double theLeftBumpRange) throws Exception
	{
		CCurveJni_TDgc.SetLeftBumpRange(iLibHandle.GetLibraryID(), iCurveResourceID, theLeftBumpRange);
	}	
	public double GetMaximumValue() throws Exception
	{
		return CCurveJni_TDgc.GetMaxValue(iLibHandle.GetLibraryID(), iCurveResourceID);
	}	
	public void SetMaximumValue(double theMaxValue) throws Exception
	{
		CCurveJni_TDgc.SetMaxValue(iLibHandle.GetLibraryID(), iCurveResourceID, theMaxValue);
	}
	public boolean GetKeepZero() throws Exception
	{
		return CCurveJni_TDgc.GetKeep0(iLibHandle.GetLibraryID(), iCurveResourceID);
	}	
	public void SetKeepZero(boolean theKeepZero) throws Exception
	{
		CCurveJni_TDgc.SetKeep0(iLibHandle.GetLibraryID(), iCurveResourceID, theKeepZero);
	}	
	public double GetKeepZeroRange() throws Exception
	{
		return CCurveJni_TDgc.GetZeroRange(iLibHandle.GetLibraryID(), iCurveResourceID);
	}	
	public void SetKeepZeroRange(double theKeepZeroRange) throws Exception
	{
		CCurveJni_TDgc.SetZeroRange(iLibHandle.GetLibraryID(), iCurveResourceID, theKeepZeroRange);
	}
	public boolean GetKeepHundred() throws Exception
	{
		return CCurveJni_TDgc.GetKeep100(iLibHandle.GetLibraryID(), iCurveResourceID);
	}
	public void SetKeepHundred(boolean theKeepHundred) throws Exception
	{
		CCurveJni_TDgc.SetKeep100(iLibHandle.GetLibraryID(), iCurveResourceID, theKeepHundred);
	}
	public boolean GetUseReference() throws Exception
	{
		return CCurveJni_TDgc.GetUseReference(iLibHandle.GetLibraryID(), iCurveResourceID);
	}
	public void SetReference(boolean theUseReference, String theDgcRef) throws Exception
	{
		CCurveJni_TDgc.SetReference(iLibHandle.GetLibraryID(), iCurveResourceID, theUseReference, theDgcRef);
	}
	/**
	 * DGC_TGraph appends sDgcExtension to this name before loading the reference.
	 */
	public String GetReferenceName() throws Exception
	{
		return CCurveJni_TDgc.GetReferenceName(iLibHandle.GetLibraryID(), iCurveResourceID);
	}	
	/**
	 * Returns the library's array as is; DGC_TGraph copies exactly theNrEntries values from it, so
	 * the library is expected to return at least that many.
	 */
	public double[] GetDotGainTable(int theNrEntries)
	{
		return CCurveJni_TDgc.GetDotGainTable(iLibHandle.GetLibraryID(), iCurveResourceID, theNrEntries);
	}	
	public double GetDotGainValue(double theValuePercent)
	{
		return CCurveJni_TDgc.GetDotGainValue(iLibHandle.GetLibraryID(), iCurveResourceID, theValuePercent);
	}
	public String GetAnnotation() throws Exception
	{
		return CCurveJni_TDgc.GetAnnotation(iLibHandle.GetLibraryID(), iCurveResourceID);
	}
	public void SetAnnotation(String theAnnotation) throws Exception
	{
		CCurveJni_TDgc.SetAnnotation(iLibHandle.GetLibraryID(), iCurveResourceID, theAnnotation);
	}
	
	/**
	 * Any type other than the two known IDs maps to an empty string, as on the right side.
	 */
	public String GetLeftMeasuredName() throws Exception
	{
		switch (CCurveJni_TDgc.GetLeftMeasuredType(iLibHandle.GetLibraryID(), iCurveResourceID))
		{
			case LEFT_FILM_ID:  return scFILM;
			case LEFT_PLATE_ID: return scPLATE;
			default:	    	return "";
		}
	}

	public void SetLeftMeasuredName(int theLeftXAxisID) throws Exception
	{
		CCurveJni_TDgc.SetLeftMeasuredType(iLibHandle.GetLibraryID(), iCurveResourceID, theLeftXAxisID);
	}
	
	public String GetRightMeasuredName() throws Exception
	{
		switch (CCurveJni_TDgc.GetRightMeasuredType(iLibHandle.GetLibraryID(), iCurveResourceID))
		{
			case RIGHT_PRINT_ID:  return scPRINT;
			case RIGHT_PLATE_ID:  return scPLATE;
			default:	    	  return "";
		}
	}

	public void SetRightMeasuredName(int theRightXAxisID) throws Exception
	{
		CCurveJni_TDgc.SetRightMeasuredType(iLibHandle.GetLibraryID(), iCurveResourceID, theRightXAxisID);
	}	

	/**
	 * Toggles between the two types of a side. On the left, film becomes plate and anything else,
	 * including an unknown type, becomes film; on the right, print becomes plate and anything else
	 * becomes print. Channel 0 picks the left side and any other value the right.
	 */
	public String GetNextMeasuredName(short theCurrentChannel) throws Exception
	{
		// channel 0 is the left axis, any other the right one
		if (theCurrentChannel == 0)
		{
			String leftMeasured = GetLeftMeasuredName();
			// The comparison uses translated labels, so it relies on scFILM and scPLATE being
			// different strings.
			if (leftMeasured.equals(scFILM))
				SetLeftMeasuredName(LEFT_PLATE_ID);
			else
				SetLeftMeasuredName(LEFT_FILM_ID);
			// Reading the label back after setting returns whatever type the library actually
			// stored.
			return GetLeftMeasuredName();
		}
		else
		{
			String rightMeasured = GetRightMeasuredName();
			if (rightMeasured.equals(scPRINT))
				SetRightMeasuredName(RIGHT_PLATE_ID);
			else
				SetRightMeasuredName(RIGHT_PRINT_ID);
			return GetRightMeasuredName();
		}		 
	}
}
