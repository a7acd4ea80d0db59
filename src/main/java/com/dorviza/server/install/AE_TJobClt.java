/*
 * Runs job commands from an install script element against a job master. Process walks the
 * element's children in document order, logs the text of each echo element and passes each cmd
 * element to ProcessCmd, which chooses resurrectjob or deletejob from the nam attribute. Both
 * handlers read a src child, resolve it through the shared AE_TEnvHandler and turn it into a
 * BG_TURL. They then open a J_TProxy to iMaster for a single call and cancel that connection in a
 * finally block. Any problem is thrown as an Exception, which stops the rest of the element; the
 * int results are always 0.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TProxy;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TJobClt
{
	private static final Logger
		sLogger = Logger.getLogger( AE_TJobClt.class );


	private AE_TEnvHandler
	 iEnvHandler;

	/**
	 * Master passed to each J_TProxy this class creates; a fresh proxy is opened for every command
	 * rather than kept between commands.
	 */
	private String
		iMaster;


	AE_TJobClt( AE_TEnvHandler aEnvHandler, String aMaster )
	{
		iEnvHandler = aEnvHandler;
		iMaster = aMaster;
	}


	int Process( Element aEl ) throws Exception
	{
		int
			result = 0;

	Node
			child;
	Element
			childel;
	String
			childname;


		child = aEl.getFirstChild();

		while ( child != null )
		{
			if ( child.getNodeType() == Node.ELEMENT_NODE )
			{
				childel = (Element)child;
				childname = childel.getNodeName();

				// Elements other than echo and cmd, and all text or comment nodes, are skipped
				// without notice.
				if ( "echo".equals(childname) )
					sLogger.info( AE_TUtl.GetElText(childel) );
				else if ( "cmd".equals(childname) )
					ProcessCmd( childel );
			}

			child = child.getNextSibling();
		}

		return result;
	}




	private int ProcessCmd( Element aEl ) throws Exception
	{
		int
			result = 0;

	String
			cmdname = aEl.getAttribute( "nam" );



		// DOM getAttribute returns an empty string for an absent attribute, so the length test is
		// what catches a cmd element without nam.
		if ( cmdname == null || cmdname.length() <= 0 )
			throw new Exception( "Problem in jobclt element: no cmd specified." );


		if ( "resurrectjob".equals( cmdname ) )
			DoResurrectJob( aEl );
		else if ( "deletejob".equals( cmdname ) )
			DoDeleteJob( aEl );
		else
			throw new Exception( "Not implemented: " + cmdname );

		return result;
	}




	private int DoResurrectJob( Element aEl ) throws Exception
	{
		int
			result = 0;

	String
			src;
	String
			src2;
	BG_TURL
			srcurl;
	J_TProxy
			jobproxy;


		src = AE_TUtl.GetTextOfChild( aEl, "src" );
		if ( src == null)
			throw new Exception( "Problem in resurrectjob: no src specified." );
	
		// The check runs on the resolved string src2, and the error message shows that resolved
		// value rather than the raw src text.
		src2=iEnvHandler.Resolve( src );
		if ( ! iEnvHandler.isFullyResolved(src2) )
			throw new Exception( "Problem in resurrectjob element: could not resolve src:" + src2 );
	
		srcurl = null;
		if ( src2.startsWith("file://") )
			srcurl = BG_TURL.FromString2( src2 );
		else
			srcurl = BG_TURL.LocalToBG_TURL( AE_TUtl.FlipFlop( src2 ) );
		if ( srcurl == null )
			throw new Exception( "Problem in resurrectjob element: could not create url from src:" + src2 );


		jobproxy = new J_TProxy( iMaster );
		try
		{
			// A null reply counts as failure; that exception is itself caught by the Throwable
			// handler below and rethrown with the same message, so callers always get this message
			// with the original error as its cause.
			if ( jobproxy.ResurrectJob( srcurl, null  ) == null )
				throw new Exception( "Problem resurrecting job: " + srcurl );

		}
		catch ( java.lang.Throwable e )
		{
			throw new Exception( "Problem resurrecting job: " + srcurl, e );
		}
		finally
		{
			// Runs on success and on every failure, so the connection is released whichever way
			// the call ends.
			jobproxy.CancelConnection();
		}

		return result;
	}




	private int DoDeleteJob( Element aEl ) throws Exception
	{
		int
			result = 0;

	String
			src;
	String
			src2;
	String
			jobid;
	BG_TURL
			srcurl;
	J_TProxy
			jobproxy;


		src = AE_TUtl.GetTextOfChild( aEl, "src" );
		if ( src == null)
			throw new Exception( "Problem in deletejob: no src specified." );
	
		src2=iEnvHandler.Resolve( src );
		if ( ! iEnvHandler.isFullyResolved(src2) )
			throw new Exception( "Problem in deletejob element: could not resolve src:" + src2 );
	
		srcurl = null;
		if ( src2.startsWith("file://") )
			srcurl = BG_TURL.FromString2( src2 );
		else
			srcurl = BG_TURL.LocalToBG_TURL( AE_TUtl.FlipFlop( src2 ) );
		if ( srcurl == null )
			throw new Exception( "Problem in deletejob element: could not create url from src:" + src2 );


		jobproxy = new J_TProxy( iMaster );
		try
		{
			try
			{
				// IsFolderOfJob maps the folder URL to a job id; any failure here is rethrown
				// without its cause and then wrapped once more by the outer handler.
				jobid = jobproxy.IsFolderOfJob( srcurl );
			}
			catch ( java.lang.Throwable e )
			{
				throw new Exception( "Problem retrieving job id from url: " + srcurl );
			}

			// A null id means no job owns the folder, and the command then succeeds without
			// deleting anything; only a false from DeleteJob is treated as an error.
			if ( jobid != null  && !jobproxy.DeleteJob( jobid, new boolean[] { true, false } )   )
				throw new Exception( "Problem deleting job: " + srcurl );
		}
		catch ( java.lang.Throwable e )
		{
			throw new Exception( "Problem deleting job: " + srcurl, e );
		}
		finally
		{
			jobproxy.CancelConnection();
		}

		return result;
	}
}
