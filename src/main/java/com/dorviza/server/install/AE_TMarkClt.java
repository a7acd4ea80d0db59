/*
 * Imports mark files from a folder of the install data into the config server's bg_data_marks/dat
 * folder. Process logs echo children and passes each cmd child to ProcessCmd, which accepts only
 * import. In preview mode DoImport writes nothing and only reports each target file that already
 * exists to the AE_TConflictCollector. Otherwise it unpacks .paf files with AE_TUtl.UnPaf and
 * copies all other files unchanged.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TMarkClt
{
	private static final Logger
		sLogger = Logger.getLogger( AE_TMarkClt.class );


	private AE_TEnvHandler
		iEnvHandler;

	private CFS_TProxy
		iCFSProxy;


	AE_TMarkClt( AE_TEnvHandler aEnvHandler, CFS_TProxy aCFSProxy )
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
			throw new Exception( "Problem in ticketclt element: no cmd specified." );


		if ( "import".equals( cmdname ) )
			DoImport( aEl, aPreview, aCollector );
		else
			throw new Exception( "Not implemented: " + cmdname );

		return result;
	}





	/*
	 *	import the marks from the specified folder
	 */
	private int DoImport( Element aEl, boolean aPreview, AE_TConflictCollector aCollector ) throws Exception
	{
		int
			result = 0;

	File
			marksfolder;
	File
			folder;
	String
			foldername;
	BG_TURL
			hurl;
	File
			marksfile;


		foldername = AE_TUtl.GetTextOfChild( aEl, "folder" );
		if ( foldername == null || foldername.length() <= 0 )
			throw new Exception( "Problem in markclt-import element: no folder specified." );
		// The folder path is relative to the resolved %CURR_DATAFOLDER%; an empty folder child is
		// rejected before any resolving happens.
		folder = new File( iEnvHandler.ResolveAsPath( "%CURR_DATAFOLDER%/" + foldername ) );
		if ( ! folder.exists() )
			throw new Exception( "Problem in markclt-import element: cannot read folder " + folder );


		// determine the marks folder
		hurl = iCFSProxy.GetRootDirectory( "bg_data_marks" );
		marksfolder = new File( hurl.LocalName() );
		if ( ! marksfolder.exists() )
			throw new Exception( "Problem in markclt-import element: bg_data_marks folder does not exist: " + marksfolder );

		// Marks are kept in the dat subfolder; in preview a missing one means there are no
		// existing marks and so nothing to report, while a real run creates it.
		marksfolder = new File( marksfolder, "dat" );
		if ( ! marksfolder.exists() )
		{
			if ( aPreview )  // no existing marks, so no conflicts to report
				return result;
			marksfolder.mkdirs();
		}

		// copy the files
		File[] flz = folder.listFiles();
		File fl;
		String name;
		String markname;
		int
			i, idx;
		for (i=0; i<flz.length; ++i)
		{
			fl=flz[i];
			// Subfolders are skipped, so only files lying directly in the source folder are
			// imported.
			if (fl.isDirectory())
				continue;

			// extract the name from the paf file if necessary
			name = fl.getName();
			// The mark name is cut from a .paf file name at the last ".paf", keeping what follows
			// the first underscore; "3_<hex>.paf" gives "<hex>", which FromHex turns into the file
			// name. A name that starts with .paf (index 0) takes the plain-copy branch instead.
			idx = name.lastIndexOf( ".paf" );
			if ( idx > 0 )
			{
				name = name.substring( 0, idx );
				idx = name.indexOf( "_" );
				// This throw and the FromHex call run outside the try below, so a bad name ends
				// the whole import, whereas errors inside the try are only logged and the loop
				// goes on to the next file.
				if ( idx < 0 )
					throw new Exception( "Problem in markclt-import element: unexpected name: " + name );
				name = name.substring( idx + 1 );

				markname = BG_TURL.FromHex( name, true );
				try
				{
					marksfile = new File( marksfolder, markname );
					if ( aPreview )
					{
						if ( marksfile.exists() && aCollector != null )
							aCollector.addConflict( AE_TConflictCollector.createConflict( AE_TConflictCollector.sCmdAddMark, marksfile.toString() ) );
					}
					else
					{
						// UnPaf unpacks into the marks folder rather than to marksfile, so success
						// is judged afterwards by whether the expected mark file now exists.
						AE_TUtl.UnPaf( fl, marksfolder );
						if ( marksfile.exists() )
							sLogger.info( "imported as mark: " + marksfile );
						else
							sLogger.info( "Problem occured while importing as mark: " + marksfile );
					}
				}

				catch ( java.lang.Throwable e )
				{
					sLogger.error(  "Problem installing(1) mark from " + fl , e  );
				}
			}
			else
			{
				try
				{
					// Files that are not .paf keep their own name in the marks folder.
					marksfile = new File( marksfolder, name );
					if ( aPreview )
					{
						if ( marksfile.exists() && aCollector != null )
							aCollector.addConflict( AE_TConflictCollector.createConflict( AE_TConflictCollector.sCmdAddMark, marksfile.toString() ) );
					}
					else
					{
						AE_TUtl.CopyFile( fl, marksfile );
						if ( marksfile.exists() )
							sLogger.info( "imported as mark: " + marksfile );
						else
							sLogger.info( "Problem occured while importing as mark: " + marksfile );
					}
				}

				catch ( java.lang.Throwable e )
				{
					sLogger.error(  "Problem installing(2) mark from " + fl , e  );
				}
			}
	  }

		return result;
	}
}
