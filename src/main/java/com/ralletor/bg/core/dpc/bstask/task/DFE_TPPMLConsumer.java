package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.frip.vardata.ppmllibj.PPML_TVarDataConsumer;
import com.ralletor.bg.core.frip.vardata.ppmllibj.PPML_TVarDataProducer;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;

/**
 * Create modified PPML Consumer in order to support relative path
 * for resource (imag, pdf file name..)
 * Example:
 * If the HotFolder/DFE tree is configured as follows: 
 *   203.0.113.10 \\203.0.113.10\bs\ has share bs pointed to C:\ 
 * and the datafile reference inside the PPML file is ( relative path mode ) 
 * 	 /DOC/RES/image.jpg
 * The path expected as following (absolute path):
 * 		203.0.113.10/bs/DOC/RES/image.jpg
 */
class DFE_TPPMLConsumer extends PPML_TVarDataConsumer
{
	private BG_TURL iSrcPPMLDir;
	private int iChangedFiles;
	private int iDebugLevel;

	DFE_TPPMLConsumer( BG_TURL srcPPMLDir, BG_TURL jobdefConfig, int debuglevel ) throws Exception
	{
		// init vars
		iSrcPPMLDir = srcPPMLDir;
		iDebugLevel = debuglevel;
		iChangedFiles = 0;
	}

	// logging is disabled: messages are discarded
	private void log( String msg ) throws Exception
	{
	}

	/**
	 * Counts every file reference it sees, and returns it as an absolute URL against the source
	 * PPML directory.
	 */
	private String processFile( String szFilePath ) throws Exception
	{
		iChangedFiles++;

		if ( iDebugLevel > 2 )
		{
			log( "" );
			log( "processFile fileSpec=" + szFilePath );
		}
 
		BG_TURL srcFileURL = Path2URL( szFilePath, iSrcPPMLDir );
		if ( iDebugLevel > 1 )
		{
			log( "srcFile=" + srcFileURL.toString() );
		}
		return srcFileURL.toString();
	}

	/**
	 * @see com.ralletor.bg.core.frip.vardata.ppmllibj.PPML_TVarDataConsumer#DefineReusableObject(java.util.Hashtable)
	 */
	public int DefineReusableObject( Hashtable objdeftags ) throws Exception
	{
		// JD_FileName is rewritten before the base consumer sees it; Mark does the same for marks.
		objdeftags.put( "JD_FileName", processFile( (String) objdeftags.get( "JD_FileName" ) ) );
		return super.DefineReusableObject( objdeftags );
	}

	/**
	 * @see com.ralletor.bg.core.frip.vardata.ppmllibj.PPML_TVarDataConsumer#Mark(double, double, java.util.Hashtable)
	 */
	public void Mark( double x, double y, Hashtable marktags ) throws Exception
	{
		marktags.put( "JD_FileName", processFile( (String) marktags.get( "JD_FileName" ) ) );
		super.Mark( x, y, marktags );
	}

	/**
	 * @return number of manipulated files
	 */
	public int getNumberOfChanges()
	{
		return iChangedFiles;
	}

	/**
	 * Backslashes become slashes first. A path starting with "//" or holding ':' is absolute and
	 * passed on unchanged. With root host h and path bs/DOC, "/RES/a.jpg" gives //h/bs/RES/a.jpg
	 * and "RES/a.jpg" gives //h/bs/DOC/RES/a.jpg.
	 */
	public static BG_TURL Path2URL( String path, BG_TURL root ) throws Exception
	{
		String pathres = path.replace( '\\', '/' );
		boolean absoluteUrl = pathres.startsWith( "//" ) || (pathres.indexOf( ':' ) != -1);
		if ( !absoluteUrl && root != null )
		{
			// its a relative path with root available
			// merge root and path
			String rootStr = root.GetPath();

			if ( pathres.startsWith( "/" ) )
			{
				// path is from the root of the root - remove root share name
				int idx = rootStr.indexOf( '/' );
				// Only the first segment, the share name, is kept; a root path with no '/' is used
				// whole.
				if ( idx != -1 )
				{
					rootStr = rootStr.substring( 0, idx );
				}
				pathres = pathres.substring( 1 );
			}

			rootStr = "//" + root.GetHost() + "/" + rootStr;
			// Ensures exactly one separator between the root and the relative part.
			if ( !rootStr.endsWith( "/" ) )
			{
				rootStr = rootStr + "/";
			}
			return Path2URL( rootStr + pathres );
		}
		else
		{
			return Path2URL( path );
		}
	}

	// Translate local filename to BG_TURL
	public static BG_TURL Path2URL( String path ) throws Exception
	{
		BG_TURL res;

		// First tries the text as a URL; if that fails, it is treated as a local file name with
		// backslashes.
		try
		{
			res = new BG_TURL( path );
		}
		catch ( Exception e )
		{
			res = BG_TURL.LocalToBG_TURL( path.replace( '/', '\\' ) );
		}

		// UNC prefix uses %24 instead of %3A
		res = new BG_TURL( res.toString().replaceFirst( "%3[aA]/", "%24/" ) );

		return res;
	}

	/**
	 * For debugging only: test VDP PPML file
	 */
	public static void main( String[] args )
	{
		try
		{
			BG_TURL inputfile = new BG_TURL( "file://testhost.example/Jobs/Samples/VariableData/VDP_job_01/VDP_job_01.ppml" );
			BG_TURL outputfile = new BG_TURL( "file://testhost.example/Jobs/Samples/VariableData/VDP_job_01/VDP_job_01_adapted.ppml" );

			PPML_TVarDataProducer xform = new PPML_TVarDataProducer();

			Hashtable optags = new Hashtable();
			optags.put( "JD_InputFile", inputfile.toString() );

			xform.Options( optags );

			DFE_TPPMLConsumer xform2 = new DFE_TPPMLConsumer( inputfile.Parent(), inputfile.Parent(), 1 );

			optags = new Hashtable();
			optags.put( "JD_OutputFile", outputfile.LocalName() );

			xform2.Options( optags );

			xform.Process( xform2 );

			int changes = xform2.getNumberOfChanges();

			System.out.println( "Done. Changed " + changes + " files." );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
}
