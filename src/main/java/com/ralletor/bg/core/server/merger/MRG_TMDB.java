package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.UniqIdFactory;

import java.io.File;
import java.util.Vector;

/**
 * This class interfaces towards the Merge DB (via the MDB-JBL interface). <br> 
 * The object type directly corresponds with a layout memory. Please use
 * with great care!
 *
 */
class MRG_TMDB 
{

    /**
     * Priority values passed to nAddBB. The merge algorithm maps a ticket priority starting with
     * 'i' to sImmPrio and one starting with 'h' to sHighPrio.
     */
    public static final int sLowPrio=0;
    public static final int sHighPrio=1;
    public static final int sImmPrio=2;
                		
	static 
	{
		// Each library is loaded in its own try so one failure does not stop the others. A failure
		// is only printed; a missing library then shows up as UnsatisfiedLinkError on the first
		// native call.
		try
		{
			System.loadLibrary( "UTF8FSShared" );
		}
		catch (Throwable ouch)
		{
			ouch.printStackTrace();
		}
		try
		{
			System.loadLibrary( "CDLShared" );
		}
		catch (Throwable ouch)
		{
			ouch.printStackTrace();
		}
		try
		{
			System.loadLibrary( "mdb" );
		}
		catch (Throwable ouch)
		{
			ouch.printStackTrace();
		}
		try
		{
			System.loadLibrary( "mdbjbltin" );
		}
		catch (Throwable ouch)
		{
			BG_TUtils.PrintSystemProperties( System.out );
			ouch.printStackTrace();
		}
	};
	
	

	/**
	 * Negative means never created or already freed; Free sets it to -1.
	 */
	private int iMDBHandle;
	private int iGap;
	private int iVDim;
	private int iMaxVSize;
	private String iFileName;
	private boolean iKeepFile;
	
	private static String sDefaultExtension = ".mdb";
	private static String sTempDirectory = null;
	
	
	private native int nCreateDummyMDB( String aFileName, 
										int aVDim, 
										int aWidth, 
										int aMargin, 
										int aMinFill 
									  ); 
	
	private native int nAddBB( int aMDBHandle, 
							   int aVSize, 
							   int aHSize, 
							   int aTurn,  // 0 = no rotation
							   int aGap,
							   int aPriority 
							 );
	
	private native int[] nMerge( int aMDBHandle );
	//
	// return layout: first int is nr_of_films,
	// then, for each film: the nr of boxes,
	// followed by a quadruplet per box: vpos, hpos, rot, box id
	//

	private native int nSetAppropriateHeight( int aMDBHandle, int aMaxHeight );
	
	private native int nFreeMDB( int aMDBHandle, String aMDBFileName );
	
	
	/**
	 * Set a directory holding merge databases.
	 * Note to developers: see also MDB code!
	 */
	public static void SetTempDirectory (String aTempDir)
	{
		sTempDirectory = aTempDir;
	}
	
	/**
	 * Set whether the MDB file should be kept (true)
	 * or deleted (false: default).
	 */
	public void KeepMDBFile (boolean aOnOff)
	{
		iKeepFile = aOnOff;
	}
	
	/**
	 * MDB file
	 */
	public String GetFileName ()
	{
		return iFileName;
	}
	  
	public MRG_TMDB
	(
		String aFileName,
	    int aVDim,
	    int aWidth, 
	    int aMargin, 
	    int aGap, 
	    int aMinFill,
	    int aMaxVSize
	) throws Exception
	{
	    if (null == aFileName) 
	    {
	    	// Unique name with prefix "m", placed in sTempDirectory when one has been set.
	    	iFileName = UniqIdFactory.GenerateUniqId (/*conventional*/ "m", /*no namespace*/ null);
	    	if (null != sTempDirectory)
	    	{
	    		iFileName = sTempDirectory + File.separator + iFileName;
	    	}
	    	iKeepFile = false;
	    }
		else
		{
			iFileName = aFileName;
			iKeepFile = true;
		}
	    // The extension is added only if the path has no dot anywhere, directory part included:
	    // "/tmp.d/m12" gets none.
	    if (0 > iFileName.lastIndexOf ('.'))
	    {
	    	iFileName += sDefaultExtension; // append default extension if none
	    }
    	// Applies to both branches above: unless KeepMDBFile(true) is called afterwards, Free
    	// deletes the file.
    	iKeepFile = false;
	    
	    iGap = aGap;
	    iVDim = aVDim;
	    iMaxVSize = aMaxVSize;
	    
	    iMDBHandle = nCreateDummyMDB( iFileName, 
	                                  aVDim, 
	                                  aWidth, 
	                                  aMargin, 
	                                  aMinFill 
	                                );
	    if (iMDBHandle < 0) 
	    {
	        throw new Exception
	        ( 
	        	"nCreateDummyMDB in " + (null==iFileName?"null":iFileName) + "failed:" + iMDBHandle
	        ); 
	    }
	    
	} 
	
	public MRG_TMDB
	(
		String aFileName,
		int aVDim,
		int aWidth, 
		int aMargin, 
		int aGap, 
		int aMinFill
	) throws Exception
	{
		// Without an explicit maximum, the vertical dimension doubles as the maximum height.
		this( aFileName, aVDim, aWidth, aMargin, aGap, aMinFill, aVDim );
	} 
	
	public MRG_TMDB
	(
		int aVDim,
		int aWidth, 
		int aMargin, 
		int aGap, 
		int aMinFill,
		int aMaxVSize
	) throws Exception
	{
		this ( null, aVDim, aWidth, aMargin, aGap, aMinFill, aMaxVSize );
	} 

	public MRG_TMDB
	(
		int aVDim,
		int aWidth, 
		int aMargin, 
		int aGap, 
		int aMinFill
	) throws Exception
	{
		this ( null, aVDim, aWidth, aMargin, aGap, aMinFill );
	} 

	
	/**
	 * Free any MDB resources
	 */
	public void Free ()
	{
		// Makes Free idempotent, so it can be called again after an earlier Free.
		if (0 > iMDBHandle)
		{
			return; // already freed
		}
	    nFreeMDB( iMDBHandle , iFileName );
	    if (!iKeepFile)
	    {
	    	try
	    	{
	    		(new File( iFileName )).delete ();
	    	}
	    	catch (Exception ignore)
	    	{
	    		ignore.printStackTrace ();
	    	}
	    }
	    iMDBHandle = -1;
	}
	
	

	public int AddBB
	(
	    int aVSize, 
	    int aHSize, 
	    int aTurn, // 0 = no rotation
	    int aPriority 
	) throws Exception
	{
		int boxId = nAddBB( iMDBHandle, aVSize, aHSize, aTurn, iGap, aPriority );
		if (boxId < 0)
		{
			throw new Exception( "nAddBB failed:" + boxId );
		}
	    return boxId;
	}
	

	/**
	 * Merge contained jobs
     * @return a Vector of arrays of ints. Each array defines a merger result. 
     * Array content is a sequence of quadruplets, containing:
	 * vpos, hpos, rot, box id (as returned by AddBB)
	 * In a Vector so that a surplus of films can be returned.
	 * May be null when no layout is found without fixed height.
	 */
	public Vector Merge ()
	{
		Vector retVect = null;
		// No fixed height: try several heights and collect the films from every height that yields
		// a layout. The loop ends only through a return.
		if (iVDim <= 0)
		{
			//
			// Functionality:
			// If no dimensions are given for this layout memory,
			// try boxes according to different heights,
			// stepping from the minimal height towards the maximal height.
			//   o different films are returned
			// Algorithm is:
			//    non binary search from lowest to highest
			//

			int hEdge = (iMaxVSize > 0)?iMaxVSize:-1;	// max height, -1 if still to be asked
			int hMin = -1;
			
			int tries = 5;
			int lCnt = -1;
			
			while (true)
			{
				
				if (hEdge < 0)
				{
					hEdge = nSetAppropriateHeight( iMDBHandle , -1 ); // no fixed height
					if (hEdge < 0) // -1 if boxes do not fit
					{
						return retVect;
					}
				}
				else if (hMin < 0)
				{
					// -2 asks the MDB for the minimal height at which the boxes fit.
					hMin = nSetAppropriateHeight( iMDBHandle , -2 ); // test min
					if (hMin < 0) // -1 if boxes do not fit
					{
						return retVect;
					}
				}
				else
				{
					if (lCnt >= tries)
					{
						return retVect; // ran out of tries, stop
					}
					if (lCnt < 0)
					{
						lCnt = 1;
					}
					if (hMin == hEdge)
					{
						return retVect; // max == min, no point in continuing
					}
					// Worked example: hMin 100, hEdge 600, tries 5 gives a step of 100. Heights
					// 200, 300, 400 and 500 are tested, then lCnt reaches 5 and the loop stops.
					int next = hMin + ((hEdge-hMin)/tries)*lCnt;
					int rc = nSetAppropriateHeight( iMDBHandle, next ); // test
					if (rc < 0)
					{
						return retVect;
					}
					lCnt++;
				}
				
				Vector fixedSizedMerges = MergeFixedSizes();
				
				if ((null != fixedSizedMerges) && (fixedSizedMerges.size() > 0))
				{
					if (null == retVect)
					{
						retVect = new Vector( fixedSizedMerges.size() + 10 );
					}
					for (int j = 0; j < fixedSizedMerges.size(); j++)
					{
						retVect.addElement( fixedSizedMerges.elementAt(j) );
					}
					// After a successful round the search state is reset, so the next round asks
					// again for the maximum and minimum heights.
					hEdge = (iMaxVSize > 0)?iMaxVSize:-1;
					hMin = -1;
					lCnt = -1;
				}
				//
				// Caution: we will continue looking even if no layout
				// is found for a given h.
				//

			} // while (true)
			
		}

		retVect = MergeFixedSizes();
		
		return retVect;
	}
	
	
	
	private final Vector MergeFixedSizes()
	{
		int [] intArr = nMerge( iMDBHandle );
		
		int pos = 0;
		// The film count only sizes the Vector; the loop below runs until the array is used up.
		int nrFilmsReturned = intArr[ pos++ ];
		Vector retVect = new Vector( nrFilmsReturned );
		
		while (pos < intArr.length)
		{
			// Each film is its box count n followed by 4n ints. Example: {1, 2,10,20,0,7, ...}
			// gives a first film of 8 ints.
			int [] thisFilmArr = new int [ 4*(intArr[ pos++ ]) ];
			// copy the quadruplets of this film without the leading box count
			for (int i = 0; i < thisFilmArr.length; i++)
			{
				thisFilmArr[ i ] = intArr[ pos++ ];
			}
			retVect.addElement( thisFilmArr );
		}
		
		return retVect;
	}
	
} // MRG_TMDB
