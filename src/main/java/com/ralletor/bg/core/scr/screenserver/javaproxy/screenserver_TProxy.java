/*
 * A lazily created, shared client-side proxy that forwards each call to a remote service named
 * ScreenServer through a BGM_TClient and casts the reply to the expected Java type. Most methods
 * pass their arguments straight through, named after the remote operation they call. getAngleSets,
 * getDotShapesWithParameters2 and getScreenEffectInfo unpack Hashtable replies into AngleSet,
 * DotShape and ScreenEffectInfo objects, using the key constants declared at the top. The only
 * state is the static instance and its client, both created by the first successful
 * getScreenServerProxy call; every later call reuses that connection.
 */
package com.ralletor.bg.core.scr.screenserver.javaproxy;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The casts of RPC results to generic Vectors are unchecked, so an element of the wrong type only
 * fails with ClassCastException when that element is read, not at the cast itself.
 */
@SuppressWarnings("unchecked")
public class screenserver_TProxy {
	
	// -----------------------------------------------------------------------------
	// constants
	// -----------------------------------------------------------------------------

	private static final String sScreenServer = "ScreenServer";
	
	/**
	 * Keys read from each dot shape Hashtable in getDotShapesWithParameters2; the Mnemonic key is
	 * also read from each error entry.
	 */
	private static final String sMnemonic     = "Mnemonic";
	private static final String sLongName     = "Name";
	private static final String sIsHDDot      = "IsHDFlexoScreen";
	private static final String sIsCrystalDot = "IsCrystalScreen";
	private static final String sIsCrystalStochDot = "IsCrystalStochScreen";
	private static final String sUsesQCells = "UsesQCells";
	private static final String sHasSeamlessSupport = "HaveSeamlessSupport";
	private static final String sHasYMSupport = "YellowMoireBuiltIn";
	/**
	 * The CCW flag is stored under the APPE angle convention key, matching the remote name that
	 * isCCWSupported calls.
	 */
	private static final String sHasCCWSupport = "HaveAPPEAngleConventionSupport";

	/**
	 * Keys of each Hashtable in the getAngleSets reply; the type value is compared against
	 * AngleSet.AngleSetType names.
	 */
	private static final String sAngleSetName = "name";
	private static final String sAngleSetType = "type";
	private static final String sAngleSetAngles = "angles";
	
	/**
	 * Remote operation name used by getScreenEffectInfo; the sEI_ keys below are read from its
	 * Hashtable reply.
	 */
	private static final String sGetEffectInfo = "getEffectInfo";
	private static final String sEI_FMDotPixels = "FMDotPixels";
	private static final String sEI_FMDotSurface = "FMDotSurface";
	private static final String sEI_transitionalMindot = "transitionalMindotSize";
	private static final String sEI_FMTransitionGrayLevel = "FMTransitionGrayLevel";
	private static final String sEI_UsesSurfaceScreening = "UsesSurfaceScreening";
	private static final String sEI_PixelPlusMode = "PixelPlusMode";
	private static final String sEI_supportDotType = "supportDotType";
	private static final String sEI_supportDotSize = "supportDotSize";
	private static final String sEI_rulingAtTransition = "rulingAtTransition";
	
	
	// -----------------------------------------------------------------------------
	// members
	// -----------------------------------------------------------------------------
	private static screenserver_TProxy sInstance = null;
	/**
	 * Carries every remote call and is assigned once, in the constructor.
	 */
	private BGM_TClient iSceenServer;

	// -----------------------------------------------------------------------------
	// public member functions
	// -----------------------------------------------------------------------------
	
	public static screenserver_TProxy getScreenServerProxy(String aHostName) throws Exception {
		// Only the first call creates the instance; later calls return it and ignore aHostName,
		// even if it names another host.
		if (sInstance == null) {
			if (aHostName == null) {
				// A null host name means the local machine; an UnknownHostException from
				// getLocalHost propagates to the caller.
				aHostName = InetAddress.getLocalHost().getHostName();
			}
			// If the constructor throws, sInstance stays null, so the next call tries to connect
			// again.
			sInstance = new screenserver_TProxy(aHostName);
		}
		return sInstance;
	}

	// -----------------------------------------------------------------------------
	
	private screenserver_TProxy(String aHostName) throws Exception{
		// Binds the client to the ScreenServer service on the given host.
		iSceenServer = new BGM_TClient(aHostName, sScreenServer);
	}
	
	// -----------------------------------------------------------------------------

	public String getDataBaseRoot() throws Exception {
		return(String) iSceenServer.RPC("getDataBaseRoot");
	}

	// -----------------------------------------------------------------------------

	public boolean isDotShapeAvailable(String aDotShapeName, boolean aFlagAngleSet) throws Exception {
        // The Boolean reply is unboxed for the primitive return, so a null reply throws
        // NullPointerException here; the other boolean and double methods behave the same way.
        return(Boolean) iSceenServer.RPC("isDotShapeAvailable", aDotShapeName, aFlagAngleSet);
	}

	// -----------------------------------------------------------------------------

	public boolean isValidDotshape(String aDotShapeMnemonic, String aPrinterName) throws Exception {
        return(Boolean) iSceenServer.RPC("isValidDotshape", aDotShapeMnemonic, aPrinterName);
	}

	// -----------------------------------------------------------------------------

	public boolean isHDFlexoScreen(String aScreenMnemonic, String aPrinterName) throws Exception {
        return(Boolean) iSceenServer.RPC("isHDFlexoScreen", aScreenMnemonic, aPrinterName);
	}

	// -----------------------------------------------------------------------------

	public boolean isCrystalScreen(String aScreenMnemonic, String aPrinterName) throws Exception {
        return(Boolean) iSceenServer.RPC("isCrystalScreen", aScreenMnemonic, aPrinterName);
	}

	// -----------------------------------------------------------------------------
		
	public boolean isCrystalStochScreen(String aScreenMnemonic, String aPrinterName) throws Exception {
        return(Boolean) iSceenServer.RPC("isCrystalStochScreen", aScreenMnemonic, aPrinterName);
	}

	// -----------------------------------------------------------------------------
		
	public boolean usesQCells(String aScreenMnemonic, String aPrinterName) throws Exception {
        return(Boolean) iSceenServer.RPC("usesQCells", aScreenMnemonic, aPrinterName);
	}
		
	// -----------------------------------------------------------------------------

	public boolean isSeamlessSupported(String aScreenMnemonic, String aPrinterName) throws Exception {
        return(Boolean) iSceenServer.RPC("isSeamlessSupported", aScreenMnemonic, aPrinterName);
	}
	// -----------------------------------------------------------------------------

	public boolean isCCWSupported(String aScreenMnemonic, String aPrinterName) throws Exception {
        // The remote operation is named isAPPEAngleConventionSupported, not after this method.
        return(Boolean) iSceenServer.RPC("isAPPEAngleConventionSupported", aScreenMnemonic, aPrinterName);
	}

	// -----------------------------------------------------------------------------

	public boolean hasYellowMoireBuiltIn(String aScreenMnemonic, String aPrinterName) throws Exception {
        return(Boolean) iSceenServer.RPC("hasYellowMoireBuiltIn", aScreenMnemonic, aPrinterName);
	}

	// -----------------------------------------------------------------------------

	public double getActualRuling(String aDotShapeName, boolean aExperimental, int aMechRes, double aWidth, double aHeight, double aAngle, double aTargetScreenFrequency, double aTier) throws Exception {
        // The int and double arguments are autoboxed and sent in this positional order.
        return(Double) iSceenServer.RPC("getActualRuling", aDotShapeName, aExperimental, aMechRes, aWidth, aHeight, aAngle, aTargetScreenFrequency, aTier);
	}

	// -----------------------------------------------------------------------------

	public String getLongNameForMnemonicName(String aMnemonicName) throws Exception {
        return(String) iSceenServer.RPC("getLongNameForMnemonicName", aMnemonicName);
	}	

	// -----------------------------------------------------------------------------

	public String getMnemonicNameForLongName(String aLongName) throws Exception {
        return(String) iSceenServer.RPC("getMnemonicNameForLongName", aLongName);
	}	

	// -----------------------------------------------------------------------------

	public Vector<String> getDotShapes(boolean aFlexoOnly, boolean aSquareDotsOnly) throws Exception {
        // The result is the remote Vector cast as is, with no per-element check.
        return(Vector<String>) iSceenServer.RPC("getDotShapes", aFlexoOnly, aSquareDotsOnly);
	}	

	// -----------------------------------------------------------------------------

	public Vector<AngleSet> getAngleSets() throws Exception {
		// used locally, don't do a deep copy but use the reference
		Vector<Hashtable> angles = (Vector<Hashtable>) iSceenServer.RPC("getAngleSets");
		Vector<AngleSet> ret = new Vector<AngleSet>();
		// Each entry is converted inside its own try, so an entry with a missing or wrongly typed
		// value is dropped silently instead of failing the whole list.
		for(Hashtable hm : angles) {
			try {
				String name = (String)hm.get(sAngleSetName);
				// A missing angles key gives null, and iterating it throws NullPointerException,
				// which the catch below turns into a skipped entry.
				Vector<Float> rawAngles = (Vector<Float>)hm.get(sAngleSetAngles);
				Vector<Double> anglesD = new Vector<Double>();
				// Each Float is widened to double, e.g. 15.0f becomes 15.0 exactly, while 0.1f
				// becomes 0.10000000149011612.
				for (Float a : rawAngles)
					anglesD.add((double)(float)a);
				AngleSet angleSet = null;
				String type = (String)hm.get(sAngleSetType);
				// The type is matched case-insensitively against the enum names, so "Offset" and
				// "OFFSET" both give offset. Any other type leaves angleSet null, and the entry is
				// skipped at the check below.
				if (type.equalsIgnoreCase(AngleSet.AngleSetType.offset.toString()))
					angleSet = new AngleSet(name, AngleSet.AngleSetType.offset, anglesD);
				else if (type.equalsIgnoreCase(AngleSet.AngleSetType.flexo.toString()))
					angleSet = new AngleSet(name, AngleSet.AngleSetType.flexo, anglesD);
				if (angleSet != null)
					ret.add(angleSet);
			} catch (Exception e) {}			
		}
		return ret;
	}	

	// -----------------------------------------------------------------------------
	
	public Vector<Double> getRulingsForDotShape(int aMechRes, String aShapeMnemonic,  boolean isFlexo, AngleSet.AngleSetType aAngleSetType) throws Exception {
		// The enum is sent by its toString name, the same form that getAngleSets compares against.
		return(Vector<Double>) iSceenServer.RPC("getRulingsForDotShape", aMechRes, aShapeMnemonic, isFlexo, aAngleSetType.toString());
	}

	// -----------------------------------------------------------------------------

	public Vector<Double> getAnglesForDotShapeAndRuling(int aMechRes, double aTargetRuling, String aShapeMnemonic,  boolean isFlexo, 
			                  boolean aIsAPPEDevice) throws Exception {
		return(Vector<Double>) iSceenServer.RPC("getAnglesForDotShapeAndRuling", aMechRes, aTargetRuling, aShapeMnemonic, isFlexo, aIsAPPEDevice);
	}

	// -----------------------------------------------------------------------------
		
	public Integer getAngleModuloForDotShape(String aDotShapeMnemonic, boolean aIsAPPEDevice) throws Exception {
		// The return type is the boxed Integer, so a null reply is returned as null rather than
		// throwing.
		return(Integer) iSceenServer.RPC("getAngleModuloForDotShape", aDotShapeMnemonic, aIsAPPEDevice);
	}

	// -----------------------------------------------------------------------------
		
	public Pair<Vector<DotShape>, Vector<String>> getDotShapesWithParameters2(boolean produceCombinedDotShapes) throws Exception {
		Vector<DotShape> dotshapes = new Vector<DotShape>();
		Vector<String> errors = new Vector<String>();
		// The reply carries two Vectors of Hashtables, under "dots" and "errors"; if either key is
		// absent, its loop below throws NullPointerException.
		Hashtable receiveBuffer = (Hashtable) iSceenServer.RPC("getDotShapesWithParameters2", produceCombinedDotShapes);
		Vector<Hashtable> dotshapesHT = (Vector<Hashtable>) receiveBuffer.get("dots");
		Vector<Hashtable> errorsHT = (Vector<Hashtable>) receiveBuffer.get("errors");
		
		// convert the received hashtables to DotShapes, skipping incomplete entries
		for (Hashtable dsHT : dotshapesHT) 
		{	
			// Every field starts as null, so a missing key or a value of another type leaves it
			// null and marks the entry incomplete.
			String mnemonic = null;
			String longname = null;
			Boolean isdot =  null;
			Boolean iscrystal =  null;
			Boolean usesqcells =  null;
			Boolean isstoch =  null;
			Boolean isseamless =  null;
			Boolean hasym  = null;
			Boolean hasccw = null;

			Object obj = null;
			
			obj = dsHT.get(sMnemonic);
			if (obj instanceof String) 
				mnemonic = (String)obj;
			obj = dsHT.get(sLongName);
			if (obj instanceof String) 
				longname = (String)obj;
			obj = dsHT.get(sIsHDDot);
			if (obj instanceof Boolean) 
				isdot = (Boolean)obj;
			obj = dsHT.get(sIsCrystalDot);
			if (obj instanceof Boolean) 
				iscrystal = (Boolean)obj;
			obj = dsHT.get(sIsCrystalStochDot);
			if (obj instanceof Boolean) 
				isstoch = (Boolean)obj;
			obj = dsHT.get(sUsesQCells);
			if (obj instanceof Boolean) 
				usesqcells = (Boolean)obj;
			obj = dsHT.get(sHasSeamlessSupport);
			if (obj instanceof Boolean) 
				isseamless = (Boolean)obj;
			obj = dsHT.get(sHasYMSupport);
			if (obj instanceof Boolean) 
				hasym = (Boolean)obj;
			obj = dsHT.get(sHasCCWSupport);
			if (obj instanceof Boolean) 
				hasccw = (Boolean)obj;
			
			// An entry is kept only when all nine values were found with the right type; an
			// incomplete entry is dropped without adding anything to errors.
			if (mnemonic != null && longname != null && isdot != null
					&& isseamless != null && hasym != null && hasccw != null && iscrystal != null && isstoch != null && usesqcells != null)
				dotshapes.add(new DotShape(mnemonic, longname, isdot, isseamless, hasym, hasccw, iscrystal, isstoch, usesqcells));
			
		}
		// Each error entry contributes its mnemonic when that value is a String.
		for (Hashtable erHT : errorsHT)
		{
			String mnemonic = null;
			Object obj;
			obj = erHT.get(sMnemonic);
			if (obj instanceof String)
				mnemonic = (String) obj;
			// If the value under Mnemonic is not a String, its runtime class name is recorded in
			// the message instead.
			if (mnemonic != null)
				errors.add(mnemonic);
			else errors.add("Unknown error of type " + obj.getClass().getName());
		
		}
		// The left side holds the complete dot shapes and the right side holds the error strings,
		// each in reply order.
		return Pair.of(dotshapes, errors);

	}
	
	// -----------------------------------------------------------------------------
	
	public ScreenEffectInfo getScreenEffectInfo(String aShapeMnemonic,  boolean isFlexo, int aMechRes, double aRuling) throws Exception {
		Hashtable reply = (Hashtable) iSceenServer.RPC(sGetEffectInfo, aShapeMnemonic, isFlexo, aMechRes, aRuling);
		// These defaults of zero and false are kept whenever a key is absent or its value is not
		// exactly the expected boxed type.
		int fmDotPixels = 0;
		int fmDotSurface = 0;
		double fmTransitionGrayLevel = 0.0;
		boolean usesSurfaceScreening = false;
		int pixelPlusMode = 0;
		int supportDotType = 0;
		int supportDotSize = 0;
		int transitionalMindotSize = 0;
		double rulingAtTransition = 0.0;
		
		Object obj;
		// The instanceof tests are exact, so an FMDotPixels value sent as a Long leaves
		// fmDotPixels at 0.
		obj = reply.get(sEI_FMDotPixels);
		if (obj instanceof Integer) 
			fmDotPixels = ((Integer)obj).intValue();
		obj = reply.get(sEI_FMDotSurface);
		if (obj instanceof Integer) 
			fmDotSurface = ((Integer)obj).intValue();
		obj = reply.get(sEI_FMTransitionGrayLevel);
		// Only a Double is accepted here; an Integer value such as 128 leaves
		// fmTransitionGrayLevel at 0.0.
		if (obj instanceof Double) 
			fmTransitionGrayLevel = ((Double)obj).doubleValue();
		obj = reply.get(sEI_UsesSurfaceScreening);
		if (obj instanceof Boolean) 
			usesSurfaceScreening = ((Boolean)obj).booleanValue();
		obj = reply.get(sEI_PixelPlusMode);
		if (obj instanceof Integer) 
			pixelPlusMode = ((Integer)obj).intValue();
		obj = reply.get(sEI_supportDotType);
		if (obj instanceof Integer) 
			supportDotType = ((Integer)obj).intValue();
		obj = reply.get(sEI_supportDotSize);
		if (obj instanceof Integer) 
			supportDotSize = ((Integer)obj).intValue();
		obj = reply.get(sEI_transitionalMindot);
		if (obj instanceof Integer) 
			transitionalMindotSize = ((Integer)obj).intValue();
		obj = reply.get(sEI_rulingAtTransition);
		if (obj instanceof Double) 
			rulingAtTransition = ((Double)obj).doubleValue();
		
		// The values are passed positionally, so this order must match the ScreenEffectInfo
		// constructor's parameter order.
		return new ScreenEffectInfo(fmDotPixels, fmDotSurface, fmTransitionGrayLevel, usesSurfaceScreening, pixelPlusMode,
				supportDotType, supportDotSize, transitionalMindotSize, rulingAtTransition);
	}


}
