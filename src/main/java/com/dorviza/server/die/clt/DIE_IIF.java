/*
 * Collects the die module's shared constants: request and parameter keys, numeric die type codes,
 * method and event name strings, database table names and column enums. Nothing here has behavior
 * beyond TableName.toString; the rest are fixed values that other code compares by equality.
 */
package com.dorviza.server.die.clt;

public interface DIE_IIF
{
    public static final String sMeth = "M", sP1 = "P1", sP2 = "P2", sP3 = "P3";

    public static final String sDieElemType = "die";
 
    /**
     * The four type codes are distinct shorts 0 to 3; code that compares a type depends on these
     * exact numbers, so changing one alters what an existing value means.
     */
    public static final short sGridType  = 0;
    public static final short sCADType   = 1;
    public static final short sSRTType   = 2;
    public static final short sPDFType   = 3;

    public static final String sAddDie = "AddDie";
    public static final String sUpdateDie = "UpdateDie";
    public static final String sDelDie = "DelDie";
    public static final String sRemoveDieByName = "RemoveDieByName";
    public static final String sResync = "Resync";
    public static final String sFindDieByID = "FindDieByID";
    public static final String sFindDieByName = "FindDieByName";
    /**
     * These three query keys are short literals, unlike the other method names, and match only
     * when written exactly so.
     */
    public static final String sQueryDiesOpen = "qdo";
    public static final String sQueryDiesGet = "qdg";
    public static final String sQueryDiesClose = "qdc";

    public static final String sGetRepeatLength = "GetRepeatLength";
    public static final String sGetDieAsSVG = "GetDieAsSVG";
    public static final String sGetSRTFolder = "GetSRTFolder";

    public static final String sAddGrid = "AddGrid";
    public static final String sUpdateGrid = "UpdateGrid";
    public static final String sRemoveGrid = "RemoveGrid";
    public static final String sGetGrids   = "GetGrids";
    public static final String sSetStationPreview = "SetStationPreview";
    public static final String sGetStationPreview = "GetStationPreview";

    public static final String sDropDieTables = "DropDieTables";
    
    public static final String sDieCreated = "DieCreated";
    public static final String sDieUpdated = "DieUpdated";
    public static final String sDieRemoved = "DieRemoved";

    public static final String sGridCreated = "GridCreated";
    public static final String sGridUpdated = "GridUpdated";
    public static final String sGridRemoved = "GridRemoved";

    /** Name of database tables */
    public enum TableName
    {
        /**
         * toString returns the database table name, so string concatenation with a constant yields
         * BSDie or BSGrid instead of the constant's name.
         */
        DieTableName("BSDie"),
        GridTableName("BSGrid");
        
        private final String iDBTableName;
        private TableName(String aName)
        {
            iDBTableName = aName;
        }
        
        public String toString()
        {
            return iDBTableName;
        }
    };

    /** Names of Columns in BSDie table */
    public enum DieCol {
        /**
         * Constant order fixes ordinal() and values() positions, so reordering changes any
         * position-based use of these columns.
         */
        ID,
        Name,
        Created,
        Modified,
        Type,
        VSize,
        HSize,
        Substrate,
        Url
        };
    
    /** Names of Columns in BSGrid table */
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
    };
}
