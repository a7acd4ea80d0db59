package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Base for element server plugins. The framework creates each subclass by class name with a
 * no-argument constructor, injects itself and the script handler, registers it under GetElemTyp()
 * and only then calls Initialize.
 */
public abstract class ELM_IPlugIn
{
	protected ELM_TFW iFW;
	protected ELM_TScriptHandler iScriptHandler;

	//true, if the plugin is started
	private BG_TUInt8 iStarted = new BG_TUInt8( 0 );

	/**
	 * Key under which the framework registers this plugin and routes requests to it; a second
	 * plugin with the same type replaces the first.
	 */
	protected abstract String GetElemTyp();

	void InjectFW( ELM_TFW pFW )
	{
		iFW = pFW;
	}

	void InjectScriptHandler( ELM_TScriptHandler pScriptHandler )
	{
		iScriptHandler = pScriptHandler;
	}

	/**
	 * Gets the proxyprovider to work with proxies to the server
	 * 
	 * @return
	 */
	public ELM_TProxyProvider GetProxyProvider()
	{
		return iFW.GetProxyProvider();
	}

	/**
	 * This routine is called, when a request has to be processed by this plugin. As a return, any service object can be returned.
	 * 
	 * @param pSender
	 * @param pRequest
	 * @return
	 * @throws Exception
	 */
	public abstract Object Process( BGM_TServer pSender, Hashtable<String, Object> pRequest ) throws Exception;

	/**
	 * Figure out if the requested use/action type is allowed (true) or denied (false).
	 * 
	 * @param pElemType
	 * @param pUseType
	 *            - The requested use type
	 * @return true - allowed, false - denied
	 */
	public boolean IsUseAllowed( String pElemType, String pUseType ) throws Exception
	{
		//by default, every use is allowed
		return true;
	}

	// called after the plugin has been registered
	public void Initialize( BG_TTree pReader )
	{
	}

	public void Start()
	{
		// set the started state
		SetStarted( true );
	}

	public void Stop()
	{
		// reset the started state
		SetStarted( false );
	}

	/**
	 * Returns whether the plugin is started. With pTimeout 0 it waits until Start and ignores
	 * interrupts. With a positive timeout it returns after the first wait that ends without an
	 * interrupt, so it may return false after a timeout or any wake-up, including one from Stop.
	 */
	protected boolean WaitUntilStarted( long pTimeout )
	{
		synchronized( iStarted )
		{
			// The flag is checked again because SetStarted(false) also wakes waiters.
			while( iStarted.intValue() <= 0 )
			{
				try
				{
					iStarted.wait( pTimeout ); // 0 means never timeout
					if( pTimeout > 0 )
					{
						// with a timeout, a single wait is enough
						break;
					}
				}
				catch( Throwable iTh )
				{
					// interrupted: keep waiting
				}
			}
		}
		return( iStarted.intValue() > 0 );
	}

	/**
	 * Every change, to started or to stopped, wakes all waiters.
	 */
	protected void SetStarted( boolean pNewState )
	{
		synchronized( iStarted )
		{
			iStarted.setValue( pNewState ? 1 : 0 );
			iStarted.notifyAll();
		}
	}

	/**
	 * Goes through the framework's dispatcher with no sender, so "ElemType" selects the target
	 * plugin and an unknown type throws.
	 */
	public Object DoDirectRPC( Hashtable pRequest ) throws Exception
	{
		return( iFW.Process( null, pRequest ) );
	}

	public Object GetJobInfo( String pCID_JobSN ) throws Exception
	{
		Hashtable iReq = new Hashtable( 5 );
		iReq.put( "ElemType", "job" );
		iReq.put( "M", "jinfo" );
		iReq.put( "P1", pCID_JobSN );
		return( DoDirectRPC( iReq ) );
	}

	protected void UpdateJobInfo( String pCID_JobSN, Hashtable iJob ) throws Exception
	{
		Hashtable iReq = new Hashtable( 5 );
		iReq.put( "ElemType", "job" );
		iReq.put( "M", "jupd" );
		iReq.put( "P1", pCID_JobSN );
		iReq.put( "P2", iJob );
		DoDirectRPC( iReq );
	}

	public Vector InsideJob( BG_TURL pURL ) throws Exception
	{
		Hashtable iReq = new Hashtable( 5 );
		iReq.put( "ElemType", "job" );
		iReq.put( "M", "ij" );
		iReq.put( "P1", pURL );
		iReq.put( "P2", Boolean.TRUE );
		iReq.put( "P3", Boolean.FALSE );
		// A result that is not a Vector throws ClassCastException; null is returned as is.
		return( (Vector) DoDirectRPC( iReq ) );
	}

	/**
	 * check if folder belongs to a job, if so return the id string, otherwise null
	 */
	public String IsFolderOfJob( BG_TURL pFolder ) throws Exception
	{
		Hashtable iReq = new Hashtable( 5 );
		iReq.put( "ElemType", "job" );
		iReq.put( "M", "ifoj" );
		iReq.put( "P1", pFolder );
		// Anything other than a non-empty String, including null, becomes null.
		Object iRet = DoDirectRPC( iReq );
		String iRetStr = null;
		if( iRet instanceof String )
		{
			iRetStr = (String) iRet;
			if( iRetStr.length() <= 0 )
			{
				iRetStr = null;
			}
		}
		return( iRetStr );
	}

	/**
	 * get all jobs under the given key
	 * 
	 * @param pKey
	 * @param pFilterValues
	 * @throws Exception
	 */
	public Vector QueryJobsAll( Object pKey, Vector<Short> pFilterValues ) throws Exception
	{
		Hashtable iReq = new Hashtable( 5 );
		iReq.put( "ElemType", "job" );
		iReq.put( "M", "jqa" );
		iReq.put( "P1", pKey );
		iReq.put( "P2", pFilterValues );
		return( (Vector) DoDirectRPC( iReq ) );
	}

	/**
	 * get customer information
	 * 
	 * @param pCID_CU
	 * @throws Exception
	 */
	public Object GetCustomerInfo( String pCID_CU ) throws Exception
	{
		Hashtable iReq = new Hashtable( 5 );
		iReq.put( "ElemType", "job" );
		iReq.put( "M", "cinfo" );
		iReq.put( "P1", pCID_CU );
		return( DoDirectRPC( iReq ) );
	}

	public Object GetCustomerInfoViaCloudId( String pCID_CU ) throws Exception
	{
		Hashtable iReq = new Hashtable( 5 );
		iReq.put( "ElemType", "job" );
		iReq.put( "M", "cinfovcid" );
		iReq.put( "P1", pCID_CU );
		return( DoDirectRPC( iReq ) );
	}

	/**
	 * create a Customer
	 * 
	 * @param pCustInfo
	 * @return
	 * @throws Exception
	 */
	public String CreateCustomer( Object pCustInfo ) throws Exception
	{
		Hashtable iReq = new Hashtable( 5 );
		iReq.put( "ElemType", "job" );
		iReq.put( "M", "ccrea" );
		iReq.put( "P1", pCustInfo );
		return( (String) DoDirectRPC( iReq ) );
	}

	/**
	 * update a Customer
	 * 
	 * @param pCID_CU
	 * @param pUpdates
	 * @throws Exception
	 */
	public void UpdateCustomer( String pCID_CU, Hashtable pUpdates ) throws Exception
	{
		Hashtable iReq = new Hashtable( 5 );
		iReq.put( "ElemType", "job" );
		iReq.put( "M", "cupd" );
		iReq.put( "P1", pCID_CU );
		iReq.put( "P2", pUpdates );
		DoDirectRPC( iReq );
	}

	/**
	 * Retrieve a misc setting.<br/>
	 * If nothing was found, then null is returned.<br/>
	 * In the other case, the returned data holds the stored information.
	 */
	public byte[] RetrieveMiscSetting( String pSection, String pSetting ) throws Exception
	{
		Hashtable iReq = new Hashtable( 4 );
		iReq.put( "ElemType", "elm" );
		iReq.put( "M", "miscretr" );
		iReq.put( "P1", pSection );
		iReq.put( "P2", pSetting );
		Object iRet = DoDirectRPC( iReq );
		byte[] iRawData = null;
		// A missing block, another result type and an empty block all read as null, so an empty
		// array stored here reads back as null.
		if( iRet instanceof BG_TDataBlock )
		{
			if( ( (BG_TDataBlock) iRet ).GetSize() > 0 )
			{
				//there was data found
				iRawData = ( (BG_TDataBlock) iRet ).GetData();
			}
		}
		return( iRawData );
	}

	/**
	 * Store a misc setting.<br/>
	 * pRawData holds the information to be stored.
	 */
	public void StoreMiscSetting( String pSection, String pSetting, byte[] pRawData ) throws Exception
	{
		Hashtable iReq = new Hashtable( 5 );
		iReq.put( "ElemType", "elm" );
		iReq.put( "M", "miscstore" );
		iReq.put( "P1", pSection );
		iReq.put( "P2", pSetting );
		iReq.put( "P3", new BG_TDataBlock( pRawData ) );
		DoDirectRPC( iReq );
	}

	/**
	 * cross injectables
	 */
	protected Hashtable GetCrossInjectables()
	{
		//return null if not implemented
		return null;
	}

	/**
	 * Receives every entry returned by any plugin's GetCrossInjectables, this plugin's own
	 * included, once all plugins are installed.
	 */
	protected void SetCrossInjectable( String pDataName, Object pData )
	{
		//nothing to do by default (base class will just ignore these calls)
	}
}
