package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Result of one merge: entry id mapped to its MRG_TMergePosition, plus the job's height, width,
 * algorithm name, description and remark.
 */
public class MRG_TMergerResult implements Serializable, BG_IPackable, BG_IHumanReadable {

    /**
     * Shared by all instances. It must be set through SetDataBase before AddInternalEntry or
     * CalcNameForTicket is used.
     */
    private static MRG_IMergeDBExt sMergeDB = null;
    static void SetDataBase(MRG_IMergeDBExt dbExt){
    	sMergeDB = dbExt;
    }

    private static final String sUnknown = "unknown";
    
	private static final MRG_TPositionComparator sPosCmp = new MRG_TPositionComparator();
	private static final Double sDefScale = new Double(1.0d);
	
	/**
	 * Keys are entry ids and values are MRG_TMergePosition. Direct puts through GetEntries do not
	 * clear iByPos.
	 */
	private Hashtable iEntries;//key entry id, Value MRG_TMergePosition
    private int iHeight;
	private int iWidth;
    private String iUsedAlgorithm;
    private String iDescription;
    private String iRemark;
    
    /**
     * This is a sort cache of ids. It is built lazily, cleared by AddEntry, and rebuilt after
     * deserialization because it is transient.
     */
    private transient SortVector iByPos;//sorted by position

    /**
     * Creates a new result with the given parameters.
     *
     * @param aCapacity number of input film images as top level images in the
     * result
     */
    public MRG_TMergerResult(int aCapacity, int aHeight, int aWidth) {
    	// A height and width of -1 mean they are not yet known.
    	iEntries = new Hashtable(aCapacity);
    	iHeight = aHeight;
    	iWidth = aWidth;
    	// IsAlgorithmSet stays false until another name is set. Setting "unknown" explicitly also
    	// reads as not set.
    	iUsedAlgorithm = sUnknown;
    }

    public MRG_TMergerResult() {
    	this(10,-1,-1);
    }

    /**
     * Creates a new result with the given parameters.
     *
     * @param aCapacity number of input film images as top level images in the
     * result
     */
    public MRG_TMergerResult(int aCapacity){
    	this(aCapacity,-1,-1);
    }

    /**
     * returns the entries  along with their position in the result. entry id->MRG_TMergePosition.
     */
    public Hashtable GetEntries(){
    	return iEntries;
    }

    /***
     * Query entries sorted by their position.
     * @return an enumeration of the entries sorted by their positions
     */
    public Enumeration GetEntriesByPosition(){
    	Enumeration result = null;
    	// With zero or one entry there is nothing to order, so no cache is built.
    	if(iEntries.size() <= 1) result = iEntries.keys();
    	else{
    	    if(iByPos == null){
        		// The comparator is one static instance that holds the table while sorting. The
        		// lock keeps concurrent sorts from swapping its data.
        		synchronized(sPosCmp){
        			sPosCmp.SetData(iEntries);
        			iByPos = new SortVector(sPosCmp, iEntries.size());
        			for(Enumeration aEn = iEntries.keys();aEn.hasMoreElements();){
        				iByPos.addElement(aEn.nextElement());
        			}
        			iByPos.Sort();
        			// Clear the data so the shared comparator does not keep this result's table
        			// reachable.
        			sPosCmp.SetData(null);
        		}
        	}
    	    result = iByPos.elements();
    	}
    	return result;
    }

    /**
     * gets the height of the resulting job
     *
     * @return the resulting jobs height 
     */
	public int GetHeight() {
		return iHeight;
	}

	/**
	 * gets the width of the resulting job
	 *
	 * @return the resulting jobs width 
	 */
	public int GetWidth() {
		return iWidth;
	}

	public void SetHeight(int aHeight) {
		iHeight = aHeight;
	}

	public void SetWidth(int aWidth) {
		iWidth = aWidth;
	}
	
    /**
     * adds an entry to the result list.
     */
	public void AddEntry(MRG_IBB aJob, MRG_TMergePosition aPos){
		// Invalidate the cached order before the table changes.
		iByPos = null;
		iEntries.put(aJob.GetId(), aPos);
	}
	
	/*
	 * add entry for internal marks, file=test print
	 */

	public void AddInternalEntry(BG_TURL aFileUrl, Vector aInks, int aFilmHeight, int[] aMarks, String aPlcInfos, MRG_TMergePosition aPos) throws Exception{
		// aMarks needs at least six values: horizontal size, vertical size, then top, left, bottom
		// and right margins.
		if(aInks != null && aInks.size() > 0){
			// The pool is taken from whichever entry the table enumerates first. It is null when
			// nothing has been added yet.
			MRG_TPool aPool = CalcPoolFromFilm();
			Hashtable aFlags = new Hashtable(6);
			
				aFlags.put(MRG_TUtlMethods.sVScale, sDefScale);
				aFlags.put(MRG_TUtlMethods.sHScale, sDefScale);
				aFlags.put(MRG_TUtlMethods.sHSize, new Integer(aMarks[0]));
				aFlags.put(MRG_TUtlMethods.sVSize, new Integer(aMarks[1]));
			
				aFlags.put(MRG_TUtlMethods.sTopMargin, new Integer(aMarks[2]));
				aFlags.put(MRG_TUtlMethods.sLeftMargin, new Integer(aMarks[3]));
				aFlags.put(MRG_TUtlMethods.sBottomMargin, new Integer(aMarks[4]));
				aFlags.put(MRG_TUtlMethods.sRightMargin, new Integer(aMarks[5]));
				
			MRG_TEntry aEntry = sMergeDB.CreateEntry(aPool, aFileUrl, aFileUrl.FileName(), aInks, aFilmHeight,
					null, aMarks[0], aMarks[1], false, aFlags, 
					aPlcInfos, "n", false, 0L);
			aEntry.SetInternal(true);
			AddEntry(aEntry,aPos);
		}
		else{
			throw new Exception("no Inks for internal job");
		}
	}
	
    public String GetUsedAlgorithm(){
    	return iUsedAlgorithm;
    }
    
    boolean IsAlgorithmSet(){
    	return !sUnknown.equals(iUsedAlgorithm);
    }

    void SetUsedAlgorithm(String aAlgorithmName){
    	iUsedAlgorithm = aAlgorithmName;
    }
    
    public String GetDescription(){
    	return iDescription;
    }
    
    public void SetDescription(String aDescription){
    	iDescription = aDescription;
    }    

    /**
     * Set remarks to this algorithm result.<br>
     * @param aRemark a free text for the ticket.
     */
	public void SetRemark(String aRemark) {
		iRemark = aRemark;
	}

	/**
	 * returns remarks to this algorithm result.
	 * 
	 */
	String GetRemark() {
		return iRemark;
	}
    
    private MRG_TPool CalcPoolFromFilm(){
    	MRG_TPool result = null;
    	for(Enumeration aEn = iEntries.keys();aEn.hasMoreElements();){
    		// The loop only looks at the first key and then breaks.
    		MRG_TEntry aEntry = sMergeDB.GetEntry((String)aEn.nextElement());
    		result = sMergeDB.GetPool(aEntry.GetPoolId());
    		break;
    	}
    	return result;
    }
    
    /**
     * Merge algorithms ticket name calculation, built from the short names of the input tickets.
     * 
     * @param aDBS - {@link MRG_IMergeDBS} - a database access used to access the input tickets of the merge jobs.
     * @return a String with the new name.
     */
	String CalcNameForTicket(MRG_IMergeDBS aDBS){
    	String result = null;
    	// Each housekeeping id is collected once, so ten entries of one task yield one lookup.
    	Vector aNames = new Vector(1 + iEntries.size());
    	for(Enumeration aEn = iEntries.keys();aEn.hasMoreElements();){
    		MRG_TEntry aEntry = sMergeDB.GetEntry((String)aEn.nextElement());
    		if(aEntry == null) continue;
    		String aHkpId = aEntry.GetHkpRef();
    		if(aHkpId == null) continue;
    		if(aNames.contains(aHkpId)) continue;
    		aNames.addElement(aHkpId);
    	}
    	
    	if(aNames.size() > 0){
    		Vector aTNames = new Vector();
    		try{ 
    			// change aNames to vector of ticket names
	    		for(Enumeration aEn = aNames.elements();aEn.hasMoreElements();){
	    			MRG_ITaskHkp aHkp = aDBS.GetTaskHkp((String)aEn.nextElement());
	    			if(aHkp == null) continue;
	    			AT_TTicket aTicket = aHkp.GetTicket();
	    			if(aTicket == null) continue;
	    			aTNames.add(aTicket.ShortName());
	    		}
    		}catch (Throwable th) {} //don't care for a few names missing
    		result = packSameNamesTogether(aTNames);
    	}

    	// This is the fallback when no entry resolves to a ticket name.
    	if(result == null || result.length()<=0 ) result = "Merged";// Hardcoded default name

    	return result;
    }

	/**
	 * Joins names with commas, and repeated names are counted. For example, ["A","B","A"] gives
	 * "A(2),B". Order follows Hashtable enumeration, not input order.
	 */
	private String packSameNamesTogether(Vector<String> aList) {
		String result = "";
		if(aList.size() > 0){
			Hashtable aNames = new Hashtable();
			for(String aStr : aList){
				Object aObj = aNames.remove(aStr);
				if(aObj == null) aNames.put(aStr, 1);
				else{
					aNames.put(aStr, ((Integer)aObj).intValue() + 1);
				}
			}
			// create shortcut string:
			for(Enumeration aEn = aNames.keys();;){
				String aStr = (String) aEn.nextElement();
				Integer aCount = (Integer) aNames.get(aStr);
				// Only the first name is added without a leading comma.
				if(result != "") result += ",";
				if(aCount.intValue() == 1) result += aStr;
				else result += aStr + "(" + aCount +")";
				if(!aEn.hasMoreElements()) break;
			}
		}
		return result;
	}
	
	//----------------------------------------------------------------------
	//	implementation of BG_IPackable
	//----------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	public final void BG_Pack(BG_IOutputStream aOutputStream) throws IOException
	{
		aOutputStream.WriteObject(iUsedAlgorithm);
		aOutputStream.WriteObject(iDescription);
		aOutputStream.PushBG_TInt32(iHeight);
		aOutputStream.PushBG_TInt32(iWidth);
		aOutputStream.WriteObject(iEntries);
		aOutputStream.WriteObject(iRemark);
	}

	/**
	 * {@inheritDoc}
	 */
	public final void BG_UnPack(BG_IInputStream aInputStream) throws IOException
	{
		// Fields must be read in exactly the order BG_Pack writes them.
		iUsedAlgorithm = (String)aInputStream.ReadObject();
		iDescription = (String)aInputStream.ReadObject();
		iHeight = aInputStream.PullBG_TInt32();
		iWidth = aInputStream.PullBG_TInt32();
		iEntries = (Hashtable)aInputStream.ReadObject();
		iRemark = (String)aInputStream.ReadObject();
	}
	
	//----------------------------------------------------------------------
	//	implementation of BG_IHumanReadable
	//----------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	public void BG_WriteTo(PrintWriter aPrintWriter) throws IOException
	{
		BG_THumanReadableOutputStream os = new BG_THumanReadableOutputStream(aPrintWriter);
		os.IncrementIndent();
		os.WriteObject(iUsedAlgorithm, false);
		os.WriteObject(iDescription, false);
		os.WriteObject(new Integer(iHeight), false);
		os.WriteObject(new Integer(iWidth), true);
		os.WriteObject(iEntries, true);
		os.WriteObject(iRemark, false);
		os.DecrementIndent();
	}

	/**
	 * {@inheritDoc}
	 */
	public void BG_ReadFrom(StreamTokenizer aStreamTokenizer) throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream is = new BG_THumanReadableInputStream(aStreamTokenizer);
		// Fields must be read in exactly the order BG_WriteTo writes them.
		iUsedAlgorithm = (String)is.ReadObject();
		iDescription = (String)is.ReadObject();
		iHeight = ((Integer)is.ReadObject()).intValue();
		iWidth = ((Integer)is.ReadObject()).intValue();
		iEntries = (Hashtable)is.ReadObject();
		iRemark = (String)is.ReadObject();
	}
	
    /**
     * Orders entry ids by vertical position, then horizontal. Ids are looked up in the table given
     * via SetData, which must be set while sorting.
     */
    private static class MRG_TPositionComparator implements Compare{
    	private Hashtable iData = null;
    	
    	void SetData(Hashtable aData){
    		iData = aData;
    	}

    	public final boolean lessThan(Object aLeft, Object aRight) {
    		// This is true only for strictly less, because Comp returns 0 for less.
    		return Comp(aLeft, aRight) <= 0;
    	}

    	public final boolean lessThanOrEqual(Object aLeft, Object aRight) {
    		// True for less or equal (0 or 1).
    		return Comp(aLeft, aRight) <= 1;
    	}
    	
    	/**
    	 * Returns 0 for less, 1 for equal and 2 for greater.
    	 */
    	private final int Comp(Object aLeft, Object aRight){
    		int result;
    		MRG_TMergePosition aLeftP = (MRG_TMergePosition)iData.get(aLeft);
    		MRG_TMergePosition aRightP = (MRG_TMergePosition)iData.get(aRight);
    		if(aLeftP.iVPos == aRightP.iVPos){
    			if(aLeftP.iHPos < aRightP.iHPos) result = 0;
    			else if(aLeftP.iHPos == aRightP.iHPos) result = 1;
    			else result = 2;
    		}
    		else{
    			if(aLeftP.iVPos < aRightP.iVPos) result = 0;
    			else result = 2;
    		}
    		return result;
    	}
    }
}
