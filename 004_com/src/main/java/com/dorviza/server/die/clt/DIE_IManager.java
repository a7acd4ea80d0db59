package com.dorviza.server.die.clt;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TGroupBy;
import com.ralletor.bg.core.server.gen.db.DB_TOrderBy;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Die and grid management operations. Every method declares Exception, so callers must handle
 * checked failures from any call.
 */
public interface DIE_IManager 
{
	/**
	 * Name clashes surface as DIE_EException.DieNameExists, both on add and on modify.
	 */
	public DIE_TDieWrapper addDie(DIE_TDieWrapper die) throws DIE_EException.DieNameExists, Exception;
	public DIE_TDieWrapper modifyDie(DIE_TDieWrapper die) throws DIE_EException.DieNameExists, Exception;
	public boolean removeDie(String id) throws Exception;
	public boolean removeDieByName(String Name) throws Exception;
	public DIE_TDieWrapper findDieByID(String ID) throws Exception;
	public DIE_TDieWrapper findDieByName(String DieName) throws Exception;
	/**
	 * colsToQuery is a raw Vector, unlike the Vector<Short> taken by startDiesQuery.
	 */
	public int findDieRowNumber(String dieName, DB_TFilterSet f, Vector colsToQuery) throws Exception;
	
	public List<List<Object>> QueryAllDies(String selection, DB_TFilterSet filters, DB_TGroupBy groupBy, DB_TOrderBy orderBy) throws Exception;
	
	/**
	 * Dies are read in three steps: start a query, fetch rows from pQueryContext between start and
	 * end, then stop that context.
	 */
	public Vector<Integer> startDiesQuery(DB_TFilterSet filters, Vector<Short> colsToQuery, String sortBy) throws Exception;
	public List<DIE_TDieWrapper> queryDies(Integer pQueryContext, Integer start, Integer end) throws Exception;
	public Boolean stopDiesQuery(Integer pQueryContext) throws Exception;
	
	/**
	 * Grid name clashes raise DIE_EException.GridNameExists. Grids are addressed by die ID plus
	 * grid name.
	 */
	public DIE_TGridWrapper addGrid(DIE_TGridWrapper grid) throws DIE_EException.GridNameExists, Exception;
	public DIE_TGridWrapper modifyGrid(DIE_TGridWrapper grid) throws DIE_EException.GridNameExists, Exception;
	public boolean removeGrid(String dieID, String gridName) throws Exception;
	
	public Collection<DIE_TGridWrapper> getGrids(String dieID) throws Exception;
	
	/**
	 * Station previews use the same key, die ID plus grid name.
	 */
	public BG_TDataBlock getStationPreview(String dieID, String gridName) throws Exception;
	public void setStationPreview(String dieID, String gridName, BG_TDataBlock preview) throws Exception;

	/**
	 * Returns the length of a repeat horizontally or vertically
	 * @param sDieId ID of die to be repeated
	 * @param length the length or the width of the final blank
	 * @param vertical true if a vertical repeat length is requested, false if horizontal
	 * @return the length of the repeat
	 */
	public double getRepeatLength(String sDieId, double length, boolean vertical) throws Exception;

	/**
	 * Returns the grids repeated horizontally or vertically
	 * @param sDieId ID of die to be repeated
	 * @param repeatLength the length of the repeat
	 * @param vertical true if a vertical repeat length is requested, false if horizontal
	 * @return the list DIE_TGridWrapper containing the repeats
	 */
	public Collection<DIE_TGridWrapper> getRepeatedGrids(String sDieId, double repeatLength, boolean vertical) throws Exception;
	
	
	/**
	 * Takes the same die ID, size and orientation arguments as getRepeatLength.
	 */
	public String getDieAsSVG(String sDieId, double blankSize, boolean vertical) throws Exception;
	
	/**
	 * "Repair" an existing die in the DB.
	 * @param die The die from the DB that has to be repaired
	 * @return A new representation of the die after 'repairing'
	 * @throws Exception upon unforeseen problems
	 */
	public DIE_TDieWrapper resync(DIE_TDieWrapper die) throws Exception;
	
	/**
	 * These have no modifier but are still public, as every interface method is.
	 */
	void getSRTInfo(DIE_TDieWrapper die, Collection<DIE_TGridWrapper> grids) throws Exception;
	BG_TURL getSRTFolderURL() throws Exception ;
	BG_TURL getSRTURL(DIE_TDieWrapper dw) throws Exception;
}
