package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_EMaxLocationsException;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TOrderBy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

/**
 * Client-side proxy for the "job" server calls. Each job, customer and order query has its own
 * open-id field, so at most one query of each kind can be open per proxy. Column lengths are
 * cached in static arrays shared by all proxies.
 */
public final class J_TProxy extends ELM_TProxy {

	/**
	 * An open query whose id equals this value has no result set on the server. Close then sends
	 * no RPC, and the fetch methods return null.
	 */
	private static final Integer sQueryNoResults = Integer.valueOf(-1);

	/** Select all job parameters */
	public static final Short sJPAll = Short.valueOf((short) 1);

	/** Select barcode job parameters */
	public static final Short sJPBCs = Short.valueOf((short) 2);

	/** Select all job parameters but barcode job parameters */
	public static final Short sJPAllExcBCs = Short.valueOf((short) 3);

	/** Select s&r job parameters */
	public static final Short sJPSRs = Short.valueOf((short) 4);

	/** Select all job parameters but barcode, s&r job parameters */
	public static final Short sJPAllExcBCSRs = Short.valueOf((short) 5);

	/** Select smartnames job parameters */
	public static final Short sJPSNs = Short.valueOf((short) 6);

	/** Select all job parameters but barcode, s&r, smartnames job parameters */
	public static final Short sJPAllExcBCSRSNs = Short.valueOf((short) 7);

	/** Select all job parameters but s&r, smartnames job parameters */
	public static final Short sJPAllExcSRSNs = Short.valueOf((short) 8);

	/**
	 * Each array is filled once, with one entry per name in the matching J_IIF column table and -1
	 * where the server reported no length. It stays null until a fetch succeeds.
	 */
	private static volatile int[] sJobColLengths;
	private static volatile int[] sOrdColLengths;
	private static volatile int[] sCatColLengths;
	private static volatile int[] sJPColLengths;
	private static volatile int[] sCusColLengths;
	private static volatile int[] sInkColLengths;
	private static volatile int[] sLocColLengths;

	/**
	 * Non-null while a job query is open. The Open methods refuse to start a second query until
	 * Close clears this.
	 */
	private Integer iQueryJobsId;
	private Integer iQueryCustomersId;
	private Integer iQueryOrdersId;

	/**
	 * Serializes iterateJobs calls with each other. Direct QueryJobsOpen/Close callers do not take
	 * this lock.
	 */
	private Object iQueryJobsLock = new Object();
	private Object iQueryCustomersLock = new Object();

	/** Prefix of job parameter template names */
	public static final String sJPTemplPrefix = "jp.";

	/** Category of job parameter template names */
	public static final String sJPTemplCategory = "jp";

	static {
		// A failure is swallowed, so later Loc.translate calls, such as those in MsgInfo2Str, may
		// not translate.
		try {
			Loc.addDatabase("jobserver");
		} catch (/* Few */Throwable T) {
			// Nothing to report, loc won't work later on
		}
	}

	/**
	 * Client side use
	 * 
	 * @param aAddress
	 * @throws Exception
	 */
	public J_TProxy(String aAddress) throws Exception {
		super(aAddress);
		ini1();
	}

	/**
	 * @param aAddress
	 * @param aConnected if true, column info is re-synced whenever the connection is made
	 */
	public J_TProxy(String aAddress, boolean aConnected) throws Exception {
		// With aConnected, lengths are pushed to the wrappers only when the observer sees the
		// connection come up; without it, ini1 runs here as in the one-argument constructor.
		super(aAddress, aConnected);
		if (aConnected) {
			iSrv.setConnectionObserver(new TConnectedObserver());
		} else {
			ini1();
		}
	}

	@Override
	public void CancelConnection() {
		// Open queries are closed before super.CancelConnection(), while the close RPCs can still
		// be sent. Errors are ignored so one failing close does not stop the others or the cancel.
		// Each Close clears its id even when its RPC fails.
		if (iQueryJobsId != null) {
			try {
				QueryJobsClose();
			} catch (Throwable T) {
			}
		}
		if (iQueryCustomersId != null) {
			try {
				QueryCustomersClose();
			} catch (Throwable T) {
			}
		}
		if (iQueryOrdersId != null) {
			try {
				QueryOrdersClose();
			} catch (Throwable T) {
			}
		}
		super.CancelConnection();
	}

	/**
	 * Each ...ColumnLength call is made only to trigger the one-time fetch; its result is
	 * discarded and the index only has to be valid. The arrays are static and never reset here, so
	 * a second call, such as after a reconnect, only re-applies cached lengths.
	 */
	private void ini1() {

		/**
		 * Propagate the length to related dependent classes
		 */
		JobColumnLength((short) 3);
		// Null means the fetch failed, so the wrapper keeps whatever lengths it had.
		if (sJobColLengths != null) {
			J_TJobWrapper.SetLengths(sJobColLengths);
		}

		OrdColumnLength((short) 1);
		if (sOrdColLengths != null) {
			J_TOrderWrapper.SetLengths(sOrdColLengths);
		}

		CatColumnLength((short) 1);
		if (sCatColLengths != null) {
			J_TCatWrapper.SetLengths(sCatColLengths);
		}

		CusColumnLength((short) 1);
		if (sCusColLengths != null) {
			J_TCustomerWrapper.SetLengths(sCusColLengths);
		}

		InkColumnLength((short) 2);
		if (sInkColLengths != null) {
			J_TInkWrapper.SetLengths(sInkColLengths);
		}

		LocColumnLength((short) 0);
		if (sLocColLengths != null) {
			J_TLocationWrapper.SetLengths(sLocColLengths);
		}
	}

	/**
	 * Reset and re-sync connection dependent data
	 *
	 */
	private class TConnectedObserver implements Consumer<Boolean> {

		@Override
		public void accept(Boolean aNewVal) {
			// Only a transition to connected re-syncs; disconnect events are ignored.
			if (Boolean.TRUE.equals(aNewVal)) {
				ini1();
			}
		}
	}

	/**
	 * Get the Job column name for the requested column index
	 * 
	 * @param aCol Column number, see also corresponding wrapper
	 *             <code>getCol....</code> functions
	 * @return Column name for given column
	 */
	public static String JobColumnName(short aCol) {
		return J_IIF.sJobCols[aCol];
	}

	/**
	 * Get length for given column
	 * 
	 * @param aCol index, see also corresponding wrapper<code>getCol....</code>
	 *             functions
	 * @return Column length, or -1 if undefined
	 */
	public synchronized int JobColumnLength(short aCol) {
		// aCol must be a valid index into J_IIF.sJobCols. During the first fetch, a bad index is
		// caught and printed and -1 is returned. Once cached, the exception reaches the caller.
		int retval = -1;
		// synchronized guards only this instance, and the array is static. volatile makes the
		// array stored here visible to other proxies' threads.
		if (sJobColLengths == null) {
			try {
				// If the RPC fails, the array stays null and the next call retries the fetch.
				Hashtable req = MakeRPC("job", "jci", null, null, null);
				Hashtable ht = (Hashtable) iSrv.RPC(40000, req);
				sJobColLengths = new int[J_IIF.sJobCols.length];
				Integer i;
				for (int j = 0; j < J_IIF.sJobCols.length; j++) {
					i = (Integer) ht.get(J_IIF.sJobCols[j]);
					// A column the server did not report gets -1, the same value as "undefined".
					sJobColLengths[j] = (i != null) ? i.intValue() : -1;
				}
				retval = sJobColLengths[aCol];
			} catch /* Few */(Throwable T) {
				T.printStackTrace();
			}
		} else {
			retval = sJobColLengths[aCol];
		}
		return retval;
	}

	/**
	 * Returns Ink column name
	 * 
	 * @param aCol Column number, see also corresponding wrapper
	 *             <code>getCol....</code> functions
	 */
	public static String InkColumnName(short aCol) {
		return J_IIF.sInkCols[aCol];
	}

	/**
	 * Returns maximum length for given Ink column
	 * 
	 * @param aCol Column number, see also corresponding wrapper
	 *             <code>getCol....</code> functions
	 */
	public synchronized int InkColumnLength(short aCol) {
		// Same lazy one-time fetch as JobColumnLength, for ink columns ("inkci").
		int retval = -1;
		if (sInkColLengths == null) {
			try {
				Hashtable req = MakeRPC("job", "inkci", null, null, null);
				Hashtable ht = (Hashtable) iSrv.RPC(40000, req);
				sInkColLengths = new int[J_IIF.sInkCols.length];
				Integer i;
				for (int j = 0; j < J_IIF.sInkCols.length; j++) {
					i = (Integer) ht.get(J_IIF.sInkCols[j]);
					sInkColLengths[j] = (i != null) ? i.intValue() : -1;
				}
				retval = sInkColLengths[aCol];
			} catch /* Few */(Throwable T) {
				T.printStackTrace();
			}
		} else {
			retval = sInkColLengths[aCol];
		}
		return retval;
	}

	/**
	 * Returns Order column name
	 * 
	 * @param aCol Column number, see also corresponding wrapper
	 *             <code>getCol....</code> functions
	 */
	public static String OrdColumnName(short aCol) {
		return J_IIF.sOrdCols[aCol];
	}

	/**
	 * Returns maximum length for given Order column
	 * 
	 * @param aCol Column number, see also corresponding wrapper
	 *             <code>getCol....</code> functions
	 */
	public synchronized int OrdColumnLength(short aCol) {
		// Same lazy one-time fetch as JobColumnLength, for order columns ("oci").
		int retval = -1;
		if (sOrdColLengths == null) {
			try {
				Hashtable req = MakeRPC("job", "oci", null, null, null);
				Hashtable ht = (Hashtable) iSrv.RPC(40000, req);
				sOrdColLengths = new int[J_IIF.sOrdCols.length];
				Integer i;
				for (int j = 0; j < J_IIF.sOrdCols.length; j++) {
					i = (Integer) ht.get(J_IIF.sOrdCols[j]);
					sOrdColLengths[j] = (i != null) ? i.intValue() : -1;
				}
				retval = sOrdColLengths[aCol];
			} catch /* Few */(Throwable T) {
				T.printStackTrace();
			}
		} else {
			retval = sOrdColLengths[aCol];
		}
		return retval;
	}

	/**
	 * Returns Category column name
	 * 
	 * @param aCol Column number, see also corresponding wrapper
	 *             <code>getCol....</code> functions
	 */
	public static String CatColumnName(short aCol) {
		return J_IIF.sCatCols[aCol];
	}

	/**
	 * Returns maximum length for given Category column
	 * 
	 * @param aCol Column number, see also corresponding wrapper
	 *             <code>getCol....</code> functions
	 */
	public synchronized int CatColumnLength(short aCol) {
		// Same lazy one-time fetch as JobColumnLength, for category columns ("cci").
		int retval = -1;
		if (sCatColLengths == null) {
			try {
				Hashtable req = MakeRPC("job", "cci", null, null, null);
				Hashtable ht = (Hashtable) iSrv.RPC(40000, req);
				sCatColLengths = new int[J_IIF.sCatCols.length];
				Integer i;
				for (int j = 0; j < J_IIF.sCatCols.length; j++) {
					i = (Integer) ht.get(J_IIF.sCatCols[j]);
					sCatColLengths[j] = (i != null) ? i.intValue() : -1;
				}
				retval = sCatColLengths[aCol];
			} catch /* Few */(Throwable T) {
				T.printStackTrace();
			}
		} else {
			retval = sCatColLengths[aCol];
		}
		return retval;
	}

	/**
	 * Returns Location column name
	 * 
	 * @param aCol Column number, see also corresponding wrapper
	 *             <code>getCol....</code> functions
	 */
	public static String LocColumnName(short aCol) {
		return J_IIF.sLocationCols[aCol];
	}

	/**
	 * Returns maximum length for given Location column
	 * 
	 * @param aCol Column number, see also corresponding wrapper
	 *             <code>getCol....</code> functions
	 */
	public synchronized int LocColumnLength(short aCol) {
		// Same lazy one-time fetch as JobColumnLength, for location columns ("lci").
		int retval = -1;
		if (sLocColLengths == null) {
			try {
				Hashtable req = MakeRPC("job", "lci", null, null, null);
				Hashtable ht = (Hashtable) iSrv.RPC(40000, req);
				sLocColLengths = new int[J_IIF.sLocationCols.length];
				Integer i;
				for (int j = 0; j < J_IIF.sLocationCols.length; j++) {
					i = (Integer) ht.get(J_IIF.sLocationCols[j]);
					sLocColLengths[j] = (i != null) ? i.intValue() : -1;
				}
				retval = sLocColLengths[aCol];
			} catch /* Few */(Throwable T) {
				T.printStackTrace();
			}
		} else {
			retval = sLocColLengths[aCol];
		}
		return retval;
	}

	/**
	 * Get the JobParam column name for the requested column index
	 * 
	 * @param aCol Column number, see also corresponding wrapper
	 *             getCol....functions
	 * @return Column name for given column
	 */
	static String JobParamColumnName(short aCol) {
		return J_IIF.sJobParamCols[aCol];
	}

	/**
	 * Get length for given JP column
	 * 
	 * @param aCol index, see also corresponding wrapper<code>getCol....</code>
	 *             functions
	 * @return Column length, or -1 if undefined
	 */
	public int JobParamColumnLength(short aCol) {
		// Same lazy fetch as JobColumnLength for job parameter columns ("jpci"), but this method
		// is not synchronized.
		int retval = -1;
		if (sJPColLengths == null) {
			try {
				Hashtable req = MakeRPC("job", "jpci", null, null, null);
				Hashtable ht = (Hashtable) iSrv.RPC(40000, req);
				sJPColLengths = new int[J_IIF.sJobParamCols.length];
				Integer i;
				for (int j = 0; j < J_IIF.sJobParamCols.length; j++) {
					i = (Integer) ht.get(J_IIF.sJobParamCols[j]);
					sJPColLengths[j] = (i != null) ? i.intValue() : -1;
				}
				retval = sJPColLengths[aCol];
			} catch /* Few */(Throwable T) {
				T.printStackTrace();
			}
		} else {
			retval = sJPColLengths[aCol];
		}
		return retval;
	}

	/**
	 * Get the Customer column name for the requested column index
	 * 
	 * @param aCol Column number, see also corresponding wrapper <code>getCol....</code>
	 *             functions
	 * @return Column name for given column
	 */
	static String CusColumnName(short aCol) {
		return J_IIF.sCusCols[aCol];
	}

	/**
	 * Get length for given Customer column
	 * 
	 * @param aCol index, see also corresponding wrapper <code>getCol....</code>
	 *             functions
	 * @return Column length, or -1 if undefined
	 */
	public synchronized int CusColumnLength(short aCol) {
		// Same lazy one-time fetch as JobColumnLength, for customer columns ("cuci").
		int retval = -1;
		if (sCusColLengths == null) {
			try {
				Hashtable req = MakeRPC("job", "cuci", null, null, null);
				Hashtable ht = (Hashtable) iSrv.RPC(40000, req);
				sCusColLengths = new int[J_IIF.sCusCols.length];
				Integer i;
				for (int j = 0; j < J_IIF.sCusCols.length; j++) {
					i = (Integer) ht.get(J_IIF.sCusCols[j]);
					sCusColLengths[j] = (i != null) ? i.intValue() : -1;
				}
				retval = sCusColLengths[aCol];
			} catch /* Few */(Throwable T) {
				T.printStackTrace();
			}
		} else {
			retval = sCusColLengths[aCol];
		}
		return retval;
	}

	/**
	 * Switches a job
	 * 
	 * @return the resulting job wrapper, or null
	 */
	public J_TJobWrapper SwitchJob(String aCraFol, String aJDFIn1, String aJDFIn2) throws Exception {
		J_TJobWrapper retval = null;
		Hashtable req = MakeRPC("job", "switchj", aCraFol, aJDFIn1, aJDFIn2);
		Object o = iSrv.RPC(30000, req);
		// Any reply that is not a job wrapper, including null, yields null.
		if (o != null && o instanceof J_TJobWrapper) {
			return (J_TJobWrapper) o;
		}
		return retval;
	}

	/**
	 * Creates a job in the system, using default values for all the other settings
	 * 
	 * @param aJobWrapper JobWrapper to submit
	 * @param aStream     if true then JDF files expected in CRA folder, else JDF bytes expected
	 * @return Job ID
	 */
	public String CreateJob(J_TJobWrapper aJobWrapper, boolean aStream) throws Exception {
		return CreateJob(aJobWrapper, aStream, null, null);
	}

	/**
	 * Creates a job in the system. If an existing jobID is provided, then the job will be a
	 * copy of that existing job.
	 * 
	 * @param aJobWrapper  JobWrapper to submit
	 * @param aStream      if true then JDF files expected in CRA folder, else JDF bytes expected
	 * @param aExistJobNan Job ID of the source job, or null
	 * @param aFlags       optional flags; if flag 2 or 3 is set, the call doesn't wait for the
	 *                     server
	 * @return Job ID
	 */
	public String CreateJob(J_TJobWrapper aJobWrapper, boolean aStream, String aExistJobNan,
			boolean[] aFlags) throws Exception {
		String retval = null;
		Hashtable req = MakeRPC("job", "jcrea", aJobWrapper, (aStream) ? Boolean.TRUE : Boolean.FALSE,
				aExistJobNan);
		// RPC timeout in ms
		int mDel = 3 * 60 * 1000;
		// When non-null, aFlags must have at least 4 entries, because indexes 2 and 3 are read.
		if (aFlags != null) {
			req.put("P4", boolsToVector(aFlags));
			if (aFlags[2]) {
				mDel = 0;
			} else if (aFlags[3]) {
				mDel = 0;
			}
		}

		// Both wrapper changes are made before the RPC. The dirty flags are cleared after it
		// whether or not a job ID came back.
		aJobWrapper.setScopeMode("PDF");
		aJobWrapper.ClearDirtyFlag(32768);
		Object reply = iSrv.RPC(mDel, req);
		retval = (reply instanceof String) ? (String) reply : null;
		// A null reply, for example from a call that does not wait, leaves the wrapper's JID
		// unchanged.
		if (retval != null) {
			aJobWrapper.setJID(retval);
		}
		aJobWrapper.ClearDirtyFlags();
		return retval;
	}

	/**
	 * Builds the JobWrapper and scopes and registers files from existing source.
	 * 
	 * @param aFile      pointing to JobFolder
	 * @param aOaOptions null or e.g."-prescan"
	 * @return New JobWrapper
	 */
	public J_TJobWrapper ResurrectJob(BG_TURL aFile, String aOaOptions) throws Exception {
		return ResurrectJob(aFile, aOaOptions, null);
	}

	/**
	 * Builds the JobWrapper and scopes and registers files from existing source.
	 * 
	 * @param aFile       pointing to JobFolder
	 * @param aOaOptions  null or e.g."-prescan"
	 * @param aJobWrapper If not null, the given job wrapper will be updated, instead of creating a
	 *                    new wrapper
	 * @return New JobWrapper
	 */
	public J_TJobWrapper ResurrectJob(BG_TURL aFile, String aOaOptions, J_TJobWrapper aJobWrapper)
			throws Exception {
		J_TJobWrapper retval = null;
		Hashtable req = MakeRPC("job", "rsj", aFile, aOaOptions, aJobWrapper);
		Object o = iSrv.RPC(90000, req);
		// Any reply that is not a job wrapper yields null, also when aJobWrapper was passed in to
		// be updated.
		if (o != null && o instanceof J_TJobWrapper) {
			return (J_TJobWrapper) o;
		}
		return retval;
	}

	/**
	 * Deletes a job
	 * 
	 * @param aJobID  Any job ID
	 * @param aTokens flags; if flag 0 or 1 is set, the call doesn't wait for the server
	 * @return false if file delete error, true otherwise
	 */
	public boolean DeleteJob(String aJobID, boolean[] aTokens) throws Exception {
		// aTokens must be non-null, since boolsToVector reads its length here. If flags 0 and 1
		// are both read, it needs at least 2 entries.
		Hashtable req = MakeRPC("job", "jdel", aJobID, boolsToVector(aTokens), null);
		// RPC timeout in ms
		int mDel = 3 * 60 * 1000;
		if (aTokens != null) {
			if (aTokens[0]) {
				mDel = 0;
			} else if (aTokens[1]) {
				mDel = 0;
			}
		}
		// The server reply is unboxed directly, so it must be a Boolean.
		return ((Boolean) iSrv.RPC(mDel, req)).booleanValue();
	}

	/**
	 * Creates a job in the system and removes the 'old' one.
	 * 
	 * @see J_TProxy#CreateJob(J_TJobWrapper, boolean)
	 * @param aJobWrapper  JobWrapper to submit
	 * @param aStream      See CreateJob(..)
	 * @param aExistJobNan See CreateJob(..)
	 * @param aFlags       See CreateJob(..)
	 * @param aDelFlags    See DeleteJob(..)
	 */
	public String CopyDeleteJob(J_TJobWrapper aJobWrapper, boolean aStream, String aExistJobNan,
			boolean[] aFlags, boolean[] aDelFlags) throws Exception {
		// Both checks run before anything is sent, so a rejected call changes nothing on the
		// server.
		if (aExistJobNan == null) {
			throw new Exception("Specify source Job.");
		}
		if (aFlags == null) {
			throw new Exception("Specify source Job(2).");
		}
		// The source job is deleted only after CreateJob returns. If the create throws, the source
		// stays.
		String retval = CreateJob(aJobWrapper, aStream, aExistJobNan, aFlags);
		DeleteJob(aExistJobNan, aDelFlags);
		return retval;
	}

	/**
	 * Demotes a job
	 *
	 */
	public boolean DemoteJob(String aJobID) throws Exception {
		Hashtable req = MakeRPC("job", "jdem", aJobID, null, null);
		// RPC timeout in ms
		int mDel = 3 * 60 * 1000;
		return ((Boolean) iSrv.RPC(mDel, req)).booleanValue();
	}

	/**
	 * Relocates the job
	 * 
	 * @param aJobID    Any job ID
	 * @param aNewFile  Points to folder to link directly to
	 * @param aRecovery recouple relocated job
	 * @param aNoGUI    no GUI flag
	 *
	 */
	public boolean ReLocateJob(String aJobID, BG_TURL aNewFile, boolean aRecovery, boolean aNoGUI)
			throws Exception {
		Hashtable req = MakeRPC("job", "jrel", aJobID, aNewFile,
				(aRecovery) ? Boolean.TRUE : Boolean.FALSE);
		req.put("P4", (aNoGUI) ? Boolean.TRUE : Boolean.FALSE);
		// Timeout 0, the value CreateJob and DeleteJob use when they do not wait.
		return ((Boolean) iSrv.RPC(0, req)).booleanValue();
	}

	/**
	 * Archives the job
	 * 
	 * @see J_TProxy#ReLocateJob(String, BG_TURL, boolean, boolean)
	 * @param aJobID         Any job ID
	 * @param aPathToAddFrel relative path
	 */
	public boolean ArchiveJob(String aJobID, String aPathToAddFrel) throws Exception {
		Hashtable req = MakeRPC("job", "jarch", aJobID, aPathToAddFrel, null);
		// RPC timeout in ms
		int mDel = 3 * 60 * 1000;
		return ((Boolean) iSrv.RPC(mDel, req)).booleanValue();
	}

	/**
	 * Updates info in JobWrapper object to database.<br>
	 * Will only modify what has been changed in the wrapper.
	 * 
	 * @param aJobWrapper Wrapper containing Job ID, and ONLY what needs changing
	 * @return amount of changes, -1 if erroneous
	 */
	public int UpdateJob(J_TJobWrapper aJobWrapper) throws Exception {
		return DoUpdateJobCall(aJobWrapper, true);
	}

	/**
	 * Updates info in JobWrapper object to database without creating a cloud event.<br>
	 * Will only modify what has been changed in the wrapper.
	 * 
	 * @param aJobWrapper Wrapper containing Job ID, and ONLY what needs changing
	 * @return amount of changes, -1 if erroneous
	 */
	public int UpdateJobNoCloudEvent(J_TJobWrapper aJobWrapper) throws Exception {
		return DoUpdateJobCall(aJobWrapper, false);
	}

	/**
	 * RPC wrapper to update J_TJobWrapper
	 * 
	 * @param aJobWrapper        Wrapper containing Job ID, and ONLY what needs changing
	 * @param aCreateCloudEvent  Create cloud event
	 * @return amount of changes, -1 if erroneous
	 */
	private int DoUpdateJobCall(J_TJobWrapper aJobWrapper, boolean aCreateCloudEvent) throws Exception {
		int retval = -1;
		Hashtable updcols = aJobWrapper.GetColsToUpd();
		// A wrapper with nothing to update returns -1 without any RPC.
		if (updcols != null) {
			Hashtable req = MakeRPC("job", "jupd", aJobWrapper.getJID(), updcols,
					Boolean.valueOf(aCreateCloudEvent));
			retval = ((Integer) iSrv.RPC(3 * 60 * 1000, req)).intValue();
			// Dirty flags are kept when the server reports 0 changes, so the same columns are sent
			// again on the next update.
			if (retval > 0) {
				aJobWrapper.ClearDirtyFlags();
			}
		}
		return retval;
	}

	/**
	 * Sets the invited users of the specified job
	 *
	 */
	public int setJobInvited(String aJobId, List<String> aInvited) throws Exception {
		Hashtable req = MakeRPC("job", "jsetinvited", aJobId, aInvited, null);
		return ((Number) iSrv.RPC(90000, req)).intValue();
	}

	/**
	 * Detaches the job from the cloud
	 * 
	 * @param aJobId      The job ID
	 * @param aCloudJobId The cloud job ID
	 */
	public int UncloudifyJob(String aJobId, String aCloudJobId) throws Exception {
		Hashtable req = MakeRPC("job", "juncloudify", aJobId, aCloudJobId, null);
		return ((Number) iSrv.RPC(90000, req)).intValue();
	}

	/**
	 * Applies a template to a job
	 * 
	 * @param aComment flags passed on to the server
	 */
	public void ApplyTemplJob(String aJobID, String aRemTemplate, boolean[] aComment)
			throws Exception {
		Hashtable req = MakeRPC("job", "japplytempl", aJobID, aRemTemplate, boolsToVector(aComment));
		// RPC timeout in ms
		int mDel = 3600 * 1000;
		iSrv.RPC(mDel, req);
	}

	/**
	 * Retrieve information from the job with the given ID
	 * 
	 * @param aJobID job ID
	 * @return Job wrapper, or null
	 */
	public J_TJobWrapper GetJob(String aJobID) throws Exception {
		if (aJobID == null) {
			return null;
		}

		Hashtable req = MakeRPC("job", "jinfo", aJobID, null, null);
		Object o = iSrv.RPC(180000, req);
		if (o instanceof J_TJobWrapper) {
			return (J_TJobWrapper) o;
		}
		return null;
	}

	/**
	 * Retrieve information from the job with the given order info
	 * 
	 * @param aOrderId    order ID
	 * @param aOrderPosNr May be null
	 * @return Job wrapper, or null
	 */
	public J_TJobWrapper GetJobByOrder(String aOrderId, String aOrderPosNr) throws Exception {
		boolean flag;
		if (aOrderId == null) {
			return null;
		}
		J_TJobWrapper retval = null;
		J_TJobWrapper[] allJobs = null;
		DB_TFilterSet fs = new DB_TFilterSet();
		// An empty position number is treated like null and matches rows where that column IS
		// NULL.
		flag = aOrderPosNr != null && aOrderPosNr.length() > 0;
		if (flag) {
			fs.Add(new DB_TFilter(JobColumnName((short) 2), " = ", aOrderPosNr));
		} else {
			fs.Add(new DB_TFilter(JobColumnName((short) 2), " IS NULL ", null));
		}
		fs.Add(new DB_TFilter(JobColumnName((short) 1), " = ", aOrderId));
		// Combines the two filters added before it. Selector column 5 below orders the matches,
		// and only the first is returned.
		fs.AddAnd();

		short[] os = new short[1];
		os[0] = 5;

		// QueryJobsAll returns every match, although only the first is used.
		allJobs = QueryJobsAll(fs, os);
		if (allJobs != null && allJobs.length > 0) {
			retval = allJobs[0];
		}
		return retval;
	}

	/**
	 * Retrieve information from jobs with the given order info
	 * 
	 * @param aOrderId order to get all jobs for
	 * @return Job wrappers
	 */
	public J_TJobWrapper[] GetJobsByOrder(String aOrderId) throws Exception {
		if (aOrderId == null) {
			return null;
		}
		DB_TFilterSet fs = new DB_TFilterSet();
		fs.Add(new DB_TFilter(JobColumnName((short) 1), " = ", aOrderId));

		// aSelect is null, so no selector is sent.
		return QueryJobsAll(fs, null);
	}

	/**
	 * Retrieve information from the job with the given name
	 * 
	 * @param aJobIDName job name
	 * @return Job wrapper, or null
	 */
	public J_TJobWrapper GetJobByName(String aJobIDName) throws Exception {
		if (aJobIDName == null) {
			return null;
		}

		Hashtable req = MakeRPC("job", "gjbn", aJobIDName, null, null);
		Object o = iSrv.RPC(30000, req);
		if (o instanceof J_TJobWrapper) {
			return (J_TJobWrapper) o;
		}
		return null;
	}

	/**
	 * Tries to find job via internalID or jobname
	 * 
	 * @param aJobIDIn as JobID value
	 * @return JobWrapper
	 * @see #GetJob
	 * @see #GetJobByName
	 */
	public J_TJobWrapper GetJobByIDOrName(String aJobIDIn) throws Exception {
		if (aJobIDIn == null) {
			return null;
		}
		J_TJobWrapper aRet = GetJob(aJobIDIn);
		// An ID lookup that finds nothing falls back to treating the same string as a job name.
		if (aRet == null) {
			/**
			 * Hmm, maybe it's the name, try that
			 */
			aRet = GetJobByName(aJobIDIn);
		}
		return aRet;
	}

	/**
	 * retrieve information from the job with the given clientJobRef
	 * 
	 * @param aCusID customer ID
	 * @param aRef   Customer job ref
	 * @return Job wrapper, or null
	 */
	public J_TJobWrapper GetJobByCustomer(String aCusID, String aRef) throws Exception {
		if (aRef == null) {
			return null;
		}
		J_TJobWrapper retval = null;
		J_TJobWrapper[] allJobs = null;
		DB_TFilterSet fs = new DB_TFilterSet();
		// aCusID is not checked, so a null customer is sent as the filter value.
		fs.Add(new DB_TFilter(JobColumnName((short) 13), " = ", aRef));
		fs.Add(new DB_TFilter(JobColumnName((short) 9), " = ", aCusID));
		fs.AddAnd();

		short[] os = new short[1];
		os[0] = 5;

		allJobs = QueryJobsAll(fs, os);
		if (allJobs != null && allJobs.length > 0) {
			retval = allJobs[0];
		}
		return retval;
	}

	/**
	 * Retrieve information from the job with the given cloud reference id
	 * 
	 * @param aJobCrsIf cloud reference id
	 * @return Job wrapper, or null
	 */
	public J_TJobWrapper GetJobByCloudId(String aJobCrsIf) throws Exception {
		if (aJobCrsIf == null) {
			return null;
		}
		Hashtable req = MakeRPC("job", "jinfobycloudid", aJobCrsIf, null, null);
		Object o = iSrv.RPC(180000, req);
		if (o instanceof J_TJobWrapper) {
			return (J_TJobWrapper) o;
		}
		return null;
	}

	/**
	 * Stores JDF for the job using given serialized data
	 * 
	 * @param aJobID        Job Id
	 * @param aJobTicket    Job ticket name
	 * @param aSerlzdData   Serialized data
	 * @param aaUpdDatabase optional indication for update of database
	 */
	public BG_TURL StoreJobJDF(String aJobID, String aJobTicket, byte[] aSerlzdData,
			boolean aaUpdDatabase) throws Exception {
		Hashtable req = MakeRPC("job", "storejdf", aJobID, aJobTicket, new BG_TDataBlock(aSerlzdData));
		req.put("P4", (aaUpdDatabase) ? Boolean.TRUE : Boolean.FALSE);

		Object o = iSrv.RPC(180000, req);
		BG_TURL turl = null;
		// A reply that is not a BG_TURL, including null, yields null.
		if (o != null && o instanceof BG_TURL) {
			turl = (BG_TURL) o;
		}
		return turl;
	}

	/**
	 * Query on the job data (called once)
	 * 
	 * @param aFilters Filters to apply, onto "Jobs" table
	 * @param aSelect  Selectors (opt.)
	 *
	 * @see #QueryJobsClose
	 * @return row count reported by the server
	 */
	public int QueryJobsOpen(DB_TFilterSet aFilters, short[] aSelect) throws Exception {
		return QueryJobsOpen(aFilters, aSelect, false);
	}

	/**
	 * Query on the job data (called once)
	 * 
	 * @param aFilters Filters to apply, onto "Jobs" table
	 * @param aSelect  Selectors (opt.)
	 * @param aNeverIdle Do not leave in pool when idle
	 * @see #QueryJobsClose
	 * @return row count reported by the server
	 */
	private int QueryJobsOpen(DB_TFilterSet aFilters, short[] aSelect, boolean aNeverIdle) throws Exception {
		// Refuses a second open query. The Close method must run first, even for a query that had
		// no results.
		if (iQueryJobsId != null) {
			throw new IllegalStateException("Close previous query first.");
		}

		// The reply vector holds the query id at index 0 and the row count at index 1.
		Hashtable req = MakeRPC("job", "jqs", aFilters, Arr2ShortVec(aSelect), null);
		if (aNeverIdle) {
			// Set only by the iterate methods, which open and close the query themselves.
			req.put("neverIdle", true);
		}
		Vector v = (Vector) iSrv.RPC(3600 * 1000, req);
		iQueryJobsId = (Integer) v.elementAt(0);
		return ((Integer) v.elementAt(1)).intValue();
	}

	/**
	 * Query on the job and customer data (called once)
	 * 
	 * @param aFilters Filters to apply
	 * @param aOrderBy sort order
	 *
	 * @see #QueryJobsClose
	 * @return row count reported by the server
	 */
	public int QueryJobsJoinedCusOpen(DB_TFilterSet aFilters, DB_TOrderBy aOrderBy)
			throws Exception {
		return QueryJobsJoinedCusOpen(aFilters, aOrderBy, false);
	}

	/**
	 * Query on the job and customer data (called once)
	 * 
	 * @param aFilters Filters to apply
	 * @param aOrderBy sort order
	 * @param aNeverIdle Do not leave in pool when idle
	 * @see #QueryJobsClose
	 * @return row count reported by the server
	 */
	private int QueryJobsJoinedCusOpen(DB_TFilterSet aFilters, DB_TOrderBy aOrderBy, boolean aNeverIdle)
			throws Exception {
		// Shares iQueryJobsId with QueryJobsOpen, so a joined query and a plain job query cannot
		// be open at the same time. QueryJobsClose ends either one.
		if (iQueryJobsId != null) {
			throw new IllegalStateException("Close previous query first.");
		}

		Hashtable req = MakeRPC("job", "jqjcs", aFilters, aOrderBy, null);
		if (aNeverIdle) {
			req.put("neverIdle", true);
		}
		Vector v = (Vector) iSrv.RPC(3600 * 1000, req);
		iQueryJobsId = (Integer) v.elementAt(0);
		return ((Integer) v.elementAt(1)).intValue();
	}

	/**
	 * Clean up query result for jobs
	 * 
	 * @see #QueryJobsOpen
	 */
	public void QueryJobsClose() throws Exception {
		if (iQueryJobsId == null) {
			throw new IllegalStateException("No query active.");
		}
		// A no-results query has nothing to release on the server.
		if (!iQueryJobsId.equals(sQueryNoResults)) {
			try {
				Hashtable req = MakeRPC("job", "jqc", iQueryJobsId, null, null);
				iSrv.RPC(60000, req);
			} catch (Exception E) {
				throw E;
			} finally {
				// Cleared even when the close RPC throws, so a failed close never blocks the next
				// open.
				iQueryJobsId = null;
			}
		} else {
			iQueryJobsId = null;
		}
	}

	/**
	 * Wrappers for records in the specified range
	 * 
	 * @param aFrom starting with 1
	 * @param aTo   last record
	 * @return JobWrappers [0..]
	 */
	public J_TJobWrapper[] QueryJobs(int aFrom, int aTo) throws Exception {
		// aFrom and aTo are 1-based and inclusive; for example, 1..25 returns up to 25 wrappers.
		// The result is null for a no-results query.
		if (iQueryJobsId == null) {
			throw new IllegalStateException("No query active.");
		}
		J_TJobWrapper[] retval = null;
		if (!iQueryJobsId.equals(sQueryNoResults)) {
			Hashtable req = MakeRPC("job", "jqg", (iQueryJobsId), Integer.valueOf(aFrom),
					Integer.valueOf(aTo));
			req.put("PZIPPED", Boolean.TRUE);
			Vector vTemp = (Vector) iSrv.RPC(4 * 60 * 1000, req);
			retval = new J_TJobWrapper[vTemp.size()];
			vTemp.copyInto(retval);
		}
		return retval;
	}

	/**
	 * Wrappers for records in the specified range
	 * 
	 * @param aFrom starting with 1
	 * @param aTo   last record
	 * @return Objects[][] (0 = JobWrappers, 1 = CustomerWrappers)
	 */
	public Object[][] QueryJobsJoinedCus(int aFrom, int aTo) throws Exception {
		if (iQueryJobsId == null) {
			throw new IllegalStateException("No query active.");
		}
		Object[][] retval = null;
		if (!iQueryJobsId.equals(sQueryNoResults)) {
			Hashtable req = MakeRPC("job", "jqjcg", (iQueryJobsId), Integer.valueOf(aFrom),
					Integer.valueOf(aTo));
			req.put("PZIPPED", Boolean.TRUE);
			Vector vTemp = (Vector) iSrv.RPC(4 * 60 * 1000, req);
			synchronized (vTemp) {
				// The server sends a flat list of job, customer, job, customer, and so on. For
				// example, 5 elements give (5 + 1) / 2 = 3 rows, and the last row has only a job
				// with a null customer.
				retval = new Object[(vTemp.size() + 1) / 2][2];
				int i = 0;
				Iterator it = vTemp.iterator();
				while (it.hasNext()) {
					retval[i][0] = it.next();
					if (it.hasNext()) {
						// The row index advances only after a full pair. An odd trailing job ends
						// the loop.
						retval[i++][1] = it.next();
					} else {
						break;
					}
				}
			}
		}
		return retval;
	}

	/**
	 * Returns all matches in the result (use only when result are a relatively small amount)
	 * 
	 * @param aFilters Filters to apply, onto "Jobs" table
	 * @param aSelect  Selectors (opt.)
	 * @return JobWrappers[] with specified properties filled
	 * @see #QueryJobs(int, int)
	 */
	public J_TJobWrapper[] QueryJobsAll(DB_TFilterSet aFilters, short[] aSelect)
			throws Exception {
		Hashtable req = MakeRPC("job", "jqa", (aFilters), Arr2ShortVec(aSelect), null);
		req.put("PZIPPED", Boolean.TRUE);
		// 9990 * 1000 = 9,990,000 ms, about 2.8 hours, since the whole result comes back in one
		// reply.
		Vector v = (Vector) iSrv.RPC(9990 * 1000, req);
		J_TJobWrapper[] retval = new J_TJobWrapper[v.size()];
		v.copyInto(retval);
		return retval;
	}

	public int listJobs(List<J_TJobWrapper> aList, DB_TFilterSet aFilters, short[] aSelect,
			int aFrom, int aTo) throws Exception {
		// Stateless paging: no query id is kept. "total" counts all matches, while "hits" holds
		// only the aFrom..aTo page, so the return value can exceed aList's size.
		BGM_TRequest mReq = BGM_TRequest.builder().timeout(60000)
				.method("lj", aFilters != null ? aFilters : BG_TAnyNull.sInstance, Arr2ShortVec(aSelect),
						aFrom, aTo)
				.zipped().build();
		Hashtable mReply = (Hashtable) iSrv.RPC(mReq);
		int mTotal = ((Number) mReply.get("total")).intValue();
		List mHits = (List) mReply.get("hits");

		// aList is always cleared, so a reply without hits leaves it empty.
		aList.clear();
		if (mHits != null) {
			aList.addAll(mHits);
		}
		return mTotal;
	}

	public int listJobsJoinCus(List<BG_IHumanReadable> aList, DB_TFilterSet aFilters,
			DB_TOrderBy aSorters, int aFrom, int aTo) throws Exception {
		BGM_TRequest mReq = BGM_TRequest.builder().timeout(60000)
				.method("ljc", aFilters != null ? aFilters : BG_TAnyNull.sInstance,
						aSorters, aFrom, aTo)
				.zipped().build();
		Hashtable mReply = (Hashtable) iSrv.RPC(mReq);
		int mTotal = ((Number) mReply.get("total")).intValue();
		List mHits = (List) mReply.get("hits");

		aList.clear();
		if (mHits != null) {
			aList.addAll(mHits);
		}
		return mTotal;
	}

	public int findJob(DB_TFilterSet aConstraints, short[] aSearchCols, String aText)
			throws Exception {
		// The server reply is returned as a plain int.
		return ((Number) iSrv.RPC(30000, "fj",
				new Object[] { aConstraints != null ? aConstraints : BG_TAnyNull.sInstance,
						Arr2ShortVec(aSearchCols), aText })).intValue();
	}

	/**
	 * Copies the job files to a new location
	 * 
	 * @param aOldJobNamePath source
	 * @param aNewJobNamePath destination
	 * @param aRelToSrcJDF    flag passed on to the server
	 *
	 * @return Translated messages if applicable, null otherwise
	 */
	public String[] CopyJobFiles(String aOldJobNamePath, String aNewJobNamePath, boolean aRelToSrcJDF)
			throws Exception {

		Hashtable h = MakeRPC("job", "jcf", aOldJobNamePath, aNewJobNamePath,
				(aRelToSrcJDF) ? Boolean.TRUE : Boolean.FALSE);
		String[] ss = null;
		// Timeout -1. A reply that is not a Vector gives null; otherwise each entry is a message
		// key plus parameters, translated by MsgInfo2Str.
		Object oResult = iSrv.RPC(-1, h);
		if (oResult instanceof Vector) {
			ss = MsgInfo2Str((Vector) oResult);
		}
		return ss;
	}

	/**
	 * Sets the actor to a job in the JobServer
	 * 
	 * @param aJobID string format
	 * @param aActor user name
	 */
	public int SetJobActor(String aJobID, String aActor) throws Exception {
		if (aActor == null || aJobID == null) {
			return -1;
		}
		// A fresh wrapper carries only JID, actor and actor date, so UpdateJob sends just those
		// changes.
		J_TJobWrapper jw = new J_TJobWrapper();
		jw.setJID(aJobID);
		jw.setActor(aActor);
		jw.setActorDate(new Date());
		return UpdateJob(jw);
	}

	/**
	 * Sets an icon identifying the Job
	 * 
	 * @param aJobID string format
	 * @param aImg   image (will be stored as BG_TDataBlock)
	 */
	public void SetJobIcon(String aJobID, Object aImg) throws Exception {
		// A null image is sent as BG_TAnyNull.sInstance. A BG_TDataBlock is sent unchanged.
		// Anything else is serialized with BG_TOutputStream, which GetJobIcon reverses with
		// BG_TInputStream.
		Object aParam = BG_TAnyNull.sInstance;
		if (aImg != null) {
			if (aImg instanceof BG_TDataBlock) {
				aParam = aImg;
			} else {
				BGM_TByteArrayOutputStream baos = new BGM_TByteArrayOutputStream(8192);
				(new BG_TOutputStream(baos)).WriteObject(aImg);
				aParam = new BG_TDataBlock(baos.GetBuf());
			}
		}
		Hashtable req = MakeRPC("job", "jic_s", aJobID, aParam, null);
		iSrv.RPC(180000, req);
	}

	/**
	 * Gets a stored icon identifying the Job, to be cast to the type it has been given
	 * 
	 * @param aJobID string format
	 */
	public Object GetJobIcon(String aJobID) throws Exception {
		if (aJobID == null) {
			return null;
		}
		Object retval = null;
		Hashtable req = MakeRPC("job", "jic_g", aJobID, null, null);
		Object o = iSrv.RPC(180000, req);
		// Any other reply, such as no stored icon, yields null.
		if (o instanceof BG_TDataBlock) {
			byte[] bytesIn = ((BG_TDataBlock) o).GetData();
			retval = new BG_TInputStream(new ByteArrayInputStream(bytesIn)).ReadObject();
		}
		return retval;
	}

	/**
	 * Whether or not job has an icon set
	 * 
	 * @param aJobID string format
	 */
	public boolean HasJobIcon(String aJobID) throws Exception {
		if (aJobID == null) {
			return false;
		}
		Hashtable req = MakeRPC("job", "jic_h", aJobID, null, null);
		return ((Boolean) iSrv.RPC(60000, req)).booleanValue();
	}

	/**
	 * Sets (or clears) an icon candidate for identifying the Job
	 * 
	 * @param aJobID  string format
	 * @param aStream Url to image
	 * @param aClear  clear flag
	 */
	public boolean SetJobIconCandidate(String aJobID, BG_TURL aStream, boolean aClear)
			throws Exception {
		if (aJobID == null) {
			return false;
		}
		if (aStream == null) {
			return false;
		}
		Hashtable req = MakeRPC("job", "jic_c", aJobID, aStream, (aClear) ? Boolean.TRUE : Boolean.FALSE);
		return ((Boolean) iSrv.RPC(60000, req)).booleanValue();
	}

	/**
	 * Get all stored values
	 */
	public J_TJobParamWrapper[] GetJobParameters(String aJobID) throws Exception {
		return GetJobParameters(aJobID, sJPAll);
	}

	/**
	 * Get stored values <br>
	 *
	 * @param aMode <code>sJPAll</code><br>
	 *              <code>sJPBCs</code><br>
	 *              <code>sJPAllExcBCs</code><br>
	 *              <code>sJPSRs</code><br>
	 *              <code>sJPAllExcBCSRs</code><br>
	 *              <code>sJPSNs</code><br>
	 *              <code>sJPAllExcBCSRSNs</code><br>
	 *              <code>sJPAllExcSRSNs</code><br>
	 */
	public J_TJobParamWrapper[] GetJobParameters(String aJobID, Short aMode) throws Exception {
		List<J_TJobParamWrapper> li = GetJobParametersList(aJobID, aMode);
		if (li == null) {
			return null;
		}
		J_TJobParamWrapper[] rett = new J_TJobParamWrapper[li.size()];
		li.toArray(rett);
		return rett;
	}

	/**
	 * Get stored values
	 *
	 * @param aMode <code>sJPAll</code><br>
	 *              <code>sJPBCs</code><br>
	 *              <code>sJPAllExcBCs</code><br>
	 *              <code>sJPSRs</code><br>
	 *              <code>sJPAllExcBCSRs</code><br>
	 *              <code>sJPSNs</code><br>
	 *              <code>sJPAllExcBCSRSNs</code><br>
	 *              <code>sJPAllExcSRSNs</code><br>
	 */
	public List<J_TJobParamWrapper> GetJobParametersList(String aJobID, Short aMode)
			throws Exception {
		if (aJobID == null) {
			return null;
		}
		Hashtable req = MakeRPC("job", "jpget", aJobID, aMode, null);
		req.put("PZIPPED", Boolean.TRUE);
		List<J_TJobParamWrapper> rett = (List<J_TJobParamWrapper>) iSrv.RPC(180000, req);
		return rett;
	}

	/**
	 * Get stored values names only<br>
	 * Remark: names are sorted case ignore
	 *
	 * @param aMode <code>sJPAll</code><br>
	 *              <code>sJPBCs</code><br>
	 *              <code>sJPAllExcBCs</code><br>
	 *              <code>sJPSRs</code><br>
	 *              <code>sJPAllExcBCSRs</code><br>
	 *              <code>sJPSNs</code><br>
	 *              <code>sJPAllExcBCSRSNs</code><br>
	 *              <code>sJPAllExcSRSNs</code><br>
	 */
	public String[] GetJobParameterNames(String aJobID, Short aMode) throws Exception {
		if (aJobID == null) {
			return null;
		}
		Hashtable req = MakeRPC("job", "jpgetn", aJobID, aMode, null);
		Vector v = (Vector) iSrv.RPC(180000, req);
		String[] retval = new String[v.size()];
		v.copyInto(retval);
		// The server's order is replaced by a case-insensitive sort on the client.
		Arrays.sort(retval, String.CASE_INSENSITIVE_ORDER);
		return retval;
	}

	public static boolean IsOfMode(J_TJobParamWrapper aJPW, Short aMode) {
		// Each mode maps to a test on the wrapper's flags. An unknown or null mode matches
		// nothing.
		if (sJPAll.equals(aMode)) {
			return true;
		} else if (sJPBCs.equals(aMode)) {
			return aJPW.isBarCode();
		} else if (sJPSRs.equals(aMode)) {
			return aJPW.isStepRepeat();
		} else if (sJPSNs.equals(aMode)) {
			return aJPW.isJDFSmartName();
		} else if (sJPAllExcBCs.equals(aMode)) {
			return !aJPW.isBarCode();
		} else if (sJPAllExcBCSRs.equals(aMode)) {
			return (!aJPW.isBarCode() && !aJPW.isStepRepeat());
		} else if (sJPAllExcBCSRSNs.equals(aMode)) {
			return (!aJPW.isBarCode() && !aJPW.isStepRepeat() && !aJPW.isJDFSmartName());
		} else if (sJPAllExcSRSNs.equals(aMode)) {
			return (!aJPW.isStepRepeat() && !aJPW.isJDFSmartName());
		}
		return false;
	}

	/**
	 * Get stored value for a specific parameter
	 * 
	 * @return value
	 */
	public J_TJobParamWrapper Get1JobParameter(String aJobID, String aName) throws Exception {
		if (aJobID == null) {
			return null;
		}
		if (aName == null) {
			return null;
		}
		Hashtable req = MakeRPC("job", "jpget1", aJobID, aName, null);
		Object o = iSrv.RPC(90000, req);
		// Any reply that is not a job parameter wrapper yields null.
		if (o != null && o instanceof J_TJobParamWrapper) {
			return (J_TJobParamWrapper) o;
		}
		return null;
	}

	/**
	 * Add stored values
	 */
	public void AddJobParameters(J_TJobParamWrapper[] aValues) throws Exception {
		// A null array becomes a null list, which is sent as is.
		AddJobParameters(JP2Vec(aValues));
	}

	/**
	 * Add stored values
	 */
	public void AddJobParameters(List<J_TJobParamWrapper> aValues) throws Exception {
		Hashtable req = MakeRPC("job", "jpadd", aValues, null, null);
		iSrv.RPC(180000, req);
	}

	/**
	 * Update stored values
	 *
	 * @param aValues JP's to update
	 */
	public void UpdJobParameters(J_TJobParamWrapper[] aValues) throws Exception {
		UpdJobParameters(JP2Vec(aValues));
	}

	/**
	 * Update stored values
	 *
	 * @param aValues JP's to update
	 */
	public void UpdJobParameters(List<J_TJobParamWrapper> aValues) throws Exception {
		Hashtable req = MakeRPC("job", "jpupd", aValues, null, null);
		iSrv.RPC(180000, req);
	}

	/**
	 * Deletes stored parameters
	 */
	public void DelJobParameters(J_TJobParamWrapper[] aValues) throws Exception {
		DelJobParameters(JP2Vec(aValues));
	}

	/**
	 * Deletes stored parameters
	 */
	public void DelJobParameters(List<J_TJobParamWrapper> aValues) throws Exception {
		Hashtable req = MakeRPC("job", "jpdel", aValues, null, null);
		iSrv.RPC(180000, req);
	}

	/**
	 * Utility method, replaces job parameters
	 *
	 * @param aSrcJID ID of source job
	 * @param aTrgJID ID of target job
	 * @param aValues wrappers to further deal with
	 * @return result numbers
	 */
	public int[] ReplJobParameters(String aSrcJID, String aTrgJID, J_TJobParamWrapper[] aValues)
			throws Exception {
		return ReplJobParameters(aSrcJID, aTrgJID, JP2Vec(aValues));
	}

	/**
	 * Utility method, replaces job parameters
	 *
	 * @param aSrcJID ID of source job
	 * @param aTrgJID ID of target job
	 * @param aValues wrappers to further deal with
	 * @return result numbers
	 */
	public int[] ReplJobParameters(String aSrcJID, String aTrgJID, List<J_TJobParamWrapper> aValues)
			throws Exception {
		Hashtable req = MakeRPC("job", "jprepl", aSrcJID, aTrgJID, aValues);
		Vector v = (Vector) iSrv.RPC(180000, req);
		// One int per element of the server's reply vector; each element must be an Integer.
		int[] retval = new int[v.size()];
		for (int i = 0; i < v.size(); i++) {
			retval[i] = ((Integer) v.elementAt(i)).intValue();
		}
		return retval;
	}

	/**
	 * Gets the inks
	 * 
	 * @param aJobID string format
	 * @return wrappers (null if no job ID given)
	 */
	public J_TInkWrapper[] GetJobInks(String aJobID) throws Exception {
		List<J_TInkWrapper> li = GetJobInksList(aJobID);
		if (li == null) {
			return null;
		}
		J_TInkWrapper[] rett = new J_TInkWrapper[li.size()];
		li.toArray(rett);
		return rett;
	}

	/**
	 * Gets the inks
	 * 
	 * @param aJobID string format
	 * @return wrappers (null if no job ID given)
	 */
	public List<J_TInkWrapper> GetJobInksList(String aJobID) throws Exception {
		if (aJobID == null) {
			return null;
		}
		return (List<J_TInkWrapper>) iSrv.RPC(180 * 1000, MakeRPC("job", "jiget", aJobID, null, null));
	}

	/**
	 * Deletes all Inks vested in given Job
	 * 
	 * @param aJobID string format
	 */
	public void DelJobInks(String aJobID) throws Exception {
		if (aJobID == null) {
			return;
		}
		Hashtable req = MakeRPC("job", "jidel", aJobID, null, null);
		iSrv.RPC(180 * 1000, req);
	}

	/**
	 * Sets the inks of given Job
	 * 
	 * @param aJobID string format
	 * @param aJIWs  Ink wrappers
	 */
	public void SetJobInks(String aJobID, J_TInkWrapper[] aJIWs) throws Exception {
		// aJIWs must be non-null, because JInk2Vec reads its length.
		setJobInks(aJobID, JInk2Vec(aJIWs));
	}

	/**
	 * Sets the inks of given Job
	 * 
	 * @param aJobID string format
	 * @param aJIWs  Ink wrappers
	 */
	public void setJobInks(String aJobID, List<J_TInkWrapper> aJIWs) throws Exception {
		Hashtable req = MakeRPC("job", "jiset", aJobID, aJIWs, null);
		iSrv.RPC(180000, req);
	}

	/**
	 * Adds a customer to the system
	 * 
	 * @param aCustomerWrapper <code>Id</code> must be provided
	 * @return Id if all is ok
	 */
	public String CreateCustomer(J_TCustomerWrapper aCustomerWrapper) throws Exception {
		// The ID is checked on the client; a null or empty ID throws before any RPC.
		if (aCustomerWrapper.getId() == null || aCustomerWrapper.getId().length() <= 0) {
			throw new Exception("No ID");
		}
		Hashtable req = MakeRPC("job", "ccrea", aCustomerWrapper, null, null);
		return (String) iSrv.RPC(180000, req);
	}

	/**
	 * Deletes a customer from the system
	 *
	 * @return <code>true</code> if customer found and deleted, false otherwise
	 */
	public boolean DeleteCustomer(String aCustomerID) throws Exception {
		Hashtable req = MakeRPC("job", "cdel", aCustomerID, null, null);
		// Any reply other than Boolean.TRUE, including null, counts as not deleted.
		return Boolean.TRUE.equals(iSrv.RPC(180000, req));
	}

	/**
	 * Deletes customers from the system
	 *
	 * @return result per customer
	 */
	public List<Boolean> DeleteCustomer(List<String> aCustomerID) throws Exception {
		Hashtable req = MakeRPC("job", "cdel", aCustomerID, null, null);
		List<Boolean> tmp = (List<Boolean>) iSrv.RPC(180000, req);
		return tmp;
	}

	/**
	 * Updates info in CustomerWrapper object to database. <br>
	 * Will only modify what has been changed in the wrapper.
	 * 
	 * @param aCustomerWrapper Wrapper containing Customer ID, and ONLY what needs changing
	 * @return amount of changes, -1 if erroneous
	 */
	public int UpdateCustomer(J_TCustomerWrapper aCustomerWrapper) throws Exception {
		int retval = -1;
		Hashtable updcols = aCustomerWrapper.GetColsToUpd();
		// Same rules as DoUpdateJobCall: no RPC without changed columns, and dirty flags cleared
		// only on a positive count.
		if (updcols != null) {
			Hashtable req = MakeRPC("job", "cupd", aCustomerWrapper.getId(), updcols, null);
			retval = ((Integer) iSrv.RPC(180000, req)).intValue();
			if (retval > 0) {
				aCustomerWrapper.ClearDirtyFlags();
			}
		}
		return retval;
	}

	/**
	 * Retrieve information from the customer with the given ID
	 * 
	 * @param aCustomerIDName customer ID
	 * @return Customer wrapper, or null
	 */
	public J_TCustomerWrapper GetCustomer(String aCustomerIDName) throws Exception {
		if (aCustomerIDName == null) {
			return null;
		}

		Hashtable req = MakeRPC("job", "cinfo", aCustomerIDName, null, null);
		Object o = iSrv.RPC(180000, req);
		if (o instanceof J_TCustomerWrapper) {
			return (J_TCustomerWrapper) o;
		}
		return null;
	}

	/**
	 * Retrieve information from the customer with the given cloud reference id
	 * 
	 * @param aCPEJobRef cloud reference id
	 * @return Customer wrapper, or null
	 */
	public J_TCustomerWrapper GetCustomerViaCloudId(String aCPEJobRef) throws Exception {
		if (aCPEJobRef == null) {
			return null;
		}
		Hashtable req = MakeRPC("job", "cinfovcid", aCPEJobRef, null, null);
		Object o = iSrv.RPC(180000, req);
		if (o instanceof J_TCustomerWrapper) {
			return (J_TCustomerWrapper) o;
		}
		return null;
	}

	/**
	 * Query on the data (called once)
	 *
	 * @param aFilters Filters to apply
	 * @param aSelect  Selectors (opt.)
	 * @see #QueryCustomersClose
	 * @return row count reported by the server
	 */
	public int QueryCustomersOpen(DB_TFilterSet aFilters, short[] aSelect) throws Exception {
		return QueryCustomersOpen(aFilters, aSelect, false);
	}

	/**
	 * Query on the data (called once)
	 *
	 * @param aFilters Filters to apply
	 * @param aSelect  Selectors (opt.)
	 * @param aNeverIdle Do not leave in pool when idle
	 * @see #QueryCustomersClose
	 * @return row count reported by the server
	 */
	private int QueryCustomersOpen(DB_TFilterSet aFilters, short[] aSelect, boolean aNeverIdle)
			throws Exception {
		// Same one-open-query rule as QueryJobsOpen, tracked separately for customers.
		if (iQueryCustomersId != null) {
			throw new IllegalStateException("Close previous (customer) query first.");
		}

		Hashtable req = MakeRPC("job", "cqs", (aFilters), Arr2ShortVec(aSelect), null);
		if (aNeverIdle) {
			req.put("neverIdle", true);
		}
		Vector v = (Vector) iSrv.RPC(3600 * 1000, req);
		iQueryCustomersId = (Integer) v.elementAt(0);
		return ((Integer) v.elementAt(1)).intValue();
	}

	/**
	 * Clean up query result for customers
	 * 
	 * @see #QueryCustomersOpen
	 */
	public void QueryCustomersClose() throws Exception {
		if (iQueryCustomersId == null) {
			throw new IllegalStateException("No (customer) query active.");
		}
		if (!iQueryCustomersId.equals(sQueryNoResults)) {
			try {
				Hashtable req = MakeRPC("job", "cqc", iQueryCustomersId, null, null);
				iSrv.RPC(60000, req);
			} catch (Exception E) {
				throw E;
			} finally {
				// Cleared even when the close RPC throws, so a failed close never blocks the next
				// open.
				iQueryCustomersId = null;
			}
		} else {
			iQueryCustomersId = null;
		}
	}

	/**
	 * Wrappers for records in the specified range
	 * 
	 * @param aFrom starting with 1
	 * @param aTo   last record
	 * @return CustomerWrappers [0..]
	 */
	public J_TCustomerWrapper[] QueryCustomers(int aFrom, int aTo) throws Exception {
		// aFrom and aTo are 1-based and inclusive. The result is null for a no-results query.
		if (iQueryCustomersId == null) {
			throw new IllegalStateException("No (customer) query active.");
		}
		J_TCustomerWrapper[] retval = null;
		if (!iQueryCustomersId.equals(sQueryNoResults)) {
			Hashtable req = MakeRPC("job", "cqg", (iQueryCustomersId), Integer.valueOf(aFrom),
					Integer.valueOf(aTo));
			req.put("PZIPPED", Boolean.TRUE);
			Vector v = (Vector) iSrv.RPC(4 * 60 * 1000, req);
			retval = new J_TCustomerWrapper[v.size()];
			v.copyInto(retval);
		}
		return retval;
	}

	/**
	 * Find text in the active customer query
	 * 
	 * @param aText Text to search for
	 * 
	 * @return row of the match as reported by the server, -1 if the query has no results
	 */
	public int QueryCustomersFind(String aText) throws Exception {
		// -1 is returned without an RPC for a no-results query. An inactive query throws.
		int retval = -1;
		if (iQueryCustomersId == null) {
			throw new IllegalStateException("No customer query active.");
		}
		if (!iQueryCustomersId.equals(sQueryNoResults)) {
			Hashtable req = MakeRPC("job", "cqf", (iQueryCustomersId), aText, null);
			retval = ((Number) iSrv.RPC(120 * 1000, req)).intValue();
		}
		return retval;
	}

	public int listCustomers(List<J_TCustomerWrapper> aList, DB_TFilterSet aFilters,
			short[] aSelect, int aFrom, int aTo) throws Exception {
		// Same stateless paging as listJobs: the return value is the full total, and aList holds
		// only the requested page.
		BGM_TRequest mReq = BGM_TRequest.builder().timeout(60000)
				.method("lc", aFilters != null ? aFilters : BG_TAnyNull.sInstance,
						Arr2ShortVec(aSelect), aFrom, aTo)
				.zipped().build();
		Hashtable mReply = (Hashtable) iSrv.RPC(mReq);

		int mTotal = ((Number) mReply.get("total")).intValue();
		List mHits = (List) mReply.get("hits");

		aList.clear();
		if (mHits != null) {
			aList.addAll(mHits);
		}
		return mTotal;
	}

	public int findCustomer(DB_TFilterSet aConstraints, short[] aSearchCols, String aText)
			throws Exception {
		return ((Number) iSrv.RPC(30000, "fc",
				new Object[] { aConstraints != null ? aConstraints : BG_TAnyNull.sInstance,
						Arr2ShortVec(aSearchCols), aText })).intValue();
	}

	public String CreateOrder(J_TOrderWrapper aOrderWrapper) throws Exception {
		Hashtable req = MakeRPC("job", "ocrea", aOrderWrapper, null, null);
		return (String) iSrv.RPC(180000, req);
	}

	public boolean DeleteOrder(String aOrderID) throws Exception {
		Hashtable req = MakeRPC("job", "odel", aOrderID, null, null);
		return ((Boolean) iSrv.RPC(180000, req)).booleanValue();
	}

	public int UpdateOrder(J_TOrderWrapper aOrderWrapper) throws Exception {
		int retval = -1;
		Hashtable updcols = aOrderWrapper.GetColsToUpd();
		// Same rules as DoUpdateJobCall: no RPC without changed columns, and dirty flags cleared
		// only on a positive count.
		if (updcols != null) {
			Hashtable req = MakeRPC("job", "oupd", aOrderWrapper.getOrderId(), updcols, null);
			retval = ((Integer) iSrv.RPC(180000, req)).intValue();
			if (retval > 0) {
				aOrderWrapper.ClearDirtyFlags();
			}
		}
		return retval;
	}

	/**
	 * Retrieve information from the order with the given ID
	 * 
	 * @return Order wrapper, or null
	 */
	public J_TOrderWrapper GetOrder(String aOrderId) throws Exception {
		if (aOrderId == null) {
			return null;
		}

		Hashtable req = MakeRPC("job", "oinfo", aOrderId, null, null);
		Object o = iSrv.RPC(180000, req);
		if (o instanceof J_TOrderWrapper) {
			return (J_TOrderWrapper) o;
		}
		return null;
	}

	/**
	 * Query on the order data (called once)
	 *
	 * @param aFilters Filters to apply
	 * @param aSelect  Selectors (opt.)
	 *
	 * @see #QueryOrdersClose
	 * @return row count reported by the server
	 */
	public int QueryOrdersOpen(DB_TFilterSet aFilters, short[] aSelect) throws Exception {
		// Same one-open-query rule as QueryJobsOpen, tracked separately for orders.
		if (iQueryOrdersId != null) {
			throw new IllegalStateException("Close previous query first.");
		}

		Hashtable req = MakeRPC("job", "oqs", (aFilters), Arr2ShortVec(aSelect), null);
		Vector v = (Vector) iSrv.RPC(3600 * 1000, req);
		iQueryOrdersId = (Integer) v.elementAt(0);
		return ((Integer) v.elementAt(1)).intValue();
	}

	/**
	 * Clean up query result for orders
	 * 
	 * @see #QueryOrdersOpen
	 */
	public void QueryOrdersClose() throws Exception {
		if (iQueryOrdersId == null) {
			throw new IllegalStateException("No query active.");
		}
		if (!iQueryOrdersId.equals(sQueryNoResults)) {
			try {
				Hashtable req = MakeRPC("job", "oqc", iQueryOrdersId, null, null);
				iSrv.RPC(60000, req);
			} catch (Exception E) {
				throw E;
			} finally {
				// Cleared even when the close RPC throws, so a failed close never blocks the next
				// open.
				iQueryOrdersId = null;
			}
		} else {
			iQueryOrdersId = null;
		}
	}

	/**
	 * Wrappers for records in the specified range
	 * 
	 * @param aFrom starting with 1
	 * @param aTo   last record
	 * @return Order wrappers [0..]
	 */
	public J_TOrderWrapper[] QueryOrders(int aFrom, int aTo) throws Exception {
		// aFrom and aTo are 1-based and inclusive. The result is null for a no-results query. This
		// fetch is not sent zipped.
		if (iQueryOrdersId == null) {
			throw new IllegalStateException("No query active.");
		}
		J_TOrderWrapper[] retval = null;
		if (!iQueryOrdersId.equals(sQueryNoResults)) {
			Hashtable req = MakeRPC("job", "oqg", (iQueryOrdersId), Integer.valueOf(aFrom),
					Integer.valueOf(aTo));
			Vector v = (Vector) iSrv.RPC(4 * 60 * 1000, req);
			retval = new J_TOrderWrapper[v.size()];
			v.copyInto(retval);
		}
		return retval;
	}

	/**
	 * Tells if given file is a job folder
	 * 
	 * @param aJobHolder folder
	 * @return job ID (or null)
	 */
	public String IsFolderOfJob(BG_TURL aJobHolder) throws Exception {
		Hashtable req = MakeRPC("job", "ifoj", aJobHolder, null, null);
		String retval = null;
		Object o = iSrv.RPC(90000, req);
		if (o instanceof String) {
			retval = (String) o;
			// An empty string from the server is returned as null, so callers test only for null.
			if (retval.length() <= 0) {
				retval = null;
			}
		}
		return retval;
	}

	/**
	 * Utility method that tells if given file is inside a job
	 * 
	 * @param aFile URL to folder
	 * @param aQueryMask flag passed on to the server
	 * @see #ContainsFolderOfJob
	 * @return <code>Vector</code> with the server's answer
	 */
	public Vector<Object> InsideJob(BG_TURL aFile, boolean aQueryMask) throws Exception {
		// Sends five values, the last fixed to TRUE. InsideJob2 differs only in sending FALSE
		// there.
		Hashtable req = MakeRPC("job", "ij", aFile, (aQueryMask) ? Boolean.TRUE : Boolean.FALSE,
				Boolean.FALSE, Boolean.TRUE);
		Vector retval = (Vector) iSrv.RPC(180 * 1000, req);
		return retval;
	}

	/**
	 * Utility method that tells if given file is inside a job
	 * 
	 * @param aFile URL to folder
	 * @param aQueryMask flag passed on to the server
	 * @see #ContainsFolderOfJob
	 * @return <code>Vector</code> with the server's answer
	 */
	public Vector<Object> InsideJob2(BG_TURL aFile, boolean aQueryMask) throws Exception {
		Hashtable req = MakeRPC("job", "ij", aFile, (aQueryMask) ? Boolean.TRUE : Boolean.FALSE,
				Boolean.FALSE, Boolean.FALSE);
		Vector retval = (Vector) iSrv.RPC(180 * 1000, req);
		return retval;
	}

	/**
	 * Utility method that tells if given file is inside a job
	 * 
	 * @param aFile        URL to folder
	 * @param aSkipCleanUp flag passed on to the server
	 * @param aQueryMask   flag passed on to the server
	 * @see #ContainsFolderOfJob
	 * @return <code>Vector</code> with the server's answer
	 */
	public Vector<Object> InsideJob(BG_TURL aFile, boolean aSkipCleanUp, boolean aQueryMask) throws Exception {
		// Unlike the two-argument form, both flags are caller supplied, and the last value is
		// fixed to TRUE.
		Hashtable req = MakeRPC("job", "ij", aFile, (aSkipCleanUp) ? Boolean.TRUE : Boolean.FALSE,
				(aQueryMask) ? Boolean.TRUE : Boolean.FALSE, Boolean.TRUE);
		Vector retval = (Vector) iSrv.RPC(180 * 1000, req);
		return retval;
	}

	/**
	 * Utility method that returns turl's of job directories under
	 * given folder
	 * 
	 * @see #InsideJob
	 */
	public BG_TURL[] ContainsFolderOfJob(BG_TURL aFile) throws Exception {
		Hashtable req = MakeRPC("job", "cj", aFile, null, null);
		Object o = iSrv.RPC(180 * 1000, req);
		BG_TURL[] retval = null;
		// A reply that is not a Vector yields null rather than an empty array.
		if (o instanceof Vector) {
			retval = new BG_TURL[((Vector) o).size()];
			((Vector) o).copyInto(retval);
		}
		return retval;
	}

	/**
	 * Gets names of jobs within a streamed folder
	 * 
	 * @return Names of subJobs, or null
	 */
	public Vector<String> ListSubJobNames(BG_TURL aFolder) throws Exception {
		Hashtable req = MakeRPC("job", "lsjn", aFolder, null, null);
		Object o = iSrv.RPC(180000, req);
		Vector retval = null;
		if (o != null && o instanceof Vector) {
			retval = (Vector) o;
		}
		return retval;
	}

	/**
	 * Gets config info of a streamed folder
	 * 
	 * @return server's answer (can be null)
	 */
	public Object GetStreamedFolderConfigInfo(BG_TURL aSource, String aConfigId) throws Exception {
		Hashtable req = MakeRPC("job", "gstinfo", aSource, aConfigId, null);
		return iSrv.RPC(90000, req);
	}

	/**
	 * Prepares copying a job
	 */
	public boolean PrepCpJob(String aJobFol) throws Exception {
		Hashtable req = MakeRPC("job", "prepcpjob", aJobFol, null, null);
		return ((Boolean) iSrv.RPC(90000, req)).booleanValue();
	}

	public Hashtable GetJobTickets(String aJobID, BG_TURL aCraFile) throws Exception {
		Hashtable retval = null;
		Hashtable req = MakeRPC("job", "jtg", (aJobID), aCraFile, null);
		Object o = iSrv.RPC(90000, req);
		if (o instanceof Hashtable) {
			retval = (Hashtable) o;
		}
		return retval;
	}

	/**
	 * Get tag/attribute info of all tickets for given job
	 * 
	 * @return info per ticket, or null
	 */
	public Hashtable<String, Hashtable<String, Object>> GetJobTicketAttributes(String aJobID)
			throws Exception {
		Hashtable<String, Hashtable<String, Object>> retval = null;
		Hashtable req = MakeRPC("job", "jtag", (aJobID), null, null);
		Object o = iSrv.RPC(90000, req);
		if (o instanceof Hashtable) {
			retval = (Hashtable<String, Hashtable<String, Object>>) o;
		}
		return retval;
	}

	/**
	 * Get tag/attribute info of specific ticket for given job
	 * 
	 * @param aTicketName File name
	 * @return <code>att2value</code>
	 */
	public Hashtable GetJobTicketAttributes(String aJobID, String aTicketName) throws Exception {
		Hashtable retval = null;
		Hashtable req = MakeRPC("job", "j1tag", (aJobID), aTicketName, null);
		Object o = iSrv.RPC(90000, req);
		if (o instanceof Hashtable) {
			retval = (Hashtable) o;
		}
		return retval;
	}

	/**
	 * Deletes a ticket vested in given Job
	 * 
	 * @param aJobID        Job ID
	 * @param aTicketFName  Ticket filename
	 */
	public boolean DeleteJobTicket(String aJobID, String aTicketFName) throws Exception {
		Hashtable req = MakeRPC("job", "jtd", (aJobID), aTicketFName, null);
		return ((Boolean) iSrv.RPC(90000, req)).booleanValue();
	}

	/**
	 * Loads ticket into Java object
	 * 
	 * @param aJobID       Job ID
	 * @param aTicketFName Ticket filename
	 * @return ticket object
	 */
	public AT_TTicket LoadJobTicket(String aJobID, String aTicketFName) throws Exception {
		Hashtable req = MakeRPC("job", "jtl", (aJobID), aTicketFName, null);
		AT_TTicket retval = null;
		Object o = iSrv.RPC(90000, req);
		if (o instanceof AT_TTicket) {
			retval = (AT_TTicket) o;
		}
		return retval;
	}

	/**
	 * Save ticket vested in given Job
	 * 
	 * @param aJobID       Job ID
	 * @param aTicketFName Ticket filename
	 * @param aTicket      new ticket to write instead of previous
	 */
	public boolean SaveJobTicket(String aJobID, String aTicketFName, AT_TTicket aTicket)
			throws Exception {
		Hashtable req = MakeRPC("job", "jts", (aJobID), aTicketFName, aTicket);
		return ((Boolean) iSrv.RPC(90000, req)).booleanValue();
	}

	/**
	 * Renames ticket vested in given Job
	 * 
	 * @param aJobID       Job ID
	 * @param aOldTicketFN Ticket filename
	 * @param aNewTicketFN New filename
	 */
	public boolean RenameJobTicket(String aJobID, String aOldTicketFN, String aNewTicketFN)
			throws Exception {
		Hashtable req = MakeRPC("job", "jtr", (aJobID), aOldTicketFN, aNewTicketFN);
		return ((Boolean) iSrv.RPC(90000, req)).booleanValue();
	}

	/**
	 * Copy ticket and puts on given job
	 * 
	 * @param aJobID          Job ID
	 * @param aSrcTicketFile  Ticket filename
	 * @param aDestTicketFile Ticket filename
	 * @param aDestTicket     Ticket name
	 */
	public boolean CopyJobTicket(String aJobID, String aSrcTicketFile, String aDestTicketFile,
			String aDestTicket) throws Exception {
		Hashtable req = MakeRPC("job", "jtc", (aJobID), aSrcTicketFile, aDestTicketFile);
		req.put("P4", aDestTicket);
		return ((Boolean) iSrv.RPC(90000, req)).booleanValue();
	}

	/**
	 * Retrieve all categories of some type
	 *
	 * @param aType category type
	 * @return category records
	 */
	public J_TCatWrapper[] GetCategories(String aType) throws Exception {
		if (aType == null) {
			throw new Exception("Type unspecified");
		}
		Hashtable req = MakeRPC("job", "cga", aType, null, null);
		req.put("PZIPPED", Boolean.TRUE);
		Vector v = (Vector) iSrv.RPC(90000, req);
		J_TCatWrapper[] retval = new J_TCatWrapper[v.size()];
		v.copyInto(retval);
		return retval;
	}

	/**
	 * Retrieve information from the category with the given code of the specified type
	 * 
	 * @param aType     category type
	 * @param aCategory category code
	 * @return Category wrapper, or null
	 */
	public J_TCatWrapper GetCategory(String aType, String aCategory) throws Exception {
		Hashtable req = MakeRPC("job", "cg", aType, aCategory, null);
		Object o = iSrv.RPC(180000, req);
		if (o instanceof J_TCatWrapper) {
			return (J_TCatWrapper) o;
		}
		return null;
	}

	/**
	 * Creates a category in the system
	 * 
	 * @param aCategory wrapper (contains type tag)
	 */
	public void AddCategory(J_TCatWrapper aCategory) throws Exception {
		if (aCategory.getType() == null) {
			throw new Exception("Type unspecified");
		}
		Hashtable req = MakeRPC("job", "ca", aCategory, null, null);
		iSrv.RPC(90000, req);
	}

	/**
	 * Deletes a category record from the system
	 *
	 * @param aCategory wrapper (contains type tag)
	 */
	public boolean DelCategory(J_TCatWrapper aCategory) throws Exception {
		if (aCategory.getType() == null) {
			throw new Exception("Type unspecified");
		}
		Hashtable req = MakeRPC("job", "cd", aCategory, null, null);
		return ((Boolean) iSrv.RPC(90000, req)).booleanValue();
	}

	/**
	 * Retrieve all "CAT1" categories
	 * 
	 * @return category records
	 */
	public J_TCatWrapper[] GetCategories() throws Exception {
		// "CAT1" is the type used when none is given.
		return GetCategories("CAT1");
	}

	/**
	 * Retrieve information from the "CAT1" category with the given code
	 * 
	 * @return Category wrapper, or null
	 */
	public J_TCatWrapper GetCategory(String aCategory) throws Exception {
		return GetCategory("CAT1", aCategory);
	}

	/**
	 * Loads categories from file into database
	 * 
	 * @param aType        category type
	 * @param aCatListTUrl File with the categories
	 * @return Number of categories added
	 */
	public int LoadCategories(String aType, BG_TURL aCatListTUrl) throws Exception {
		if (aType == null) {
			throw new Exception("Type unspecified");
		}
		Hashtable req = MakeRPC("job", "cgl", aType, aCatListTUrl, null);
		return ((Integer) iSrv.RPC(90000, req)).intValue();
	}

	/**
	 * Retrieve some locations
	 * 
	 * @param aList filled with the location records
	 * @param aFrom starting at 1
	 * @param aTo   last record
	 * @return the total number of items
	 * @see J_TLocationWrapper
	 */
	public int listLocations(List<J_TLocationWrapper> aList, int aFrom, int aTo) throws Exception {
		// Same paging reply as listJobs: "total" counts all locations, and "hits" holds only
		// aFrom..aTo.
		Hashtable mReq = MakeRPC("job", "ll", Integer.valueOf(aFrom), Integer.valueOf(aTo), null);
		mReq.put("PZIPPED", Boolean.TRUE);
		Hashtable mReply = (Hashtable) iSrv.RPC(90000, mReq);
		int mTotal = ((Number) mReply.get("total")).intValue();
		List mHits = (List) mReply.get("hits");

		aList.clear();
		if (mHits != null) {
			aList.addAll(mHits);
		}
		return mTotal;
	}

	/**
	 * Add location to the user pool<br>
	 *
	 * @param aWrapper J_TLocationWrapper wrapper
	 * @throws ELM_EMaxLocationsException on too many locations
	 */
	public boolean addLocation(J_TLocationWrapper aWrapper) throws ELM_EMaxLocationsException, Exception {
		Hashtable mReq = MakeRPC("job", "al", aWrapper, null, null);
		try {
			Object o = iSrv.RPC(90000, mReq);
			return (Boolean.TRUE.equals(o));
		} catch (BG_EException eBGE) {
			// A server-side exception of that subclass name is rethrown as the typed exception, so
			// callers can catch it. All others are rethrown unchanged.
			if ("ELM_EMaxLocationsException".equals(eBGE.GetSubClassName())) {
				throw new ELM_EMaxLocationsException();
			}
			throw eBGE;
		}
	}

	/**
	 * Remove location from the user pool
	 * 
	 * @param aLocationName the object's name
	 */
	public boolean removeLocation(String aLocationName) throws Exception {
		Hashtable mReq = MakeRPC("job", "dl", aLocationName, null, null);
		Object o = iSrv.RPC(90000, mReq);
		return (Boolean.TRUE.equals(o));
	}

	/**
	 * Returns a filter matching jobs at or below the given folder
	 *
	 */
	public static DB_TFilterSet FilterOnContainedJobs(BG_TURL aPRoot) {
		DB_TFilterSet fs = new DB_TFilterSet();
		String ss = aPRoot.toString2();
		// '0' is the character right after '/', so this range holds every path that starts with
		// root + "/". For root "/a/b", it matches paths >= "/a/b/" and < "/a/b0", which excludes
		// siblings such as "/a/bc".
		fs.Add(new DB_TFilter(J_IIF.sJobCols[4], " < ", ss + '0'));
		fs.Add(new DB_TFilter(J_IIF.sJobCols[4], " >= ", ss + '/'));
		fs.AddAnd();
		// The exact root is ORed with the range, so the job at the folder itself also matches.
		fs.Add(new DB_TFilter(J_IIF.sJobCols[4], " = ", ss));
		fs.AddOr();
		return fs;
	}

	/**
	 * Returns the order by to use with <code>FilterOnContainedJobs</code>
	 *
	 */
	public static short[] FilterOnContainedJobsOrderBy() {
		short[] ss = new short[1];
		// Orders on column 4, the same path column the filter uses.
		ss[0] = 4;
		return ss;
	}

	private static String[] MsgInfo2Str(Vector aMsgInfoVec) {
		String[] rett = new String[aMsgInfoVec.size()];
		for (int i = 0; i < rett.length; i++) {
			Vector v = (Vector) aMsgInfoVec.elementAt(i);
			// A single element is a bare message key. Longer entries carry the key first and its
			// parameters after it.
			if (v.size() == 1) {
				rett[i] = Loc.translate((String) v.elementAt(0));
			} else {
				// First element is the message key, the rest are its parameters
				Object[] oo = new Object[v.size() - 1];
				for (int j = 0; j < oo.length; j++) {
					oo[j] = v.elementAt(1 + j);
				}
				rett[i] = Loc.translate((String) v.elementAt(0), oo);
			}
		}
		return rett;
	}

	private static Object boolsToVector(boolean[] aTokens) {
		Vector req = new Vector(aTokens.length);
		synchronized (req) {
			for (int i = 0; i < aTokens.length; i++) {
				req.addElement((aTokens[i]) ? Boolean.TRUE : Boolean.FALSE);
			}
		}
		return req;
	}

	/**
	 * Utility, wraps the given JP's in a vector suitable as call parameter
	 */
	private static Vector JP2Vec(J_TJobParamWrapper[] aJPs) {
		Vector retval = null;
		if (aJPs != null) {
			// A null array yields null rather than an empty vector.
			retval = new Vector(aJPs.length + 1);
			synchronized (retval) {
				for (int i = 0; i < aJPs.length; i++) {
					retval.addElement(aJPs[i]);
				}
			}
		}
		return retval;
	}

	/**
	 * Utility, wraps the given inks in a vector suitable as call parameter
	 */
	private static Vector JInk2Vec(J_TInkWrapper[] aJIKs) {
		// Unlike JP2Vec, a null array throws here.
		Vector retval = new Vector(aJIKs.length + 1);
		synchronized (retval) {
			for (int i = 0; i < aJIKs.length; i++) {
				retval.addElement(aJIKs[i]);
			}
		}
		return retval;
	}

	public int ContainerRelocated(BG_TURL aOld, BG_TURL aNew) throws Exception {
		Hashtable req = MakeRPC("job", "creloc", aOld, aNew, null);
		// 12 * 60 * 1000 ms is twelve minutes.
		return ((Integer) iSrv.RPC(12 * 60 * 1000, req)).intValue();
	}

	/**
	 * Cleans up dangling jobs
	 *
	 */
	public Vector CleanDanglingJobs() throws Exception {
		Hashtable req = MakeRPC("job", "cdj", null, null, null);
		// 2 * 60 * 60 * 1000 = 7,200,000 ms, two hours.
		return (Vector) iSrv.RPC(2 * 60 * 60 * 1000, req);
	}

	/**
	 * Flushes DB caches of the Job server
	 *
	 */
	public void FlushDBCaches() throws Exception {
		Hashtable req = MakeRPC("job", "fdbc", null, null, null);
		iSrv.RPC(30 * 1000, req);
	}

	/**
	 * Uploads job
	 *
	 * @return true on success, false otherwise
	 */
	public boolean UploadJob(String aJobID, String aCPEServerAlias) throws Exception {
		Hashtable req = MakeRPC("WEB", "UploadJob", aJobID, aCPEServerAlias, null);
		Boolean retval = (Boolean) iSrv.RPC(30 * 1000, req);
		// A null reply counts as failure.
		return retval != null ? retval.booleanValue() : false;
	}

	/**
	 * Applies job parameters
	 * 
	 * @param aTicket      ticket
	 * @param aCurrentFile current file, may be null
	 * @return Vector with the server's answer
	 */
	public Vector AJP(AT_TTicket aTicket, String aCurrentFile) throws Exception {
		Hashtable req = MakeRPC("job", "apjp_cpp", aTicket, aCurrentFile, null);
		Vector retval = (Vector) iSrv.RPC(3 * 60 * 1000, req);
		return retval;
	}

	/**
	 * Fills T(Job)Name with variable content for use in a publish template
	 * 
	 * @param aJPs array to work on, if null, nothing done
	 * @param aTo  name to fill
	 */
	public static void JP2TName(J_TJobParamWrapper[] aJPs, T_TName aTo) {
		// Both arguments must be non-null, or nothing is done. A failing parameter is printed and
		// skipped, so the remaining parameters are still defined.
		if (aJPs != null && aTo != null) {
			for (int i = 0; i < aJPs.length; i++) {
				// Skip SmartNames, except the "s2." ones
				if (!"S".equals(aJPs[i].getType()) || aJPs[i].getName().startsWith("s2.")) {
					try {
						// Template ids use the encoded name under the "jp." prefix. The user info
						// keeps the raw name, so the original can still be shown.
						String sEnc = T_TName.Encode(aJPs[i].getName());
						String sId = sJPTemplPrefix + sEnc;
						aTo.Define(sId, T_TName.sName, T_TName.sTable);
						aTo.SetCategory(sId, sJPTemplCategory);
						aTo.SetUserInfo(sId, sJPTemplPrefix + aJPs[i].getName());
						aTo.SetValue(sId, aJPs[i].getValue());
						// When encoding changed the name, the raw-name id is defined as well, with
						// visibility "0". Templates can then refer to either form.
						if (!sEnc.equals(aJPs[i].getName())) {
							// Also defined, hidden, under the unencoded name
							String sId2 = sJPTemplPrefix + aJPs[i].getName();
							aTo.Define(sId2, T_TName.sName, T_TName.sTable);
							aTo.SetCategory(sId2, sJPTemplCategory);
							aTo.SetValue(sId2, aJPs[i].getValue());
							aTo.SetVisibility(sId2, "0");
						}
					} catch /* Few */(Exception E) {
						E.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Undo variables for publish template
	 * 
	 * @param aJPs array to work on, if null, nothing done
	 * @param aTo  name to clean
	 */
	public static void UnJPFromTName(J_TJobParamWrapper[] aJPs, T_TName aTo) {
		if (aJPs != null) {
			for (int i = 0; i < aJPs.length; i++) {
				// Skip SmartNames
				if (!"S".equals(aJPs[i].getType())) {
					try {
						aTo.UnDefine(sJPTemplPrefix + T_TName.Encode(aJPs[i].getName()));
					} catch /* Few */(Throwable T) {
						T.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Gets XML tag names residing in jdf's vested in job
	 * 
	 * @param aJobFolder job folder
	 */
	public Hashtable ListXMLTags(BG_TURL aJobFolder) throws Exception {
		Hashtable req = MakeRPC("job", "listxml", aJobFolder, null, null);
		return (Hashtable) iSrv.RPC(3 * 60 * 1000, req);
	}

	/**
	 * Check out for existing JobParameters of type smartnames
	 *
	 * @return <code>true</code> when one or more smartnames found
	 */
	public boolean ExistsjdfsmartnameJPs() throws Exception {
		Hashtable mReq = MakeRPC("job", "existsjdfsmartnamejps", null, null, null);
		return (Boolean) iSrv.RPC(3 * 60 * 1000, mReq);
	}

	/**
	 * Iterates over the jobs matching the given filters
	 * <p>
	 * The listener first gets a "hits" event with the total count, then a "J" event per job. It may
	 * throw a CancellationException to stop the iteration.
	 * 
	 * @param aListener receives the events
	 * @param aFilters  Filters to apply
	 * @param aSelect   Selectors
	 */
	public void iterateJobs(PropertyChangeListener aListener, DB_TFilterSet aFilters, short[] aSelect)
			throws Exception {
		// Any job query left open on this proxy is closed first, because QueryJobsOpen refuses to
		// open a second one. The finally closes whatever the iteration left open, also when the
		// listener or an RPC throws.
		synchronized (iQueryJobsLock) {
			try {
				if (iQueryJobsId != null) {
					QueryJobsClose();
				}
				iterateJobs_(aListener, aFilters, aSelect);
			} finally {
				if (iQueryJobsId != null) {
					QueryJobsClose();
				}
			}
		}
	}

	private void iterateJobs_(PropertyChangeListener aListener, DB_TFilterSet aFilters, short[] aSelect)
			throws Exception {
		boolean mContinue = true;
		int mDone = 0;
		int mFrom = 1;
		// Rows are fetched 25 at a time. For 60 rows, the requests are 1..25, 26..50 and 51..60.
		int mChunk = 25;
		boolean mJoinCus = false;
		// A single filter on the "Customers" table switches to the joined job and customer query.
		if (aFilters != null) {
			DB_TFilter[] mFilters = aFilters.AsFilters();
			for (int i = 0; i < mFilters.length; i++) {
				if (mFilters[i].GetTableName().equals("Customers")) {
					mJoinCus = true;
					break;
				}
			}
		}
		int mTotal;
		if (!mJoinCus) {
			mTotal = QueryJobsOpen(aFilters, aSelect, true);
		} else {
			// Selector values of 500 and up refer to customer columns; the sign is passed on as flag
			DB_TOrderBy mOrderBy = new DB_TOrderBy();
			// In this mode aSelect must be non-null. A value of 500 or more picks a customer
			// column; for example, 503 means J_IIF.sCusCols[3], while 7 means J_IIF.sJobCols[7]. A
			// negative value, such as -503, selects the same column with the flag set to true.
			for (int i = 0; i < aSelect.length; i++) {
				boolean mNegative = false;
				int mCol = aSelect[i];
				if (mCol < 0) {
					mNegative = true;
					mCol = -1 * mCol;
				}
				if (mCol < 500) {
					mOrderBy.Add("Jobs", J_IIF.sJobCols[mCol], mNegative);
				} else {
					mOrderBy.Add("Customers", J_IIF.sCusCols[mCol - 500], mNegative);
				}
			}
			mTotal = QueryJobsJoinedCusOpen(aFilters, mOrderBy, true);
		}
		try {
			// A CancellationException from the "hits" event stops the iteration before any row is
			// fetched. The open query is then closed by the finally in iterateJobs.
			aListener.propertyChange(new PropertyChangeEvent(this, "hits", -1, mTotal));
		} catch (CancellationException E) {
			mContinue = false;
		}
		while (mContinue && mDone < mTotal) {
			int mTo = mFrom + mChunk - 1;
			if (mTo > mTotal) {
				mTo = mTotal;
			}
			J_TJobWrapper[] mJobs = null;
			if (mTotal > 0) {
				if (!mJoinCus) {
					mJobs = QueryJobs(mFrom, mTo);
				} else {
					Object[][] mRows = QueryJobsJoinedCus(mFrom, mTo);
					mJobs = new J_TJobWrapper[mRows.length];
					for (int i = 0; i < mRows.length; i++) {
						mJobs[i] = (J_TJobWrapper) mRows[i][0];
					}
				}
			}
			// Stops on an empty or null chunk, even if fewer rows than mTotal were delivered.
			if (mJobs == null || mJobs.length <= 0) {
				break;
			}
			// The query is closed as soon as the last chunk is fetched, before the listener sees
			// those rows. The finally in iterateJobs then finds nothing left to close.
			if (mTo >= mTotal) {
				QueryJobsClose();
			}
			// After a cancel, no further "J" events are sent, and the while condition ends the
			// loop.
			for (int i = 0; mContinue && i < mJobs.length; i++) {
				mDone++;
				try {
					aListener.propertyChange(new PropertyChangeEvent(this, "J", mJobs[i].getJID(), mJobs[i]));
				} catch (CancellationException E) {
					mContinue = false;
				}
			}
			mFrom = mTo + 1;
			if (mFrom > mTotal) {
				break;
			}
		}
	}

	/**
	 * Iterates over the customers matching the given filters
	 * <p>
	 * The listener first gets a "T" event with the total count, then a "C" event per customer.
	 * 
	 * @param aListener receives the events
	 * @param aFilters  Filters to apply
	 * @param aSelect   Selectors
	 */
	public void iterateCustomers(PropertyChangeListener aListener, DB_TFilterSet aFilters, short[] aSelect)
			throws Exception {
		synchronized (iQueryCustomersLock) {
			try {
				if (iQueryCustomersId != null) {
					QueryCustomersClose();
				}
				iterateCustomers_(aListener, aFilters, aSelect);
			} finally {
				if (iQueryCustomersId != null) {
					QueryCustomersClose();
				}
			}
		}
	}

	private void iterateCustomers_(PropertyChangeListener aListener, DB_TFilterSet aFilters, short[] aSelect)
			throws Exception {
		boolean mContinue = true;
		int mDone = 0;
		int mFrom = 1;
		int mChunk = 25;
		// Same chunking as iterateJobs_, but customers are never joined.
		int mTotal = QueryCustomersOpen(aFilters, aSelect, true);
		// A CancellationException from this "T" event is not caught. It propagates, and the
		// finally in iterateCustomers closes the query.
		aListener.propertyChange(new PropertyChangeEvent(this, "T", null, mTotal));
		while (mContinue && mDone < mTotal) {
			int mTo = mFrom + mChunk - 1;
			if (mTo > mTotal) {
				mTo = mTotal;
			}
			J_TCustomerWrapper[] mCustomers = null;
			if (mTotal > 0) {
				mCustomers = QueryCustomers(mFrom, mTo);
			}
			if (mCustomers == null || mCustomers.length <= 0) {
				break;
			}
			if (mTo >= mTotal) {
				QueryCustomersClose();
			}
			// A cancel stops the iteration only after the current chunk: the rest of that chunk is
			// still delivered.
			for (int i = 0; i < mCustomers.length; i++) {
				mDone++;
				try {
					aListener.propertyChange(new PropertyChangeEvent(this, "C", null, mCustomers[i]));
				} catch (CancellationException E) {
					mContinue = false;
				}
			}
			mFrom = mTo + 1;
			if (mFrom > mTotal) {
				break;
			}
		}
	}
}
