package com.ralletor.bg.core.server.todo.todoserver;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.db.DB_EDuplKeyException;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

class TD_TDB
{	private class TD_TStatementPool
		extends DB_TResourcePool<TD_TStatement>
	{	TD_TStatementPool( int pNumber)
		{	super( "ToDoStatementPool", -1L, pNumber, pNumber);
		}
		/**
		 * Builds an empty holder; it borrows no connection until one of its getters first needs
		 * one.
		 */
		@Override
		public TD_TStatement CreateResource()
		{	return new TD_TStatement();
		}
		/**
		 * Always true, so the pool never rejects a holder when it validates one.
		 */
		@Override
		public boolean ValidateResource( TD_TStatement pStatement)
		{	return true;
		}
		/**
		 * Normal expiry frees the holder through free(), so the connection goes back through
		 * ReturnConnection; any failure is only logged at debug level.
		 */
		@Override
		public void ExpireResource( TD_TStatement pStatement)
		{	try
			{	if( pStatement!=null)
				{	pStatement.free();
				}
			}
			catch( Exception oEx)
			{	sLogger.debug( "", oEx);
			}
		}
		/**
		 * Not a pool callback: giveUpStatements calls this itself after ThrowOut, for holders
		 * whose operation failed, so the connection is closed instead of returned.
		 */
		private void ExpireResourceSuspiciously( TD_TStatement pStt)
		{	if( pStt!=null)
			{	pStt.freeSuspiciously();
			}
		}
	}// TStatementPool

	/**
	 * Pairs one connection with the prepared statements cached on it. Each getter prepares its
	 * statement on first use, after setupConn has made sure a connection is held. Statements are
	 * closed only in free and freeSuspiciously, always before the connection is released.
	 */
	private class TD_TStatement
	{	void free()
		{	closeAllStatements();
			// Statements belong to this connection, so they are closed before it is handed back.
			mDB.ReturnConnection( mConnection);
			// Cleared so that setupConn borrows a new connection if this holder is used again.
			mConnection = null;
		}
		void freeSuspiciously()
		{	closeAllStatements();
			// The connection is closed outright and any error is ignored; it then goes to
			// GiveUpConnection instead of ReturnConnection as in free().
			try
			{	mConnection.close();
			}
			catch( Throwable oThr)
			{
			}
			mDB.GiveUpConnection( mConnection);
			mConnection = null;
		}
		/**
		 * Borrows only when no connection is held; the second check turns a null from
		 * BorrowConnection into an exception before any prepareStatement call.
		 */
		private void setupConn()
			throws Exception
		{	if( mConnection == null)
			{	mConnection = mDB.BorrowConnection();
			}
			if( mConnection == null)
			{	throw new Exception( "No Connection could be made.");
			}
		}
		//============================================================================================
		PreparedStatement getAutoReleaseExpStm()
			throws Exception
		{	if( mAutoReleaseExpStm == null)
			{	setupConn();
				// Selects rows whose AutoRelease is at or before the bound timestamp;
				// queryExpiredToDos binds the current time as parameter 1.
				mAutoReleaseExpStm = mConnection.prepareStatement( sTodoSelStm +" WHERE AutoRelease <= ?");
			}
			return mAutoReleaseExpStm;
		}
		PreparedStatement getAutoReleaseNextStm()
			throws Exception
		{	if( mAutoReleaseAllStm == null)
			{	setupConn();
				// Cached in mAutoReleaseAllStm. It selects every row that has an AutoRelease,
				// earliest first; queryNextAutoRelease reads only the first row, which is the next
				// one due.
				mAutoReleaseAllStm = mConnection.prepareStatement( sTodoSelStm +" WHERE AutoRelease IS NOT NULL ORDER BY AutoRelease");
			}
			return mAutoReleaseAllStm;
		}
		PreparedStatement getInsertTodoStm()
			throws Exception
		{	if( mInsertTodoStm == null)
			{	setupConn();
				mInsertTodoStm = mConnection.prepareStatement( sTodoInsStm);
			}
			return mInsertTodoStm;
		}
		PreparedStatement getDeleteTodoStm()
			throws Exception
		{	if( mDeleteTodoStm == null)
			{	setupConn();
				mDeleteTodoStm = mConnection.prepareStatement( "DELETE FROM TodoTable WHERE ID = ?");
			}
			return mDeleteTodoStm;
		}
		PreparedStatement getQuery1TodoStm()
			throws Exception
		{	if( mQuery1TodoStm == null)
			{	setupConn();
				mQuery1TodoStm = mConnection.prepareStatement( sTodoSelStm +" WHERE ID = ?");
			}
			return mQuery1TodoStm;
		}
	//============================================================================================
		private void closeAllStatements()
		{	mAutoReleaseExpStm			= closeStatement( mAutoReleaseExpStm);
			mAutoReleaseAllStm			= closeStatement( mAutoReleaseAllStm);
			mInsertTodoStm				= closeStatement( mInsertTodoStm);
			mDeleteTodoStm				= closeStatement( mDeleteTodoStm);
			mQuery1TodoStm				= closeStatement( mQuery1TodoStm);
			mInsertTodoParameterStm		= closeStatement( mInsertTodoParameterStm);
		}
		/**
		 * A null argument is skipped and close failures are swallowed, so freeing a holder never
		 * throws from here.
		 */
		private PreparedStatement closeStatement( PreparedStatement pPStm)
		{	if( pPStm == null)
			{	return null;
			}
			try
			{	pPStm.close();
			}
			catch( Throwable oThr)
			{	// ignore
			}
			return null;
		}
	// fields
	private Connection						mConnection;
	private PreparedStatement				mAutoReleaseExpStm;
	private PreparedStatement				mAutoReleaseAllStm;
	private PreparedStatement				mInsertTodoStm;
	private PreparedStatement				mDeleteTodoStm;
	private PreparedStatement				mQuery1TodoStm;
	private PreparedStatement				mInsertTodoParameterStm;
	}// TStatement

	private static 	Logger				sLogger = Logger.getLogger( TD_TDB.class);
	/**
	 * Column names shared with TD_IIF; a position in these arrays is the column index used
	 * throughout this class, e.g. sCols[0] is the column bound from getTodoId.
	 */
	private static final	String[]	sCols = TD_IIF.sCols;
	private static final	String[] 	sTodoParameterCols = TD_IIF.sTodoParameterCols;
	/**
	 * sTodoInsIdxs[i] is the JDBC parameter index of column sCols[i] in sTodoInsStm, and
	 * sTodoSelIdxs[i] its result-set index in sTodoSelStm; both are passed to MakeSQLInsert and
	 * MakeSQLSelect when the SQL is built.
	 */
	private static short[]	sTodoInsIdxs		= new short[ sCols.length];
	private static short[]	sTodoSelIdxs		= new short[ sCols.length];

	private static short[]	sTodoParameterInsIdxs	= new short[ sTodoParameterCols.length];
	private static short[]	sTodoParameterSelIdxs	= new short[ sTodoParameterCols.length];

	/**
	 * Static, yet assigned by the instance methods prepareStatementOnTodoTable and
	 * prepareStatementOnTodoParameterTable; null until a TD_TDB has verified the matching table.
	 */
	private static String		sTodoInsStm;
	private static String		sTodoSelStm;

	private static String		sTodoParameterInsStm;
	private static String		sTodoParameterSelStm;

	private TD_TStatementPool	mStatementPool;
	private DB_TDB				mDB;
	private DB_TTableSchema		mTodoSchema;
	private DB_TTableSchema		mTodoParameterSchema;
	/**
	 * Result of checkDataBase; it is set only in the constructor and never recomputed.
	 */
	private boolean				mOK;
	private int[]				mTodoColLengths = new int[ TD_IIF.sCols.length];
	private int[]				mTodoParameterColLengths = new int[ TD_IIF.sTodoParameterCols.length];

//*************************************************************************************************
	TD_TDB( DB_TDB pDB)
	{	mDB = pDB;
		// The pool is built before checkDataBase, so it exists even when the database check fails.
		mStatementPool = new TD_TStatementPool( 5);
		mOK = checkDataBase();
	}
	/**
	 * Throws while mOK is false; when it returns, the value is always true.
	 */
	boolean requireValidDatabase()
		throws Exception
	{	if( !mOK)
		{	throw new Exception( "DB not in OK state.");
		}
		return mOK;
	}
//*************************************************************************************************
	void dropTables()
		throws Exception
	{	sLogger.info( "DropTables");
		mDB.DropTable( "TodoTable");
		mDB.DropTable( "TodoParameter");
	}
// **********************************************************************************************
	Hashtable<String, Integer>
	todoColInfo()
	{	Hashtable<String, Integer>	map= new Hashtable<String, Integer>(5);
		for( int oI= 0; oI < sCols.length; ++oI)
		{	map.put( sCols[ oI], mTodoColLengths[oI]);
		}
		return map;
	}
// ----------------------------------------------------------------------------------------------
	String
	createTodo( final TD_TTodoWrapper		pToDo)
		throws Exception
	{	requireValidDatabase();
		String						oTodoId = null;
		TD_TStatement				oStt = null;
		try
		{	oStt = borrowStatements();
			PreparedStatement		oInsertTodoStm = oStt.getInsertTodoStm();
			// The ID is stored in pToDo before binding, so the later getTodoId calls read it;
			// pToDo keeps the ID even if the insert fails.
			oTodoId = BG_TUtils.UniqueID();
			pToDo.setTodoId( oTodoId);
			String				oNoneNullStr;
			Timestamp			oCreationDate 	= DB_TDB.Date2Timestamp( pToDo.getCreationDate());
			Timestamp			oDueDate 		= DB_TDB.Date2Timestamp( pToDo.getDueDate());
			Timestamp			oFinishedDate 	= DB_TDB.Date2Timestamp( pToDo.getFinishedDate());
			Timestamp			oReminderDate 	= DB_TDB.Date2Timestamp( pToDo.getReminderDate());
			Timestamp			oAutoReleaseDate= DB_TDB.Date2Timestamp( pToDo.getAutoReleaseDate());
			oInsertTodoStm.setString( sTodoInsIdxs[0],			pToDo.getTodoId().trim());
			mDB.setNString(  oInsertTodoStm,	sTodoInsIdxs[1],			pToDo.getType().trim());
			// TypeId, JobId and JobName are optional: null stays null and is bound as such, while
			// other values are trimmed.
			oNoneNullStr = pToDo.getTypeId();
			if( oNoneNullStr != null)
			{	oNoneNullStr = oNoneNullStr.trim();
			}
			mDB.setNString(  oInsertTodoStm,	sTodoInsIdxs[2],			oNoneNullStr);
			oInsertTodoStm.setShort(  sTodoInsIdxs[3],			pToDo.getState());
			oNoneNullStr = null;
			if( pToDo.getJobId() != null)
			{	oNoneNullStr = pToDo.getJobId().trim();
			}
			oInsertTodoStm.setString( sTodoInsIdxs[4],			oNoneNullStr);
			oNoneNullStr = null;
			if( pToDo.getJobName() != null)
			{	oNoneNullStr = pToDo.getJobName().trim();
			}
			mDB.setNString(  oInsertTodoStm,	sTodoInsIdxs[5],			oNoneNullStr);
			mDB.setNString(  oInsertTodoStm,	sTodoInsIdxs[6],			pToDo.getApplication().trim());
			// Parameter 7 is skipped here and filled with an empty string below; the dates are
			// converted by Date2Timestamp before binding.
			oInsertTodoStm.setTimestamp( sTodoInsIdxs[8],			oDueDate);
			oInsertTodoStm.setTimestamp( sTodoInsIdxs[9],			oReminderDate);
			oInsertTodoStm.setTimestamp( sTodoInsIdxs[10],		oCreationDate);
			oInsertTodoStm.setTimestamp( sTodoInsIdxs[11],		oFinishedDate);

			oInsertTodoStm.setTimestamp( sTodoInsIdxs[18],		oAutoReleaseDate);
			// Always an empty string; toTodoWrapper reads an empty column 7 as no file and then
			// takes the file list from column 20.
			mDB.setNString(  oInsertTodoStm,	sTodoInsIdxs[7],  			"");

			// Sender and receiver are stored as toString2 text and rebuilt with
			// BG_TUserInfo.FromString on read; a missing user is stored as null.
			BG_TUserInfo			oUserInfo = pToDo.getSender();
			oNoneNullStr = null;
			if( oUserInfo != null)
			{	oNoneNullStr = oUserInfo.toString2();
			}
			mDB.setNString(  oInsertTodoStm,	sTodoInsIdxs[12],	oNoneNullStr);

			oUserInfo = pToDo.getReceiver();
			oNoneNullStr = null;
			if( oUserInfo != null)
			{	oNoneNullStr = oUserInfo.toString2();
			}
			mDB.setNString(  oInsertTodoStm,	sTodoInsIdxs[13],	oNoneNullStr);

			mDB.setNString(  oInsertTodoStm,	sTodoInsIdxs[14],		pToDo.getSubject().trim());
			// ReleaseOutput and WFID are bound as given, without trimming.
			mDB.setNString(  oInsertTodoStm,	sTodoInsIdxs[19],		pToDo.getReleaseOutput());
			oInsertTodoStm.setString( sTodoInsIdxs[21],	pToDo.getWFID());
			// With pure CLOBs an empty CLOB is inserted first and the text is written after
			// executeUpdate; otherwise the body is streamed directly, and a null body becomes an
			// empty stream of length 0.
			if( mDB.IsPureCLOB())
			{	oInsertTodoStm.setClob( sTodoInsIdxs[15],	mDB.MakeEmptyCLOB());
			}
			else
			{	if( pToDo.getBody() == null)
				{	oInsertTodoStm.setCharacterStream( sTodoInsIdxs[15],				new StringReader(""), 0);
				}
				else
				{	mDB.setNCharacterStream( oInsertTodoStm, sTodoInsIdxs[15],		new StringReader( pToDo.getBody()), pToDo.getBody().length());
				}
			}
			// Subject args are trimmed with no null check, so vec2ArgsString must return a string
			// here.
			oNoneNullStr = TD_TTodoWrapper.vec2ArgsString( pToDo.getSubjectArgs());
				// 16:SubjectArgs
			mDB.setNString(  oInsertTodoStm,	sTodoInsIdxs[16],		oNoneNullStr.trim());

			if( mDB.IsPureCLOB())
			{	oInsertTodoStm.setClob( sTodoInsIdxs[17],	mDB.MakeEmptyCLOB());
			}
			else
			{	String			oArgs = null;
				// For type "CheckPoint" column 17 holds the outputs, for every other type the body
				// args; toTodoWrapper makes the same choice when reading.
				if( pToDo.getType().compareTo( "CheckPoint") == 0)
				{	oArgs = TD_TTodoWrapper.vecHash2ArgsString( pToDo.getOutputs());
				}
				else
				{	oArgs = TD_TTodoWrapper.vec2ArgsString( pToDo.getBodyArgs());
				}
				if( oArgs != null)
				{	mDB.setNCharacterStream( oInsertTodoStm, sTodoInsIdxs[17],		new StringReader( oArgs), oArgs.length());
				}
			}
			if( mDB.IsPureCLOB())
			{	oInsertTodoStm.setClob( sTodoInsIdxs[20],	mDB.MakeEmptyCLOB());
			}
			else
			{	String			oFiles = TD_TTodoWrapper.vecFiles2ArgsString( pToDo.getFiles());
				if( oFiles != null)
				{	mDB.setNCharacterStream( oInsertTodoStm, sTodoInsIdxs[20],		new StringReader( oFiles), oFiles.length());
				}
			}
			// The row must exist before the pure-CLOB branch can select it for filling.
			oInsertTodoStm.executeUpdate();
			// Builds a FOR UPDATE select of the body and args columns for the new ID and fills
			// them on the statement's own connection, body first, then outputs or body args as
			// chosen above.
			if( mDB.IsPureCLOB())
			{	String			oSel = makeTodoSelectQuery( "TodoTable", pToDo.getTodoId(), 
																new String[]{ sCols[15],sCols[17]}, true);
				mDB.FillCLOB( oInsertTodoStm.getConnection() , oSel, pToDo.getBody());
				if( pToDo.getType().equals( "CheckPoint"))
				{	mDB.FillCLOB( oInsertTodoStm.getConnection() , oSel, TD_TTodoWrapper.vecHash2ArgsString( pToDo.getOutputs()));
				}
				else
				{	mDB.FillCLOB( oInsertTodoStm.getConnection() , oSel, 
								TD_TTodoWrapper.vec2ArgsString( pToDo.getBodyArgs()));
				}
			}
		}
		catch( SQLException oEx)
		{	sLogger.debug( "Problem adding todo record:" , oEx);
			// A failed holder is thrown out and its connection closed; nulling oStt makes the
			// finally's returnStatements do nothing. SQLExceptions are rethrown as they are,
			// anything else as a generic exception.
			giveUpStatements( oStt);
			oStt = null;
			throw oEx;
		}
		catch( Throwable oThr)
		{	sLogger.debug( "Problem adding todo record:" , oThr);
			giveUpStatements( oStt);
			oStt = null;
			throw new Exception( "Check log file.");
		}
		finally
		{	returnStatements( oStt);
		}
		return oTodoId;
	}
	// ----------------------------------------------------------------------------------------------
	boolean
	deleteTodo( final String		pTodoID)
		throws Exception
	{	requireValidDatabase();
		boolean						oResult = false;
		TD_TStatement				oStt = null;
		try
		{	oStt = borrowStatements();
			PreparedStatement	oDeleteTodoStm = oStt.getDeleteTodoStm();
			oDeleteTodoStm.setString( 1, pTodoID);
			if( oDeleteTodoStm.executeUpdate() > 0)
			{	oResult = true;
			}
		}
		catch( SQLException oEx)
		{	sLogger.debug("", oEx);
			giveUpStatements( oStt);
			oStt = null;
			throw oEx;
		}
		catch( Throwable oThr)
		{	sLogger.debug("", oThr);
			giveUpStatements( oStt);
			oStt = null;
			throw new Exception( "Check log file.");
		}
		finally
		{	returnStatements( oStt);
		}
		return oResult;
	}
	// ----------------------------------------------------------------------------------------------
	int
	updateTodo( String pTodoId, 
			 	Hashtable<String, Object>		pAttribs)
		throws Exception
	{	return updateTodo( mTodoSchema, pTodoId, pAttribs);
	}
	// ----------------------------------------------------------------------------------------------
	int
	getCount( DB_TFilterSet 			pFilters)
		throws Exception
	{	requireValidDatabase();
		return mDB.CountRecords( mTodoSchema, pFilters);
	}
	// ----------------------------------------------------------------------------------------------
	Vector<TD_TTodoWrapper>
	queryAll( DB_TFilterSet 			pFilters,
			Vector<Short> 				pToAttrSorts,
			String 						pOutputNeed)
		throws Exception
	{	return queryAll2( pFilters, DB_TDB.ShortVec2Arr( pToAttrSorts), pOutputNeed);
	}
	// ----------------------------------------------------------------------------------------------
	Vector<TD_TTodoWrapper>
	queryAll2( DB_TFilterSet 			pFilters,
			short[] 					pSortIdxs,
			String 						pOutputNeed)
		throws Exception
	{	requireValidDatabase();
		// QueryStart returns a vector of the query ID and the hit count; an ID of -1 means no
		// query was opened and an empty vector is returned.
		Vector<Number>	oQueryAnswer = null;
		Vector<TD_TTodoWrapper>	oAll = null;
		String				oOrderByClause = DB_TDB.MakeOrderByClause( sCols, pSortIdxs);
		sLogger.debug( "QueryAll : " +oOrderByClause);
		oQueryAnswer = mDB.QueryStart( sTodoSelStm, pFilters, mTodoSchema, oOrderByClause, pOutputNeed);
		Number			oQueryID = oQueryAnswer.get( 0);
		Number			oNHits = oQueryAnswer.get( 1);
		// Rows 1 to hits are read in one call, e.g. 3 hits read rows 1 to 3; the finally closes
		// the query even if reading fails.
		if( oQueryID.intValue() != -1)
		{	int			oFrom = 1;
			int			oTo = oNHits.intValue();
			try
			{	oAll = query( (Integer)oQueryID, oFrom, oTo);
			}
			finally
			{	queryClose( (Integer)oQueryID);
			}
		}
		else
		{	oAll = new Vector<TD_TTodoWrapper>(1);
		}
		return oAll;
	}
	// ----------------------------------------------------------------------------------------------
	Boolean
	queryClose( Integer pQueryID)
		throws Exception
	{	return mDB.QueryClose( pQueryID);
	}
	// ----------------------------------------------------------------------------------------------
	TD_TTodoWrapper
	query1Todo( String				pTodoId)
		throws Exception
	{	requireValidDatabase();
		TD_TTodoWrapper	oTodo = null;
		TD_TStatement			oStt = null;
		try
		{	oStt = borrowStatements();
			PreparedStatement	oQuery1TodoStm = oStt.getQuery1TodoStm();
			oQuery1TodoStm.setString( 1, pTodoId);
			ResultSet			oRs = oQuery1TodoStm.executeQuery();
			if( oRs.next())
			{	oTodo = toTodoWrapper( oRs);
			}
		}
		catch( SQLException oEx)
		{	sLogger.debug("", oEx);
			giveUpStatements( oStt);
			oStt = null;
			throw oEx;
		}
		catch( Throwable oThr)
		{	sLogger.debug("", oThr);
			giveUpStatements( oStt);
			oStt = null;
			throw new Exception( "Check log file.");
		}
		finally
		{	returnStatements( oStt);
		}
		return oTodo;
	}
	// ----------------------------------------------------------------------------------------------
	TD_TTodoWrapper
	queryNextAutoRelease()
		throws Exception
	{	requireValidDatabase();
		TD_TTodoWrapper	oTodo = null;
		TD_TStatement			oStt = null;
		try
		{	oStt = borrowStatements();
			PreparedStatement	oAutoReleaseNextStm = oStt.getAutoReleaseNextStm();
			ResultSet			oRs = oAutoReleaseNextStm.executeQuery();
			if( oRs.next())
			{	oTodo = toTodoWrapper( oRs);
			}
		}
		catch( SQLException oEx)
		{	sLogger.debug("", oEx);
			giveUpStatements( oStt);
			oStt = null;
			throw oEx;
		}
		catch( Throwable oThr)
		{	sLogger.debug("", oThr);
			giveUpStatements( oStt);
			oStt = null;
			throw new Exception( "Check log file.");
		}
		finally
		{	returnStatements( oStt);
		}
		return oTodo;
	}
	// ----------------------------------------------------------------------------------------------
	Vector<TD_TTodoWrapper>
	queryExpiredToDos()
		throws Exception
	{	requireValidDatabase();
		Vector<TD_TTodoWrapper>	oTodos = null;
		TD_TStatement			oStt = null;
		try
		{	oStt = borrowStatements();
			PreparedStatement	oAutoReleaseExpStm = oStt.getAutoReleaseExpStm();
			oAutoReleaseExpStm.setTimestamp( 1, DB_TDB.Date2Timestamp( new Date()));
			ResultSet			oRs = oAutoReleaseExpStm.executeQuery();
			while( oRs.next())
			{	if( oTodos == null)
				{	oTodos = new Vector<TD_TTodoWrapper>();
				}
				oTodos.add( toTodoWrapper( oRs));
			}
		}
		catch( SQLException oEx)
		{	sLogger.debug("", oEx);
			giveUpStatements( oStt);
			oStt = null;
			throw oEx;
		}
		catch( Throwable oThr)
		{	sLogger.debug("", oThr);
			giveUpStatements( oStt);
			oStt = null;
			throw new Exception( "Check log file.");
		}
		finally
		{	returnStatements( oStt);
		}
		return oTodos;
	}
	// ----------------------------------------------------------------------------------------------
	Vector<TD_TTodoWrapper> query( Integer pQueryID, 
									Integer pFirst, 
									Integer pLast)
		throws Exception
	{	requireValidDatabase();
		// Reads rows pFirst to pLast, counted from 1, from a query opened earlier; an unknown ID
		// throws. The query is left open for the caller to close.
		final DB_TDB.DB_TQuery		oQuery = mDB.QueryForID( pQueryID);
		final ResultSet				oRS;
		if( oQuery == null)
		{	String		oID = pQueryID == null ? "null" : pQueryID.toString();
			sLogger.info( "Query:null DB_TQuery for " +oID);
			throw new Exception( "Illegal query ID:" +oID);
		}
		else
		{	oRS = oQuery.GetResultSet();
		}
		// First=1
		int							oFirst = pFirst.intValue();
		int							oLast = pLast.intValue();
		// Inclusive count: pFirst 3 and pLast 5 give 3 rows.
		int							oHits = oLast -oFirst +1;
		Vector<TD_TTodoWrapper>			oResult = new Vector<TD_TTodoWrapper>( oHits +1);
		try
		{	if( !oRS.absolute( oFirst))
			{	return oResult;
			}
			for(;;)
			{	oResult.addElement( toTodoWrapper( oRS));
				// Stops after oHits rows or at the end of the result set, whichever comes first;
				// e.g. rows 3 to 5 of a 4-row set give rows 3 and 4.
				if( --oHits <=0)
				{	break;
				}
				if( !oRS.next())
				{	break;
				}
			}
		}
		catch( SQLException oEx)
		{	sLogger.error( "", oEx);
			throw oEx;
		}
		return oResult;
	}
	// ----------------------------------------------------------------------------------------------
	Vector<Number>
	queryIdsOpen( DB_TFilterSet 			pFilters)
		throws Exception
	{	requireValidDatabase();
		Vector<Number>				oQueryAnswer = null;
		// Opens a scrollable, read-only query with no ORDER BY and returns the same vector of
		// query ID and hit count; the query stays open for queryIdsGet until queryClose closes it.
		oQueryAnswer = mDB.QueryStart( sTodoSelStm, pFilters, mTodoSchema, null, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY, null);
		return oQueryAnswer;
	}
	// ----------------------------------------------------------------------------------------------
	Vector<Object>
	queryIdsGet( Integer 				pQueryID,
				int 						pFirst,
				int 						pLast)
		throws Exception
	{	final DB_TDB.DB_TQuery		oQuery = mDB.QueryForID( pQueryID);
		if( oQuery == null)
		{	String		oID = pQueryID == null ? "null" : pQueryID.toString();
			sLogger.info( "QueryIds:null DB_TQuery for " +oID);
			throw new Exception( "Illegal query ID:" +oID);
		}
		int							oFirst = pFirst;
		int							oLast = pLast;
		int							oHits = oLast -oFirst +1;
		Vector<Object>					oResult = new Vector<Object>( oHits+5);
		// When deleted-row checks are allowed, rows reported deleted are skipped and do not count
		// toward oHits.
		boolean						oCheckForDeleted = mDB.IsCheckForDeletedRowsAllowed();
		ResultSet					oRS = null;
		try
		{	try
			{	oRS = oQuery.GetResultSet();
				int					oNumResults = oQuery.GetRowCount();
				// The first element is always the total row count from GetRowCount; the
				// first-column strings of the read rows follow it. E.g. pFirst 1 and pLast 2 with
				// row 1 deleted give the count, then rows 2 and 3.
				oResult.addElement( new Integer( oNumResults));
				// If pFirst is past the end, only the count is returned.
				if( oRS.absolute( oFirst))
				{	for(;;)
					{	if( !oCheckForDeleted
						||  !oRS.rowDeleted())
						{	oResult.addElement( oRS.getString( 1));
							--oHits;
						}
						if( oHits <= 0)
						{	break;
						}
						if( !oRS.next())
						{	break;
						}
					}// for()
				}
			}
			catch( Exception oEx)
			{	sLogger.error( "", oEx);
				throw oEx;
			}
		}
		finally
		{
		}
		return oResult;
	}
// **********************************************************************************************
	// ----------------------------------------------------------------------------------------------
	Hashtable<String, Integer>
	todoParameterColInfo()
	{	Hashtable<String, Integer>	map= new Hashtable<String, Integer>(5);
		for( int oI= 0; oI < sTodoParameterCols.length; ++oI)
		{	map.put( sTodoParameterCols[ oI], mTodoParameterColLengths[oI]);
		}
		return map;
	}
	// ----------------------------------------------------------------------------------------------
	void
	createTodoParameters( final List<TD_TTodoParameterWrapper>	pTodoParameters)
		throws Exception
	{	if( pTodoParameters.isEmpty())
		{	return;
		}
		Connection					oConn = null;
		PreparedStatement			oWrapperIns = null;
		DB_EDuplKeyException		oEDuplKey = null;
		try
		{	oConn = mDB.BorrowConnection();
			if( oConn == null)
			{	throw new Exception( "Check logfile.");
			}
			// Uses its own connection and statement rather than a pooled holder; one insert
			// statement is reused for every parameter.
			oWrapperIns = oConn.prepareStatement( sTodoParameterInsStm);
			for( TD_TTodoParameterWrapper parameter: pTodoParameters)
			{	if( parameter == null)
				{	continue;
				}
				// Each non-null parameter gets a new unique ID, replacing any it had; null entries
				// are skipped.
				parameter.setId( BG_TUtils.UniqueID());
				updateStatement( parameter, oWrapperIns);
				try
				{	oWrapperIns.executeUpdate();
				}
				catch( SQLException oEx)
				{	if( sLogger.isDebugEnabled())
					{	sLogger.error( "", oEx);
					}
					// Error code 2601 is recorded and the loop goes on with the next parameter; if
					// several rows hit it, only the last one is kept. Any other code ends the loop
					// and reaches the outer catch.
					if( oEx.getErrorCode() == 2601)
					{	oEDuplKey =  new DB_EDuplKeyException( oEx.getMessage() +"(" +parameter.getName() +")");
					}
					else
					{	sLogger.error( "Problem with TodoParameter " +parameter.getName());
						throw oEx;
					}
				}
			}
		}
		catch( SQLException oEx)
		{	sLogger.error( "", oEx);
			mDB.GiveUpConnection( oConn);
			oWrapperIns = null;
			oConn = null;
			throw oEx;
		}
		catch( Throwable oThr)
		{	sLogger.error( "", oThr);
			mDB.GiveUpConnection( oConn);
			oWrapperIns = null;
			oConn = null;
			throw new Exception( "Check log file.");
		}
		finally
		{	if( oWrapperIns != null)
			{	oWrapperIns.close();
			}
			mDB.ReturnConnection( oConn);
		}
		// The recorded exception is thrown only after the statement is closed and the connection
		// handed back.
		if( oEDuplKey != null)
		{	throw oEDuplKey;
		}
	}
	// ----------------------------------------------------------------------------------------------
	int
	deleteTodoParameters( final String		pToDoID)
		throws Exception
	{	int							oHits = 0;
		DB_TFilterSet				oFilters = new DB_TFilterSet();
		oFilters.Add( new DB_TFilter( sTodoParameterCols[1], " = ", pToDoID));
		oHits = mDB.DeleteRecords( mTodoParameterSchema, oFilters);
		return oHits;
	}
	void
	updateTodoParameters( String todoId, Hashtable<String, Object>	pAttribs)
		throws Exception
	{	Connection				oConn = null;
		try
		{	oConn = mDB.BorrowConnection();
			if( oConn == null)
			{	throw new Exception( "Check logfile.");
			}
			// One UpdateRecords per entry, all on one borrowed connection; Hashtable holds no null
			// values, so getValue() is never null here.
			for( Map.Entry<String, Object> entry: pAttribs.entrySet())
			{	String name = entry.getKey();
				String value = entry.getValue().toString();
				DB_TFilterSet			oFilters = new DB_TFilterSet();
				oFilters.Add( new DB_TFilter( sTodoParameterCols[1], " = ", todoId));	// TodoID
				oFilters.Add( new DB_TFilter( sTodoParameterCols[4], " = ", name));	// Name
				oFilters.AddAnd();
				Hashtable<String, Object>		oAttribs = new Hashtable<String, Object>();
				// Index 5 is the column read back by setValue, so each entry writes its value's
				// toString text.
				oAttribs.put( sTodoParameterCols[5], value);								// Value
				mDB.UpdateRecords( oConn, mTodoParameterSchema, oFilters, oAttribs);
			}
		}
		catch( SQLException oEx)
		{	sLogger.error( "", oEx);
			mDB.GiveUpConnection( oConn);
			oConn = null;
			throw oEx;
		}
		catch( Throwable oThr)
		{	sLogger.error( "", oThr);
			mDB.GiveUpConnection( oConn);
			oConn = null;
			throw new Exception( "Check log file.");
		}
		finally
		{	mDB.ReturnConnection( oConn);
		}
	}
	// ----------------------------------------------------------------------------------------------
	List<TD_TTodoParameterWrapper>
	queryTodoParameters( String 			pTodoID)
		throws Exception
	{	List<TD_TTodoParameterWrapper>			oAC = new ArrayList<TD_TTodoParameterWrapper>();
		Connection					oConn = null;
		PreparedStatement			oStt = null;
		ResultSet					oRs = null;
		try
		{	oConn = mDB.BorrowConnection();
			if( oConn == null)
			{	throw new Exception( "No connection could be made. Check logfile.");
			}
			oStt = oConn.prepareStatement( sTodoParameterSelStm,
														ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			oStt.setString( 1, pTodoID);
			oRs = oStt.executeQuery();
			while( oRs.next())
			{	TD_TTodoParameterWrapper			aC = toTodoParameterWrapper( oRs);
				oAC.add( aC);
			}
			oRs.close();
		}
		catch( Throwable oThr)
		{	String oEx = "Problem fetching TodoParameters for " +pTodoID;
			sLogger.error( oEx, oThr);
			if( oStt != null)
			{	oStt.close();
			}
			mDB.GiveUpConnection( oConn);
			oStt = null;
			oConn = null;
			throw new Exception( oEx, oThr);
		}
		finally
		{	if( oStt != null)
			{	oStt.close();
			}
			mDB.ReturnConnection( oConn);
		}
		return oAC;
	}
//*************************************************************************************************
	private boolean
	checkDataBase()
	{	if( !mDB.WaitUntilReachable( 100L))
		{	sLogger.error( "Skipping DB-TODO initialization.");
			return false;
		}
		mTodoSchema = mDB.VerifyTable( "TodoTable");
		mTodoParameterSchema = mDB.VerifyTable( "TodoParameter");
		// Each table is checked on its own: a verified table still gets its SQL built when the
		// other one fails, but both must verify for the result to be true.
		boolean			oOK = true;
		if( mTodoSchema == null)
		{	oOK = false;
		}
		else
		{	prepareStatementOnTodoTable();
		}
		if( mTodoParameterSchema == null)
		{	oOK = false;
		}
		else
		{	prepareStatementOnTodoParameterTable();
		}
		return oOK;
	}
	private void
	prepareStatementOnTodoTable()
	{	mTodoSchema.FillColumnLengths( mTodoColLengths, TD_IIF.sCols);
		// Fills sTodoInsIdxs and sTodoSelIdxs together with the SQL, so they must be rebuilt
		// together if the column list changes.
		sTodoInsStm = mTodoSchema.MakeSQLInsert( sCols, sTodoInsIdxs);
		sTodoSelStm = mTodoSchema.MakeSQLSelect( null, null, null, sCols, sTodoSelIdxs);
	}
	private void
	prepareStatementOnTodoParameterTable()
	{	mTodoParameterSchema.FillColumnLengths( mTodoParameterColLengths, TD_IIF.sTodoParameterCols);
		sTodoParameterInsStm = mTodoParameterSchema.MakeSQLInsert( sTodoParameterCols, sTodoParameterInsIdxs);
		DB_TFilterSet				oFilters = new DB_TFilterSet();
		oFilters.Add( new DB_TFilter( sTodoParameterCols[1], " = ", ""));
		sTodoParameterSelStm = mTodoParameterSchema.MakeSQLSelect( null, 
				mDB.AsWhereClauseString( oFilters, false), 
				sTodoParameterCols[3], 
				sTodoParameterCols, 
				sTodoParameterSelIdxs);
	}
	// ----------------------------------------------------------------------------------------------
	void hoistTodoParameters( List<TD_TTodoWrapper>			pTodos)
			throws Exception
	{	if( pTodos.isEmpty())
		{	return;
		}
		Connection					oConn = null;
		PreparedStatement			oStt = null;
		try
		{	oConn = mDB.BorrowConnection();
			if( oConn == null)
			{	throw new Exception( "No connection could be made. Check logfile.");
			}
			// An empty list returns earlier, so the IN filter below always has at least one ID.
			Object[] oTodoIds = new Object[pTodos.size()];
			for( int i = 0; i < oTodoIds.length; i++)
			{	oTodoIds[i] = pTodos.get( i).getTodoId();
			}
			DB_TFilterSet		filters	= new DB_TFilterSet();
			filters.Add( new DB_TFilter( sTodoParameterCols[1], " in ", oTodoIds));

			String				query = mTodoParameterSchema.MakeSQLSelect( null, 
					mDB.AsWhereClauseString( filters, false), 
					sTodoParameterCols[3], 
					sTodoParameterCols, 
					sTodoParameterSelIdxs);
			oStt			= oConn.prepareStatement( query);
			for( int oI=0; oI<oTodoIds.length; ++oI)
			{	oStt.setString( oI+1, (String)oTodoIds[oI]);
			}
			ResultSet		oRs = oStt.executeQuery();
			Hashtable<String, List<TD_TTodoParameterWrapper>>	oParameterMap = new Hashtable<String, List<TD_TTodoParameterWrapper>>();
			List<TD_TTodoParameterWrapper>	oPL;
			while( oRs.next())
			{	TD_TTodoParameterWrapper	parameter = toTodoParameterWrapper( oRs);
				oPL = oParameterMap.get( parameter.getTodoId());
				if( oPL == null)
				{	oPL = new ArrayList<TD_TTodoParameterWrapper>();
					oParameterMap.put( parameter.getTodoId(), oPL);
				}
				oPL.add( parameter);
			}
			oRs.close();
			for( TD_TTodoWrapper todoWrapper: pTodos)
			{	todoWrapper.setParameters( oParameterMap.get( todoWrapper.getTodoId()));
			}
		}
		catch( Throwable oThr)
		{	String oEx = "Problem fetching TodoParameters";
			sLogger.error( oEx, oThr);
			if( oStt != null)
			{	oStt.close();
			}
			mDB.GiveUpConnection( oConn);
			oStt = null;
			oConn = null;
			throw new Exception( oEx, oThr);
		}
		finally
		{	if( oStt != null)
			{	oStt.close();
			}
			mDB.ReturnConnection( oConn);
		}
	}
//*************************************************************************************************
	private TD_TTodoWrapper 
	toTodoWrapper( ResultSet 		pRS)
		throws SQLException
	{	sLogger.debug( "SelStm2Data ");
		String						oNoneNullStr;
		TD_TTodoWrapper			oTodo = null;
		oTodo = new TD_TTodoWrapper();
		oTodo.setTodoId( pRS.getString( sTodoSelIdxs[0]));;
		oTodo.setType( mDB.getNString(  pRS, sTodoSelIdxs[1]));
		oTodo.setTypeId( mDB.getNString(  pRS, sTodoSelIdxs[2]));
		oTodo.setJobId( pRS.getString( 	sTodoSelIdxs[4]));
		oTodo.setJobName( mDB.getNString(  pRS, sTodoSelIdxs[5]));
		oTodo.setWFID( pRS.getString( sTodoSelIdxs[21]));
		try
		{	oNoneNullStr = mDB.getNString(  pRS, sTodoSelIdxs[7]);
			// An empty column 7, as createTodo writes it, clears the files; otherwise a single
			// file is parsed with FromString2.
			if( oNoneNullStr.equals( ""))
			{	oTodo.setFiles( null);
			}
			else
			{	oTodo.setFile( BG_TURL.FromString2( oNoneNullStr));
			}
		}
		catch( Throwable oThr)
		{}
		oTodo.setApplication( mDB.getNString(  pRS, sTodoSelIdxs[6]));
		oTodo.setState( pRS.getShort( sTodoSelIdxs[3]));
		oTodo.setDueDate( 			DB_TDB.Timestamp2Date( pRS.getTimestamp( sTodoSelIdxs[8])));
		oTodo.setReminderDate( 		DB_TDB.Timestamp2Date( pRS.getTimestamp( sTodoSelIdxs[9])));
		oTodo.setCreationDate( 		DB_TDB.Timestamp2Date( pRS.getTimestamp( sTodoSelIdxs[10])));
		oTodo.setFinishedDate( 		DB_TDB.Timestamp2Date( pRS.getTimestamp( sTodoSelIdxs[11])));

		oTodo.setAutoReleaseDate( 	DB_TDB.Timestamp2Date( pRS.getTimestamp( sTodoSelIdxs[18])));

		// A null sender or receiver column leaves that user unset; otherwise the text is trimmed
		// and parsed.
		oNoneNullStr = mDB.getNString(  pRS, sTodoSelIdxs[12]);
		if( oNoneNullStr != null)
		{	oTodo.setSender( BG_TUserInfo.FromString( oNoneNullStr.trim()));
		}
		oNoneNullStr = mDB.getNString(  pRS, sTodoSelIdxs[13]);
		if( oNoneNullStr != null)
		{	oTodo.setReceiver( BG_TUserInfo.FromString( oNoneNullStr.trim()));
		}
		oTodo.setSubject( mDB.getNString(  pRS, sTodoSelIdxs[14]));
		String					oArgs = null;
		oTodo.setSubjectArgs( TD_TTodoWrapper.string2Vec( mDB.getNString(  pRS, sTodoSelIdxs[16])));
		oArgs = mDB.getNString( pRS, sTodoSelIdxs[19]);
		if( oArgs != null)
		{	oArgs = oArgs.trim();
		}
		oTodo.setReleaseOutput( oArgs);
		
try
{	oArgs = mDB.ReadNCLOB( pRS, sTodoSelIdxs[17]);
	// Mirrors createTodo: "CheckPoint" rows keep outputs in column 17, others keep body args.
	if( oTodo.getType().equals( "CheckPoint"))
	{	oTodo.setOutputs( TD_TTodoWrapper.string2VecHash( oArgs));
	}
	else
	{	oTodo.setBodyArgs( TD_TTodoWrapper.string2Vec( oArgs));
	}
}
catch( Throwable oThr)
{}// TBD Error Handling
try
{	oTodo.setBody( mDB.ReadNCLOB( pRS, sTodoSelIdxs[15]));
}
catch( Throwable oThr)
{}// TBD Error Handling
		oArgs = null;
		try
		{	oArgs = mDB.ReadNCLOB( pRS, sTodoSelIdxs[20]);
			// Read after column 7, so a non-empty file list here replaces what column 7 set; null
			// or empty keeps it.
			if( oArgs != null)
			{	if( !oArgs.isEmpty())
				{	oTodo.setFiles( TD_TTodoWrapper.string2VecFiles( oArgs));
				}
			}
		}
		catch( Throwable oThr)
		{}
		oTodo.clearDirtyFlags();
		return oTodo;
	}
	private TD_TTodoParameterWrapper 
	toTodoParameterWrapper( ResultSet			pRS)
			throws SQLException
	{	TD_TTodoParameterWrapper				oTodoParameter = null;
		oTodoParameter = new TD_TTodoParameterWrapper();
		// Reads the same 14 columns that updateStatement binds, by sTodoParameterSelIdxs.
		oTodoParameter.setId( pRS.getString( sTodoParameterSelIdxs[0]));;
		oTodoParameter.setTodoId( pRS.getString( sTodoParameterSelIdxs[1]));;
		oTodoParameter.setType( pRS.getString( sTodoParameterSelIdxs[2]));
		oTodoParameter.setPosition( pRS.getInt( sTodoParameterSelIdxs[3]));
		oTodoParameter.setName( mDB.getNString( pRS, sTodoParameterSelIdxs[4]));
		oTodoParameter.setValue( mDB.getNString( pRS, sTodoParameterSelIdxs[5]));
		oTodoParameter.setPrompt( mDB.getNString( pRS, sTodoParameterSelIdxs[6]));
		oTodoParameter.setInfo( mDB.getNString( pRS, sTodoParameterSelIdxs[7]));
		oTodoParameter.setStyle( pRS.getString( sTodoParameterSelIdxs[8]));
		oTodoParameter.setPlaceholder( mDB.getNString( pRS, sTodoParameterSelIdxs[9]));
		oTodoParameter.setDisplayText( mDB.getNString( pRS, sTodoParameterSelIdxs[10]));
		oTodoParameter.setCheckBoxOnValue( mDB.getNString( pRS, sTodoParameterSelIdxs[11]));
		oTodoParameter.setCheckBoxOffValue( mDB.getNString( pRS, sTodoParameterSelIdxs[12]));
		try {
			// If the comma-separated values fail to parse, the error is logged, the values stay
			// unset and the row is still returned.
			oTodoParameter.setValues( TD_TTodoParameterWrapper.fromCommaSeparatedString( mDB.ReadNCLOB( pRS, sTodoParameterSelIdxs[13])));
		}
		catch( Exception e) {
			sLogger.error( "Failed to parse combo box values", e);
		}
		oTodoParameter.ClearDirtyFlags();
		return oTodoParameter;
	}
	// ----------------------------------------------------------------------------------------------
	private void
	updateStatement( TD_TTodoParameterWrapper			pTodoParameter, 
					PreparedStatement 		pOut)
			throws Exception
	{	pOut.setString( sTodoParameterInsIdxs[0],			pTodoParameter.getId());
		pOut.setString( sTodoParameterInsIdxs[1],			pTodoParameter.getTodoId());
		pOut.setString( sTodoParameterInsIdxs[2],			pTodoParameter.getType());
		pOut.setInt( sTodoParameterInsIdxs[3],			pTodoParameter.getPosition());
		mDB.setNString(  pOut,	sTodoParameterInsIdxs[4],			pTodoParameter.getName());
		mDB.setNString(  pOut,	sTodoParameterInsIdxs[5],			pTodoParameter.getValue());
		mDB.setNString(  pOut,	sTodoParameterInsIdxs[6],			pTodoParameter.getPrompt());
		mDB.setNString(  pOut,	sTodoParameterInsIdxs[7],			pTodoParameter.getInfo());
		pOut.setString( sTodoParameterInsIdxs[8],			pTodoParameter.getStyle());
		mDB.setNString(  pOut,	sTodoParameterInsIdxs[9],			pTodoParameter.getPlaceholder());
		mDB.setNString(  pOut,	sTodoParameterInsIdxs[10],			pTodoParameter.getDisplayText());
		mDB.setNString(  pOut,	sTodoParameterInsIdxs[11],			pTodoParameter.getCheckBoxOnValue());
		mDB.setNString(  pOut,	sTodoParameterInsIdxs[12],			pTodoParameter.getCheckBoxOffValue());
		// With pure CLOBs an empty CLOB is bound; otherwise null values become an empty stream of
		// length 0 and a list is stored as comma-separated text.
		if( mDB.IsPureCLOB())
		{	pOut.setClob( sTodoParameterInsIdxs[13],	mDB.MakeEmptyCLOB());
		}
		else
		{	if( pTodoParameter.getValues() == null)
			{	pOut.setCharacterStream( sTodoParameterInsIdxs[13],				new StringReader(""), 0);
			}
			else
			{	String oValues = TD_TTodoParameterWrapper.toCommaSeparatedString( pTodoParameter.getValues());
				mDB.setNCharacterStream( pOut, sTodoParameterInsIdxs[13],		new StringReader( oValues), oValues.length());
			}
		}
	}
	// ----------------------------------------------------------------------------------------------
	private int
	updateTodo( DB_TTableSchema				pSchema, 
				String 						pTodoId, 
			 	Hashtable<String, Object>		pAttribs)
		throws Exception
	{	requireValidDatabase();
		DB_TFilterSet				oFilters = new DB_TFilterSet();
		oFilters.Add( new DB_TFilter( sCols[0], " = ", pTodoId));
		int							oHits = 0;
		Connection					oConn = null;
		try
		{	oConn = mDB.BorrowConnection();
			if( oConn == null)
			{	throw new Exception( "Check logfile.");
			}
			oHits = mDB.UpdateRecords( oConn, pSchema, oFilters, pAttribs);
		}
		catch( SQLException oEx)
		{	sLogger.error( "", oEx);
			mDB.GiveUpConnection( oConn);
			oConn = null;
			throw oEx;
		}
		catch( Throwable oThr)
		{	sLogger.error( "", oThr);
			mDB.GiveUpConnection( oConn);
			oConn = null;
			throw new Exception( "Check log file.");
		}
		finally
		{	mDB.ReturnConnection( oConn);
		}
		return oHits;
	}
	// ----------------------------------------------------------------------------------------------
	private TD_TStatement 
	borrowStatements()
	{	return mStatementPool.CheckOut();
	}
	private void 
	returnStatements( TD_TStatement		pT)
	{	if( pT != null)
		{	mStatementPool.CheckIn( pT);
		}
	}
	private void 
	giveUpStatements( TD_TStatement		pT)
	{	if( pT != null)
		{	mStatementPool.ThrowOut( pT);
			mStatementPool.ExpireResourceSuspiciously( pT);
		}
	}
	/**
	 * For pTbl "T", pTodoId "x" and pCols {"a","b"} this yields "SELECT a,b FROM T where ID = 'x'",
	 * with " FOR UPDATE " appended when requested.
	 */
	private static String		makeTodoSelectQuery(  String				pTbl, 
														String				pTodoId, 
														String[]			pCols,
	boolean				pForUpdate)
	{	StringBuffer		oColSB = new StringBuffer();
		for( int	oI= 0; oI < pCols.length; ++oI)
		{	oColSB.append( pCols[ oI]);
			// A comma goes between names but not after the last, e.g. {"a","b"} gives "a,b".
			if( oI != pCols.length -1)
			{	oColSB.append( ",");
			}
		}
		StringBuffer		oSB = new StringBuffer( 100);
		oSB.append( "SELECT ")
		  .append(  oColSB.toString())
		  .append( " FROM " )
		  .append( pTbl)
		  .append( " where ID = '" )
		  .append( pTodoId )
		  .append( "'" );
		if( pForUpdate)
		{	oSB.append( " FOR UPDATE ");
		}
		return oSB.toString();
	}
//*************************************************************************************************
}// TDB
