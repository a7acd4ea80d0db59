/*
 * Maps dies and their grids to two database tables. The constructor verifies both tables and
 * builds, from their schemas, the SQL texts and the position arrays that tie each column of sCols
 * and sGridCols to its statement parameter or result column. Each public operation first calls
 * RequireValidDatabase, which repeats that check until it succeeds. It then borrows a pooled
 * connection, runs a prepared statement, and either returns the connection or gives it up on
 * failure. Paged reads go in three steps: QueryStart opens a query held by DB_TDB, Query reads
 * ranges of its rows, and QueryClose ends it.
 */
package com.dorviza.server.die.srv;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;
import com.dorviza.server.die.clt.DIE_IIF;
import com.dorviza.server.die.clt.DIE_TDieWrapper;
import com.dorviza.server.die.clt.DIE_TGridWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Database access for the die plug-in: the tables BSDie (one row per die) and BSGrid (the grids of
 * a die, keyed by die id and grid name) of DIE_IIF. The SQL text and parameter positions are built
 * from the table definitions once the tables are verified.
 */
class DIE_TDB
{
	private static Logger				sLogger = Logger.getLogger( DIE_TDB.class);
	/** Column names in the order of DIE_IIF.DieCol (sort columns are indices into it) and GridCol. */
	static final String[]				sCols = Names( DIE_IIF.DieCol.values());
	static final String[]				sGridCols = Names( DIE_IIF.GridCol.values());
	/**
	 * Positions of the ID and Name columns in sCols, used as indices into the position arrays.
	 */
	private static final int			sID = DIE_IIF.DieCol.ID.ordinal();
	private static final int			sName = DIE_IIF.DieCol.Name.ordinal();

	/** Entry i holds the 1-based parameter or column position of sCols[i] (sGridCols[i]). */
	private short[]						iInsIdxs = new short[ sCols.length];
	/**
	 * All three selects write into this one array. Row2Die reads rows of any of them through it,
	 * so they must lay out the columns alike, which holds because each is built from the same
	 * sCols.
	 */
	private short[]						iSelIdxs = new short[ sCols.length];
	private short[]						iGridInsIdxs = new short[ sGridCols.length];
	/**
	 * The statement texts stay null until CheckDB succeeds.
	 */
	private String						iInsStm;
	private String						iSelStm;
	private String						iSelByIDStm;
	private String						iSelByNameStm;
	private String						iGridInsStm;
	private String						iGridSelStm;

	private DB_TDB						iDB;
	private DB_TTableSchema				iSch;
	private DB_TTableSchema				iGridSch;
	private boolean						iOK;

	DIE_TDB( DB_TDB pDB)
	{	iDB = pDB;
		// A failed first check is not fatal, because IsOK runs CheckDB again on later calls.
		iOK = CheckDB();
	}

	/**
	 * The names come out in ordinal order, so index i matches the constant with ordinal i.
	 */
	private static String[] Names( Enum<?>[] pCols)
	{	String[]			names = new String[ pCols.length];
		for( int i = 0; i < pCols.length; ++i)
		{	names[ i] = pCols[ i].toString();
		}
		return names;
	}

	/** Verifies the tables again when the first attempt failed. */
	boolean IsOK()
	{	if( !iOK)
		{	iOK = CheckDB();
		}
		return iOK;
	}

	private void RequireValidDatabase()
		throws Exception
	{	if( !IsOK())
		{	throw new Exception( "DB not in OK state.");
		}
	}

	/**
	 * Returns false, leaving the statements unbuilt, when the database does not become reachable
	 * within the wait given or when either table fails verification.
	 */
	private boolean CheckDB()
	{	if( !iDB.WaitUntilReachable( 100L))
		{	sLogger.error( "Skipping DB-Die initialization.");
			return false;
		}
		iSch = iDB.VerifyTable( DIE_IIF.TableName.DieTableName.toString());
		iGridSch = iDB.VerifyTable( DIE_IIF.TableName.GridTableName.toString());
		if( iSch == null || iGridSch == null)
		{	return false;
		}
		iInsStm = iSch.MakeSQLInsert( sCols, iInsIdxs);
		iSelStm = iSch.MakeSQLSelect( null, null, null, sCols, iSelIdxs);
		iSelByIDStm = iSch.MakeSQLSelect( null, sCols[ sID] + " = ?", null, sCols, iSelIdxs);
		iSelByNameStm = iSch.MakeSQLSelect( null, sCols[ sName] + " = ?", null, sCols, iSelIdxs);
		iGridInsStm = iGridSch.MakeSQLInsert( sGridCols, iGridInsIdxs);
		// The grid select reads only the die id column and takes no position array; AddGrid uses
		// it just to test whether a row exists for a die id and grid name.
		String[]			idcol = { sGridCols[ DIE_IIF.GridCol.DIE_ID.ordinal()]};
		iGridSelStm = iGridSch.MakeSQLSelect( idcol, sGridCols[ DIE_IIF.GridCol.DIE_ID.ordinal()] + " = ? AND "
									+ sGridCols[ DIE_IIF.GridCol.GridName.ordinal()] + " = ?", null);
		return true;
	}

	/** Stores the die under a new id, stamped created and modified now; returns its id. */
	String AddDie( DIE_TDieWrapper pDie)
		throws Exception
	{	RequireValidDatabase();
		String				id = BG_TUtils.UniqueID();
		// A single Date feeds both timestamps, so a new die has Created equal to Modified.
		Date				now = new Date();
		Connection			con = null;
		PreparedStatement	stm = null;
		try
		{	con = iDB.BorrowConnection();
			// This exception is caught below and thrown again, wrapped, with the die name.
			if( con == null)
			{	throw new Exception( "Check logfile.");
			}
			stm = con.prepareStatement( iInsStm);
			stm.setString( iInsIdxs[ sID], id);
			iDB.setNString( stm, iInsIdxs[ sName], pDie.getName());
			stm.setTimestamp( iInsIdxs[ DIE_IIF.DieCol.Created.ordinal()], DB_TDB.Date2Timestamp( now));
			stm.setTimestamp( iInsIdxs[ DIE_IIF.DieCol.Modified.ordinal()], DB_TDB.Date2Timestamp( now));
			stm.setShort( iInsIdxs[ DIE_IIF.DieCol.Type.ordinal()], pDie.getType());
			stm.setDouble( iInsIdxs[ DIE_IIF.DieCol.VSize.ordinal()], pDie.getVSize());
			stm.setDouble( iInsIdxs[ DIE_IIF.DieCol.HSize.ordinal()], pDie.getHSize());
			iDB.setNString( stm, iInsIdxs[ DIE_IIF.DieCol.Substrate.ordinal()], pDie.getSubstrate());
			iDB.setNString( stm, iInsIdxs[ DIE_IIF.DieCol.Url.ordinal()], pDie.getUrl());
			stm.executeUpdate();
		}
		catch( Throwable x)
		{	sLogger.error( "Problem in AddDie:", x);
			iDB.GiveUpConnection( con);
			// Setting con to null keeps the finally block from closing the statement and passes
			// null to ReturnConnection instead of the connection that was given up.
			con = null;
			throw new Exception( "Problem storing die " + pDie.getName(), x);
		}
		finally
		{	if( stm != null && con != null)
			{	stm.close();
			}
			iDB.ReturnConnection( con);
		}
		return id;
	}

	/** Removes the die and its grids; true when the die was there. */
	boolean RemoveDie( String pID)
		throws Exception
	{	RequireValidDatabase();
		// The grids are deleted before the die. The result counts only the die rows, so an id
		// without a die returns false even though its grids are removed.
		iDB.DeleteRecords( iGridSch, By( sGridCols[ DIE_IIF.GridCol.DIE_ID.ordinal()], pID));
		return iDB.DeleteRecords( iSch, By( sCols[ sID], pID)) > 0;
	}

	private static DB_TFilterSet By( String pCol, String pValue)
	{	DB_TFilterSet		fs = new DB_TFilterSet();
		fs.Add( new DB_TFilter( pCol, " = ", pValue));
		return fs;
	}

	DIE_TDieWrapper FindByID( String pID)
		throws Exception
	{	return Find1( iSelByIDStm, pID);
	}

	DIE_TDieWrapper FindByName( String pName)
		throws Exception
	{	return Find1( iSelByNameStm, pName);
	}

	/** The die the statement selects with pKey as its one parameter, or null. */
	private DIE_TDieWrapper Find1( String pStm, String pKey)
		throws Exception
	{	RequireValidDatabase();
		DIE_TDieWrapper		result = null;
		Connection			con = null;
		PreparedStatement	stm = null;
		try
		{	con = iDB.BorrowConnection();
			if( con == null)
			{	throw new Exception( "Check logfile.");
			}
			stm = con.prepareStatement( pStm);
			// The one parameter of both the by-id and the by-name selects is bound as an N string.
			iDB.setNString( stm, 1, pKey);
			ResultSet			rs = stm.executeQuery();
			// Only the first matching row is used.
			if( rs.next())
			{	result = Row2Die( rs);
			}
			rs.close();
		}
		catch( Throwable x)
		{	String		amsg = "Problem fetching die " + pKey;
			sLogger.error( amsg, x);
			iDB.GiveUpConnection( con);
			con = null;
			throw new Exception( amsg, x);
		}
		finally
		{	if( stm != null && con != null)
			{	stm.close();
			}
			iDB.ReturnConnection( con);
		}
		return result;
	}

	/**
	 * Stores the grid of a die; false when the die has a grid of that name already. The station
	 * preview is set apart (SetStationPreview), so it starts empty.
	 */
	boolean AddGrid( DIE_TGridWrapper pGrid)
		throws Exception
	{	RequireValidDatabase();
		Connection			con = null;
		PreparedStatement	stm = null;
		try
		{	con = iDB.BorrowConnection();
			if( con == null)
			{	throw new Exception( "Check logfile.");
			}
			// The existence check runs on the same connection before the insert.
			stm = con.prepareStatement( iGridSelStm);
			stm.setString( 1, pGrid.getDieID());
			iDB.setNString( stm, 2, pGrid.getGridName());
			ResultSet			rs = stm.executeQuery();
			boolean				exists = rs.next();
			rs.close();
			stm.close();
			// Closing and clearing stm lets the variable hold the insert, so the finally block
			// closes only the statement still open. When the grid exists, the early return still
			// goes through finally, which returns the connection.
			stm = null;
			if( exists)
			{	return false;
			}
			stm = con.prepareStatement( iGridInsStm);
			stm.setString( GridIdx( DIE_IIF.GridCol.DIE_ID), pGrid.getDieID());
			iDB.setNString( stm, GridIdx( DIE_IIF.GridCol.GridName), pGrid.getGridName());
			stm.setInt( GridIdx( DIE_IIF.GridCol.NRows), pGrid.getNRows());
			stm.setInt( GridIdx( DIE_IIF.GridCol.NCols), pGrid.getNCols());
			stm.setDouble( GridIdx( DIE_IIF.GridCol.VOffset), pGrid.getVOffset());
			stm.setDouble( GridIdx( DIE_IIF.GridCol.HOffset), pGrid.getHOffset());
			stm.setDouble( GridIdx( DIE_IIF.GridCol.VGap), pGrid.getVGap());
			stm.setDouble( GridIdx( DIE_IIF.GridCol.HGap), pGrid.getHGap());
			stm.setDouble( GridIdx( DIE_IIF.GridCol.StationVSize), pGrid.getStationVSize());
			stm.setDouble( GridIdx( DIE_IIF.GridCol.StationHSize), pGrid.getStationHSize());
			iDB.setNString( stm, GridIdx( DIE_IIF.GridCol.StationName), pGrid.getStationName());
			stm.setDouble( GridIdx( DIE_IIF.GridCol.StationRotation), pGrid.getStationRotation());
			// The preview column starts as a null BLOB.
			stm.setNull( GridIdx( DIE_IIF.GridCol.StationPreview), Types.BLOB);
			stm.executeUpdate();
		}
		catch( Throwable x)
		{	sLogger.error( "Problem in AddGrid:", x);
			iDB.GiveUpConnection( con);
			con = null;
			throw new Exception( "Problem storing grid " + pGrid.getGridName(), x);
		}
		finally
		{	if( stm != null && con != null)
			{	stm.close();
			}
			iDB.ReturnConnection( con);
		}
		return true;
	}

	private int GridIdx( DIE_IIF.GridCol pCol)
	{	return iGridInsIdxs[ pCol.ordinal()];
	}

	/**
	 * Opens a query on the dies. pSortCols holds indices into sCols (negative for descending);
	 * pClientID ties the query to the client connection. Returns {query id (-1 when nothing
	 * matched), row count}.
	 */
	Vector<Number> QueryStart( DB_TFilterSet pFilters, Vector pSortCols, String pClientID)
		throws Exception
	{	RequireValidDatabase();
		// The sort indices become the ORDER BY clause over sCols, with negative values marking
		// descending columns.
		String				obcs = DB_TDB.MakeOrderByClause( sCols, DB_TDB.ShortVec2Arr( pSortCols));
		return iDB.QueryStart( iSelStm, pFilters, iSch, obcs, pClientID);
	}

	/** Dies pFirst to pLast (1-based, inclusive) of an open query. */
	Vector<DIE_TDieWrapper> Query( Integer pQueryID, Integer pFirst, Integer pLast)
		throws Exception
	{	final DB_TDB.DB_TQuery	q = iDB.QueryForID( pQueryID);
		if( q == null)
		{	throw new Exception( "Illegal query ID:" + pQueryID);
		}
		ResultSet			rs = q.GetResultSet();
		// The count of rows still wanted: pFirst 11 and pLast 20 give 10, and a reversed range
		// gives zero or less, which yields an empty vector.
		int					antrem = pLast.intValue() - pFirst.intValue() + 1;
		Vector<DIE_TDieWrapper>	result = new Vector<DIE_TDieWrapper>( Math.max( antrem, 0) + 1);
		boolean				checkfordel = iDB.IsCheckForDeletedRowsAllowed();
		// absolute() returns false when pFirst lies past the end, and the result is empty then.
		// Rows reported deleted are skipped without lowering the count, so reading goes on past
		// them, and it stops early at the end of the rows: asking for 11 to 20 of 15 rows gives 5
		// dies.
		if( antrem > 0 && rs.absolute( pFirst.intValue()))
		{	do
			{	if( !checkfordel || !rs.rowDeleted())
				{	result.addElement( Row2Die( rs));
					--antrem;
				}
			} while( antrem > 0 && rs.next());
		}
		return result;
	}

	Boolean QueryClose( Integer pQueryID)
		throws Exception
	{	return iDB.QueryClose( pQueryID);
	}

	private DIE_TDieWrapper Row2Die( ResultSet pRS)
		throws SQLException
	{	DIE_TDieWrapper		die = new DIE_TDieWrapper();
		die.setID( pRS.getString( iSelIdxs[ sID]));
		die.setName( iDB.getNString( pRS, iSelIdxs[ sName]));
		die.setCreated( DB_TDB.Timestamp2Date( pRS.getTimestamp( iSelIdxs[ DIE_IIF.DieCol.Created.ordinal()])));
		die.setModified( DB_TDB.Timestamp2Date( pRS.getTimestamp( iSelIdxs[ DIE_IIF.DieCol.Modified.ordinal()])));
		die.setType( pRS.getShort( iSelIdxs[ DIE_IIF.DieCol.Type.ordinal()]));
		die.setVSize( pRS.getDouble( iSelIdxs[ DIE_IIF.DieCol.VSize.ordinal()]));
		die.setHSize( pRS.getDouble( iSelIdxs[ DIE_IIF.DieCol.HSize.ordinal()]));
		die.setSubstrate( iDB.getNString( pRS, iSelIdxs[ DIE_IIF.DieCol.Substrate.ordinal()]));
		die.setUrl( iDB.getNString( pRS, iSelIdxs[ DIE_IIF.DieCol.Url.ordinal()]));
		// Clearing the dirty flags makes a freshly read die count as unchanged.
		die.clearDirtyFlags();
		return die;
	}
}
