package com.dorviza.server.die.srv;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.dorviza.server.die.clt.DIE_EException;
import com.dorviza.server.die.clt.DIE_IIF;
import com.dorviza.server.die.clt.DIE_TDieWrapper;
import com.dorviza.server.die.clt.DIE_TGridWrapper;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * PlugIn container class, responsible for handling the die requests of DIE_TProxy (ElemType
 * "die"): the members of DIE_IManager its callers use (CreateData adds dies with a grid, lists
 * and removes them). Changes are broadcast as the DieCreated/DieRemoved/GridCreated events of
 * DIE_IIF.
 */
public class DIE_TPlugIn extends ELM_IPlugIn
{
	private static Logger	sLogger = Logger.getLogger( DIE_TPlugIn.class);

	/** Database wrapper for handling the die and grid tables */
	private DIE_TDB			iDB;

	protected String GetElemTyp()
	{	return DIE_IIF.sDieElemType;
	}

	public void Initialize( BG_TTree pConfig)
	{	iDB = new DIE_TDB( iFW.GetDB());
	}

	/** Dispatches on the method name in "M", with arguments in "P1" to "P3"; an unknown name throws. */
	public Object Process( BGM_TServer pConnMgr, Hashtable pRequest)
		throws Exception
	{	String			mthd = (String) pRequest.get( DIE_IIF.sMeth);
		sLogger.debug( "Process: " + mthd);
		iDB.IsOK(); // not interested in the return code

		if( DIE_IIF.sAddDie.equals( mthd))
		{	DIE_TDieWrapper	die = (DIE_TDieWrapper) pRequest.get( DIE_IIF.sP1);
			if( iDB.FindByName( die.getName()) != null)
			{	throw new DIE_EException.DieNameExists( die.getName());
			}
			die = iDB.FindByID( iDB.AddDie( die));
			Broadcast( DIE_IIF.sDieCreated, die);
			return die;
		}
		else if( DIE_IIF.sDelDie.equals( mthd))
		{	DIE_TDieWrapper	die = iDB.FindByID( (String) pRequest.get( DIE_IIF.sP1));
			boolean			removed = die != null && iDB.RemoveDie( die.getID());
			if( removed)
			{	Broadcast( DIE_IIF.sDieRemoved, die);
			}
			return Boolean.valueOf( removed);
		}
		else if( DIE_IIF.sFindDieByID.equals( mthd))
		{	return iDB.FindByID( (String) pRequest.get( DIE_IIF.sP1));
		}
		else if( DIE_IIF.sFindDieByName.equals( mthd))
		{	return iDB.FindByName( (String) pRequest.get( DIE_IIF.sP1));
		}
		else if( DIE_IIF.sAddGrid.equals( mthd))
		{	DIE_TGridWrapper	grid = (DIE_TGridWrapper) pRequest.get( DIE_IIF.sP1);
			if( iDB.FindByID( grid.getDieID()) == null)
			{	throw new Exception( "No die " + grid.getDieID());
			}
			if( !iDB.AddGrid( grid))
			{	throw new DIE_EException.GridNameExists( grid.getGridName());
			}
			Broadcast( DIE_IIF.sGridCreated, grid);
			return grid;
		}
		else if( DIE_IIF.sQueryDiesOpen.equals( mthd))
		{	DB_TFilterSet	filterset = (DB_TFilterSet) pRequest.get( DIE_IIF.sP1);
			Vector			sortcols = (Vector) pRequest.get( DIE_IIF.sP2);
			// the client id ties the query to this connection
			String			clid = pConnMgr.ClientConnectionOf( pRequest).GetID();
			return iDB.QueryStart( filterset, sortcols, clid);
		}
		else if( DIE_IIF.sQueryDiesGet.equals( mthd))
		{	return iDB.Query( (Integer) pRequest.get( DIE_IIF.sP1), (Integer) pRequest.get( DIE_IIF.sP2),
						(Integer) pRequest.get( DIE_IIF.sP3));
		}
		else if( DIE_IIF.sQueryDiesClose.equals( mthd))
		{	return iDB.QueryClose( (Integer) pRequest.get( DIE_IIF.sP1));
		}
		throw new Exception( "Que? " + mthd);
	}

	private void Broadcast( String pOperation, Object pInst)
	{	iFW.BroadcastEvent( iFW.CreateEvent( DIE_IIF.sDieElemType, pOperation, "Inst", pInst));
	}
}
