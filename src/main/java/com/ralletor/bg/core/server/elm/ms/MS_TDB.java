/*
 * Gives the milestone plug-in its queries through a shared DB_TDB. The constructor runs CheckDB,
 * which verifies both tables, fills the column-length arrays and builds each SQL string together
 * with the parameter or column positions it uses. Each single-statement method borrows a
 * connection, gives it up when a call fails and returns it in finally. Paged reads go QueryStart,
 * then Query for row ranges, then QueryClose; QueryAll chains the three. GetReminderIds reports
 * due reminder ids and the next reminder date, logging errors instead of throwing them.
 */
package com.ralletor.bg.core.server.elm.ms;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Database access for the milestone plug-in: the tables Milestones (one row per milestone of a
 * job) and MSNames (the milestone definitions). The SQL text and parameter positions are built
 * from the table definitions once the tables are verified.
 */
class MS_TDB
{
	private static Logger				sLogger = Logger.getLogger( MS_TDB.class);
	/**
	 * Column name arrays, indexed by the MS_IIF.sCol... and sMSNCol... constants; each index and
	 * length array below is sized to match them.
	 */
	private static final String[]		sCols = MS_IIF.sCols;
	private static final String[]		sMSNCols = MS_IIF.sMSNCols;

	/** Entry i holds the 1-based parameter or column position of sCols[i] (sMSNCols[i]). */
	private short[]						iMSInsIdxs = new short[ sCols.length];
	/**
	 * Written by both select builds in PrepareStmOnMSTable; MSSelStm2Data reads rows of iMSSelStm
	 * and iMS1SelStm through it, so the two statements must place their columns the same way.
	 */
	private short[]						iMSSelIdxs = new short[ sCols.length];
	private short[]						iMSNInsIdxs = new short[ sMSNCols.length];
	private short[]						iMSNSelIdxs = new short[ sMSNCols.length];
	/**
	 * The statement strings stay null until CheckDB has verified the table they belong to.
	 */
	private String						iMSInsStm;
	private String						iMSSelStm;
	private String						iMS1SelStm;
	private String						iMSNInsStm;
	private String						iMSNSelStm;
	private String						iRMDueStm;
	private String						iRMNextStm;

	private DB_TDB						iDB;
	private DB_TTableSchema				iMSSch;
	private DB_TTableSchema				iMSNSch;
	/**
	 * False until both tables are verified; IsOK retries CheckDB while it is false.
	 */
	private boolean						iOK;
	/**
	 * Java fills these with zeros, so ColInfo and MSNColInfo report 0 for every column until the
	 * table has been verified.
	 */
	private int[]						iMSColLengths = new int[ sCols.length];
	private int[]						iMSNColLengths = new int[ sMSNCols.length];

	/**
	 * Does not throw when the database cannot be reached; the object is built with iOK false and
	 * the check runs again on later use.
	 */
	MS_TDB( DB_TDB pDB)
	{	iDB = pDB;
		iOK = CheckDB();
	}

	/**
	 * Verifies the tables again when the first attempt failed (the database may have been
	 * unreachable when the plug-in started).
	 */
	boolean IsOK()
	{	if( !iOK)
		{	iOK = CheckDB();
		}
		return iOK;
	}

	/**
	 * Milestone and definition operations start here; Query and QueryClose work on an already
	 * opened query id, and GetReminderIds returns an empty array instead of throwing.
	 */
	private void RequireValidDatabase()
		throws Exception
	{	if( !IsOK())
		{	throw new Exception( "DB not in OK state.");
		}
	}

	/**
	 * Both tables are verified even when the first fails, and each table's statements are built on
	 * their own, but one missing table makes the result false, which blocks every guarded
	 * operation.
	 */
	private boolean CheckDB()
	{	if( !iDB.WaitUntilReachable( 100L))
		{	sLogger.error( "Skipping DB-Milestone initialization.");
			return false;
		}
		iMSSch = iDB.VerifyTable( MS_IIF.sTable);
		iMSNSch = iDB.VerifyTable( MS_IIF.sMSNTable);
		boolean			result = true;
		if( iMSSch == null)
		{	result = false;
		}
		else
		{	PrepareStmOnMSTable();
		}
		if( iMSNSch == null)
		{	result = false;
		}
		else
		{	PrepareStmOnMSNTable();
		}
		return result;
	}

	/**
	 * Only MS_IIF.sColMSID is filtered for iMS1SelStm; its value "" is not used, since
	 * Query1Milestone binds the id as parameter 1.
	 */
	private void PrepareStmOnMSTable()
	{	iMSSch.FillColumnLengths( iMSColLengths, sCols);
		iMSInsStm = iMSSch.MakeSQLInsert( sCols, iMSInsIdxs);
		iMSSelStm = iMSSch.MakeSQLSelect( null, null, null, sCols, iMSSelIdxs);
		DB_TFilterSet		fs = new DB_TFilterSet();
		fs.Add( new DB_TFilter( sCols[ MS_IIF.sColMSID], " = ", ""));
		iMS1SelStm = iMSSch.MakeSQLSelect( null, iDB.AsWhereClauseString( fs, false), null, sCols, iMSSelIdxs);
		// reminders still to be sent (ReminderState = 0) that are due
		String[]			idcol = { sCols[ MS_IIF.sColMSID]};
		// Only the id is selected, ordered by reminder date, so when setMaxRows cuts the list the
		// oldest due reminders are the ones kept.
		iRMDueStm = iMSSch.MakeSQLSelect( idcol, sCols[ MS_IIF.sColReminderState] + " = ? AND "
									+ sCols[ MS_IIF.sColReminderDate] + " <= ?", sCols[ MS_IIF.sColReminderDate]);
		// the first reminder date after them, within the look-ahead window
		String[]			mincol = { "MIN(" + sCols[ MS_IIF.sColReminderDate] + ")"};
		// Parameters: reminder state, the lower bound (exclusive) and the upper bound (inclusive).
		iRMNextStm = iMSSch.MakeSQLSelect( mincol, sCols[ MS_IIF.sColReminderState] + " = ? AND "
									+ sCols[ MS_IIF.sColReminderDate] + " > ? AND "
									+ sCols[ MS_IIF.sColReminderDate] + " <= ?", null);
	}

	private void PrepareStmOnMSNTable()
	{	iMSNSch.FillColumnLengths( iMSNColLengths, sMSNCols);
		// MS_TNameWrapper gets the definition column lengths through a static setter, so they
		// apply to all its instances.
		MS_TNameWrapper.SetLengths( iMSNColLengths);
		iMSNInsStm = iMSNSch.MakeSQLInsert( sMSNCols, iMSNInsIdxs);
		// Definitions are sorted by name.
		iMSNSelStm = iMSNSch.MakeSQLSelect( null, null, sMSNCols[ MS_IIF.sMSNColName], sMSNCols, iMSNSelIdxs);
	}

	void DropTables()
		throws Exception
	{	sLogger.info( "MS:DropTables");
		iDB.DropTable( MS_IIF.sTable);
		iDB.DropTable( MS_IIF.sMSNTable);
		// Clearing iOK makes the next IsOK call run CheckDB again before any guarded operation.
		iOK = false;
	}

	Hashtable<String, Integer> ColInfo()
	{	return XColInfo( sCols, iMSColLengths);
	}

	Hashtable<String, Integer> MSNColInfo()
	{	return XColInfo( sMSNCols, iMSNColLengths);
	}

	/**
	 * Pairs each column name with its length, for example a verified name column with its schema
	 * length, or 0 before verification.
	 */
	private static Hashtable<String, Integer> XColInfo( String[] pCols, int[] pLengths)
	{	Hashtable<String, Integer>	ht = new Hashtable<String, Integer>( 5);
		for( int i = 0; i < pCols.length; ++i)
		{	ht.put( pCols[ i], new Integer( pLengths[ i]));
		}
		return ht;
	}

	// ----------------------------------------------------------------------------------------------
	// milestones

	/**
	 * Stores the milestone. A milestone without id gets a new one; a restored milestone keeps the
	 * id it was streamed with. Returns the id.
	 */
	String CreateMilestone( MS_TWrapper pMS)
		throws Exception
	{	RequireValidDatabase();
		Connection			con = null;
		PreparedStatement	stm = null;
		String				msid = pMS.getMSID();
		try
		{	con = iDB.BorrowConnection();
			if( con == null)
			{	throw new Exception( "Check logfile.");
			}
			// A caller-supplied id is kept as is; only null gets a fresh UniqueID.
			if( msid == null)
			{	msid = BG_TUtils.UniqueID();
			}
			stm = con.prepareStatement( iMSInsStm);
			stm.setString( iMSInsIdxs[ MS_IIF.sColMSID], msid);
			iDB.setNString( stm, iMSInsIdxs[ MS_IIF.sColName], pMS.getName());
			stm.setString( iMSInsIdxs[ MS_IIF.sColJID], pMS.getJID());
			iDB.setNString( stm, iMSInsIdxs[ MS_IIF.sColJName], pMS.getJobName());
			BG_TUserInfo		owner = pMS.getOwner();
			// The owner is stored as text; MSSelStm2Data trims it and parses it back with
			// FromString.
			iDB.setNString( stm, iMSInsIdxs[ MS_IIF.sColOwner], owner == null ? null : owner.toString2());
			stm.setTimestamp( iMSInsIdxs[ MS_IIF.sColCreationDate], DB_TDB.Date2Timestamp( pMS.getCreationDate()));
			stm.setTimestamp( iMSInsIdxs[ MS_IIF.sColDueDate], DB_TDB.Date2Timestamp( pMS.getDueDate()));
			stm.setTimestamp( iMSInsIdxs[ MS_IIF.sColReminderDate], DB_TDB.Date2Timestamp( pMS.getReminderDate()));
			stm.setShort( iMSInsIdxs[ MS_IIF.sColReminderState], pMS.getReminderState());
			iDB.setNString( stm, iMSInsIdxs[ MS_IIF.sColDescription], pMS.getDescription());
			stm.setShort( iMSInsIdxs[ MS_IIF.sColState], pMS.getState());
			stm.setInt( iMSInsIdxs[ MS_IIF.sColActionCount], pMS.GetActionCount());
			stm.setInt( iMSInsIdxs[ MS_IIF.sColHandledActionCount], pMS.GetHandledActionCount());
			stm.setTimestamp( iMSInsIdxs[ MS_IIF.sColConfirmationDate], DB_TDB.Date2Timestamp( pMS.getConfirmationDate()));
			stm.executeUpdate();
		}
		catch( SQLException x)
		{	sLogger.error( "Problem in CreateMilestone:", x);
			// The failed connection is given up rather than returned; nulling con and stm leaves
			// finally nothing to close or return. SQL errors keep their type, while any other
			// failure becomes a generic exception.
			iDB.GiveUpConnection( con);
			con = null;
			stm = null;
			throw x;
		}
		catch( Throwable x)
		{	sLogger.error( "Problem in CreateMilestone:", x);
			iDB.GiveUpConnection( con);
			con = null;
			stm = null;
			throw new Exception( "Check log file.");
		}
		finally
		{	if( stm != null)
			{	stm.close();
			}
			iDB.ReturnConnection( con);
		}
		return msid;
	}

	/** Returns the milestone with the given id, or null. */
	MS_TWrapper Query1Milestone( String pMSID)
		throws Exception
	{	RequireValidDatabase();
		MS_TWrapper			result = null;
		Connection			con = null;
		PreparedStatement	stm = null;
		try
		{	con = iDB.BorrowConnection();
			if( con == null)
			{	throw new Exception( "Check logfile.");
			}
			// Rows come back through iMSSelIdxs, the same positions as full selects.
			stm = con.prepareStatement( iMS1SelStm);
			stm.setString( 1, pMSID);
			ResultSet			rs = stm.executeQuery();
			// Only the first matching row is read; no match leaves null.
			if( rs.next())
			{	result = MSSelStm2Data( rs);
			}
			rs.close();
		}
		catch( Throwable x)
		{	String		amsg = "Problem fetching milestone " + pMSID;
			sLogger.error( amsg, x);
			// The statement is closed here and then nulled, so finally does not close it a second
			// time.
			if( stm != null)
			{	stm.close();
			}
			iDB.GiveUpConnection( con);
			con = null;
			stm = null;
			throw new Exception( amsg, x);
		}
		finally
		{	if( stm != null)
			{	stm.close();
			}
			iDB.ReturnConnection( con);
		}
		return result;
	}

	int UpdateMilestone( String pMSID, Hashtable pChanges)
		throws Exception
	{	RequireValidDatabase();
		// An empty or null change set returns 0 without touching the database, though the validity
		// check has already run.
		if( pChanges == null || pChanges.isEmpty())
		{	return 0;
		}
		DB_TFilterSet		fs = new DB_TFilterSet();
		fs.Add( new DB_TFilter( sCols[ MS_IIF.sColMSID], " = ", pMSID));
		// Returns the number of updated rows as reported by UpdateRecords.
		return iDB.UpdateRecords( iMSSch, fs, pChanges);
	}

	boolean DeleteMilestone( String pMSID)
		throws Exception
	{	RequireValidDatabase();
		DB_TFilterSet		fs = new DB_TFilterSet();
		fs.Add( new DB_TFilter( sCols[ MS_IIF.sColMSID], " = ", pMSID));
		// True when at least one row was removed.
		return iDB.DeleteRecords( iMSSch, fs) > 0;
	}

	/**
	 * Opens a query on the milestones. pSortCols holds indices into MS_IIF.sCols (negative for
	 * descending); pClientID ties the query to the client connection. Returns {query id (-1 when
	 * nothing matched), row count}.
	 */
	Vector<Number> QueryStart( DB_TFilterSet pFilters, Vector pSortCols, String pClientID)
		throws Exception
	{	RequireValidDatabase();
		// The sort indices are turned into an ORDER BY clause over sCols.
		String				obcs = DB_TDB.MakeOrderByClause( sCols, DB_TDB.ShortVec2Arr( pSortCols));
		return iDB.QueryStart( iMSSelStm, pFilters, iMSSch, obcs, pClientID);
	}

	/** Rows pFirst to pLast (1-based, inclusive) of an open query. */
	Vector<MS_TWrapper> Query( Integer pQueryID, Integer pFirst, Integer pLast)
		throws Exception
	{	final DB_TDB.DB_TQuery	q = iDB.QueryForID( pQueryID);
		if( q == null)
		{	String		ids = pQueryID == null ? "null" : pQueryID.toString();
			sLogger.warn( "Query:null DB_TQuery for " + ids);
			throw new Exception( "Illegal query ID:" + ids);
		}
		ResultSet			rs = q.GetResultSet();
		// Example: pFirst 3 and pLast 7 give 5 rows wanted; pLast below pFirst gives 0 or less and
		// an empty result.
		int					antrem = pLast.intValue() - pFirst.intValue() + 1;
		Vector<MS_TWrapper>	result = new Vector<MS_TWrapper>( Math.max( antrem, 0) + 1);
		boolean				checkfordel = iDB.IsCheckForDeletedRowsAllowed();
		try
		{	if( antrem > 0 && rs.absolute( pFirst.intValue()))
			{	do
				{	if( !checkfordel || !rs.rowDeleted())
					{	result.addElement( MSSelStm2Data( rs));
						--antrem;
					}
				} while( antrem > 0 && rs.next());
			}
		}
		catch( SQLException x)
		{	sLogger.error( "Problem in Query:", x);
			// The query stays open after a failure; closing it is the caller's task.
			throw x;
		}
		return result;
	}

	Boolean QueryClose( Integer pQueryID)
		throws Exception
	{	return iDB.QueryClose( pQueryID);
	}

	/** All milestones matching the filters, in one go. */
	Vector<MS_TWrapper> QueryAll( DB_TFilterSet pFilters, Vector pSortCols, String pClientID)
		throws Exception
	{	Vector<Number>		qs = QueryStart( pFilters, pSortCols, pClientID);
		// Element 0 is the query id and element 1 the row count, as QueryStart returns them.
		Integer				qid = (Integer) qs.elementAt( 0);
		Integer				nrows = (Integer) qs.elementAt( 1);
		Vector<MS_TWrapper>	result;
		// Id -1 means no rows matched and there is no open query to close.
		if( qid.intValue() != -1)
		{	try
			{	result = Query( qid, new Integer( 1), nrows);
			}
			finally
			{	QueryClose( qid);
			}
		}
		else
		{	result = new Vector<MS_TWrapper>( 1);
		}
		return result;
	}

	/**
	 * Looks for the reminders to be sent: milestones with reminder state 0 whose reminder date is
	 * not after pFrom, at most pChunk + 1 of them (one more than the chunk tells the caller more
	 * are waiting). Returns {String[] ids or null, the first later reminder date up to pTo or
	 * null}.
	 */
	Object[] GetReminderIds( Date pFrom, Date pTo, int pChunk)
	{	Object[]			result = new Object[ 2];
		if( !IsOK())
		{	return result;
		}
		Connection			con = null;
		PreparedStatement	stm = null;
		try
		{	con = iDB.BorrowConnection();
			if( con == null)
			{	throw new Exception( "Check logfile.");
			}
			Timestamp			from = DB_TDB.Date2Timestamp( pFrom);
			stm = con.prepareStatement( iRMDueStm);
			// Example: a chunk of 50 allows up to 51 ids, the extra one showing the caller that
			// more are due.
			stm.setMaxRows( pChunk + 1);
			stm.setShort( 1, MS_IIF.sRemSend);
			stm.setTimestamp( 2, from);
			ResultSet			rs = stm.executeQuery();
			Vector<String>		ids = new Vector<String>();
			while( rs.next())
			{	ids.add( rs.getString( 1));
			}
			rs.close();
			// The first statement is closed before the second is prepared on the same connection.
			stm.close();
			stm = null;
			if( ids.size() > 0)
			{	result[ 0] = ids.toArray( new String[ ids.size()]);
			}
			// The next-date lookup runs even when no reminder is due.
			stm = con.prepareStatement( iRMNextStm);
			stm.setShort( 1, MS_IIF.sRemSend);
			stm.setTimestamp( 2, from);
			stm.setTimestamp( 3, DB_TDB.Date2Timestamp( pTo));
			rs = stm.executeQuery();
			// MIN yields a row even when no reminder falls in the window; its value is then SQL
			// NULL.
			if( rs.next())
			{	result[ 1] = DB_TDB.Timestamp2Date( rs.getTimestamp( 1));
			}
			rs.close();
		}
		catch( Throwable x)
		{	sLogger.error( "Problem in GetReminderIds:", x);
			// Only the connection is given up; stm is still closed in finally.
			iDB.GiveUpConnection( con);
			con = null;
		}
		finally
		{	try
			{	if( stm != null)
				{	stm.close();
				}
			}
			catch( SQLException x)
			{	sLogger.debug( "", x);
			}
			iDB.ReturnConnection( con);
		}
		return result;
	}

	private MS_TWrapper MSSelStm2Data( ResultSet pRS)
		throws SQLException
	{	MS_TWrapper			ms = new MS_TWrapper();
		ms.setMSID( pRS.getString( iMSSelIdxs[ MS_IIF.sColMSID]));
		ms.setName( iDB.getNString( pRS, iMSSelIdxs[ MS_IIF.sColName]));
		ms.setJID( pRS.getString( iMSSelIdxs[ MS_IIF.sColJID]));
		ms.setJobName( iDB.getNString( pRS, iMSSelIdxs[ MS_IIF.sColJName]));
		// A null owner column leaves the wrapper's owner unset.
		String				owner = iDB.getNString( pRS, iMSSelIdxs[ MS_IIF.sColOwner]);
		if( owner != null)
		{	ms.setOwner( BG_TUserInfo.FromString( owner.trim()));
		}
		ms.setCreationDate( DB_TDB.Timestamp2Date( pRS.getTimestamp( iMSSelIdxs[ MS_IIF.sColCreationDate])));
		ms.setDueDate( DB_TDB.Timestamp2Date( pRS.getTimestamp( iMSSelIdxs[ MS_IIF.sColDueDate])));
		ms.setReminderDate( DB_TDB.Timestamp2Date( pRS.getTimestamp( iMSSelIdxs[ MS_IIF.sColReminderDate])));
		ms.setReminderState( pRS.getShort( iMSSelIdxs[ MS_IIF.sColReminderState]));
		ms.setDescription( iDB.getNString( pRS, iMSSelIdxs[ MS_IIF.sColDescription]));
		// setState stamps the confirmation date, so the stored one is set after it
		ms.setState( pRS.getShort( iMSSelIdxs[ MS_IIF.sColState]));
		ms.setActionCount( pRS.getInt( iMSSelIdxs[ MS_IIF.sColActionCount]));
		ms.setHandledActionCount( pRS.getInt( iMSSelIdxs[ MS_IIF.sColHandledActionCount]));
		ms.setConfirmationDate( DB_TDB.Timestamp2Date( pRS.getTimestamp( iMSSelIdxs[ MS_IIF.sColConfirmationDate])));
		// The wrapper counts as unchanged after loading, so the setters above do not mark it as
		// modified.
		ms.ClearDirtyFlags();
		return ms;
	}

	// ----------------------------------------------------------------------------------------------
	// milestone names (definitions)

	Vector<MS_TNameWrapper> FetchMSDefinitions()
		throws Exception
	{	RequireValidDatabase();
		Vector<MS_TNameWrapper>	result = new Vector<MS_TNameWrapper>();
		Connection			con = null;
		PreparedStatement	stm = null;
		try
		{	con = iDB.BorrowConnection();
			if( con == null)
			{	throw new Exception( "Check logfile.");
			}
			// Reads every definition, in name order.
			stm = con.prepareStatement( iMSNSelStm);
			ResultSet			rs = stm.executeQuery();
			while( rs.next())
			{	result.add( MSNSelStm2Data( rs));
			}
			rs.close();
		}
		catch( Throwable x)
		{	String		amsg = "Problem fetching the milestone definitions";
			sLogger.error( amsg, x);
			if( stm != null)
			{	stm.close();
			}
			iDB.GiveUpConnection( con);
			con = null;
			stm = null;
			throw new Exception( amsg, x);
		}
		finally
		{	if( stm != null)
			{	stm.close();
			}
			iDB.ReturnConnection( con);
		}
		return result;
	}

	void AddMSName( MS_TNameWrapper pMSN)
		throws Exception
	{	RequireValidDatabase();
		Connection			con = null;
		PreparedStatement	stm = null;
		try
		{	con = iDB.BorrowConnection();
			if( con == null)
			{	throw new Exception( "Check logfile.");
			}
			stm = con.prepareStatement( iMSNInsStm);
			iDB.setNString( stm, iMSNInsIdxs[ MS_IIF.sMSNColName], pMSN.getName());
			stm.setShort( iMSNInsIdxs[ MS_IIF.sMSNColType], pMSN.getType());
			stm.setShort( iMSNInsIdxs[ MS_IIF.sMSNColUsage], pMSN.getUsage());
			iDB.setNString( stm, iMSNInsIdxs[ MS_IIF.sMSNColNickname], pMSN.getNickname());
			stm.setString( iMSNInsIdxs[ MS_IIF.sMSNColColor], pMSN.getColorAsString());
			byte[]				icon = pMSN.getIcon();
			// A null or zero-length icon is stored as SQL NULL.
			if( icon != null && icon.length > 0)
			{	stm.setBytes( iMSNInsIdxs[ MS_IIF.sMSNColIcon], icon);
			}
			else
			{	stm.setNull( iMSNInsIdxs[ MS_IIF.sMSNColIcon], Types.BLOB);
			}
			iDB.setNString( stm, iMSNInsIdxs[ MS_IIF.sMSNColComments], pMSN.getComments());
			stm.executeUpdate();
		}
		catch( SQLException x)
		{	sLogger.error( "Problem in AddMSName:", x);
			iDB.GiveUpConnection( con);
			con = null;
			stm = null;
			throw x;
		}
		catch( Throwable x)
		{	sLogger.error( "Problem in AddMSName:", x);
			iDB.GiveUpConnection( con);
			con = null;
			stm = null;
			throw new Exception( "Check log file.");
		}
		finally
		{	if( stm != null)
			{	stm.close();
			}
			iDB.ReturnConnection( con);
		}
	}

	boolean DeleteMSN( String pName)
		throws Exception
	{	RequireValidDatabase();
		DB_TFilterSet		fs = new DB_TFilterSet();
		fs.Add( new DB_TFilter( sMSNCols[ MS_IIF.sMSNColName], " = ", pName));
		return iDB.DeleteRecords( iMSNSch, fs) > 0;
	}

	/** Updates the given columns of one definition; an icon comes as a data block. */
	int updateMilestoneDefinition( String pName, Hashtable<String, Object> pChanges)
		throws Exception
	{	RequireValidDatabase();
		if( pChanges == null || pChanges.isEmpty())
		{	return 0;
		}
		// Works on a copy so the caller's map keeps its data blocks; only the copy holds their raw
		// bytes.
		Hashtable<String, Object>	set = new Hashtable<String, Object>( pChanges);
		for( Map.Entry<String, Object> e : pChanges.entrySet())
		{	if( e.getValue() instanceof BG_TDataBlock)
			{	set.put( e.getKey(), ((BG_TDataBlock) e.getValue()).GetData());
			}
		}
		DB_TFilterSet		fs = new DB_TFilterSet();
		fs.Add( new DB_TFilter( sMSNCols[ MS_IIF.sMSNColName], " = ", pName));
		// Returns the number of updated rows.
		return iDB.UpdateRecords( iMSNSch, fs, set);
	}

	private MS_TNameWrapper MSNSelStm2Data( ResultSet pRS)
		throws Exception
	{	MS_TNameWrapper		msn = new MS_TNameWrapper();
		msn.setName( iDB.getNString( pRS, iMSNSelIdxs[ MS_IIF.sMSNColName]));
		msn.setType( pRS.getShort( iMSNSelIdxs[ MS_IIF.sMSNColType]));
		msn.setUsage( pRS.getShort( iMSNSelIdxs[ MS_IIF.sMSNColUsage]));
		msn.setNickname( iDB.getNString( pRS, iMSNSelIdxs[ MS_IIF.sMSNColNickname]));
		msn.setColorAsString( pRS.getString( iMSNSelIdxs[ MS_IIF.sMSNColColor]));
		// A NULL icon column leaves the wrapper's icon unset.
		Blob				icon = pRS.getBlob( iMSNSelIdxs[ MS_IIF.sMSNColIcon]);
		if( icon != null)
		{	msn.setIcon( icon.getBytes( 1L, (int) icon.length()));
		}
		msn.setComments( iDB.getNString( pRS, iMSNSelIdxs[ MS_IIF.sMSNColComments]));
		// The fresh definition counts as unchanged after loading.
		msn.ClearDirtyFlags();
		return msn;
	}
}
