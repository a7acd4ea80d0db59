/*
 * Stores approval records (source id, document version, name, task id, status, annotation flag) in
 * one table through the DB_TDB layer. start builds a pool of statement sets and tries to connect;
 * if that fails, a daemon scheduled executor retries until a connect succeeds and then shuts
 * itself down. iDB, written under iDBLock, holds the live connection, and callers can block on
 * iIsConnected until connect has verified the table and built the SQL templates. Inserts and keyed
 * selects use pooled TStm sets whose statements are prepared lazily on a borrowed connection;
 * other queries borrow a raw connection or call DB_TDB update and delete helpers.
 */
package com.ralletor.bg.print.publish.task;

import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFSDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

final class ApprovalDatabase {
	private static final Logger           sLogger                    = Logger.getLogger(ApprovalDatabase.class);
	

	// S1: Database table definitions
	private static final String           sApprovalTableName         = "BSApproval";   // Table name: Approval
	/**
	 * The column order here fixes the index constants below; templates list the columns in this
	 * order, and the Idxs arrays are indexed by these constants.
	 */
	private static final String[]         sApprovalCols              = {"SourceID", "DocVersionID", "DocName", "TaskID", "Status", "Annotations"};
	private static final short            sApprovalColSourceID       = 0;
	private static final short            sApprovalColDocVersionID   = 1;
	private static final short            sApprovalColDocName        = 2;
	private static final short            sApprovalColTaskID         = 3;
	private static final short            sApprovalColStatus         = 4;
	private static final short            sApprovalColHasAnnotation  = 5;

	// S2: Database variables
	private static int                    sStmPoolSize               = Integer.getInteger("pub.db.stmpoolsize", 2).intValue();

	/**
	 * Null whenever there is no verified connection; each operation checks it first and throws if
	 * it is null.
	 */
	private DB_TDB                        iDB                        = null;
	private final String                  iDBResource;
	private TStmPool                      iStmPool;
	private final ReentrantLock           iDBLock;
	private final Condition               iIsConnected;
	private ScheduledExecutorService      iExecutor                  = null;
	private final long                    iInitialDelay;
	private final long                    iDelay;
	private DB_TTableSchema               iTableSchema               = null;
	/**
	 * These arrays are passed to the table schema when the templates are built, and are then
	 * indexed by the column constants to give statement parameter and result positions.
	 */
	private final int[]                   iApprovalColLengths        = new int[sApprovalCols.length];
	private final short[]                 iApprovalInsIdxs           = new short[sApprovalCols.length];
	private final short[]                 iApprovalSelIdxs           = new short[sApprovalCols.length];
	/**
	 * Built once per successful connect; each TStm prepares its own statements from these strings.
	 */
	private String                        iApprovalInsStm;
	private String                        iApprovalSelStm1;
	private String                        iApprovalSelStm2;
	private String                        iApprovalSelStm3;

	// S4: Constructor
	public ApprovalDatabase(final String dbResource) {
		iDBResource = dbResource;
		iDBLock = new ReentrantLock();
		iIsConnected = iDBLock.newCondition();
		// Both values are in seconds, 90 and 60 by default, from pub.dbrecon.initialdelay and
		// pub.dbrecon.delay, and are used only by the reconnect schedule.
		iInitialDelay = Long.getLong("pub.dbrecon.initialdelay", 90).longValue();
		iDelay = Long.getLong("pub.dbrecon.delay", 60).longValue();
	}

	// S5: Start the database component.
	public void start() {
		// The pool is created before connecting, so it exists even when the first connect fails
		// and operations can use it after a later reconnect.
		iStmPool = new TStmPool(sStmPoolSize);
		try {
			// Only this first attempt enables alerting to the administrator; scheduled retries
			// call connect(false).
			connect(true);
		} catch (final Exception e) {
			sLogger.info("Retrying to establish the connection to database every " + iDelay + " seconds");
			// start does not throw when the database is down; callers use waitUntilConnected to
			// learn when it comes up.
			submitReconnectorTask();
		}
	}

	// S6: waitUntilConnected
	public boolean waitUntilConnected() throws InterruptedException {
		iDBLock.lock();
		try {
			while (iDB == null) iIsConnected.await();
			return iDB != null;
		} finally {
			iDBLock.unlock();
		}
	}

	// S7: waitUntilConnected
	public boolean waitUntilConnected(final long timeout, final TimeUnit unit) throws InterruptedException {
		iDBLock.lock();
		boolean timedOut = false;
		try {
			// Each await gets the full timeout again, so a wake-up that leaves iDB null starts a
			// new wait; false is returned only after an await times out with no connection.
			while (iDB == null && !timedOut) {
				timedOut = !iIsConnected.await(timeout, unit);
			}
			return iDB != null;
		} finally {
			iDBLock.unlock();
		}
	}

	// S8: Stop the database component.
	public void stop(final boolean immediate) {
		// Stopping the reconnector first means no further scheduled attempts start while the
		// database is being closed.
		if (iExecutor != null) {
			iExecutor.shutdownNow();
		}

		stopDB();

		if (iStmPool != null) {
			iStmPool.ShutDown(immediate);
			iStmPool = null;
		}
	}

	// S9
	Object getDebugInfo() {
		// Requires start to have run, because the statement pool is queried whether or not the
		// database is online.
		final HashMap m = new HashMap();
		m.put("Database online", (iDB != null));
		if (iDB != null) {
			m.put("DB", iDB.GetDebugInfo());
		}
		m.put("Statement Pool", iStmPool.GetDebugInfo());
		return m;
	}

	// S10: Stop database
	private void stopDB() {
		iDBLock.lock();
		try {
			if (iDB != null) {
				iDB.CloseDown(false);
				iDB = null;
			}
		} finally {
			iDBLock.unlock();
		}
	}

	// S11: Submit task to try reconnecting to database
	private void submitReconnectorTask() {
		final Runnable task = new Runnable() {

			@Override
			public void run() {
				reconnect();
			}

		};
		// A single daemon thread runs the retries. With the defaults the first retry runs 90
		// seconds after start, and each later one 60 seconds after the previous attempt ends.
		iExecutor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("Database reconnector"));
		iExecutor.scheduleWithFixedDelay(task, iInitialDelay, iDelay, TimeUnit.SECONDS);
	}

	// S12: Connect to database
	private void connect(final boolean reportErrorToAdmin) throws Exception {
		DB_TDB tdb = null;
		try {
			tdb = new DB_TFSDB(iDBResource, 3600000, 5);

			// Setup database characteristics
			tdb.SetDescription("Publish");
			tdb.EnableAlerting(reportErrorToAdmin);
			tdb.DoSetup();

			// Start the database and wait up 60 seconds for it.
			boolean isRunning = false;

			// Wait for DB resource to be started
			if (tdb.WaitUntilStarted(60000)) {
				// Check to see if the database server responds
				isRunning = tdb.WaitUntilReachable(1000);
			}

			if (!isRunning) throw new Exception("No connection to database within the specified amount of time");

			// iDB is published, the table verified and the templates built under one lock hold,
			// and waiters are signalled only after all three succeed.
			iDBLock.lock();
			try {
				iDB = tdb;

				// Create table if none exists
				iTableSchema = iDB.VerifyTable(sApprovalTableName);
				// Throwing here reaches the catch below, which closes tdb and resets iDB to null.
				if (iTableSchema == null) throw new Exception("Verifying database table failed");

				// Create the prepared SQL statements
				prepareStatements();

				// Announce new connection
				iIsConnected.signalAll();
			} finally {
				iDBLock.unlock();
			}
		} catch (Exception e) {
			// Any failure closes the half-started database and clears iDB before the original
			// exception is rethrown to start or reconnect.
			if (tdb != null) {
				tdb.CloseDown(false);
				tdb = null;
				iDBLock.lock();
				try {
					iDB = null;
				} finally {
					iDBLock.unlock();
				}
			}
			throw e;
		}
	}

	// S13: Reconnect to database
	private void reconnect() {
		try {
			connect(false);
			// Once connected, the executor is shut down so no further retries run. A failed
			// attempt is only logged at debug level, and the next scheduled run tries again.
			if (iExecutor != null) {
				iExecutor.shutdownNow();
				iExecutor = null;
			}
		} catch (Exception e) {
			sLogger.debug("Reconnect failed " + this, e);
		}
	}

	// S14: insertApprovalDocument
	public void insertApprovalDocument(final ApprovalDocument document) throws Exception {
		if (iDB == null) throw new Exception("No database connection");
		TStm stm = null;
		try {
			// Get prepared SQL statements
			stm = BorrowPStatements();
			final PreparedStatement prStm = stm.GetApprovalInsStm();

			// Execute insert
			prStm.setString(iApprovalInsIdxs[sApprovalColSourceID], document.getSourceID());
			prStm.setString(iApprovalInsIdxs[sApprovalColDocVersionID], document.getDocVersionID());
			prStm.setString(iApprovalInsIdxs[sApprovalColDocName], document.getDocName());
			prStm.setString(iApprovalInsIdxs[sApprovalColTaskID], document.getTaskID());
			prStm.setShort(iApprovalInsIdxs[sApprovalColStatus], document.getApprovalStatus().getStatus());
			prStm.setBoolean(iApprovalInsIdxs[sApprovalColHasAnnotation], document.hasAnnotations());
			prStm.executeUpdate();
		} catch (Exception e) {
			// A failed set is thrown out of the pool and freed with its connection given up;
			// setting stm to null keeps the finally block from checking it back in.
			GiveUpPStatements(stm);
			stm = null;
			throw e;
		} finally {
			ReturnPStatements(stm);
		}
	}

	// S15: retrieveApprovalDocument
	public ApprovalDocument retrieveApprovalDocument(final String sourceID, final String docVersionID) throws Exception {
		if (iDB == null) throw new Exception("No database connection");
		ApprovalDocument result = null;
		TStm stm = null;
		try {
			// Get prepared SQL statement
			stm = BorrowPStatements();
			final PreparedStatement prStm = stm.GetApprovalSelStm1();

			// Setup the SELECT
			prStm.setString(1, sourceID);
			prStm.setString(2, docVersionID);

			// Execute SQL SELECT
			final ResultSet rs = prStm.executeQuery();

			// If no row matches, null is returned, and the finally block still checks the
			// statement set back in.
			if (!rs.next()) return result;

			// Retrieve the info from the ResultSet
			final String docName = rs.getString(iApprovalSelIdxs[sApprovalColDocName]);
			// The ID columns are trimmed while the document name is returned as stored.
			final String taskID = rs.getString(iApprovalSelIdxs[sApprovalColTaskID]).trim();
			// Only the first matching row is read.
			final ApprovalStatus status = ApprovalStatus.valueOf(rs.getShort(iApprovalSelIdxs[sApprovalColStatus]));
			final boolean hasAnnotations = rs.getBoolean(iApprovalSelIdxs[sApprovalColHasAnnotation]);
			result = new ApprovalDocument(sourceID, docVersionID, docName, taskID, status, hasAnnotations);
			rs.close();
		} catch (Exception e) {
			GiveUpPStatements(stm);
			stm = null;
			throw e;
		} finally {
			ReturnPStatements(stm);
		}
		return result;
	}

	// S16: retrieveApprovalDocuments
	public Collection<ApprovalDocument> retrieveApprovalDocuments(final String taskID) throws Exception {
		if (iDB == null) throw new Exception("No database connection");
		final ArrayList<ApprovalDocument> result = new ArrayList<ApprovalDocument>();

		TStm stm = null;
		try {
			// Get prepared SQL statement
			stm = BorrowPStatements();
			final PreparedStatement prStm = stm.GetApprovalSelStm2();

			// Setup the SELECT
			prStm.setString(1, taskID);

			// Execute SQL SELECT
			final ResultSet rs = prStm.executeQuery();

			// Retrieve el.docs from the ResultSet
			while (rs.next()) {
				// Every row for the task becomes one document, and the given taskID is reused
				// instead of being read from the row.
				final String sourceID = rs.getString(iApprovalSelIdxs[sApprovalColSourceID]).trim();
				final String docVersionID = rs.getString(iApprovalSelIdxs[sApprovalColDocVersionID]).trim();
				final String docName = rs.getString(iApprovalSelIdxs[sApprovalColDocName]);
				final ApprovalStatus status = ApprovalStatus.valueOf(rs.getShort(iApprovalSelIdxs[sApprovalColStatus]));
				final boolean hasAnnotations = rs.getBoolean(iApprovalSelIdxs[sApprovalColHasAnnotation]);
				final ApprovalDocument ad = new ApprovalDocument(sourceID, docVersionID, docName, taskID, status, hasAnnotations);
				result.add(ad);
			}
			rs.close();
		} catch (Exception e) {
			GiveUpPStatements(stm);
			stm = null;
			throw e;
		} finally {
			ReturnPStatements(stm);
		}
		return result;
	}

	// S17: retrieveNonPendingApprovalDocuments
	public Collection<ApprovalDocument> retrieveNonPendingApprovalDocuments() throws Exception {
		// This query is built and prepared on a raw borrowed connection on each call instead of
		// using a pooled statement set.
		if (iDB == null) throw new Exception("No connection to database");
		final ArrayList<ApprovalDocument> result = new ArrayList<ApprovalDocument>();
		Connection con = null;

		try {
			con = iDB.BorrowConnection();
			if (con == null) throw new Exception("No database connection");

			// The SQL reads "SELECT * FROM table A WHERE Status<>? AND NOT EXISTS(SELECT * FROM
			// table WHERE Status=? AND TaskID=A.TaskID)", and both parameters are the PENDING
			// status. It therefore returns non-pending rows only for tasks that have no pending
			// row left.
			final StringBuffer sql = new StringBuffer(80);
			sql.append("SELECT * FROM ");
			sql.append(iTableSchema.GetTableName());
			sql.append(" A WHERE ");
			sql.append(sApprovalCols[sApprovalColStatus]);
			sql.append("<>? AND NOT EXISTS(SELECT * FROM ");
			sql.append(iTableSchema.GetTableName());
			sql.append(" WHERE ");
			sql.append(sApprovalCols[sApprovalColStatus]);
			sql.append("=? AND ");
			sql.append(sApprovalCols[sApprovalColTaskID]);
			sql.append("=A.");
			sql.append(sApprovalCols[sApprovalColTaskID]);
			sql.append(")");

			final PreparedStatement prStm = con.prepareStatement(sql.toString());

			// Execute
			prStm.setShort(1, Short.valueOf(ApprovalStatus.PENDING.getStatus()));
			prStm.setShort(2, Short.valueOf(ApprovalStatus.PENDING.getStatus()));

			// Execute SQL SELECT
			final ResultSet rs = prStm.executeQuery();

			// Retrieve el.docs from the ResultSet
			while (rs.next()) {
				final String sourceID = rs.getString(iApprovalSelIdxs[sApprovalColSourceID]).trim();
				final String docName = rs.getString(iApprovalSelIdxs[sApprovalColDocName]);
				final String docVersionID = rs.getString(iApprovalSelIdxs[sApprovalColDocVersionID]).trim();
				final String taskID = rs.getString(iApprovalSelIdxs[sApprovalColTaskID]).trim();
				final ApprovalStatus status = ApprovalStatus.valueOf(rs.getShort(iApprovalSelIdxs[sApprovalColStatus]));
				final boolean hasAnnotations = rs.getBoolean(iApprovalSelIdxs[sApprovalColHasAnnotation]);
				final ApprovalDocument ad = new ApprovalDocument(sourceID, docVersionID, docName, taskID, status, hasAnnotations);
				result.add(ad);
			}
			rs.close();
			prStm.close();
		} catch (Exception e) {
			// A connection that failed is given up instead of returned; nulling con means the
			// finally block passes null to ReturnConnection.
			iDB.GiveUpConnection(con);
			con = null;
			throw e;
		} finally {
			iDB.ReturnConnection(con);
			con = null;
		}
		return result;
	}

	// S18: updateApprovalDocument
	public int updateApprovalDocument(final ApprovalDocument document) throws Exception {
		if (iDB == null) throw new Exception("No connection to database");

		// Records are matched on the document's DocVersionID and SourceID, the same key pair that
		// retrieveApprovalDocument selects by.
		final DB_TFilterSet fs = new DB_TFilterSet();
		fs.Add(new DB_TFilter(sApprovalCols[sApprovalColDocVersionID], " = ", document.getDocVersionID()));
		fs.Add(new DB_TFilter(sApprovalCols[sApprovalColSourceID], " = ", document.getSourceID()));
		fs.AddAnd();

		final Hashtable ht = new Hashtable();
		final ApprovalStatus status = document.getApprovalStatus();
		// Only Status and Annotations change; the name and task id keep their inserted values. The
		// returned count comes from UpdateRecords.
		ht.put(sApprovalCols[sApprovalColStatus], status.getStatus());
		ht.put(sApprovalCols[sApprovalColHasAnnotation], document.hasAnnotations());

		return iDB.UpdateRecords(iTableSchema, fs, ht);
	}

	// S19: removeApprovalDocumentsByTaskID
	public int removeApprovalDocumentsByTaskID(final String taskID) throws Exception {
		if (iDB == null) throw new Exception("No connection to database");
		final DB_TFilterSet fs = new DB_TFilterSet();
		fs.Add(new DB_TFilter(sApprovalCols[sApprovalColTaskID], " = ", taskID));
		// Returns the count reported by DeleteRecords; the same holds for the removal by source id
		// below.
		return iDB.DeleteRecords(iTableSchema, fs);
	}

	// S20: removeApprovalDocumentsBySourceID
	public int removeApprovalDocumentsBySourceID(final String sourceID) throws Exception {
		if (iDB == null) throw new Exception("No connection to database");
		final DB_TFilterSet fs = new DB_TFilterSet();
		fs.Add(new DB_TFilter(sApprovalCols[sApprovalColSourceID], " = ", sourceID));
		return iDB.DeleteRecords(iTableSchema, fs);
	}

	// S21: iterateApprovalDocuments
	public void iterateApprovalDocuments(final String sourceID, final Observer o) throws Exception {
		// Rows are passed to the observer one at a time over a forward-only, read-only cursor
		// instead of being collected into a list.
		if (iDB == null) throw new Exception("No connection to database");
		Connection con = null;
		try {
			// Retrieve a connection
			con = iDB.BorrowConnection();
			if (con == null) throw new Exception("No database connection");

			final PreparedStatement prStm = con.prepareStatement(iApprovalSelStm3, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// Conditions
			prStm.setString(iApprovalSelIdxs[sApprovalColSourceID], sourceID);

			final ResultSet rs = prStm.executeQuery();

			// Retrieve ApprovalDocument's from the ResultSet
			while (rs.next()) {
				final String docName = rs.getString(iApprovalSelIdxs[sApprovalColDocName]);
				final String docVersionID = rs.getString(iApprovalSelIdxs[sApprovalColDocVersionID]).trim();
				final String taskID = rs.getString(iApprovalSelIdxs[sApprovalColTaskID]).trim();
				final ApprovalStatus status = ApprovalStatus.valueOf(rs.getShort(iApprovalSelIdxs[sApprovalColStatus]));
				final boolean hasAnnotations = rs.getBoolean(iApprovalSelIdxs[sApprovalColHasAnnotation]);
				final ApprovalDocument ad = new ApprovalDocument(sourceID, docVersionID, docName, taskID, status, hasAnnotations);
				// The observer gets null as the Observable and the document as the argument. An
				// exception it throws ends the loop, and the connection is given up.
				o.update(null, ad);
			}
			rs.close();
			prStm.close();
		} catch (Exception e) {
			iDB.GiveUpConnection(con);
			con = null;
			throw e;
		} finally {
			iDB.ReturnConnection(con);
			con = null;
		}
	}

	// S22: isOnline
	boolean isOnline() throws SQLException {
		// Reports false without a connection; otherwise it asks the database, which may throw
		// SQLException.
		return iDB == null ? false : iDB.IsOnLine();
	}

	// S23: doSanityCheck
	public void doSanityCheck(final String resource) throws Exception {
		if (iDB == null) throw new Exception("No connection to database");
		iDB.SanityCheck(resource);
	}

	// S24: prepareStatements
	private void prepareStatements() {
		// Prepare INSERT template
		iTableSchema.FillColumnLengths(iApprovalColLengths, sApprovalCols);
		iApprovalInsStm = iTableSchema.MakeSQLInsert(sApprovalCols, iApprovalInsIdxs);

		// Prepare SELECT(1) template
		DB_TFilterSet fs = new DB_TFilterSet();
		fs.Add(new DB_TFilter(sApprovalCols[sApprovalColDocVersionID], " = ", ""));
		fs.Add(new DB_TFilter(sApprovalCols[sApprovalColSourceID], " = ", ""));
		fs.AddAnd();
		iApprovalSelStm1 = iTableSchema.MakeSQLSelect(null, fs.AsWhereClauseString(false), null, sApprovalCols, iApprovalSelIdxs);

		// Prepare SELECT(2) template
		fs = new DB_TFilterSet();
		fs.Add(new DB_TFilter(sApprovalCols[sApprovalColTaskID], " = ", ""));
		iApprovalSelStm2 = iTableSchema.MakeSQLSelect(null, fs.AsWhereClauseString(false), null, sApprovalCols, iApprovalInsIdxs);

		// Prepare SELECT(3) template
		fs = new DB_TFilterSet();
		fs.Add(new DB_TFilter(sApprovalCols[sApprovalColSourceID], " = ", ""));
		iApprovalSelStm3 = iTableSchema.MakeSQLSelect(null, fs.AsWhereClauseString(false), null, sApprovalCols, iApprovalInsIdxs);

	}

	// S25: Backup
	Object backup(final File path) {
		Boolean backupResult = null;
		if (iDB != null) {
			// Returns null when not connected, otherwise the Boolean from BackupDB; messages from
			// the backup are logged at error level by BackupObserver.
			backupResult = iDB.BackupDB(path, new BackupObserver());
		}
		return backupResult;
	}

	// S26: dropTables
	void dropTables() throws Exception {
		sLogger.info("dropTables");
		if (iDB == null) throw new Exception("No connection to database");
		// Only the table is dropped; iDB stays set, so later operations still pass their
		// connection check.
		iDB.DropTable(sApprovalTableName);
	}

	// S34: reIndex
	void reIndex() throws Exception {
		if (iDB == null) throw new Exception("No connection to database");
		iDB.Reindex("Publish");
	}

	// S35: Borrow a set of prepared SQL statements
	private TStm BorrowPStatements() {
		// The cast holds because CreateResource only ever creates TStm objects.
		return (TStm)iStmPool.CheckOut();
	}

	// S36: Return a borrowed set of prepared SQL statements
	private void ReturnPStatements(final TStm stm) {
		if (stm != null) iStmPool.CheckIn(stm);
	}

	// S37: Give up borrowed a set of prepared SQL statements
	private void GiveUpPStatements(final TStm stm) {
		if (stm != null) iStmPool.ThrowOut(stm);
		iStmPool.GiveUpResource(stm);
	}

	/**
	 * Every thread it creates gets the same name and is a daemon, so it does not keep the JVM
	 * alive.
	 */
	private static class DaemonThreadFactory implements ThreadFactory {
		private final String iName;

		DaemonThreadFactory(final String name) {
			iName = name;
		}

		@Override
		public Thread newThread(final Runnable r) {
			final Thread t = new Thread(r, iName);
			t.setDaemon(true);
			return t;
		}
	}

	private static class BackupObserver implements Observer {
		BackupObserver() {

		}

		@Override
		public void update(final Observable o, final Object arg) {
			sLogger.error(arg);
		}
	}

	// ========================================================================
	// TStmPool
	// ------------------------------------------------------------------------
	private class TStmPool extends DB_TResourcePool {
		TStmPool(final int size) {
			// Minimum and maximum are both the given size.
			super(45000, size, size);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ralletor.bg.core.server.gen.db.DB_TResourcePool#CreateResource
		 * ()
		 */
		@Override
		public Object CreateResource() {
			return new TStm();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.ralletor.bg.core.server.gen.db.DB_TResourcePool#ValidateResource
		 * (java.lang.Object)
		 */
		@Override
		public boolean ValidateResource(final Object resource) {
			// Checked-out sets are never rejected; a failing set is removed only through
			// GiveUpPStatements.
			return true;
		}

		/**
		 * Gives up the set's connection, unlike ExpireResource, which closes its statements and
		 * returns the connection to the database pool.
		 */
		public void GiveUpResource(final Object resource) {
			try {
				if (resource != null) {
					((TStm)resource).Free(true);
				}
			} catch (final Exception e) {
				sLogger.warn("Problem ExpireResource", e);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.ralletor.bg.core.server.gen.db.DB_TResourcePool#ExpireResource(java
		 * .lang.Object)
		 */
		@Override
		public void ExpireResource(final Object resource) {
			try {
				if (resource != null) {
					((TStm)resource).Free(false);
				}
			} catch (final Exception e) {
				sLogger.warn("Problem ExpireResource", e);
			}
		}
	}

	// ========================================================================
	// TStm
	private class TStm {
		/**
		 * All of a set's statements share the one connection that SetupConn borrows on first use.
		 */
		private Connection         iCon;
		private PreparedStatement  iApprovalInsStm_;
		private PreparedStatement  iApprovalSelStm1_;
		private PreparedStatement  iApprovalSelStm2_;

		TStm() {

		}

		/**
		 * Each statement is closed on its own, close errors are ignored, and the field is nulled
		 * so the next getter prepares it again.
		 */
		private void FreeStms() {
			if (iApprovalInsStm_ != null) {
				try {
					iApprovalInsStm_.close();
				} catch (final Exception e) {
					// Ignore
				} finally {
					iApprovalInsStm_ = null;
				}
			}
			if (iApprovalSelStm1_ != null) {
				try {
					iApprovalSelStm1_.close();
				} catch (final Exception e) {
					// Ignore
				} finally {
					iApprovalSelStm1_ = null;
				}
			}
			if (iApprovalSelStm2_ != null) {
				try {
					iApprovalSelStm2_.close();
				} catch (final Exception e) {
					// Ignore
				} finally {
					iApprovalSelStm2_ = null;
				}
			}
		}

		void Free(final boolean release) {
			FreeStms();
			// If the database has already been stopped, the connection is dropped without being
			// handed back to it.
			if (iDB != null) {
				if (release) {
					iDB.GiveUpConnection(iCon);
				} else {
					iDB.ReturnConnection(iCon);
				}
			}
			iCon = null;
		}

		private void SetupConn() throws Exception {
			if (iDB == null) throw new Exception("No database connection");
			// An existing connection is reused, so a set borrows at most one connection until Free
			// clears iCon.
			if (iCon == null) {
				iCon = iDB.BorrowConnection();
			}
			if (iCon == null) throw new Exception("No database connection");
		}

		/**
		 * Only the first call borrows a connection and prepares the statement; later calls return
		 * it for the caller to rebind parameters.
		 */
		PreparedStatement GetApprovalInsStm() throws Exception {
			if (iApprovalInsStm_ == null) {
				SetupConn();
				iApprovalInsStm_ = iCon.prepareStatement(iApprovalInsStm);
			}
			return iApprovalInsStm_;
		}

		PreparedStatement GetApprovalSelStm1() throws Exception {
			if (iApprovalSelStm1_ == null) {
				SetupConn();
				iApprovalSelStm1_ = iCon.prepareStatement(iApprovalSelStm1);
			}
			return iApprovalSelStm1_;
		}

		PreparedStatement GetApprovalSelStm2() throws Exception {
			if (iApprovalSelStm2_ == null) {
				SetupConn();
				iApprovalSelStm2_ = iCon.prepareStatement(iApprovalSelStm2);
			}
			return iApprovalSelStm2_;
		}
	}
}
