/*
 * Declares a store of named byte resources grouped by a short type code, with read, write, delete
 * and list operations; the longer List overload can also strip extensions and group names by shift
 * hint.
 */
package com.ralletor.bg.core.dgc.server;

public interface DGC_IResourceMgr {
	
	/**
	 * Type codes passed as aResourceType; the local implementation handles codes 6 and 7 only in
	 * List, where each combines several single-type lists.
	 */
	public static final short sDGC				= 1;
	public static final short sSCRDGC			= 2;
	public static final short sREFDGC			= 3;
	public static final short sDGCSTRATEGY		= 4;
	public static final short sPRESSSYNCSTRAT	= 5;
    public static final short sScrDgcIcPro      = 6;
    public static final short sAllStrategy      = 7;

	//logical resourcemanager interface
	public abstract byte[] Get	(short aResourceType, String aResourceName) throws Exception ;

	public abstract void Save	(short aResourceType, String aResourceName, byte[] aResourceBytes) throws Exception;

	public abstract void Delete	(short aResourceType, String aResourceName) throws Exception;

	public abstract String[] List (short aResourceType) throws Exception;

	public abstract String[] List (short aResourceType, boolean aStripExtension, boolean aShowShiftHint) throws Exception;

}
