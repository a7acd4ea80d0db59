/*
 * Gathers the names shared by the die and grid code: the two database table names, column enums
 * for each table, and string and short constants for keys, die types, operation names and event
 * names. Only TableName carries behavior, through its toString.
 */
package com.dorviza.server.die.clt;

public interface DIE_IIF 
{
	/**
	 * toString returns the stored database name, not the constant name, so DieTableName prints as
	 * BSDie; code that builds table names must go through toString rather than name().
	 */
	public enum TableName  {
		DieTableName("BSDie"),
		GridTableName("BSGrid");
		
		private final String iDBTableName;
		
		TableName(String dbTableName)
		{
			iDBTableName = dbTableName;
		}
		
		public String toString()
		{
			return iDBTableName;
		}
	}
	
	/**
	 * Only constant names are given here, and ordinals follow declaration order, so inserting a
	 * constant mid-list shifts the ordinal of each one after it; the same holds for GridCol.
	 */
	public enum DieCol
	{
		ID,
		Name,
		Created,
		Modified,
		Type,
		VSize,
		HSize,
		Substrate,
		Url
	}
	
	public enum GridCol
	{
		DIE_ID,
		GridName,
		NRows, 
		NCols,
		VOffset,
		HOffset,
		VGap,
		HGap, 
		StationVSize,
		StationHSize,
		StationName,
		StationRotation,
		StationPreview
	}
	
	public static final String sMeth					= "M";
    public static final String sP1						= "P1";
    public static final String sP2						= "P2";
    public static final String sP3						= "P3";
    public static final String sDieElemType				= "die";
    
    /**
     * The die type codes are the distinct shorts 0, 1 and 2; a Type value outside them matches
     * none of the three.
     */
    public static final short sGridType					= 0;
    public static final short sCADType					= 1;
    public static final short sSRTType					= 2;
    
    public static final String sAddDie					= "AddDie";
    public static final String sUpdateDie				= "UpdateDie";
    public static final String sDelDie					= "DelDie";
    public static final String sRemoveDieByName			= "RemoveDieByName";
    public static final String sResync					= "Resync";
    public static final String sFindDieByID				= "FindDieByID";
    public static final String sFindDieByName			= "FindDieByName";
    /**
     * The three query names are abbreviated to qdo, qdg and qdc, while every other operation name
     * here equals its constant name without the leading s.
     */
    public static final String sQueryDiesOpen			= "qdo";
    public static final String sQueryDiesGet			= "qdg";
    public static final String sQueryDiesClose			= "qdc";
    public static final String sGetRepeatLength			= "GetRepeatLength";
	public static final String sGetDieAsSVG 			= "GetDieAsSVG";
	public static final String sGetSRTFolder 			= "GetSRTFolder";

    public static final String sAddGrid    				= "AddGrid";
    public static final String sUpdateGrid				= "UpdateGrid";
    public static final String sRemoveGrid				= "RemoveGrid";
    public static final String sGetGrids				= "GetGrids";

    public static final String sSetStationPreview		= "SetStationPreview";
    public static final String sGetStationPreview		= "GetStationPreview";

    public static final String sDropDieTables			= "DropDieTables";
    
    public final static String sDieCreated = "DieCreated";
    public final static String sDieUpdated = "DieUpdated";
    public final static String sDieRemoved = "DieRemoved";
    
    public final static String sGridCreated = "GridCreated";
    public final static String sGridUpdated = "GridUpdated";
    public final static String sGridRemoved = "GridRemoved";
}
