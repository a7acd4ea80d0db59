/*
 * Calls session beans on a remote application server through one BGM_TClient bound to the
 * "ApplicationServer" service. The typed helpers pass a bean path, a method name and arguments to
 * one of three public query overloads. Each overload turns its input into a Vector of argument
 * class names and a Vector of values. All of them then reach the private query, which packs
 * everything into a Hashtable and sends it by RPC. Results come back as plain Objects that callers
 * cast, and updateImpFile chains two such calls.
 */
package com.ralletor.bg.core.server.jboss;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

public class JBoss_TProxy 
{
	/**
	 * Created once in the constructor and used for every RPC in this class.
	 */
	protected BGM_TClient iSrv;
	
	/**
	 * Outcome codes of an imposition check: 0 means valid, and 1 to 7 name the reason it is not.
	 */
	public static final int CHECK_IMPOSITION_VALID = 0;
	public static final int CHECK_IMPOSITION_INVALID_IMPOSITION_NOT_EXISTS = 1;
	public static final int CHECK_IMPOSITION_INVALID_NO_IMP_FILE_ASSIGNED = 2;
	public static final int CHECK_IMPOSITION_INVALID_NO_SMART_ID_ASSIGNED = 3;
	public static final int CHECK_IMPOSITION_INVALID_IMP_FILE_NOT_MATCH = 4;
	public static final int CHECK_IMPOSITION_INVALID_SMART_ID_NOT_MATCH = 5;
	public static final int CHECK_IMPOSITION_INVALID = 6;
	public static final int CHECK_IMPOSITION_INVALID_IMP_FILE = 7;
	/**
	 * Outcome codes of an automatic imposition run; they start again at 0, so a bare int does not
	 * show which of the two sets it belongs to.
	 */
	public static final int AUTOIMP_EXECUTED_SUCCESSFULLY = 0;
	public static final int AUTOIMP_IMPOSITION_NOT_EXISTS = 1; 
	public static final int AUTOIMP_NO_JOB_FOLDER = 2;
	public static final int AUTOIMP_JDF_EXPORT_FAILED = 3; 
	public static final int AUTOIMP_NO_TICKET = 4;
	public static final int AUTOIMP_SYNC_FINISHED_OK = 5; 
	public static final int AUTOIMP_SYNC_FINISHED_WARNING = 6; 
	public static final int AUTOIMP_SYNC_FINISHED_ERROR = 7;
	public static final int AUTOIMP_FAILED = 8;
	

	//------------------------------------------------------------------------------
	public JBoss_TProxy( String aServerURL ) throws Exception
	{
		// Any exception from creating the client propagates, so no proxy exists without a client.
		iSrv = new BGM_TClient( aServerURL, "ApplicationServer" );
	}
	//------------------------------------------------------------------------------
	public void CancelConnection()
	{
		iSrv.CancelConnection();
	}

	//------------------------------------------------------------------------------
	public int updateImpFile(BG_TURL pTURL) throws Exception
	{
			// The job id comes from a separate remote lookup, so this method costs two RPCs and
			// fails if either one fails.
			String jobId = getJobId(pTURL);
			Object os[] = new Object[2];
			os[0] = jobId;
			os[1] = pTURL;
			// Cast to Number rather than Integer, so any numeric reply is accepted; a null reply
			// would throw NullPointerException at intValue.
			Number updateResult = (Number) query("com.dorviza.print.fasttrack.server.session.warehouse/PagelistManagerService", "updateImpFile", new Class[] { String.class, BG_TURL.class }, os);
			return updateResult.intValue();
	}

	//------------------------------------------------------------------------------
	public String getJobId(BG_TURL pTURL) throws Exception
	{
		return (String) query("com.dorviza.print.fasttrack.server.session.warehouse/FileManagerService", "getJobIdFromUrl", new Class[]{BG_TURL.class}, new Object[]{pTURL}); 
	}

	//------------------------------------------------------------------------------
	public String getJobId(String aParentId, String aElementName) throws Exception
	{
		// Resolves the job id from a parent id and an element name instead of from a URL.
		return (String) query("com.dorviza.print.fasttrack.server.session.warehouse/EntityConvertorService", "getJobIdOfElement", new Class[]{String.class, String.class}, new Object[]{aParentId, aElementName}); 
	}

	//------------------------------------------------------------------------------
	public void backupJob( String aJobId, BG_TURL aTURL ) throws Exception
	{
		// The reply is discarded, so only an exception signals failure.
		query( "com.dorviza.print.fasttrack.server.session.warehouse/JobManagerService", "backupJob", 
					new Class[] { String.class, BG_TURL.class }, new Object[] { aJobId, aTURL } );
	}

	//------------------------------------------------------------------------------
	public void restoreJob( String aJobId, BG_TURL aSrcTURL, BG_TURL aDstTURL ) throws Exception
	{
		query( "com.dorviza.print.fasttrack.server.session.warehouse/JobManagerService", "restoreJob", 
					new Class[] { String.class, BG_TURL.class, BG_TURL.class }, new Object[] { aJobId, aSrcTURL, aDstTURL } );
	}

	//------------------------------------------------------------------------------
	public void applyCFSDBSettings() throws Exception
	{
		// The empty Vectors select the private overload directly, and the remote method is called
		// with no arguments.
		query("com.dorviza.print.fasttrack.server.session.warehouse/DBConfigurationService", "adaptXMLDataSource", new Vector(), new Vector());
	}

	//------------------------------------------------------------------------------
	// query the application server
	//------------------------------------------------------------------------------
	public Object query( String aBeanName, String aMethodName, Object[] aNoTypedArgs ) throws Exception
	{
		Vector lArgs = new Vector();
		Vector lArgTypes = new Vector();
	
		// A null array sends the call with no arguments.
		if( aNoTypedArgs != null )
		{
			for( int i = 0; i < aNoTypedArgs.length; i++ )
			{
				// A Class element stands for a null argument of that type; for example {"x",
				// Integer.class} sends args ["x", null] with types [java.lang.String,
				// java.lang.Integer]. A plain null element would throw NullPointerException at
				// getClass.
				if( aNoTypedArgs[ i ] instanceof Class )
				{
					lArgs.addElement( null );
					lArgTypes.addElement( ((Class)aNoTypedArgs[ i ]).getName() );
				}
				else
				{
					lArgs.addElement( aNoTypedArgs[ i ] );
					lArgTypes.addElement( aNoTypedArgs[ i ].getClass().getName() );
				}
			}
		}
		
		return query( aBeanName, aMethodName, lArgTypes, lArgs );
	}

	public Object query( String aBeanName, String aMethodName,
			String aArgTypes[], Object aArgs[ ] ) throws Exception
	{
		Vector lArgs = new Vector();
		Vector lArgTypes = new Vector();

		if( aArgs != null && aArgTypes != null )
		{
			// Entries beyond the shorter array are dropped; with 3 args and 2 types only the first
			// two pairs are sent.
			for( int i = 0; i < Math.min( aArgs.length, aArgTypes.length ); i++ )
			{
				lArgs.addElement( aArgs[ i ] );
				lArgTypes.addElement( aArgTypes[ i ] );
			}
		}
		return query( aBeanName, aMethodName, lArgTypes, lArgs );
	}

	public Object query( String aBeanName, String aMethodName,
			Class[ ] aArgTypes, Object aArgs[ ] ) throws Exception
	{
		Vector lArgs = new Vector();
		Vector lArgTypes = new Vector();
		
		if( aArgs != null && aArgTypes != null )
		{
			for( int i = 0; i < Math.min( aArgs.length, aArgTypes.length ); i++ )
			{
				lArgs.addElement( aArgs[ i ] );
				// Types travel as class names such as java.lang.String, not as Class objects.
				lArgTypes.addElement( aArgTypes[ i ].getName() );
			}
		}
		return query( aBeanName, aMethodName, lArgTypes, lArgs );
	}

	private Object query( String aBeanName, String aMethodName, Vector aArgTypes, Vector aArgs ) throws Exception
	{
		
		// The two Vectors must have the same length and order; each public overload ensures this
		// by adding values and types in pairs.
		Hashtable params = new Hashtable();
		params.put("BeanName", aBeanName );
		params.put("MethodName", aMethodName );
		params.put("ArgClasses", aArgTypes );
		params.put("Args", aArgs );

		// The caller blocks until a reply arrives or the 180000 ms limit passes.
		return iSrv.RPC(180000, params); 	//3 min. timeout
	}
}
//------------------------------------------------------------------------------
