/*
 * Declares the operations a die manager offers: adding, changing, removing and finding dies,
 * querying them by filter or in pages, managing a die's grids, deriving repeat lengths and an SVG
 * drawing, storing station previews, and resolving SRT and PDF folder and file URLs. Dies travel
 * as DIE_TDieWrapper and grids as DIE_TGridWrapper, and name clashes surface as the DIE_EException
 * subtypes declared on the add and modify methods.
 */
package com.dorviza.server.die.clt;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TGroupBy;
import com.ralletor.bg.core.server.gen.db.DB_TOrderBy;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

public interface DIE_IManager
{

    /**
     * DieNameExists is declared apart from the generic Exception so callers can catch the name
     * clash on its own; modifyDie, addGrid and modifyGrid use the same pairing.
     */
    public DIE_TDieWrapper addDie(DIE_TDieWrapper aDie)
            throws DIE_EException.DieNameExists, Exception;
    
    public DIE_TDieWrapper modifyDie(DIE_TDieWrapper aDie)
            throws DIE_EException.DieNameExists, Exception;

    public boolean removeDie(String aDieID)
            throws Exception;

    public boolean removeDieByName(String aDieName)
            throws Exception;

    public DIE_TDieWrapper findDieByID(String aDieID)
            throws Exception;

    public DIE_TDieWrapper findDieByName(String aDieName)
            throws Exception;
    
    /**
     * aColumnKeys is a raw Vector, so the compiler does not check its element type.
     */
    public int findDieRowNumber(String aDieID,
            DB_TFilterSet aFilter,
            Vector aColumnKeys)
    throws Exception;
    
    public List<List<Object>> QueryAllDies(String aQueryID,
            DB_TFilterSet aFilter,
            DB_TGroupBy aGroupBy,
            DB_TOrderBy anOrderBy)
    throws Exception;

    /**
     * startDiesQuery takes its query ID as a String, while queryDies and stopDiesQuery take an
     * Integer one; the start call returns a Vector of integers.
     */
    public Vector<Integer> startDiesQuery(DB_TFilterSet aFilter,
            Vector<Short> aColumns, String aQueryID)
            throws Exception;

    public List<DIE_TDieWrapper> queryDies(Integer aQueryID,
            Integer startRow, Integer size)
            throws Exception;

    public Boolean stopDiesQuery(Integer aQueryID) throws Exception;

    public DIE_TGridWrapper addGrid(DIE_TGridWrapper aGrid)
            throws DIE_EException.GridNameExists, Exception;

    public DIE_TGridWrapper modifyGrid(DIE_TGridWrapper aGrid)
            throws DIE_EException.GridNameExists, Exception;

    public boolean removeGrid(String aDieID,
            String aGridName)
            throws Exception;

    public Collection<DIE_TGridWrapper> getGrids(String aDieID)
            throws Exception;

    /**
     * getRepeatLength and getRepeatedGrids share one parameter shape of die ID, length and
     * orientation flag.
     */
    public double getRepeatLength(String aDieID,
            double length,
            boolean vertical)
            throws Exception;

    public Collection<DIE_TGridWrapper> getRepeatedGrids(String aDieID,
            double length,
            boolean vertical)
            throws Exception;

    public String getDieAsSVG(String aDieID, double aScale, boolean aBorder) throws Exception;

    public BG_TDataBlock getStationPreview(String aDieID
            	                        	, String aStationName
            	                        	)
    throws Exception;

    public void setStationPreview(String aDieID
    	                        	, String aStationName
    	                        	, BG_TDataBlock aDataBlock
    	                        	)
    throws Exception;
    
    public DIE_TDieWrapper resync(DIE_TDieWrapper aWrapper)
            throws Exception;

    /**
     * Both info methods return void, so any result they produce must reach the caller through aDie
     * or aGrids.
     */
    public void getSRTInfo(DIE_TDieWrapper aDie,
            Collection<DIE_TGridWrapper> aGrids)
            throws Exception;

    public BG_TURL getSRTFolderURL()
            throws Exception;

    public BG_TURL getSRTURL(DIE_TDieWrapper aDie)
            throws Exception;

    public void getPDFInfo(DIE_TDieWrapper aDie,
            Collection<DIE_TGridWrapper> aGrids)
            throws Exception;

    public BG_TURL getPDFFolderURL()
            throws Exception;

    public BG_TURL getPDFURL(DIE_TDieWrapper aDie)
            throws Exception;


}; // eof DIE_IManager
