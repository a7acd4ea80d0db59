package com.dorviza.server.ordermaterial.srv;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.dorviza.server.ordermaterial.clt.OMAT_EException;
import com.dorviza.server.ordermaterial.clt.OMAT_IIF;
import com.dorviza.server.ordermaterial.clt.OMAT_TOrderMaterialWrapper;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * PlugIn container class, responsible for handling the order material requests of OMAT_TProxy
 * (ElemType "ordermaterial"): the members of OMAT_IManager its callers use (Pilot's order
 * material view and edit dialog, the product properties, CreateData). Changes are broadcast as
 * the OrderMaterialCreated/Updated/Removed events of OMAT_IIF.
 */
public class OMAT_TPlugIn extends ELM_IPlugIn
{
	private static Logger	sLogger = Logger.getLogger( OMAT_TPlugIn.class);

	/** Database wrapper for handling the order material table */
	private OMAT_TDB		iDB;

	protected String GetElemTyp()
	{	return OMAT_IIF.sOrderMaterialElemType;
	}

	public void Initialize( BG_TTree pConfig)
	{	iDB = new OMAT_TDB( iFW.GetDB());
	}

	/** Dispatches on the method name in "M", with arguments in "P1" to "P3"; an unknown name throws. */
	public Object Process( BGM_TServer pConnMgr, Hashtable pRequest)
		throws Exception
	{	String			mthd = (String) pRequest.get( OMAT_IIF.sMeth);
		sLogger.debug( "Process: " + mthd);
		iDB.IsOK(); // not interested in the return code

		if( OMAT_IIF.sAddOrderMaterial.equals( mthd))
		{	OMAT_TOrderMaterialWrapper	om = (OMAT_TOrderMaterialWrapper) pRequest.get( OMAT_IIF.sP1);
			if( iDB.FindByName( om.getName()) != null)
			{	throw new OMAT_EException.OrderMaterialNameExists( om.getName());
			}
			om = iDB.Add( om);
			Broadcast( OMAT_IIF.sOrderMaterialCreated, om);
			return om;
		}
		else if( OMAT_IIF.sModifyOrderMaterial.equals( mthd))
		{	OMAT_TOrderMaterialWrapper	om = (OMAT_TOrderMaterialWrapper) pRequest.get( OMAT_IIF.sP1);
			OMAT_TOrderMaterialWrapper	named = iDB.FindByName( om.getName());
			if( named != null && !named.getID().equals( om.getID()))
			{	throw new OMAT_EException.OrderMaterialNameExists( om.getName());
			}
			if( !iDB.Modify( om))
			{	throw new Exception( "No order material " + om.getID());
			}
			om = iDB.FindByID( om.getID());
			Broadcast( OMAT_IIF.sOrderMaterialUpdated, om);
			return om;
		}
		else if( OMAT_IIF.sFindOrderMaterialByID.equals( mthd))
		{	return iDB.FindByID( (String) pRequest.get( OMAT_IIF.sP1));
		}
		else if( OMAT_IIF.sFindOrderMaterialByName.equals( mthd))
		{	return iDB.FindByName( (String) pRequest.get( OMAT_IIF.sP1));
		}
		else if( OMAT_IIF.sRemoveOrderMaterial.equals( mthd))
		{	OMAT_TOrderMaterialWrapper	om = iDB.FindByID( (String) pRequest.get( OMAT_IIF.sP1));
			boolean			removed = om != null && iDB.Remove( om.getID());
			if( removed)
			{	Broadcast( OMAT_IIF.sOrderMaterialRemoved, om);
			}
			return Boolean.valueOf( removed);
		}
		else if( OMAT_IIF.sStartOrderMaterialQuery.equals( mthd))
		{	DB_TFilterSet	filterset = (DB_TFilterSet) pRequest.get( OMAT_IIF.sP1);
			Vector			sortcols = new Vector( (List) pRequest.get( OMAT_IIF.sP2));
			// the client id ties the query to this connection
			String			clid = pConnMgr.ClientConnectionOf( pRequest).GetID();
			return iDB.QueryStart( filterset, sortcols, clid);
		}
		else if( OMAT_IIF.sGetOrderMaterialQuery.equals( mthd))
		{	return iDB.Query( (Integer) pRequest.get( OMAT_IIF.sP1), (Integer) pRequest.get( OMAT_IIF.sP2),
						(Integer) pRequest.get( OMAT_IIF.sP3));
		}
		else if( OMAT_IIF.sStopOrderMaterialQuery.equals( mthd))
		{	return iDB.QueryClose( (Integer) pRequest.get( OMAT_IIF.sP1));
		}
		throw new Exception( "Que? " + mthd);
	}

	private void Broadcast( String pOperation, OMAT_TOrderMaterialWrapper pOM)
	{	iFW.BroadcastEvent( iFW.CreateEvent( OMAT_IIF.sOrderMaterialElemType, pOperation, "Inst", pOM));
	}
}
