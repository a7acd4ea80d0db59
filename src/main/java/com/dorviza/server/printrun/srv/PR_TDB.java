/*
 * Maps print run wrappers to rows of the print run table and back, through the framework database
 * object. The constructor runs CheckDB, which verifies the table and builds the insert and select
 * statements and the parameter and column positions the other methods rely on. Create, Delete,
 * Fetch and QueryStart call RequireValidDatabase, which re-runs CheckDB while it has not yet
 * succeeded and throws if it still fails. Create binds each column by the Java type of its value,
 * Row2Data reads every non-null column into a fresh wrapper, and queries are opened, paged and
 * closed by id through DB_TDB.
 */
package com.dorviza.server.printrun.srv;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TOrderBy;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;
import com.dorviza.server.printrun.clt.PR_IIF;
import com.dorviza.server.printrun.clt.PR_TWrapper;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Database access for the print run plug-in: the table PrintRuns of PR_IIF, one row per print
 * run, a column per PR_IIF.PrintRunCol. A new print run stores the values its wrapper marks as
 * set (PR_TWrapper.getDirtyValues); the other columns stay empty and read back as the wrapper's
 * defaults.
 */
class PR_TDB
{
	private static Logger				sLogger = Logger.getLogger( PR_TDB.class);
	/**
	 * Cached once because each call of values() returns a new array; its order matches sCols, so
	 * Row2Data can switch on sColEnum[i] for column i.
	 */
	private static final PR_IIF.PrintRunCol[]	sColEnum = PR_IIF.PrintRunCol.values();
	/**
	 * Column names are the constants' toString values, indexed by ordinal, so sCols[sID] is the ID
	 * column.
	 */
	static final String[]				sCols = new String[ sColEnum.length];
	static
	{	for( int i = 0; i < sColEnum.length; ++i)
		{	sCols[ i] = sColEnum[ i].toString();
		}
	}
	private static final int			sID = PR_IIF.PrintRunCol.ID.ordinal();

	/** Entry i holds the 1-based parameter or column position of sCols[i]. */
	private short[]						iInsIdxs = new short[ sCols.length];
	/**
	 * Both select statements fill this one array; CheckDB builds them from the same sCols list, so
	 * the positions agree and Row2Data can read rows from either.
	 */
	private short[]						iSelIdxs = new short[ sCols.length];
	/**
	 * The statements stay null and the index arrays all zero until CheckDB succeeds;
	 * RequireValidDatabase guards the methods that use them.
	 */
	private String						iInsStm;
	private String						iSelStm;
	private String						iSelByIDStm;

	private DB_TDB						iDB;
	private DB_TTableSchema				iSch;
	/**
	 * False until a CheckDB call succeeds; while false, each IsOK call tries again.
	 */
	private boolean						iOK;

	PR_TDB( DB_TDB pDB)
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
		{	sLogger.error( "Skipping DB-PrintRun initialization.");
			return false;
		}
		iSch = iDB.VerifyTable( PR_IIF.TableName.PRINTRUNS.toString());
		// A null schema means verification failed, so CheckDB reports false and builds no
		// statements.
		if( iSch == null)
		{	return false;
		}
		// Create binds by the positions written here, not by loop order.
		iInsStm = iSch.MakeSQLInsert( sCols, iInsIdxs);
		iSelStm = iSch.MakeSQLSelect( null, null, null, sCols, iSelIdxs);
		iSelByIDStm = iSch.MakeSQLSelect( null, sCols[ sID] + " = ?", null, sCols, iSelIdxs);
		return true;
	}

	/** Stores the print run under a new id, created now unless it has a creation date; returns the id. */
	String Create( PR_TWrapper pPR)
		throws Exception
	{	RequireValidDatabase();
		String				id = BG_TUtils.UniqueID();
		// The values the wrapper marks as set, keyed by column name; the puts below add ID, JID,
		// CreationDate and State whatever their flags, so these four columns are written even for
		// a wrapper with no changes.
		Map<String, Object>	values = pPR.getDirtyValues();
		values.put( sCols[ sID], id);
		values.put( PR_IIF.PrintRunCol.JID.toString(), pPR.getJid());
		// Example: a wrapper without a creation date gets the current time, stored as a timestamp
		// by the Date branch below.
		values.put( PR_IIF.PrintRunCol.CreationDate.toString(), pPR.getCreationDate() != null ? pPR.getCreationDate() : new Date());
		values.put( PR_IIF.PrintRunCol.State.toString(), Integer.valueOf( pPR.getState()));
		Connection			con = null;
		PreparedStatement	stm = null;
		try
		{	con = iDB.BorrowConnection();
			if( con == null)
			{	throw new Exception( "Check logfile.");
			}
			stm = con.prepareStatement( iInsStm);
			// Walks every column, not just the map's keys, so each insert parameter gets bound; a
			// column missing from the map gets SQL NULL.
			for( int i = 0; i < sCols.length; ++i)
			{	Object				v = values.get( sCols[ i]);
				int					idx = iInsIdxs[ i];
				// The value's type decides the binding: null becomes SQL NULL of the type the
				// schema reports, a Date a timestamp, a Boolean the short 1 or 0 that Row2Data
				// reads back as getShort() != 0, a data block its bytes, a String goes through the
				// database's setNString, anything else through setObject.
				if( v == null)
				{	stm.setNull( idx, iSch.GetColumnType( sCols[ i]));
				}
				else if( v instanceof Date)
				{	stm.setTimestamp( idx, DB_TDB.Date2Timestamp( (Date) v));
				}
				else if( v instanceof Boolean)
				{	stm.setShort( idx, (short) (((Boolean) v).booleanValue() ? 1 : 0));
				}
				else if( v instanceof BG_TDataBlock)
				{	stm.setBytes( idx, ((BG_TDataBlock) v).GetData());
				}
				else if( v instanceof String)
				{	iDB.setNString( stm, idx, (String) v);
				}
				else
				{	stm.setObject( idx, v);
				}
			}
			stm.executeUpdate();
		}
		catch( Throwable x)
		{	sLogger.error( "Problem in Create:", x);
			iDB.GiveUpConnection( con);
			// Nulling con makes the finally block skip closing the statement and pass null, not
			// the given-up connection, to ReturnConnection.
			con = null;
			throw new Exception( "Problem storing print run " + pPR.getName(), x);
		}
		finally
		{	if( stm != null && con != null)
			{	stm.close();
			}
			iDB.ReturnConnection( con);
		}
		// Only the id is returned; the plug-in fetches the stored row itself.
		return id;
	}

	boolean Delete( String pID)
		throws Exception
	{	RequireValidDatabase();
		DB_TFilterSet		fs = new DB_TFilterSet();
		fs.Add( new DB_TFilter( sCols[ sID], " = ", pID));
		// True when at least one row matched the id.
		return iDB.DeleteRecords( iSch, fs) > 0;
	}

	/** The print run with the given id, or null. */
	PR_TWrapper Fetch( String pID)
		throws Exception
	{	RequireValidDatabase();
		PR_TWrapper			result = null;
		Connection			con = null;
		PreparedStatement	stm = null;
		try
		{	con = iDB.BorrowConnection();
			if( con == null)
			{	throw new Exception( "Check logfile.");
			}
			stm = con.prepareStatement( iSelByIDStm);
			// The by-id statement has a single placeholder, so position 1 is the id; only the
			// first matching row is read.
			stm.setString( 1, pID);
			ResultSet			rs = stm.executeQuery();
			if( rs.next())
			{	result = Row2Data( rs);
			}
			rs.close();
		}
		catch( Throwable x)
		{	String		amsg = "Problem fetching print run " + pID;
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

	/** Opens a query on the print runs; returns {query id (-1 when nothing matched), row count}. */
	Vector<Number> QueryStart( DB_TFilterSet pFilters, DB_TOrderBy pOrderBy, String pClientID)
		throws Exception
	{	RequireValidDatabase();
		return iDB.QueryStart( iSelStm, pFilters, iSch, pOrderBy == null ? null : pOrderBy.AsString(), pClientID);
	}

	/** pCount print runs of an open query from row pFirst (1-based) on. */
	Vector<PR_TWrapper> Query( Integer pQueryID, Integer pFirst, Integer pCount)
		throws Exception
	{	final DB_TDB.DB_TQuery	q = iDB.QueryForID( pQueryID);
		if( q == null)
		{	throw new Exception( "Illegal query ID:" + pQueryID);
		}
		ResultSet			rs = q.GetResultSet();
		// Example: pFirst 11 and pCount 10 position on row 11 and collect rows until ten are taken
		// or the result ends; rows reported deleted are skipped without counting, so later rows
		// take their places. A count of zero or less, or a start beyond the last row where
		// absolute returns false, gives an empty vector.
		int					antrem = pCount.intValue();
		Vector<PR_TWrapper>	result = new Vector<PR_TWrapper>( Math.max( antrem, 0) + 1);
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

	/** Sets the wrapper's field of every column that holds a value; empty columns keep its default. */
	private PR_TWrapper Row2Data( ResultSet pRS)
		throws Exception
	{	PR_TWrapper			pr = new PR_TWrapper();
		for( int i = 0; i < sCols.length; ++i)
		{	int					idx = iSelIdxs[ i];
			// SQL NULL columns are skipped so they keep the wrapper's defaults; this also keeps
			// getInt and getDouble from turning them into 0 and valueOf from receiving null.
			if( pRS.getObject( idx) == null)
			{	continue;
			}
			switch( sColEnum[ i])
			{	case ID:				pr.setId( pRS.getString( idx)); break;
				case JID:				pr.setJid( pRS.getString( idx)); break;
				case Name:				pr.setName( iDB.getNString( pRS, idx)); break;
				case CreationDate:		pr.setCreationDate( DB_TDB.Timestamp2Date( pRS.getTimestamp( idx))); break;
				case DueDate:			pr.setDueDate( DB_TDB.Timestamp2Date( pRS.getTimestamp( idx))); break;
				case Description:		pr.setDescription( iDB.getNString( pRS, idx)); break;
				case PressMaterial:		pr.setPressMaterial( iDB.getNString( pRS, idx)); break;
				case OrderMaterialID:	pr.setOrderMaterialID( pRS.getString( idx)); break;
				case ProductionPlan:	pr.setProductionPlan( iDB.getNString( pRS, idx)); break;
				case Die:				pr.setDie( pRS.getString( idx)); break;
				case RepeatHSize:		pr.setRepeatWidth( pRS.getDouble( idx)); break;
				case RepeatVSize:		pr.setRepeatLength( pRS.getDouble( idx)); break;
				case LeadIn:			pr.setLeadIn( pRS.getInt( idx)); break;
				case LeadOut:			pr.setLeadOut( pRS.getInt( idx)); break;
				case RollHeader:		pr.setRollHeader( pRS.getInt( idx)); break;
				case RollTrailer:		pr.setRollTrailer( pRS.getInt( idx)); break;
				case RollLength:		pr.setRollLength( pRS.getInt( idx)); break;
				case FillMode:			pr.setFillMode( iDB.getNString( pRS, idx)); break;
				case TaskID:			pr.setTaskID( pRS.getString( idx)); break;
				case State:				pr.setState( pRS.getInt( idx)); break;
				case State1:			pr.setState1( pRS.getInt( idx)); break;
				case State2:			pr.setState2( pRS.getInt( idx)); break;
				case State3:			pr.setState3( pRS.getInt( idx)); break;
				case StatusDetails:		pr.setStatusDetails( iDB.getNString( pRS, idx)); break;
				case NDieRows:			pr.setNDieRows( pRS.getInt( idx)); break;
				case DieRepeatMode:		pr.setDieRepeatMode( iDB.getNString( pRS, idx)); break;
				case DieOffsetH:		pr.setDieOffsetH( pRS.getDouble( idx)); break;
				// Enum columns hold constant names; a name the enum lacks makes valueOf throw
				// IllegalArgumentException, which ends the read.
				case DieToRepeatAnchor:	pr.setDieToRepeatAnchor( PR_IIF.Anchor.valueOf( pRS.getString( idx))); break;
				case MarkSet:			pr.setMarkSet( iDB.getNString( pRS, idx)); break;
				case ColorStrategy:		pr.setColorStrategy( iDB.getNString( pRS, idx)); break;
				case InkSet:			pr.setInkSet( iDB.getNString( pRS, idx)); break;
				case PressName:			pr.setPressName( iDB.getNString( pRS, idx)); break;
				case PressCategory:		pr.setPressCategory( iDB.getNString( pRS, idx)); break;
				case PressTicket:		pr.setPressTicket( iDB.getNString( pRS, idx)); break;
				case CustomerID:		pr.setCustomerID( iDB.getNString( pRS, idx)); break;
				case PressTicketType:	pr.setPressTicketType( PR_IIF.PressTicketType.valueOf( pRS.getString( idx))); break;
				case RunLength:			pr.setRunLength( pRS.getDouble( idx)); break;
				// Blob positions start at 1; the whole value is read as one array, its length cast
				// to int, and decoded as UTF-8 text.
				case LaneInfoData:		Blob	lane = pRS.getBlob( idx);
										pr.setLaneInfo( new String( lane.getBytes( 1L, (int) lane.length()), StandardCharsets.UTF_8)); break;
				case GamutCheckStatus:	pr.setGamutCheckStatus( PR_IIF.GamutCheckStatus.valueOf( pRS.getString( idx))); break;
				case DieCutTrafo:		pr.setDieCutTrafo( PR_IIF.Transformation.valueOf( pRS.getString( idx))); break;
				case TemplateType:		pr.setTemplateType( PR_IIF.TemplateType.valueOf( pRS.getString( idx))); break;
				case ProductionType:	pr.setProductionType( PR_IIF.ProductionType.valueOf( pRS.getString( idx))); break;
				case OPID:				pr.setOPID( pRS.getString( idx)); break;
				case WFID:				pr.setWFID( pRS.getString( idx)); break;
				case Visible:			pr.setVisible( pRS.getShort( idx) != 0); break;
				case Comments:			pr.setComments( iDB.getNString( pRS, idx)); break;
				default:				break; // Data: not part of the wrapper
			}
		}
		// Clears the dirty flags so the fields just read do not count as values marked as set.
		pr.ClearDirtyFlags();
		return pr;
	}
}
