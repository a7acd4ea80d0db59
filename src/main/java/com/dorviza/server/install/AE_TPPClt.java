/*
 * Imports PitStop files by copying a folder of the install data to the PitStop folder of the
 * server named by %BG_SERVER%. Process logs echo children and hands each cmd child to ProcessCmd,
 * which accepts only import. DoImport builds the target from a file URL, then either preflights
 * the copy into the conflict collector or copies in the "always" mode.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TPPClt
{
	private static final Logger
		sLogger = Logger.getLogger( AE_TPPClt.class );


	private AE_TEnvHandler
		iEnvHandler;


	AE_TPPClt( AE_TEnvHandler aEnvHandler )
	{
		iEnvHandler = aEnvHandler;
	}


	int Process( Element aEl, boolean aPreview, AE_TConflictCollector aCollector  ) throws Exception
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
			throw new Exception( "Problem in ppclt element: no cmd specified." );


		if ( "import".equals( cmdname ) )
			DoImport( aEl, aPreview, aCollector );
		else
			throw new Exception( "Not implemented: " + cmdname );

		return result;
	}




	/*
	 *	import the PitStop files from the specified folder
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
			targetfolder;
	BG_TURL
			hurl;

		foldername = AE_TUtl.GetTextOfChild( aEl, "folder" );
		if ( foldername == null || foldername.length() <= 0 )
			throw new Exception( "Problem in ppclt-import element: no folder specified." );
		// The source path is relative to %CURR_DATAFOLDER%, and a missing folder aborts the
		// import.
		folder = new File( iEnvHandler.ResolveAsPath( "%CURR_DATAFOLDER%/" + foldername ) );
		if ( ! folder.exists() )
			throw new Exception( "Problem in ppclt-import element: cannot read folder " + folder );


		// determine the target folder
		String servername = iEnvHandler.Resolve( "%BG_SERVER%" );
		hurl = BG_TURL.FromString2( "file://" + servername + "/PitStop" );
		targetfolder = new File( hurl.LocalName() );
		if ( aPreview )
			AE_TUtl.PreflightCopyTree( folder, targetfolder, null, aCollector );
		else
			AE_TUtl.CopyTree( folder, targetfolder, "always", new AE_TUtl.TSimpleErrReporter( sLogger ), new AE_TUtl.TSimpleReporter( sLogger ), null );

		return result;
	}
}
