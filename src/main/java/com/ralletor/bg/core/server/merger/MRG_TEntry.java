/*
 * Holds one merge entry: a source file, its ink selection, page, size and options, plus hold,
 * priority and deadline scheduling state, and registers itself with its pool when built. A shared
 * static database, set through SetDataBase before any static helper, DBClone or ExpandInkSelection
 * runs, is used to delete, substitute and clone entries and to reach pools and task housekeeping
 * objects. Priority is kept as one string that may carry a secondary number after '@'. The binary
 * pack/unpack pair and the text write/read pair both move the same fields in one fixed order,
 * headed by a version string.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Hashtable;
import java.util.Vector;

public class MRG_TEntry implements MRG_IBB, Serializable, Cloneable, BG_IPackable, BG_IHumanReadable {

	/**
	 * Separates the primary priority from the secondary number, e.g. AppPrios("i", 3) gives "i@3".
	 */
	final static private char sPrioSep = '@'; 
	/**
	 * Set by SetDataBase; the static helpers, DBClone and ExpandInkSelection dereference it, so it
	 * must be set before any of them is called.
	 */
	static private MRG_IMergeDB sMergeDB = null;
	/**
	 * Fill value returned by GetFill when no "%" extension is stored.
	 */
	static private final Integer sI0 = new Integer(0);
	/**
	 * Written first when packing; BG_UnPack and BG_ReadFrom accept only "1.0" and throw for
	 * anything else.
	 */
	static private final String sCurrentVersion = "1.0";
	
	static final String sPrefix = "E";
	/**
	 * Extension key under which SetHkpRef stores the housekeeping reference.
	 */
	static final private String sHkpId = "HI";

	private String iId;
	private String iPoolId;
	private String iVersion;
	private String iMainTaskId;
	private BG_TURL iFileSpec;
	/**
	 * Holds either a String or a BG_TURL; GetJobName and GetSource branch on the actual type.
	 */
	private Object iJobNam;
	private String iJobFolder;
	private Vector iInk;
	private Vector iSelectArea;
	private int iPage;
	private int[][] iPageRange;
	private boolean iPageBundleExpansion;
	private int iSizeH;
	private int iSizeV;
	private boolean iTurn;
	private Hashtable iOptions;
	private Object iWhatEver;

	private boolean iHold;
	private boolean iInternal = false;
	private String iPriority;
	private long iDeadLine;
	private String iDeadLineId;
	/**
	 * Keys used in this class are "%" for the fill percentage set at construction and sHkpId for
	 * the housekeeping reference.
	 */
	private Hashtable iExtension;	// Hashtable with String tag and object content


	public MRG_TEntry() {
	}

	/**
	 * Registers the new id with the pool and, for non-temporary pools, stores the fill percentage;
	 * the select area is kept only when MRG_TUtlMethods.IsSelectArea returns non-null, otherwise
	 * it becomes null.
	 */
	MRG_TEntry
	(
		String					pEntryId, 
		MRG_TPool				paPool,
		BG_TURL 				pSource, 
		Object 					paSourceName,
		Vector					pInk, 
		int						paPage, 
		Vector					pSelectArea, 
		int						pSizeH, 
		int						pSizeV, 
		boolean					paTurn, 
		Hashtable				p_Opts, 
		String					pMainTaskId, 
		String					pPriority, 
		boolean					pHold, 
		long					paDeadLine
	) {
		iId          = pEntryId;
		iMainTaskId  = pMainTaskId;
		iFileSpec    = pSource;
		iJobNam      = paSourceName;
		iJobFolder   = null;
		iPoolId      = paPool.GetId();
		iInk         = pInk;
		iPage        = paPage;
		iSelectArea  = (MRG_TUtlMethods.IsSelectArea(pSelectArea) != null) ? pSelectArea : null;
		iOptions     = p_Opts;			// shared, not copied
		iSizeH       = pSizeH;
		iSizeV       = pSizeV;
		iTurn        = paTurn;
		iVersion     = sCurrentVersion;
		iWhatEver    = null;
		iExtension   = null;
		iPageRange          = null;
		iPageBundleExpansion = true;
		iHold        = pHold;
		iPriority    = pPriority;
		iDeadLine    = paDeadLine;
		iDeadLineId  = null;
		// AddMonitorInfo reads iSizeH and iSizeV, so it runs after all fields are assigned.
		paPool.AddEntry(iId);
		AddMonitorInfo(paPool);
	}

	static void SetDataBase(MRG_IMergeDB pDB) {
		sMergeDB = pDB;
	}

	final void SetId(String s) {iId = s;}

	/**
	 * Removes the id from its pool first, when that pool is found, and then from the database; an
	 * id the database does not know is ignored.
	 */
	static final void DeleteEntry(String paId) {
		MRG_TEntry lE = sMergeDB.GetEntry(paId);
		if (lE != null) {
			MRG_TPool lP = sMergeDB.GetPool(lE.iPoolId);
			if (lP != null) {
				lP.DeleteEntry(paId);
			}
			((MRG_IMergeDBS) sMergeDB).DeleteEntry(paId);
		}
	}


	/**
	 * Passes the replacement entries to the housekeeping object found through the entry's
	 * housekeeping reference (falling back to the main task id), saves that object back, and only
	 * then deletes the original entry.
	 */
	public static void SubstituteEntry(String paId, MRG_TEntry[] paV) {
		MRG_TEntry lE = sMergeDB.GetEntry(paId);
		String lHkpId = lE.GetHkpRef();
		MRG_ITaskHkp lT = null;
		if (lHkpId != null) {
			lT = ((MRG_IMergeDBS) sMergeDB).GetTaskHkp(lHkpId);
		}
		if (lT != null) {
			lT.SubstituteEntry(paId, paV);
			((MRG_IMergeDBS) sMergeDB).UpdateTaskHkp(lT);
		}
		DeleteEntry(paId);
	}

	/**
	 * Shallow field copy through Object.clone, so the Vectors and Hashtables stay shared with the
	 * copy; since the class is Cloneable the catch is not expected to run.
	 */
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		} catch(CloneNotSupportedException e) {
		}
		return o;
	}

	/**
	 * Copies through the database's CloneEntry rather than through clone().
	 */
	public MRG_TEntry DBClone() {
		return ((MRG_IMergeDBS) sMergeDB).CloneEntry(this);
	}

	/**
	 * A turned entry is never reported as pre-rotated; otherwise the "Rotate" option must be
	 * present as a numeric String, e.g. "90" gives 90 % 180 = 90, so true, while "180" gives
	 * false.
	 */
	public boolean PreRotated() {
		if (iTurn) {
			return false;
		}
		return Integer.parseInt((String) iOptions.get("Rotate")) % 180 != 0;
	}

	public final int GetHSize() {
		return iSizeH;
	}

	public final int GetVSize() {
		return iSizeV;
	}

	public final boolean GetTurn() {
		return iTurn;
	}

	public final long GetDeadLine() {
		return iDeadLine;
	}

	public final String GetId() {
		return iId;
	}

	public final Object GetWhatEver() {
		return iWhatEver;
	}

	public final String GetMainTaskId() {
		return iMainTaskId;
	}

	public final BG_TURL GetFileSpec() {
		return iFileSpec;
	}

	public final Hashtable GetOptions() {
		return iOptions;
	}

	public final Vector GetInk() {
		return iInk;
	}

	public final int GetPage() {
		return iPage;
	}

	final void SetPage(int paPage) {
		iPage = paPage;
	}

	public final int[][] GetPageRange() {
		return iPageRange;
	}

	final void SetPageRange(int[][] paPageRange) {
		iPageRange = paPageRange;
	}

	final boolean IsPageBundleExpansion() {
		return iPageBundleExpansion;
	}

	public final void SetPageBundleExpansion(final boolean bundleExpansion) {
		this.iPageBundleExpansion = bundleExpansion;
	}

	public final Vector GetSelectArea() {
		return iSelectArea;
	}

	public final void SetSelectArea(Vector pSelectArea) {
		iSelectArea = pSelectArea;
	}

	/**
	 * Reads only the horizontal scale; SetScale writes the same factor to both keys in the options
	 * table, which is shared with whoever passed it to the constructor.
	 */
	public final double GetScale() {
		return ((Double) iOptions.get("HScale")).doubleValue();
	}

	public final void SetScale(Double paFactor) {
		iOptions.put("HScale", paFactor);
		iOptions.put("VScale", paFactor);
	}

	public static final String AppPrios(String prio, int secondPrio) {
		return prio + sPrioSep + secondPrio;
	}

	/**
	 * Returns the part before '@', e.g. "n@5" gives "n"; with no '@', or '@' at index 0, the whole
	 * string is returned.
	 */
	public final String GetPriority() {
		String s = iPriority;
		int i = s.indexOf(sPrioSep);
		if(i > 0) {
			s = iPriority.substring(0, i);
		}
		return s;
	}


	/**
	 * Returns the number after '@', e.g. "n@5" gives 5; no '@', a non-numeric tail or any other
	 * failure yields 0.
	 */
	public final int GetPriority2() {
		int p = 0;
		try {
			int i = iPriority.indexOf(sPrioSep);
			if(i > 0) {
				p = Integer.parseInt(iPriority.substring(i+1));
			}
		}catch(Throwable t) {
			p = 0;
		}
		return p;
	}

	/**
	 * A String is returned as is, a BG_TURL yields its file name, and null or any other type
	 * yields null.
	 */
	public final String GetJobName() {
		String lJN = null;
		if (iJobNam != null) {
			if (iJobNam instanceof String) {
				lJN = (String) iJobNam;
			} else if (iJobNam instanceof BG_TURL) {
				lJN = ((BG_TURL) iJobNam).FileName();
			}
		}
		return lJN;
	}

	public final BG_TURL GetSource() {
		BG_TURL lJN = null;
		if (iJobNam != null && iJobNam instanceof BG_TURL) {
			lJN = (BG_TURL) iJobNam;
		}
		return lJN;
	}

	public final String GetPoolId() {
		return iPoolId;
	}

	public final boolean IsOnHold() {
		return iHold;
	}

	public final void HoldEntry() {
		iHold = true;
	}

	public final void ReleaseEntry() {
		iHold = false;
	}

	public final void SetWhatEver(Object p) {
		iWhatEver = p;
	}

	public final void SetPriority(String pPriority) {
		iPriority = pPriority;
	}

	final String GetDeadLineId() {
		return iDeadLineId;
	}

	final void SetDeadLineId(String pDLId) {
		iDeadLineId = pDLId;
	}

	final Hashtable GetExtension() {
		return iExtension;
	}

	final void SetExtension(Hashtable p) {
		iExtension = p;
	}

	final void SetInternal(boolean pIsInternal) {
		iInternal = pIsInternal;
	}

	final boolean IsInternal() {
		return iInternal;
	}

	/**
	 * Creates the extension table on first use so the reference can be stored.
	 */
	final void SetHkpRef(String paId) {
		if (iExtension == null)
			SetExtension(new Hashtable(5));
		GetExtension().put(sHkpId, paId);
	}

	/**
	 * Without a stored housekeeping reference the main task id is used, which is what
	 * SubstituteEntry relies on to find the housekeeping object.
	 */
	final String GetHkpRef() {
		String lS = null;
		if (iExtension != null)
			lS = (String) iExtension.get(sHkpId);
		if (lS == null)
			lS = iMainTaskId;
		return lS;
	}

	/**
	 * Returns the percentage stored by AddMonitorInfo, or 0 for entries of temporary pools or
	 * without extensions.
	 */
	public final Integer GetFill() {
		Integer lFill = null;
		if (iExtension != null)
			lFill = (Integer) iExtension.get("%");
		if (lFill == null)
			lFill = sI0;
		return lFill;
	}

	final String GetJobFolder() {
		return iJobFolder;
	}

	final void SetJobFolder(String p) {
		iJobFolder = p;
	}


	/**
	Forces an entry out: releases the hold, sets the immediate priority
	keeping the secondary priority, and returns the pool id <br>	
	*/
	public String ForceOut() {
		// The secondary priority must be read before iPriority is replaced, e.g. "n@5" becomes
		// "i@5".
		int lP = GetPriority2();
		iHold = false;
		iPriority = AppPrios("i", lP);
		return iPoolId;
	}

	/**
	 * Fill is the entry's share of the pool area as a percentage, e.g. 500x400 in a 1000x800 pool
	 * gives 0.5 * 0.5 = 0.25, stored as 25; a non-positive pool size or an exception while reading
	 * it leaves 0.
	 */
	private final void AddMonitorInfo(MRG_TPool pPool) {
		if (pPool.IsTemporary()) {
			return;
		}
		if (iExtension == null) {
			iExtension = new Hashtable(5);
		}
		double lFill = 0;
		try {
			double lW = pPool.GetHSize();
			double lH = pPool.GetVSize();
			if (lW > 0 && lH > 0) {
				lFill = ((double) iSizeH) / lW * (((double) iSizeV) / lH);
			}
		} catch (Throwable t) {
		}
		iExtension.put("%", new Integer((int) Math.round(lFill * 100)));
	}


	/**
	 * Builds one database clone per element of iInk, each with iInk replaced by that single
	 * element; mi advances only on success, so a failed clone leaves a null at the end of the
	 * array rather than a gap.
	 */
	MRG_TEntry[] ExpandInkSelection() {
		MRG_TEntry[] lM = new MRG_TEntry[iInk.size()];
		int mi = 0;
		for (int i = 0; i < iInk.size(); i++) {
			try {
				MRG_TEntry lE = ((MRG_IMergeDBS) sMergeDB).CloneEntry(this);
				lE.iInk = (Vector) iInk.elementAt(i);
				lM[mi++] = lE;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lM;
	}

	/* ======================== Packing ======================== */
	public final void BG_Pack(BG_IOutputStream pOut) throws IOException {
		// The write order must match BG_UnPack exactly; the deadline goes last as a raw long on
		// the data output stream.
		pOut.WriteObject(iVersion);
		pOut.WriteObject(iId);
		pOut.WriteObject(iPoolId);
		pOut.WriteObject(iMainTaskId);
		pOut.WriteObject(iFileSpec);
		pOut.WriteObject(iJobNam);
		pOut.WriteObject(iJobFolder);
		pOut.WriteObject(iInk);
		pOut.PushBG_TInt32(iPage);
		// The page range matrix is written as a Vector; Vect2intMatrix turns it back on read.
		pOut.WriteObject(MRG_TUtlMethods.intMatrix2Vect(iPageRange));
		pOut.PushBG_TBool(iPageBundleExpansion);
		pOut.WriteObject(iSelectArea);
		pOut.PushBG_TInt32(iSizeH);
		pOut.PushBG_TInt32(iSizeV);
		pOut.PushBG_TBool(iTurn);
		pOut.WriteObject(iOptions);
		pOut.WriteObject(iWhatEver);
		pOut.WriteObject(iExtension);
		pOut.PushBG_TBool(iHold);
		pOut.WriteObject(iPriority);
		pOut.WriteObject(iDeadLineId);
		pOut.GetDataOutputStream().writeLong(iDeadLine);
	}  /* BG_Pack */

	public final void BG_UnPack(BG_IInputStream pIn) throws IOException {
		// The version string selects the layout; only "1.0" is read, any other version raises
		// IOException.
		iVersion = (String) pIn.ReadObject();
		if (iVersion.compareTo("1.0") == 0) {
			iId          = (String) pIn.ReadObject();
			iPoolId      = (String) pIn.ReadObject();
			iMainTaskId  = (String) pIn.ReadObject();
			iFileSpec    = (BG_TURL)pIn.ReadObject();
			iJobNam      = pIn.ReadObject();
			iJobFolder   = (String) pIn.ReadObject();
			iInk         = (Vector) pIn.ReadObject();
			iPage        = pIn.PullBG_TInt32();
			iPageRange   = MRG_TUtlMethods.Vect2intMatrix((Vector) pIn.ReadObject());
			iPageBundleExpansion = pIn.PullBG_TBool();
			iSelectArea  = (Vector) pIn.ReadObject();
			iSizeH       = pIn.PullBG_TInt32();
			iSizeV       = pIn.PullBG_TInt32();
			iTurn        = pIn.PullBG_TBool();
			iOptions     = (Hashtable)pIn.ReadObject();
			iWhatEver    = pIn.ReadObject();
			iExtension   = (Hashtable)pIn.ReadObject();
			iHold        = pIn.PullBG_TBool();
			iPriority    = (String) pIn.ReadObject();
			iDeadLineId  = (String) pIn.ReadObject();
    		iDeadLine    = pIn.GetDataInputStream().readLong();
		} else {
			throw new IOException(iVersion + " no conversion supplied");
		}
	}  /* BG_UnPack */

/* ======================== Text IO ======================== */
	public void BG_WriteTo(java.io.PrintWriter paSW) throws java.io.IOException {
		// The field order must match BG_ReadFrom; primitives are written boxed as Integer, Boolean
		// and Long so the reader can cast them back.
		BG_THumanReadableOutputStream lOut = new BG_THumanReadableOutputStream(paSW);
		String lInd = lOut.IncrementIndent();
		lOut.WriteObject(iVersion                                         , false);
		lOut.WriteObject(iId                                              , false);
		lOut.WriteObject(iPoolId                                          , false);
		lOut.WriteObject(iMainTaskId                                      , true); paSW.print(lInd);
		lOut.WriteObject(iFileSpec                                        , false);
		lOut.WriteObject(iJobNam                                          , true); paSW.print(lInd);
		lOut.WriteObject(iJobFolder                                       , true); paSW.print(lInd);
		lOut.WriteObject(iInk                                             , true); paSW.print(lInd);
		lOut.WriteObject(new Integer(iPage)                               , false);
		lOut.WriteObject(MRG_TUtlMethods.intMatrix2Vect(iPageRange)       , true); paSW.print(lInd);
		lOut.WriteObject((iPageBundleExpansion ? Boolean.TRUE : Boolean.FALSE), true); paSW.print(lInd);
  		lOut.WriteObject(iSelectArea                                      , false);
		lOut.WriteObject(new Integer(iSizeH)                              , false);
		lOut.WriteObject(new Integer(iSizeV)                              , false);
		lOut.WriteObject((iTurn ? Boolean.TRUE  : Boolean.FALSE)          , true); paSW.print(lInd);
		lOut.WriteObject(iOptions                                         , true); paSW.print(lInd);
		lOut.WriteObject(iWhatEver                                        , true); paSW.print(lInd);
		lOut.WriteObject(iExtension                                       , true); paSW.print(lInd);
		lOut.WriteObject((iHold ? Boolean.TRUE  : Boolean.FALSE)          , false);
		lOut.WriteObject(iPriority                                        , false);
		lOut.WriteObject(iDeadLineId                                       , false);
		lOut.WriteObject(new Long(iDeadLine)                              , false);
		lOut.DecrementIndent();
	} /* BG_WriteTo */

	public void BG_ReadFrom(java.io.StreamTokenizer paST) throws java.io.IOException, BG_EHRSyntaxError {
		// Reads the fields in the order BG_WriteTo writes them, unboxing each primitive with the
		// matching wrapper cast.
		BG_THumanReadableInputStream lIn = new BG_THumanReadableInputStream(paST);
		iVersion = (String) lIn.ReadObject();
		if (iVersion.compareTo("1.0") == 0) {
			iId          = (String) lIn.ReadObject();
			iPoolId      = (String) lIn.ReadObject();
			iMainTaskId  = (String) lIn.ReadObject();
			iFileSpec    = (BG_TURL)lIn.ReadObject();
			iJobNam      = lIn.ReadObject();
			iJobFolder   = (String) lIn.ReadObject();
			iInk         = (Vector) lIn.ReadObject();
			iPage        = ((Integer) lIn.ReadObject()).intValue();
			iPageRange   = MRG_TUtlMethods.Vect2intMatrix((Vector) lIn.ReadObject());
			iPageBundleExpansion = ((Boolean)lIn.ReadObject()).booleanValue();
			iSelectArea  = (Vector) lIn.ReadObject();
			iSizeH       = ((Integer) lIn.ReadObject()).intValue();
			iSizeV       = ((Integer) lIn.ReadObject()).intValue();
			iTurn        = ((Boolean) lIn.ReadObject()).booleanValue();
			iOptions     = (Hashtable) lIn.ReadObject();
			iWhatEver    = lIn.ReadObject();
			iExtension   = (Hashtable) lIn.ReadObject();
			iHold        = ((Boolean) lIn.ReadObject()).booleanValue();
			iPriority    = (String) lIn.ReadObject();
			iDeadLineId  = (String) lIn.ReadObject();
			iDeadLine    = ((Long) lIn.ReadObject()).longValue();
		} else {
			throw new IOException(iVersion + " no conversion supplied");
		}
	} /* BG_ReadFrom */
}
