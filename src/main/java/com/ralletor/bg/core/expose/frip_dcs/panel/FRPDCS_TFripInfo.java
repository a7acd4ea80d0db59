/*
 * Reads a rip device's compression, page-configuration and resolution settings into in-memory
 * tables once, at construction, and then answers queries from those tables. The constructor
 * fetches three config trees through the inherited getTree and fills the settings, configuration
 * and compression tables. It then derives the resolution table from the settings table, so that
 * step must come after the settings are loaded. getMerge and getConfigurations also query the
 * config server for device-specific keys built from iDevice. A missing required item raises
 * TGC_EFripInfoException, and a config-server "dispatcher not running" error becomes
 * TGC_EDispatcherNotRunning.
 */
package com.ralletor.bg.core.expose.frip_dcs.panel;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDefaultFripInfo;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FRPDCS_TFripInfo extends TGC_TDefaultFripInfo
{
	/**
	 * Joins path segments for tree lookups and error messages; lookups also pass '/' as the
	 * separator char, so the two must stay equal.
	 */
	private static final String sSep     = "/";
	
	private static final String sCompression        = "Compression";
	private static final String sMergeParameters    = "MergeParameters";
	private static final String sMergeAlgorithm     = "Algorithm";
	/**
	 * Fully qualified class name compared with the device's merge algorithm; a match makes
	 * getMerge report merging as unsupported.
	 */
	private static final String sFileToFileMergeAlgorithm =  "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";
	private static final String sMerge              = "Merge";
	private static final String sOutdir             = "Outdir";
	private static final String sPlatemakingdgc     = "Platemakingdgc";
	private static final String sSettings           = "Settings";
	private static final String sConfig             = "Config";
	private static final String sRes                = "Res";
	private static final String sVSize              = "VSize";
	private static final String sHSize              = "HSize";
	/**
	 * Relative path that already contains separators; it is appended after the device name in
	 * getConfigurations.
	 */
	private static final String sFastRip            = "Rip/Config/FastRip";
	private static final String sKernelVersion      = "KernelVersion";

	/**
	 * Maps each compression name to its class-name String, exactly as read from the Compression
	 * tree.
	 */
	private Hashtable iCompDict;
	/**
	 * Maps each configuration name to a Hashtable holding "vsize" and "hsize" as Vector [Double,
	 * "mil"], the Outdir String and, when present, the Platemakingdgc String.
	 */
	private Hashtable iConfDict;
	/**
	 * Three levels: parameter name, then setting name, then a Hashtable whose only key is "Res"
	 * with a Double value.
	 */
	private Hashtable iSettingDict;
	/**
	 * Keys are the distinct Res values found in iSettingDict, and every value is the String "ppi";
	 * equal resolutions from different settings collapse into one key.
	 */
	private Hashtable iSuperResDict;
	private boolean iMerge = false;

	/**
	 Constructor.
	 */
	public FRPDCS_TFripInfo (String tRipName,
	                         CFS_TProxy tProxy) throws TGC_EFripInfoException
	{
	        super (tRipName, tProxy);
			System.out.println ("FripInfo:" + tRipName);
	
		    BG_TTree aCompTree     = getTree (tProxy, sCompression);
		    BG_TTree aSettingsTree = getTree (tProxy, sSettings);
		    BG_TTree aConfTree     = getTree (tProxy, sConfig);
			iSettingDict = new Hashtable (5);                //our Hashtable for Settings
			fillSettingDict (aSettingsTree);
			iConfDict = new Hashtable (5);                //our Hashtable for Configurations
			fillConfigDict (aConfTree);
			iCompDict = new Hashtable (5);                //our Hashtable for compressions
			fillCompDict (aCompTree);
			iSuperResDict = new Hashtable (10);                //our Hashtable for resolutions
			// Must run after fillSettingDict, because it only walks iSettingDict and reads nothing
			// from the config trees.
			fillSuperResDict ();
			// Contacts the config server, so a server failure here aborts construction with the
			// exception getMerge throws.
			iMerge = getMerge ();

	}
		
	/* -------------------------------------------------------------------- */
	/**
	 Get compressions returns a Hashtable with compressions and associated compression name
	 @return Hashtable with compressions and associated compression name
	 */
	public Hashtable getCompressions ()
	        throws TGC_EFripInfoException
	{
		// Returns the field itself, so callers share and can change the table this object uses.
		return iCompDict;
	}
	
	/* -------------------------------------------------------------------- */
	/**
	 Get if merging is supported.
	 @return boolean meaning if merging is supported
	 */
	public boolean getMerging ()
	        throws TGC_EFripInfoException
	{
		return iMerge;
	}
	
	/* -------------------------------------------------------------------- */
	/**
	 Get resolutions.
	 @return Hashtable with resolutions and associated mode (ppi)
	 */
	public Hashtable getResolutions ()
	{
		return iSuperResDict;
	}

	private void fillSettingDict (BG_TTree tTree) throws TGC_EFripInfoException
	{
		/**
		 *  Build Dictionary for resolution
		 */
		String[] aParamList = tTree.GetChildrenList ();         //all ParamNames
		// Only "Res" is read for each setting; a name added here becomes another key in each inner
		// table, up to the four slots of aSettingObjects.
		String[] aSettingsList = new String[] {sRes};       //all Properties of resolution
		Double[] aSettingObjects = new Double[4];
		for (int aParamCnt = 0; aParamCnt < aParamList.length; aParamCnt++)
		{
			BG_TTree aParamTree = tTree.GetChild (aParamList[aParamCnt], '/');//child containing all settings
			String[] aSettings = aParamTree.GetChildrenList ();
			Hashtable aSettingsDict = new Hashtable (aSettings.length);
			for (int aSettingCnt = 0; aSettingCnt < aSettings.length; aSettingCnt++)
			{
				Hashtable aSettingDef = new Hashtable ();       //holds key/value of one running Setting (e.g. Res)
				for (int aSettingDefCnt = 0; aSettingDefCnt < aSettingsList.length; aSettingDefCnt++)
				{
					// The cast assumes the tree stores a Double; a null result means the item is
					// missing, and the exception names the full path, e.g. "P1/S2/Res".
					aSettingObjects[aSettingDefCnt] = (Double)aParamTree.GetDataOfChild (aSettings[aSettingCnt] + sSep + aSettingsList[aSettingDefCnt], '/');
					if (aSettingObjects[aSettingDefCnt] == null)
						throw new TGC_EFripInfoException (aParamList[aParamCnt] + sSep + aSettings[aSettingCnt] + sSep + aSettingsList[aSettingDefCnt], "Could not find item");
					aSettingDef.put (aSettingsList[aSettingDefCnt], aSettingObjects[aSettingDefCnt]);
				}
				aSettingsDict.put (aSettings[aSettingCnt], aSettingDef);
			}
			// Example: parameter P1 with settings S1 (Res 1200.0) and S2 (Res 2400.0) yields P1 ->
			// {S1 -> {Res=1200.0}, S2 -> {Res=2400.0}}.
			iSettingDict.put (aParamList[aParamCnt], aSettingsDict);
		}
	}

	private void fillConfigDict (BG_TTree tTree) throws TGC_EFripInfoException
	{
		StringBuffer aKeyNotFound = new StringBuffer (100);
		// BaseKey(null) supplies the prefix used only to build the "could not find item" messages
		// below.
		aKeyNotFound.append (BaseKey (null));
		StringBuffer aPropNotFound = new StringBuffer (aKeyNotFound.length () + 20);
		aPropNotFound.append (aKeyNotFound.toString ()).append (sConfig).append (sSep);
		String[] tConfigurationList = tTree.GetChildrenList ();          //all configurations
		int[] aPageSize = new int[2];
		double[] aPageDouble = new double[2];
		String[] aSettingsList = new String[] {sVSize, sHSize};          //settingsList for loop
		for (int aConfigurationCnt = 0; aConfigurationCnt < tConfigurationList.length; aConfigurationCnt++)
		{
			// a "field" entry is skipped unless it is the first configuration
			if (aConfigurationCnt > 0 && tConfigurationList[aConfigurationCnt].equals ("field"))
				continue;

			{
				String aConfigurationString = tConfigurationList[aConfigurationCnt] + sSep;

				// Index 0 reads VSize and index 1 reads HSize; aPageDouble is reused across
				// configurations, but both slots are overwritten on each pass or an exception ends
				// the method.
				for (int aIndx = 0; aIndx < aPageSize.length; aIndx++)
				{
					Double aPageSizeDouble = (Double)tTree.GetDataOfChild (aConfigurationString + aSettingsList[aIndx], '/');
					if (aPageSizeDouble != null)
					{
						aPageDouble[aIndx] = aPageSizeDouble.doubleValue ();
					}
					else
					{
						throw new TGC_EFripInfoException ( aPropNotFound.toString () + aConfigurationString + aSettingsList[aIndx], "could not find item");
					}
				}

				// Outdir is required; the empty branch below exists only so that a null value
				// throws.
				String aOutdir = (String)tTree.GetDataOfChild (aConfigurationString + sOutdir , '/');
				if (aOutdir != null)
				{
//do nothing
				}
				else
				{
					throw new TGC_EFripInfoException (aPropNotFound.toString () + aConfigurationString + sOutdir, "could not find item");
				}

				// Sizes are stored with the fixed unit "mil", which getMediaSizes later passes to
				// UTL_TUnits as the source unit.
				Hashtable aConfDict = new Hashtable (3);
				Vector aVector = new Vector (2);
				aVector.addElement (new Double (aPageDouble[0]));           //0 double : VSize
				aVector.addElement ("mil");
				aConfDict.put ("vsize", aVector);
				aVector = new Vector (2);
				aVector.addElement (new Double (aPageDouble[1]));           //1 double : HSize
				aVector.addElement ("mil");
				aConfDict.put ("hsize", aVector);
				aConfDict.put (sOutdir, aOutdir);                    //Outputdir

				String aPlatemakingdgc = (String)tTree.GetDataOfChild (aConfigurationString + sPlatemakingdgc , '/');
				// optional property
				if (aPlatemakingdgc != null)
				{
					aConfDict.put (sPlatemakingdgc, aPlatemakingdgc);                    //Platemaking
				}

				// A name listed twice in the tree overwrites its earlier entry.
				iConfDict.put (tConfigurationList[aConfigurationCnt], aConfDict);
			}
		}
	}

	private void fillCompDict (BG_TTree tTree)
	{
		String[] aParametersList = tTree.GetChildrenList ();                //all compressions
		for (int aParamCnt = 0; aParamCnt < aParametersList.length; aParamCnt++)
		{
			// Each compression child's data is taken as its class name; a missing value throws
			// IllegalArgumentException, which is unchecked and so escapes the constructor
			// undeclared.
			String aCompressionClassName = (String)tTree.GetDataOfChild (aParametersList[aParamCnt], '/');
			if (aCompressionClassName != null)
				iCompDict.put (aParametersList[aParamCnt], aCompressionClassName);
			else
				throw new IllegalArgumentException ("Compression not found");
		}
	}

	private void fillSuperResDict ()
	{
		// Enumeration order of a Hashtable is unspecified, which does not matter here because only
		// the set of keys is kept.
		Enumeration aParamEnumeration = iSettingDict.elements ();
		while (aParamEnumeration.hasMoreElements ())
		{
			Hashtable aOneParamHash = (Hashtable)aParamEnumeration.nextElement ();
			Enumeration aScaleFactorEnumeration = aOneParamHash.elements ();
			while (aScaleFactorEnumeration.hasMoreElements ())
			{
				Hashtable aOneScaleFactor = (Hashtable)aScaleFactorEnumeration.nextElement ();
				// Res is never null here, since fillSettingDict throws when it is missing; a null
				// key would make Hashtable.put throw NullPointerException.
				Double aResObj = (Double)aOneScaleFactor.get (sRes);
				iSuperResDict.put (aResObj, "ppi");
			}
		}
	}

	/* -------------------------------------------------------------------- */
	/**
	 Get list of configurations (pagesizes).
	 @return Vector containing the configurations
	 */
	public Vector getConfigurations ()
			throws TGC_EFripInfoException
	{
		CFS_TProxy aConfigServer = Finder.getConfigServer ();
		// With iDevice "D1" the key is "Devices/Instances/D1/Rip/Config/FastRip".
		String aDeviceKey = new StringBuffer (80).append ("Devices/Instances/").append (iDevice).append (sSep).append (sFastRip).toString ();
		try
		{
			// The kernel version is only checked for presence, so this acts as a guard that the
			// device's FastRip config is reachable before the list is returned.
			String aVersionLabel = (String)((BG_TTree)aConfigServer.Get (aDeviceKey)).GetDataOfChild (sKernelVersion, '/');
			if (aVersionLabel == null)
				throw new TGC_EFripInfoException (aDeviceKey + sSep + sKernelVersion, "Could not find item");
		}
		catch (BG_EException tExc)
		{
			tExc.printStackTrace ();
			String aDispatcherNotRunning = "CFS_EDispatcherNotRunning";
			// The dispatcher error's data Hashtable carries the rip node name and info port, which
			// are passed on to the specific exception.
			if (tExc.GetSubClassName ().equals (aDispatcherNotRunning))
			{
				Hashtable aDataHash = (Hashtable)tExc.GetData ();
				String aRipNodeName = (String)aDataHash.get ("RipNodeName");
				String aInfoPortNo = (String)aDataHash.get ("InfoPortNumber");
				throw new TGC_EDispatcherNotRunning (aDeviceKey, aRipNodeName, aInfoPortNo);
			}
			throw new TGC_EFripInfoException (aDeviceKey, tExc.toString ());
		}
		catch (TGC_EFripInfoException tExc)
		{
			tExc.printStackTrace ();
			// Rethrown as is so that the generic Exception handler below does not rewrap the
			// missing-item exception.
			throw tExc;
		}
		catch (Exception tExc)
		{
			tExc.printStackTrace ();
			// Any other failure, such as a ClassCastException when the key does not hold a
			// BG_TTree, becomes a TGC_EFripInfoException keyed by the device path.
			throw new TGC_EFripInfoException (aDeviceKey, tExc.toString ());
		}
		// The list holds configuration names in Hashtable key order, which is unspecified.
		Vector aListOfPageSizes = new Vector (iConfDict.size ());
		Enumeration aPageSizes = iConfDict.keys ();
		while (aPageSizes.hasMoreElements ())
		{
			aListOfPageSizes.addElement (aPageSizes.nextElement ());
		}
		return aListOfPageSizes;
	}

	/* -------------------------------------------------------------------- */
	/**
	 Get Outdir for given configuration.
	 @param tConfigName configuration name which is the name of a pagesize
	 @return String the Outdir ( will be empty in case of undefined Outdir)
	 */
	public String getOutdir (String tConfigName) throws TGC_EFripInfoException
	{
		if (tConfigName == null)
		{
			throw new IllegalArgumentException ("Configuration is null");
		}
		// An unknown configuration is an IllegalArgumentException here, while getPlatemakingdgc
		// returns "" for the same case.
		Hashtable aDataDict = (Hashtable)iConfDict.get (tConfigName);
		if (aDataDict == null)
		{
			throw new IllegalArgumentException ("Configuration " +
			                                    tConfigName + " not supported");
		}
		Object aOutdirObj = aDataDict.get (sOutdir);
		if (aOutdirObj == null)
		{
			return new String ("");
		}
		else
		{
			return (String)aOutdirObj;
		}
	}

	/* -------------------------------------------------------------------- */
	/**
	 Get Platemakingdgc for given configuration.
	 @param tConfigName configuration name which is the name of a pagesize
	 @return String the Platemakingdgc ( will be empty in case of undefined Platemaking)
	 */
	public String getPlatemakingdgc (String tConfigName) throws TGC_EFripInfoException
	{
		if (tConfigName == null)
		{
			throw new IllegalArgumentException ("Configuration is null");
		}
		// An unknown configuration yields "" instead of an exception.
		Hashtable aDataDict = (Hashtable)iConfDict.get (tConfigName);
		if (aDataDict == null)
		{
			return new String ("");
		}
		Object aPlatemakingObj = aDataDict.get (sPlatemakingdgc);
		if (aPlatemakingObj == null)
		{
			return new String ("");
		}
		else
		{
			return (String)aPlatemakingObj;
		}
	}

	/* -------------------------------------------------------------------- */
	/**
	 Get media sizes for given configuration in internal units.
	 @param tConfigName configuration name which is the name of a pagesize
	 @param aScaleFactorForX divisor for the converted vertical size; 1 for dpi resolution
	 @param aScaleFactorForY divisor for the converted horizontal size; 1 for dpi resolution
	 @param aUnits target units, [0] for the vertical size, [1] for the horizontal size
	 @return double[] media size in internal units, 0 in [0] = length ,1 = width
	 */
	public double[] getMediaSizes (
	        String tConfigName,
	        double aScaleFactorForX,
	        double aScaleFactorForY,
	        String[] aUnits) throws TGC_EFripInfoException
	{
		if (tConfigName == null)
		{
			throw new IllegalArgumentException ("Configuration is null");
		}
		double[] aResult = new double[2];

		// An empty name returns {0.0, 0.0} without a lookup, so callers can ask for sizes with no
		// configuration chosen.
		if (tConfigName.equals (""))
		{
			aResult[0] = 0.0;
			aResult[1] = 0.0;
			return aResult;
		}

		Hashtable aDataDict = (Hashtable)iConfDict.get (tConfigName);
		if (aDataDict == null)
		{
			throw new IllegalArgumentException ("Configuration " + tConfigName + " not supported");
		}


		// Every entry built by fillConfigDict has both vectors, with the number at index 0 and the
		// unit at index 1.
		Vector aSizes = (Vector)aDataDict.get ("vsize");
		Double aVSizeNumber = (Double)aSizes.elementAt (0);
		String aVSizeUnit = (String)aSizes.elementAt (1);

		Vector aSizes2 = (Vector)aDataDict.get ("hsize");
		Double aHSizeNumber = (Double)aSizes2.elementAt (0);
		String aHSizeUnit = (String)aSizes2.elementAt (1);

		// aUnits must hold at least two entries; the converted vertical size is divided by the X
		// factor, e.g. a converted 1000.0 with factor 2.0 gives 500.0.
		aResult[0] = UTL_TUnits.convertUnitValue (aVSizeNumber, aVSizeUnit, aUnits[0]) / aScaleFactorForX;
		aResult[1] = UTL_TUnits.convertUnitValue (aHSizeNumber, aHSizeUnit, aUnits[1]) / aScaleFactorForY;
		return aResult;
	}

	/* -------------------------------------------------------------------- */
	/**
	 Is Merging supported.
	 @return true -> merging supported, false -> merging not supported
	 */
	private boolean getMerge ()
			throws TGC_EFripInfoException
	{
		// With iDevice "D1" the key is "Devices/Instances/D1/MergeParameters".
		String aDeviceKey = new StringBuffer (80).append ("Devices/Instances/").append (iDevice).append (sSep).append (sMergeParameters).toString ();
		CFS_TProxy aConfigServer = Finder.getConfigServer ();
		try
		{
			String aVersionLabel = (String)((BG_TTree)aConfigServer.Get (aDeviceKey)).GetDataOfChild (sMergeAlgorithm, '/');
			if (aVersionLabel == null)
				throw new TGC_EFripInfoException (aDeviceKey + sSep + sMergeAlgorithm, "Could not find item");
			// Only the file-to-file algorithm means no merging; any other non-null algorithm name
			// reports merging as supported.
			if (aVersionLabel.equals (sFileToFileMergeAlgorithm))
				return false;
			else
				return true;
		}
		catch (BG_EException tExc)
		{
			tExc.printStackTrace ();
			String aDispatcherNotRunning = "CFS_EDispatcherNotRunning";
			if (tExc.GetSubClassName ().equals (aDispatcherNotRunning))
			{
				Hashtable aDataHash = (Hashtable)tExc.GetData ();
				String aRipNodeName = (String)aDataHash.get ("RipNodeName");
				String aInfoPortNo = (String)aDataHash.get ("InfoPortNumber");
				// Same mapping as in getConfigurations, so both config-server lookups report a
				// stopped dispatcher the same way.
				throw new TGC_EDispatcherNotRunning (aDeviceKey, aRipNodeName, aInfoPortNo);
			}
			throw new TGC_EFripInfoException (aDeviceKey, tExc.toString ());
		}
		catch (TGC_EFripInfoException tExc)
		{
			tExc.printStackTrace ();
			// Kept separate so that the missing-algorithm exception is not wrapped again by the
			// Exception handler below.
			throw tExc;
		}
		catch (Exception tExc)
		{
			tExc.printStackTrace ();
			throw new TGC_EFripInfoException (aDeviceKey, tExc.toString ());
		}
	}
}
