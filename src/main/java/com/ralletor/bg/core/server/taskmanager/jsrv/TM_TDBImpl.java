/*
 * Stores and reads task-manager records in seven tables: WIP task rows, task messages,
 * annotations, tickets, parent/child links, temporary files and held queues. Setup verifies each
 * table, then builds the SQL text once and keeps JDBC parameter and result positions in index
 * arrays; SanityCheck blocks callers until that has finished and rejects them if a table is
 * missing. Frequent writes go through three pools of holders that lazily prepare statements on one
 * borrowed connection each, while other calls borrow a connection directly. Large result sets are
 * opened as queries with an id and then paged, searched or closed by that id. Failed work discards
 * the holder or connection instead of returning it.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_EIllegalQueryException;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TDataType;
import com.ralletor.bg.core.server.gen.db.DB_TFSDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DataTruncation;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * TM_TDBImpl implements the task-manager specific database access.
 */
final class TM_TDBImpl extends DB_TFSDB {
	private static Logger sLogger = Logger.getLogger(TM_TDBImpl.class);

	private static final String sAlertDB = "Problem with TaskManager Database.";

	/**
	 * Marker placed as the first parameter element by the four-argument AddXMLTaskMessage, ahead
	 * of the XML text and the two parameter vectors.
	 */
	private static final String sXMLMsg = "XMLMsg";

	private static final String sWIPTable = "WIPTasks";

	private static final String sMsgTable = "TaskMsgs";
	private static final String sAnoTable = "TaskAnos";
	private static final String sTicTable = "TaskTics";
	private static final String sParTable = "TaskPars";
	private static final String sTF_Table = "TaskTempFiles";
	private static final String sQoHTable = "QueueOnHold";

	/** WIPTasks */
	private static final String[] sWIPCols = TM_IIF.sWIPCols;
	/**
	 * Positions into sWIPCols. The same constants index iWIPInsIdxs and iWIPSel1Idxs. In sort
	 * arrays a negated constant is passed to MakeOrderByClause; GetLastInTokenChain, for instance,
	 * takes the first row of a query sorted by -sWIPColShortID as its result.
	 */
	private static final short sWIPColID = 0;
	private static final short sWIPColShortID = 1;
	private static final short sWIPColTaskType = 2;
	private static final short sWIPColTaskName = 3;
	private static final short sWIPColTaskNameLoc = 4;
	private static final short sWIPColTicketName = 5;
	private static final short sWIPColUser = 6;
	private static final short sWIPColFileName = 7;
	private static final short sWIPColAnnotation = 8;
	private static final short sWIPColCreated = 9;
	private static final short sWIPColStarted = 10;
	private static final short sWIPColFinished = 11;
	private static final short sWIPColEnded = 12;
	private static final short sWIPColProgress = 13;
	private static final short sWIPColStage = 14;
	private static final short sWIPColExitSt = 15;
	private static final short sWIPColExecutionNode = 16;
	private static final short sWIPColQueue = 17;
	private static final short sWIPColState = 18;
	private static final short sWIPColPriority = 19;
	private static final short sWIPColHoldUntil = 20;
	private static final short sWIPColSourceType = 21;
	private static final short sWIPColSource = 22;
	private static final short sWIPColPreferredNode = 23;
	private static final short sWIPColFlags = 24;
	private static final short sWIPColJID = 25;
	private static final short sWIPColJobName = 26;
	private static final short sWIPColOrderId = 27;
	private static final short sWIPColWFID = 28;
	private static final short sWIPColTKID = 29;
	private static final short sWIPColCanvasId = 30;
	private static final short sWIPColDeviceName = 31;
	private static final short sWIPColSchedulingOrder = 32;

	/**
	 * Filled by MakeSQLInsert with the JDBC parameter position of each column. InsertWIPTask binds
	 * through iWIPInsIdxs[sWIPColX], so the column order in the SQL text may differ from sWIPCols.
	 * InsertTask also searches this array backwards to name the column of a DataTruncation.
	 */
	private short[] iWIPInsIdxs = new short[sWIPCols.length];
	/**
	 * Result-column positions of the full-row select, filled by MakeSQLSelect and written again
	 * when the lock-hint variant is built from the same column list.
	 */
	private short[] iWIPSel1Idxs = new short[sWIPCols.length];
	private String iWIPSel1Stm;
	/**
	 * Full-row select variants keyed by lock hint. PrepareStmOnWIPTable stores only the "nolock"
	 * entry, and QueryTasksOpen falls back to iWIPSel1Stm for any key not found here.
	 */
	private Hashtable iWIPSel1StmList = new Hashtable(4);
	private String iWIPSel2Stm;
	/**
	 * Fixed order for the id cursor and the one-shot id query; both read the task id from result
	 * column 1, so the select list must keep the ID column first.
	 */
	private final String iWIPSel2StmOrderBy = " ORDER BY ShortID ";
	private String iWIPSel3Stm;
	private String iWIPSel4Stm;
	private String iWIPSel5Stm;
	private String iWIPCalcPosStm;
	private String iWIPSel6Stm;
	/**
	 * Groups rows by workflow first, which lets QueryTaskIds2Get stop where the WFID changes and
	 * resume from that row on the next call.
	 */
	private final String iWIPSel6StmOrderBy = " ORDER BY WFID, ShortID ";
	private String iWIPInsStm;
	private String iWIPDelStm;

	/**
	 * The column order equals the JDBC parameters UpdTask1 binds: 1 State, 2 Queue, 3 Started, 4
	 * Ended, 5 Finished, 6 Stage, 7 Progress, 8 ExitSt, 9 Flags, then the task id at 10. Reorder
	 * the array and the binding code together.
	 */
	private static String[] sWIPUpd1Cols = { sWIPCols[sWIPColState],
			sWIPCols[sWIPColQueue], sWIPCols[sWIPColStarted],
			sWIPCols[sWIPColEnded], sWIPCols[sWIPColFinished],
			sWIPCols[sWIPColStage], sWIPCols[sWIPColProgress],
			sWIPCols[sWIPColExitSt], sWIPCols[sWIPColFlags] };
	/**
	 * Same nine columns plus SourceType at 10 and Source at 11, which moves the task id to
	 * parameter 12; UpdTask1 uses it when aFull is set.
	 */
	private static String[] sWIPUpd4Cols = { sWIPCols[sWIPColState],
			sWIPCols[sWIPColQueue], sWIPCols[sWIPColStarted],
			sWIPCols[sWIPColEnded], sWIPCols[sWIPColFinished],
			sWIPCols[sWIPColStage], sWIPCols[sWIPColProgress],
			sWIPCols[sWIPColExitSt], sWIPCols[sWIPColFlags],
			sWIPCols[sWIPColSourceType], sWIPCols[sWIPColSource] };
	/**
	 * UpdTask2 binds State, Started and ExecutionNode as parameters 1 to 3 and the task id as 4.
	 */
	private static String[] sWIPUpd2Cols = { sWIPCols[sWIPColState],
			sWIPCols[sWIPColStarted], sWIPCols[sWIPColExecutionNode] };
	/**
	 * Single Flags column; UpdTaskFlags binds the flags as parameter 1 and the task id as 2.
	 */
	private static String[] sWIPUpd3Cols = { sWIPCols[sWIPColFlags] };

	/**
	 * Values of iState. It starts at sWIPUnInited, and CreateExpectedDatabaseStructure moves it to
	 * sWIPUpToDate or sWIPOutDated. SanityCheck waits while it is uninitialised and returns
	 * normally only for up to date.
	 */
	private static final byte sWIPUnInited = 1;
	private static final byte sWIPUpToDate = 3;
	private static final byte sWIPOutDated = 4;

	/**
	 * Values of iDBBusy; PrintActivityStatus reports "inserting" for sDBActM2H and "idle" for any
	 * other value.
	 */
	private static final byte sDBActNone = 1;
	private static final byte sDBActM2H = 3;

	/** TaskMsgs */
	private static final String[] sMsgCols = { "ID", "TaskID", "Severity",
			"Message", "Parameters", "ParametersCLOB", "Created" };
	private static final short sMsgColIdentity = 0;
	private static final short sMsgColID = 1;
	private static final short sMsgColSev = 2;
	private static final short sMsgColMsg = 3;
	private static final short sMsgColParams = 4;
	private static final short sMsgColParams2 = 5;
	private static final short sMsgColCreated = 6;
	/**
	 * Messages come back ordered by the ID column.
	 */
	private static String sMsgOrderBy = " order by ID ";
	private short[] iMsgInsIdxs = new short[sMsgCols.length];
	private short[] iMsgSelIdxs = new short[sMsgCols.length];
	private String iMsgInsStm;
	private String iMsgSelStm;
	private String iMsgDelStm;

	/** TaskAnos */
	private static final String[] sAnoCols = { "TaskID", "Ano" };
	private static final short sAnoColID = 0;
	private static final short sAnoColAno = 1;
	private short[] iAnoInsIdxs = new short[sAnoCols.length];
	private String iAnoInsStm;
	private String iAnoDelStm;

	/** TempFiles */
	private static final String[] sTF_Cols = { "TaskID", "TempFile",
			"untilHistory" };
	private static final short sTF_ColID = 0;
	private static final short sTF_ColFile = 1;
	/**
	 * The untilHistory column holds "H" when AddTaskTempFile got aHistory true and "T" otherwise.
	 * GetTaskTempFiles and RemTaskTempFile split rows on the "T" value.
	 */
	private static final short sTF_ColHis = 2;
	private short[] iTF_InsIdxs = new short[sTF_Cols.length];
	private short[] iTF_SelIdxs = new short[sTF_Cols.length];
	private String iTF_InsStm;
	private String iTF_DelStm;
	private String iTF_SelStm;
	private String iTF_SelStm2;

	/** TaskTics */
	private static final String[] sTicCols = { "TaskID", "Ticket" };
	private static final short sTicColID = 0;
	private static final short sTicColTic = 1;
	private short[] iTicInsIdxs = new short[sTicCols.length];
	private String iTicInsStm;
	private String iTicDelStm;

	/** TaskPars */
	private static final String[] sParCols = { "ParID", "SubID" };
	/**
	 * Each TaskPars row links a parent task (ParID) to a sub task (SubID). The main select and
	 * delete match a task on either side.
	 */
	private static final short sParColPar = 0;
	private static final short sParColSub = 1;
	private short[] iParSelIdxs = new short[sParCols.length];
	private short[] iParInsIdxs = new short[sParCols.length];
	private String iParSelStm;
	private String iParSelStm2;
	private String iParInsStm;
	private String iParDelStm;

	/** QueueOnHold */
	private static final String[] sQoHCols = { "Queue" };
	private static final short sQoHColQue = 0;
	private short[] iQoHInsIdxs = new short[sQoHCols.length];
	private short[] iQoHSelIdxs = new short[sQoHCols.length];
	private String iQoHInsStm;
	private String iQoHSelStm;

	/** sizes of the statement pools */
	private static int sMaxTWStm;
	private static int sMaxTMStm;
	private static int sMaxTMStm2;
	/**
	 * Minimum age in milliseconds of an opened task query before QueryTasksGet honours a refresh
	 * request. With the default 4000, a query opened 2.5 seconds earlier is read from its existing
	 * result set.
	 */
	private static long sMinOpenGetIntv;
	/**
	 * Pause in milliseconds between attempts, and number of extra attempts, used by the retry
	 * loops. With the defaults 1000 and 3, a call that keeps failing tries 4 times, sleeps 3
	 * seconds in total and then throws.
	 */
	private static long sWaitAfterDeadLock;
	private static int sRetriesAfterDeadLock;
	/**
	 * Static initialisers run in textual order, so this false is replaced by the static block at
	 * the end of the class. That block enables hints unless tm.db.uselockhints is 0 or below.
	 */
	private static boolean sUseLockHints = false;

	/**
	 * Instance stored by RegisterInstance, which also sets its fall-back flag, and returned by
	 * GetInstance_.
	 */
	private static TM_TDBImpl sInstance;

	static void RegisterInstance(TM_TDBImpl aInstance, boolean aFallBack) {
		sInstance = aInstance;
		sInstance.setFallBack(aFallBack);
	}

	static TM_TDBImpl GetInstance_() {
		return sInstance;
	}

	/**
	 * Written under iStateLock. SanityCheck reads it first without the lock as a fast path and
	 * takes the lock only to wait.
	 */
	private byte iState = sWIPUnInited;
	private boolean iFallBack = false;
	/**
	 * Used only as the monitor for iState; its value is never read.
	 */
	private Byte iStateLock = new Byte((byte) 0x37);

	/** DB's current activity */
	private byte iDBBusy;

	/** Cache for computed property */
	private Vector iDistNodes;
	/**
	 * Monitor for the lazy computation of iDistNodes; its value is never read.
	 */
	private Byte iDistNodesLock = new Byte((byte) 0x05);

	/** Stuff for serialization of vectors etc. to human readable strings */
	private CharArrayWriter iBGBuf;
	/**
	 * Shared writer and stream through which ObjAsHRString serialises tickets, sources and message
	 * parameters. The constructor switches indenting off, and the lengths of the output are
	 * checked against the 255-character limits.
	 */
	private BG_THumanReadableOutputStream iBGOut;
	/**
	 * Serialised, trimmed form of an empty Vector. It is stored as the Parameters value of
	 * messages without parameters, so that HRString2Obj has a value to parse when they are read.
	 */
	private String iEmptyMsgVector;

	private DB_TTableSchema iWIPSch;
	private DB_TTableSchema iMsgSch;
	private DB_TTableSchema iAnoSch;
	private DB_TTableSchema iTicSch;
	private DB_TTableSchema iParSch;
	private DB_TTableSchema iTF_Sch;
	private DB_TTableSchema iQoHSch;

	/**
	 * Passed as the second argument to TTMStm2Pool's base constructor, where the other two pools
	 * pass -1.
	 */
	private static final long sTwoMins = 2 * 60 * 1000;

	private TTWStmPool iTWStmPool;

	/**
	 * Pool of TTWStm holders for message inserts and progress and stage updates. Its size comes
	 * from tm.db.maxtwstm and is passed twice to the base pool. ValidateResource accepts any
	 * holder.
	 */
	private class TTWStmPool extends DB_TResourcePool {
		TTWStmPool(int aNrStm) {
			super("TTWStmPool", -1, aNrStm, aNrStm);
		}

		public Object CreateResource() {
			return new TTWStm();
		}

		public boolean ValidateResource(Object aResource) {
			return true;
		}

		/**
		 * Frees the holder's statements and returns its connection, logging errors only at debug
		 * level. GiveUpTWStatements also calls it with null, which the check absorbs.
		 */
		public void ExpireResource(Object aResource) {
			try {
				if (aResource != null) {
					((TTWStm) aResource).Free();
				}
			} catch (Exception ex) {
				sLogger.debug("", ex);
			}
		}
	}

	// holds DB-Statements
	private class TTWStm {
		/**
		 * Borrowed on the first statement request and kept until Free, so every statement of one
		 * holder runs on the same connection.
		 */
		private Connection iCon;

		// TaskMsgs-Table
		private PreparedStatement iMsgInsStm_;

		// WIPTasks-Table
		private PreparedStatement iWipUpdPrgStm_;
		private PreparedStatement iWipUpdStgStm_;

		TTWStm() {
		}

		/**
		 * Closes each prepared statement, ignoring close errors and nulling the field either way,
		 * then returns the connection. A later Get call borrows a fresh connection and prepares
		 * again.
		 */
		void Free() {
			if (iMsgInsStm_ != null) {
				try {
					iMsgInsStm_.close();
				} catch (Throwable ex) {
				} finally {
					iMsgInsStm_ = null;
				}
			}
			if (iWipUpdPrgStm_ != null) {
				try {
					iWipUpdPrgStm_.close();
				} catch (Throwable ex) {
				} finally {
					iWipUpdPrgStm_ = null;
				}
			}
			if (iWipUpdStgStm_ != null) {
				try {
					iWipUpdStgStm_.close();
				} catch (Throwable ex) {
				} finally {
					iWipUpdStgStm_ = null;
				}
			}
			ReturnConnection(iCon);
			iCon = null;
		}

		/**
		 * Borrows only when no connection is held. A null from BorrowConnection becomes an
		 * exception, so the Get methods do not call prepareStatement on null.
		 */
		private void SetupConn() throws Exception {
			if (iCon == null) {
				iCon = BorrowConnection();
			}
			if (iCon == null) {
				throw new Exception("No Connection could be made.");
			}
		}

		PreparedStatement GetAddTaskMessageStm() throws Exception {
			if (iMsgInsStm_ == null) {
				SetupConn();
				iMsgInsStm_ = iCon.prepareStatement(iMsgInsStm);
			}
			return iMsgInsStm_;
		}

		/**
		 * Builds "UPDATE WIPTasks SET <Progress column> = ?  where TaskID = ?", so UpdTaskProgress
		 * binds the value as parameter 1 and the task id as 2. The SQL text is built before the
		 * connection is set up.
		 */
		PreparedStatement GetUpdTaskProgressStm() throws Exception {
			if (iWipUpdPrgStm_ == null) {
				String upd = MakeTaskUpdateStm1(sWIPTable, null,
						new String[] { sWIPCols[sWIPColProgress] });
				SetupConn();
				iWipUpdPrgStm_ = iCon.prepareStatement(upd);
			}
			return iWipUpdPrgStm_;
		}

		PreparedStatement GetUpdTaskStageStm() throws Exception {
			if (iWipUpdStgStm_ == null) {
				String upd = MakeTaskUpdateStm1(sWIPTable, null,
						new String[] { sWIPCols[sWIPColStage] });
				SetupConn();
				iWipUpdStgStm_ = iCon.prepareStatement(upd);
			}
			return iWipUpdStgStm_;
		}
	}

	private TTMStmPool iTMStmPool;

	/**
	 * Pool of TTMStm holders for task inserts, task updates, parent links, tickets and queue
	 * positions. Its size comes from tm.db.maxtmstm.
	 */
	private class TTMStmPool extends DB_TResourcePool {
		TTMStmPool(int aNrStm) {
			super("TTMStmPool", -1, aNrStm, aNrStm);
		}

		public Object CreateResource() {
			return new TTMStm();
		}

		public boolean ValidateResource(Object aResource) {
			return true;
		}

		public void ExpireResource(Object aResource) {
			try {
				if (aResource != null) {
					((TTMStm) aResource).Free();
				}
			} catch (Exception ex) {
				sLogger.debug("", ex);
			}
		}

		// frees the statements and drops the connection instead of returning it
		private void ExpireResourceSuspiciously(TTMStm aStm) {
			if (aStm != null) {
				aStm.FreeSuspiciously();
			}
		}
	}

	// holds DB-Statements
	private class TTMStm {
		/**
		 * Shared by the twelve statements below. InsertTask relies on this to write the ticket,
		 * the parent links and the WIP row through one connection.
		 */
		private Connection iCon;

		// WIPTasks-Table
		private PreparedStatement iWipInsStm_;
		private PreparedStatement iWipUpdTask1Stm_;
		private PreparedStatement iWipUpdTask2Stm_;
		private PreparedStatement iWipUpdTask3Stm_;
		private PreparedStatement iWipUpdTask4Stm_;
		private PreparedStatement iWipCalcPosStm_;
		private PreparedStatement iWipTaskInfoStm_;

		// TaskPar-Table
		private PreparedStatement iParSelStm_;
		private PreparedStatement iParDelStm_;
		private PreparedStatement iParInsStm_;

		// TaskTic-Table
		private PreparedStatement iTicDelStm_;
		private PreparedStatement iTicInsStm_;

		TTMStm() {
		}

		/**
		 * Same close-and-null pattern as TTWStm.Free, but it leaves the connection alone, so that
		 * Free and FreeSuspiciously can release it in different ways.
		 */
		private void FreeStms() {
			if (iWipInsStm_ != null) {
				try {
					iWipInsStm_.close();
				} catch (Throwable ex) {
				} finally {
					iWipInsStm_ = null;
				}
			}
			if (iWipUpdTask1Stm_ != null) {
				try {
					iWipUpdTask1Stm_.close();
				} catch (Throwable ex) {
				} finally {
					iWipUpdTask1Stm_ = null;
				}
			}
			if (iWipUpdTask2Stm_ != null) {
				try {
					iWipUpdTask2Stm_.close();
				} catch (Throwable ex) {
				} finally {
					iWipUpdTask2Stm_ = null;
				}
			}
			if (iWipUpdTask3Stm_ != null) {
				try {
					iWipUpdTask3Stm_.close();
				} catch (Throwable ex) {
				} finally {
					iWipUpdTask3Stm_ = null;
				}
			}
			if (iWipUpdTask4Stm_ != null) {
				try {
					iWipUpdTask4Stm_.close();
				} catch (Throwable ex) {
				} finally {
					iWipUpdTask4Stm_ = null;
				}
			}
			if (iWipCalcPosStm_ != null) {
				try {
					iWipCalcPosStm_.close();
				} catch (Throwable ex) {
				} finally {
					iWipCalcPosStm_ = null;
				}
			}
			if (iWipTaskInfoStm_ != null) {
				try {
					iWipTaskInfoStm_.close();
				} catch (Throwable ex) {
				} finally {
					iWipTaskInfoStm_ = null;
				}
			}
			if (iParSelStm_ != null) {
				try {
					iParSelStm_.close();
				} catch (Throwable ex) {
				} finally {
					iParSelStm_ = null;
				}
			}
			if (iParDelStm_ != null) {
				try {
					iParDelStm_.close();
				} catch (Throwable ex) {
				} finally {
					iParDelStm_ = null;
				}
			}
			if (iParInsStm_ != null) {
				try {
					iParInsStm_.close();
				} catch (Throwable ex) {
				} finally {
					iParInsStm_ = null;
				}
			}
			if (iTicDelStm_ != null) {
				try {
					iTicDelStm_.close();
				} catch (Throwable ex) {
				} finally {
					iTicDelStm_ = null;
				}
			}
			if (iTicInsStm_ != null) {
				try {
					iTicInsStm_.close();
				} catch (Throwable ex) {
				} finally {
					iTicInsStm_ = null;
				}
			}
		}

		void Free() {
			FreeStms();
			ReturnConnection(iCon);
			iCon = null;
		}

		/**
		 * Closes the connection directly and passes it to GiveUpConnection rather than
		 * ReturnConnection. GiveUpTMStatements calls this after any failure on a TTMStm.
		 */
		void FreeSuspiciously() {
			FreeStms();
			if (iCon != null) {
				try {
					iCon.close();
				} catch (Throwable th) {
				}
			}
			GiveUpConnection(iCon);
			iCon = null;
		}

		private void SetupConn() throws Exception {
			if (iCon == null) {
				iCon = BorrowConnection();
			}
			if (iCon == null) {
				throw new Exception("No Connection could be made.");
			}
		}

		PreparedStatement GetWipInsStm() throws Exception {
			if (iWipInsStm_ == null) {
				SetupConn();
				iWipInsStm_ = iCon.prepareStatement(iWIPInsStm);
			}
			return iWipInsStm_;
		}

		PreparedStatement GetUpdTask1Stm() throws Exception {
			if (iWipUpdTask1Stm_ == null) {
				String upd = MakeTaskUpdateStm1(sWIPTable, null, sWIPUpd1Cols);
				SetupConn();
				iWipUpdTask1Stm_ = iCon.prepareStatement(upd);
			}
			return iWipUpdTask1Stm_;
		}

		PreparedStatement GetUpdTask2Stm() throws Exception {
			if (iWipUpdTask2Stm_ == null) {
				String upd = MakeTaskUpdateStm1(sWIPTable, null, sWIPUpd2Cols);
				SetupConn();
				iWipUpdTask2Stm_ = iCon.prepareStatement(upd);
			}
			return iWipUpdTask2Stm_;
		}

		PreparedStatement GetUpdTask3Stm() throws Exception {
			if (iWipUpdTask3Stm_ == null) {
				String upd = MakeTaskUpdateStm1(sWIPTable, null, sWIPUpd3Cols);
				SetupConn();
				iWipUpdTask3Stm_ = iCon.prepareStatement(upd);
			}
			return iWipUpdTask3Stm_;
		}

		PreparedStatement GetUpdTask4Stm() throws Exception {
			if (iWipUpdTask4Stm_ == null) {
				String upd = MakeTaskUpdateStm1(sWIPTable, null, sWIPUpd4Cols);
				SetupConn();
				iWipUpdTask4Stm_ = iCon.prepareStatement(upd);
			}
			return iWipUpdTask4Stm_;
		}

		PreparedStatement GetCalcPosStm() throws Exception {
			if (iWipCalcPosStm_ == null) {
				SetupConn();
				iWipCalcPosStm_ = iCon.prepareStatement(iWIPCalcPosStm);
			}
			return iWipCalcPosStm_;
		}

		/**
		 * Appends a where clause on the ID column to the full-row select; GetTaskInfo binds the
		 * task id as parameter 1.
		 */
		PreparedStatement GetTaskInfoStm() throws Exception {
			if (iWipTaskInfoStm_ == null) {
				SetupConn();
				DB_TFilterSet filters = new DB_TFilterSet();
				filters.Add(new DB_TFilter(sWIPCols[sWIPColID], " = ", ""));
				String stm = iWIPSel1Stm + filters.AsWhereClauseString();
				iWipTaskInfoStm_ = iCon.prepareStatement(stm,
						ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			}
			return iWipTaskInfoStm_;
		}

		/**
		 * The select's OR filter has two parameters, and GetTaskParentChilds binds both to the
		 * same task id.
		 */
		PreparedStatement GetParSelStm() throws Exception {
			if (iParSelStm_ == null) {
				SetupConn();
				iParSelStm_ = iCon.prepareStatement(iParSelStm,
						ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			}
			return iParSelStm_;
		}

		PreparedStatement GetParDelStm() throws Exception {
			if (iParDelStm_ == null) {
				SetupConn();
				iParDelStm_ = iCon.prepareStatement(iParDelStm);
			}
			return iParDelStm_;
		}

		PreparedStatement GetParInsStm() throws Exception {
			if (iParInsStm_ == null) {
				SetupConn();
				iParInsStm_ = iCon.prepareStatement(iParInsStm);
			}
			return iParInsStm_;
		}

		PreparedStatement GetTicDelStm() throws Exception {
			if (iTicDelStm_ == null) {
				SetupConn();
				iTicDelStm_ = iCon.prepareStatement(iTicDelStm);
			}
			return iTicDelStm_;
		}

		PreparedStatement GetTicInsStm() throws Exception {
			if (iTicInsStm_ == null) {
				SetupConn();
				iTicInsStm_ = iCon.prepareStatement(iTicInsStm);
			}
			return iTicInsStm_;
		}
	}

	private TTMStm2Pool iTMStm2Pool;

	/**
	 * Pool of TTMStm2 holders for task deletion and token-chain lookups. Its size comes from
	 * tm.db.maxtmstm2 (default 2).
	 */
	private class TTMStm2Pool extends DB_TResourcePool {
		TTMStm2Pool(int aNrStm) {
			super("TTMStm2Pool", sTwoMins, aNrStm, aNrStm);
		}

		public Object CreateResource() {
			return new TTMStm2();
		}

		public boolean ValidateResource(Object aResource) {
			return true;
		}

		public void ExpireResource(Object aResource) {
			try {
				if (aResource != null) {
					((TTMStm2) aResource).Free();
				}
			} catch (Exception ex) {
				sLogger.debug("", ex);
			}
		}
	}

	// holds DB-Statements
	private class TTMStm2 {
		/**
		 * As in TTMStm, all eight statements below run on this one borrowed connection.
		 */
		private Connection iCon;

		// WIPTasks-Table
		private PreparedStatement iWipDelStm_;
		private PreparedStatement iWipSel5Stm_;

		// TaskPar-Table
		private PreparedStatement iParDelStm_;

		// TaskTic-Table
		private PreparedStatement iTicDelStm_;

		// TaskAno-Table
		private PreparedStatement iAnoDelStm_;

		// TaskMsg-Table
		private PreparedStatement iMsgDelStm_;

		// TempFileTable
		private PreparedStatement iTF_DelStm_;
		private PreparedStatement iTF_SelStm_;

		TTMStm2() {
		}

		private void FreeStms() {
			if (iWipDelStm_ != null) {
				try {
					iWipDelStm_.close();
				} catch (Throwable ex) {
				} finally {
					iWipDelStm_ = null;
				}
			}
			if (iWipSel5Stm_ != null) {
				try {
					iWipSel5Stm_.close();
				} catch (Throwable ex) {
				} finally {
					iWipSel5Stm_ = null;
				}
			}
			if (iParDelStm_ != null) {
				try {
					iParDelStm_.close();
				} catch (Throwable ex) {
				} finally {
					iParDelStm_ = null;
				}
			}
			if (iTicDelStm_ != null) {
				try {
					iTicDelStm_.close();
				} catch (Throwable ex) {
				} finally {
					iTicDelStm_ = null;
				}
			}
			if (iAnoDelStm_ != null) {
				try {
					iAnoDelStm_.close();
				} catch (Throwable ex) {
				} finally {
					iAnoDelStm_ = null;
				}
			}
			if (iMsgDelStm_ != null) {
				try {
					iMsgDelStm_.close();
				} catch (Throwable ex) {
				} finally {
					iMsgDelStm_ = null;
				}
			}
			if (iTF_DelStm_ != null) {
				try {
					iTF_DelStm_.close();
				} catch (Throwable ex) {
				} finally {
					iTF_DelStm_ = null;
				}
			}
			if (iTF_SelStm_ != null) {
				try {
					iTF_SelStm_.close();
				} catch (Throwable ex) {
				} finally {
					iTF_SelStm_ = null;
				}
			}
		}

		void Free() {
			FreeStms();
			ReturnConnection(iCon);
			iCon = null;
		}

		private void SetupConn() throws Exception {
			if (iCon == null) {
				iCon = BorrowConnection();
			}
			if (iCon == null) {
				throw new Exception("No Connection could be made.");
			}
		}

		PreparedStatement GetWipDelStm() throws Exception {
			if (iWipDelStm_ == null) {
				SetupConn();
				iWipDelStm_ = iCon.prepareStatement(iWIPDelStm);
			}
			return iWipDelStm_;
		}

		PreparedStatement GetWipSel5Stm() throws Exception {
			if (iWipSel5Stm_ == null) {
				SetupConn();
				iWipSel5Stm_ = iCon.prepareStatement(iWIPSel5Stm,
						ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			}
			return iWipSel5Stm_;
		}

		PreparedStatement GetParDelStm() throws Exception {
			if (iParDelStm_ == null) {
				SetupConn();
				iParDelStm_ = iCon.prepareStatement(iParDelStm);
			}
			return iParDelStm_;
		}

		PreparedStatement GetMsgDelStm() throws Exception {
			if (iMsgDelStm_ == null) {
				SetupConn();
				iMsgDelStm_ = iCon.prepareStatement(iMsgDelStm);
			}
			return iMsgDelStm_;
		}

		PreparedStatement GetAnoDelStm() throws Exception {
			if (iAnoDelStm_ == null) {
				SetupConn();
				iAnoDelStm_ = iCon.prepareStatement(iAnoDelStm);
			}
			return iAnoDelStm_;
		}

		PreparedStatement GetTicDelStm() throws Exception {
			if (iTicDelStm_ == null) {
				SetupConn();
				iTicDelStm_ = iCon.prepareStatement(iTicDelStm);
			}
			return iTicDelStm_;
		}

		PreparedStatement GetTF_DelStm() throws Exception {
			if (iTF_DelStm_ == null) {
				SetupConn();
				iTF_DelStm_ = iCon.prepareStatement(iTF_DelStm);
			}
			return iTF_DelStm_;
		}

		/**
		 * Prepares iTF_SelStm2, the variant filtered by task id. iTF_SelStm has no condition and
		 * serves GetTaskTempFiles through QueryStart.
		 */
		PreparedStatement GetTF_SelStm() throws Exception {
			if (iTF_SelStm_ == null) {
				SetupConn();
				iTF_SelStm_ = iCon.prepareStatement(iTF_SelStm2,
						ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			}
			return iTF_SelStm_;
		}
	}

	/**
	 * Pool sizes come from the static block, which has run before any instance exists. The
	 * serialised empty vector is computed once here; a failure only prints the trace and leaves
	 * iEmptyMsgVector null.
	 */
	TM_TDBImpl(String aURL, long aTimeOut, int aSize) {
		super(aURL, aTimeOut, aSize);
		SetDescription("TM");
		SetDBActivity(sDBActNone);
		iTWStmPool = new TTWStmPool(sMaxTWStm);
		iTMStmPool = new TTMStmPool(sMaxTMStm);
		iTMStm2Pool = new TTMStm2Pool(sMaxTMStm2);
		iBGBuf = new CharArrayWriter(8 * 1024);
		iBGOut = new BG_THumanReadableOutputStream(new PrintWriter(iBGBuf));
		iBGOut.SetIndentEnabled(false);
		try {
			iEmptyMsgVector = ObjAsHRString(new Vector(0)).trim();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void setFallBack(boolean aFallBack) {
		iFallBack = aFallBack;
	}

	boolean isFallBack() {
		return iFallBack;
	}

	public void CloseDown() {
		super.CloseDown(false);
	}

	/**
	 * implements debug support
	 */
	public Hashtable GetDebugInfo() {
		// Adds the debug info of the three statement pools to the base class's table, each under
		// its own key.
		Hashtable newInfo = super.GetDebugInfo();
		Vector subInfo = iTWStmPool.GetDebugInfo();
		newInfo.put("TM_TDBImpl-TWStm", subInfo);
		subInfo = iTMStmPool.GetDebugInfo();
		newInfo.put("TM_TDBImpl-TMStm", subInfo);
		subInfo = iTMStm2Pool.GetDebugInfo();
		newInfo.put("TM_TDBImpl-TMStm2", subInfo);
		return newInfo;
	}

	/**
	 * Verifies the tables and builds the SQL text after the base setup, each time SetupDBSpec
	 * runs.
	 */
	public void SetupDBSpec() {
		super.SetupDBSpec();
		CreateExpectedDatabaseStructure();
	}

	void CreateExpectedDatabaseStructure() {
		// If the database cannot be reached, the state becomes sWIPOutDated and waiters are woken,
		// so SanityCheck callers throw instead of blocking forever.
		if (!WaitUntilReachable(100)) {
			synchronized (iStateLock) {
				iState = sWIPOutDated;
				iStateLock.notifyAll();
			}
			return;
		}
		// Verification and statement building run under iStateLock. A thread waiting in
		// SanityCheck therefore cannot resume before the SQL strings are set and the final state
		// is written.
		synchronized (iStateLock) {
			iMsgSch = VerifyTable(sMsgTable);
			iAnoSch = VerifyTable(sAnoTable);
			iTicSch = VerifyTable(sTicTable);
			iParSch = VerifyTable(sParTable);
			iTF_Sch = VerifyTable(sTF_Table);
			iQoHSch = VerifyTable(sQoHTable);
			iWIPSch = VerifyTable(sWIPTable);
			// The chain marks the state outdated at the first missing table. After that, the later
			// checks do not change anything and no statements are built.
			if (iMsgSch == null) {
				iState = sWIPOutDated;
			}
			if ((iState != sWIPOutDated)
					&& (iAnoSch == null)) {
				iState = sWIPOutDated;
			}
			if ((iState != sWIPOutDated)
					&& (iTicSch == null)) {
				iState = sWIPOutDated;
			}
			if ((iState != sWIPOutDated)
					&& (iParSch == null)) {
				iState = sWIPOutDated;
			}
			if ((iState != sWIPOutDated)
					&& (iTF_Sch == null)) {
				iState = sWIPOutDated;
			}
			if ((iState != sWIPOutDated)
					&& (iQoHSch == null)) {
				iState = sWIPOutDated;
			}
			if ((iState != sWIPOutDated)
					&& (iWIPSch == null)) {
				iState = sWIPOutDated;
			}
			// The message, temp-file, parent, ticket, annotation and queue statements are built
			// before the WIP ones. Each Prepare method reads only its own table's schema.
			if (iState != sWIPOutDated) {
				PrepareStmOnMsgTable();
				PrepareStmOnTF_Table();
				PrepareStmOnParTable();
				PrepareStmOnTicTable();
				PrepareStmOnAnoTable();
				PrepareStmOnQoHTable();
				PrepareStmOnWIPTable();
				iState = sWIPUpToDate;
			}
			iStateLock.notifyAll();
		}
	}

	/**
	 * The insert fills iMsgInsIdxs with parameter positions and the select fills iMsgSelIdxs with
	 * result positions. The delete removes every message of one task id.
	 */
	private void PrepareStmOnMsgTable() {
		iMsgInsStm = iMsgSch.MakeSQLInsert(sMsgCols, iMsgInsIdxs);
		sLogger.debug(sMsgTable + " Insert statement:" + iMsgInsStm);
		String[] sel = new String[1];
		sel[0] = sMsgCols[sMsgColID];
		iMsgSelStm = iMsgSch.MakeSQLSelect(sel, null, null, sMsgCols, iMsgSelIdxs);
		sLogger.debug(sMsgTable + " Select statement:" + iMsgSelStm);
		DB_TFilterSet filters = new DB_TFilterSet();
		filters.Add(new DB_TFilter(sMsgCols[sMsgColID], " = ", ""));
		iMsgDelStm = iMsgSch.MakeSQLDelete(filters.AsWhereClauseString());
	}

	/**
	 * Insert and delete of the ticket row. SetTaskTicket runs the delete first when aReplace is
	 * set, and DeleteAllTaskData runs it on removal.
	 */
	private void PrepareStmOnTicTable() {
		iTicInsStm = iTicSch.MakeSQLInsert(sTicCols, iTicInsIdxs);
		sLogger.debug("TaskTickets Insert statement:" + iTicInsStm);
		DB_TFilterSet filters = new DB_TFilterSet();
		filters.Add(new DB_TFilter(sTicCols[sTicColID], " = ", ""));
		iTicDelStm = iTicSch.MakeSQLDelete(filters.AsWhereClauseString());
		sLogger.debug("TaskTickets Delete statement:" + iTicDelStm);
	}

	/**
	 * Annotation insert, plus a delete by task id that DeleteAllTaskData uses.
	 */
	private void PrepareStmOnAnoTable() {
		iAnoInsStm = iAnoSch.MakeSQLInsert(sAnoCols, iAnoInsIdxs);
		DB_TFilterSet filters = new DB_TFilterSet();
		filters.Add(new DB_TFilter(sAnoCols[sAnoColID], " = ", ""));
		iAnoDelStm = iAnoSch.MakeSQLDelete(filters.AsWhereClauseString());
	}

	/**
	 * Two selects share iTF_SelIdxs. iTF_SelStm has no condition and gets its filter from
	 * QueryStart in GetTaskTempFiles; iTF_SelStm2 carries a TaskID parameter for
	 * DeleteAllTaskData. The delete removes all temp-file rows of one task.
	 */
	private void PrepareStmOnTF_Table() {
		iTF_InsStm = iTF_Sch.MakeSQLInsert(sTF_Cols, iTF_InsIdxs);
		sLogger.debug(sTF_Table + " Insert statement:" + iTF_InsStm);
		String[] sel = new String[0];
		iTF_SelStm = iTF_Sch.MakeSQLSelect(sel, null, null, sTF_Cols, iTF_SelIdxs);
		DB_TFilterSet filters = new DB_TFilterSet();
		filters.Add(new DB_TFilter(sTF_Cols[sTF_ColID], " = ", ""));
		iTF_SelStm2 = iTF_Sch.MakeSQLSelect(sel, filters.AsWhereClauseString(false), null, sTF_Cols, iTF_SelIdxs);
		iTF_DelStm = iTF_Sch.MakeSQLDelete(filters.AsWhereClauseString());
		sLogger.debug(sTF_Table + " Select statement:" + iTF_SelStm2);
	}

	/**
	 * filters matches a task as SubID or as ParID, so the select and the delete touch every link
	 * in which the task is child or parent. filters2 matches SubID alone and lets FindClosestPar
	 * read the parents of one task.
	 */
	private void PrepareStmOnParTable() {
		iParInsStm = iParSch.MakeSQLInsert(sParCols, iParInsIdxs);
		sLogger.debug(sParTable + " Insert statement:" + iParInsStm);
		DB_TFilterSet filters = new DB_TFilterSet();
		filters.Add(new DB_TFilter(sParCols[sParColSub], " = ", ""));
		filters.Add(new DB_TFilter(sParCols[sParColPar], " = ", ""));
		filters.AddOr();
		iParSelStm = iParSch.MakeSQLSelect(null, filters.AsWhereClauseString(false), null, sParCols, iParSelIdxs);
		DB_TFilterSet filters2 = new DB_TFilterSet();
		filters2.Add(new DB_TFilter(sParCols[sParColSub], " = ", ""));
		iParSelStm2 = iParSch.MakeSQLSelect(null, filters2.AsWhereClauseString(false), null, sParCols, iParSelIdxs);
		sLogger.debug(sParTable + " Select statement:" + iParSelStm);
		iParDelStm = iParSch.MakeSQLDelete(filters.AsWhereClauseString());
		sLogger.debug(sParTable + " Delete statement:" + iParDelStm);
	}

	/**
	 * Queue-on-hold insert, and a full select without condition that GetQueuesOnHold reads.
	 */
	private void PrepareStmOnQoHTable() {
		iQoHInsStm = iQoHSch.MakeSQLInsert(sQoHCols, iQoHInsIdxs);
		iQoHSelStm = iQoHSch.MakeSQLSelect(null, null, null, sQoHCols, iQoHSelIdxs);
	}

	private void PrepareStmOnWIPTable() {
		iWIPInsStm = iWIPSch.MakeSQLInsert(sWIPCols, iWIPInsIdxs);
		sLogger.debug(sWIPTable + " Insert statement:" + iWIPInsStm);
		// Full-row select without condition. Callers add their filter through QueryStart, or, in
		// GetTaskInfoStm, a task-id condition.
		iWIPSel1Stm = iWIPSch.MakeSQLSelect(null, null, null, sWIPCols, iWIPSel1Idxs);
		sLogger.debug(sWIPTable + " Select statement 1:" + iWIPSel1Stm);
		// Same select with the "nolock" hint, stored under that key for QueryTasksOpen; it writes
		// the same iWIPSel1Idxs array.
		String nolockStm = iWIPSch.MakeSQLSelect(null, null, null, sWIPCols, iWIPSel1Idxs,
				"nolock");
		iWIPSel1StmList.put("nolock", nolockStm);
		sLogger.info("WIPSelStm1(lockhint):" + nolockStm);
		sLogger.info("Using lockhints:" + sUseLockHints);
		// ID/ShortID and ID/WFID/ShortID selects, both without condition. The id query methods
		// append the caller's filter and a fixed ORDER BY.
		String[] sel2 = new String[] { sWIPCols[sWIPColID], sWIPCols[sWIPColShortID] };
		iWIPSel2Stm = iWIPSch.MakeSQLSelect(sel2, null, null);
		String[] sel6 = new String[] { sWIPCols[sWIPColID], sWIPCols[sWIPColWFID], sWIPCols[sWIPColShortID] };
		iWIPSel6Stm = iWIPSch.MakeSQLSelect(sel6, null, null);
		// Select of IDs with a Created bound and a WFID match. FindAncestorHavingTaskTyp binds the
		// workflow id and the sub-task's creation time.
		DB_TFilterSet filters = new DB_TFilterSet();
		filters.Add(new DB_TFilter(sWIPCols[sWIPColCreated], " < ", new Date()));
		filters.Add(new DB_TFilter(sWIPCols[sWIPColWFID], " = ", ""));
		filters.AddAnd();
		String[] sel4 = new String[] { sWIPCols[sWIPColID] };
		iWIPSel4Stm = iWIPSch.MakeSQLSelect(sel4, filters.AsWhereClauseString(false), null);
		// Token-chain select for GetLastInTokenChain. It returns ID, ShortID, SourceType and
		// TaskName for rows whose SourceType is not like "Fork%" and whose TKID and WFID match,
		// sorted by the negated ShortID. The caller binds two parameters.
		String[] sel5 = new String[] { sWIPCols[sWIPColID], sWIPCols[sWIPColShortID], sWIPCols[sWIPColSourceType],
				sWIPCols[sWIPColTaskName] };
		DB_TFilterSet filters5 = new DB_TFilterSet();
		DB_TFilter nl5On = new DB_TFilter(TM_IIF.sWIPCols[sWIPColSourceType],
				" like ", "Fork%");
		nl5On.SetNegation(true);
		filters5.Add(nl5On);
		filters5.Add(new DB_TFilter(sWIPCols[sWIPColTKID], " = ", ""));
		filters5.AddAnd();
		filters5.Add(new DB_TFilter(sWIPCols[sWIPColWFID], " = ", ""));
		filters5.AddAnd();
		short[] sels5 = new short[] { -sWIPColShortID };
		iWIPSel5Stm = iWIPSch.MakeSQLSelect(sel5, null, null) + filters5.AsWhereClauseString() + MakeOrderByClause(sWIPCols, sels5);
		// Queue-position select for CalculatePositionInQueue: ID, Priority and Created of one
		// queue's tasks, sorted by Priority and then by the negated Created.
		String[] sel3 = new String[] { sWIPCols[sWIPColID], sWIPCols[sWIPColPriority], sWIPCols[sWIPColCreated] };
		short[] sels3 = new short[] { sWIPColPriority, -sWIPColCreated };
		DB_TFilterSet filters3 = new DB_TFilterSet();
		filters3.Add(new DB_TFilter(sWIPCols[sWIPColQueue], " = ", ""));
		iWIPCalcPosStm = iWIPSch.MakeSQLSelect(sel3, null, null) + filters3.AsWhereClauseString() + MakeOrderByClause(sWIPCols, sels3);
		// Hold select for GetHoldUntilTaskIds: ID and HoldUntil of rows with State "1" and
		// HoldUntil <= a bound, sorted by HoldUntil. The scan there stops at the first date not
		// before aFrom and relies on this order.
		String[] sel7 = new String[] { sWIPCols[sWIPColID], sWIPCols[sWIPColHoldUntil] };
		short[] sels7 = new short[] { sWIPColHoldUntil };
		DB_TFilterSet filters7 = new DB_TFilterSet();
		filters7.Add(new DB_TFilter(sWIPCols[sWIPColState], " = ", "1"));
		filters7.Add(new DB_TFilter(sWIPCols[sWIPColHoldUntil], " <= ", new Date()));
		filters7.AddAnd();
		iWIPSel3Stm = iWIPSch.MakeSQLSelect(sel7, null, null) + filters7.AsWhereClauseString() + MakeOrderByClause(sWIPCols, sels7);
		sLogger.debug(sWIPTable + " HoldUntil statement:" + iWIPSel3Stm);

		// Deletes one WIPTasks row by TaskID; DeleteAllTaskData binds the id as parameter 1.
		DB_TFilterSet filters2 = new DB_TFilterSet();
		filters2.Add(new DB_TFilter(sWIPCols[sWIPColID], " = ", ""));
		iWIPDelStm = iWIPSch.MakeSQLDelete(filters2.AsWhereClauseString());
	}

	/**
	 * Runs the base check first, then returns at once when the schema is up to date. Otherwise it
	 * waits on iStateLock until CreateExpectedDatabaseStructure leaves sWIPUnInited, and throws an
	 * exception naming aCaller unless the state became sWIPUpToDate.
	 */
	public void SanityCheck(String aCaller) throws Exception {
		super.SanityCheck(aCaller);
		if (iState == sWIPUpToDate) {
			return;
		}
		if (iState == sWIPUnInited) {
			synchronized (iStateLock) {
				while (iState == sWIPUnInited) {
					iStateLock.wait();
				}
			}
		}
		if (iState != sWIPUpToDate) {
			String msg = "Schema for database tables not up to date:" + aCaller;
			throw new Exception(msg);
		}
	}

	void SetDBActivity(byte aActivity) {
		iDBBusy = aActivity;
	}

	void ResetDBActivity() {
		SetDBActivity(sDBActNone);
	}

	void PrintActivityStatus() {
		String act = "idle";
		switch (iDBBusy) {
		case sDBActM2H:
			act = "inserting";
			break;
		}
		sLogger.info("Activity:" + act);
	}

	// Insert-Methods

	void InsertTask(TM_TTask aTask, AT_TTicket aTicket) throws Exception {
		// Steps run in order: schema check, ticket insert, parent/child links when the task has
		// any, then the WIP row. All go through one borrowed TTMStm and so share a connection. The
		// ticket is serialised before a holder is borrowed, so a serialisation failure leaves
		// ttmStm null.
		SanityCheck("InsertTask");
		TTMStm ttmStm = null;
		try {
			String ticStm = ObjAsHRString(aTicket);
			ttmStm = BorrowTMStatements();
			// With aReplace false, no delete runs before the ticket insert.
			SetTaskTicket(ttmStm, aTask.TaskId(), ticStm, false);
			BG_TList parents = aTask.GetParents();
			BG_TList childs = aTask.GetSubTasks();
			if (((parents != null) && (parents.size() > 0))
					|| ((childs != null) && (childs.size() > 0))) {
				SetTaskParentChilds(ttmStm, aTask.TaskId(), parents, childs);
			}
			InsertWIPTask(ttmStm.GetWipInsStm(), aTask);
		} catch (DataTruncation trEx) {
			try {
				int col = trEx.getIndex();
				int itc = -1;
				for (int ti = 0; (itc < 0) && (ti < iWIPInsIdxs.length); ti++) {
					if (iWIPInsIdxs[ti] == col) {
						itc = ti;
					}
				}
				sLogger.warn("InsertWIPTask:truncation for " + sWIPCols[itc] + " size:" + trEx.getDataSize());
			} catch (Throwable ex) {
			}
			sLogger.debug("", trEx);
			throw trEx;
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpTMStatements(ttmStm);
			ttmStm = null;
			throw ex;
		} catch (Throwable th) {
			th.printStackTrace();
			GiveUpTMStatements(ttmStm);
			ttmStm = null;
			throw new Exception("Check log file.");
		} finally {
			ReturnTMStatements(ttmStm);
		}
	}

	/**
	 * Binds all 33 columns through iWIPInsIdxs. A new row starts with Progress 0, ExitSt
	 * TM_IIF.sTESUnDefined, an empty ExecutionNode and Stage, annotation flag "N", and null
	 * Started, Finished and Ended. Integer.parseInt throws NumberFormatException when ShortTaskId
	 * is not a decimal integer.
	 */
	private void InsertWIPTask(PreparedStatement aInsWipStm, TM_TTask aTask)
			throws Exception {
		Timestamp created = Date2Timestamp(aTask.GetCreated());
		Timestamp holdUntil = Date2Timestamp(aTask.GetHoldUntil());
		aInsWipStm.setString(iWIPInsIdxs[sWIPColID], aTask.TaskId());
		aInsWipStm.setInt(iWIPInsIdxs[sWIPColShortID], Integer
				.parseInt(aTask.ShortTaskId()));
		aInsWipStm.setString(iWIPInsIdxs[sWIPColTaskType], aTask.GetTaskType());
		aInsWipStm.setString(iWIPInsIdxs[sWIPColTaskName], aTask.TaskName());
		// Length caps applied before binding: TaskNameLoc 140, User 80, TicketName 50, JobName 64
		// and OrderId 32 characters. The other strings are bound unchanged.
		setNString(aInsWipStm, iWIPInsIdxs[sWIPColTaskNameLoc],
				Truncate(aTask.TaskNameLoc(), 140));
		aInsWipStm.setString(iWIPInsIdxs[sWIPColState], aTask.GetState());
		setNString(aInsWipStm, iWIPInsIdxs[sWIPColQueue], aTask.GetQueue());
		setNString(aInsWipStm, iWIPInsIdxs[sWIPColUser], Truncate(aTask
				.GetUserName(), 80));
		setNString(aInsWipStm, iWIPInsIdxs[sWIPColTicketName], Truncate(aTask
				.TicketName(), 50));
		setNString(aInsWipStm, iWIPInsIdxs[sWIPColFileName], aTask.GetFileName());
		setNString(aInsWipStm, iWIPInsIdxs[sWIPColPreferredNode], aTask
				.GetPreferredExecutionNode());
		// A null date is bound as a typed SQL NULL rather than passed to setTimestamp.
		if (holdUntil == null) {
			aInsWipStm.setNull(iWIPInsIdxs[sWIPColHoldUntil], java.sql.Types.TIMESTAMP);
		} else {
			aInsWipStm.setTimestamp(iWIPInsIdxs[sWIPColHoldUntil], holdUntil);
		}
		if (created == null) {
			aInsWipStm.setNull(iWIPInsIdxs[sWIPColCreated], java.sql.Types.TIMESTAMP);
		} else {
			aInsWipStm.setTimestamp(iWIPInsIdxs[sWIPColCreated], created);
		}
		aInsWipStm.setNull(iWIPInsIdxs[sWIPColStarted], java.sql.Types.TIMESTAMP);
		aInsWipStm.setShort(iWIPInsIdxs[sWIPColPriority], aTask.GetPriority().shortValue());
		aInsWipStm.setShort(iWIPInsIdxs[sWIPColProgress], (short) 0);
		aInsWipStm.setShort(iWIPInsIdxs[sWIPColExitSt], TM_IIF.sTESUnDefined);
		setNString(aInsWipStm, iWIPInsIdxs[sWIPColExecutionNode], "");
		setNString(aInsWipStm, iWIPInsIdxs[sWIPColStage], "");
		aInsWipStm.setString(iWIPInsIdxs[sWIPColAnnotation], Anno_Int2DB(false));
		aInsWipStm.setNull(iWIPInsIdxs[sWIPColFinished], java.sql.Types.TIMESTAMP);
		aInsWipStm.setNull(iWIPInsIdxs[sWIPColEnded], java.sql.Types.TIMESTAMP);
		aInsWipStm.setString(iWIPInsIdxs[sWIPColSourceType], aTask.GetSourceType());
		// A missing source, or one that DBPrepFieldSource rejects, is stored as NULL.
		String source = null;
		Object src = aTask.GetSource();
		if (src != null) {
			source = DBPrepFieldSource(src);
		}
		aInsWipStm.setString(iWIPInsIdxs[sWIPColSource], source);
		aInsWipStm.setInt(iWIPInsIdxs[sWIPColFlags], aTask.GetFlags());
		aInsWipStm.setString(iWIPInsIdxs[sWIPColJID], aTask.GetJID());
		setNString(aInsWipStm, iWIPInsIdxs[sWIPColJobName], Truncate(aTask.GetJobName(), 64));
		setNString(aInsWipStm, iWIPInsIdxs[sWIPColOrderId], Truncate(aTask.GetOrderId(), 32));
		aInsWipStm.setString(iWIPInsIdxs[sWIPColWFID], aTask.WFId());
		aInsWipStm.setString(iWIPInsIdxs[sWIPColTKID], aTask.TKId());
		aInsWipStm.setString(iWIPInsIdxs[sWIPColCanvasId], aTask.CanvasId());
		setNString(aInsWipStm, iWIPInsIdxs[sWIPColDeviceName], aTask.GetDeviceName());
		aInsWipStm.setString(iWIPInsIdxs[sWIPColSchedulingOrder], aTask.GetSchedulingOrder());
		aInsWipStm.executeUpdate();
	}

	/**
	 * Serialises the source. Text longer than 255 characters, or any serialisation failure, yields
	 * null, so the row is still written without it; a 300-character serialisation, for example,
	 * logs a warning and returns null.
	 */
	private String DBPrepFieldSource(Object aSource) {
		String source = null;
		try {
			source = ObjAsHRString(aSource);
			if (source.length() > 255) {
				sLogger.warn("InsertWIPTask:Source field too long.");
				source = null;
			}
		} catch (Throwable ex) {
		}
		return source;
	}

	// returns the index of the last task whose data was deleted
	int DeleteAllTaskData(String[] aTaskId) throws Exception {
		// For each id, deletes the WIP row, the links on both sides, the ticket, annotation and
		// message rows, and the temp-file rows. The temp-file URLs are collected before those rows
		// go. Processing stops at the end of the array or at its first null entry, so an empty
		// array or a null first entry returns 0.
		TTMStm2 ttmStm = null;
		ArrayList delFiles = new ArrayList(10 + aTaskId.length);
		int ti = 0;
		try {
			ttmStm = BorrowTM2Statements();
			for (int tj = 0; (tj < aTaskId.length) && (aTaskId[tj] != null); tj++) {
				PreparedStatement tmpStm = ttmStm.GetWipDelStm();
				tmpStm.setString(1, aTaskId[tj]);
				tmpStm.executeUpdate();
				tmpStm = ttmStm.GetParDelStm();
				tmpStm.setString(1, aTaskId[tj]);
				tmpStm.setString(2, aTaskId[tj]);
				tmpStm.executeUpdate();
				tmpStm = ttmStm.GetTicDelStm();
				tmpStm.setString(1, aTaskId[tj]);
				tmpStm.executeUpdate();
				tmpStm = ttmStm.GetAnoDelStm();
				tmpStm.setString(1, aTaskId[tj]);
				tmpStm.executeUpdate();
				tmpStm = ttmStm.GetMsgDelStm();
				tmpStm.setString(1, aTaskId[tj]);
				tmpStm.executeUpdate();
				// The file URLs are read before their rows are deleted, so that the files can be
				// removed afterwards.
				tmpStm = ttmStm.GetTF_SelStm();
				tmpStm.setString(1, aTaskId[tj]);
				ResultSet delrs = tmpStm.executeQuery();
				while (delrs.next()) {
					String tmp = delrs.getString(iTF_SelIdxs[sTF_ColFile]).trim();
					delFiles.add(new BG_TURL(tmp));
				}
				delrs.close();
				tmpStm = ttmStm.GetTF_DelStm();
				tmpStm.setString(1, aTaskId[tj]);
				tmpStm.executeUpdate();
				ti = tj;
			}
		} catch (Throwable th) {
			sLogger.debug("", th);
			GiveUpTM2Statements(ttmStm);
			ttmStm = null;
			throw new Exception("Problem deleting task-data.", th);
		} finally {
			// The collected files are deleted in finally, even when a later task failed, so files
			// whose rows were read before the failure are still removed.
			ReturnTM2Statements(ttmStm);
			TM_TTask.DeleteFiles(delFiles);
		}
		return ti;
	}

	/**
	 * Opens a cursor over one queue's tasks sorted by Queue, negated Priority, SchedulingOrder and
	 * Created. With aReady false, only rows whose State is "2" are included. QueryStart's vector
	 * holds the query id at element 0 and the row count at element 1.
	 */
	Vector QueryTasksOfQueue(String aQueue, boolean aReady) throws Exception {
		SanityCheck("QueryTasksOfQueue:");
		short[] sorts = new short[] { sWIPColQueue, -sWIPColPriority, sWIPColSchedulingOrder, sWIPColCreated };
		String orderBy = MakeOrderByClause(sWIPCols, sorts);
		DB_TFilterSet filters = new DB_TFilterSet();
		filters.Add(new DB_TFilter(sWIPCols[sWIPColQueue], " = ", aQueue));
		if (!aReady) {
			filters.Add(new DB_TFilter(sWIPCols[sWIPColState], " = ", "2"));
			filters.AddAnd();
		}
		return QueryStart(iWIPSel1Stm, filters, iWIPSch, orderBy,
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, null);
	}

	/** WIPTasks-Read-Methods */

	Vector QueryTasksOpen(DB_TFilterSet aFilter, Vector aSorts, String aLockHint, String aCaller) throws Exception {
		// The lock-hinted select is used only when hints are enabled and aLockHint names a stored
		// variant; otherwise the plain full-row select runs. The cursor is scroll-sensitive,
		// unlike the insensitive one in QueryTasksOfQueue.
		SanityCheck("QueryTasksOpen:");
		String orderBy = MakeOrderByClause(sWIPCols, ShortVec2Arr(aSorts));
		String stm = iWIPSel1Stm;
		if (sUseLockHints && (aLockHint != null)) {
			stm = (String) iWIPSel1StmList.get(aLockHint);
			if (stm == null) {
				stm = iWIPSel1Stm;
			}
		}
		return QueryStart(stm, aFilter, iWIPSch, orderBy,
				ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY, aCaller);
	}

	/**
	 * Returns the ORDER BY text that QueryTasksOpen builds for the same sort vector.
	 */
	String DBGOrderBy(Vector aSorts) {
		return MakeOrderByClause(sWIPCols, ShortVec2Arr(aSorts));
	}

	Boolean QueryTasksClose(Integer aQueryId) throws Exception {
		return QueryClose(aQueryId);
	}

	/**
	 * Counts the matching WIPTasks rows without opening a cursor.
	 */
	int QueryTasksCount(DB_TFilterSet aFilter) throws Exception {
		return CountRecords(iWIPSch, aFilter);
	}

	/**
	 * Reads one task by id with its parent and child lists, using a pooled holder. Returns null
	 * when no row matches or the row cannot be converted.
	 */
	Object[] GetTaskInfo(String aTaskId) throws Exception {
		Object[] taskInfo = null;
		TTMStm ttmStm = null;
		try {
			ttmStm = BorrowTMStatements();
			PreparedStatement infoStm = ttmStm.GetTaskInfoStm();
			PreparedStatement parStm = ttmStm.GetParSelStm();
			infoStm.setString(1, aTaskId);
			ResultSet rs = infoStm.executeQuery();
			if (rs.next()) {
				Vector rowData = FromWIPSel1StmRS(rs, parStm);
				if (rowData != null) {
					// 35 equals the number of elements FromWIPSel1StmRS adds, so copyInto fills
					// every slot.
					taskInfo = new Object[35];
					rowData.copyInto(taskInfo);
				}
			}
			rs.close();
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpTMStatements(ttmStm);
			ttmStm = null;
			throw ex;
		} catch (Throwable th) {
			th.printStackTrace();
			GiveUpTMStatements(ttmStm);
			ttmStm = null;
			throw new Exception("Check log file.");
		} finally {
			ReturnTMStatements(ttmStm);
		}
		return taskInfo;
	}

	/**
	 * Pages through a cursor opened by QueryTasksOpen or QueryTasksOfQueue. Element 0 of the
	 * result is the query's row count, followed by one vector for each row. Rows that fail
	 * conversion are skipped and do not count against the page.
	 */
	Vector QueryTasksGet(Integer aQueryId, int aFrom, int aTo,
			boolean aDoRefresh) throws Exception {
		DB_TDB.DB_TQuery tq = QueryForID(aQueryId);
		if (tq == null) {
			String id = (aQueryId == null) ? "null" : aQueryId.toString();
			sLogger.warn("Query:null DB_TQuery for " + id);
			throw new DB_EIllegalQueryException(id);
		}

		int recordOffs = aFrom;
		// The range is inclusive: aFrom 11 and aTo 20 give toGet 10, read from absolute row 11
		// onward.
		int toGet = aTo - recordOffs + 1;
		Vector collTaskInfo = new Vector((toGet + 5));
		Connection con = null;
		PreparedStatement parStm = null;
		ResultSet rs = null;
		try {
			String timerTag = null;
			long timer = 0;
			if (sLogger.isDebugEnabled()) {
				timerTag = "QueryTasksGet: Filling " + toGet + " rows starting at " + aFrom;
				timer = Timings(timerTag, 0);
			}

			// This connection serves only the parent/child select; the rows come from the result
			// set held by the query object.
			con = BorrowConnection();

			parStm = con.prepareStatement(iParSelStm,
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// A refresh is honoured only when the query is older than sMinOpenGetIntv; a younger
			// query re-reads its existing result set.
			if (aDoRefresh) {
				aDoRefresh = ((System.currentTimeMillis() - tq.GetCreationTime()) > sMinOpenGetIntv);
				if (!aDoRefresh) {
					sLogger.debug("QTG without refresh");
				}
			}
			if (aDoRefresh) {
				rs = tq.Refresh();
			} else {
				rs = tq.GetResultSet();
			}

			int numRows = tq.GetRowCount();
			collTaskInfo.addElement(new Integer(numRows));
			// absolute() returns false past the end, and the vector then holds only the count.
			// When iCheckForDeletedRows is set, deleted rows are skipped without counting.
			if (rs.absolute(recordOffs)) {
				do {
					if (!iCheckForDeletedRows || !rs.rowDeleted()) {
						Vector rowData = FromWIPSel1StmRS(rs, parStm);
						if (rowData != null) {
							collTaskInfo.addElement(rowData);
							toGet--;
						}
					}
				} while ((toGet > 0) && rs.next());
			}

			parStm.close();
			if (sLogger.isDebugEnabled()) {
				Timings(timerTag, timer);
			}
		} catch (Exception ex) {
			sLogger.debug("", ex);
			GiveUpConnection(con);
			parStm = null;
			con = null;
			throw ex;
		} finally {
			ReturnConnection(con);
		}
		return collTaskInfo;
	}

	/**
	 * Converts the current cursor row into a 35-element vector: id, ShortID, type, parents,
	 * children, TaskName, TaskNameLoc, ticket name, file name, user, four dates, progress, stage,
	 * annotation flag, exit state, node, queue, state, priority, hold date, source type, source
	 * object, preferred node, flags, JID, job name, order id, WFID, TKID, canvas id, device name
	 * and scheduling order. Any exception, such as a null TaskName or Queue or an empty
	 * Annotation, returns null.
	 */
	private Vector FromWIPSel1StmRS(ResultSet aWIPSel1RS, PreparedStatement aParStm) throws SQLException {
		Vector rowData = new Vector((sWIPCols.length + 4));
		try {
			synchronized (rowData) {
				String taskId = aWIPSel1RS.getString(iWIPSel1Idxs[sWIPColID]);
				rowData.addElement(taskId);
				rowData.addElement(new Integer(aWIPSel1RS
						.getInt(iWIPSel1Idxs[sWIPColShortID])));
				rowData.addElement(aWIPSel1RS.getString(iWIPSel1Idxs[sWIPColTaskType]));
				// Without a parent statement, as IterateTasks calls it, both list slots are null.
				if (aParStm != null) {
					BG_TList[] parChi = GetTaskParentChilds(aParStm, taskId);
					rowData.addElement(parChi[0]);
					rowData.addElement(parChi[1]);
				} else {
					rowData.addElement(null);
					rowData.addElement(null);
				}
				String tmp = aWIPSel1RS.getString(iWIPSel1Idxs[sWIPColTaskName])
						.trim();
				rowData.addElement(tmp);
				tmp = getNString(aWIPSel1RS, iWIPSel1Idxs[sWIPColTaskNameLoc]);
				rowData.addElement((tmp != null) ? tmp.trim() : "");
				tmp = getNString(aWIPSel1RS, iWIPSel1Idxs[sWIPColTicketName]);
				rowData.addElement((tmp != null) ? tmp.trim() : "");
				tmp = getNString(aWIPSel1RS, iWIPSel1Idxs[sWIPColFileName]);
				rowData.addElement((tmp != null) ? tmp.trim() : "");
				tmp = getNString(aWIPSel1RS, iWIPSel1Idxs[sWIPColUser]);
				rowData.addElement((tmp != null) ? tmp.trim() : "");
				rowData.addElement(Timestamp2Date(aWIPSel1RS
						.getTimestamp(iWIPSel1Idxs[sWIPColCreated])));
				rowData.addElement(Timestamp2Date(aWIPSel1RS
						.getTimestamp(iWIPSel1Idxs[sWIPColStarted])));
				rowData.addElement(Timestamp2Date(aWIPSel1RS
						.getTimestamp(iWIPSel1Idxs[sWIPColFinished])));
				rowData.addElement(Timestamp2Date(aWIPSel1RS
						.getTimestamp(iWIPSel1Idxs[sWIPColEnded])));
				rowData.addElement(new BG_TUInt8(aWIPSel1RS
						.getShort(iWIPSel1Idxs[sWIPColProgress])));
				tmp = getNString(aWIPSel1RS, iWIPSel1Idxs[sWIPColStage]);
				rowData.addElement((tmp != null) ? tmp.trim() : "");
				rowData.addElement(Anno_DB2Int(aWIPSel1RS.getString(iWIPSel1Idxs[sWIPColAnnotation]).trim()));
				rowData.addElement(new Short(aWIPSel1RS.getShort(iWIPSel1Idxs[sWIPColExitSt])));
				tmp = getNString(aWIPSel1RS, iWIPSel1Idxs[sWIPColExecutionNode]);
				rowData.addElement((tmp != null) ? tmp.trim() : "");
				rowData.addElement(getNString(aWIPSel1RS, iWIPSel1Idxs[sWIPColQueue]).trim());
				rowData.addElement(aWIPSel1RS.getString(iWIPSel1Idxs[sWIPColState]));
				// Priority is masked to its low 8 bits and boxed as a signed Byte: a stored 200
				// becomes byte -56, and a stored 5 stays 5.
				rowData.addElement(new Byte((byte) (0xFF & (int) aWIPSel1RS
						.getShort(iWIPSel1Idxs[sWIPColPriority]))));
				rowData.addElement(Timestamp2Date(aWIPSel1RS
						.getTimestamp(iWIPSel1Idxs[sWIPColHoldUntil])));
				tmp = aWIPSel1RS.getString(iWIPSel1Idxs[sWIPColSourceType]);
				rowData.addElement((tmp != null) ? tmp.trim() : "");
				// A source that cannot be parsed becomes a null element and does not fail the row.
				String src = aWIPSel1RS.getString(iWIPSel1Idxs[sWIPColSource]);
				if (src == null) {
					rowData.addElement(null);
				} else {
					Object obj = null;
					try {
						obj = HRString2Obj(src);
					} catch (Throwable th) {
					} finally {
						rowData.addElement(obj);
					}
				}
				tmp = getNString(aWIPSel1RS, iWIPSel1Idxs[sWIPColPreferredNode]);
				rowData.addElement((tmp != null) ? tmp.trim() : "");
				rowData.addElement(new Integer(aWIPSel1RS
						.getInt(iWIPSel1Idxs[sWIPColFlags])));
				src = aWIPSel1RS.getString(iWIPSel1Idxs[sWIPColJID]);
				rowData.addElement((src != null) ? src.trim() : "");
				// jobname
				tmp = getNString(aWIPSel1RS, iWIPSel1Idxs[sWIPColJobName]);
				rowData.addElement((tmp != null) ? tmp.trim() : "");
				tmp = getNString(aWIPSel1RS, iWIPSel1Idxs[sWIPColOrderId]);
				rowData.addElement((tmp != null) ? tmp.trim() : "");
				// workflow-id
				tmp = aWIPSel1RS.getString(iWIPSel1Idxs[sWIPColWFID]);
				rowData.addElement(tmp);
				tmp = aWIPSel1RS.getString(iWIPSel1Idxs[sWIPColTKID]);
				rowData.addElement((tmp != null) ? tmp.trim() : null);
				// canvas-Id
				tmp = aWIPSel1RS.getString(iWIPSel1Idxs[sWIPColCanvasId]);
				rowData.addElement((tmp != null) ? tmp.trim() : null);
				tmp = getNString(aWIPSel1RS, iWIPSel1Idxs[sWIPColDeviceName]);
				rowData.addElement((tmp != null) ? tmp.trim() : null);
				tmp = aWIPSel1RS.getString(iWIPSel1Idxs[sWIPColSchedulingOrder]);
				rowData.addElement((tmp != null) ? tmp.trim() : null);
			}
		} catch (Throwable th) {
			sLogger.debug("Problem fetching task information", th);
			rowData = null;
		}
		return rowData;
	}

	/**
	 * Returns the 1-based position of aTaskId among the query's rows, or -1 when it is absent. The
	 * scan starts again before the first row and stops at the first match. With
	 * iCheckForDeletedRows set, deleted rows are not counted, so a match at the third live row
	 * returns 3 even if a deleted row came first.
	 */
	int QueryTasksFind(Integer aQueryId, String aTaskId) throws Exception {
		DB_TDB.DB_TQuery tq = QueryForID(aQueryId);
		if (tq == null) {
			String id = (aQueryId == null) ? "null" : aQueryId.toString();
			sLogger.warn("Query:null DB_TQuery for " + id);
			throw new DB_EIllegalQueryException(id);
		}

		ResultSet rs = null;
		int recordOffs = -1;
		int recordPos = 0;
		try {
			rs = tq.GetResultSet();
			rs.beforeFirst();
			while ((recordOffs < 0) && rs.next()) {
				if (iCheckForDeletedRows && rs.rowDeleted()) {
					continue;
				}
				recordPos++;
				String tmp = rs.getString(iWIPSel1Idxs[sWIPColID]);
				if (aTaskId.equals(tmp)) {
					recordOffs = recordPos;
				}
			}
		} catch (Exception ex) {
			sLogger.debug("Problem finding task in opened query", ex);
			throw ex;
		}
		return recordOffs;
	}

	/**
	 * Opens an id/ShortID cursor sorted by ShortID, with up to 1 + sRetriesAfterDeadLock attempts
	 * and a sleep of sWaitAfterDeadLock between them. The last failure is rethrown.
	 */
	Vector QueryTaskIdsOpen(DB_TFilterSet aFilter) throws Exception {
		SanityCheck("QueryTasksIdsOpen:");
		Vector retVector = null;
		int ti = 0;
		int dlpRetries = 1 + sRetriesAfterDeadLock;
		while (ti < dlpRetries) {
			ti++;
			try {
				retVector = QueryStart(iWIPSel2Stm, aFilter, iWIPSch,
						iWIPSel2StmOrderBy, ResultSet.TYPE_SCROLL_SENSITIVE,
						ResultSet.CONCUR_READ_ONLY, null);
				// Setting ti past dlpRetries ends the loop after a success.
				ti = Integer.MAX_VALUE;
			} catch (Exception ex) {
				if (ti < dlpRetries) {
					sLogger.error("DLP-Problem (attempt " + ti + ") in QueryTaskIdsOpen");
					try {
						Thread.sleep(sWaitAfterDeadLock);
					} catch (Throwable th) {
					}
				} else {
					sLogger.debug("DLP-Problem in QueryTaskIds.", ex);
					throw ex;
				}
			}
		}
		return retVector;
	}

	Boolean QueryTaskIdsClose(Integer aQueryId) throws Exception {
		return QueryClose(aQueryId);
	}

	/**
	 * Same paging contract as QueryTasksGet, but each element after the count is the task id from
	 * result column 1.
	 */
	Vector QueryTaskIdsGet(Integer aQueryId, int aFrom, int aTo,
			boolean aDoRefresh) throws Exception {
		DB_TDB.DB_TQuery tq = QueryForID(aQueryId);
		if (tq == null) {
			String id = (aQueryId == null) ? "null" : aQueryId.toString();
			sLogger.warn("QueryTaskIds:null DB_TQuery for " + id);
			throw new DB_EIllegalQueryException(id);
		}

		int recordOffs = aFrom;
		int toGet = aTo - recordOffs + 1;
		Vector collTaskIds = new Vector((toGet + 5));
		ResultSet rs = null;
		try {
			try {
				if (aDoRefresh) {
					rs = tq.Refresh();
				} else {
					rs = tq.GetResultSet();
				}
				int numRows = tq.GetRowCount();
				collTaskIds.addElement(new Integer(numRows));
				if (rs.absolute(recordOffs)) {
					do {
						if (!iCheckForDeletedRows || !rs.rowDeleted()) {
							collTaskIds.addElement(rs.getString(1));
							toGet--;
						}
					} while ((toGet > 0) && rs.next());
				}
			} catch (SQLException ex) {
				sLogger.debug("", ex);
				throw ex;
			} catch (Exception ex) {
				sLogger.debug("", ex);
				throw ex;
			}
		} catch (Throwable th) {
			throw th;
		}
		return collTaskIds;
	}

	/**
	 * Runs the id query once without keeping a cursor, retrying like QueryTaskIdsOpen. A failed
	 * attempt gives up its connection and nulls stm, so finally neither closes the statement nor
	 * returns the connection; the next attempt borrows anew.
	 */
	Vector QueryTaskIds(DB_TFilterSet aFilter) throws Exception {
		Vector retVector = null;
		Connection con = null;
		PreparedStatement stm = null;
		int ti = 0;
		int dlpRetries = 1 + sRetriesAfterDeadLock;
		while (ti < dlpRetries) {
			ti++;
			try {
				String whereClause = (aFilter != null) ? aFilter.AsWhereClauseString(true) : "";
				String fullStm = iWIPSel2Stm + whereClause + iWIPSel2StmOrderBy;
				con = BorrowConnection();
				stm = con.prepareStatement(fullStm, ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY);
				ResolveWhereClause(stm, aFilter, iWIPSch);
				ResultSet rs = stm.executeQuery();
				retVector = new Vector(10);
				synchronized (retVector) {
					while (rs.next()) {
						retVector.addElement(rs.getString(1));
					}
				}
				rs.close();
				ti = Integer.MAX_VALUE;
			} catch (Exception ex) {
				if (ti < dlpRetries) {
					sLogger.error("DLP-Problem (attempt " + ti + ") in QueryTaskIds");
					try {
						Thread.sleep(sWaitAfterDeadLock);
					} catch (Throwable th) {
					}
				} else {
					sLogger.debug("DLP-Problem in QueryTaskIds.", ex);
				}
				GiveUpConnection(con);
				stm = null;
				con = null;
				if (ti >= dlpRetries) {
					throw ex;
				}
			} finally {
				if (stm != null) {
					stm.close();
				}
				ReturnConnection(con);
			}
		}
		return retVector;
	}

	/**
	 * Appends the matching ids to aResult. When aResult starts empty, ids are appended as read;
	 * otherwise an id is added only if not already present, which needs a linear contains for each
	 * id.
	 */
	void CollectTaskIds(DB_TFilterSet aFilter, Vector aResult) throws Exception {
		boolean withNoDuplicates = (aResult.size() <= 0) ? true : false;
		Vector qID = QueryTaskIdsOpen(aFilter);
		Integer queryId = (Integer) qID.elementAt(0);
		int numGot = ((Integer) qID.elementAt(1)).intValue();
		if (numGot > 0) {
			if (aResult.capacity() < numGot) {
				aResult.ensureCapacity(numGot + 3);
			}
			int numStart = 1;
			// Ranges are inclusive and numEnd = numStart + 100, so each call except the last reads
			// 101 ids; for 250 hits the ranges are 1-101, 102-202 and 203-250.
			int hunksOf = 100;
			do {
				int numEnd = numStart + hunksOf;
				if (numEnd > numGot) {
					numEnd = numGot;
				}
				Vector taskIds = QueryTaskIdsGet(queryId, numStart, numEnd, false);
				if ((taskIds == null) || (taskIds.size() <= 1)) {
					break;
				}
				synchronized (taskIds) {
					Enumeration enum1 = taskIds.elements();
					// skip the leading row count
					((Integer) enum1.nextElement()).intValue();
					synchronized (aResult) {
						while (enum1.hasMoreElements()) {
							Object tmp = enum1.nextElement();
							if (withNoDuplicates) {
								aResult.addElement(tmp);
							} else if (!aResult.contains(tmp)) {
								aResult.addElement(tmp);
							}
						}
					}
				}
				numStart = numEnd + 1;
			} while (numStart <= numGot);
			QueryTaskIdsClose(queryId);
		}
	}

	/**
	 * Like QueryTaskIdsOpen, but the cursor yields ID, WFID and ShortID sorted by WFID and then
	 * ShortID, for QueryTaskIds2Get.
	 */
	Vector QueryTaskIds2Open(DB_TFilterSet aFilter) throws Exception {
		SanityCheck("QueryTasksIds2Open:");
		Vector retVector = null;
		int ti = 0;
		int dlpRetries = 1 + sRetriesAfterDeadLock;
		while (ti < dlpRetries) {
			ti++;
			try {
				retVector = QueryStart(iWIPSel6Stm, aFilter, iWIPSch,
						iWIPSel6StmOrderBy, ResultSet.TYPE_SCROLL_SENSITIVE,
						ResultSet.CONCUR_READ_ONLY, null);
				ti = Integer.MAX_VALUE;
			} catch (Exception ex) {
				if (ti < dlpRetries) {
					sLogger.error("DLP-Problem (attempt " + ti + ") in QueryTaskIds2Open");
					try {
						Thread.sleep(sWaitAfterDeadLock);
					} catch (Throwable th) {
					}
				} else {
					sLogger.debug("DLP-Problem in QueryTaskIds2Open.", ex);
					throw ex;
				}
			}
		}
		return retVector;
	}

	/**
	 * Returns one workflow per call: element 0 is the WFID and the rest are its task ids. Reading
	 * continues from the cursor's current position; at the first row of another workflow the
	 * cursor steps back one row, so the next call starts there. When the cursor runs out, the
	 * query is closed. An unknown query id returns null.
	 */
	ArrayList<String> QueryTaskIds2Get(Integer aQueryId, boolean aDoRefresh) throws Exception {
		ArrayList<String> collTaskIds = null;
		DB_TDB.DB_TQuery tq = QueryForID(aQueryId);
		if (tq == null) {
			return collTaskIds;
		}
		collTaskIds = new ArrayList<String>(100);
		ResultSet rs = null;
		try {
			try {
				rs = tq.GetResultSet();
				String wfPrev = null;
				// aDoRefresh rewinds to the first row and starts the grouping over.
				if (aDoRefresh) {
					rs.beforeFirst();
				}
				boolean noWFFound = true;
				while (rs.next()) {
					if (iCheckForDeletedRows && rs.rowDeleted()) {
						continue;
					}
					String taskId = rs.getString(1);
					String wfId = rs.getString(2);
					if (wfPrev == null) {
						wfPrev = wfId;
						collTaskIds.add(wfPrev);
						collTaskIds.add(taskId);
						continue;
					}
					if (wfPrev.equals(wfId)) {
						collTaskIds.add(taskId);
					} else {
						rs.previous();
						noWFFound = false;
						break;
					}
				}
				if (noWFFound) {
					QueryTaskIdsClose(aQueryId);
				}
			} catch (SQLException ex) {
				sLogger.debug("", ex);
				throw ex;
			} catch (Exception ex) {
				sLogger.debug("", ex);
				throw ex;
			}
		} catch (Throwable th) {
			throw th;
		}
		return collTaskIds;
	}

	/**
	 * Reads ShortIDs sorted by negated ShortID and adds 10 to the first value read; with 57 as
	 * that value the result is 67. An empty table or any error yields 1.
	 */
	int CalcNextShortId() {
		int nextShortId = 1;
		Connection con = null;
		Statement stm = null;
		try {
			String[] sels = new String[] { sWIPCols[sWIPColShortID] };
			short[] sorts = new short[] { -sWIPColShortID };
			String fullStm = iWIPSch.MakeSQLSelect(sels, null, null) + MakeOrderByClause(sWIPCols, sorts);
			sLogger.debug(fullStm);
			con = BorrowConnection();
			stm = con.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = stm.executeQuery(fullStm);
			if (rs.next()) {
				nextShortId = 10 + rs.getInt(1);
			}
			stm.close();
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpConnection(con);
			stm = null;
			con = null;
			return nextShortId;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpConnection(con);
			stm = null;
			con = null;
			return nextShortId;
		} finally {
			ReturnConnection(con);
		}
		return nextShortId;
	}

	/**
	 * Returns the id of the first row of the token-chain query for aWF and aTK, or null when there
	 * is none. If that row is named "ipltask", the ids of later rows with that name are appended
	 * to aParentsList. If instead its type is "merge", the later "merge" rows are appended. A
	 * first row named "prepareremoteproof_task" adds nothing.
	 */
	String GetLastInTokenChain(String aWF, String aTK, ArrayList<String> aParentsList) throws Exception {
		String lastTask = null;
		TTMStm2 ttmStm = null;
		try {
			ttmStm = BorrowTM2Statements();
			PreparedStatement tmpStm = ttmStm.GetWipSel5Stm();
			tmpStm.setString(1, aWF);
			tmpStm.setString(2, aTK);
			String tmpTyp = null;
			String tmpTNm = null;
			ResultSet rsx = tmpStm.executeQuery();
			// Only the first row is taken here; the loop breaks at once.
			while (rsx.next()) {
				lastTask = rsx.getString(1);
				tmpTyp = rsx.getString(3);
				tmpTNm = rsx.getString(4);
				break;
			}
			boolean isRPT = "prepareremoteproof_task".equals(tmpTNm);
			boolean isIPL = "ipltask".equals(tmpTNm);
			boolean isMRG = (isIPL) ? false : "merge".equals(tmpTyp);
			if (isIPL || isMRG) {
				while (rsx.next()) {
					String cTID = rsx.getString(1);
					String ttyp = rsx.getString(3);
					String tnam = rsx.getString(4);
					if (((isIPL && "ipltask".equals(tnam)) || (isMRG && "merge".equals(ttyp)))
							&& !isRPT) {
						aParentsList.add(cTID);
					}
				}
			}
			rsx.close();
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpTM2Statements(ttmStm);
			ttmStm = null;
			throw ex;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpTM2Statements(ttmStm);
			ttmStm = null;
			throw new Exception("Check log file.");
		} finally {
			ReturnTM2Statements(ttmStm);
		}
		return lastTask;
	}

	/**
	 * WIPTasks-HoldUntil-Handling
	 * 
	 * @return Object[] { String[] or null -- Hold tasks, Date or null -- hold
	 *         date of the first retrieved task whose hold date was not before
	 *         aFrom }
	 */
	Object[] GetHoldUntilTaskIds(Date aFrom, Date aUntil, int aMaxResLimit) {
		// Scans held rows up to aUntil in hold-date order. Rows dated before aFrom go to slot 0 as
		// ids, and the first row dated at or after aFrom stops the scan, with its date put in slot
		// 1. Example: with aFrom 10:00 and rows at 9:00, 9:30 and 10:15, slot 0 holds the first
		// two ids and slot 1 holds 10:15. The counter starts at -1, so up to aMaxResLimit + 1 rows
		// are read. An error returns the array as filled so far.
		Object[] holdData = new Object[2];
		Connection con = null;
		PreparedStatement stm = null;
		for (int ti = 0; ti < holdData.length; ti++) {
			holdData[ti] = null;
		}
		try {
			SanityCheck("GetHoldUntilTaskIds:");
			con = BorrowConnection();
			int[] crd = CalcScrollConcurTypeToUse(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			stm = con.prepareStatement(iWIPSel3Stm, crd[0], crd[1]);
			stm.setTimestamp(1, Date2Timestamp(aUntil));
			stm.setString(2, "1");
			ResultSet rs = stm.executeQuery();
			Vector collectResults = new Vector(aMaxResLimit);
			for (int i = -1; rs.next() && (i < aMaxResLimit); i++) {
				String taskId = rs.getString(1);
				Date holdUntil = Timestamp2Date(rs.getTimestamp(2));
				if (holdUntil.compareTo(aFrom) >= 0) {
					holdData[1] = holdUntil;
					break;
				} else {
					collectResults.addElement(taskId);
				}
			}
			rs.close();
			stm.close();
			if (collectResults.size() > 0) {
				String[] taskIds = new String[collectResults.size()];
				collectResults.copyInto(taskIds);
				holdData[0] = taskIds;
			}
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpConnection(con);
			stm = null;
			con = null;
			return holdData;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpConnection(con);
			stm = null;
			con = null;
			return holdData;
		} finally {
			ReturnConnection(con);
		}
		return holdData;
	}

	// Parent/Child-Methods

	BG_TList[] GetTaskParentChilds(String aTaskId) throws Exception {
		// Borrows a connection, prepares the parent select, and returns {parents, children} for
		// one task, each null when empty.
		BG_TList[] parChiFixed = null;
		PreparedStatement parStm = null;
		Connection con = null;
		try {
			con = BorrowConnection();
			parStm = con.prepareStatement(iParSelStm,
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			parChiFixed = GetTaskParentChilds(parStm, aTaskId);
			parStm.close();
			parStm = null;
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpConnection(con);
			parStm = null;
			con = null;
			throw ex;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpConnection(con);
			parStm = null;
			con = null;
			throw new Exception("Check log file.");
		} finally {
			ReturnConnection(con);
		}
		return parChiFixed;
	}

	/**
	 * Both parameters get the task id. A row whose ParID is the task adds its SubID as a child
	 * (slot 1); any other row adds its ParID as a parent (slot 0). Example: rows (A,T) and (T,B)
	 * for task T give parents [A] and children [B].
	 */
	private BG_TList[] GetTaskParentChilds(PreparedStatement aParStm,
			String aTaskId) throws Exception {
		BG_TList[] parChiFixed = new BG_TList[2];
		aParStm.setString(1, aTaskId);
		aParStm.setString(2, aTaskId);
		ResultSet rs = aParStm.executeQuery();
		while (rs.next()) {
			String tmp = rs.getString(iParSelIdxs[sParColPar]);
			String tms = rs.getString(iParSelIdxs[sParColSub]);
			int coIx = (aTaskId.equals(tmp)) ? 1 : 0;
			String tmz = (coIx == 1) ? tms : tmp;
			if (parChiFixed[coIx] == null) {
				parChiFixed[coIx] = new BG_TList();
			}
			parChiFixed[coIx].addElement(tmz);
		}
		rs.close();
		return parChiFixed;
	}

	/**
	 * Runs the schema check, then replaces the links on a pooled holder, which is given up on
	 * failure.
	 */
	void SetTaskParentChilds(String aTaskId, BG_TList aParList, BG_TList aChiList) throws Exception {
		SanityCheck("SetTaskParentChilds");
		TTMStm ttmStm = null;
		try {
			ttmStm = BorrowTMStatements();
			SetTaskParentChilds(ttmStm, aTaskId, aParList, aChiList);
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpTMStatements(ttmStm);
			ttmStm = null;
			throw ex;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpTMStatements(ttmStm);
			ttmStm = null;
			throw new Exception("Check log file.");
		} finally {
			ReturnTMStatements(ttmStm);
		}
	}

	/**
	 * Replaces the task's links. It first deletes every row with the task as parent or child, then
	 * inserts (parent, task) for each entry of aParList and (task, child) for each entry of
	 * aChiList. With both lists null or empty, it only removes the links.
	 */
	private void SetTaskParentChilds(TTMStm aTTMStm, String aTaskId, BG_TList aParList, BG_TList aChiList)
			throws Exception {
		PreparedStatement delStm = aTTMStm.GetParDelStm();
		delStm.setString(1, aTaskId);
		delStm.setString(2, aTaskId);
		delStm.executeUpdate();
		PreparedStatement insStm = aTTMStm.GetParInsStm();
		if ((aParList != null) && (aParList.size() > 0)) {
			Enumeration enum1 = aParList.elements();
			while (enum1.hasMoreElements()) {
				String tmp = (String) enum1.nextElement();
				insStm.setString(iParInsIdxs[sParColPar], tmp);
				insStm.setString(iParInsIdxs[sParColSub], aTaskId);
				insStm.executeUpdate();
			}
		}
		if ((aChiList != null) && (aChiList.size() > 0)) {
			Enumeration enum1 = aChiList.elements();
			while (enum1.hasMoreElements()) {
				String tmp = (String) enum1.nextElement();
				insStm.setString(iParInsIdxs[sParColPar], aTaskId);
				insStm.setString(iParInsIdxs[sParColSub], tmp);
				insStm.executeUpdate();
			}
		}
	}

	// Update-Methods

	void UpdTaskProgress(String aTaskId, BG_TUInt8 aProgress) throws Exception {
		// Uses a pooled TTWStm. A failure gives up the holder and rethrows SQL errors as they are,
		// and anything else as a generic exception.
		TTWStm ttwStm = null;
		try {
			ttwStm = BorrowTWStatements();
			PreparedStatement updStm = ttwStm.GetUpdTaskProgressStm();
			updStm.setInt(1, aProgress.intValue());
			updStm.setString(2, aTaskId);
			updStm.executeUpdate();
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpTWStatements(ttwStm);
			ttwStm = null;
			throw ex;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpTWStatements(ttwStm);
			ttwStm = null;
			throw new Exception("Check log file.");
		} finally {
			ReturnTWStatements(ttwStm);
		}
	}

	void UpdTaskStage(String aTaskId, String aStage) throws Exception {
		TTWStm ttwStm = null;
		try {
			ttwStm = BorrowTWStatements();
			PreparedStatement updStm = ttwStm.GetUpdTaskStageStm();
			// Stage text is capped at 64 characters, the same cap UpdTask1 applies.
			setNString(updStm, 1, Truncate(aStage, 64));
			updStm.setString(2, aTaskId);
			updStm.executeUpdate();
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpTWStatements(ttwStm);
			ttwStm = null;
			throw ex;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpTWStatements(ttwStm);
			ttwStm = null;
			throw new Exception("Check log file.");
		} finally {
			ReturnTWStatements(ttwStm);
		}
	}

	/**
	 * Errors are logged and swallowed, so the caller gets no signal when the flags were not
	 * stored.
	 */
	void UpdTaskFlags(String aTaskId, int aFlags) {
		TTMStm ttmStm = null;
		try {
			ttmStm = BorrowTMStatements();
			PreparedStatement updStm = ttmStm.GetUpdTask3Stm();
			updStm.setInt(1, aFlags);
			updStm.setString(2, aTaskId);
			updStm.executeUpdate();
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpTMStatements(ttmStm);
			ttmStm = null;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpTMStatements(ttmStm);
			ttmStm = null;
		} finally {
			ReturnTMStatements(ttmStm);
		}
	}

	// Update-Variants one ...

	int UpdTask1(TM_TTask aTask, boolean aFull) throws Exception {
		// Writes the task's runtime fields, plus source type and source when aFull is set, and
		// returns the number of the attempt that succeeded (1 on the first try). Each attempt
		// borrows a holder. A failure gives up the holder and sleeps sWaitAfterDeadLock unless it
		// was the last attempt; after 1 + sRetriesAfterDeadLock attempts it throws with the cause
		// attached.
		int retry = -1;
		int ti = 0;
		int dlpRetries = 1 + sRetriesAfterDeadLock;
		TTMStm ttmStm = null;
		while (ti < dlpRetries) {
			ti++;
			try {
				ttmStm = BorrowTMStatements();
				PreparedStatement updStm = null;
				if (aFull) {
					updStm = ttmStm.GetUpdTask4Stm();
				} else {
					updStm = ttmStm.GetUpdTask1Stm();
				}
				// Fields are read under the task's monitor, so the bound values come from one
				// snapshot with respect to other code that synchronises on the task. The update
				// itself runs after the lock is released.
				synchronized (aTask) {
					updStm.setString(1, aTask.GetState());
					setNString(updStm, 2, aTask.GetQueue());
					Date tmp = aTask.GetStarted();
					if (tmp == null) {
						updStm.setNull(3, java.sql.Types.TIMESTAMP);
					} else {
						updStm.setTimestamp(3, Date2Timestamp(tmp));
					}
					tmp = aTask.GetEnded();
					if (tmp == null) {
						updStm.setNull(4, java.sql.Types.TIMESTAMP);
					} else {
						updStm.setTimestamp(4, Date2Timestamp(tmp));
					}
					tmp = aTask.GetFinished();
					if (tmp == null) {
						updStm.setNull(5, java.sql.Types.TIMESTAMP);
					} else {
						updStm.setTimestamp(5, Date2Timestamp(tmp));
					}
					setNString(updStm, 6, Truncate(aTask.GetStage(), 64));
					updStm.setInt(7, aTask.GetProgress().intValue());
					updStm.setInt(8, aTask.GetExitState().intValue());
					updStm.setInt(9, aTask.GetFlags());
					// Parameter 10 is the first one after the nine shared columns. The full
					// variant fills 10 and 11 and binds the task id at 12.
					int parT = 10;
					if (aFull) {
						String tmp2 = aTask.GetSourceType();
						if (tmp2 != null) {
							// The source type is cut to 30 characters.
							tmp2 = Truncate(tmp2, 30);
						}
						updStm.setString(parT, tmp2);
						parT++;
						Object obj = aTask.GetSource();
						String src = null;
						if (obj != null) {
							src = DBPrepFieldSource(obj);
						}
						updStm.setString(parT, src);
						parT++;
					}
					// where stuff
					updStm.setString(parT, aTask.TaskId());
				}
				updStm.executeUpdate();
				retry = ti;
				ti = Integer.MAX_VALUE;
			} catch (Throwable th) {
				if (ti < dlpRetries) {
					sLogger.error("DLP-Problem (attempt " + ti + ") in UpdTask1 for " + aTask.ShortTaskId());
					try {
						Thread.sleep(sWaitAfterDeadLock);
					} catch (Throwable th2) {
					}
				} else {
					sLogger.debug("DLP-Problem UpdTask1 for " + aTask.ShortTaskId(), th);
				}
				GiveUpTMStatements(ttmStm);
				ttmStm = null;
				if (ti >= dlpRetries) {
					throw new Exception("UpdTask1 failed for " + aTask.ShortTaskId(), th);
				}
			} finally {
				ReturnTMStatements(ttmStm);
			}
		}
		return retry;
	}

	/**
	 * Writes State, Started and ExecutionNode, with the same retry loop and return value as
	 * UpdTask1.
	 */
	int UpdTask2(TM_TTask aTask) throws Exception {
		int retry = -1;
		int ti = 0;
		int dlpRetries = 1 + sRetriesAfterDeadLock;
		TTMStm ttmStm = null;
		while (ti < dlpRetries) {
			ti++;
			try {
				ttmStm = BorrowTMStatements();
				PreparedStatement updStm = ttmStm.GetUpdTask2Stm();
				synchronized (aTask) {
					updStm.setString(1, aTask.GetState());
					Date tmp = aTask.GetStarted();
					if (tmp == null) {
						updStm.setNull(2, java.sql.Types.TIMESTAMP);
					} else {
						updStm.setTimestamp(2, Date2Timestamp(tmp));
					}
					setNString(updStm, 3, aTask.GetExecutionNode());
					// where stuff
					updStm.setString(4, aTask.TaskId());
				}
				updStm.executeUpdate();
				retry = ti;
				ti = Integer.MAX_VALUE;
			} catch (Throwable th) {
				if (ti < dlpRetries) {
					sLogger.error("DLP-Problem (attempt " + ti + ") in UpdTask2 for " + aTask.ShortTaskId());
					try {
						Thread.sleep(sWaitAfterDeadLock);
					} catch (Throwable th2) {
					}
				} else {
					sLogger.debug("DLP-Problem UpdTask2 for " + aTask.ShortTaskId(), th);
				}
				GiveUpTMStatements(ttmStm);
				ttmStm = null;
				if (ti >= dlpRetries) {
					throw new Exception("UpdTask2 failed for " + aTask.ShortTaskId(), th);
				}
			} finally {
				ReturnTMStatements(ttmStm);
			}
		}
		return retry;
	}

	/**
	 * Sets State and HoldUntil for each id; a null aUntil is bound as a null timestamp.
	 */
	void UpdTaskState(String[] aTaskId, String aState, Date aUntil)
			throws Exception {
		UpdTaskCol(aTaskId, new String[] { sWIPCols[sWIPColState],
				sWIPCols[sWIPColHoldUntil] }, new Object[] { aState, aUntil });
	}

	void UpdTaskPriority(String[] aTaskId, Byte aPriority) throws Exception {
		UpdTaskCol(aTaskId, new String[] { sWIPCols[sWIPColPriority] },
				new Object[] { aPriority });
	}

	/**
	 * Builds the update through MakeTaskUpdateStm1 and runs it once for each id on one connection.
	 * aVal[i] is bound to parameter i+1 and the id after the last value. Strings go through
	 * setNString, Dates as timestamps, and Byte, Short and BG_TUInt8 as ints. A null or empty id
	 * array does nothing.
	 */
	void UpdTaskCol(String[] aTaskId, String[] aCol, Object[] aVal) throws Exception {
		if ((aTaskId == null) || (aTaskId.length <= 0)) {
			return;
		}
		String updStm = MakeTaskUpdateStm1(sWIPTable, null, aCol);
		Connection con = null;
		PreparedStatement stm = null;
		try {
			con = BorrowConnection();
			if (con == null) {
				throw new Exception("No connection could be made. Check logfile.");
			} else {
				stm = con.prepareStatement(updStm);
			}
			for (int ti = 0; ti < aTaskId.length; ti++) {
				int idx = 0;
				for (idx = 0; idx < aVal.length; idx++) {
					Object tmp = aVal[idx];
					if (tmp == null) {
						// a null hold-until is set as a null timestamp
						if (sWIPCols[sWIPColHoldUntil].equals(aCol[idx])) {
							stm.setTimestamp((1 + idx), null);
						} else {
							stm.setObject((1 + idx), null);
						}
					} else if (tmp instanceof String) {
						setNString(stm, (1 + idx), (String) tmp);
					} else if (tmp instanceof Date) {
						Date tmz = (Date) tmp;
						stm.setTimestamp((1 + idx), Date2Timestamp(tmz));
					} else if (tmp instanceof Byte) {
						Byte tmz = (Byte) tmp;
						stm.setInt((1 + idx), tmz.intValue());
					} else if (tmp instanceof Short) {
						Short tmz = (Short) tmp;
						stm.setInt((1 + idx), tmz.intValue());
					} else if (tmp instanceof BG_TUInt8) {
						BG_TUInt8 tmz = (BG_TUInt8) tmp;
						stm.setInt((1 + idx), tmz.intValue());
					}
				}
				// idx now equals aVal.length, so the id lands one position past the last value.
				stm.setString(1 + idx, aTaskId[ti]);
				stm.executeUpdate();
			}
			stm.close();
		} catch (DataTruncation trEx) {
			try {
				sLogger.warn(updStm + " truncation:col " + trEx.getIndex() + " size " + trEx.getDataSize());
			} catch (Throwable th) {
			}
			sLogger.debug("", trEx);
			stm = null;
			throw trEx;
		} catch (SQLException ex) {
			GiveUpConnection(con);
			stm = null;
			con = null;
			sLogger.warn("Problem executing stm:" + updStm);
			if (sLogger.isDebugEnabled()) {
				sLogger.debug("", ex);
			}
			throw ex;
		} catch (Throwable th) {
			sLogger.debug("", th);
			GiveUpConnection(con);
			stm = null;
			con = null;
			throw new Exception("Check log file.");
		} finally {
			ReturnConnection(con);
		}
	}

	// WIPTasksMsg-Handling

	void AddTaskMessage(String aTaskId, Hashtable aMsg) throws Exception {
		// Reads "Message", "Severity" and "Parameters" from the table. An empty parameter vector
		// counts as none, and a missing message stores nothing.
		String msg = (String) aMsg.get("Message");
		String severity = (String) aMsg.get("Severity");
		Vector params1 = (Vector) aMsg.get("Parameters");
		if ((params1 != null) && (params1.size() <= 0)) {
			params1 = null;
		}
		if (msg == null) {
			return;
		}
		DoAddTaskMessage(aTaskId, msg, severity, params1);
	}

	/**
	 * Stores an XML message with empty text and severity "XML". Its parameter vector holds
	 * sXMLMsg, the XML, and then the pre and post parameters, which GetXMLTaskMessages returns
	 * parsed.
	 */
	void AddXMLTaskMessage(String aTaskId, String aXML, Vector aPreParams, Vector aPostParams) throws Exception {
		Vector params = new Vector(5);
		params.addElement(sXMLMsg);
		params.addElement(aXML);
		params.addElement(aPreParams);
		params.addElement(aPostParams);
		DoAddTaskMessage(aTaskId, "", "XML", params);
	}

	void AddXMLTaskMessage(String aTaskId, Object aParams) throws Exception {
		DoAddTaskMessage(aTaskId, "", "XML", aParams);
	}

	/**
	 * Message text is cut to 255 characters. Serialised parameters of up to 255 characters go to
	 * the Parameters column with the CLOB column NULL; longer text goes to the CLOB column, and
	 * absent parameters store iEmptyMsgVector. With iCLOB set, an empty CLOB is inserted and then
	 * filled through a SELECT ... FOR UPDATE on the same connection.
	 */
	private void DoAddTaskMessage(String aTaskId, String msg, String severity, Object aParams)
			throws Exception {
		TTWStm ttwStm = null;
		try {
			if (msg.length() > 255) {
				msg = msg.substring(0, 255);
			}
			String params1 = null;
			String params2 = null;
			if (aParams != null) {
				String tmp = ObjAsHRString(aParams);
				// parameters longer than 255 chars go to the CLOB column
				if (tmp.length() > 255) {
					params2 = tmp;
				} else {
					params1 = tmp;
				}
			} else {
				params1 = iEmptyMsgVector;
			}
			ttwStm = BorrowTWStatements();
			PreparedStatement insStm = ttwStm.GetAddTaskMessageStm();
			insStm.setString(iMsgInsIdxs[sMsgColID], aTaskId);
			insStm.setString(iMsgInsIdxs[sMsgColSev], severity);
			setNString(insStm, iMsgInsIdxs[sMsgColMsg], msg);
			setNString(insStm, iMsgInsIdxs[sMsgColParams], params1);
			if (params2 != null) {
				if (iCLOB) {
					insStm.setClob(iMsgInsIdxs[sMsgColParams2], MakeEmptyCLOB());
				} else {
					setNCharacterStream(insStm, iMsgInsIdxs[sMsgColParams2],
							new StringReader(params2), params2.length());
				}
			} else {
				DB_TDataType crType = GetDBMSDataType(java.sql.Types.CLOB);
				insStm.setNull(iMsgInsIdxs[sMsgColParams2], crType.getLocalCode());
			}
			insStm.setTimestamp(iMsgInsIdxs[sMsgColCreated], Date2Timestamp(new Date()));
			insStm.executeUpdate();
			// the CLOB is filled once the row exists
			if ((params2 != null) && iCLOB) {
				String stm2 = MakeTaskSelectQuery(sMsgTable, aTaskId,
						sMsgCols[sMsgColParams2], true);
				FillCLOB(insStm.getConnection(), stm2, params2);
			}
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpTWStatements(ttwStm);
			ttwStm = null;
			throw ex;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpTWStatements(ttwStm);
			ttwStm = null;
			throw new Exception("Check log file.");
		} finally {
			ReturnTWStatements(ttwStm);
		}
	}

	/**
	 * Returns the task's non-XML messages as hashtables of Severity, Message, Created and
	 * Parameters; GetXMLTaskMessages returns only the "XML" ones, as parsed parameter objects.
	 */
	Vector GetTaskMessages(String aTaskId, int aStart, int aEnd) throws Exception {
		DB_TFilterSet filters = new DB_TFilterSet();
		filters.Add(new DB_TFilter(sMsgCols[sMsgColSev], " != ", "XML"));
		filters.Add(new DB_TFilter(sMsgCols[sMsgColID], " = ", aTaskId));
		filters.AddAnd();
		return DoGetTaskMessages(filters, aStart, aEnd, true);
	}

	Vector GetXMLTaskMessages(String aTaskId, int aStart, int aEnd)
			throws Exception {
		DB_TFilterSet filters = new DB_TFilterSet();
		filters.Add(new DB_TFilter(sMsgCols[sMsgColSev], " = ", "XML"));
		filters.Add(new DB_TFilter(sMsgCols[sMsgColID], " = ", aTaskId));
		filters.AddAnd();
		return DoGetTaskMessages(filters, aStart, aEnd, false);
	}

	/**
	 * Opens a message cursor and, when it has rows, starts at absolute row aStart, reading until
	 * the counter started at aEnd runs out or the cursor ends. Element 0 is the total count.
	 * Parameters come from the short column, or else from the CLOB. Returns null when no message
	 * matches. Once the query id has been taken, finally closes the query.
	 */
	private Vector DoGetTaskMessages(DB_TFilterSet aFilter, int aStart, int aEnd, boolean aHumanReadable)
			throws Exception {
		SanityCheck("GetTaskMessages");
		Vector retVector = null;
		Integer queryId = null;
		try {
			Vector result = QueryStart(iMsgSelStm, aFilter, iMsgSch,
					sMsgOrderBy, null);
			Integer numRecs = (Integer) result.elementAt(1);
			if (numRecs.intValue() > 0) {
				retVector = new Vector((5 + numRecs.intValue()));
				retVector.addElement(numRecs);
				queryId = (Integer) result.elementAt(0);
				DB_TDB.DB_TQuery tq = QueryForID(queryId);
				ResultSet rs = tq.GetResultSet();
				rs.absolute(aStart);
				Hashtable collMsg = null;
				int ti = aEnd;
				do {
					if (aHumanReadable) {
						collMsg = new Hashtable(4);
						String tmp = rs.getString(iMsgSelIdxs[sMsgColSev]).trim();
						collMsg.put("Severity", tmp);
						tmp = getNString(rs, iMsgSelIdxs[sMsgColMsg]).trim();
						collMsg.put("Message", tmp);
						Date crDate = Timestamp2Date(rs.getTimestamp(iMsgSelIdxs[sMsgColCreated]));
						if (crDate != null) {
							collMsg.put("Created", crDate);
						}
					}
					String src = getNString(rs, iMsgSelIdxs[sMsgColParams]);
					if (src == null) {
						src = ReadNCLOB(rs, iMsgSelIdxs[sMsgColParams2]);
					}
					Object tmpHRS = HRString2Obj(src);
					if (aHumanReadable) {
						collMsg.put("Parameters", tmpHRS);
						retVector.addElement(collMsg);
					} else {
						retVector.addElement(tmpHRS);
					}
				} while (((--ti) > 0) && rs.next());
			}
		} catch (Exception ex) {
			sLogger.debug("", ex);
			throw ex;
		} finally {
			if (queryId != null) {
				QueryClose(queryId);
			}
		}
		return retVector;
	}

	// WIPTasksAno-Handling // WIPTasksTic-Handling // TaskTempFiles-Handling

	void SetTaskAnnotation(String aTaskId, String aAnnotation) throws Exception {
		// Replaces the annotation. It deletes the old row, ignoring any failure, inserts the text
		// only when it is non-empty, and then, after the connection is released, sets the WIP
		// annotation flag to "Y" or "N" through UpdTaskCol. A null aAnnotation throws before any
		// database work.
		SanityCheck("SetTaskAnnotation");
		Connection con = null;
		PreparedStatement insStm = null;
		String[] cols = new String[] { //
		sWIPCols[sWIPColAnnotation] };
		Object[] vals = new Object[] { Anno_Int2DB(aAnnotation.length() > 0) };
		try {
			con = BorrowConnection();
			if (con == null) {
				throw new Exception("No connection could be made. Check logfile.");
			}
			try {
				DB_TFilterSet filters = new DB_TFilterSet();
				filters.Add(new DB_TFilter(sAnoCols[sAnoColID], " = ", aTaskId));
				DeleteRecords(con, iAnoSch, filters);
			} catch (Throwable th) {
			}
			// write anyway, even if the delete failed
			if (aAnnotation.length() > 0) {
				insStm = con.prepareStatement(iAnoInsStm);
				insStm.setString(iAnoInsIdxs[sAnoColID], aTaskId);
				if (iCLOB) {
					insStm.setClob(iAnoInsIdxs[sAnoColAno], MakeEmptyCLOB());
				} else {
					setNCharacterStream(insStm, iAnoInsIdxs[sAnoColAno],
							new StringReader(aAnnotation), aAnnotation.length());
				}
				insStm.executeUpdate();
				if (iCLOB) {
					String stm2 = MakeTaskSelectQuery(sAnoTable, aTaskId,
							sAnoCols[sAnoColAno], true);
					FillCLOB(insStm.getConnection(), stm2, aAnnotation);
				}
				insStm.close();
			}
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpConnection(con);
			insStm = null;
			con = null;
			throw ex;
		} catch (Throwable th) {
			th.printStackTrace();
			GiveUpConnection(con);
			insStm = null;
			con = null;
			throw new Exception("Check log file.");
		} finally {
			if (insStm != null) {
				insStm.close();
			}
			ReturnConnection(con);
		}
		UpdTaskCol(new String[] { aTaskId }, cols, vals);
	}

	/**
	 * Annotations are read as Unicode CLOBs; tickets, in GetTaskTicketAsString, as plain CLOBs.
	 */
	String GetTaskAnnotation(String aTaskId) throws Exception {
		SanityCheck("GetTaskAnnotation");
		return GetTaskCLOB(sAnoTable, sAnoCols[sAnoColAno], aTaskId, true);
	}

	/**
	 * Returns null when no ticket row exists.
	 */
	AT_TTicket GetTaskTicket(String aTaskId) throws Exception {
		String tic = GetTaskTicketAsString(aTaskId);
		AT_TTicket ticObj = null;
		if (tic != null) {
			ticObj = (AT_TTicket) HRString2Obj(tic);
		}
		return ticObj;
	}

	String GetTaskTicketAsString(String aTaskId) throws Exception {
		SanityCheck("GetTaskTicketAsString");
		return GetTaskCLOB(sTicTable, sTicCols[sTicColTic], aTaskId, false);
	}

	void SetTaskTicket(String aTaskId, AT_TTicket aTicket, boolean aReplace)
			throws Exception {
		TTMStm ttmStm = null;
		try {
			String ticStm = ObjAsHRString(aTicket);
			ttmStm = BorrowTMStatements();
			SetTaskTicket(ttmStm, aTaskId, ticStm, aReplace);
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpTMStatements(ttmStm);
			ttmStm = null;
			throw ex;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpTMStatements(ttmStm);
			ttmStm = null;
			throw new Exception("Check log file.");
		} finally {
			ReturnTMStatements(ttmStm);
		}
	}

	/**
	 * With aReplace, the old row is deleted first and delete errors are ignored. The CLOB path
	 * works as in DoAddTaskMessage: an empty CLOB is inserted, then filled through a FOR UPDATE
	 * select on the holder's connection.
	 */
	private void SetTaskTicket(TTMStm aTTMStm, String aTaskId, String aTicStm, boolean aReplace)
			throws Exception {
		if (aReplace) {
			try {
				PreparedStatement delStm = aTTMStm.GetTicDelStm();
				delStm.setString(1, aTaskId);
				delStm.executeUpdate();
			} catch (Throwable th) {
			}
		}
		PreparedStatement insStm = aTTMStm.GetTicInsStm();
		insStm.setString(iTicInsIdxs[sTicColID], aTaskId);
		if (iCLOB) {
			insStm.setClob(iTicInsIdxs[sTicColTic], MakeEmptyCLOB());
		} else {
			setNCharacterStream(insStm, iTicInsIdxs[sTicColTic],
					new StringReader(aTicStm), aTicStm.length());
		}
		insStm.executeUpdate();
		// the CLOB is filled once the row exists
		if (iCLOB) {
			String stm2 = MakeTaskSelectQuery(sTicTable, aTaskId,
					sTicCols[sTicColTic], true);
			FillCLOB(insStm.getConnection(), stm2, aTicStm);
		}
	}

	/**
	 * Records a temp file on its own connection, flagged "H" when aHistory is set and "T"
	 * otherwise.
	 */
	void AddTaskTempFile(String aTaskId, BG_TURL aTempFile, boolean aHistory)
			throws Exception {
		SanityCheck("AddTaskTempFile");
		Connection con = null;
		PreparedStatement insStm = null;
		try {
			con = BorrowConnection();
			if (con == null) {
				throw new Exception("No connection could be made. Check logfile.");
			} else {
				insStm = con.prepareStatement(iTF_InsStm);
			}
			insStm.setString(iTF_InsIdxs[sTF_ColID], aTaskId);
			insStm.setString(iTF_InsIdxs[sTF_ColFile], aTempFile.toString());
			insStm.setString(iTF_InsIdxs[sTF_ColHis], (aHistory) ? "H" : "T");
			insStm.executeUpdate();
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpConnection(con);
			insStm = null;
			con = null;
			throw ex;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpConnection(con);
			insStm = null;
			con = null;
			throw new Exception("Check log file.");
		} finally {
			if (insStm != null) {
				insStm.close();
			}
			ReturnConnection(con);
		}
	}

	/**
	 * Removes one file entry of a task, matched by task id and URL text.
	 */
	void RemTaskTempFile(String aTaskId, BG_TURL aTempFile) throws Exception {
		DB_TFilterSet filters = new DB_TFilterSet();
		filters.Add(new DB_TFilter(sTF_Cols[sTF_ColID], " = ", aTaskId));
		filters.Add(new DB_TFilter(sTF_Cols[sTF_ColFile], " = ", aTempFile.toString()));
		filters.AddAnd();
		DeleteRecords(iTF_Sch, filters);
	}

	/**
	 * With aRemHistory false, only the "T" rows go; with true, every row of the task is removed.
	 */
	void RemTaskTempFile(String aTaskId, boolean aRemHistory) throws Exception {
		DB_TFilterSet filters = new DB_TFilterSet();
		filters.Add(new DB_TFilter(sTF_Cols[sTF_ColID], " = ", aTaskId));
		if (!aRemHistory) {
			filters.Add(new DB_TFilter(sTF_Cols[sTF_ColHis], " = ", "T"));
			filters.AddAnd();
		}
		DeleteRecords(iTF_Sch, filters);
	}

	/**
	 * Returns {files flagged "T", all others}; both slots stay null when the task has no rows.
	 */
	ArrayList[] GetTaskTempFiles(String aTaskId) throws Exception {
		ArrayList[] tmpFiles = new ArrayList[2];
		DB_TFilterSet filters = new DB_TFilterSet();
		filters.Add(new DB_TFilter(sTF_Cols[sTF_ColID], " = ", aTaskId));
		Integer tmpFilId = null;
		try {
			Vector result = QueryStart(iTF_SelStm, filters, iTF_Sch, null, null);
			Integer numRecs = (Integer) result.elementAt(1);
			if (numRecs.intValue() > 0) {
				tmpFiles[0] = new ArrayList(numRecs.intValue());
				tmpFiles[1] = new ArrayList(numRecs.intValue());
				tmpFilId = (Integer) result.elementAt(0);
				DB_TDB.DB_TQuery tq = QueryForID(tmpFilId);
				ResultSet rs = tq.GetResultSet();
				rs.beforeFirst();
				while (rs.next()) {
					String tmp = rs.getString(iTF_SelIdxs[sTF_ColFile]).trim();
					tmpFiles[rs.getString(iTF_SelIdxs[sTF_ColHis]).equals("T") ? 0
							: 1].add(new BG_TURL(tmp));
				}
			}
		} catch (Exception ex) {
			sLogger.debug("", ex);
			throw ex;
		} finally {
			if (tmpFilId != null) {
				QueryClose(tmpFilId);
			}
		}
		return tmpFiles;
	}

	// QueueOnHold-Handling

	void SetQueueOnHold(String aQueue, boolean aOnHold) throws Exception {
		// Turning the hold off deletes the queue's rows; turning it on inserts one row.
		SanityCheck("SetQueueOnHold");
		if (!aOnHold) {
			DB_TFilterSet filters = new DB_TFilterSet();
			filters.Add(new DB_TFilter(sQoHCols[sQoHColQue], " = ", aQueue));
			DeleteRecords(iQoHSch, filters);
		} else {
			Connection con = null;
			PreparedStatement insStm = null;
			try {
				con = BorrowConnection();
				if (con == null) {
					throw new Exception("No connection could be made. Check logfile.");
				} else {
					insStm = con.prepareStatement(iQoHInsStm);
				}
				setNString(insStm, iQoHInsIdxs[sQoHColQue], aQueue);
				insStm.executeUpdate();
			} catch (SQLException ex) {
				sLogger.debug("", ex);
				GiveUpConnection(con);
				insStm = null;
				con = null;
				throw ex;
			} catch (Throwable th) {
				sLogger.error("", th);
				GiveUpConnection(con);
				insStm = null;
				con = null;
				throw new Exception("Check log file.");
			} finally {
				if (insStm != null) {
					insStm.close();
				}
				ReturnConnection(con);
			}
		}
	}

	/**
	 * Returns the held queue names trimmed, or null when there are none.
	 */
	Vector GetQueuesOnHold() throws Exception {
		SanityCheck("GetQueuesOnHold");
		Integer queryId = null;
		Vector retVec = null;
		try {
			Vector result = QueryStart(iQoHSelStm, null, iQoHSch, null, null);
			queryId = (Integer) result.elementAt(0);
			Integer numRecs = (Integer) result.elementAt(1);
			if (numRecs.intValue() > 0) {
				retVec = new Vector((5 + numRecs.intValue()));
				DB_TDB.DB_TQuery tq = QueryForID(queryId);
				ResultSet rs = tq.GetResultSet();
				rs.beforeFirst();
				while (rs.next()) {
					String tmp = getNString(rs, iQoHSelIdxs[sQoHColQue]).trim();
					retVec.addElement(tmp);
				}
			}
		} catch (Exception ex) {
			sLogger.debug("", ex);
			throw ex;
		} finally {
			if (queryId != null) {
				QueryClose(queryId);
			}
		}
		return retVec;
	}

	// Miscellaneous

	String[] CalculatePositionInQueue(String aQueue, String aTaskId) {
		// Returns {next, previous} for a task in its queue's priority order. Example: with the
		// order A, B, C, task B gives {C, A} and the first task gives {B, null}. A task that is
		// not found, or an error, gives {null, null}.
		String[] posInQ = new String[2];
		TTMStm ttmStm = null;
		try {
			ttmStm = BorrowTMStatements();
			PreparedStatement calcStm = ttmStm.GetCalcPosStm();
			setNString(calcStm, 1, aQueue);
			ResultSet rs = calcStm.executeQuery();
			String tmpNext = null;
			String tmpPrev = null;
			while (rs.next()) {
				if (iCheckForDeletedRows && rs.rowDeleted()) {
					continue;
				}
				String tmpNow = rs.getString(1);
				if (!aTaskId.equals(tmpNow)) {
					tmpPrev = tmpNow;
				} else {
					if (rs.next()) {
						tmpNext = rs.getString(1);
					}
					posInQ[0] = tmpNext;
					posInQ[1] = tmpPrev;
					break;
				}
			}
			rs.close();
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpTMStatements(ttmStm);
			ttmStm = null;
			return posInQ;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpTMStatements(ttmStm);
			ttmStm = null;
			return posInQ;
		} finally {
			ReturnTMStatements(ttmStm);
		}
		return posInQ;
	}

	// drops all task-manager tables
	void DropTables() throws Exception {
		// Drops the seven tables, by their verified schema where one exists and otherwise by name.
		if (iWIPSch != null) {
			DropTable(iWIPSch);
		} else {
			DropTable(sWIPTable);
		}
		if (iMsgSch != null) {
			DropTable(iMsgSch);
		} else {
			DropTable(sMsgTable);
		}
		if (iAnoSch != null) {
			DropTable(iAnoSch);
		} else {
			DropTable(sAnoTable);
		}
		if (iTicSch != null) {
			DropTable(iTicSch);
		} else {
			DropTable(sTicTable);
		}
		if (iParSch != null) {
			DropTable(iParSch);
		} else {
			DropTable(sParTable);
		}
		if (iTF_Sch != null) {
			DropTable(iTF_Sch);
		} else {
			DropTable(sTF_Table);
		}
		if (iQoHSch != null) {
			DropTable(iQoHSch);
		} else {
			DropTable(sQoHTable);
		}
	}

	/**
	 * Returns "" when no row has that ShortID or on error. The int is concatenated into the SQL
	 * text.
	 */
	String GetTaskUniqueId(int aShortTaskId) {
		String uniqueId = "";
		Connection con = null;
		Statement stm = null;
		try {
			con = BorrowConnection();
			stm = con.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			String selStm = "select TaskID from WIPTasks where ShortID = " + aShortTaskId;
			ResultSet rs = stm.executeQuery(selStm);
			if (rs.next()) {
				uniqueId = rs.getString(1);
			}
			stm.close();
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpConnection(con);
			stm = null;
			con = null;
			return uniqueId;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpConnection(con);
			stm = null;
			con = null;
			return uniqueId;
		} finally {
			ReturnConnection(con);
		}
		return uniqueId;
	}

	/**
	 * Example: ("TaskTics", "T1", "Ticket", true) yields "SELECT Ticket FROM TaskTics where TaskID
	 * = 'T1' FOR UPDATE ", and a null id leaves a ? parameter. The flag adds the FOR UPDATE that
	 * the CLOB fill paths use.
	 */
	private static String MakeTaskSelectQuery(String aTable, String aID,
			String aCol, boolean aArgIsJSTyped) {
		StringBuffer stmBuf = new StringBuffer(100);
		stmBuf.append("SELECT ");
		stmBuf.append(aCol);
		stmBuf.append(" FROM ");
		stmBuf.append(aTable);
		stmBuf.append(" where TaskID = ");
		if (aID == null) {
			stmBuf.append("?");
		} else {
			stmBuf.append("'");
			stmBuf.append(aID);
			stmBuf.append("'");
		}
		if (aArgIsJSTyped) {
			stmBuf.append(" FOR UPDATE ");
		}
		return stmBuf.toString();
	}

	/**
	 * Example: columns A and B with a null id give "UPDATE WIPTasks SET A = ? ,B = ?  where TaskID
	 * = ?", so values bind from 1 and the id follows the last column.
	 */
	private static String MakeTaskUpdateStm1(String aTable, String aID, String[] aCols) {
		StringBuffer stmBuf = new StringBuffer(100);
		stmBuf.append("UPDATE ");
		stmBuf.append(aTable);
		stmBuf.append(" SET ");
		for (int ti = 0; ti < aCols.length; ti++) {
			if (ti > 0) {
				stmBuf.append(",");
			}
			stmBuf.append(aCols[ti]);
			stmBuf.append(" = ? ");
		}
		stmBuf.append(" where TaskID = ");
		if (aID == null) {
			stmBuf.append("?");
		} else {
			stmBuf.append("'");
			stmBuf.append(aID);
			stmBuf.append("'");
		}
		return stmBuf.toString();
	}

	/**
	 * Reads column aCol of the task's row with a parameterised select; aIsUnicode picks ReadNCLOB
	 * over ReadCLOB. Returns null when there is no row. Any failure is wrapped in an exception
	 * that names the table and column.
	 */
	private String GetTaskCLOB(String aTable, String aCol, String aTaskId, boolean aIsUnicode)
			throws Exception {
		Connection con = null;
		PreparedStatement stm = null;
		String retStr = null;
		try {
			con = BorrowConnection();
			if (con == null) {
				throw new Exception("No connection could be made. Check logfile.");
			}
			String selStm = MakeTaskSelectQuery(aTable, null, aCol, false);
			stm = con.prepareStatement(selStm);
			stm.setString(1, aTaskId);
			ResultSet rs = stm.executeQuery();
			if (rs.next()) {
				retStr = (aIsUnicode) ? ReadNCLOB(rs, 1) : ReadCLOB(rs, 1);
			}
			rs.close();
		} catch (Throwable ex) {
			String msg = "Problem fetching CLOB " + aCol + " from " + aTable;
			sLogger.error(msg, ex);
			GiveUpConnection(con);
			stm = null;
			con = null;
			throw new Exception(msg, ex);
		} finally {
			if (stm != null) {
				stm.close();
			}
			ReturnConnection(con);
		}
		return retStr;
	}

	/**
	 * Computes the node list on the first call and keeps it in iDistNodes. The second check inside
	 * the lock keeps two threads from both computing it.
	 */
	Vector GetDistinctNodes() throws Exception {
		if (iDistNodes == null) {
			synchronized (iDistNodesLock) {
				if (iDistNodes == null) {
					iDistNodes = CalcDistinctNodes();
				}
			}
		}
		return iDistNodes;
	}

	/**
	 * Distinct ExecutionNode values, skipping null and empty names.
	 */
	private Vector CalcDistinctNodes() throws Exception {
		SanityCheck("CalcDistinctNodes:");
		Vector distinctNodes = new Vector(10);
		Connection con = null;
		Statement stm = null;
		try {
			StringBuffer buf = new StringBuffer(100);
			buf.append("SELECT DISTINCT ");
			buf.append(sWIPCols[sWIPColExecutionNode]);
			buf.append(" FROM ");
			buf.append(sWIPTable);
			con = BorrowConnection();
			if (con == null) {
				throw new Exception("No connection could be made. Check logfile.");
			}
			stm = con.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = stm.executeQuery(buf.toString());
			while (rs.next()) {
				String tmp = getNString(rs, 1);
				if ((tmp != null) && (tmp.length() >= 1)) {
					distinctNodes.addElement(tmp);
				}
			}
			rs.close();
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpConnection(con);
			stm = null;
			con = null;
			throw ex;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpConnection(con);
			stm = null;
			con = null;
			throw new Exception("Check log file.");
		} finally {
			if (stm != null) {
				stm.close();
			}
			ReturnConnection(con);
		}
		return distinctNodes;
	}

	/**
	 * Runs three queries on one connection. (1) Ids of the tasks in the sub-task's workflow
	 * created before it, plus the sub-task. (2) WFIDs of the parents of those tasks, through a
	 * join of TaskPars' ParID to WIPTasks' ID. (3) Ids of the tasks in those workflows whose name
	 * equals aTaskName, or matches it as a LIKE pattern when aLike is set. Returns an empty vector
	 * when step 2 or 3 finds nothing.
	 */
	Vector FindAncestorHavingTaskTyp(TM_TTask aSubTask, String aTaskName, boolean aLike)
			throws Exception {
		SanityCheck("FindAncestor:");
		Vector wfs = new Vector(5);
		Connection con = null;
		PreparedStatement stm = null;
		try {
			con = BorrowConnection();
			if (con == null) {
				throw new Exception("No connection could be made. Check logfile.");
			}
			// collect the tasks of the workflow created before the sub-task
			stm = con.prepareStatement(iWIPSel4Stm,
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			stm.setString(1, aSubTask.WFId());
			stm.setObject(2, Date2Timestamp(aSubTask.GetCreated()), java.sql.Types.TIMESTAMP);
			ResultSet rs = stm.executeQuery();
			Vector children = new Vector(10);
			synchronized (children) {
				children.addElement(aSubTask.TaskId());
				while (rs.next()) {
					String tmp = rs.getString(1);
					if (!children.contains(tmp)) {
						children.addElement(tmp);
					}
				}
			}
			rs.close();
			stm.close();
			stm = null;
			if (children.size() <= 0) {
				return wfs;
			}

			// get the WFs of the parents of all these subtasks
			DB_TFilterSet filters = new DB_TFilterSet();
			// Step 2 filters TaskPars by SubID in the collected ids. The table name is set on the
			// filter because the statement spans two tables.
			DB_TFilter par1 = new DB_TFilter(sParCols[sParColSub], " in ", children.toArray());
			par1.SetTableName(iParSch.GetTableName());
			filters.Add(par1);

			String[] tmpCols = new String[] { sParCols[sParColPar] };
			String[] tmpC4Tables = new String[] { sWIPCols[sWIPColID] };
			String[] tmpOne = new String[] { sWIPCols[sWIPColWFID] };
			String join = DB_TTableSchema.MakeSQLJoin(iParSch, tmpCols, iWIPSch, tmpC4Tables, (byte) 1);
			DB_TTableSchema[] schemas = new DB_TTableSchema[] { iParSch,
					iWIPSch };
			String[] joins = new String[] { join, null };
			ArrayList selects = new ArrayList(2);
			selects.add(new String[] {});
			selects.add(tmpOne);
			String stmTmp = DB_TTableSchema.MakeSQLSelect(schemas, selects, joins, filters);
			stm = con.prepareStatement(stmTmp, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ResolveWhereClause(stm, filters, schemas);
			rs = stm.executeQuery();
			Vector wfIdList = new Vector(10);
			synchronized (wfIdList) {
				while (rs.next()) {
					String tmp = rs.getString(1);
					if (!wfIdList.contains(tmp)) {
						wfIdList.addElement(tmp);
					}
				}
			}
			rs.close();
			stm.close();
			stm = null;

			if (wfIdList.size() <= 0) {
				return wfs;
			}

			// get the tasks of these WFs having the requested task name
			filters = new DB_TFilterSet();
			if (aLike) {
				filters.Add(new DB_TFilter(sWIPCols[sWIPColTaskName], " like ", aTaskName));
			} else {
				filters.Add(new DB_TFilter(sWIPCols[sWIPColTaskName], " = ", aTaskName));
			}
			// A single workflow uses "=", several use "in".
			if (wfIdList.size() > 1) {
				filters.Add(new DB_TFilter(sWIPCols[sWIPColWFID], " in ", wfIdList.toArray()));
			} else {
				filters.Add(new DB_TFilter(sWIPCols[sWIPColWFID], " = ", wfIdList.elementAt(0)));
			}
			filters.AddAnd();
			stm = con.prepareStatement(iWIPSch.MakeSQLSelect(tmpC4Tables, filters.AsWhereClauseString(false), null),
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ResolveWhereClause(stm, filters, iWIPSch);
			rs = stm.executeQuery();
			synchronized (wfs) {
				while (rs.next()) {
					wfs.addElement(rs.getString(1));
				}
			}
			rs.close();
			stm.close();
			stm = null;
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpConnection(con);
			stm = null;
			con = null;
			throw ex;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpConnection(con);
			stm = null;
			con = null;
			throw new Exception("Check log file.");
		} finally {
			if (stm != null) {
				stm.close();
			}
			ReturnConnection(con);
		}
		return wfs;
	}

	/**
	 * Walks up the parent chain with the SubID-only select, following the first parent row at each
	 * step, until a parent in aCandidates is found or a task has no parent. Returns that parent or
	 * null; aTaskId itself is not tested.
	 */
	String FindClosestPar(String aTaskId, Vector aCandidates) throws Exception {
		String closestPar = null;
		Connection con = null;
		PreparedStatement stm = null;
		String tmpNow = aTaskId;
		try {
			con = BorrowConnection();
			if (con == null) {
				throw new Exception("No connection could be made. Check logfile.");
			}
			stm = con.prepareStatement(iParSelStm2, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			while ((closestPar == null) && (tmpNow != null)) {
				stm.setString(1, tmpNow);
				ResultSet rs = stm.executeQuery();
				if (rs.next()) {
					tmpNow = rs.getString(1);
					if (aCandidates.contains(tmpNow)) {
						closestPar = tmpNow;
					}
				} else {
					tmpNow = null;
				}
				rs.close();
			}
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpConnection(con);
			stm = null;
			con = null;
			throw ex;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpConnection(con);
			stm = null;
			con = null;
			throw new Exception("Check log file.");
		} finally {
			if (stm != null) {
				stm.close();
			}
			ReturnConnection(con);
		}
		return closestPar;
	}

	/**
	 * Reads aCols for every task in aTaskId's workflow named aFullTaskName, flattened row by row:
	 * two columns and three rows give six trimmed strings, with nulls kept.
	 */
	Vector FetchEquivInfo(String aTaskId, String aFullTaskName, String[] aCols)
			throws Exception {
		Vector infoVec = new Vector(10);
		Connection con = null;
		PreparedStatement stm = null;
		try {
			String stmText = iWIPSch.MakeSQLSelect(aCols,
					"WFID = (select WFID from WIPTasks where TaskID = ?) AND TaskName = ?", null);
			con = BorrowConnection();
			if (con == null) {
				throw new Exception("No connection could be made. Check logfile.");
			}
			stm = con.prepareStatement(stmText,
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			stm.setString(1, aTaskId);
			stm.setString(2, aFullTaskName);
			ResultSet rs = stm.executeQuery();
			while (rs.next()) {
				for (int i = 0; i < aCols.length; i++) {
					String tmp = rs.getString(1 + i);
					if (tmp != null) {
						tmp = tmp.trim();
					}
					infoVec.addElement(tmp);
				}
			}
			rs.close();
		} catch (SQLException ex) {
			sLogger.debug("", ex);
			GiveUpConnection(con);
			stm = null;
			con = null;
			throw ex;
		} catch (Throwable th) {
			sLogger.error("", th);
			GiveUpConnection(con);
			stm = null;
			con = null;
			throw new Exception("Check log file.");
		} finally {
			if (stm != null) {
				stm.close();
			}
			ReturnConnection(con);
		}
		return infoVec;
	}

	/**
	 * Returns {Queue -> row count, ExecutionNode -> count of rows with State "3"}, both read on
	 * one connection.
	 */
	Vector<Hashtable<String, Number>> FetchInitialLBSituation() throws Exception {
		Vector<Hashtable<String, Number>> lbSit = new Vector<Hashtable<String, Number>>(3);
		Connection con = null;
		try {
			con = BorrowConnection();
			if (con == null) {
				throw new Exception("No connection could be made.");
			}
			lbSit.addElement(FetchNumberOfEntriesPerQ(con));
			lbSit.addElement(FetchNumberOfRunningTasksPerHost(con));

		} catch (Throwable th) {
			String msg = "Problem fetching initial LB situation";
			sLogger.error(msg, th);
			GiveUpConnection(con);
			con = null;
			throw new Exception(msg, th);
		} finally {
			ReturnConnection(con);
		}
		return lbSit;
	}

	private Hashtable<String, Number> FetchNumberOfEntriesPerQ(Connection aCon) throws Exception {
		return FetchNumberOfXPerY(aCon, "select Queue, count(*) from WIPTasks group by Queue");
	}

	private Hashtable<String, Number> FetchNumberOfRunningTasksPerHost(Connection aCon) throws Exception {
		return FetchNumberOfXPerY(aCon, "select ExecutionNode, count(*) from WIPTasks where State = '3' group by ExecutionNode");
	}

	Hashtable<String, Number> FetchNumberOfXPerY(Connection aCon, String aStm) throws Exception {
		Hashtable<String, Number> numberOf = new Hashtable<String, Number>(10);
		Statement stm = null;
		try {
			stm = aCon.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = stm.executeQuery(aStm);
			while (rs.next()) {
				String tmp = getNString(rs, 1);
				// Null keys are skipped because Hashtable rejects them.
				if (tmp == null) {
					continue;
				}
				numberOf.put(tmp, new Integer(rs.getInt(2)));
			}
			rs.close();
		} catch (Throwable th) {
			String msg = "Problem executing " + aStm;
			sLogger.error(msg, th);
			stm = null;
			throw new Exception(msg, th);
		} finally {
			if (stm != null) {
				stm.close();
			}
		}
		return numberOf;
	}

	// serialization of objects

	private String ObjAsHRString(Object aObj) throws Exception {
		// Writes through the shared buffer and stream built in the constructor.
		return ObjAsHRString(iBGBuf, iBGOut, aObj);
	}

	private static Object HRString2Obj(String aStm) throws Exception {
		BG_THumanReadableInputStream hris = new BG_THumanReadableInputStream(new StringReader(aStm));
		return hris.ReadObject();
	}

	// dbwise conversion

	private static Boolean Anno_DB2Int(String aDB) {
		// 'Y' maps to TRUE and any other first character to FALSE; an empty string throws.
		return (aDB.charAt(0) == 'Y') ? Boolean.TRUE : Boolean.FALSE;
	}

	private static String Anno_Int2DB(boolean aBoo) {
		return (aBoo) ? "Y" : "N";
	}

	/**
	 * Opens a full-row cursor with the "nolock" hint and passes each row vector to the observer,
	 * with null parent and child slots. The query is closed in finally.
	 */
	void IterateTasks(DB_TFilterSet aFilter, Vector aSorts, Observer anObs)
			throws Exception {
		Integer queryId = null;
		try {
			Vector result = QueryTasksOpen(aFilter, aSorts, "nolock", null);
			queryId = (Integer) result.elementAt(0);
			((Integer) result.elementAt(1)).intValue();
			if (queryId.intValue() >= 0) {
				DB_TDB.DB_TQuery tq = QueryForID(queryId);
				ResultSet frs = tq.GetResultSet();
				// absolute(1) positions the cursor on the first row before the do-while reads it.
				frs.absolute(1);
				do {
					Vector row = FromWIPSel1StmRS(frs, null);
					anObs.update(null, row);
				} while (frs.next());
			}
		} finally {
			if (queryId != null) {
				QueryTasksClose(queryId);
			}
		}
	}

	// independent pool's for each

	private TTWStm BorrowTWStatements() {
		// Pool helpers: Borrow checks a holder out, Return checks in non-null holders, and GiveUp
		// removes a holder from its pool and frees it.
		return (TTWStm) iTWStmPool.CheckOut();
	}

	private void ReturnTWStatements(TTWStm aTWStm) {
		if (aTWStm != null) {
			iTWStmPool.CheckIn(aTWStm);
		}
	}

	/**
	 * ExpireResource is also reached with null, which it ignores.
	 */
	private void GiveUpTWStatements(TTWStm aTWStm) {
		if (aTWStm != null) {
			iTWStmPool.ThrowOut(aTWStm);
		}
		iTWStmPool.ExpireResource(aTWStm);
	}

	private TTMStm BorrowTMStatements() {
		return (TTMStm) iTMStmPool.CheckOut();
	}

	private void ReturnTMStatements(TTMStm aTMStm) {
		if (aTMStm != null) {
			iTMStmPool.CheckIn(aTMStm);
		}
	}

	/**
	 * Unlike the other two pools, a failed TTMStm closes its connection and hands it to
	 * GiveUpConnection.
	 */
	private void GiveUpTMStatements(TTMStm aTMStm) {
		if (aTMStm != null) {
			iTMStmPool.ThrowOut(aTMStm);
			iTMStmPool.ExpireResourceSuspiciously(aTMStm);
		}
	}

	private TTMStm2 BorrowTM2Statements() {
		return (TTMStm2) iTMStm2Pool.CheckOut();
	}

	private void ReturnTM2Statements(TTMStm2 aTMStm2) {
		if (aTMStm2 != null) {
			iTMStm2Pool.CheckIn(aTMStm2);
		}
	}

	private void GiveUpTM2Statements(TTMStm2 aTMStm2) {
		if (aTMStm2 != null) {
			iTMStm2Pool.ThrowOut(aTMStm2);
		}
		iTMStm2Pool.ExpireResource(aTMStm2);
	}

	// static's setup

	static {
		// Reads tuning from system properties, with defaults: tm.db.maxtwstm 6, tm.db.maxtmstm 4,
		// tm.db.maxtmstm2 2, tm.db.minopengetintv 4000 ms, tm.db.waitafterdl 1000 ms,
		// tm.db.retriesafterdl 3 (a negative value is raised to 0), and tm.db.uselockhints 1,
		// where any value above 0 enables hints.
		sMaxTWStm = Integer.getInteger("tm.db.maxtwstm", 6).intValue();
		sMaxTMStm = Integer.getInteger("tm.db.maxtmstm", 4).intValue();
		sMaxTMStm2 = Integer.getInteger("tm.db.maxtmstm2", 2).intValue();
		sMinOpenGetIntv = Integer.getInteger("tm.db.minopengetintv", 4000).intValue();
		int useLockHints = Integer.getInteger("tm.db.uselockhints", 1).intValue();
		sWaitAfterDeadLock = Integer.getInteger("tm.db.waitafterdl", 1000).intValue();
		sRetriesAfterDeadLock = Integer.getInteger("tm.db.retriesafterdl", 3).intValue();
		if (sRetriesAfterDeadLock < 0) {
			sRetriesAfterDeadLock = 0;
		}
		sUseLockHints = (useLockHints > 0) ? true : false;
	}
}
