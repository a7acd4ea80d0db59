/*
 * Wraps a native press-sync calculation library for one curve set. The constructor creates a
 * native curve-set handle, and every later call reaches native code through the static JNI holder
 * classes, which are grouped by the kind of handle they take. Each inner wrapper class (setup,
 * tone channel, gray setup, measurement, history, calculation options and results) keeps one
 * native handle and forwards calls to native code. They turn flat double arrays into patch and
 * point objects, and most turn nonzero return codes into CPressSyncCalc_Exception, which reads
 * error and warning state back through the curve-set handle. The usual order is construct, create
 * or load, then start and close setups or measurements. Owning wrappers queue native disposal onto
 * the Swing thread from finalize.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurveJni_TDgcStrategy;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TAngleAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TDotAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TInkAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TLPIAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.editor.ICPro_TCCurveLibraryHandle;

import java.awt.geom.Point2D;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

public class PSC_TCurveSet
{
	/**
	 * Static, so it needs no curve set instance; calling it initializes the class, which runs the
	 * static library loading before the native event loop is entered, and the loop's int result is
	 * returned unchanged.
	 */
	public static int loadQTEventLoop()
	{
		return AutoMeasurementJNI.runQTEventLoop();
	}

	/**
	 * Handle returned by initCurveSet in the constructor; every instance-level CurveSetJNI call,
	 * the inner wrappers' curve-set-level calls and the exception's error lookups pass it, and
	 * finalize sets it to 0 once disposal has been queued.
	 */
	private long mCurveSetHandle; 
	
	
	/**
	 * The name lives only on the Java side and is never read from native code; loadCurveSet,
	 * saveCurveSet and closeCurveSet keep it current, and calculatePressSyncCurvesAndExport builds
	 * its library id from it.
	 */
	public String GetName()
	{
		return PSCurveSetName;
	}
	/**
	 * Changes only the Java-side field; nothing is sent to the native curve set, so the stored
	 * curve set is not renamed by this call.
	 */
	public void SetName( String aName )
	{
		PSCurveSetName = aName;
	}
	
	/**
	 * Passes the tag straight to native code with no error check; whatever string comes back, null
	 * included, is returned as is.
	 */
	public String GetCurvesetInfoTagValue( String aTag )
	{
		return CurveSetJNI.getCurvesetInfoTagValue( mCurveSetHandle, aTag );
	}
	/**
	 * The setter reports no result, so a rejected tag or value cannot be detected from here.
	 */
	public void SetCurvesetInfoTagValue( String aTag, String aValue )
	{
		CurveSetJNI.setCurvesetInfoTagValue( mCurveSetHandle, aTag, aValue );
	}
	
	public String GetAnnotation()
	{
		return CurveSetJNI.getAnnotation(mCurveSetHandle);
	}
	public void SetAnnotation( String annot)
	{
		CurveSetJNI.setAnnotation( mCurveSetHandle, annot );
	}
	
	/**
	 * Natives that take a curve-set handle, plus a few static settings (density filter standard,
	 * delta E functions) that take none; for the long and int results, callers treat 0 as success,
	 * and for the handle results they treat 0 as no object.
	 */
	private static class CurveSetJNI
	{
		public static native String[] getDensityFilterStandardNames();
		public static native String[] getDeltaEFunctionNames();
 		public static native double   calcDeltaE(int delatEFuncionIndex, PSC_TLab lab0, PSC_TLab lab1);
		public static native void     setDensityFilterStandard(int aStandardIndex);
		public static native int      getDensityFilterStandard();
		public static native void     setDensityRelative( boolean aRel );
		public static native void     setDeltaEFunction(int deltaEFuncIndex, boolean bIsActive);
		/**
		 * Called once, from the constructor; the handle it returns is paired with dispose, which
		 * finalize queues later.
		 */
		public static native long 	  initCurveSet();
		public static native void 	  dispose(long aCurveSetHandle);
		public static native String   getAnnotation(long aCurveSetHandle);
		public static native void     setAnnotation(long aCurveSetHandle,String annot);
		public static native String   getCurvesetInfoTagValue( long aCurveSetHandle, String aTag );
		public static native void     setCurvesetInfoTagValue( long aCurveSetHandle, String aTag, String aValue );
		
		/**
		 * Two overloads share the name: this one builds a new curve set from a license ordinal and
		 * two ink arrays, the next one copies a named template.
		 */
		public static native long 	  createCurveSet(long aCurveSetHandle, int aLicense, PSC_TInk[] aInksARGB, PSC_TInk[] aInksCMYKRatio);
		public static native long	  createCurveSet(long aCurveSetHandle, String aTemplateName, String aNewCurveSetName);
		public static native long 	  loadCurveSet(long aCurveSetHandle, String aCurvetSetName);
		public static native boolean  isDirty(long aCurveSetHandle);
		public static native long 	  closeCurveSet(long aCurveSetHandle);
		public static native long     saveCurveSet(long aCurveSetHandle, String aCurvetSetName, boolean aForce);
		public static native long     getPressyncStrategy(long aCurveSetHandle);
		public static native long     getActiveSetup(long aCurveSetHandle);
		public static native long	  changePressSyncStrategyCurves(long aCurveSetHandle, long aPressSyncStrategyHandle, String icpro_LibID, String icpro_CurveID);
		public static native long	  addInkToStrategy(long aCurveSetHandle, PSC_TInk aInk);
		public static native long	  removeInkFromStrategy(long aCurveSetHandle, PSC_TInk aInk);
		public static native long     startNewSetup(long aCurveSetHandle, long aPressSyncStrategyHandle, long aHistoryElementHandle);
		public static native int      closeSetup(long aCurveSetHandle, boolean aCancel);
		public static native long     getIncompleteMeasurement(long aCurveSetHandle);
		public static native long	  copyMeasurementForEditingFromHistory(long aCurveSetHandle, long aHistoryElementHandle, boolean aModifyVerification);
		public static native long     startNewMeasurement(long aCurveSetHandle, int aType, long aPressSyncStrategyHandle);
		public static native int      closeMeasurement(long aCurveSetHandle, boolean aCalculate, boolean aVerify, boolean aExport);
		public static native String[] getListOfPSCurveSets(long aCurveSetHandle);
		public static native String[] getListOfPSCurveSetTemplates(long aCurveSetHandle);
		public static native long     getHistory(long aCurveSetHandle);
		public static native int      removeHistoryRecord(long aCurveSetHandle, long aHistoryElementHandle);
		public static native int      restoreCurveSetFromHistory(long aCurveSetHandle, long aHistoryElementHandle, boolean aSwithToCurve);
		/**
		 * The error and warning readers each take a reset flag; the exception reads the number and
		 * message with false and the arguments with true, so the arguments read is always the last
		 * of the three.
		 */
		public static native int      getLastError( long aCurveSetHandle, boolean aReset );
		public static native String   getLastErrorMsg( long aCurveSetHandle, boolean aReset );
		public static native String[] getLastErrorArguments( long aCurveSetHandle, boolean aReset );
		public static native int      getLastWarning( long aCurveSetHandle, boolean aReset );
		public static native String   getLastWarningMsg( long aCurveSetHandle, boolean aReset );
		public static native String[] getLastWarningArguments( long aCurveSetHandle, boolean aReset );		
	}
	
	/**
	 * Each library is loaded in its own try block, so a missing one only prints a stack trace and
	 * loading goes on with the next; presssynccalc_jni, which provides the natives declared in
	 * this class, is loaded last, after every library above it.
	 */
	static
	{
		try{ System.loadLibrary( "UTF8FS" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "CDL" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "boost_nowide" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "RDB" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "REUSE" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "boost_filesystem" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "ExtraBoostFileSystem" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "XercesC" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "CCurve" ); }catch(Throwable e){e.printStackTrace();}

		// The zlib library is tried under three names in turn and the search stops at the first
		// that loads; only a failure of the last name prints a trace, so missing the first two
		// variants is silent.
		boolean ok = false;
		try{ System.loadLibrary( "zlibd1" ); ok=true; }catch(Throwable e){}
		if( !ok )
		{
			try{ System.loadLibrary( "zlib1" ); ok=true; }catch(Throwable e){}
		}
		if( !ok )
		{
			try{ System.loadLibrary( "zlib" ); ok=true; }catch(Throwable e){e.printStackTrace();}
		}

		try{ System.loadLibrary( "boost_thread" ); }catch(Throwable e){e.printStackTrace();}

		try{ System.loadLibrary( "KernelCMS" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "AESLib" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "CMSSupport" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "ICC" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "DGCCMS" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "Logging" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "icudt75" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "icuuc" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "icuin" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "WebSocketServerFramework" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "CMSCloudSupport" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "CMSInkLimit" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "CMS" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "PressSyncCalcLib" ); }catch(Throwable e){e.printStackTrace();}

		// Measurement device libraries, each loaded on its own like the rest, so a machine without
		// one of them still gets the remaining libraries.
		try{ System.loadLibrary( "i1iO364" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "i1Pro364" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "i1iO64" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "i1Pro64" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "Speclib64" ); }catch(Throwable e){e.printStackTrace();}
		try{ System.loadLibrary( "CMSMeasure" ); }catch(Throwable e){e.printStackTrace();}
		
		try{ System.loadLibrary( "ErrorLog" ); }catch(Throwable e){e.printStackTrace();}

		try{ System.loadLibrary( "presssynccalc_jni" ); }catch(Throwable e){e.printStackTrace();}
	}
	
	/**
	 * Window and event loop natives for automatic measurement; runQTEventLoop and dispose take no
	 * handle at all, while the two window calls need both the curve-set and measurement handles.
	 */
	private static class AutoMeasurementJNI
	{
		public static native String[] CreateAutoMeasurements(long aCurveSetHandle, long aMeasurementHandle, boolean useDummyMeter);
		public static native int      showAutoMeasurement( long aCurveSetHandle, long aMeasurementHandle, String aDeviceID);
		static native public int   	  runQTEventLoop();
		static native public int      dispose();
	}

	/**
	 * Natives keyed by a measurement handle, which comes from the curve set (new, incomplete or
	 * copied) or from a history record; string keys are channel names.
	 */
	private static class MeasurementJNI
	{
		public static native long     getSetup(long aMeasurementHandle);
		public static native String   getUser(long aMeasurementHandle);
		public static native String   getDescription(long aMeasurementHandle);
		public static native int      setDescription(long aMeasurementHandle, String aUser, String aDescription);
		public static native int      getMeasurementMode(long aMeasurementHandle);
		public static native long   getUsedPressSyncStrategy(long aMeasurementHandle);
		public static native long   changeUsedPressSyncStrategy(long aMeasurementHandle, long aStrategyHandle);
		public static native long   getAdjustmentPressSyncStrategy(long aMeasurementHandle);
		public static native long   changeAdjustmentPressSyncStrategy(long aMeasurementHandle, long aStrategyHandle);
		public static native int      getMeasurementType(long aMeasurementHandle);
		public static native int      setMeasuredValuesFromCGTAS(long aMeasurementHandle, PSC_TMeasureImport aMeasureImport);
		public static native int      getNumTonePatches(long aMeasurementHandle, String aKey);
		public static native int      setToneMeasuredPaperAndSolidValue(long aMeasurementHandle, String aKey, double aPaper, double aSolid);
		public static native int      setToneMeasuredValues(long aMeasurementHandle, String aKey, double[] aValues);
		/**
		 * Returns a flat array that ToneMeasurementChannel.getMeasuredValues decodes as paper,
		 * solid, then four values for each patch.
		 */
		public static native double[] getToneMeasurements(long aMeasurementHandle, String aKey);
		public static native double   getToneMeasurementDesiredValue(long aMeasurementHandle, String aKey, double aToneValue);
		public static native boolean  HasToneMeasurementsCompleted( long aMeasurementHandle, String aKey);
		public static native int      getNumGrayPatches(long aMeasurementHandle);
		public static native int      setGrayMeasuredPaperAndSolidValue(long aMeasurementHandle, Object aLabPaperValue, Object aLabSolidValue);
		public static native PSC_TGrayPatch[] getGrayDesiredValues(long aMeasurementHandle);
		public static native PSC_TGrayPatch[] getGrayDesiredValuesForPoints(long aMeasurementHandle, double[] aPoints);
		public static native double[][] getSampleCompositionLimitsForGrayTint(long aMeasurementHandle, double aGrayTint);
		public static native int setGrayMeasuredCompositions(long aMeasurementHandle, double[] aGrayValues, double[][] aCompositionValues);
		public static native int      setGrayMeasuredLabValues(long aMeasurementHandle, double[] aGrayValues, double[][] aLabValues);
		public static native PSC_TGrayPatch[] getGrayMeasurements(long aMeasurementHandle);
		public static native PSC_TTonePatch[] getMeasuredKValues(long aMeasurementHandle);
		public static native boolean  HasGrayMeasurementsCompleted( long aMeasurementHandle);
		public static native boolean  HasGrayFinderPacthes( long aMeasurementHandle);
		public static native long 	  getCalcOptions(long aMeasurementHandle);
		public static native int      calculatePressSyncCurves(long aMeasurementHandle, long aCalcOptionsHandle);
		public static native String[] calculatePressSyncCurvesAndExport( long aMeasurementHandle, long aCalcOptionsHandle, String aLibID, boolean aExport, boolean aResultInfos );
		public static native int      IsCalculationDoneOK(long aMeasurementHandle);
		public static native long     getCalculatedStrategy(long aMeasurementHandle);
		public static native long[]   getCalculatedResults(long aMeasurementHandle);
		public static native String   getCalculatedResultsInfo(long aMeasurementHandle, int aIndex);
		public static native PSC_TInkSolidPatch[] getInkSolidsMeasurements( long aMeasurementHandle );
		public static native PSC_TInkSolidPatch[] getInkSolidsDesired( long aMeasurementHandle, boolean aAbsolute, boolean aAll );
		public static native PSC_TInkSolidPatch[] getInkToneMeasurements( long aMeasurementHandle, String aChannelName );
		public static native PSC_TInkSolidPatch[] getInkToneDesired( long aMeasurementHandle, String aChannelName );
		public static native void               updateVerificationData( long aMeasurementHandle );
		public static native PSC_TVerificationData.CGrayScaleVerificationValues getGrayScaleVerificationData( long aMeasurementHandle );
		public static native PSC_TVerificationData.CInkVerificationValues       getInksVerificationData( long aMeasurementHandle, boolean aToneVerification );
		public static native String getDateTime(long aMeasurementHandle, int aNumTimes);
	}
	
	/**
	 * Most natives take only the tone-channel handle; the target-curve modifiers also need the
	 * setup handle, and two of them need the curve-set handle as well.
	 */
	private static class ToneSetupChannelJNI
	{
		public static native PSC_TInk[] getInks(long aToneSetupChannelHandle);
		public static native int      getMetric(long aToneSetupChannelHandle);
		public static native String   getCondition(long aToneSetupChannelHandle, int aMetric);
		public static native double[] getRange(long aToneSetupChannelHandle, int aMetric);
		public static native int      getMaximumFractionDigits(long aToneSetupChannelHandle, int aMetric);
		public static native int      getNumSetupPatches(long aToneSetupChannelHandle, int aMeasurementType);
		public static native boolean  hasValidPaperAndSolidValues(long aToneSetupChannelHandle);
		public static native int      setPaperAndSolidValues(long aToneSetupChannelHandle, double aPaper, double aSolid);
		public static native double[] getPaperAndSolidValue(long aToneSetupChannelHandle);
		public static native double[] getToneDesiredValues(long aToneSetupChannelHandle, int aSetupType);
		public static native double   getToneDesiredValue(long aToneSetupChannelHandle, int aSetupType, double aToneValue);
		public static native long     changeMetric(long aToneSetupChannelHandle, int aMetric);
		/**
		 * The point coordinates arrive here already multiplied by 100 by
		 * ToneSetupChannel.setTargetCurve.
		 */
		public static native long 	  setTargetCurve(long aSetupHandle, long aToneSetupChannelHandle, int aType, String aNativeName, double aSmoothingFactor, double aLightestX, double aLightestY, double aTransitionX, double aTransitionY);
		public static native int      changeTargetCurveTPFromMeasurement(long aCurveSetHandle, long aSetupHandle, long aToneSetupChannelHandle, double aToneOfCurve, double aPrintOfCurve, int aSetupType);
		public static native double   changeTargetCurveModPointsFromMeasurementOptimized(long aCurveSetHandle, long aSetupHandle, long aToneSetupChannelHandle, double aLToneOfCurve, double aLPrintOfCurve, double aTdToneOfCurve, double aTdPrintOfCurve, double aTol);
		public static native int      changeTargetCurveModPointsFromMeasurement(long aCurveSetHandle, long aSetupHandle, long aToneSetupChannelHandle, double aLToneOfCurve, double aLPrintOfCurve, double aTdToneOfCurve, double aTdPrintOfCurve, int aSetupType);
		public static native PSC_TTargetCurve getTargetCurve(long aToneSetupChannelHandle);
		public static native PSC_TScreenInfo getScreenInfo(long aToneSetupChannelHandle);
		public static native int      setScreenInfo(long aToneSetupChannelHandle, PSC_TScreenInfo aScreenInfo);
		public static native long 	  setToneDesiredValues(long aToneSetupChannelHandle, int aSetupType, double[] aToneArr, double[] aPrintArr);
		public static native double[] getTargetCurveSmoothedPoints(long aToneSetupChannelHandle, double[] aToneArr);
		public static native double[] getTargetCurveXPoints(long aToneSetupChannelHandle);
		public static native double[] getTargetCurveYPoints(long aToneSetupChannelHandle);
		public static native int 	  isValidTargetCurve(long aToneSetupChannelHandle, int aType, String aNativeName);
		public static native String   getChannelName(long aToneSetupChannelHandle);
	}
	
	/**
	 * Natives for the gray setup handle that SetupJNI.getGraySetup returns; measurement types are
	 * passed as enum ordinals.
	 */
	private static class GraySetupJNI
	{
		public static native String   getCondition(long aGraySetupHandle);
		public static native double[] getRange(long aGraySetupHandle);
		public static native int      getMaximumFractionDigits(long aGraySetupHandle);
		public static native PSC_TInk[] getInksInGray(long aGraySetupHandle);
		public static native PSC_TGrayPatch[] getGrayDesiredvalues(long aGraySetupHandle, int aMeasurmentType );
		public static native int 	  setGrayDesiredValues(long aGraySetupHandle, int aMeasurmentType, PSC_TGrayPatch[] aGrayPatches);
		public static native int      setGrayTarget(long aGraySetupHandle, PSC_TInk[] aInksARGB, int aTargetType, String aName, String aCondition, String aPrintStandard, String aPaperType);
		public static native int 	  setLabSolids(long aGraySetupHandle, PSC_TLab[] aLabs);
		public static native int 	  setLabPaperSolid(long aGraySetupHandle, PSC_TLab aPaper, PSC_TLab aSolid);
		public static native boolean  hasGrayTint(long aGraySetupHandle, int aMeasurmentType, double aTint);
		public static native PSC_TLab[] getLabSolids(long aGraySetupHandle);
		public static native PSC_TLab[] getLabPaperSolids(long aGraySetupHandle);
		public native static PSC_TGrayTarget getGrayTarget(long aGraySetupHandle);
		public static native int      getNumberOfGrayPatches(long aGraySetupHandle, int aMeasurmentType);
	}

	/**
	 * Setup-level natives; tolerances are stored per channel name here rather than on the
	 * tone-channel handle, which is why ToneSetupChannel keeps the setup handle too.
	 */
	private static class SetupJNI
	{
		public static native int      getLogic(long aSetupHandle);
		public static native String[] getToneSetupChannelNames(long aSetupHandle);
		public static native long     getToneSetupChannel(long aSetupHandle, String aChannelName);
		public static native long     getGraySetup(long aSetupHandle);
		public static native String   getUser(long aSetupHandle);
		public static native String   getDescription(long aSetupHandle);
		public static native int      setDescription(long aSetupHandle, String aUser, String aDescription);
		public static native long 	  setTargetProfileName(long aSetupHandle, String aTargetProfile);
		public static native String   getTargetProfileName(long aSetupHandle);
		public static native String   getTargetProfileInfo(long aSetupHandle, String aSection);
		public static native int      getMeasurementMode(long aSetupHandle);
		public static native void     setMeasurementMode(long aSetupHandle, int aMeasurementMode);
		public static native boolean  setupHasChanged(long aSetupHandle);
		public static native void     setSetupHasChanged(long aSetupHandle, boolean changed);
		public static native PSC_TInkSolidPatch[] getInksDesiredSolid(long aSetupHandle, boolean aAll);
		public static native int      getDeltaEFunctionProcessInks( long aSetupHandle );
		public static native void     setDeltaEFunctionProcessInks( long aSetupHandle, int aDeltaEFunctionIndex );
		public static native int      getDeltaEFunctionSpots( long aSetupHandle );
		public static native void     setDeltaEFunctionSpots( long aSetupHandle, int aDeltaEFunctionIndex );
		public static native PSC_TTolerances.CGrayScaleTolerances getGrayScaleTolerances( long aSetupHandle );
		public static native void setGrayScaleTolerances( long aSetupHandle, PSC_TTolerances.CGrayScaleTolerances aTolerances );
		public static native double getSolidDensityToleranceValue(long aSetupHandle, String aChannelName);
		public static native double getSolidDeltaEToleranceValue(long aSetupHandle, String aChannelName);
		public static native long 	setSolidDensityToleranceValue(long aSetupHandle, String aChannelName, double aValue);
		public static native long 	setSolidDeltaEToleranceValue(long aSetupHandle, String aChannelName, double aValue);
		public static native double[] getToneValuesToleranceValue(long aSetupHandle, String aChannelName);
		public static native double getToneValueToleranceValue(long aSetupHandle, String aChannelName, boolean aAbsolute, double aToneValue);
		public static native long 	setToneValuesToleranceValue(long aSetupHandle, String aChannelName, double[] aToneValues, double[] aTolerances);
		public static native boolean  isDensityPaperRelativeSetup(long aSetupHandle);
		public static native void 	  setIsDensityPaperRelativeSetup(long aSetupHandle, boolean val);
		public static native int     getDensityFilterStandardSetup(long aSetupHandle);
		public static native void 	  setDensityFilterStandardSetup(long aSetupHandle, int aStandard);
		public static native double   getMeasuredLightestColorTone(long aSetupHandle, String aChannelName);
		public static native void 	  setMeasuredLightestColorTone(long aSetupHandle, String aChannelName, double aValue);
	}

	/**
	 * List lookups keyed by a setup handle, used by Setup to offer choices of tone target curves,
	 * gray targets and target profiles.
	 */
	private static class FileSpecsJNI
	{
		public static native String[] getListOfToneTargetCurves(long aSetupHandle);
		public static native String[] getListOfGrayTargets(long aSetupHandle);
		public static native String[] GetListOfTargetProfiles(long aSetupHandle);
	}
	
	/**
	 * History natives: some take the history handle and others a history element handle; clone and
	 * dispose work on element handles, which History_Element owns.
	 */
	private static class HistoryJNI
	{
		public static native long getActiveHistoryRecord(long aHistoryHandle);
		public static native long getHistoryRecord(long aHistoryHandle, int aHisotyIndex);
		public static native int getNumHistoryRecord(long aHistoryHandle);
		public static native boolean isActiveHistoryRecord(long aHistoryHandle, long aHistoryElementHandle);
		public static native long getMeasurement(long aHistoryHandle, long aHistoryElementHandle);
		public static native long getSetup(long aHistoryHandle, long aHistoryElementHandle);
		public static native String getDateTime(long aHistoryElementHandle, int aNumTimes);
		public static native long getCalcOptions(long aHistoryElementHandle);
		public static native long getPSStrategy(long aHistoryElementHandle);
		public static native int getHistoryActionType(long aHistoryElementHandle);
		public static native int getMeasurementCompletedStatus(long aHistoryElementHandle);
		public static native long clone(long aHistoryElementHandle);
		public static native void dispose(long aHistoryElementHandle);
		public static native String   getUserName( long aHistoryElementHandle );
        public static native String   getUserInfo( long aHistoryElementHandle );
	}
	
	/**
	 * Natives on a calculated-results handle; dispose is called only from
	 * CalculatedResults.finalize.
	 */
	private static class CalculatedResultsJNI
	{
		public static native boolean isValid(long aCalcResultsHandle);
		public static native PSC_TInk getInk(long aCalcResultsHandle);
		public static native long getPressSyncCurve(long aCalcResultsHandle);
		public static native double[] getToneAndGrayCompensationPoints(long aCalcResultsHandle);
		public static native double[] getToneCompensationPoints(long aCalcResultsHandle);
		public static native double[] getGrayCompensationPoints(long aCalcResultsHandle);
		public static native long getUsedPressSyncCurve(long aCalcResultsHandle);
		public static native PSC_TCalculationResultInfo getCalcResultInfo(long aCalcResultsHandle);
		public static native void dispose(long aCalcResultsHandle);
	}
	
	/**
	 * Natives on a calculation-options handle; the gray control mode of the wrapper is stored
	 * through the feather-mode pair.
	 */
	private static class CalculateOptionsJNI
	{
		public static native boolean  isEqual(long aCalcOptionsHandle, long aOtherCalcOptionsHandle);
		public static native int      getAdvancedFitMode(long aCalcOptionsHandle);
		public static native int      getGrayBalanceAim(long aCalcOptionsHandle);
		public static native void     setAdvancedFitMode(long aCalcOptionsHandle, int aFlags);
		public static native void     setGrayBalanceAim(long aCalcOptionsHandle, int aGrayBalance);
		
		public static native void     dispose(long aCalcOptionsHandle);
		
		public static native double   getGrayFeatherStart(long aCalcOptionsHandle);
		public static native void     setGrayFeatherStart(long aCalcOptionsHandle, double aGrayFeatherStart);
		
		public static native double   getGrayFeatherEnd(long aCalcOptionsHandle);
		public static native void     setGrayFeatherEnd(long aCalcOptionsHandle, double aGrayFeatherEnd);
		
		public static native int      getGrayFeatherMode(long aCalcOptionsHandle);
		public static native void     setGrayFeatherMode(long aCalcOptionsHandle, int aMode);
		
		
		public static native int      getGrayFinderMode(long aCalcOptionsHandle);
		public static native void     setGrayFinderMode(long aCalcOptionsHandle, int aMode);		
	}
	
	/**
	 * Gray-patch view over a measurement handle; it has no finalize and disposes nothing, so the
	 * handle's lifetime is left to the native side.
	 */
	private class GrayMeasurement implements PSC_IGrayMeasurement
	{
		private long mMeasurementHandle;
		
		public GrayMeasurement(long aMeasurementHandle)
		{
			mMeasurementHandle = aMeasurementHandle;
		}
		public int getPatchesCount()
		{
			return MeasurementJNI.getNumGrayPatches( mMeasurementHandle );
		}
		public void setMeasuredPaperAndSolidValue(PSC_TLab aPaper, PSC_TLab aSolid)
		{
			// A nonzero code becomes an unchecked RuntimeException whose message is just the code,
			// so, unlike CPressSyncCalc_Exception, no native error text is collected.
			int err = MeasurementJNI.setGrayMeasuredPaperAndSolidValue(mMeasurementHandle, aPaper, aSolid);
			if(err!=0 )
			{
				throw new RuntimeException(Long.toString(err));
			}
		}
		/**
		 * A null array from native code means no gray patches and is turned into a checked
		 * exception instead of being returned.
		 */
		public PSC_TGrayPatch[] getDesiredValues() throws CPressSyncCalc_Exception
		{
			PSC_TGrayPatch[] ps = MeasurementJNI.getGrayDesiredValues( mMeasurementHandle );
			if( ps == null )
			{
				throw new CPressSyncCalc_Exception("No gray patches");
			}
			return ps;
		}
		public PSC_TGrayPatch[] getDesiredValues(double[] aPoints) throws CPressSyncCalc_Exception
		{
			PSC_TGrayPatch[] ps = MeasurementJNI.getGrayDesiredValuesForPoints( mMeasurementHandle, aPoints );
			if( ps == null )
			{
				throw new CPressSyncCalc_Exception("No gray patches");
			}
			return ps;
		}
		/**
		 * An empty array returns before any native call, while a null array fails at its length
		 * check; tints go into one array and each patch's composition row is passed as is, so rows
		 * may differ in length.
		 */
		public void setMeasuredCompositions(PSC_TGrayPatch[] aPatches)
		{
			if( aPatches.length == 0 )
			{
				return;
			}
			// Both arrays use the patch index, so toneValues[i] and comps[i] always describe the
			// same patch.
			double[]   toneValues = new double[ aPatches.length ];
			double[][] comps = new double[aPatches.length][];
			for(int i=0; i<aPatches.length; i++)
			{
				PSC_TGrayPatch p = aPatches[i];
				toneValues[i] = p.getTint();
				comps[i] = p.getMeasuredComposition();
			}
			int err = MeasurementJNI.setGrayMeasuredCompositions( mMeasurementHandle, toneValues, comps);
			if( err != 0 )
			{
				throw new RuntimeException( Long.toString( err ) );
			}
		}
		/**
		 * Each row holds L, a and b in that order; for tints 25 and 50 the call sends toneValues
		 * {25, 50} and labValues with two three-element rows.
		 */
		public void setMeasuredLabValues(PSC_TGrayPatch[] aPatches)
		{
			if( aPatches.length == 0 )
			{
				return;
			}
			double[]   toneValues = new double[ aPatches.length ];
			double[][] labValues = new double[aPatches.length][3];
			for(int i=0; i<aPatches.length; i++)
			{
				PSC_TGrayPatch p = aPatches[i];
				toneValues[i] = p.getTint();
				labValues[i][0] = p.getMeasuredLab().getL();
				labValues[i][1] = p.getMeasuredLab().getA();
				labValues[i][2] = p.getMeasuredLab().getB();
			}
			int err = MeasurementJNI.setGrayMeasuredLabValues( mMeasurementHandle, toneValues, labValues);
			if( err != 0 )
			{
				throw new RuntimeException( Long.toString( err ) );
			}
		}
		public PSC_TGrayPatch[] getMeasuredValues() throws CPressSyncCalc_Exception
		{
			PSC_TGrayPatch[] ps = MeasurementJNI.getGrayMeasurements( mMeasurementHandle );
			if( ps == null )
			{
				throw new CPressSyncCalc_Exception("No gray measurement pacthes");
			}
			return ps;
		}
		public boolean isComplete()
		{
			return MeasurementJNI.HasGrayMeasurementsCompleted(mMeasurementHandle);
		}
		public boolean hasGrayFinderPacthes()
		{
			return MeasurementJNI.HasGrayFinderPacthes(mMeasurementHandle);
		}
		public double[][] getSampleCompositionLimitsForGrayTint(double aGrayTint)
		{
			return MeasurementJNI.getSampleCompositionLimitsForGrayTint(mMeasurementHandle, aGrayTint);
		}
		public PSC_TTonePatch[] getMeasuredKValues()
		{
			return MeasurementJNI.getMeasuredKValues(mMeasurementHandle);
		}
	}

	/**
	 * Tone view of one channel of a measurement; every call sends the channel name as the key, and
	 * the name is not checked against the setup here.
	 */
	private class ToneMeasurementChannel implements PSC_IToneMeasurementChannel
	{
		private long mMeasurementHandle;
		private String mChannel;
		
		public ToneMeasurementChannel(long aMeasurementHandle, String aChannel)
		{
			mMeasurementHandle = aMeasurementHandle;
			mChannel = aChannel;
		}
		public int getPatchesCount()
		{
			return MeasurementJNI.getNumTonePatches(mMeasurementHandle, mChannel);
		}
		public void setMeasuredPaperAndSolidValue(double aPaper, double aSolid)
		{
			int err = MeasurementJNI.setToneMeasuredPaperAndSolidValue(mMeasurementHandle, mChannel, aPaper, aSolid);
			if(err!=0 )
			{
				throw new RuntimeException(Long.toString(err));
			}
		}
		/**
		 * Interleaves tone and measured value in pairs, so three patches give {t0, m0, t1, m1, t2,
		 * m2} of length 6; an empty array is still sent, unlike the gray setters that return
		 * early.
		 */
		public void setMeasuredValues( PSC_TTonePatch[] aPatches )
		{
			double[] vals = new double[2*aPatches.length];
			for(int i=0; i<aPatches.length; i++)
			{
				int j = 2*i;
				PSC_TTonePatch p = aPatches[i];
				vals[j]   = p.getToneValue();
				vals[j+1] = p.getMeasuredValue();
			}

			int err = MeasurementJNI.setToneMeasuredValues(mMeasurementHandle, mChannel, vals);
			if(err!=0 )
			{
				throw new RuntimeException(Long.toString(err));
			}
		}
		public boolean isComplete()
		{
			return MeasurementJNI.HasToneMeasurementsCompleted(mMeasurementHandle, mChannel);
		}
		public PSC_TToneMeasurements getMeasuredValues() throws CPressSyncCalc_Exception
		{
			// Layout is paper at 0, solid at 1, then four values per patch; a length of 14 gives
			// (14-2)/4 = 3 patches at offsets 2, 6 and 10, and integer division drops a trailing
			// partial group.
			double[] vals = MeasurementJNI.getToneMeasurements(mMeasurementHandle, mChannel );
			if( vals == null )
			{
				throw new CPressSyncCalc_Exception("No tone measurement pacthes");
			}
			double paper = vals[0];
			double solid = vals[1];
			int numTPs = (vals.length-2) / 4;
			PSC_TTonePatch[] patches = new  PSC_TTonePatch[numTPs];
			for(int i=0; i<numTPs; i++)
			{
				int j = 2 + 4*i;
				patches[i] = new PSC_TTonePatch(vals[j], vals[j+1], vals[j+2], vals[j+3] );
			}
			return new PSC_TToneMeasurements(paper, solid, patches);
		}
		/**
		 * One patch per measured tone, its desired value asked again for that tone.
		 */
		public PSC_TTonePatch[] getDesiredValues() throws CPressSyncCalc_Exception
		{
			// Reads the measured patches first, so missing measurements raise the same exception;
			// then one native call per tone fetches its desired value, and the measured patch's
			// tolerance is copied over.
			PSC_TTonePatch[] measured = getMeasuredValues().getPatchValues();
			PSC_TTonePatch[] desired = new PSC_TTonePatch[measured.length];
			for(int i=0; i<measured.length; i++)
			{
				double tone = measured[i].getToneValue();
				desired[i] = new PSC_TTonePatch(tone, MeasurementJNI.getToneMeasurementDesiredValue(mMeasurementHandle, mChannel, tone), measured[i].getTolerance());
			}
			return desired;
		}
	}
	
	/**
	 * Holds two handles: the setup handle only for the changed flag, and the gray setup handle for
	 * all data calls.
	 */
	private class GraySetup implements PSC_IGraySetup
	{
		private long mSetupHandle;
		private long mGraySetupHandle;

		/**
		 * Every mutator below calls this with true before its native call, so the setup is marked
		 * changed even when that call then fails.
		 */
		private void setupChanged(boolean changed)
		{
			SetupJNI.setSetupHasChanged( mSetupHandle, changed);
		}
		
		public GraySetup(long aSetupHandle, long aGraySetupHandle)
		{
			mSetupHandle = aSetupHandle;
			mGraySetupHandle = aGraySetupHandle;
		}
		public String getCondition()
		{
			return GraySetupJNI.getCondition( mGraySetupHandle );
		}
		public PSC_TLabRange getRange()
		{
			// The six values come as min/max pairs per component (L at 0 and 1, a at 2 and 3, b at
			// 4 and 5); the even slots make the first Lab and the odd slots the second.
			double[] vals = GraySetupJNI.getRange(mGraySetupHandle);
			return new PSC_TLabRange( new PSC_TLab( vals[0], vals[2], vals[4]), new PSC_TLab( vals[1], vals[3], vals[5]) );
		}
		public int getMaximumFractionDigits()
		{
			return GraySetupJNI.getMaximumFractionDigits(mGraySetupHandle);
		}
		public PSC_TInk[] getInksInGray()
		{
			return GraySetupJNI.getInksInGray( mGraySetupHandle );
		}
		public PSC_TGrayPatch[] getGrayDesiredValues(PSC_IMeasurement.Type aType)
		{
			// The enum ordinal is sent as the measurement type, so the order of
			// PSC_IMeasurement.Type constants must match the numbering the native side expects;
			// reordering them changes what is sent.
			return GraySetupJNI.getGrayDesiredvalues( mGraySetupHandle, aType.ordinal() );
		}
		public void setGrayDesiredValues(PSC_IMeasurement.Type aType, PSC_TGrayPatch[] aDesiredValues) throws CPressSyncCalc_Exception
		{
			setupChanged(true);
			long errCode = GraySetupJNI.setGrayDesiredValues( mGraySetupHandle, aType.ordinal(), aDesiredValues );
			if( errCode != 0 ) throw new CPressSyncCalc_Exception(errCode);
		}
		public void setGrayTarget(PSC_TGrayTarget aGrayTarget) throws CPressSyncCalc_Exception
		{
			setupChanged(true);
			// The target's fields are passed one by one, its type again as an ordinal.
			long errCode = GraySetupJNI.setGrayTarget( mGraySetupHandle, aGrayTarget.getGreyInks(), aGrayTarget.getType().ordinal(), aGrayTarget.getName(), aGrayTarget.getMeasurementCondition(), aGrayTarget.getPrintingStandard(), aGrayTarget.getPaperType() );
			if( errCode != 0 ) throw new CPressSyncCalc_Exception(errCode);
		}
		public void setLabSolids(PSC_TLab[] aLabSolids) throws CPressSyncCalc_Exception
		{
			setupChanged(true);
			long errCode = GraySetupJNI.setLabSolids( mGraySetupHandle, aLabSolids );
			if( errCode != 0 ) throw new CPressSyncCalc_Exception(errCode);
		}
		public void setLabPaperSolid(PSC_TLab aLabPaper, PSC_TLab aLabSolid) throws CPressSyncCalc_Exception
		{
			setupChanged(true);
			long errCode = GraySetupJNI.setLabPaperSolid( mGraySetupHandle, aLabPaper, aLabSolid );
			if( errCode != 0 ) throw new CPressSyncCalc_Exception(errCode);
		}
		public boolean hasGrayTint(PSC_IMeasurement.Type aType, double aTint)
		{
			return GraySetupJNI.hasGrayTint( mGraySetupHandle, aType.ordinal(), aTint );
		}
		public PSC_TLab[] getLabSolids()
		{
			return GraySetupJNI.getLabSolids( mGraySetupHandle );
		}
		public PSC_TLab[] getLabPaperSolids()
		{
			return GraySetupJNI.getLabPaperSolids( mGraySetupHandle );
		}
		public PSC_TGrayTarget getGrayTarget()
		{
			return GraySetupJNI.getGrayTarget( mGraySetupHandle );
		}
		public int getNumberOfGrayPatches( PSC_IMeasurement.Type aType )
		{
			return GraySetupJNI.getNumberOfGrayPatches( mGraySetupHandle, aType.ordinal() );
		}
	}

	/**
	 * One tone channel of a setup; data calls use the channel handle, while tolerance and
	 * changed-flag calls use the setup handle keyed by this channel's name.
	 */
	private class ToneSetupChannel implements PSC_IToneSetupChannel
	{
		private long mSetupHandle;
		private long mToneSetupChannelHandle;

		private void setupChanged(boolean changed)
		{
			SetupJNI.setSetupHasChanged( mSetupHandle, changed);
		}

		public ToneSetupChannel(long aSetupHandle, long aToneSetupChannelHandle)
		{
			mSetupHandle = aSetupHandle;
			mToneSetupChannelHandle = aToneSetupChannelHandle;
		}		
		public String getChannelName()
		{
			return ToneSetupChannelJNI.getChannelName( mToneSetupChannelHandle );
		}
		/**
		 * Counts inks with a native call each time; a channel is composed when it has more than
		 * one ink.
		 */
		public boolean isComposedChannel()
		{
			return getInks().length > 1;
		}
		public PSC_TMetric getMetric()
		{
			int m = ToneSetupChannelJNI.getMetric( mToneSetupChannelHandle );
			// The native metric index selects the enum constant by position, so an index outside
			// PSC_TMetric's range throws ArrayIndexOutOfBoundsException.
			return PSC_TMetric.values()[m];
		}
		public String getCondition(PSC_TMetric aMetric)
		{
			return ToneSetupChannelJNI.getCondition( mToneSetupChannelHandle, aMetric.ordinal() );
		}
		public PSC_TNumericRange getRange(PSC_TMetric aMetric)
		{
			double[] arr = ToneSetupChannelJNI.getRange( mToneSetupChannelHandle, aMetric.ordinal() );
			// Only the first two values are used, as the range's two ends.
			return new PSC_TNumericRange(arr[0],arr[1]);
		}
		public int getMaximumFractionDigits(PSC_TMetric aMetric)
		{
			return ToneSetupChannelJNI.getMaximumFractionDigits(mToneSetupChannelHandle, aMetric.ordinal() );
		}
		public int getNumberOfPatches(PSC_IMeasurement.Type aType)
		{
			return ToneSetupChannelJNI.getNumSetupPatches( mToneSetupChannelHandle, aType.ordinal() );
		}
		public void setDesiredPaperAndSolidValue(double aPaper, double aSolid) throws CPressSyncCalc_Exception
		{
			setupChanged(true);
			long errCode = ToneSetupChannelJNI.setPaperAndSolidValues( mToneSetupChannelHandle, aPaper, aSolid );
			if( errCode != 0 ) throw new CPressSyncCalc_Exception(errCode);
		}
		public void setDensityToleranceSolid( double aDensity ) throws CPressSyncCalc_Exception
		{
			setupChanged(true);
			// Solid tolerances are stored at the setup level under the channel name, which
			// getChannelName fetches with its own native call.
			long errCode = SetupJNI.setSolidDensityToleranceValue( mSetupHandle, getChannelName(), aDensity );
			if( errCode != 0 ) throw new CPressSyncCalc_Exception(errCode);
		}
		public void setDeltaEToleranceSolid( double aDataE ) throws CPressSyncCalc_Exception
		{
			setupChanged(true);
			long errCode = SetupJNI.setSolidDeltaEToleranceValue( mSetupHandle, getChannelName(), aDataE );
			if( errCode != 0 ) throw new CPressSyncCalc_Exception(errCode);
		}
		public void changeMetric(PSC_TMetric aMetric) throws CPressSyncCalc_Exception
		{
			setupChanged(true);
			long errCode = ToneSetupChannelJNI.changeMetric(mToneSetupChannelHandle, aMetric.ordinal());
			if( errCode != 0 ) throw new CPressSyncCalc_Exception(errCode);
		}
		/**
		 * Desired values are sent for every patch, but tolerances only for CONTROL_STRIP; the
		 * TreeMap sorts tones ascending and merges duplicates, so tones 50, 25, 50 with tolerances
		 * 3, 2, 4 yield {25: 2, 50: 4}.
		 */
		public void setPatches(PSC_IMeasurement.Type aType, PSC_TTonePatch[] aColorPatches) throws CPressSyncCalc_Exception
		{
			setupChanged(true);
			double[] toneValues = new double[aColorPatches.length];
			double[] desiredValues = new double[aColorPatches.length];
			Map<Double, Double> toneValuesToleranceMap = new TreeMap<Double,Double>();
			int i = 0;
			for( PSC_TTonePatch p : aColorPatches )
			{
				toneValues[i] = p.getToneValue();
				desiredValues[i] = p.getDesiredValue();
				Double tol = p.getTolerance();				
				toneValuesToleranceMap.put( toneValues[i], tol );
				
				++i;
			}
			// Desired values are written before tolerances, so a failing tolerance write leaves
			// the new desired values in place.
			long errCode = ToneSetupChannelJNI.setToneDesiredValues( mToneSetupChannelHandle, aType.ordinal(), toneValues, desiredValues );
			if( errCode != 0 ) throw new CPressSyncCalc_Exception(errCode);
			
			if( aType == PSC_IMeasurement.Type.CONTROL_STRIP )
			{
				i = 0;
				double[] toneValuesForTolerances = new double[toneValuesToleranceMap.size()];
				double[] tolerances = new double[toneValuesToleranceMap.size()];
				for( Entry<Double, Double> e : toneValuesToleranceMap.entrySet() )
				{
					toneValuesForTolerances[i] = e.getKey();
					tolerances[i] = e.getValue();

					++i;
				}
				errCode = SetupJNI.setToneValuesToleranceValue(mSetupHandle, getChannelName(), toneValuesForTolerances, tolerances);
				if( errCode != 0 ) throw new CPressSyncCalc_Exception(errCode);
			}
		}
		/**
		 * Returns the "Desired Paper and Solid values"
		 * @return double[] array of 2 elements, Paper,Solid. null if they are not set
		 */
		public double[] getDesiredPaperAndSolidValue()
		{
			boolean valid = ToneSetupChannelJNI.hasValidPaperAndSolidValues( mToneSetupChannelHandle );
			if( !valid ) return null;
			return ToneSetupChannelJNI.getPaperAndSolidValue( mToneSetupChannelHandle );
		}
		public double getToleranceForTone( boolean aDeltaE, double aTonePercentage)
		{
			// Without valid paper and solid values the sentinel kNoToleranceSet is returned and no
			// lookup is made; otherwise aDeltaE is passed into the native parameter named
			// aAbsolute.
			if( !ToneSetupChannelJNI.hasValidPaperAndSolidValues( mToneSetupChannelHandle ) )
			{
				return PSC_TTolerances.kNoToleranceSet;
			}
				
			return SetupJNI.getToneValueToleranceValue(mSetupHandle, getChannelName(), aDeltaE, aTonePercentage);
		}
		/**
		 * Same guard as getToleranceForTone: without valid paper and solid values the sentinel is
		 * returned instead of asking native code.
		 */
		public double getDensityToleranceSolid()
		{
			if( !ToneSetupChannelJNI.hasValidPaperAndSolidValues( mToneSetupChannelHandle ) )
			{
				return PSC_TTolerances.kNoToleranceSet;
			}
				
			return SetupJNI.getSolidDensityToleranceValue(mSetupHandle, getChannelName());
		}
		public double getDeltaEToleranceSolid()
		{
			if( !ToneSetupChannelJNI.hasValidPaperAndSolidValues( mToneSetupChannelHandle ) )
			{
				return PSC_TTolerances.kNoToleranceSet;
			}
				
			return SetupJNI.getSolidDeltaEToleranceValue(mSetupHandle, getChannelName());
		}
		/**
		 * True as soon as one entry differs from kNoToleranceSet, so {sentinel, sentinel, 3.0}
		 * gives true; null or empty arrays give false.
		 */
		public boolean hasToneValueTolerances()
		{
			double[] d = SetupJNI.getToneValuesToleranceValue(mSetupHandle, getChannelName());
			if( d == null )
			{
				return false;
			}
			if( d.length == 0 )
			{
				return false;
			}
			for( double i : d )
			{
				if( i != PSC_TTolerances.kNoToleranceSet )
				{
					return true;
				}
			}
			return false;
		}
		/**
		 * Returns the "Desired value" and the tolerance for the tone values of the requested
		 * measurement type. Use {@link PSC_IToneSetupChannel#getDesiredPaperAndSolidValue() getDesiredPaperAndSolidValue} for the Paper and Solid values.
		 * @param aType measurement type
		 * @return array of TonePatches, null if no valid Paper and Solid values or no desired values exist.
		 */
		public PSC_TTonePatch[] getDesiredValuesAndTolerances(PSC_IMeasurement.Type aType)
		{
			if( !ToneSetupChannelJNI.hasValidPaperAndSolidValues( mToneSetupChannelHandle ) )
			{
				return null;
			}
				
			// The array holds tone and desired value pairs, so length 8 gives 4 patches with tones
			// at 0, 2, 4 and 6; an odd length drops the last value.
			double[] toneValues = ToneSetupChannelJNI.getToneDesiredValues( mToneSetupChannelHandle, aType.ordinal() );
			if( toneValues == null )
			{
				return null;
			}
			
			int numPatches = toneValues.length/2;
			
			double[] tolerances = new double[numPatches];
			for( int i=0; i<numPatches; i++ )
			{
				// Each tolerance needs its own native lookup, always with false for the absolute
				// flag, at the tone in the even slot.
				tolerances[i] = SetupJNI.getToneValueToleranceValue( mSetupHandle, getChannelName(),  false,  toneValues[i*2] );
			}
			
			PSC_TTonePatch[] colorPatches = new PSC_TTonePatch[numPatches];
			for( int i=0; i<colorPatches.length; i++ )
			{
				int j = 2*i;
				colorPatches[i] = new PSC_TTonePatch( toneValues[j], toneValues[j+1], tolerances[i] )	;
			}
			
			return colorPatches;
		}
		/**
		 * Returns null without valid paper and solid values; otherwise it asks native code for the
		 * desired value and tolerance at exactly the given tone, not at one of the stored patches.
		 */
		public PSC_TTonePatch getDesiredValueAndTolerance(PSC_IMeasurement.Type aType, boolean aDeltaE, double aTonePercentage)
		{
			if( !ToneSetupChannelJNI.hasValidPaperAndSolidValues( mToneSetupChannelHandle ) )
			{
				return null;
			}
			
			double fDesired = ToneSetupChannelJNI.getToneDesiredValue( mToneSetupChannelHandle, aType.ordinal(), aTonePercentage );
			
			double fTolerance = SetupJNI.getToneValueToleranceValue(mSetupHandle, getChannelName(), aDeltaE, aTonePercentage);
			
			return new PSC_TTonePatch( aTonePercentage, fDesired, fTolerance );
		}
		/**
		 * Returns all inks of this channel
		 * @return PSC_TInk[] array of inks for this channel
		 */
		public PSC_TInk[] getInks()
		{
			return ToneSetupChannelJNI.getInks(mToneSetupChannelHandle);
		}
		public boolean isValidTarget(PSC_TTargetCurve aTarget)
		{
			return ToneSetupChannelJNI.isValidTargetCurve( mToneSetupChannelHandle, aTarget.getType().ordinal(), aTarget.getName() ) != 0;
		}
		public void setTargetCurve(PSC_TTargetCurve aTarget) throws CPressSyncCalc_Exception
		{
			setupChanged(true);
			// Lightest and transition point coordinates are multiplied by 100 before the call, so
			// 0.4 is sent as 40; the smoothing factor is passed unscaled.
			long errCode = ToneSetupChannelJNI.setTargetCurve( mSetupHandle, mToneSetupChannelHandle, aTarget.getType().ordinal(), aTarget.getName(), aTarget.getSmoothingFactor(), 100*aTarget.getLightestPoint().mTransitionPointX, 100*aTarget.getLightestPoint().mTransitionPointY, 100*aTarget.getTransitionPoint().mTransitionPointX, 100*aTarget.getTransitionPoint().mTransitionPointY );
			if( errCode != 0 ) throw new CPressSyncCalc_Exception(errCode);
		}
		/**
		 * Modifies the target curve from one measured point
		 * @param aTP Point
		 * @param aType Document Type, the setup is marked changed if greater than 0
		 * @return result code of the native call
		 */
		public int modifyTargetCurveWithOnePoint(PSC_TTransitionPoint aTP, int aType)
		{
			// With aType 0 or less this sets the changed flag to false, actively clearing any
			// earlier change rather than leaving the flag alone; the tone and print values are
			// scaled by 100.
			setupChanged(aType > 0);			
			return ToneSetupChannelJNI.changeTargetCurveTPFromMeasurement(mCurveSetHandle, mSetupHandle, mToneSetupChannelHandle, 100*aTP.getToneValue(), 100*aTP.getPrint(), aType);
		}
		/**
		 * Always marks the setup changed, and unlike the one-point and two-point variants it
		 * passes the tone and print values unscaled.
		 */
		public double getOptimalTPTone(PSC_TTransitionPoint aLeftTP, PSC_TTransitionPoint aRightTP, double aTolerance)
		{
			setupChanged(true);
			return ToneSetupChannelJNI.changeTargetCurveModPointsFromMeasurementOptimized(mCurveSetHandle, mSetupHandle, mToneSetupChannelHandle, aLeftTP.getToneValue(), aLeftTP.getPrint(), aRightTP.getToneValue(), aRightTP.getPrint(), aTolerance);
		}
		/**
		 * Modifies the target curve from two measured points
		 * @param aLeftTP The Lower Tone value
		 * @param aRightTP The higher Tone value
		 * @param aType Document Type, the setup is marked changed if greater than 0
		 * @return result code of the native call
		 */
		public int modifyTargetCurveWithTwoPoints(PSC_TTransitionPoint aLeftTP, PSC_TTransitionPoint aRightTP, int aType)
		{
			setupChanged(aType > 0);
			// Same flag rule as the one-point variant; the left point's tone and print come before
			// the right point's, each scaled by 100.
			return ToneSetupChannelJNI.changeTargetCurveModPointsFromMeasurement(mCurveSetHandle, mSetupHandle, mToneSetupChannelHandle, 100*aLeftTP.getToneValue(), 100*aLeftTP.getPrint(),100* aRightTP.getToneValue(), 100*aRightTP.getPrint(), aType);
		}
		public PSC_TTargetCurve getTargetCurve()
		{
			return ToneSetupChannelJNI.getTargetCurve(mToneSetupChannelHandle);
		}
		public PSC_TScreenInfo getScreenInfo()
		{
			return ToneSetupChannelJNI.getScreenInfo(mToneSetupChannelHandle);
		}
		public int setScreenInfo(PSC_TScreenInfo aInfo)
		{
			setupChanged(true);
			return ToneSetupChannelJNI.setScreenInfo(mToneSetupChannelHandle, aInfo);
		}
		/**
		 * Uses the outer curve set's strategy and the curve of this channel's first ink; only
		 * CPressSyncCalc_Exception is caught, printed and turned into 0, while an empty ink array
		 * still throws.
		 */
		public double getToneValueFromGrayLevelActiveCurve(double aLevel)
		{
			double d = 0;
			try {
				d = getPressyncStrategy().getPressSyncCurve( getInks()[0] ).getX(aLevel);
			} catch (CPressSyncCalc_Exception e) {
				e.printStackTrace();
			}
			return d;
		}
		/**
		 * With bDeltaE each y becomes the smoothed value minus the input, so input 40 smoothed to
		 * 46 gives (40, 6); the result has one point per input value.
		 */
		public Point2D[] getModifiedTargetCurvePoints(double[] aValues, boolean bDeltaE)
		{
			double[] result = ToneSetupChannelJNI.getTargetCurveSmoothedPoints( mToneSetupChannelHandle, aValues );
			Point2D[] p = new Point2D.Double[aValues.length];
			for( int i=0; i<p.length; i++ )
			{
				if( bDeltaE )
				{
					p[i] = new Point2D.Double( aValues[i], result[i]-aValues[i] );
				}
				else
				{
					p[i] = new Point2D.Double( aValues[i], result[i] );
				}
			}
			return p;
		}
		/**
		 * x and y come from two separate native calls and are paired by index over the length of
		 * x.
		 */
		public Point2D[] getTargetCurvePoints(boolean bDeltaE)
		{
			double[] x = ToneSetupChannelJNI.getTargetCurveXPoints( mToneSetupChannelHandle );
			double[] y = ToneSetupChannelJNI.getTargetCurveYPoints( mToneSetupChannelHandle );
			Point2D[] p = new Point2D.Double[x.length];
			for( int i=0; i<p.length; i++ )
			{
				if( bDeltaE )
				{
					p[i] = new Point2D.Double( x[i], y[i]-x[i] );
				}
				else
				{
					p[i] = new Point2D.Double( x[i], y[i] );
				}
			}
			return p;
		}

		public double getMeasuredLightestColorTone()
		{
			return SetupJNI.getMeasuredLightestColorTone(mSetupHandle, getChannelName());
		}

		public void setMeasuredLightestColorTone( double aTone )
		{
			SetupJNI.setMeasuredLightestColorTone(mSetupHandle, getChannelName(), aTone);
		}
		
	}
	
	/**
	 * Wraps a setup handle without owning it, having no finalize; an instance comes from the curve
	 * set, a measurement or a history record.
	 */
	private class Setup implements PSC_ISetup
	{
		private long mSetupHandle;
		
		public Setup( long aSetupHandle )
		{
			mSetupHandle = aSetupHandle;
		}
		public boolean isDirty()
		{
			return SetupJNI.setupHasChanged( mSetupHandle );
		}
		public void setSetupChanged(boolean changed)
		{
			SetupJNI.setSetupHasChanged( mSetupHandle, changed);
		}

		public PSC_TLogic getLogic() 
		{
			int l = SetupJNI.getLogic(mSetupHandle);
			return PSC_TLogic.values()[l];
		}

		public String[] getToneSetupChannelNames()
		{
			return SetupJNI.getToneSetupChannelNames(mSetupHandle);
		}
		/**
		 * A zero channel handle means the channel does not exist; getToneSetupChannel throws in
		 * that case, whereas getGraySetup returns null.
		 */
		public boolean hasToneSetupChannel(String aChannelName)
		{
			return SetupJNI.getToneSetupChannel(mSetupHandle, aChannelName) != 0;
		}
		public PSC_IToneSetupChannel getToneSetupChannel(String aChannelName) throws CPressSyncCalc_Exception
		{
			long h = SetupJNI.getToneSetupChannel(mSetupHandle, aChannelName);
			if( h != 0 ) return new ToneSetupChannel(mSetupHandle,h);
			throw new CPressSyncCalc_Exception("Could not get tone setup channel: "+aChannelName);
		}
		public PSC_IGraySetup getGraySetup()
		{
			long h = SetupJNI.getGraySetup(mSetupHandle);
			if( h != 0 ) return new GraySetup(mSetupHandle,h);
			return null;
		}
		public String[] getListOfToneTargetCurves()
		{
			return FileSpecsJNI.getListOfToneTargetCurves(mSetupHandle);
		}
		public String[] GetListOfGrayTargets()
		{
			return FileSpecsJNI.getListOfGrayTargets(mSetupHandle);
		}
		public String[] GetListOfTargetProfiles()
		{
			return FileSpecsJNI.GetListOfTargetProfiles(mSetupHandle);
		}

		/**
		 * Returns the name used by the user to create this Setup
		 * @return Name of the user
		 */
		public String getUser() {
			return SetupJNI.getUser(mSetupHandle);
		}
		public String getDescription() {
			return SetupJNI.getDescription(mSetupHandle);
		}
		public void setDescription(String aUser, String aDescription) throws CPressSyncCalc_Exception {
			int errCode = SetupJNI.setDescription(mSetupHandle, aUser, aDescription);
			if( errCode != 0 ) throw new CPressSyncCalc_Exception( errCode );
		}
		public void setTargetProfileName(String aTargetProfile) throws CPressSyncCalc_Exception {
			long errCode = SetupJNI.setTargetProfileName( mSetupHandle, aTargetProfile);
			if( errCode != 0 ) throw new CPressSyncCalc_Exception( errCode );
		}
		/**
		 * Name of the target profile of this Setup.
		 */
		public String getTargetProfileName()
		{
			return SetupJNI.getTargetProfileName(mSetupHandle);
		}
		/**
		 * Returns information about the target profile.
		 * 
		 * @param aTargetProfile Name of the TargetProfile.
		 */
		public String getTargetProfileInfo(String aTargetProfile)
		{
			return SetupJNI.getTargetProfileInfo( mSetupHandle, aTargetProfile);
		}
		public long getHandle()
		{
			return mSetupHandle;
		}
		/**
		 * This overload takes PSC_ISetup, not Object, so it is used only when the argument's
		 * static type is PSC_ISetup; two setups match when their native handles are equal.
		 */
		public boolean equals(PSC_ISetup aSetup )
		{
			if( aSetup == null )
			{
				return false;
			}
			return mSetupHandle == aSetup.getHandle();
		}
		
		/**
		 * Default 0.05, replaced on each call by the PSCALC_MAXSTD_STATUSOK environment variable
		 * when set, so "0.1" gives 0.1; a value that does not parse throws NumberFormatException.
		 */
		public double getMaximumStdStatusOK()
		{
			double maxStd = 0.05;
			String s = System.getenv("PSCALC_MAXSTD_STATUSOK");
			if (s != null)
			{
				maxStd = Double.parseDouble(s);
			}
			return maxStd;
		}
		
		public EMeasurementMode getMeasurementMode()
		{
			// Native codes 0 to 3 map to M0 to M3; any other code gives unknown.
			switch( SetupJNI.getMeasurementMode(mSetupHandle) )
			{
				case 0: return EMeasurementMode.M0;
				case 1: return EMeasurementMode.M1;
				case 2: return EMeasurementMode.M2;
				case 3: return EMeasurementMode.M3;
			}
			return EMeasurementMode.unknown;
		}
		public void setMeasurementMode(EMeasurementMode aMode)
		{
			// Any mode other than M0 to M3, unknown included, is sent as -1.
			int m = -1;
			switch( aMode )
			{
				case M0: m = 0; break;
				case M1: m = 1; break;
				case M2: m = 2; break;
				case M3: m = 3; break;
				default: break;
			}
			SetupJNI.setMeasurementMode( mSetupHandle, m );
		}
		
		/**
		 * Filters by ink kind: excludeProcess drops process inks and excludeOthers drops the rest,
		 * so both true yield an empty map and both false keep all; null entries are skipped and
		 * map order follows the native array.
		 */
		public LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch> getInksDesiredSolid(boolean absolute, boolean excludeProcess, boolean excludeOthers)
		{
			LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch> inks = new LinkedHashMap<>();
			PSC_TInkSolidPatch[] arr = SetupJNI.getInksDesiredSolid(mSetupHandle, absolute);
			if( arr == null ) return inks;
			for( PSC_TInkSolidPatch p : arr )
			{
				if( p != null )
				{
					PSC_TInk ink = p.getInk();
					boolean isProcess = ink.equals(PSC_TInk.SubstrateInk) || ink.isProcessInk() || ink.isComposedInk();
					// Substrate, process and composed inks count as process inks
					if( !(isProcess && excludeProcess) )
					{
						// Reached only for inks that passed the process check; a non-process ink
						// is dropped here when excludeOthers is set.
						if( !(!isProcess && excludeOthers) )
						{
							if( p != null )
							{
								inks.put(ink, p);
							}
						}
					}
				}
			}
			return inks;
		}
		/**
		 * Reads the two delta E function indices and the gray scale tolerances, then for each ink
		 * from an unfiltered desired-solid list makes three native calls by channel name for
		 * density, delta E and tone value tolerances.
		 */
		public PSC_TTolerances createTolerancesFromSetup()
		{
			int deltaEFuncIndexProcess = SetupJNI.getDeltaEFunctionProcessInks(mSetupHandle);
			int deltaEFuncIndexSpots = SetupJNI.getDeltaEFunctionSpots(mSetupHandle);
			PSC_TTolerances.CGrayScaleTolerances grayScaleTolerances = SetupJNI.getGrayScaleTolerances(mSetupHandle);
			
			LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch> inks = getInksDesiredSolid(false, false, false);
			LinkedHashMap<PSC_TInk, PSC_TTolerances.CTolerancesOneChannel> toleranceSolids = new LinkedHashMap<PSC_TInk, PSC_TTolerances.CTolerancesOneChannel>();
			for( Entry<PSC_TInk, PSC_TInkSolidPatch> i : inks.entrySet() )
			{
				PSC_TInk ink = i.getKey();
				String channelName = ink.constructChannelName();

				PSC_TTolerances.CTolerancesOneChannel t = new PSC_TTolerances.CTolerancesOneChannel( 
						SetupJNI.getSolidDensityToleranceValue(mSetupHandle,channelName),
						SetupJNI.getSolidDeltaEToleranceValue(mSetupHandle, channelName),
						SetupJNI.getToneValuesToleranceValue(mSetupHandle, channelName)
				);
				toleranceSolids.put(ink, t);
			}
			
			
			return new PSC_TTolerances( deltaEFuncIndexProcess, deltaEFuncIndexSpots, grayScaleTolerances, toleranceSolids );
		}
		/**
		 * Writes the function indices and gray scale tolerances, then only the solid density and
		 * delta E values of each channel; tone value tolerances are written by
		 * ToneSetupChannel.setPatches, and the codes returned by these setters are not checked.
		 */
		public void storeTolerancesToSetup( PSC_TTolerances aTolerances )
		{
			SetupJNI.setDeltaEFunctionProcessInks(mSetupHandle, aTolerances.getDeltaEFunctionProcess());
			SetupJNI.setDeltaEFunctionSpots(mSetupHandle, aTolerances.getDeltaEFunctionSpots());
			SetupJNI.setGrayScaleTolerances(mSetupHandle, aTolerances.getGrayScaleTolerances());
			
			Set<Entry<PSC_TInk, PSC_TTolerances.CTolerancesOneChannel>> set = aTolerances.getTolerancesAllChannels();
			for( Entry<PSC_TInk, PSC_TTolerances.CTolerancesOneChannel> i : set )
			{
				String channelName = i.getKey().constructChannelName();
				PSC_TTolerances.CTolerancesOneChannel tol = i.getValue();

				SetupJNI.setSolidDensityToleranceValue(mSetupHandle, channelName, tol.mDensityTolerance);
				SetupJNI.setSolidDeltaEToleranceValue(mSetupHandle, channelName, tol.mDeltaETolerance);
			}
			
			
		}
		public boolean isDensityPaperRelative()
		{
			return SetupJNI.isDensityPaperRelativeSetup(mSetupHandle);
		}
		public void setIsDensityPaperRelative(boolean val)
		{
			SetupJNI.setIsDensityPaperRelativeSetup(mSetupHandle, val);
		}
		public int getDensityFilterStandard()
		{
			return SetupJNI.getDensityFilterStandardSetup(mSetupHandle);
		}
		public void setDensityFilterStandard(int aStandard)
		{
			SetupJNI.setDensityFilterStandardSetup(mSetupHandle,aStandard);
		}
	}
	
	/**
	 * Owns a calculation-options handle and disposes it from finalize; each getCalculateOptions
	 * call creates a new wrapper.
	 */
	private class CalculateOptions implements PSC_ICalculateOptions
	{
		private long mCalculateOptionsHandle;
		
		public CalculateOptions( long aHandle )
		{
			mCalculateOptionsHandle = aHandle;
		}
		
		public long getHandle() 
		{
			return mCalculateOptionsHandle;
		}

		/**
		 * The handle is copied to a local and the field set to 0, so a repeated finalize queues
		 * nothing; dispose runs later on the Swing event thread through invokeLater, not on the
		 * finalizer thread.
		 */
		@Override
		protected void finalize() throws Throwable 
		{
			if( mCalculateOptionsHandle != 0 )
			{
				final long l = mCalculateOptionsHandle;
				mCalculateOptionsHandle = 0;
				SwingUtilities.invokeLater(
						new Runnable()
						{
							public void run()
							{
								CalculateOptionsJNI.dispose(l);
							}
						}
				);
			}
			super.finalize();
		}
		
		/**
		 * The comparison is made by native code from the two handles, so the argument must not be
		 * null.
		 */
		public boolean isEqual(PSC_ICalculateOptions aCalcOptions)
		{
			return CalculateOptionsJNI.isEqual( mCalculateOptionsHandle, aCalcOptions.getHandle() );
		}

		public GrayBalanceAim getGrayBalanceAim()
		{
			// The native index selects the GrayBalanceAim constant by position, the reverse of the
			// setter's ordinal.
			return GrayBalanceAim.values()[CalculateOptionsJNI.getGrayBalanceAim(mCalculateOptionsHandle)];
		}
		public int getAdvancedFitMode()
		{
			return CalculateOptionsJNI.getAdvancedFitMode(mCalculateOptionsHandle);
		}
		public void setAdvancedFitMode(int aMode)
		{
			CalculateOptionsJNI.setAdvancedFitMode(mCalculateOptionsHandle, aMode);
		}
		public void setGrayBalanceAim(GrayBalanceAim aAim)
		{
			CalculateOptionsJNI.setGrayBalanceAim(mCalculateOptionsHandle, aAim.ordinal() );
		}

		/**
		 * The mode's ordinal is stored through the feather-mode native.
		 */
		public void setGrayControlMode(eGrayControlMode aMode)
		{
			int gcm = aMode.ordinal();
			
			CalculateOptionsJNI.setGrayFeatherMode( mCalculateOptionsHandle, gcm );
		}

		public eGrayControlMode getGrayControlMode()
		{
			// Only 0 maps back to FEATHER_OFF and any other value to USECMYSOLID, so a mode whose
			// ordinal is neither reads back as USECMYSOLID.
			int gcm = CalculateOptionsJNI.getGrayFeatherMode(mCalculateOptionsHandle);
			return gcm == 0 ? eGrayControlMode.FEATHER_OFF : eGrayControlMode.USECMYSOLID;
		}

		public void setGrayFeatherStart(double aFeatherStart)
		{
			CalculateOptionsJNI.setGrayFeatherStart(mCalculateOptionsHandle, aFeatherStart);
		}
		public double getGrayFeatherStart()
		{
			return CalculateOptionsJNI.getGrayFeatherStart(mCalculateOptionsHandle);
		}

		public void setGrayFeatherEnd(double aFeatherEnd)
		{
			CalculateOptionsJNI.setGrayFeatherEnd(mCalculateOptionsHandle, aFeatherEnd);
		}
		public double getGrayFeatherEnd()
		{
			return CalculateOptionsJNI.getGrayFeatherEnd(mCalculateOptionsHandle);
		}

		public void setGrayFinderMode(int aMode)
		{
			CalculateOptionsJNI.setGrayFinderMode(mCalculateOptionsHandle, aMode);
		}
		public int getGrayFinderMode()
		{
			return CalculateOptionsJNI.getGrayFinderMode(mCalculateOptionsHandle);
		}
	}
	
	/**
	 * Owns one calculated-results handle, disposed from finalize like CalculateOptions; the point
	 * getters pair a flat array, so 6 values become 3 points.
	 */
	private class CalculatedResults implements PSC_ICalculatedResults
	{
		private long mCalculatedResultsHandle;
		
		public CalculatedResults( long aHandle )
		{
			mCalculatedResultsHandle = aHandle;
		}
		
		public Point2D[] getToneAndGrayCompensationPoints() 
		{
			double[] d = CalculatedResultsJNI.getToneAndGrayCompensationPoints( mCalculatedResultsHandle );
			Point2D[] p = new Point2D[d.length/2];
			for( int i=0; i<p.length; i++ )
			{
				int j = 2*i;
				p[i] = new Point2D.Double( d[j], d[j+1] );
			}
			return p;
		}
		public Point2D[] getToneCompensationPoints()
		{
			double[] d = CalculatedResultsJNI.getToneCompensationPoints( mCalculatedResultsHandle );
			Point2D[] p = new Point2D[d.length/2];
			for( int i=0; i<p.length; i++ )
			{
				int j = 2*i;
				p[i] = new Point2D.Double( d[j], d[j+1] );
			}
			return p;
		}
		public Point2D[] getGrayCompensationPoints()
		{
			double[] d = CalculatedResultsJNI.getGrayCompensationPoints( mCalculatedResultsHandle );
			Point2D[] p = new Point2D[d.length/2];
			for( int i=0; i<p.length; i++ )
			{
				int j = 2*i;
				p[i] = new Point2D.Double( d[j], d[j+1] );
			}
			return p;
		}
		public PSC_TInk getInk() 
		{
			return CalculatedResultsJNI.getInk(mCalculatedResultsHandle);
		}

		/**
		 * The returned handle is wrapped without a zero check.
		 */
		public PSC_TPressSyncCurve getPressSyncCurve()
		{
			long l = CalculatedResultsJNI.getPressSyncCurve( mCalculatedResultsHandle );
			return new PSC_TPressSyncCurve(l);
		}
		public PSC_TPressSyncCurve getUsedPressSyncCurve() 
		{
			long l = CalculatedResultsJNI.getUsedPressSyncCurve( mCalculatedResultsHandle );
			return new PSC_TPressSyncCurve(l);
		}

		@Override
		protected void finalize() throws Throwable 
		{
			if( mCalculatedResultsHandle != 0 )
			{
				final long l = mCalculatedResultsHandle;
				mCalculatedResultsHandle = 0;
				SwingUtilities.invokeLater(
						new Runnable()
						{
							public void run()
							{
								CalculatedResultsJNI.dispose(l);
							}
						}
				);
			}
			super.finalize();
		}		
		public boolean isValid() 
		{
			return CalculatedResultsJNI.isValid(mCalculatedResultsHandle);
		}
		public PSC_TCalculationResultInfo getCalcResultInfo() 
		{
			return CalculatedResultsJNI.getCalcResultInfo(mCalculatedResultsHandle);
		}
	}
	
	/**
	 * Opens the native measurement window for one measurement; mUseDummyMeter starts false and is
	 * passed on only through ShowWindow.
	 */
	private class AutoMeasurement implements PSC_IAutoMeasurement
	{
		private long mAutoMeasurementHandle;
		private boolean mUseDummyMeter = false;
		
		public AutoMeasurement( long aMeasurementHandle )
		{
			mAutoMeasurementHandle = aMeasurementHandle;
		}
		public String[] ShowWindow()
		{
			return AutoMeasurementJNI.CreateAutoMeasurements(mCurveSetHandle, mAutoMeasurementHandle, mUseDummyMeter);
		}
		public int ShowWindowWithCgats(String aDeviceID)
		{
			return AutoMeasurementJNI.showAutoMeasurement(mCurveSetHandle, mAutoMeasurementHandle, aDeviceID);
		}
		public void DestroyWindow()
		{
			// The native dispose takes no handle, so it is not tied to this instance's
			// measurement.
			AutoMeasurementJNI.dispose();
		}
		public void setUseDummyMeter(boolean useDummyMeter)
		{
			mUseDummyMeter = useDummyMeter;
		}
	}
	
	/**
	 * Wraps a measurement handle; it keeps a snapshot of the calculation options for
	 * calculationOptionsChanged and a flag that is set once an adjustment strategy has been
	 * changed.
	 */
	private class Measurement implements PSC_IMeasurement
	{
		private long mMeasurementHandle;
		private AutoMeasurement mAutoMeasurementFrame = null;
		private boolean adjustmentCurveChanged = false;
		private PSC_ICalculateOptions mOriginalCalcOptions = null;
		
		public Measurement( long aMeasurementHandle )
		{
			mMeasurementHandle = aMeasurementHandle;
			adjustmentCurveChanged = false;
			// Snapshot taken at construction; calculationOptionsChanged later compares fresh
			// options against it, unless setOriginalCalcOptions replaced it first.
			mOriginalCalcOptions = getCalculateOptions();
		}
		
		public String getUser()
		{
			return MeasurementJNI.getUser(mMeasurementHandle);
		}
		public void setOriginalCalcOptions(PSC_ICalculateOptions aCalcOptions){
			mOriginalCalcOptions = aCalcOptions;
		}
		
		public String getDescription()
		{
			return MeasurementJNI.getDescription(mMeasurementHandle);
		}
		public void setDescription(String aUser, String aDescription) throws CPressSyncCalc_Exception 
		{
			int errCode = MeasurementJNI.setDescription(mMeasurementHandle, aUser, aDescription);
			if( errCode != 0 )
			{
				throw new CPressSyncCalc_Exception( errCode );
			}
		}
		
		/**
		 * A zero strategy handle means none is set and gives null.
		 */
		public PSC_TPressSyncStrategy getStrategy()
		{
			long l = MeasurementJNI.getUsedPressSyncStrategy(mMeasurementHandle);
			if( l != 0 )
			{
				return new PSC_TPressSyncStrategy(l);
			}
			return null;
		}

		/**
		 * A nonzero result becomes an unchecked RuntimeException carrying only the code; aStrategy
		 * must not be null.
		 */
		public void setStrategy(PSC_TPressSyncStrategy aStrategy) 
		{
			long l = MeasurementJNI.changeUsedPressSyncStrategy(mMeasurementHandle, aStrategy.getHandle() );
			if( l != 0 )
			{
				throw new RuntimeException(Long.toString(l));
			}
		}
		
		public PSC_TPressSyncStrategy getAdjustmentStrategy()
		{
			long l = MeasurementJNI.getAdjustmentPressSyncStrategy(mMeasurementHandle);
			if( l != 0 )
			{
				return new PSC_TPressSyncStrategy(l);
			}
			return null;
		}
		public void setAdjustmentStrategy(PSC_TPressSyncStrategy aAdjustmentStrategy)
		{
			long l = MeasurementJNI.changeAdjustmentPressSyncStrategy(mMeasurementHandle, aAdjustmentStrategy.getHandle() );
			if( l != 0 )
			{
				throw new RuntimeException(Long.toString(l));
			}
			// Set only after the native change succeeds; nothing in this class sets it back to
			// false after construction.
			adjustmentCurveChanged =  true;
		}

		public EMeasurementMode getMeasurementMode()
			{
				switch( MeasurementJNI.getMeasurementMode(mMeasurementHandle) )
				{
					case 0: return EMeasurementMode.M0;
					case 1: return EMeasurementMode.M1;
					case 2: return EMeasurementMode.M2;
					case 3: return EMeasurementMode.M3;
				}
				return EMeasurementMode.unknown;
			}
		public Type getType() 
		{
			int type = MeasurementJNI.getMeasurementType(mMeasurementHandle);
			// The native type selects the Type constant by position, matching the ordinal sent by
			// startNewMeasurement.
			return Type.values()[type];
		}
		public PSC_ISetup getSetup() 
		{
			long l = MeasurementJNI.getSetup(mMeasurementHandle);
			if( l!= 0 )
			{
				return new Setup(l); 
			}
			return null;
		}
		/**
		 * Only negative codes are treated as failure, with a fixed message; zero and positive
		 * codes are returned for the caller to inspect.
		 */
		public int setMeasuredValuesFromCGATSFile(PSC_TMeasureImport aImport ) throws CPressSyncCalc_Exception
		{
			int errCode = MeasurementJNI.setMeasuredValuesFromCGTAS(mMeasurementHandle, aImport);
			if( errCode < 0 )
			{
				throw new CPressSyncCalc_Exception( "Error loading files" );
			}
			return errCode;
		}
		
		/**
		 * A new wrapper is built on every call; the channel name is not checked here.
		 */
		public PSC_IToneMeasurementChannel getToneMeasurementChannel(final String aChannel)
		{
			return new ToneMeasurementChannel(mMeasurementHandle, aChannel);
		}
		
		public double getToneMeasurementDesiredValue(String aChannel, double aToneValue)
		{
			return MeasurementJNI.getToneMeasurementDesiredValue(mMeasurementHandle, aChannel, aToneValue);
		}
		
		public PSC_IGrayMeasurement getGrayMeasurement()
		{
			return new GrayMeasurement(mMeasurementHandle);
		}
		
		public boolean calculationDoneOK()
		{
			// Only a positive native result counts as done; zero and negatives give false.
			return MeasurementJNI.IsCalculationDoneOK(mMeasurementHandle) > 0;
		}
		public void calculatePressSyncCurves( PSC_ICalculateOptions aCalcOptions ) throws CPressSyncCalc_Exception
		{
			int errCode = MeasurementJNI.calculatePressSyncCurves(mMeasurementHandle, aCalcOptions.getHandle() );
			if( errCode != 0 )
			{
				throw new CPressSyncCalc_Exception( errCode );
			}
		}
		public String[] calculatePressSyncCurvesAndExport( PSC_ICalculateOptions aCalcOptions, String aLibName, boolean aResultInfos )
		{
			// The library id is aLibName plus the curve set name without its last extension: "Lib"
			// with "Press1.xml" gives "Lib_Press1" and with "a.b.c" gives "Lib_a.b"; an empty name
			// gives "Lib_UnTitled".
			String curveSetName = PSC_TCurveSet.this.GetName();
			String libID = "";
			if( curveSetName.isEmpty() )
			{
				libID = aLibName + "_UnTitled";
			}
			else
			{
				int i = curveSetName.lastIndexOf('.');
				String s = i < 0 ? curveSetName : curveSetName.substring(0, i);
				libID = aLibName +"_"+s;
			}
			// A null result means nothing was exported, and the method stops there.
			String[] aFiles = MeasurementJNI.calculatePressSyncCurvesAndExport(mMeasurementHandle, aCalcOptions.getHandle(), libID, true, aResultInfos);
			if( aFiles == null )
			{
				return null;
			}
			
			ICPro_TCCurveLibraryHandle libH = new ICPro_TCCurveLibraryHandle();
			long lHandle = libH.GetLibraryID();
			// When no curve library is available, the native file list is returned without
			// building a strategy.
			if( libH==null || libH.GetLibraryID()==0)
			{
				return aFiles;
			}
			
			// A new strategy resource is created in the library; the ink nodes are added to it
			// below.
			long sHandle = CCurveJni_TDgcStrategy.NewDGCStrategyResource( lHandle, "" );
			PSC_TInk[] inks = getStrategy().getInks();
			try 
			{
				String saveFile = libID;
				
				// Slot 0 is kept for the saved strategy's name, so the array is one longer than
				// the native list.
				String[] files = new String[aFiles.length+1];
				
				int j = 0;
				int k = 1;
				String nodeID = "";
				// The native files must follow the strategy's ink order with "Other Inks" left
				// out, and j advances for each remaining ink even when its file is empty; inks
				// Cyan, Other Inks, Black with files {"c.crv", ""} give {name, "c.crv", null}.
				for( PSC_TInk i : inks )
				{
					if( !"Other Inks".equalsIgnoreCase(i.getName()) )
					{
						String f = aFiles[j++];
						if( f!=null && !f.isEmpty() )
						{
							// Each node id returned is passed into the next insert, chaining the
							// nodes in ink order, starting from an empty id.
							nodeID = CCurveJni_TDgcStrategy.InsertNode( lHandle, sHandle, nodeID, 'I', i.getInkBook(), i.getName() );
							files[k++] = f;
							nodeID = CCurveJni_TDgcStrategy.ChangeValuesOfNode( lHandle, sHandle, nodeID, i.getInkBook(), i.getName(), f );
						}
					}
				}
				CCurveJni_TDgcStrategy.SetAnnotation(lHandle, sHandle,  "Exported from CurveSet "+PSC_TCurveSet.this.GetName());
				CCurveJni_TDgcStrategy.SaveAs(lHandle, sHandle, saveFile); 
				files[0] = CCurveJni_TDgcStrategy.GetName(lHandle, sHandle);
				
				return files;
				
			} catch (CCurve_TInkAlreadyExistsOnCurrentLevelException e) {
				e.printStackTrace();
			} catch (CCurve_TDotAlreadyExistsOnCurrentLevelException e) {
				e.printStackTrace();
			} catch (CCurve_TLPIAlreadyExistsOnCurrentLevelException e) {
				e.printStackTrace();
			} catch (CCurve_TAngleAlreadyExistsOnCurrentLevelException e) {
				e.printStackTrace();
			}
			
			
			return aFiles;
		}
		public PSC_ICalculateOptions getCalculateOptions()
		{
			return new CalculateOptions( MeasurementJNI.getCalcOptions(mMeasurementHandle) );
		}
		public PSC_TPressSyncStrategy getCalculatedStrategy() throws CPressSyncCalc_Exception
		{
			long l = MeasurementJNI.getCalculatedStrategy(mMeasurementHandle);
			if( l != 0 )
			{
				return new PSC_TPressSyncStrategy(l);
			}
			throw new CPressSyncCalc_Exception("Could not get calculated strategy");				
		}
		/**
		 * Each handle gets its own CalculatedResults, which disposes that handle when finalized; a
		 * null native result gives null rather than an empty array.
		 */
		public PSC_ICalculatedResults[] getCalculatedResults()
		{
			long[] handles = MeasurementJNI.getCalculatedResults(mMeasurementHandle);
			if( handles != null )
			{
				PSC_ICalculatedResults[] calculatedResults = new PSC_ICalculatedResults[handles.length];
				for( int i=0; i<handles.length; i++ )
				{
					calculatedResults[i] = new CalculatedResults(handles[i]);
				}
				return calculatedResults;
			}
			return null;
		}
		public String getCalculatedResultsInfo(int aIndex)
		{
			return  MeasurementJNI.getCalculatedResultsInfo(mMeasurementHandle, aIndex);	
		}
		
		/**
		 * Copied into the window only by startAutoMeasurementWindow; showAutoMeasurementWindow
		 * does not use it.
		 */
		boolean mUseDummyMeter;
		
		public void setUseDummyMeter(boolean useDummyMeter){
			mUseDummyMeter = useDummyMeter;
		}
		
		public String[] startAutoMeasurementWindow()
		{
			// Each start replaces the stored window wrapper, so destroyAutoMeasurementWindow acts
			// through the most recent one only.
			mAutoMeasurementFrame = new AutoMeasurement(mMeasurementHandle);
			mAutoMeasurementFrame.setUseDummyMeter(mUseDummyMeter);
			return mAutoMeasurementFrame.ShowWindow();
		}
		
		public int showAutoMeasurementWindow(String aDeviceID)
		{
			mAutoMeasurementFrame = new AutoMeasurement(mMeasurementHandle);
			return mAutoMeasurementFrame.ShowWindowWithCgats(aDeviceID);
		}
		
		public void destroyAutoMeasurementWindow()
		{
			// Without any earlier start there is no wrapper, and nothing is destroyed.
			if (mAutoMeasurementFrame != null)
				mAutoMeasurementFrame.DestroyWindow();
		}
		
		public long getMeasurementHandle() {
			return mMeasurementHandle;
		}
		/**
		 * Patches are keyed by getDensity(0); equal keys keep one entry holding the later patch at
		 * the first one's position.
		 */
		public LinkedHashMap<Double, PSC_TInkSolidPatch> getInkToneMeasurements(PSC_TInk aInk)
		{
			LinkedHashMap<Double, PSC_TInkSolidPatch> inks = new LinkedHashMap<>();
			PSC_TInkSolidPatch[] arr = MeasurementJNI.getInkToneMeasurements(mMeasurementHandle, aInk.constructChannelName());
			if( arr != null )
			{
				for( PSC_TInkSolidPatch p : arr )
				{
					inks.put(p.getDensity(0), p);
				}
			}
			return inks;
		}
		/**
		 * Keyed by getDensity() instead, with the same rule for equal keys.
		 */
		public LinkedHashMap<Double, PSC_TInkSolidPatch> getInkToneDesired(PSC_TInk aInk)
		{
			LinkedHashMap<Double, PSC_TInkSolidPatch> inks = new LinkedHashMap<>();
			PSC_TInkSolidPatch[] arr = MeasurementJNI.getInkToneDesired(mMeasurementHandle, aInk.constructChannelName());
			if( arr != null )
			{
				for( PSC_TInkSolidPatch p : arr )
				{
					inks.put(p.getDensity(), p);
				}
			}
			return inks;
		}
		public LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch> getInkSolidsMeasurements()
		{
			LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch> inks = new LinkedHashMap<>();
			PSC_TInkSolidPatch[] arr = MeasurementJNI.getInkSolidsMeasurements(mMeasurementHandle);
			if( arr != null )
			{
				for( PSC_TInkSolidPatch p : arr )
				{
					inks.put(p.getInk(), p);
				}
			}
			return inks;
		}
		/**
		 * Null patches and patches with L of 0 or below are skipped, so a patch with L 0.0 is left
		 * out.
		 */
		public LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch> getInkSolidsDesired(boolean aAbsolute, boolean aAll)
		{
			LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch> inks = new LinkedHashMap<>();
			PSC_TInkSolidPatch[] arr = MeasurementJNI.getInkSolidsDesired(mMeasurementHandle, aAbsolute, aAll);
			if( arr != null )
			{
				for( PSC_TInkSolidPatch p : arr )
				{
					if (p != null)
					{
						if (p.getLab().getL() > 0.0)
						{
							inks.put(p.getInk(), p);
						}
					}
				}
			}
			return inks;
		}
		public PSC_TVerificationData loadVerificationData(boolean aUpdate)
		{
			// Tolerances are taken from the setup first; when aUpdate is set, the native refresh
			// runs before the three reads, so those reads reflect it.
			PSC_TTolerances aTolerances = getSetup().createTolerancesFromSetup();
			if( aUpdate )
			{
				MeasurementJNI.updateVerificationData(mMeasurementHandle);
			}
			PSC_TVerificationData.CGrayScaleVerificationValues grayScaleVerificationData = MeasurementJNI.getGrayScaleVerificationData(mMeasurementHandle); 
			// The false call reads ink values without tone verification and the true call reads
			// the tone verification values.
			PSC_TVerificationData.CInkVerificationValues inksVerificationData = MeasurementJNI.getInksVerificationData(mMeasurementHandle, false);
			PSC_TVerificationData.CInkVerificationValues inksVerificationDataAlt = MeasurementJNI.getInksVerificationData(mMeasurementHandle, true);
			return new PSC_TVerificationData( aTolerances, grayScaleVerificationData, inksVerificationData, inksVerificationDataAlt);
		}
		/**
		 * Always refreshes first and then passes the three fresh readings into the given object
		 * rather than building a new one.
		 */
		public void	updateVerificationData(	PSC_TVerificationData aVerificationData)
		{
			MeasurementJNI.updateVerificationData(mMeasurementHandle);
			aVerificationData.updateVerificationData(MeasurementJNI.getGrayScaleVerificationData(mMeasurementHandle), MeasurementJNI.getInksVerificationData(mMeasurementHandle, false), MeasurementJNI.getInksVerificationData(mMeasurementHandle, true));
		}
		
		public String getDateTimeDisplay(int aNumTimes)
		{
			return MeasurementJNI.getDateTime( mMeasurementHandle, aNumTimes );
		}
		
		public boolean adjustmentCurvesChanged()
		{
			return adjustmentCurveChanged;
		}
		/**
		 * Fetches the setup with a native call each time and reads its changed flag.
		 */
		public boolean setupHasChanged()
		{
			return getSetup().isDirty();
		}
		
		/**
		 * Builds fresh options and has native code compare them with the snapshot, so any
		 * difference counts as a change.
		 */
		public boolean calculationOptionsChanged()
		{
			return !getCalculateOptions().isEqual(mOriginalCalcOptions);
		}
	}
	
	/**
	 * Owns one history element handle and disposes it from finalize; History and the curve set
	 * cast PSC_IHistory_Element arguments to this class.
	 */
	private class History_Element implements PSC_IHistory_Element
	{
		long mHistoryElementHandle;
		
		public History_Element(long aHistoryElementHandle)
		{
			mHistoryElementHandle = aHistoryElementHandle;
		}

		public PSC_ICalculateOptions getCalculateOptions()
		{
			return new CalculateOptions( HistoryJNI.getCalcOptions(mHistoryElementHandle) );
		}
		public String getDateTimeDisplay()
		{
			return HistoryJNI.getDateTime(mHistoryElementHandle,0);
		}
		public PSC_TPressSyncStrategy getPSStrategy()
		{
			long l = HistoryJNI.getPSStrategy(mHistoryElementHandle);
			return new PSC_TPressSyncStrategy(l);
		}
		public boolean isMeasurementOrVerification(HistoryAction aType)
		{
			return aType == HistoryAction.MEASUREMENT || aType == HistoryAction.VERIFICATION || aType == HistoryAction.VIRTUAL_VERIFICATION;
		}
		public HistoryAction getHistoryActionType()
		{
			HistoryAction type = HistoryAction.MEASUREMENT;
			// Native codes 0, 1, 3 and 4 map to strategy change, setup change, verification and
			// virtual verification; 2 and every unlisted code stay MEASUREMENT.
			switch( HistoryJNI.getHistoryActionType(mHistoryElementHandle) )
			{
				case 0: type = HistoryAction.STRATEGY_CHANGE; break;
				case 1: type = HistoryAction.SETUP_CHANGE; break;
				case 3: type = HistoryAction.VERIFICATION; break;
				case 4: type = HistoryAction.VIRTUAL_VERIFICATION; break;
			}
			return type;
		}
		public int getHistoryActionTypeID()
		{
			return HistoryJNI.getHistoryActionType(mHistoryElementHandle);
		}
		public EHistoryCompledStatus getMeasurementCompletedStatus()
		{
			// Statuses 1 to 4 each select a completed result; any other value, 0 included, means
			// an incomplete measurement.
			int status = HistoryJNI.getMeasurementCompletedStatus(mHistoryElementHandle);
			EHistoryCompledStatus ret = EHistoryCompledStatus.kHistoryCompleted_IncompletedMeasurement;
			if( status == 1 )
			{
				ret = EHistoryCompledStatus.kHistoryCompleted_CompletedMeasurement_CurveChangeRequired;
			}
			else if( status == 2 )
			{
				ret = EHistoryCompledStatus.kHistoryCompleted_CompletedMeasurement_VerificationPassed;
			}
			else if( status == 3 )
			{
				ret = EHistoryCompledStatus.kHistoryCompleted_CompletedMeasurement_VerificationPassedWithSCCA;
			}
			else if( status == 4 )
			{
				ret = EHistoryCompledStatus.kHistoryCompleted_CompletedMeasurement_VerificationFailed;
			}
			return ret;
		}
		public String getUserName()
		{
			return HistoryJNI.getUserName(mHistoryElementHandle);
		}
		public String getUserInfo()
		{
			return  HistoryJNI.getUserInfo(mHistoryElementHandle);
		}
		
		
		/**
		 * Wraps the handle returned by the native clone in a new element, which disposes that
		 * handle when finalized; super.clone is not used.
		 */
		public Object clone()
		{
			long l = HistoryJNI.clone(mHistoryElementHandle);
			return new History_Element(l);
		}
		@Override
		protected void finalize() throws Throwable 
		{
			if( mHistoryElementHandle != 0 )
			{
				final long l = mHistoryElementHandle;
				mHistoryElementHandle = 0;
				SwingUtilities.invokeLater(
						new Runnable()
						{
							public void run()
							{
								HistoryJNI.dispose(l);
							}
						}
				);
			}
			super.finalize();
		}
		public long getHandle() 
		{
			return mHistoryElementHandle;
		}
	}
	
	/**
	 * Wraps the curve set's history handle without disposing it; element arguments must be
	 * History_Element instances, or the casts throw ClassCastException.
	 */
	private class History implements PSC_IHistory
	{
		
		private long mHistoryHandle;
		
		public History(long aHistoryHandle)
		{
			mHistoryHandle = aHistoryHandle;
		}
		public PSC_IHistory_Element getActiveHistoryRecord()
		{	
			long l = HistoryJNI.getActiveHistoryRecord(mHistoryHandle);
			return new History_Element(l);
		}
		public boolean isActiveHistoryRecord(PSC_IHistory_Element aHistoryHandle)
		{
			return HistoryJNI.isActiveHistoryRecord(mHistoryHandle,((History_Element)aHistoryHandle).getHandle());
		}
		public int getNumHistoryRecord()
		{
			return HistoryJNI.getNumHistoryRecord( mHistoryHandle );
		}
		private PSC_IHistory_Element getHistoryRecord(int aIndex)
		{
			long l = HistoryJNI.getHistoryRecord(mHistoryHandle, aIndex);
			History_Element e = new History_Element(l);
			return e;
		}
		/**
		 * With aReverse, record i goes to slot numHE-1-i, so three records fill slots 2, 1, 0;
		 * each slot is filled exactly once.
		 */
		public PSC_IHistory_Element[] getHistoryElements(boolean aReverse)
		{
			int numHE = HistoryJNI.getNumHistoryRecord( mHistoryHandle );
			History_Element[] he = new History_Element[numHE];
			for( int i=0; i<he.length; i++ )
			{
				int nr = aReverse ? numHE-i-1 : i;
				he[nr] = (History_Element )getHistoryRecord(i);
			}
			return he;
		}
		public PSC_ISetup getSetup(PSC_IHistory_Element he)
		{
			long l = HistoryJNI.getSetup(mHistoryHandle,((History_Element) he).getHandle());
			if( l!=0 )
			{
				return new Setup(l);
			}
			return null;
		}
		public PSC_IMeasurement getMeasurement(PSC_IHistory_Element he)
		{
			long l = HistoryJNI.getMeasurement(mHistoryHandle,((History_Element) he).getHandle());
			if( l!=0 )
			{
				return new Measurement(l);
			}
			return null;
		}
	}
		
	/**
	 * An inner class because it reads the error and warning state through the enclosing curve
	 * set's handle, so it can only be built with a curve set instance; the state is captured once,
	 * in the constructor.
	 */
	public class CPressSyncCalc_Exception extends Exception
	{
		private int mLastErrorNr;
		private String mLastErrorMessage;
		private String[] mLastErrorMessageArguments;
		private int mLastWarningNr;
		private String mLastWarningMessage;
		private String[] mLastWarningMessageArguments;
		
		/**
		 * Passes -1, so when native code reports nothing the exception becomes an error with
		 * number -1 and the unknown-error text.
		 */
		public CPressSyncCalc_Exception( String aCustomException )
		{
			super( aCustomException );
			loadErrorWarning(-1);
		}
		public CPressSyncCalc_Exception( int aErrCode )
		{
			super( Long.toString(aErrCode) );
			loadErrorWarning(aErrCode);
		}
		/**
		 * The long code is narrowed to int before loadErrorWarning uses it.
		 */
		public CPressSyncCalc_Exception( long aErrCode )
		{
			super( Long.toString(aErrCode) );
			loadErrorWarning((int)aErrCode);
		}
		/**
		 * Calls the native readers with the reset flag set and discards their results, then clears
		 * every stored field.
		 */
		public void ResetErrorWarning()
		{
			getLastError( true );
			getLastWarning( true );
			mLastErrorNr = 0;
			mLastErrorMessage = null;
			mLastErrorMessageArguments = null;
			mLastWarningNr = 0;
			mLastWarningMessage = null;
			mLastWarningMessageArguments = null;
		}
		
		@Override
		public String getMessage()
		{
			// An error takes precedence over a warning: code "-51" with native text "X" gives
			// "-51:\n\tX".
			if( mLastErrorNr != 0 )
			{
				return super.getMessage() + ":\n\t" + mLastErrorMessage ;
			}
			else if( mLastWarningNr != 0 )
			{
				return super.getMessage() + ":\n\t" + mLastWarningMessage;
			}
			return super.getMessage();
		}
		
		/**
		 * Returns the error arguments when there is an error, otherwise the warning's, which may
		 * be null.
		 */
		public String[] getMessageArguments()
		{
			if(isError())
			{
				return mLastErrorMessageArguments;
			}
			else
			{
				return mLastWarningMessageArguments;
			}
		}
		
		public boolean isError()
		{
			return mLastErrorNr != 0;	
		}
		public int getErrorNr()
		{
			return mLastErrorNr;
		}
		public boolean isWarning()
		{
			return mLastWarningNr != 0;	
		}
		public int getWarningNr()
		{
			return mLastWarningNr;
		}
		private int loadErrorWarning( int aErrCode )
		{
			// Number and message are read with reset false and the arguments with reset true, so
			// the arguments call comes last.
			mLastErrorNr = getLastError(false);
			if( mLastErrorNr != 0 )
			{
				mLastErrorMessage = getLastErrorMsg(false);
				mLastErrorMessageArguments = getLastErrorArguments(true);
			}
			else
			{
				mLastErrorMessage = null;
				mLastErrorMessageArguments = null;
			}
			
			mLastWarningNr = getLastWarning(false);
			if( mLastWarningNr != 0 )
			{
				mLastWarningMessage = getLastWarningMsg(false);
				mLastWarningMessageArguments = getLastWarningArguments(true);
			}
			else
			{
				mLastWarningMessage = null;
				mLastWarningMessageArguments = null;
			}
			
			if( mLastErrorNr == 0 && mLastWarningNr == 0 )
			{
				// Nothing reported by the native layer, fall back to the passed code
				if( aErrCode < 0 )
				{
					mLastErrorNr = aErrCode;
					mLastErrorMessage = "Unknown PressSyncCalc Module Error";
				}
				else
				{
					mLastWarningNr = aErrCode;
					mLastWarningMessage = "Unknown PressSyncCalc Module Warning";
				}
			}
			return mLastErrorNr;
		}
		private int getLastError( boolean aReset )
		{
			return CurveSetJNI.getLastError(mCurveSetHandle, aReset);
		}
		private String getLastErrorMsg( boolean aReset )
		{
			return CurveSetJNI.getLastErrorMsg(mCurveSetHandle, aReset);
		}
		private String[] getLastErrorArguments( boolean aReset )
		{
			return CurveSetJNI.getLastErrorArguments(mCurveSetHandle, aReset);
		}
		
		private int getLastWarning( boolean aReset )
		{
			return CurveSetJNI.getLastWarning(mCurveSetHandle, aReset);
		}
		private String getLastWarningMsg( boolean aReset )
		{
			return CurveSetJNI.getLastWarningMsg(mCurveSetHandle, aReset);
		}
		private String[] getLastWarningArguments( boolean aReset )
		{
			return CurveSetJNI.getLastWarningArguments(mCurveSetHandle, aReset);
		}
	}
	/**
	 * The native curve set is created at once; the name starts empty until a load or save sets it.
	 */
	public PSC_TCurveSet()
	{
		mCurveSetHandle = CurveSetJNI.initCurveSet();
		PSCurveSetName = "";
	}
	
	/**
	 * The static methods pass no curve-set handle, so they are not tied to any PSC_TCurveSet
	 * instance.
	 */
	public static String[] getDensityFilterStandardNames()
	{
		return CurveSetJNI.getDensityFilterStandardNames();
	}
	public static String[] getDeltaEFunctionNames()
	{
		return CurveSetJNI.getDeltaEFunctionNames();
	}
	public static double calcDeltaE(int delatEFuncionIndex, PSC_TLab lab0, PSC_TLab lab1)
	{
		return CurveSetJNI.calcDeltaE(delatEFuncionIndex, lab0, lab1);
	}
	public static int getDensityFilterStandardPreference()
	{
		return CurveSetJNI.getDensityFilterStandard();
	}
	public static void setDensityFilterStandard(PSC_TDensityFilterStandard aStandard)
	{
		// The standard is sent as its enum ordinal.
		CurveSetJNI.setDensityFilterStandard(aStandard.ordinal());
	}
	public static void setDensityRelative(boolean aRel)
	{
		CurveSetJNI.setDensityRelative(aRel);
	}
	
	public static void setDeltaEFunction(int deltaEFuncIndex, boolean bIsActive)
	{
		CurveSetJNI.setDeltaEFunction( deltaEFuncIndex, bIsActive);
	}
	public void createCurveSet(PSC_TLogic aLicense, PSC_TInk[] aInksARGB, PSC_TInk[] aInksCMYKRatio) throws CPressSyncCalc_Exception
	{
		// The license is sent as its ordinal; any nonzero result throws, and the Java name is left
		// unchanged.
		long l = CurveSetJNI.createCurveSet( mCurveSetHandle, aLicense.ordinal(), aInksARGB, aInksCMYKRatio );
		if( l != 0 )
		{
			throw new CPressSyncCalc_Exception(l);
		}
	}
	public void createCurveSetFromTemplate(String aTemplateName, String aNewCurveSetName ) throws CPressSyncCalc_Exception
	{
		long l = CurveSetJNI.createCurveSet( mCurveSetHandle, aTemplateName, aNewCurveSetName );
		if( l != 0 )
		{
			throw new CPressSyncCalc_Exception(l);
		}
	}
	public void loadCurveSet(String aCurveSetName) throws CPressSyncCalc_Exception
	{
		// The name is cleared to null first, so after a pure error GetName returns null; success
		// sets it, and so does a warning, even though the exception is still thrown.
		PSCurveSetName = null;
		long l = CurveSetJNI.loadCurveSet( mCurveSetHandle, aCurveSetName );
		if( l != 0 )
		{
			CPressSyncCalc_Exception e = new CPressSyncCalc_Exception(l);
			if (e.isWarning())
			{
				// A warning still leaves a valid curveSet loaded.
				PSCurveSetName = aCurveSetName;
			}
			throw e;
		}
		PSCurveSetName = aCurveSetName;
	}
	/**
	 * Dirty state is tracked by native code, not derived from the Java name.
	 */
	public boolean isDirty()
	{
		return CurveSetJNI.isDirty(mCurveSetHandle);		
	}
	public void closeCurveSet() throws CPressSyncCalc_Exception
	{
		// The name is reset to empty only on success; a failed close keeps the old name.
		long l = CurveSetJNI.closeCurveSet( mCurveSetHandle );
		if( l != 0 )
		{
			throw new CPressSyncCalc_Exception(l);
		}
		PSCurveSetName = "";
	}
	public void saveCurveSet(String aCurveSetName, boolean aForce) throws CPressSyncCalc_Exception
	{
		// A warning still records the new name before throwing; on a pure error the previous name
		// stays, unlike loadCurveSet, which leaves null.
		long l = CurveSetJNI.saveCurveSet( mCurveSetHandle, aCurveSetName, aForce );
		if( l != 0 )
		{
			CPressSyncCalc_Exception e = new CPressSyncCalc_Exception(l);
			if (e.isWarning()) PSCurveSetName = aCurveSetName;
			throw e;
		}
		PSCurveSetName = aCurveSetName;
	}
	/**
	 * A zero strategy handle throws rather than returning null.
	 */
	public PSC_TPressSyncStrategy getPressyncStrategy() throws CPressSyncCalc_Exception
	{
		long h = CurveSetJNI.getPressyncStrategy(mCurveSetHandle);
		if( h != 0 )
		{
			return new PSC_TPressSyncStrategy(h);
		}
		throw new CPressSyncCalc_Exception("Could not get PressSync Strategy");
	}	
	// Can be null
	public PSC_ISetup getActiveSetup()
	{
		long h = CurveSetJNI.getActiveSetup(mCurveSetHandle);
		if( h != 0 )
		{
			return new Setup(h);
		}
		return null;
	}
	/**
	 * The strategy and the active history record are fetched before the native call, and either
	 * can throw first; the record is cast to History_Element to get its handle.
	 */
	public PSC_ISetup startNewSetup() throws CPressSyncCalc_Exception
	{
		PSC_TPressSyncStrategy s = getPressyncStrategy();
		PSC_IHistory_Element he = getHistory().getActiveHistoryRecord();
		long h = CurveSetJNI.startNewSetup( mCurveSetHandle, s.getHandle(), ((History_Element)he).getHandle() );
		if( h != 0 )
		{
			return new Setup( h );
		}
		throw new CPressSyncCalc_Exception("Could not start new Setup version");
	}
	public void closeSetup(boolean aCancel) throws CPressSyncCalc_Exception
	{
		int errCode = CurveSetJNI.closeSetup(mCurveSetHandle, aCancel);
		if( errCode != 0 )
		{
			throw new CPressSyncCalc_Exception( errCode );
		}
	}
	/**
	 * Null means there is no incomplete measurement to resume.
	 */
	public PSC_IMeasurement getIncompleteMeasurement()
	{
		long h = CurveSetJNI.getIncompleteMeasurement(mCurveSetHandle);
		if( h != 0 )
		{
			return new Measurement(h);
		}
		return null;
	}
	/**
	 * aCheckOnly is passed into the native parameter named aModifyVerification; a zero handle
	 * gives null.
	 */
	public PSC_IMeasurement modifyMeasurementFromHistory(PSC_IHistory_Element aHE, boolean aCheckOnly )
	{
		long aHistoryElementHandle = aHE.getHandle();
		long h = CurveSetJNI.copyMeasurementForEditingFromHistory(mCurveSetHandle, aHistoryElementHandle, aCheckOnly );
		if( h != 0 )
		{
			return new Measurement(h);
		}
		return null;
	}
	/**
	 * Starts a new measurement.
	 * @param aType Reason for new Measurement
	 * @param aStrategy The Strategy which to use for this Measurement
	 * @return new PSC_IMeasurement Object
	 * @throws CPressSyncCalc_Exception if no new Measurement could be started
	 */
	public PSC_IMeasurement startNewMeasurement(PSC_IMeasurement.Type aType, PSC_TPressSyncStrategy aStrategy) throws CPressSyncCalc_Exception
	{
		long h = CurveSetJNI.startNewMeasurement(mCurveSetHandle, aType.ordinal(), aStrategy.getHandle() );
		if( h != 0 )
		{
			Measurement m = new Measurement(h);
			
			return m;
		}
		throw new CPressSyncCalc_Exception("Could not start new Measurement");
	}
	/**
	 * Closes the current measurement.
	 * @param aStoreMeasurements
	 * @param aCalculate
	 * @param aWriteFiles
	 * @throws CPressSyncCalc_Exception if the native layer reports an error
	 */
	public void closeMeasurement(boolean aStoreMeasurements, boolean aCalculate, boolean aWriteFiles) throws CPressSyncCalc_Exception
	{
		// The three flags are passed in order to the native parameters named aCalculate, aVerify
		// and aExport.
		int errCode = CurveSetJNI.closeMeasurement(mCurveSetHandle, aStoreMeasurements, aCalculate, aWriteFiles  );
		if( errCode != 0 )
		{
			throw new CPressSyncCalc_Exception( errCode );
		}
	}
	/**
	 * Closes the current measurement without writing export files.
	 */
	public void closeMeasurement(boolean aStoreMeasurements, boolean aCalculate) throws CPressSyncCalc_Exception
	{
		closeMeasurement(aStoreMeasurements, aCalculate, false);
	}
	public String[] getListOfPSCurveSets()
	{
		return CurveSetJNI.getListOfPSCurveSets(mCurveSetHandle);
	}
	public String[] getListOfPSCurveSetTemplates()
	{
		return CurveSetJNI.getListOfPSCurveSetTemplates(mCurveSetHandle);
	}
	/**
	 * Builds a new History wrapper on each call; a zero handle throws.
	 */
	public PSC_IHistory getHistory() throws CPressSyncCalc_Exception
	{
		long h = CurveSetJNI.getHistory(mCurveSetHandle);
		if( h != 0 )
		{
			return new History(h);
		}
		throw new CPressSyncCalc_Exception("Could not get History");
	}
	/**
	 * The element's handle is passed to native code; the Java wrapper is left as it is.
	 */
	public void removeHistoryRecord(PSC_IHistory_Element aHistoryElement) throws CPressSyncCalc_Exception
	{
		long aHistoryElementHandle = aHistoryElement.getHandle();
		int errCode = CurveSetJNI.removeHistoryRecord(mCurveSetHandle, aHistoryElementHandle);
		if( errCode != 0 )
		{
			throw new CPressSyncCalc_Exception(errCode);
		}
	}
	public void restoreCurveSetFromHistory(PSC_IHistory_Element aHistoryElement, boolean aModify) throws CPressSyncCalc_Exception
	{
		long aHistoryElementHandle = aHistoryElement.getHandle();
		// aModify is passed into the native parameter named aSwithToCurve; the int result is
		// widened to long before the check.
		long errCode = CurveSetJNI.restoreCurveSetFromHistory(mCurveSetHandle, aHistoryElementHandle, aModify);
		if( errCode != 0 )
		{
			throw new CPressSyncCalc_Exception(errCode);
		}
	}
	/**
	 * Changes the curves of a channel in the given strategy
	 * @param aStrategy Strategy which contains the channel which should change its curve
	 * @param aLibraryID The libraryID of the Curve
	 * @param aCurveID The curveID of the curve inside the library
	 * @throws CPressSyncCalc_Exception
	 */
	public void changePressSyncStrategyCurves(PSC_TPressSyncStrategy aStrategy, String aLibraryID, String aCurveID ) throws CPressSyncCalc_Exception
	{
		// The strategy's handle and both curve ids are sent; a nonzero result throws.
		long errCode = CurveSetJNI.changePressSyncStrategyCurves( mCurveSetHandle, aStrategy.getHandle(), aLibraryID, aCurveID );
		if( errCode != 0 )
		{
			throw new CPressSyncCalc_Exception( errCode );
		}
	}
	/**
	 * Adds one new Ink to Strategy.
	 * @param aInk
	 * @throws CPressSyncCalc_Exception
	 */
	public void addInkToStrategy(PSC_TInk aInk) throws CPressSyncCalc_Exception
	{
		// The ink object itself is handed to native code.
		long errCode = CurveSetJNI.addInkToStrategy( mCurveSetHandle, aInk );
		if( errCode != 0 )
		{
			throw new CPressSyncCalc_Exception( errCode );
		}
	}
	/**
	 * Removes one Ink from Strategy.
	 * @param aInk
	 * @throws CPressSyncCalc_Exception
	 */
	public void removeInkFromStrategy(PSC_TInk aInk) throws CPressSyncCalc_Exception
	{
		long errCode = CurveSetJNI.removeInkFromStrategy( mCurveSetHandle, aInk );
		if( errCode != 0 )
		{
			throw new CPressSyncCalc_Exception( errCode );
		}
	}
	/**
	 * Inner wrapper objects hold a reference to this curve set, so it cannot be finalized while
	 * any of them is still reachable; disposal is queued on the Swing thread as in the other
	 * finalizers.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		if( mCurveSetHandle != 0 )
		{
			final long l = mCurveSetHandle;
			mCurveSetHandle = 0;
			SwingUtilities.invokeLater(
					new Runnable()
					{
						public void run()
						{
							CurveSetJNI.dispose(l);
						}
					}
			);
		}
		super.finalize();
	}
	
    ///////////////////////
    // public constants  //
    ///////////////////////

    public final static int ERR_PSCALCLIB_CHANNELEXISTS = -51;
    /**
     * Error codes are negative and warning codes positive, matching the sign rule in
     * loadErrorWarning.
     */
    public final static int ERR_PSCALCLIB_INKNOTPROFILED = -112;
    public final static int WARNING_TONETARGETCURVENOTFOUND=1;
    public final static int WARNING_GRAYTARGETNOTFOUND=2;
    public final static int WARNING_PROFILENOTFOUND=3;
    public final static int WARNING_TONETARGETCURVENOTFOUND_HISTORY=101;
    public final static int WARNING_GRAYTARGETNOTFOUND_HISTORY=102 ;
    public final static int WARNING_PROFILENOTFOUND_HISTORY=1033;
    public final static int WARNING_TONETARGETFROMCMSINKPROFILE=13;

    /**
     * Reads the last warning message directly, passing true for the reset flag.
     */
    public String getLastInfo(){
        return CurveSetJNI.getLastWarningMsg(mCurveSetHandle,true);
    }
	
	/**
	 * Java-side name: empty after construction and close, null after a failed load, and set by
	 * load or save on success or warning.
	 */
	private String PSCurveSetName;
}
