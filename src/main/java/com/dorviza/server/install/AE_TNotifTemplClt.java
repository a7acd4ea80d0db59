/*
 * Imports notification templates by copying a folder of the install data into
 * %DATAROOT%/Notification/templates. Process logs echo children and passes each cmd child to
 * ProcessCmd, whose only command is import. DoImport either preflights the copy to collect
 * conflicts or performs it in the "always" mode with reporters that write to the log.
 */
package com.dorviza.server.install;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TNotifTemplClt
{
	private static final Logger
		sLogger = Logger.getLogger( AE_TNotifTemplClt.class );


	private AE_TEnvHandler
		iEnvHandler;


	AE_TNotifTemplClt( AE_TEnvHandler aEnvHandler )
	{
		iEnvHandler = aEnvHandler;
	}


	int Process( Element aEl , boolean aPreview, AE_TConflictCollector aCollector  ) throws Exception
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

				if ( "echo".equals(childname) )
					sLogger.info( AE_TUtl.GetElText(childel) );
				else if ( "cmd".equals(childname) )
					ProcessCmd( childel, aPreview, aCollector );
			}

			child = child.getNextSibling();
		}

		return result;
	}




	private int ProcessCmd( Element aEl , boolean aPreview, AE_TConflictCollector aCollector ) throws Exception
	{
		int
			result = 0;

	String
			cmdname = aEl.getAttribute( "nam" );



		// An absent nam attribute yields an empty string from getAttribute, which this check
		// rejects.
		if ( cmdname == null || cmdname.length() <= 0 )
			throw new Exception( "Problem in notiftemplclt element: no cmd specified." );


		if ( "import".equals( cmdname ) )
			DoImport( aEl, aPreview, aCollector );
		else
			throw new Exception( "Not implemented: " + cmdname );

		return result;
	}




	/*
	 *	import the notification templates from the specified folder
	 */
	private int DoImport( Element aEl, boolean aPreview, AE_TConflictCollector aCollector ) throws Exception
	{
		int
			result = 0;

	String
			foldername;
	File
			folder;
	File
			notifroot;
	File
			targetroot;


		foldername = AE_TUtl.GetTextOfChild( aEl, "folder" );
		if ( foldername == null || foldername.length() <= 0 )
			throw new Exception( "Problem in notiftemplclt-import element: no folder specified." );
		// The source is resolved under %CURR_DATAFOLDER%; a missing source folder stops the import
		// with an exception.
		folder = new File( iEnvHandler.ResolveAsPath( "%CURR_DATAFOLDER%/" + foldername ));
		if ( ! folder.exists() )
			throw new Exception( "Problem in notiftemplclt-import element: cannot find folder " + folder );


		// determine the templates folder
		notifroot = new File( iEnvHandler.ResolveAsPath( "%DATAROOT%" ), "Notification" );
		targetroot = new File( notifroot, "templates" );

		// Unlike the mark, PAL and PPD importers, this one neither checks nor creates the target
		// folder; both preview and copy go straight to AE_TUtl with targetroot.
		if ( aPreview )
			AE_TUtl.PreflightCopyTree( folder, targetroot, null, aCollector );
		else
			AE_TUtl.CopyTree( folder, targetroot, "always", new AE_TUtl.TSimpleErrReporter( sLogger ), new AE_TUtl.TSimpleReporter( sLogger ), null );

		return result;
	}
}
