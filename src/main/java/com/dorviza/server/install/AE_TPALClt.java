/*
 * Imports PDF Action Lists by copying a folder of the install data into the config server's
 * bg_data_custom/dat/PDF Action Lists folder. Process logs echo children and sends each cmd child
 * to ProcessCmd, whose only command is import. DoImport resolves the source and target folders. In
 * preview mode it then collects conflicts with AE_TUtl.PreflightCopyTree; otherwise it copies with
 * AE_TUtl.CopyTree.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TPALClt
{
	private static final Logger
		sLogger = Logger.getLogger( AE_TPALClt.class );


	private AE_TEnvHandler
	 iEnvHandler;

	private CFS_TProxy
		iCFSProxy;


	AE_TPALClt( AE_TEnvHandler aEnvHandler, CFS_TProxy aCFSProxy )
	{
		iEnvHandler = aEnvHandler;
		iCFSProxy = aCFSProxy;
	}


	int Process( Element aEl, boolean aPreview, AE_TConflictCollector aCollector ) throws Exception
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




	private int ProcessCmd( Element aEl, boolean aPreview, AE_TConflictCollector aCollector ) throws Exception
	{
		int
			result = 0;

	String
			cmdname = aEl.getAttribute( "nam" );



		if ( cmdname == null || cmdname.length() <= 0 )
			throw new Exception( "Problem in palclt element: no cmd specified." );


		if ( "import".equals( cmdname ) )
			DoImport( aEl, aPreview, aCollector );
		else
			throw new Exception( "Not implemented: " + cmdname );

		return result;
	}



	/*
	 *	import the pals from the specified folder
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
			customfolder;
	File
			datfolder;
	File
			palfolder;
	BG_TURL
			hurl;


		foldername = AE_TUtl.GetTextOfChild( aEl, "folder" );
		if ( foldername == null || foldername.length() <= 0 )
			throw new Exception( "Problem in palclt-import element: no folder specified." );
		folder = new File( iEnvHandler.ResolveAsPath( "%CURR_DATAFOLDER%/" + foldername ) );
		if ( ! folder.exists() )
			throw new Exception( "Problem in palclt-import element: cannot read folder " + folder );


		// determine the bg_data_custom folder
		hurl = iCFSProxy.GetRootDirectory( "bg_data_custom" );
		customfolder = new File( hurl.LocalName() );
		if ( ! customfolder.exists() )
			throw new Exception( "Problem in palclt-import element: bg_data_custom folder does not exist: " + customfolder );

		// This dat folder is created even in preview mode, because the preview check only comes
		// further down.
		datfolder = new File( customfolder, "dat" );
		if (! datfolder.exists())
			datfolder.mkdirs();

		palfolder = new File( datfolder, "PDF Action Lists" );
		// With no PAL folder yet there can be nothing to overwrite, so preview returns early; a
		// real run creates the folder first so that CopyTree has a target.
		if ( ! palfolder.exists() )
		{
			if ( aPreview )   // no existing pals, so no conflicts to report
				return result;
			palfolder.mkdirs();
		}

		if ( aPreview )
			AE_TUtl.PreflightCopyTree( folder, palfolder, null, aCollector );
		else
			AE_TUtl.CopyTree( folder, palfolder, "always", new AE_TUtl.TSimpleErrReporter( sLogger ), new AE_TUtl.TSimpleReporter( sLogger ), null );

		return result;
	}
}
