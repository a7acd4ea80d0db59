package com.dorviza.server.printrun.srv;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TOrderBy;
import com.dorviza.server.printrun.clt.PR_IIF;
import com.dorviza.server.printrun.clt.PR_TWrapper;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * PlugIn container class, responsible for handling the print run requests of PR_TProxy (ElemType
 * "pr"): the members of PR_IPrintRunHandler its callers use (CreateData creates print runs for its
 * jobs, lists and deletes them). Changes are broadcast as the PrintRunCreated/PrintRunDeleted
 * events of PR_IIF.
 */
public class PR_TPlugIn extends ELM_IPlugIn
{
	private static Logger	sLogger = Logger.getLogger( PR_TPlugIn.class);

	/** Database wrapper for handling the print run table */
	private PR_TDB			iDB;

	protected String GetElemTyp()
	{	return PR_IIF.sElemTyp;
	}

	public void Initialize( BG_TTree pConfig)
	{	iDB = new PR_TDB( iFW.GetDB());
	}

	/** Dispatches on the method name in "M", with arguments in "P1" to "P3"; an unknown name throws. */
	public Object Process( BGM_TServer pConnMgr, Hashtable pRequest)
		throws Exception
	{	String			mthd = (String) pRequest.get( "M");
		sLogger.debug( "Process: " + mthd);
		iDB.IsOK(); // not interested in the return code

		if( PR_IIF.sPRCreate.equals( mthd))
		{	String			id = iDB.Create( (PR_TWrapper) pRequest.get( "P1"));
			Broadcast( PR_IIF.sPrintRunCreated, iDB.Fetch( id));
			return id;
		}
		else if( PR_IIF.sPRFetch.equals( mthd))
		{	return iDB.Fetch( (String) pRequest.get( "P1"));
		}
		else if( PR_IIF.sPRDelete.equals( mthd))
		{	PR_TWrapper		pr = iDB.Fetch( (String) pRequest.get( "P1"));
			boolean			deleted = pr != null && iDB.Delete( pr.getId());
			if( deleted)
			{	Broadcast( PR_IIF.sPrintRunDeleted, pr);
			}
			return Boolean.valueOf( deleted);
		}
		else if( PR_IIF.sPRQueryStart.equals( mthd))
		{	DB_TFilterSet	filterset = (DB_TFilterSet) pRequest.get( "P1");
			DB_TOrderBy		orderby = (DB_TOrderBy) pRequest.get( "P2");
			// the client id ties the query to this connection
			String			clid = pConnMgr.ClientConnectionOf( pRequest).GetID();
			return iDB.QueryStart( filterset, orderby, clid);
		}
		else if( PR_IIF.sPRQueryFetch.equals( mthd))
		{	return iDB.Query( (Integer) pRequest.get( "P1"), (Integer) pRequest.get( "P2"), (Integer) pRequest.get( "P3"));
		}
		else if( PR_IIF.sPRQueryClose.equals( mthd))
		{	return iDB.QueryClose( (Integer) pRequest.get( "P1"));
		}
		throw new Exception( "Que? " + mthd);
	}

	private void Broadcast( String pOperation, PR_TWrapper pPR)
	{	iFW.BroadcastEvent( iFW.CreateEvent( PR_IIF.sElemTyp, pOperation, "Inst", pPR));
	}
}
