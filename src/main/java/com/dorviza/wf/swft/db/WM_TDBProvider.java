/*
 * Stores the workflow engine's state in five JDBC tables: workflows with their definition and
 * paused flag, tokens with their serialised data, the triggers tokens wait on, an event log per
 * workflow, and paused blocks. Data operations go through Update or Query. Each one borrows a
 * pooled connection from the DB_TDB, binds its arguments in order, commits when auto-commit is off
 * and returns the connection in a finally block, so no connection is held between calls. Start
 * creates any missing table. The backup and compress calls use Derby system procedures.
 */
package com.dorviza.wf.swft.db;

import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.dorviza.wf.eng.WF_IPersistencyProvider;
import com.dorviza.wf.eng.WF_TToken;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The WFMgr database: the workflows the engine runs, their tokens, the triggers their waiting
 * nodes wait for, the paused blocks and the report lines. Tables are made at Start when missing.
 */
public class WM_TDBProvider implements WF_IPersistencyProvider
{
	private static Logger sLogger = Logger.getLogger(WM_TDBProvider.class);

	/**
	 * sTables and sCreate are parallel arrays. Start runs sCreate[i] when sTables[i] is missing,
	 * so a new table must be added to both at the same index.
	 */
	private static final String[] sTables = { "WFM_WF", "WFM_TOKEN", "WFM_TRIGGER", "WFM_EVENT", "WFM_BLOCK" };
	private static final String[] sCreate = {
		"CREATE TABLE WFM_WF (WFID VARCHAR(64) NOT NULL PRIMARY KEY, TASKID VARCHAR(128), STATE VARCHAR(16), STATUS INT, PAUSED SMALLINT, DEFINITION CLOB)",
		"CREATE TABLE WFM_TOKEN (TOKENID VARCHAR(64) NOT NULL PRIMARY KEY, WFID VARCHAR(64), NODE VARCHAR(255), STATE VARCHAR(16), TRIGGERREF VARCHAR(128), HIDDEN SMALLINT, DATA CLOB)",
		"CREATE TABLE WFM_TRIGGER (TRIGGERREF VARCHAR(128) NOT NULL PRIMARY KEY, TOKENID VARCHAR(64), NODE VARCHAR(255), WFID VARCHAR(64))",
		"CREATE TABLE WFM_EVENT (ID INT GENERATED ALWAYS AS IDENTITY, WFID VARCHAR(64), TIME VARCHAR(32), NODE VARCHAR(255), EVENT VARCHAR(32), INFO VARCHAR(1024))",
		"CREATE TABLE WFM_BLOCK (WFID VARCHAR(64), NODE VARCHAR(255))" };

	private DB_TDB iDB;
	/**
	 * In this class, iMaxIdle is only reported by GetDebugInfo.
	 */
	private int iMaxIdle;
	/**
	 * Null means no limit on the number of tokens per workflow; see StoreToken.
	 */
	private Integer iMaxTokensPerWF;

	public WM_TDBProvider(DB_TDB aDB, int aMaxIdle)
	{
		iDB = aDB;
		iMaxIdle = aMaxIdle;
	}

	public void setMaxTokensPerWF(Integer aMax)
	{
		iMaxTokensPerWF = aMax;
	}

	/**
	 * Makes the tables that are missing.
	 */
	public void Start() throws Exception
	{
		Connection c = Borrow();
		try
		{
			for (int i = 0; i < sTables.length; i++)
			{
				ResultSet rs = c.getMetaData().getTables(null, null, sTables[i], null);
				// Any matching row means the table exists, so an existing table is never recreated
				// or altered.
				boolean exists = rs.next();
				rs.close();
				if (!exists)
				{
					Statement st = c.createStatement();
					st.executeUpdate(sCreate[i]);
					st.close();
					sLogger.info("Made table " + sTables[i]);
				}
			}
			Commit(c);
		}
		finally
		{
			iDB.ReturnConnection(c);
		}
	}

	public void Stop()
	{
		// Passes 5000 ms as the timeout for the pool's close-down.
		CloseDown(5000);
	}

	public void CloseDown(long aTMOMillis)
	{
		iDB.CloseDown(aTMOMillis);
	}

	public void DropTables() throws Exception
	{
		Connection c = Borrow();
		try
		{
			for (int i = 0; i < sTables.length; i++)
			{
				Statement st = c.createStatement();
				try
				{
					// A failed DROP, such as one for a table that is not there, is logged and the
					// loop goes on, so the other tables are still dropped.
					st.executeUpdate("DROP TABLE " + sTables[i]);
				}
				catch (SQLException e)
				{
					sLogger.warn("Dropping " + sTables[i] + ": " + e.getMessage());
				}
				st.close();
			}
			Commit(c);
		}
		finally
		{
			iDB.ReturnConnection(c);
		}
	}

	/**
	 * Backs the (Derby) database up into the folder.
	 */
	public Boolean BackupDB(File aDestDir) throws Exception
	{
		Connection c = Borrow();
		try
		{
			PreparedStatement ps = c.prepareStatement("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
			ps.setString(1, aDestDir.getAbsolutePath());
			ps.execute();
			ps.close();
			return Boolean.TRUE;
		}
		finally
		{
			iDB.ReturnConnection(c);
		}
	}

	/**
	 * Rebuilds the tables and their indexes (Derby's compress).
	 */
	public void Reindex() throws Exception
	{
		Connection c = Borrow();
		try
		{
			for (int i = 0; i < sTables.length; i++)
			{
				// CURRENT SCHEMA targets the connection's default schema, which is where Start
				// created the tables.
				PreparedStatement ps = c.prepareStatement("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(CURRENT SCHEMA, ?, 1)");
				ps.setString(1, sTables[i]);
				ps.execute();
				ps.close();
			}
			Commit(c);
		}
		finally
		{
			iDB.ReturnConnection(c);
		}
	}

	public Hashtable GetDebugInfo() throws Exception
	{
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		// String.valueOf turns a null url into "null", because Hashtable rejects null values.
		info.put("url", String.valueOf(iDB.GetDBUrl()));
		info.put("maxidle", Integer.valueOf(iMaxIdle));
		// Added only when set, because Hashtable rejects null values.
		if (iMaxTokensPerWF != null)
			info.put("maxtokens", iMaxTokensPerWF);
		Connection c = Borrow();
		try
		{
			for (int i = 0; i < sTables.length; i++)
			{
				Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + sTables[i]);
				rs.next();
				info.put(sTables[i], Integer.valueOf(rs.getInt(1)));
				st.close();
			}
		}
		finally
		{
			iDB.ReturnConnection(c);
		}
		return info;
	}

	// ------------------------------------------------------------------ workflows

	public void StoreWF(String aWFId, String aTaskId, String aDefinition) throws Exception
	{
		// A new workflow starts as running with status -1 and not paused. A second store with the
		// same WFID fails on the primary key.
		Update("INSERT INTO WFM_WF (WFID, TASKID, STATE, STATUS, PAUSED, DEFINITION) VALUES (?, ?, 'running', -1, 0, ?)", aWFId, aTaskId, aDefinition);
	}

	public Object[] FetchWF(String aWFId) throws Exception
	{
		Vector<Object[]> rows = Query("SELECT WFID, TASKID, STATE, STATUS, PAUSED, DEFINITION FROM WFM_WF WHERE WFID = ?", 6, aWFId);
		if (rows.isEmpty())
			return null;
		Object[] row = rows.get(0);
		// PAUSED is stored as a 0/1 SMALLINT and returned as a Boolean at index 4. DEFINITION
		// comes back as a String, because Query reads CLOBs that way.
		row[4] = Boolean.valueOf(((Number) row[4]).intValue() != 0);
		return row;
	}

	public Vector<String> ListWFs(String aState) throws Exception
	{
		return Column(Query("SELECT WFID FROM WFM_WF WHERE STATE = ?", 1, aState));
	}

	/**
	 * @return the workflows that the task runs
	 */
	public Vector<String> ListWFsOfTask(String aTaskId) throws Exception
	{
		return Column(Query("SELECT WFID FROM WFM_WF WHERE TASKID = ?", 1, aTaskId));
	}

	public void SetWFState(String aWFId, String aState, int aStatus) throws Exception
	{
		Update("UPDATE WFM_WF SET STATE = ?, STATUS = ? WHERE WFID = ?", aState, Integer.valueOf(aStatus), aWFId);
	}

	public void SetWFPaused(String aWFId, boolean aPaused) throws Exception
	{
		Update("UPDATE WFM_WF SET PAUSED = ? WHERE WFID = ?", Integer.valueOf(aPaused ? 1 : 0), aWFId);
	}

	public void SetWFDefinition(String aWFId, String aDefinition) throws Exception
	{
		Update("UPDATE WFM_WF SET DEFINITION = ? WHERE WFID = ?", aDefinition, aWFId);
	}

	// ------------------------------------------------------------------ tokens

	public void StoreToken(WF_TToken aToken) throws Exception
	{
		Object[] values = { aToken.getNode(), aToken.getState(), aToken.getTrigger(), Integer.valueOf(aToken.isHidden() ? 1 : 0), aToken.getDataChars(), aToken.getId() };
		// The update is tried first. When it matches no row, the token is new and is inserted, so
		// this method both saves and creates tokens. The values array follows the placeholder
		// order of both statements, and the insert adds WFID at the end.
		if (Update("UPDATE WFM_TOKEN SET NODE = ?, STATE = ?, TRIGGERREF = ?, HIDDEN = ?, DATA = ? WHERE TOKENID = ?", values) == 0)
		{
			// The limit is checked only for new tokens, by loading every token of the workflow.
			// With a limit of 3 and 3 stored tokens, a fourth insert throws, while updates to the
			// three still succeed.
			if (iMaxTokensPerWF != null && ListTokens(aToken.getWFId()).size() >= iMaxTokensPerWF.intValue())
				throw new Exception("Too many tokens in workflow " + aToken.getWFId() + " (swft.db.maxtokens " + iMaxTokensPerWF + ")");
			Update("INSERT INTO WFM_TOKEN (NODE, STATE, TRIGGERREF, HIDDEN, DATA, TOKENID, WFID) VALUES (?, ?, ?, ?, ?, ?, ?)", values[0], values[1], values[2], values[3], values[4], values[5], aToken.getWFId());
		}
	}

	public WF_TToken FetchToken(String aTokenId) throws Exception
	{
		Vector<WF_TToken> tokens = Tokens("SELECT TOKENID, WFID, NODE, STATE, TRIGGERREF, HIDDEN, DATA FROM WFM_TOKEN WHERE TOKENID = ?", aTokenId);
		return tokens.isEmpty() ? null : tokens.get(0);
	}

	public Vector<WF_TToken> ListTokens(String aWFId) throws Exception
	{
		// ORDER BY TOKENID gives a stable order, sorted as strings.
		return Tokens("SELECT TOKENID, WFID, NODE, STATE, TRIGGERREF, HIDDEN, DATA FROM WFM_TOKEN WHERE WFID = ? ORDER BY TOKENID", aWFId);
	}

	public void DeleteToken(String aTokenId) throws Exception
	{
		Update("DELETE FROM WFM_TOKEN WHERE TOKENID = ?", aTokenId);
	}

	private Vector<WF_TToken> Tokens(String aSQL, String aKey) throws Exception
	{
		Vector<WF_TToken> tokens = new Vector<WF_TToken>();
		for (Object[] row : Query(aSQL, 7, aKey))
		{
			WF_TToken t = new WF_TToken((String) row[0], (String) row[1], (String) row[2]);
			t.setState((String) row[3]);
			t.setTrigger((String) row[4]);
			// HIDDEN is stored as 0/1, and any non-zero value reads as hidden.
			t.setHidden(((Number) row[5]).intValue() != 0);
			t.setDataChars((String) row[6]);
			tokens.add(t);
		}
		return tokens;
	}

	// ------------------------------------------------------------------ triggers

	public void AddTrigger(String aTrigger, String aTokenId, String aNode, String aWFId) throws Exception
	{
		// TRIGGERREF is the primary key, so a reference points to one token. Adding the same
		// reference twice fails.
		Update("INSERT INTO WFM_TRIGGER (TRIGGERREF, TOKENID, NODE, WFID) VALUES (?, ?, ?, ?)", aTrigger, aTokenId, aNode, aWFId);
	}

	public void DeleteTrigger(String aTrigger) throws Exception
	{
		Update("DELETE FROM WFM_TRIGGER WHERE TRIGGERREF = ?", aTrigger);
	}

	/**
	 * Tells the observer each trigger as an ArrayList { trigger, token id, node, workflow id }.
	 */
	public void IterateTriggerIds(Observer aObserver, Object aUnused) throws Exception
	{
		// The second argument is not used.
		Iterate(aObserver, Query("SELECT TRIGGERREF, TOKENID, NODE, WFID FROM WFM_TRIGGER ORDER BY TRIGGERREF", 4));
	}

	public void IterateTriggersForWF(Observer aObserver, String aWFId) throws Exception
	{
		Iterate(aObserver, Query("SELECT TRIGGERREF, TOKENID, NODE, WFID FROM WFM_TRIGGER WHERE WFID = ? ORDER BY TRIGGERREF", 4, aWFId));
	}

	private static void Iterate(Observer aObserver, Vector<Object[]> aRows)
	{
		for (Object[] row : aRows)
		{
			ArrayList<Object> al = new ArrayList<Object>(4);
			for (int i = 0; i < row.length; i++)
				al.add(row[i]);
			// update is called with a null Observable. Each list holds one entry per selected
			// column, which is four for both trigger queries.
			aObserver.update(null, al);
		}
	}

	// ------------------------------------------------------------------ report, blocks

	public void AddEvent(String aWFId, String aNode, String aEvent, String aInfo) throws Exception
	{
		// INFO is cut to its 1024-character column width, and null becomes empty. For example, a
		// 1500-character info keeps its first 1024 characters.
		String info = aInfo == null ? "" : aInfo.length() > 1024 ? aInfo.substring(0, 1024) : aInfo;
		// TIME is stored as formatted text. A new SimpleDateFormat is made per call because that
		// class is not thread-safe.
		Update("INSERT INTO WFM_EVENT (WFID, TIME, NODE, EVENT, INFO) VALUES (?, ?, ?, ?, ?)", aWFId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), aNode, aEvent, info);
	}

	public Vector<String[]> ListEvents(String aWFId) throws Exception
	{
		Vector<String[]> events = new Vector<String[]>();
		// ID is an identity column, so ordering by it returns events in insertion order.
		for (Object[] row : Query("SELECT TIME, NODE, EVENT, INFO FROM WFM_EVENT WHERE WFID = ? ORDER BY ID", 4, aWFId))
			events.add(new String[] { (String) row[0], (String) row[1], (String) row[2], (String) row[3] });
		return events;
	}

	public void SetPausedBlock(String aWFId, String aNode, boolean aPaused) throws Exception
	{
		// WFM_BLOCK has no key. Deleting before the optional insert keeps at most one row per
		// workflow and node: pausing twice leaves one row, and unpausing removes it. The two
		// statements run and commit as separate calls.
		Update("DELETE FROM WFM_BLOCK WHERE WFID = ? AND NODE = ?", aWFId, aNode);
		if (aPaused)
			Update("INSERT INTO WFM_BLOCK (WFID, NODE) VALUES (?, ?)", aWFId, aNode);
	}

	public Vector<String> ListPausedBlocks(String aWFId) throws Exception
	{
		return Column(Query("SELECT NODE FROM WFM_BLOCK WHERE WFID = ?", 1, aWFId));
	}

	// ------------------------------------------------------------------ JDBC

	private Connection Borrow() throws Exception
	{
		Connection c = iDB.BorrowConnection();
		if (c == null)
			throw new Exception("No connection to " + iDB.GetDBUrl());
		return c;
	}

	private static void Commit(Connection aConnection) throws SQLException
	{
		// With auto-commit on, the driver has already committed, so commit is called only when it
		// is off.
		if (!aConnection.getAutoCommit())
			aConnection.commit();
	}

	private int Update(String aSQL, Object... aValues) throws Exception
	{
		Connection c = Borrow();
		try
		{
			PreparedStatement ps = c.prepareStatement(aSQL);
			Set(ps, aValues);
			// The row count is returned to callers; StoreToken uses 0 to detect a new token.
			int n = ps.executeUpdate();
			ps.close();
			Commit(c);
			return n;
		}
		finally
		{
			iDB.ReturnConnection(c);
		}
	}

	private Vector<Object[]> Query(String aSQL, int aColumns, Object... aValues) throws Exception
	{
		Vector<Object[]> rows = new Vector<Object[]>();
		Connection c = Borrow();
		try
		{
			PreparedStatement ps = c.prepareStatement(aSQL);
			Set(ps, aValues);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				Object[] row = new Object[aColumns];
				for (int i = 0; i < aColumns; i++)
					row[i] = rs.getMetaData().getColumnType(i + 1) == Types.CLOB ? rs.getString(i + 1) : rs.getObject(i + 1);
				rows.add(row);
			}
			rs.close();
			ps.close();
			// Committing after a read ends the transaction when auto-commit is off, before the
			// connection goes back to the pool.
			Commit(c);
		}
		finally
		{
			iDB.ReturnConnection(c);
		}
		return rows;
	}

	private static void Set(PreparedStatement aStatement, Object[] aValues) throws SQLException
	{
		for (int i = 0; i < aValues.length; i++)
		{
			if (aValues[i] == null)
				aStatement.setNull(i + 1, Types.VARCHAR);
			else
				aStatement.setObject(i + 1, aValues[i]);
		}
	}

	private static Vector<String> Column(Vector<Object[]> aRows)
	{
		Vector<String> v = new Vector<String>(aRows.size());
		for (Object[] row : aRows)
			v.add((String) row[0]);
		return v;
	}
}
