package com.dorviza.server.ordermaterial.srv;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;
import com.dorviza.server.ordermaterial.clt.OMAT_IIF;
import com.dorviza.server.ordermaterial.clt.OMAT_TOrderMaterialWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Database access for the order material plug-in: the table BSOrderMaterial (OMAT_IIF), one row
 * per order material, which the products plug-in also reads. The SQL text and parameter positions
 * are built from the table definition once the table is verified.
 */
class OMAT_TDB
{
	private static Logger				sLogger = Logger.getLogger( OMAT_TDB.class);
	/** The column names in the order of OMAT_IIF.OrderMaterialCol: sort columns are indices into it. */
	static final String[]				sCols = new String[ OMAT_IIF.OrderMaterialCol.values().length];
	static
	{	for( OMAT_IIF.OrderMaterialCol c : OMAT_IIF.OrderMaterialCol.values())
		{	sCols[ c.ordinal()] = c.toString();
		}
	}
	private static final int			sID = OMAT_IIF.OrderMaterialCol.ID.ordinal();
	private static final int			sName = OMAT_IIF.OrderMaterialCol.Name.ordinal();
	private static final int			sThickness = OMAT_IIF.OrderMaterialCol.Thickness.ordinal();
	private static final int			sWeight = OMAT_IIF.OrderMaterialCol.Weight.ordinal();
	private static final int			sCreated = OMAT_IIF.OrderMaterialCol.Created.ordinal();
	private static final int			sModified = OMAT_IIF.OrderMaterialCol.Modified.ordinal();
	private static final int			sDescription = OMAT_IIF.OrderMaterialCol.Description.ordinal();

	/** Entry i holds the 1-based parameter or column position of sCols[i]. */
	private short[]						iInsIdxs = new short[ sCols.length];
	private short[]						iSelIdxs = new short[ sCols.length];
	private String						iInsStm;
	private String						iSelStm;
	private String						iSelByIDStm;
	private String						iSelByNameStm;

	private DB_TDB						iDB;
	private DB_TTableSchema				iSch;
	private boolean						iOK;

	OMAT_TDB( DB_TDB pDB)
	{	iDB = pDB;
		iOK = CheckDB();
	}

	/** Verifies the table again when the first attempt failed. */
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

	private boolean CheckDB()
	{	if( !iDB.WaitUntilReachable( 100L))
		{	sLogger.error( "Skipping DB-OrderMaterial initialization.");
			return false;
		}
		iSch = iDB.VerifyTable( OMAT_IIF.TableName.OrderMaterialTableName.toString());
		if( iSch == null)
		{	return false;
		}
		iInsStm = iSch.MakeSQLInsert( sCols, iInsIdxs);
		iSelStm = iSch.MakeSQLSelect( null, null, null, sCols, iSelIdxs);
		iSelByIDStm = iSch.MakeSQLSelect( null, sCols[ sID] + " = ?", null, sCols, iSelIdxs);
		iSelByNameStm = iSch.MakeSQLSelect( null, sCols[ sName] + " = ?", null, sCols, iSelIdxs);
		return true;
	}

	/** Stores the order material under a new id, stamped created and modified now; returns it as stored. */
	OMAT_TOrderMaterialWrapper Add( OMAT_TOrderMaterialWrapper pOM)
		throws Exception
	{	RequireValidDatabase();
		String				id = BG_TUtils.UniqueID();
		Date				now = new Date();
		Connection			con = null;
		PreparedStatement	stm = null;
		try
		{	con = iDB.BorrowConnection();
			if( con == null)
			{	throw new Exception( "Check logfile.");
			}
			stm = con.prepareStatement( iInsStm);
			stm.setString( iInsIdxs[ sID], id);
			iDB.setNString( stm, iInsIdxs[ sName], pOM.getName());
			stm.setDouble( iInsIdxs[ sThickness], pOM.getThickness());
			stm.setDouble( iInsIdxs[ sWeight], pOM.getWeight());
			stm.setTimestamp( iInsIdxs[ sCreated], DB_TDB.Date2Timestamp( now));
			stm.setTimestamp( iInsIdxs[ sModified], DB_TDB.Date2Timestamp( now));
			iDB.setNString( stm, iInsIdxs[ sDescription], pOM.getDescription());
			stm.executeUpdate();
		}
		catch( Throwable x)
		{	sLogger.error( "Problem in Add:", x);
			iDB.GiveUpConnection( con);
			con = null;
			throw new Exception( "Problem storing order material " + pOM.getName(), x);
		}
		finally
		{	if( stm != null && con != null)
			{	stm.close();
			}
			iDB.ReturnConnection( con);
		}
		return FindByID( id);
	}

	/** Writes the fields a user edits (name, thickness, weight, description) and stamps modified now. */
	boolean Modify( OMAT_TOrderMaterialWrapper pOM)
		throws Exception
	{	RequireValidDatabase();
		Hashtable<String, Object>	set = new Hashtable<String, Object>();
		set.put( sCols[ sName], pOM.getName());
		set.put( sCols[ sThickness], Double.valueOf( pOM.getThickness()));
		set.put( sCols[ sWeight], Double.valueOf( pOM.getWeight()));
		set.put( sCols[ sModified], new Date());
		if( pOM.getDescription() != null)
		{	set.put( sCols[ sDescription], pOM.getDescription());
		}
		return iDB.UpdateRecords( iSch, ById( pOM.getID()), set) > 0;
	}

	boolean Remove( String pID)
		throws Exception
	{	RequireValidDatabase();
		return iDB.DeleteRecords( iSch, ById( pID)) > 0;
	}

	private static DB_TFilterSet ById( String pID)
	{	DB_TFilterSet		fs = new DB_TFilterSet();
		fs.Add( new DB_TFilter( sCols[ sID], " = ", pID));
		return fs;
	}

	OMAT_TOrderMaterialWrapper FindByID( String pID)
		throws Exception
	{	return Find1( iSelByIDStm, pID);
	}

	OMAT_TOrderMaterialWrapper FindByName( String pName)
		throws Exception
	{	return Find1( iSelByNameStm, pName);
	}

	/** The row the statement selects with pKey as its one parameter, or null. */
	private OMAT_TOrderMaterialWrapper Find1( String pStm, String pKey)
		throws Exception
	{	RequireValidDatabase();
		OMAT_TOrderMaterialWrapper	result = null;
		Connection			con = null;
		PreparedStatement	stm = null;
		try
		{	con = iDB.BorrowConnection();
			if( con == null)
			{	throw new Exception( "Check logfile.");
			}
			stm = con.prepareStatement( pStm);
			iDB.setNString( stm, 1, pKey);
			ResultSet			rs = stm.executeQuery();
			if( rs.next())
			{	result = Row2Data( rs);
			}
			rs.close();
		}
		catch( Throwable x)
		{	String		amsg = "Problem fetching order material " + pKey;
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
	 * Opens a query on the order materials. pSortCols holds indices into sCols (negative for
	 * descending); pClientID ties the query to the client connection. Returns {query id (-1 when
	 * nothing matched), row count}.
	 */
	Vector<Number> QueryStart( DB_TFilterSet pFilters, Vector pSortCols, String pClientID)
		throws Exception
	{	RequireValidDatabase();
		String				obcs = DB_TDB.MakeOrderByClause( sCols, DB_TDB.ShortVec2Arr( pSortCols));
		return iDB.QueryStart( iSelStm, pFilters, iSch, obcs, pClientID);
	}

	/** Rows pFirst to pLast (1-based, inclusive) of an open query. */
	Vector<OMAT_TOrderMaterialWrapper> Query( Integer pQueryID, Integer pFirst, Integer pLast)
		throws Exception
	{	final DB_TDB.DB_TQuery	q = iDB.QueryForID( pQueryID);
		if( q == null)
		{	throw new Exception( "Illegal query ID:" + pQueryID);
		}
		ResultSet			rs = q.GetResultSet();
		int					antrem = pLast.intValue() - pFirst.intValue() + 1;
		Vector<OMAT_TOrderMaterialWrapper>	result = new Vector<OMAT_TOrderMaterialWrapper>( Math.max( antrem, 0) + 1);
		boolean				checkfordel = iDB.IsCheckForDeletedRowsAllowed();
		if( antrem > 0 && rs.absolute( pFirst.intValue()))
		{	do
			{	if( !checkfordel || !rs.rowDeleted())
				{	result.addElement( Row2Data( rs));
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

	private OMAT_TOrderMaterialWrapper Row2Data( ResultSet pRS)
		throws SQLException
	{	OMAT_TOrderMaterialWrapper	om = new OMAT_TOrderMaterialWrapper();
		om.setID( pRS.getString( iSelIdxs[ sID]));
		om.setName( iDB.getNString( pRS, iSelIdxs[ sName]));
		om.setThickness( pRS.getDouble( iSelIdxs[ sThickness]));
		om.setWeight( pRS.getDouble( iSelIdxs[ sWeight]));
		om.setCreated( DB_TDB.Timestamp2Date( pRS.getTimestamp( iSelIdxs[ sCreated])));
		om.setModified( DB_TDB.Timestamp2Date( pRS.getTimestamp( iSelIdxs[ sModified])));
		om.setDescription( iDB.getNString( pRS, iSelIdxs[ sDescription]));
		om.clearDirtyFlags();
		return om;
	}
}
