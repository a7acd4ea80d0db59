/*
 * Static helpers that classify strip names, map instrument names to numeric device codes and
 * per-device limits, read printer manufacturer and model from a status table, turn file name lists
 * into BG_TURL values and parse a scale value. Every method is static, and the String constants
 * are the shared vocabulary. The strip checks search for them inside a path or reference name,
 * while the device checks compare names with exact, case-sensitive equality. The class keeps no
 * state beyond these public static fields, so changing a constant changes every check that uses
 * it.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class ProofServerBase 
{
	// Stripe Options
	public static String sStripPatchesNumber = "NumberOfPatches";
	public static String sStripPatchesRows = "NumberOfRows";
	public static String sStripPatchesColumns = "NumberOfColumns";

	public static int sTotalPatchesReplacement = -1;
	public static int sRowsReplacement = -2;
	public static int sColumnsReplacement = -3;
	
	
	// Device Options
	public static String sHPZx100 = "hp zx100";
	public static String sHPZx100NonUV = "hp zx100_nonuv";
	public static String sI1Pro = "i1pro";
	public static String sI1Pro2 = "i1pro2";
	public static String sIO = "io";
	public static String sI1Pro3 = "i1pro3";
	public static String sIOPro3 = "i1io3";
	public static String sIsis = "isis";
	public static String sIsisUV = "isisuv";
	public static String sSpectroScan = "spectroscan";
	public static String sSpectroProofer_ILS20 = "spectroproofer";
	public static String sSpectroProofer_ILS30 = "ils30";
	public static String sSpectroProofer_ILS30_Px5x = "px5x";
	public static String sSpectroSwing = "spectroswing";
	public static String sSpectroLFPBasic = "spectrolfp basic";
	
	//FograOptions
	public static String sFograV22 = "2.2";
	public static String sFograV30 = "3.0";
	public static String sFograMC7 = "Multicolor 7C";

	//EskoOptions
	public static String sEskoStandard = "esko";
	public static String sEskoSolid = "eskoSolid";
	public static String sEskoEquinox = "eskoEquinox";
	public static String sEskoStandardGUI = "Esko Strip";
	public static String sEskoSolidsGUI = "Esko + Solid Colors Strip";
	public static String sEskoEquinoxGUI = "Esko Equinox Strip";
		
	public ProofServerBase() throws Exception
	{
		super();
	}

	/**
	 * Matches by substring, so any path containing "esko" counts, including the solid and equinox
	 * names, which also begin with it. The three checks below need an exact match instead. A null
	 * path throws NullPointerException.
	 */
	public static boolean isEskoStrip( String filePath )
	{
		boolean isEsko = false;
		if( filePath.contains( sEskoStandard ) )
			isEsko = true;
		return isEsko;		
	}

	public static boolean isEskoStandardStrip( String filePath )
	{
		boolean isEsko = false;
		if( sEskoStandard.equals( filePath ) )
			isEsko = true;
		return isEsko;		
	}

	public static boolean isEskoSolidStrip( String filePath )
	{
		boolean isEsko = false;
		if( sEskoSolid.equals( filePath ) )
			isEsko = true;
		return isEsko;		
	}

	public static boolean isEskoEquinoxStrip( String filePath )
	{
		boolean isEsko = false;
		if( sEskoEquinox.equals( filePath ) )
			isEsko = true;
		return isEsko;		
	}

	
	
	/**
	 * Esko paths are neither TIF nor Fogra. Every other path is exactly one of the two, split on a
	 * case-sensitive "fogra" substring, so "strips/Fogra.tif" counts as TIF.
	 */
	public static boolean isTifStrip( String filePath )
	{
		return !ProofServerBase.isEskoStrip( filePath ) && !filePath.contains( "fogra" );
	}
		
	public static boolean isFograStrip( String filePath )
	{
		return !ProofServerBase.isEskoStrip( filePath ) && filePath.contains( "fogra" );
	}

	/**
	 * These are plain case-sensitive substring checks on the reference name. Only the multicolor
	 * check below ignores case, so "multicolor 7c ref" still matches it.
	 */
	public static boolean isFograV2Strip(String refName)
	{
		return refName.contains(sFograV22);
	}
	
	public static boolean isFograV3Strip(String refName)
	{
		return refName.contains(sFograV30);
	}

	public static boolean isFograMCStrip(String refName)
	{
		return StringUtils.containsIgnoreCase(refName, sFograMC7);
	}
	
	/**
	 * Returns the code for an exact, case-sensitive name match and 0 for any name not listed. A
	 * null name throws NullPointerException. The ILS30 and px5x names share code 47, so callers
	 * cannot tell those two apart by the number.
	 */
	static public int getDeviceNumber( String iDeviceName )
	{
		int deviceNumber = 0;
		if( iDeviceName.equals( sIO ) )
		{
			deviceNumber = 25;
		}
		else if( iDeviceName.equals( sI1Pro ) )
		{
			deviceNumber = 11;
		}
		else if( iDeviceName.equals( sI1Pro2 ) )
		{
			deviceNumber = 22;
		}
		else if( iDeviceName.equals( sI1Pro3 ) )
		{
			deviceNumber = 49;
		}
		else if( iDeviceName.equals( sIOPro3 ) )
		{
			deviceNumber = 51;
		}
		else if( iDeviceName.equals( sIsisUV ) )
		{
			deviceNumber = 27;
		}
		else if( iDeviceName.equals( sIsis ) )
		{
			deviceNumber = 26;
		}
		else if( iDeviceName.equals( sSpectroScan ) )
		{
			deviceNumber = 5; // option: 6
		}
		else if( iDeviceName.equals( sSpectroSwing ) )
		{
			deviceNumber = 31; 
		}
		else if( iDeviceName.equals( sSpectroLFPBasic ) )
		{
			deviceNumber = 33;
		}
		else if( iDeviceName.equals( sHPZx100 ) )
		{
			deviceNumber = 40;
		}
		else if( iDeviceName.equals( sHPZx100NonUV ) )
		{
			deviceNumber = 41;
		}
		else if( iDeviceName.equals( sSpectroProofer_ILS20 ) ) // option: ParseMode
		{
			deviceNumber = 45;
		}
		else if( iDeviceName.equals( sSpectroProofer_ILS30 ) ) // option: ParseMode, AlignMode
		{
			deviceNumber = 47;
		}
		else if( iDeviceName.equals( sSpectroProofer_ILS30_Px5x ) ) // option: ParseMode, AlignMode
		{
			deviceNumber = 47;
		}
		return deviceNumber;
	}
	
	
	/**
	 * Calls equals on the constants, so a null argument gives false rather than throwing. Only
	 * these five names count; the other device names above return false.
	 */
	public static boolean isKnownInlineDevice( String inlineDevice )
	{
		return ( sSpectroProofer_ILS20.equals( inlineDevice ) || sSpectroProofer_ILS30.equals( inlineDevice ) ||
				sSpectroProofer_ILS30_Px5x.equals( inlineDevice ) || sHPZx100.equals( inlineDevice ) ||
				sHPZx100NonUV.equals( inlineDevice ) );
	}

	/**
	 * Every name but the ILS20 one gets -1, and the ILS20 gets 8. A null name throws
	 * NullPointerException.
	 */
	public static int getMinimalNumberOfPatches( String iDeviceName )
	{
		int minNumberOfPatches = -1;
		if( iDeviceName.equals( sSpectroProofer_ILS20 ) )
		{
			minNumberOfPatches = 8;
		}
		return minNumberOfPatches;
	}
	
	/**
	 * Covers only the three i1Pro names; the io and i1io3 names return false.
	 */
	public static boolean deviceNeedsBorders( String iInstrument )
	{
		// add to this list instruments that might require black/white borders around the measurement strips
		return ( iInstrument.equals( sI1Pro ) || iInstrument.equals( sI1Pro2 ) ||
				iInstrument.equals( sI1Pro3 ) );
	}
	
	
	/**
	 * Checks manufacturer and model in the status to find out whether the device supports old inline devices
	 * @param status, status Hashtable with all kind of parameters
	 * @return true when the device supports inline devices like ILS20, ILS30, ...
	 */
	@SuppressWarnings("unchecked")
	protected static boolean deviceSupportsOldInlineDevices( Hashtable<String, Object> status )
	{
		// Defaults to true, so a status without Manufacturer or Model keys counts as supporting
		// old inline devices. Only an "epson" manufacturer in any case, with a model starting
		// "epson sc-" in any case, turns it off. Both values are cast to String, so a non-String
		// value throws ClassCastException.
		boolean iSupportsOldInlineDevices = true;
		String manufacturer = (String) status.get( "Manufacturer" );
		String model = (String) status.get( "Model" );
		if ((manufacturer != null) && manufacturer.equalsIgnoreCase("epson")  && // case insensitive
			(model != null) && model.toLowerCase().startsWith( "epson sc-" ) )
		{
			iSupportsOldInlineDevices = false;
		}
		return iSupportsOldInlineDevices;
	}
	
	 
	/**
	 * Checks manufacturer and model in the status for epson sc-p printers that need special charts
	 * @param status, status Hashtable with all kind of parameters
	 * @return true for epson printers that require special number of charts
	 */
	@SuppressWarnings("unchecked")
	protected static boolean deviceNeedsSpecialCharts( Hashtable<String, Object> status )
	{
		boolean iNeedsSpecialCharts = false;
		String manufacturer = (String) status.get( "Manufacturer" );
		String model = (String) status.get( "Model" );
		if( manufacturer != null && manufacturer.equalsIgnoreCase("epson") && model != null && model.toLowerCase().startsWith( "epson sc-p" ) )
		{
			// "epson sc-p" is ten characters long, so this scans only what follows the prefix. For
			// "Epson SC-P5000" the tail "5000" holds a 5 and the result is true; for "Epson
			// SC-P900" it is false.
			if( model.substring( 10 ).contains( "5" ) )		// from index 10 on it should contain a '5'
				iNeedsSpecialCharts = true;
		}
		
		return iNeedsSpecialCharts;
	}
	

	/**
	 * Produces one BG_TURL per name and keeps input order. Names starting with two backslashes,
	 * the network share path form, go through LocalToBG_TURL and all others through FromString2.
	 * The first name that fails to convert ends the call with its exception.
	 */
	protected static Vector<BG_TURL> convertToFilePaths( Vector<String> iFileNames ) throws BG_EHRSyntaxError, Exception
	{
		Vector<BG_TURL> filePaths = new Vector<BG_TURL>();
		for( String fileName : iFileNames )
		{
			if( fileName.startsWith( "\\\\" ) )
				filePaths.add( BG_TURL.LocalToBG_TURL( fileName ) );
			else
				filePaths.add( BG_TURL.FromString2( fileName ) );
		}
		return filePaths;
	}
	
	protected static double getScale( Object scaleStr )
	{
		double scale = 100.0;
		if( (scaleStr instanceof String) )
		{
			// The text holds hundredths of a percent and the result is a percentage, so "15000"
			// gives 150.0. A non-String or unparsable value keeps the 100.0 default (unscaled).
			try{ scale = Double.valueOf( (String) scaleStr )/100.0; } catch(Exception e){}
		}
		return scale;
	}
	
}
