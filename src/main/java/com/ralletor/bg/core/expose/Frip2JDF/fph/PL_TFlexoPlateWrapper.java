/*
 * Holds the data of one plate, records which fields have changed, and moves that data through
 * packed streams, human-readable text and a cached table. The string setters first truncate to a
 * per-column maximum taken from sLengths, and the numeric setters compare with a tolerance. Only a
 * real change stores the value and sets a bit in one of two dirty-flag words. BG_Pack writes every
 * field and both flag words in one fixed order, and BG_UnPack reads that order back, skipping the
 * blocks newer than the stored version. The column indices of PL_IIF.sFlexoPlatesCols tie together
 * the length table, the grouping-key lookup by column name and GetDataInColumn, while the folder
 * helpers map the plate's folder URI onto a folder under a given output folder.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is the dataholding class
 * for info about a plate.
 * Setters only mark a field dirty when its value really changes.
 */
public final class PL_TFlexoPlateWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable,
			BG_ICacheData
{
	// Separates the QID from the host in a FlexoId (QID[@HOST])
	private static final String sQIDSeparator			= "@";	

	// Pack format versions; BG_UnPack reads the fields according to the stored version
	private static final Short sVersion1				= 1;
	private static final Short sVersion2				= 2;
	private static final Short sVersion3				= 3;
	private static final Short sVersion4				= 4;
	/**
	 * sVersion5 is the version BG_Pack writes, so a new pack version needs a new constant here,
	 * checked by the last block of BG_UnPack.
	 */
	private static final Short sVersion5				= 5;

	/**
	 * Maximum lengths of the string columns, indexed like PL_IIF.sFlexoPlatesCols.
	 * A negative length means no limit.
	 */
	private static int[] sLengths			= new int[PL_IIF.sFlexoPlatesCols.length];

	// Maps a cache column to the field index used in GetDataInColumn
	private static short[] sCacheIdxs;

	// Dirty flags stored in iDirtyFlags
	public static final int sFFlexoId					= 1;
	/**
	 * Each flag is a distinct power of two, so several can be ORed into iDirtyFlags; this first
	 * set runs from 1 up to 536870912 (2^29), inside the positive range of an int.
	 */
	public static final int sFCreated					= 2;
	public static final int sFManufacturer				= 4;
	public static final int sFMediaType					= 8;
	public static final int sFBrand						= 16;
	public static final int sFThickness					= 32;
	public static final int sFTotalUsedArea				= 64;
	public static final int sFTotalArea					= 128;
	public static final int sFWaste						= 256;
	public static final int sFDevice					= 512;
	public static final int sFDrum						= 1024;
	public static final int sFCreator					= 2048;
	public static final int sFFolder					= 4096;
	public static final int sFExpState					= 8192;
	public static final int sFExpFinished				= 16384;
	public static final int sFResolution				= 32768;
	public static final int sFGroupingKey1				= 65536;
	public static final int sFGroupingKey2				= 131072;
	public static final int sFGroupingKey3				= 262144;
	public static final int sFGroupingKey4				= 524288;
	public static final int sFGroupingKey5				= 1048576;
	public static final int sFStarted					= 2097152;
	public static final int sFEstimated					= 4194304;
	public static final int sFDeviceIp					= 8388608;
	public static final int sFModF						= 16777216;
	public static final int sFExposingTime				= 33554432;
	public static final int sFWidth						= 67108864;
	public static final int sFHeight					= 134217728;
	public static final int sFFileName					= 268435456;
	public static final int sFMQName					= 536870912;

	// Dirty flags stored in iDirtyFlags2
	public static final int sFImgTechn					= 1;
	/**
	 * The second set restarts at 1 because it lives in iDirtyFlags2. sFDue (16) here names a
	 * different field than sFBrand (16) in the first word, so each flag must be tested against its
	 * own word.
	 */
	public static final int sFCutWF						= 2;
	public static final int sFTotalUsedAreaPct			= 4;
	public static final int sFWastePct					= 8;
	public static final int sFDue						= 16;
	public static final int sFCutF						= 32;
	public static final int sFEnergy					= 64;
	public static final int sFCutState					= 128;
	public static final int sFCutFinished				= 256;
	public static final int sFFlexoName					= 512;
	public static final int sFMergerPreviewF			= 1024;
	public static final int sFLayout					= 2048;
	public static final int sFDrumCircumference			= 4096;
	public static final int sFMergedBy					= 8192;
	public static final int sFSolventSaver				= 16384;
	public static final int sFSolventSaverPct			= 32768;

	/**
	 * Until SetLengths replaces the table, every entry is -1, which Truncate treats as no limit.
	 * sCacheIdxs maps each column to itself, so GetDataInColumn(i) reads field i directly.
	 */
	static
	{
		// Init
		for(int i=0; i<sLengths.length;i++)
			sLengths[i]							= -1;
		sCacheIdxs = new short[PL_IIF.sFlexoPlatesCols.length];
		for(short i=0; i<sCacheIdxs.length;i++)
			sCacheIdxs[i]						= i;
	}
	

	/**
	 * Overrides the maximum lengths of the string columns.
	 */
	static void SetLengths(int[] inFlexoPlatesLengths)
	{
		// Setters read fixed indices up to 44, so the replacement array must have at least 45
		// entries; a -1 entry still means unlimited.
		sLengths = inFlexoPlatesLengths;
	}


	// Flags of the changed fields
	private int iDirtyFlags						= 0;
	/**
	 * Holds the bits of the second flag set. BG_Pack writes this word inside the version 2 block,
	 * right after iMQName.
	 */
	private int iDirtyFlags2					= 0;

	// Fields
	private String						iFlexoId;
	private String						iFlexoName;
	/**
	 * Stamped with the current time by the table constructor; the no-argument constructor leaves
	 * it null.
	 */
	private Date						iCreated;
	private Date						iStarted;
	private Date						iDue;
	private String						iManufacturer;
	private String						iMediaType;
	private String						iBrand;
	private String						iMQName;
	private String						iDevice;
	private String						iDeviceIp;
	private String						iDrum;
	private String						iCreator;
	private String						iFolder;
	private String						iFileName;
	private String						iExpState;
	private Date						iExpFinished;
	/**
	 * Numeric fields are boxed so that null can mean unset. The getters report null as 0.0 for
	 * doubles and -1 for integers.
	 */
	private Double						iThickness;
	private Double						iTotalArea;
	private Double						iTotalUsedArea;
	private Double						iWaste;
	private Double						iSolventSaver;
	private Double						iTotalUsedAreaPct;
	private Double						iWastePct;
	private Double						iSolventSaverPct;
	private Integer						iEstimated;
	private Integer						iExposingTime;
	private Integer						iResolution;
	private String						iGroupingKey1;
	private String						iGroupingKey2;
	private String						iGroupingKey3;
	private String						iGroupingKey4;
	private String						iGroupingKey5;
	private String						iModF;
	private Double						iWidth;
	private Double						iHeight;
	private String						iImgTechn;
	private String						iCutWF;
	private String						iCutF;
	private String						iMergerPreviewF;
	/**
	 * Text in the human-readable stream format; setLayout(Vector) produces it and getLayoutDesc
	 * parses it back into a vector of tables.
	 */
	private String						iLayout;
	private Double						iEnergy;
	private String						iCutState;
	private Date						iCutFinished;
	private Double						iDrumCircumference;
	private String						iMergedBy;  			// User that merged the plate.
	

//--- End of stored fields
	
	
	
	
	/**
	 *
	 */
	public PL_TFlexoPlateWrapper()
	{
	}

	
	/**
	* Builds the plate from the "Plate.*" entries of the given table.
	*/
	PL_TFlexoPlateWrapper(Hashtable linkinsData)
	{
		// iCreated is assigned directly, so sFCreated stays clear even though the plate now has a
		// creation time.
		iCreated				= new Date();

		// These go through their setters, so they are truncated and flagged dirty; a missing key
		// gives null, which leaves a still-null field untouched and unflagged.
		setFlexoId((String)linkinsData.get("Plate.PlateJobId"));
		setManufacturer((String)linkinsData.get("Plate.Manufacturer"));
		setMediaType((String)linkinsData.get("Plate.MediaType"));
		setBrand((String)linkinsData.get("Plate.Brand"));
		setDevice((String)linkinsData.get("Plate.Device"));

		// The three numbers are stored without their setters, so no dirty flag is set for them,
		// and an absent entry becomes 0.0.
		try
		{
			String thickness = (String)linkinsData.get("Plate.Thickness");
			String totalArea = (String)linkinsData.get("Plate.TotalArea");
			String totalUsedArea = (String)linkinsData.get("Plate.TotalUsedArea");
			// Set the data.
			iTotalArea = totalArea != null ? Double.parseDouble( totalArea ) : 0.0;
			iTotalUsedArea = totalUsedArea != null ? Double.parseDouble( totalUsedArea ) : 0.0;
			iThickness = thickness != null ? Double.parseDouble( thickness ) : 0.0;
			
			// Waste is the unused part, e.g. a total of 100.0 and a used area of 80.0 give 20.0.
			// If a parse throws, the catch ends the block: fields assigned before the failing one
			// keep their new values and iWaste stays null.
			iWaste =  iTotalArea-iTotalUsedArea;
		}
		catch(Throwable loExcp)
		{
			// Ignore unparsable values
		}
	}

	
	/**
	* Plates are equal when their FlexoId matches
	*/
	public boolean equals(Object inComparedTo)
	{
		// Equality depends only on iFlexoId, the same value GetUniqueID returns; a plate whose id
		// is null equals nothing, not even itself.
		boolean result = false;
		if(iFlexoId != null && inComparedTo != null && inComparedTo instanceof PL_TFlexoPlateWrapper)
		{
			result = iFlexoId.equals(((PL_TFlexoPlateWrapper)inComparedTo).getFlexoId());
		}
		return result;
	}

	// Returns QID[@HOST]
	// If inHostname parameter is null than inFlexoId is returned
	public static String constrFlexoId(String inFlexoId, String inHostname)
	{
		// e.g. ("Q1", "hostA") gives "Q1@hostA", and a null host gives "Q1" back unchanged.
		return (inHostname == null)? inFlexoId : inFlexoId + sQIDSeparator + inHostname;
	}

	// inFlexoId may have QID[@HOST] syntax
	// Returned value is QID portion
	public static String extrQID(String inFlexoId)
	{
		String result = inFlexoId;

		// indexOf finds the first separator, so "a@b@c" yields "a". A separator at position 0, as
		// in "@h", is not a split point, so the whole string comes back, just as for null or for
		// text with no separator.
		int loc = (result != null)? result.indexOf(sQIDSeparator) : -1;
		if (loc > 0)
		{
			result = result.substring(0, loc);
		}
		return result;
	}

	// inFlexoId should have QID[@HOST] syntax
	// Returned value is HOST extracted from @HOST portion
	// If no @HOST portion is found inFlexoId is returned
	public static String extrHOST(String inFlexoId)
	{
		String result = inFlexoId;

		// Splits at the first separator, so "a@b@c" yields "b@c". With no separator, or one at
		// position 0, the input comes back unchanged, so the result alone does not show whether a
		// host was present.
		int loc = (result != null)? result.indexOf(sQIDSeparator) : -1;
		if (loc > 0)
		{
			result = result.substring(loc + 1);
		}
		return result;
	}



	/**
	 *
	 */
	public Object clone()throws CloneNotSupportedException
	{
		// Object.clone copies field references, so the clone shares the Date objects and starts
		// with the same dirty flags as this plate.
		return super.clone();
	}


	/**
	 *
	 */
	public String getFlexoId(){return iFlexoId;}
	public String getFlexoName(){return iFlexoName;}
	public Date getCreated(){return iCreated;}
	public String getCreator(){return iCreator;}
	public Date getStarted(){return iStarted;}
	public Date getCutFinished(){return iCutFinished;}
	public Date getDue(){return iDue;}
	public String getExpState(){return iExpState;}
	public Date getExpFinished(){return iExpFinished;}
	public String getCutState(){return iCutState;}
	public String getManufacturer(){return iManufacturer;}
	public String getBrand(){return iBrand;}
	public String getMQName(){return iMQName;}
	public String getDevice(){return iDevice;}
	public String getDeviceIp(){return iDeviceIp;}
	public String getDrum(){return iDrum;}
	public String getMediaType(){return iMediaType;}
	public String getGroupingKey1(){return iGroupingKey1;}
	public String getGroupingKey2(){return iGroupingKey2;}
	public String getGroupingKey3(){return iGroupingKey3;}
	public String getGroupingKey4(){return iGroupingKey4;}
	public String getGroupingKey5(){return iGroupingKey5;}
	/**
	 * Numeric getters hide null: doubles read as 0.0 and integers as -1. The setters below compare
	 * against these values when deciding whether a change happened.
	 */
	public double getThickness()
	{return (iThickness != null)?iThickness.doubleValue():0.000;}
	public double getTotalArea()
	{return (iTotalArea != null)?iTotalArea.doubleValue():0.000;}
	public double getTotalUsedArea()
	{return ((iTotalUsedArea != null)?iTotalUsedArea.doubleValue(): 0.000) ;}
	public double getWaste()
	{return ((iWaste != null)?iWaste.doubleValue():0.000);}
	public double getSolventSaver()
	{return ((iSolventSaver != null)?iSolventSaver.doubleValue():0.000);}
	public double getTotalUsedAreaPct()
	{return ((iTotalUsedAreaPct != null)?iTotalUsedAreaPct.doubleValue():0.000);}
	public double getWastePct()
	{return ((iWastePct != null)?iWastePct.doubleValue():0.000);}
	public double getSolventSaverPct()
	{return ((iSolventSaverPct != null)?iSolventSaverPct.doubleValue():0.000);}
	public double getEnergy()
	{return ((iEnergy != null)?iEnergy.doubleValue():0.000);}
	public double getDrumCircumference()
	{return ((iDrumCircumference != null)?iDrumCircumference.doubleValue():0.000);}
	public int getResolution()
	{return (iResolution != null)?iResolution.intValue():-1;}
	public int getEstimated()
	{return (iEstimated != null)?iEstimated.intValue():-1;}
	public int getExposingTime()
	{return (iExposingTime != null)?iExposingTime.intValue():-1;}
	/**
	 * Used for the resolution grouping key, so an unset resolution groups under the text "-1".
	 */
	private String getResolutionS()
	{return (iResolution != null)?iResolution.toString():"-1";}
	public double getWidth()
	{return ((iWidth != null)?iWidth.doubleValue():0.000);}
	public double getHeight()
	{return ((iHeight != null)?iHeight.doubleValue():0.000);}
	public String getModF(){return iModF;}
	public String getFolder(){return iFolder;}
	public String getFileName(){return iFileName;}
	public String getImgTechn(){return iImgTechn;}
	public String getCutWF(){return iCutWF;}
	public String getCutF(){return iCutF;}
	public String getMergerPreviewF(){return iMergerPreviewF;}
	public String getLayout(){return iLayout;}
	public String getMergedBy(){return iMergedBy;}

	
	/**
	* Returns grouping key 1..5, or null for any other index
	*/
	public String getGroupingKey(int inIndex)
	{
		// Each index is checked in turn without else, so only 1 to 5 match, and 0, 6 or a negative
		// index give null.
		String result = null;
		if(inIndex == 1)
		result = iGroupingKey1;
		if(inIndex == 2)
		result = iGroupingKey2;
		if(inIndex == 3)
		result = iGroupingKey3;
		if(inIndex == 4)
		result = iGroupingKey4;
		if(inIndex == 5)
		result = iGroupingKey5;
		return result;
	}

	/**
	 * Matches the name against PL_IIF.sFlexoPlatesCols at the indices GetDataInColumn uses for the
	 * same fields: 15 for resolution, 30 for ImgTechn, 31 for CutWF and 16 to 20 for the grouping
	 * keys. An unknown or null name gives null.
	 */
	String getGroupingKey(String dbName)
	{
		String result = null;
		if( PL_IIF.sFlexoPlatesCols[15].equals(dbName) )
		result = getResolutionS();
		else if( PL_IIF.sFlexoPlatesCols[30].equals(dbName) )
		result = getImgTechn();
		else if( PL_IIF.sFlexoPlatesCols[31].equals(dbName) )
		result = getCutWF();
		else if( PL_IIF.sFlexoPlatesCols[16].equals(dbName) )
		result = getGroupingKey1();
		else if( PL_IIF.sFlexoPlatesCols[17].equals(dbName) )
		result = getGroupingKey2();
		else if( PL_IIF.sFlexoPlatesCols[18].equals(dbName) )
		result = getGroupingKey3();
		else if( PL_IIF.sFlexoPlatesCols[19].equals(dbName) )
		result = getGroupingKey4();
		else if( PL_IIF.sFlexoPlatesCols[20].equals(dbName) )
		result = getGroupingKey5();
		return result;
	}

	/**
	 * Mirror of getGroupingKey(String): the same column names route to the same fields. Resolution
	 * is parsed from text by setResolutionS, and an unmatched name changes nothing.
	 */
	public void setGroupingKey(String dbName,String inGroupingKey)
	{
		if( PL_IIF.sFlexoPlatesCols[15].equals(dbName) )
		setResolutionS(inGroupingKey);
		else if( PL_IIF.sFlexoPlatesCols[30].equals(dbName) )
		setImgTechn(inGroupingKey);
		else if( PL_IIF.sFlexoPlatesCols[31].equals(dbName) )
		setCutWF(inGroupingKey);
		else if( PL_IIF.sFlexoPlatesCols[16].equals(dbName) )
		setGroupingKey1(inGroupingKey);
		else if( PL_IIF.sFlexoPlatesCols[17].equals(dbName) )
		setGroupingKey2(inGroupingKey);
		else if( PL_IIF.sFlexoPlatesCols[18].equals(dbName) )
		setGroupingKey3(inGroupingKey);
		else if( PL_IIF.sFlexoPlatesCols[19].equals(dbName) )
		setGroupingKey4(inGroupingKey);
		else if( PL_IIF.sFlexoPlatesCols[20].equals(dbName) )
		setGroupingKey5(inGroupingKey);
	}

	/**
	 * Example: a used area of 80.0, waste of 20.0 and a relevant area of 40.0 give (40/80)*20 =
	 * 10.0. With no used area recorded the share is 0.0. The computation expects iWaste to be set
	 * whenever iTotalUsedArea is, and inRelevantArea to be non-null.
	 */
	Double SharedWaste(Double inRelevantArea)
	{
		Double sharedWaste = new Double(0);

		if (iTotalUsedArea != null)
		{
			// Waste share proportional to the relevant area
			sharedWaste = new Double(( inRelevantArea.doubleValue() / iTotalUsedArea.doubleValue()) * iWaste.doubleValue());
		}
		return sharedWaste;
	}


	/**
	 * Parses iLayout with the human-readable reader. The unchecked cast relies on the text having
	 * been written from a vector of tables, as setLayout(Vector) does, and any read error
	 * propagates to the caller.
	 */
	public Vector<Hashtable<String, Object>> getLayoutDesc() throws Exception
	{
		// In case of no created plate-layout
		// null should be returned
		Vector<Hashtable<String, Object>> result =  null;

		if(iLayout != null)
		{
			result = (Vector<Hashtable<String, Object>>)
				new BG_THumanReadableInputStream( new StringReader(iLayout) ).ReadObject();
		}
		return result;
	}

	
	/**
	 * Assigns directly, with no length limit and no dirty flag, so a change made here does not
	 * show in the flag words.
	 */
	void setModF(String inModF)
	{
		iModF							= inModF;
	}

	/**
	 *
	 */
	public void setCreated(Date inNewCreated)
	{
		// The setters share one pattern: a non-null value differs unless equals matches, and a
		// null value differs only when the field is set. Only a difference stores the value and
		// ORs in the flag, so setting the same date twice or clearing an already null field marks
		// nothing new.
		boolean different;
		if(inNewCreated != null)
		{
			different 					= !inNewCreated.equals(iCreated);
		}
		else
		{
			if(iCreated != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iCreated					= inNewCreated;
			iDirtyFlags |= sFCreated;

		}
	}

	/**
	 * Same comparison as setCreated, with the change recorded under sFStarted in iDirtyFlags.
	 */
	public void setStarted(Date inNewStarted)
	{
		boolean different;
		if(inNewStarted != null)
		  {
			different = !inNewStarted.equals(iStarted);
			}
		else
		{
			if(iStarted != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iStarted					= inNewStarted;
			iDirtyFlags |= sFStarted;

		}
	}

	
	/**
	 * Package-private, like setDue and setCutFinished, so only code in this package can record
	 * these timestamps; the flag goes to iDirtyFlags.
	 */
	void setExpFinished(Date inExpFinished)
	{
		boolean different;
		if(inExpFinished != null)
		  {
			different = !inExpFinished.equals(iExpFinished);
			}
		else
		{
			if(iExpFinished != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}
		if(different)
		{
			iExpFinished				= inExpFinished;
			iDirtyFlags |= sFExpFinished;
		}
	}

	
	/**
	 * The due flag lives in iDirtyFlags2, unlike the earlier dates, so it is tested with IsDirty2.
	 */
	void setDue(Date inDue)
	{
		boolean different;
		if(inDue != null)
		{
			different = !inDue.equals(iDue);
			}
		else
		{
			if(iDue != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}
		if(different)
		{
			iDue						= inDue;
			iDirtyFlags2 |= sFDue;
		}
	}
	/**
	 * The value is truncated before the comparison, so a value that differs only past the limit
	 * counts as unchanged: with a limit of 4, setting "ABCDEF" while "ABCD" is stored marks
	 * nothing. The limit here is sLengths[11].
	 */
	public void setCreator(String inNewCreator)
	{
		inNewCreator	= Truncate(inNewCreator,sLengths[11]);

		boolean different;
		if(inNewCreator != null)
		{
			different = !inNewCreator.equals(iCreator);
			}
		else
		{
			if(iCreator != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iCreator					= inNewCreator;
			iDirtyFlags |= sFCreator;

		}
	}

	/**
	 * Limit from sLengths[13], the column GetDataInColumn uses for iExpState.
	 */
	public void setExpState(String inNewExpState)
	{
		inNewExpState	= Truncate(inNewExpState,sLengths[13]);

		boolean different;
		if(inNewExpState != null)
		{
			different = !inNewExpState.equals(iExpState);
			}
		else
		{
			if(iExpState != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iExpState					= inNewExpState;
			iDirtyFlags|= sFExpState;

		}
	}

	/**
	 * Limit from sLengths[12]. calcDiskFolder and getFolderScheme later parse this value as a URI,
	 * so a truncation that cuts the URI changes the folder they compute.
	 */
	public void setFolder(String inNewFolder)
	{
		inNewFolder	= Truncate(inNewFolder,sLengths[12]);

		boolean different;
		if(inNewFolder != null)
		{
			different = !inNewFolder.equals(iFolder);
			}
		else
		{
			if(iFolder != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iFolder						= inNewFolder;
			iDirtyFlags|= sFFolder;

		}
	}
		
	/**
	 * Limit from sLengths[28]; the flag goes to iDirtyFlags.
	 */
	public void setFileName(String inNewFileName)
	{
		inNewFileName	= Truncate(inNewFileName,sLengths[28]);

		boolean different;
		if(inNewFileName != null)
		{
			different = !inNewFileName.equals(iFileName);
			}
		else
		{
			if(iFileName != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iFileName					= inNewFileName;
			iDirtyFlags|= sFFileName;

		}
	}

	/**
	 * Limit from sLengths[2]; the table constructor also calls this with the Plate.Manufacturer
	 * entry.
	 */
	public void setManufacturer(String inNewManufacturer)
	{
		inNewManufacturer	= Truncate(inNewManufacturer,sLengths[2]);
	

		boolean different;
		if(inNewManufacturer != null)
		{
			different	= !inNewManufacturer.equals(iManufacturer);
			}
		else
		{
			if(iManufacturer != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iManufacturer				= inNewManufacturer;
			iDirtyFlags|= sFManufacturer;

		}
	}

	/**
	 * Limit from sLengths[3]. iMediaType is the last field BG_Pack writes, so unpacking a stream
	 * below version 5 leaves it untouched.
	 */
	public void setMediaType(String inNewMediaType)
	{
		inNewMediaType	= Truncate(inNewMediaType,sLengths[3]);

		boolean different;
		if(inNewMediaType != null)
		{
			different	= !inNewMediaType.equals(iMediaType);
			}
		else
		{
			if(iMediaType != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iMediaType					= inNewMediaType;
			iDirtyFlags|= sFMediaType;

		}
	}

	/**
	 * Limit from sLengths[4]; fromReadyEvent feeds it from the PLATE entry.
	 */
	public void setBrand(String inNewBrand)
	{
		inNewBrand	= Truncate(inNewBrand,sLengths[4]);

		boolean different;
		if(inNewBrand != null)
		{
			different	= !inNewBrand.equals(iBrand);
			}
		else
		{
			if(iBrand != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iBrand						= inNewBrand;
			iDirtyFlags|= sFBrand;

		}
	}

	/**
	 * Limit from sLengths[29], with the flag at the top of iDirtyFlags.
	 */
	public void setMQName(String inNewMQName)
	{
		inNewMQName	= Truncate(inNewMQName,sLengths[29]);

		boolean different;
		if(inNewMQName != null)
		{
			different	= !inNewMQName.equals(iMQName);
		}
		else
		{
			if(iMQName != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iMQName						= inNewMQName;
			iDirtyFlags |= sFMQName;
		}
	}

	/**
	 * Limit from sLengths[9]; fromReadyEvent fills it from the IP entry, the same value it passes
	 * to setDeviceIp.
	 */
	public void setDevice(String inNewDevice)
	{
		inNewDevice	= Truncate(inNewDevice,sLengths[9]);

		boolean different;
		if(inNewDevice != null)
		{
			different	= !inNewDevice.equals(iDevice);
			}
		else
		{
			if(iDevice != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iDevice						= inNewDevice;
			iDirtyFlags |= sFDevice;

		}
	}

	/**
	 * Limit from sLengths[23].
	 */
	public void setDeviceIp(String inNewDeviceIp)
	{
		inNewDeviceIp	= Truncate(inNewDeviceIp,sLengths[23]);

		boolean different;
		if(inNewDeviceIp != null)
		{
			different	= !inNewDeviceIp.equals(iDeviceIp);
			}
		else
		{
			if(iDeviceIp != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iDeviceIp					= inNewDeviceIp;
			iDirtyFlags |= sFDeviceIp;

		}
	}

	/**
	 * Limit from sLengths[10].
	 */
	public void setDrum(String inNewDrum)
	{
		inNewDrum	= Truncate(inNewDrum,sLengths[10]);

		boolean different;
		if(inNewDrum != null)
		{
			different	= !inNewDrum.equals(iDrum);
			}
		else
		{
			if(iDrum != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iDrum						= inNewDrum;
			iDirtyFlags |= sFDrum;

		}
	}

	/**
	 * Doubles are compared with a 1e-06 tolerance against the getter, which reads null as 0.0.
	 * Setting 0.0 on an unset thickness therefore neither stores a value nor marks it dirty, and
	 * 2.0000005 against a stored 2.0 counts as no change.
	 */
	public void setThickness(double inNewThickness)
	{
		boolean different;
			different	= !(Math.abs(getThickness()-inNewThickness)<=1e-06);

		if(different)
		{
			iThickness					= new Double(inNewThickness);
			iDirtyFlags |= sFThickness;
		}
	}

	/**
	 * getEstimated reads null as -1, so passing -1 for an unset field leaves it null and clean;
	 * any other new value is boxed and flagged.
	 */
	public void setEstimated(int inNewEstimated)
	{
		boolean different;
		different						= !(inNewEstimated == getEstimated());

		if(different)
		{
			iEstimated					= new Integer(inNewEstimated);
			iDirtyFlags |= sFEstimated;
		}
	}

	/**
	 * Same -1 baseline as setEstimated.
	 */
	public void setExposingTime(int inNewExposingTime)
	{
		boolean different;
		different						= !(inNewExposingTime == getExposingTime());

		if(different)
		{
			iExposingTime				= new Integer(inNewExposingTime);
			iDirtyFlags |= sFExposingTime;
		}
	}

	/**
	 * Same -1 baseline; fromReadyEvent and setResolutionS both route through here, so their
	 * changes are flagged.
	 */
	public void setResolution(int inNewResolution)
	{
		boolean different;
		different						= !(inNewResolution == getResolution());

		if(different)
		{
			iResolution					= new Integer(inNewResolution);
			iDirtyFlags |= sFResolution;
		}
	}
	/**
	 * Parses the text as a double and keeps the integer part, e.g. "600.7" gives 600. Null or
	 * unparsable text throws inside Double.valueOf, and the catch then clears iResolution
	 * directly, which sets no dirty flag.
	 */
	private void setResolutionS(String inNewResolution)
	{
		try
		{
			setResolution((Double.valueOf(inNewResolution)).intValue());
		}
		catch (Throwable inThrowable)
		{
			iResolution = null;
		}
	}
	/**
	* Create key
	*/
	public void setFlexoId(String inFlexoId)
	{
		// Limit from sLengths[0]. The id is what equals and GetUniqueID compare, so truncation can
		// make two longer ids equal.
		inFlexoId	= Truncate(inFlexoId,sLengths[0]);

		boolean different;
		if(inFlexoId != null)
		{
			different	= !inFlexoId.equals(iFlexoId);
			}
		else
		{
			if(iFlexoId != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iFlexoId					= inFlexoId;
			iDirtyFlags|= sFFlexoId;

		}
	}

	/**
	 * Limit from sLengths[39]; the flag goes to iDirtyFlags2.
	 */
	public void setFlexoName(String inFlexoName)
	{
		inFlexoName	= Truncate(inFlexoName,sLengths[39]);

		boolean different;
		if(inFlexoName != null)
		{
			different	= !inFlexoName.equals(iFlexoName);
			}
		else
		{
			if(iFlexoName != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iFlexoName					= inFlexoName;
			iDirtyFlags2|= sFFlexoName;
		}
	}

	/**
	 * Tolerance comparison as in setThickness, so 0.0 on an unset area stays null.
	 */
	public void setTotalArea(double inTotalArea)
	{
		boolean different;
		different	= !(Math.abs(getTotalArea()-inTotalArea)<=1e-06);

		if(different)
		{
			iTotalArea					= new Double(inTotalArea);
			iDirtyFlags|= sFTotalArea;
		}
	}

	/**
	 * iWaste is not recomputed here; only the table constructor derives waste from the areas.
	 */
	public void setTotalUsedArea(double inTotalUsedArea)
	{
		boolean different;
		different	= !(Math.abs(getTotalUsedArea()-inTotalUsedArea)<=1e-06);

		if(different)
		{
			iTotalUsedArea				= new Double(inTotalUsedArea);
			iDirtyFlags|= sFTotalUsedArea;
		}
	}

	/**
	 * The flag goes to iDirtyFlags2, while the absolute used area flags iDirtyFlags.
	 */
	public void setTotalUsedAreaPct(double inTotalUsedAreaPct)
	{
		boolean different;
		different	= !(Math.abs(getTotalUsedAreaPct()-inTotalUsedAreaPct)<=1e-06);

		if(different)
		{
			iTotalUsedAreaPct			= new Double(inTotalUsedAreaPct);
			iDirtyFlags2|= sFTotalUsedAreaPct;
		}
	}

	/**
	 * Stored as given; SharedWaste later splits this value across areas.
	 */
	public void setWaste(double inWaste)
	{
		boolean different;
		different	= !(Math.abs(getWaste()-inWaste)<=1e-06);

		if(different)
		{
			iWaste						= new Double(inWaste);
			iDirtyFlags|= sFWaste;
		}
	}

	/**
	 * Field of the version 4 block; the flag goes to iDirtyFlags2.
	 */
	public void setSolventSaver(double inSolventSaver)
	{
		boolean different;
		different	= !(Math.abs(getSolventSaver()-inSolventSaver)<=1e-06);

		if(different)
		{
			iSolventSaver				= new Double(inSolventSaver);
			iDirtyFlags2|= sFSolventSaver;
		}
	}

	public void setWastePct(double inWastePct)
	{
		boolean different;
		different	= !(Math.abs(getWastePct()-inWastePct)<=1e-06);

		if(different)
		{
			iWastePct					= new Double(inWastePct);
			iDirtyFlags2|= sFWastePct;
		}
	}

	
	/**
	 * Packed together with iSolventSaver in the version 4 block.
	 */
	public void setSolventSaverPct(double inSolventSaverPct)
	{
		boolean different;
		different	= !(Math.abs(getSolventSaverPct()-inSolventSaverPct)<=1e-06);

		if( different )
		{
			iSolventSaverPct			= new Double( inSolventSaverPct );
			iDirtyFlags2|= sFSolventSaverPct;
		}
	}

	public void setEnergy(double inEnergy)
	{
		boolean different;
		different	= !(Math.abs(getEnergy()-inEnergy)<=1e-06);

		if(different)
		{
			iEnergy						= new Double(inEnergy);
			iDirtyFlags2|= sFEnergy;
		}
	}

	/**
	 * This is the last field of the version 2 block in BG_Pack.
	 */
	public void setDrumCircumference(double inDrumCircumference)
	{
		boolean different;
		different	= !(Math.abs(getDrumCircumference()-inDrumCircumference)<=1e-06);

		if( different )
		{
			iDrumCircumference			= new Double( inDrumCircumference );
			iDirtyFlags2|= sFDrumCircumference;
		}
	}

	/**
	 * The width and height flags sit in iDirtyFlags.
	 */
	public void setWidth(double inWidth)
	{
		boolean different;
		different	= !(Math.abs(getWidth()-inWidth)<=1e-06);

		if( different )
		{
			iWidth						= new Double(inWidth);
			iDirtyFlags |= sFWidth;
		}
	}

	public void setHeight(double inHeight)
	{
		boolean different;
		different	= !(Math.abs(getHeight()-inHeight)<=1e-06);

		if( different )
		{
			iHeight						= new Double(inHeight);
			iDirtyFlags |= sFHeight;
		}
	}

	/**
	 * Limit from sLengths[30]; this field also serves as a grouping key through column 30.
	 */
	public void setImgTechn(String inImgTechn)
	{
		inImgTechn	= Truncate(inImgTechn,sLengths[30]);

		boolean different;
		if( inImgTechn != null )
		{
			different	= !inImgTechn.equals(iImgTechn);
			}
		else
		{
			if( iImgTechn != null )
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if( different )
		{
			iImgTechn					= inImgTechn;
			iDirtyFlags2|= sFImgTechn;
		}
	}

	/**
	 * Limit from sLengths[31]; this field also serves as a grouping key through column 31.
	 */
	public void setCutWF(String inCutWF)
	{
		inCutWF	= Truncate(inCutWF,sLengths[31]);

		boolean different;
		if( inCutWF != null )
		{
			different	= !inCutWF.equals(iCutWF);
			}
		else
		{
			if( iCutWF != null )
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if( different )
		{
			iCutWF						= inCutWF;
			iDirtyFlags2|= sFCutWF;
		}
	}

	/**
	 * Limit from sLengths[35].
	 */
	public void setCutF(String inCutF)
	{
		inCutF	= Truncate(inCutF,sLengths[35]);

		boolean different;
		if( inCutF != null)
		{
			different	= !inCutF.equals(iCutF);
		}
		else
		{
			if( iCutF != null )
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if( different)
		{
			iCutF						= inCutF;
			iDirtyFlags2|= sFCutF;
		}
	}

	/**
	 * Limit from sLengths[37].
	 */
	public void setCutState(String inCutState)
	{
		inCutState	= Truncate(inCutState,sLengths[37]);

		boolean different;
		if( inCutState != null)
		{
			different	= !inCutState.equals(iCutState);
			}
		else
		{
			if( iCutState != null )
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if( different)
		{
			iCutState					= inCutState;
			iDirtyFlags2|= sFCutState;
		}
	}

	/**
	 * Package-private like setDue; the flag goes to iDirtyFlags2.
	 */
	void setCutFinished(Date inCutFinished)
	{
		boolean different;
		if(inCutFinished != null)
		{
			different = !inCutFinished.equals(iCutFinished);
			}
		else
		{
			if(iCutFinished != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}
		if(different)
		{
			iCutFinished				= inCutFinished;
			iDirtyFlags2|= sFCutFinished;
		}
	}
	
	/**
	 * Limit from sLengths[40].
	 */
	public void setMergerPreviewF(String inMergerPreviewF)
	{
		inMergerPreviewF	= Truncate(inMergerPreviewF,sLengths[40]);

		boolean different;
		if(inMergerPreviewF != null)
		{
			different	= !inMergerPreviewF.equals(iMergerPreviewF);
			}
		else
		{
			if(iMergerPreviewF != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iMergerPreviewF				= inMergerPreviewF;
			iDirtyFlags2|= sFMergerPreviewF;

		}
	}
	/**
	 * 
	 * @param inLayout the layout in human readable format; not truncated
	 */
	public void setLayout(String inLayout)
	{
		String layout = inLayout;

		boolean different;
		if(layout != null)
		{
			different	= !layout.equals(iLayout);
			}
		else
		{
			if(iLayout != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iLayout						= layout;
			iDirtyFlags2|= sFLayout;

		}
	}

	void setLayout(Vector<Hashtable<String, Object>> inLayoutDesc)
	{
		// A null vector returns early, so this overload never clears the layout; setLayout(String)
		// with null does.
		if(inLayoutDesc == null)
		{
			return;
		}
		// Turns the vector into the human-readable text that getLayoutDesc reads back.
		setLayout(BG_THumanReadableOutputStream.AsString(inLayoutDesc));
	}


	public void setGroupingKey1(String inNewGroupingKey)
	{
		// Limit from sLengths[16]. The five grouping-key setters differ only in their column, 16
		// to 20, and their flag bit.
		inNewGroupingKey	= Truncate(inNewGroupingKey,sLengths[16]);

		boolean different;
		if(inNewGroupingKey != null)
		{
			different	= !inNewGroupingKey.equals(iGroupingKey1);
			}
		else
		{
			if(iGroupingKey1 != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iGroupingKey1				= inNewGroupingKey;
			iDirtyFlags|= sFGroupingKey1;
		}
	}

	public void setGroupingKey2(String inNewGroupingKey)
	{
		inNewGroupingKey	= Truncate(inNewGroupingKey,sLengths[17]);

		boolean different;
		if(inNewGroupingKey != null)
		{
			different	= !inNewGroupingKey.equals(iGroupingKey2);
			}
		else
		{
			if(iGroupingKey2 != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iGroupingKey2				= inNewGroupingKey;
			iDirtyFlags|= sFGroupingKey2;
		}
	}

	public void setGroupingKey3(String inNewGroupingKey)
	{
		inNewGroupingKey	= Truncate(inNewGroupingKey,sLengths[18]);

		boolean different;
		if(inNewGroupingKey != null)
		{
			different	= !inNewGroupingKey.equals(iGroupingKey3);
			}
		else
		{
			if(iGroupingKey3 != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iGroupingKey3				= inNewGroupingKey;
			iDirtyFlags |= sFGroupingKey3;
		}
	}

	public void setGroupingKey4(String inNewGroupingKey)
	{
		inNewGroupingKey	= Truncate(inNewGroupingKey,sLengths[19]);

		boolean different;
		if(inNewGroupingKey != null)
		{
			different	= !inNewGroupingKey.equals(iGroupingKey4);
			}
		else
		{
			if(iGroupingKey4 != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iGroupingKey4				= inNewGroupingKey;
			iDirtyFlags|= sFGroupingKey4;
		}
	}

	public void setGroupingKey5(String inNewGroupingKey)
	{
		inNewGroupingKey	= Truncate(inNewGroupingKey,sLengths[20]);

		boolean different;
		if(inNewGroupingKey != null)
	{
			different	= !inNewGroupingKey.equals(iGroupingKey5);
			}
		else
		{
			if(iGroupingKey5 != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iGroupingKey5				= inNewGroupingKey;
			iDirtyFlags|= sFGroupingKey5;
		}
	}

	public void setMergedBy(String inNewValue)
	{
		// Limit from sLengths[44], the highest index any setter reads.
		inNewValue	= Truncate(inNewValue,sLengths[44]);

		boolean different;
		if(inNewValue != null)
		{
			different	= !inNewValue.equals(iMergedBy);
			}
		else
		{
			if(iMergedBy != null)
			{
				different				= true;
			}
			else
			{
				different				= false;
			}
		}

		if(different)
		{
			iMergedBy					= inNewValue;
			iDirtyFlags2|= sFMergedBy;

		}
	}

	/**
	  */
	private boolean IsDirty(int inDirtyFlag)
	{
		// Tests bits of the first flag word only. Pass only constants from the first set, since
		// the same numbers in the second set name other fields.
		return((iDirtyFlags & inDirtyFlag) != 0);
	}

	/**
	 * Counterpart of IsDirty for the second flag set.
	 */
	private boolean IsDirty2(int inDirtyFlag)
	{
		return((iDirtyFlags2 & inDirtyFlag) != 0);
	}
	

	/**
	  *
	  */
	void ClearDirtyFlags()
	{
		// Clears both words at once; after this a flag reappears only when a setter sees a real
		// change.
		iDirtyFlags 			= 0;
		iDirtyFlags2 			= 0;
	}

		 
	/**
	  *
	  */
	public void ClearDirtyFlag(int inFlag)
	{
		// Masks out the given bits in iDirtyFlags only. Bits of the second set are untouched and
		// are cleared only through ClearDirtyFlags.
		iDirtyFlags				&= (~inFlag);
	}


	/**
	 * Writes all fields, always in the latest version format
	 */
	public final void BG_Pack(BG_IOutputStream inStream) throws IOException
	{

		// The version written here must match the last block BG_UnPack reads. A new field goes
		// after iMediaType under a new version number, so streams with lower versions still
		// unpack.
		inStream.WriteObject(sVersion5);
		// The flag words are packed with the data and restored by BG_UnPack, so the receiver gets
		// the same changed-field bits.
		inStream.PushBG_TInt32(iDirtyFlags);
		inStream.WriteObject(iFlexoId);
		inStream.WriteObject(iCreated);
		inStream.WriteObject(iManufacturer);
		inStream.WriteObject(iBrand);
		inStream.WriteObject(iThickness);
		inStream.WriteObject(iTotalArea);
		inStream.WriteObject(iTotalUsedArea);
		inStream.WriteObject(iWaste);
		inStream.WriteObject(iDevice);
		// Version2
		inStream.WriteObject(iDrum);
		inStream.WriteObject(iCreator);
		inStream.WriteObject(iFolder);
		inStream.WriteObject(iExpState);
		inStream.WriteObject(iExpFinished);
		inStream.WriteObject(iResolution);
		inStream.WriteObject(iGroupingKey1);
		inStream.WriteObject(iGroupingKey2);
		inStream.WriteObject(iGroupingKey3);
		inStream.WriteObject(iGroupingKey4);
		inStream.WriteObject(iGroupingKey5);
		inStream.WriteObject(iStarted);
		inStream.WriteObject(iEstimated);
		inStream.WriteObject(iDeviceIp);
		inStream.WriteObject(iModF);
		inStream.WriteObject(iExposingTime);
		inStream.WriteObject(iWidth);
		inStream.WriteObject(iHeight);
		inStream.WriteObject(iFileName);
		inStream.WriteObject(iMQName);
		// The second flag word sits inside the version 2 block, between iMQName and iImgTechn, and
		// BG_UnPack reads it at the same position.
		inStream.PushBG_TInt32(iDirtyFlags2);
		inStream.WriteObject(iImgTechn);
		inStream.WriteObject(iCutWF);
		inStream.WriteObject(iTotalUsedAreaPct);
		inStream.WriteObject(iWastePct);
		inStream.WriteObject(iDue);
		inStream.WriteObject(iCutF);
		inStream.WriteObject(iEnergy);
		inStream.WriteObject(iCutState);
		inStream.WriteObject(iCutFinished);
		inStream.WriteObject(iFlexoName);
		inStream.WriteObject(iMergerPreviewF);
		inStream.WriteObject(iLayout);
		inStream.WriteObject(iDrumCircumference);
		// Version3
		inStream.WriteObject(iMergedBy);
		// Version4
		inStream.WriteObject(iSolventSaver);
		inStream.WriteObject(iSolventSaverPct);
		// Version5
		inStream.WriteObject(iMediaType);
	}

	
	/**
	 * Reads the fields that have been packed, according to the stored version
	 */
	public final void BG_UnPack(BG_IInputStream inStream) throws IOException
	{
		// Reading must follow BG_Pack's order exactly, because each ReadObject consumes the next
		// item; a swapped pair would shift every later field.
		Short           lOSversion	= null;
		Object			lOSobject   = null;

	    lOSversion					= (Short)inStream.ReadObject();
		iDirtyFlags 				= inStream.PullBG_TInt32();
		iFlexoId					= (String)inStream.ReadObject();
		iCreated					= (Date)inStream.ReadObject();

		// A value of another type, including null, is skipped here and the current field value is
		// kept. Unpacking into a used object can therefore keep old values where the stream holds
		// null.
		lOSobject					= inStream.ReadObject();
		if(lOSobject instanceof String )
		{
			iManufacturer = (String)lOSobject;
		}
		lOSobject					= inStream.ReadObject();
		if(lOSobject instanceof String )
		{
			iBrand = (String)lOSobject;
		}

		lOSobject					= inStream.ReadObject();
		if(lOSobject instanceof Double )
		{
			iThickness = (Double)lOSobject;
		}
		lOSobject					= inStream.ReadObject();
		if(lOSobject instanceof Double )
		{
			iTotalArea = (Double)lOSobject;
		}
		lOSobject					= inStream.ReadObject();
		if(lOSobject instanceof Double )
		{
			iTotalUsedArea = (Double)lOSobject;
		}
			
		lOSobject					= inStream.ReadObject();
		if(lOSobject instanceof Double )
		{
			iWaste = (Double)lOSobject;
		}

		// Fields read with a plain cast take whatever was stored, null included; a stored object
		// of another type throws ClassCastException.
		iDevice						= (String)inStream.ReadObject();
		// Version2
		if(lOSversion.shortValue() >= sVersion2.shortValue())
		{
			// A version 1 stream ends after iDevice, so this whole block, iDirtyFlags2 included,
			// is skipped and those fields keep their current values.
			iDrum   				= (String)inStream.ReadObject();

			iCreator				= (String)inStream.ReadObject();
			iFolder					= (String)inStream.ReadObject();
			iExpState 				= (String)inStream.ReadObject();
			iExpFinished			= (Date)inStream.ReadObject();
			iResolution				= (Integer)inStream.ReadObject();
			iGroupingKey1			= (String)inStream.ReadObject();
			iGroupingKey2			= (String)inStream.ReadObject();
			iGroupingKey3			= (String)inStream.ReadObject();
			iGroupingKey4			= (String)inStream.ReadObject();
			iGroupingKey5			= (String)inStream.ReadObject();

			iStarted				= (Date)inStream.ReadObject();
			iEstimated				= (Integer)inStream.ReadObject();
			iDeviceIp				= (String)inStream.ReadObject();
			iModF					= (String)inStream.ReadObject();
			iExposingTime			= (Integer)inStream.ReadObject();
			iWidth					= (Double)inStream.ReadObject();
			iHeight					= (Double)inStream.ReadObject();
			iFileName				= (String)inStream.ReadObject();
			iMQName					= (String)inStream.ReadObject();
			// Restores the second flag word from the position where BG_Pack wrote it.
			iDirtyFlags2			= inStream.PullBG_TInt32();
			iImgTechn				= (String)inStream.ReadObject();
			iCutWF					= (String)inStream.ReadObject();


			
			// The percentages, energy and drum circumference use the same type check, so a null in
			// the stream keeps the earlier value.
			lOSobject				= inStream.ReadObject();
			if(lOSobject instanceof Double )
			{
				iTotalUsedAreaPct 	= (Double)lOSobject;
			}
			lOSobject				= inStream.ReadObject();
			if(lOSobject instanceof Double )
			{
				iWastePct  			= (Double)lOSobject;
			}
			
			iDue					= (Date)inStream.ReadObject();
			iCutF					= (String)inStream.ReadObject();
			

			lOSobject				= inStream.ReadObject();
			if(lOSobject instanceof Double )
			{
				iEnergy				= (Double)lOSobject;
			}

			iCutState				= (String)inStream.ReadObject();
			iCutFinished			= (Date)inStream.ReadObject();
			iFlexoName				= (String)inStream.ReadObject();
			iMergerPreviewF			= (String)inStream.ReadObject();
			iLayout					= (String)inStream.ReadObject();

			lOSobject				= inStream.ReadObject();
			if(lOSobject instanceof Double )
			{
				iDrumCircumference	= (Double)lOSobject;
			}

		}

		// Each later block is read only when the stored version reaches it; a version 3 stream
		// reads iMergedBy and stops before the solvent fields.
		if(lOSversion.shortValue() >= sVersion3.shortValue())
		{
			iMergedBy				= (String)inStream.ReadObject();
		}		

		if(lOSversion.shortValue() >= sVersion4.shortValue())
		{
			lOSobject = inStream.ReadObject();
			if(lOSobject instanceof Double )
			{
				iSolventSaver = (Double)lOSobject;
			}
			lOSobject = inStream.ReadObject();
			if(lOSobject instanceof Double )
			{
				iSolventSaverPct = (Double)lOSobject;
			}
		}

		// Version 5 streams end with the media type; for older streams iMediaType keeps whatever
		// it held before unpacking.
		if(lOSversion.shortValue() >= sVersion5.shortValue())
		{
			iMediaType				= (String)inStream.ReadObject();
		}
	}	

	/**
	* Writes the fields in human readable format
	*/
	public void BG_WriteTo(PrintWriter inWriter) throws IOException
	{
		// Writes one "[ Name ] = value" entry per field after a leading empty line. The order
		// differs from BG_Pack: MediaType follows Manufacturer here but comes last there.
		BG_THumanReadableOutputStream	lHROS = new BG_THumanReadableOutputStream(inWriter);
		String lNL = lHROS.IndentString();

		lHROS.WriteRawln("");
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ Version ] = ");  
		lHROS.WriteObject(sVersion2);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ DirtyFlags ] = ");  
		// The flag words are boxed to Integer so that WriteObject prints them like the other
		// values.
		lHROS.WriteObject(new Integer(iDirtyFlags));
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ FlexoId ] = ");  
		lHROS.WriteObject(iFlexoId);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ Created ] = ");  
		lHROS.WriteObject(iCreated);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ Manufacturer ] = ");  
		lHROS.WriteObject(iManufacturer);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ MediaType ] = ");  
		lHROS.WriteObject(iMediaType);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ Brand ] = ");  
		lHROS.WriteObject(iBrand);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ Thickness ] = ");  
		lHROS.WriteObject(iThickness);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ TotalArea ] = ");  
		lHROS.WriteObject(iTotalArea);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ TotalUsedArea ] = ");  
		lHROS.WriteObject(iTotalUsedArea);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ Waste ] = ");  
		lHROS.WriteObject(iWaste);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ Device ] = ");  
		lHROS.WriteObject(iDevice);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ Drum ] = ");  
		lHROS.WriteObject(iDrum);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ Creator ] = ");  
		lHROS.WriteObject(iCreator);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ Folder ] = ");  
		lHROS.WriteObject(iFolder);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ ExpState ] = ");  
		lHROS.WriteObject(iExpState);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ ExpFinished ] = ");  
		lHROS.WriteObject(iExpFinished);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ Resolution ] = ");  
		lHROS.WriteObject(iResolution);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ GroupingKey1 ] = ");  
		lHROS.WriteObject(iGroupingKey1);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ GroupingKey2 ] = ");  
		lHROS.WriteObject(iGroupingKey2);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ GroupingKey3 ] = ");  
		lHROS.WriteObject(iGroupingKey3);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ GroupingKey4 ] = ");  
		lHROS.WriteObject(iGroupingKey4);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ GroupingKey5 ] = ");  
		lHROS.WriteObject(iGroupingKey5);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ Started ] = ");  
		lHROS.WriteObject(iStarted);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ Estimated ] = ");  
		lHROS.WriteObject(iEstimated);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ DeviceIp ] = ");  
		lHROS.WriteObject(iDeviceIp);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ ModF ] = ");  
		lHROS.WriteObject(iModF);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ ExposingTime ] = ");  
		lHROS.WriteObject(iExposingTime);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ Width ] = ");  
		lHROS.WriteObject(iWidth);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ Height ] = ");  
		lHROS.WriteObject(iHeight);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ FileName ] = ");  
		lHROS.WriteObject(iFileName);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ MQName ] = ");  
		lHROS.WriteObject(iMQName);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ DirtyFlags2 ] = ");  
		lHROS.WriteObject(new Integer(iDirtyFlags2));
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ ImgTechn ] = ");  
		lHROS.WriteObject(iImgTechn);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ CutWF ] = ");  
		lHROS.WriteObject(iCutWF);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ TotalUsedAreaPct ] = ");  
		lHROS.WriteObject(iTotalUsedAreaPct);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ WastePct ] = ");  
		lHROS.WriteObject(iWastePct);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ Due ] = ");  
		lHROS.WriteObject(iDue);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ CutF ] = ");  
		lHROS.WriteObject(iCutF);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ Energy ] = ");  
		lHROS.WriteObject(iEnergy);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ CutState ] = ");  
		lHROS.WriteObject(iCutState);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ CutFinished ] = ");  
		lHROS.WriteObject(iCutFinished);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ FlexoName ] = ");  
		lHROS.WriteObject(iFlexoName);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ MergerPreviewF ] = ");  
		lHROS.WriteObject(iMergerPreviewF);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ Layout ] = ");  
		lHROS.WriteObject(iLayout);
		lHROS.WriteRaw(lNL);
		lHROS.WriteRaw("[ DrumCircumference ] = ");  
		lHROS.WriteObject(iDrumCircumference);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ MergedBy ] = ");  
		lHROS.WriteObject(iMergedBy);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ SolventSaver ] = ");  
		lHROS.WriteObject(iSolventSaver);
		lHROS.WriteRaw(lNL);  
		lHROS.WriteRaw("[ SolventSaverPct ] = ");  
		lHROS.WriteObject(iSolventSaverPct);
	}


	/**
	 */
	public void BG_ReadFrom(StreamTokenizer inTokenizer) throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream  lHRIS = new BG_THumanReadableInputStream(inTokenizer);
	}


	/**
	 *
	 */
	public Object	GetUniqueID(){return iFlexoId;}

	/**
	 * Looks the column up in sCacheIdxs first, which the static block sets to the identity
	 * mapping, then returns the boxed field, possibly null. A column outside the array throws
	 * ArrayIndexOutOfBoundsException, and any index without a case yields null.
	 */
	public Object  GetDataInColumn(int inColumn)
	{
		Object result;
		switch(sCacheIdxs[inColumn])
		{
			case 0		:result = iFlexoId; break;
			case 1		:result = iCreated; break;
			case 2		:result = iManufacturer; break;
			case 3		:result = iMediaType; break;
			case 4		:result = iBrand; break;
			case 5		:result = iThickness; break;
			case 6		:result = iTotalArea; break;
			case 7		:result = iTotalUsedArea; break;
			case 8		:result = iWaste; break;
			case 9		:result = iDevice; break;
			case 10		:result = iDrum; break;
			case 11		:result = iCreator; break;
			case 12		:result = iFolder; break;
			case 13		:result = iExpState; break;
			case 14		:result = iExpFinished; break;
			case 15		:result = iResolution; break;
			case 16		:result = iGroupingKey1; break;
			case 17		:result = iGroupingKey2; break;
			case 18		:result = iGroupingKey3; break;
			case 19		:result = iGroupingKey4; break;
			case 20		:result = iGroupingKey5; break;
			case 21		:result = iStarted; break;
			case 22		:result = iEstimated; break;
			case 23		:result = iDeviceIp; break;
			case 25		:result = iExposingTime; break;
			case 26		:result = iWidth; break;
			case 27		:result = iHeight; break;
			case 28		:result = iFileName; break;
			case 29		:result = iMQName; break;
			case 30		:result = iImgTechn; break;
			case 31		:result = iCutWF; break;
			case 32		:result = iTotalUsedAreaPct; break;
			case 33		:result = iWastePct; break;
			case 34		:result = iDue; break;
			case 35		:result = iCutF; break;
			case 36		:result = iEnergy; break;
			case 37		:result = iCutState; break;
			case 38		:result = iCutFinished; break;
			case 39		:result = iFlexoName; break;
			case 40		:result = iMergerPreviewF; break;
			case 41		:result = iLayout; break;
			case 43		:result = iDrumCircumference;break;
			case 44		:result = iMergedBy; break;
			case 45		:result = iSolventSaver;break;
			case 46		:result = iSolventSaverPct;break;
			default:result = null;break;
		};
		return result;
	}

	 
	/**
	* Takes the plate info from a ready event; the event table is locked while reading.
	*/
	void fromReadyEvent(Hashtable inFlash) throws Exception
	{
		// Hashtable methods synchronize on the table itself, so holding its lock keeps all the
		// reads below together against other synchronized users of the same table.
		synchronized(inFlash)
		{
			// The values go through setters, so they are truncated and flagged; the IP entry feeds
			// both the device and the device IP.
			setBrand((String)inFlash.get("PLATE"));
			setDevice((String)inFlash.get("IP"));
			setDeviceIp((String)inFlash.get("IP"));
			// ESTTIME and ADV share one catch, so an unparsable estimate also skips the ADV step,
			// and any error ends silently.
			try
			{
				String exposureTime = (String) inFlash.get("ESTTIME");
				if (exposureTime != null)
				{
					setEstimated(Integer.parseInt(exposureTime));
				}

				String adv = (String) inFlash.get("ADV");
				if (adv != null)
				{
					// Resolution is 25.4 divided by ADV, truncated to int: ADV "10" gives 2.54 and
					// so 2, and ADV "12.7" gives 2.
					double d8 = Double.parseDouble(adv);
					setResolution((int)(25.4/d8));
				}
			}
			catch (Throwable e)
			{
				// NO op
			}
		}
	}

	 
	/**
	* Cuts the string to the given maximum length; a negative length means no limit
	*/
	private static final String Truncate(String inUnchecked,int inMaxLength)
	{
		// Strings shorter than the limit are kept; at or above it they are cut to exactly the
		// limit, e.g. "ABCDEF" with 4 gives "ABCD". Null values and negative limits pass through
		// unchanged.
		String result;
		if(inUnchecked == null)
		{
			result = inUnchecked;
		}
		else if(inMaxLength < 0)
		{
			result = inUnchecked;
		}
		else if(inUnchecked.length() < inMaxLength)
		{
			result = inUnchecked;
		}
		else
		{
			result = inUnchecked.substring(0,inMaxLength);
		}
		return result;
	}

    public java.io.File calcDiskFolder(String inOutputFolder, java.net.URI inEdentraFolderUri, boolean inAllowMissing)
	    throws Exception
    {
		// The output folder must be an absolute file URI string, since File(URI) rejects others
		// with IllegalArgumentException; a folder that does not exist stops the method with an
		// exception.
		java.net.URI lMergerOutputDirUri = new  java.net.URI(inOutputFolder);
		java.io.File lMergerOutputDir = new java.io.File(lMergerOutputDirUri);

		if (!lMergerOutputDir.exists())
		{
			throw new java.lang.Exception("Problem locating the configured Plate Merger-Output Folder: " + lMergerOutputDir );
		}

		String lFlexoPlateFolder = getFolder();
        
        // The text "/DFS-legacy/" is rewritten to "/DFS/" before parsing. A null folder skips this
        // but makes the URI constructor below throw.
        if (lFlexoPlateFolder != null) {
            lFlexoPlateFolder = lFlexoPlateFolder.replace("/DFS-legacy/", "/DFS/");
        }

		java.net.URI lFlexoPlateFolderUri =  new java.net.URI(lFlexoPlateFolder);
		java.net.URI lRelativeFlexoPlateFolderUri = null;

		// For https folders the relative part comes from calcRelativeDiskFolderUri, which reads
		// getFolder() again instead of the rewritten text. Other schemes are relativized against
		// inEdentraFolderUri: file:/root/jobs/p1/ against file:/root/ gives jobs/p1/, and a folder
		// outside that root comes back unchanged as an absolute URI.
		if ("https".equals(lFlexoPlateFolderUri.getScheme()))
		{
            lRelativeFlexoPlateFolderUri = calcRelativeDiskFolderUri();
		}
		else
		{
			lRelativeFlexoPlateFolderUri = inEdentraFolderUri.relativize(lFlexoPlateFolderUri);
		}
		// Resolving against the output URI gives the first candidate, e.g. file:/data/out/ with
		// jobs/p1/ gives file:/data/out/jobs/p1/. Without a trailing slash the base's last segment
		// is replaced, so file:/data/out gives file:/data/jobs/p1/.
		java.net.URI lAbsolutePlateFolderUri = lMergerOutputDirUri.resolve(lRelativeFlexoPlateFolderUri);
		
		java.io.File lDiskFolder = new java.io.File(lAbsolutePlateFolderUri);
		// When that folder is missing, the path is rebuilt by joining strings, inserting a slash
		// only when neither side has one. file:/data/out then becomes file:/data/out/jobs/p1/ and
		// keeps its last segment.
		if( !lDiskFolder.exists() )
		{
			// Retry by appending the relative folder to the output folder
			String mergerOutputFolder = inOutputFolder;
			if( !inOutputFolder.endsWith("/")
					&& !lRelativeFlexoPlateFolderUri.toString().startsWith("/") )
			{
				mergerOutputFolder += "/";
			}
			String lAbsolutePlateFolder = mergerOutputFolder + lRelativeFlexoPlateFolderUri;
			java.net.URI lAbsoluteFlexoPlateFolderUri = new  java.net.URI(lAbsolutePlateFolder);
			java.io.File lAbsoluteFlexoPlateFolder = new java.io.File(lAbsoluteFlexoPlateFolderUri);
			// Absence throws only when missing folders are not allowed, and the message names the
			// first candidate. With inAllowMissing true, the joined candidate is returned whether
			// or not it exists.
			if( !inAllowMissing && !lAbsoluteFlexoPlateFolder.exists())
			{
				throw new java.lang.Exception("Problem locating the storage folder for the merged plate: " + lDiskFolder );
			}
			lDiskFolder = lAbsoluteFlexoPlateFolder;
		}
		
		return lDiskFolder;
    }

	public String getFolderScheme()
	{
		String
			lResult = null;

		try
		{
			// Returns the scheme of the folder URI, or null for a URI without one. Text the parser
			// rejects, such as file:/my dir with its space, falls back to everything before the
			// first colon, here file.
			lResult = new java.net.URI(getFolder()).getScheme();
		}
		catch (java.net.URISyntaxException e)
		{
			lResult = getFolder();
			lResult = lResult.substring(0, lResult.indexOf(":"));
		}
		return lResult;
	}

	private java.net.URI calcRelativeDiskFolderUri() throws Exception
	{
		java.net.URI lResult = null;

		// Keeps only the path of the folder URI, dropping scheme and host, then removes every
		// "/DFS-legacy/" and "/DFS/". A path of /DFS/jobs/p1/ becomes the relative jobs/p1/, which
		// calcDiskFolder then resolves under the output folder.
		String lFlexoPlateFolder = new java.net.URI(getFolder()).getPath();

		lFlexoPlateFolder = lFlexoPlateFolder.replace("/DFS-legacy/", "");
        lFlexoPlateFolder = lFlexoPlateFolder.replace("/DFS/", "");
        lResult = new java.net.URI(lFlexoPlateFolder);

		return lResult;
	}

	
	/**
	* Returns the disk folder of the plate as URI string ending with "/"
	*/
	String calcDiskURI(String inOutputFolder, java.net.URI inEdentraFolderUri) throws Exception
	{
		// Missing plate folders are allowed here, so only a missing output folder or a bad URI
		// throws. File.toURI adds a trailing slash only for an existing directory, so the slash is
		// appended for folders not created yet, giving e.g. file:/data/out/jobs/p1/.
		String lResult = calcDiskFolder(inOutputFolder,inEdentraFolderUri,true).toURI().toASCIIString();
		if(!lResult.endsWith("/"))
		{
			lResult							+= "/";
		}
		return lResult;
	}
	
}
