/*
 * Imports PPD files from a folder of the install data into the config server's
 * bg_data_custom/dat/printers folder. Process logs echo children and passes each cmd child to
 * ProcessCmd, which accepts only import. DoImport finds or creates the target folder. CopyPpdFiles
 * then copies the source's bgdat subfolder and after it the winnt subfolder into that same target.
 * In preview mode each copy is a preflight into the conflict collector; otherwise it is a real
 * copy.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TPpdClt
{
	private static final Logger
		sLogger = Logger.getLogger( AE_TPpdClt.class );


	private AE_TEnvHandler
		iEnvHandler;

	private CFS_TProxy
		iCFSProxy;


	AE_TPpdClt( AE_TEnvHandler aEnvHandler, CFS_TProxy aCFSProxy )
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
			throw new Exception( "Problem in prcclt element: no cmd specified." );


		if ( "import".equals( cmdname ) )
			DoImport( aEl, aPreview, aCollector );
		else
			throw new Exception( "Not implemented: " + cmdname );

		return result;
	}




	/*
	 *	import the PPD files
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
			ppdfolder;
	BG_TURL
			hurl;


		foldername = AE_TUtl.GetTextOfChild( aEl, "folder" );
		if ( foldername == null || foldername.length() <= 0 )
			throw new Exception( "Problem in ppdclt-import element: no folder specified." );
		folder = new File( iEnvHandler.ResolveAsPath( "%CURR_DATAFOLDER%/" + foldername ) );
		if ( ! folder.exists() )
			throw new Exception( "Problem in ppdclt-import element: cannot find folder " + folder );


		// determine the bg_data_custom folder
		hurl = iCFSProxy.GetRootDirectory( "bg_data_custom" );
		customfolder = new File( hurl.LocalName() );
		if ( ! customfolder.exists() )
			throw new Exception( "Problem in ppdclt-import element: bg_data_custom folder does not exist: " + customfolder );

		// dat is created even in preview mode; only the printers folder is left untouched when
		// previewing.
		datfolder = new File( customfolder, "dat" );
		if ( ! datfolder.exists() )
			datfolder.mkdirs();

		ppdfolder = new File( datfolder, "printers" );
		if ( ! ppdfolder.exists() )
		{
			// No printers folder means no existing PPD files, so preview has no conflicts to
			// report.
			if ( aPreview )
				return result;
			ppdfolder.mkdirs();
		}
		// mkdirs signals failure by returning false rather than throwing, so the folder's
		// existence is checked again here.
		if ( ! ppdfolder.exists() )
			throw new Exception( "Problem in ppdclt-import element: cannot create folder " + ppdfolder );

		// Both labels are copied into the same destination folder, bgdat first and winnt second,
		// so a name present in both is handled twice, in that order.
		CopyPpdFiles( folder, "bgdat", ppdfolder, aPreview, aCollector );
		CopyPpdFiles( folder, "winnt", ppdfolder, aPreview, aCollector );

		return result;
	}



	private void CopyPpdFiles( File aSource, String aLabel, File aDestination,  boolean aPreview, AE_TConflictCollector aCollector  )  throws Exception
	{
	File
			labelfolder;


		labelfolder = new File( aSource, aLabel );
		// A missing label subfolder is skipped silently, so a source may hold either label folder,
		// both or neither.
		if ( ! labelfolder.exists() )
			return;

		if ( aPreview )
			AE_TUtl.PreflightCopyTree( labelfolder, aDestination, null, aCollector );
		else
			AE_TUtl.CopyTree( labelfolder, aDestination, "always", new AE_TUtl.TSimpleErrReporter( sLogger ), new AE_TUtl.TSimpleReporter( sLogger ), null );
	}
}
