/*
 * Places bounding boxes onto films. The setters record the film geometry, and Merge then sorts
 * each box. A box that PreCheck finds too large, once margin and gap are allowed for, gets a film
 * to itself. Every other box goes into one native-backed MRG_TMDB, which is created once per call,
 * merged and then freed. The results list the single-job films first and the MDB films after them,
 * each sized from its box extents. Box ids from AddBB are mapped back to input positions through
 * boxNrArr and FindJobNr.
 */
package com.ralletor.bg.core.server.merger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is an interface towards the MDB merging functionality
 *
 */
public class MRG_TMDBMergeAlgorithme 
implements MRG_IMergeAlgorithme
{
	
	/**
	 * Shared empty result, so callers get a zero-length array rather than null when nothing is
	 * placed.
	 */
	private static final MRG_TMergerResult[] sDummyResult = new MRG_TMergerResult[ 0 ];
	
	/**
	 * A value of zero or less means the film height is not fixed: PreCheck then tests only the
	 * width, and MRG_TMDB searches for heights itself.
	 */
	private int iHeight = 0;
	/**
	 * Becomes the upper bound of MRG_TMDB's height search; left at 0, MRG_TMDB asks the native
	 * side for that bound instead.
	 */
	private int iMaxHeight;
	private int iWidth = 0;
	private int iMargin = 0;
	private int iGap = 0;
	private int iMinFill = 0;
    
	public static void SetTempDirectory (String aTDir)
	{
		MRG_TMDB.SetTempDirectory( aTDir );
	}

    MRG_TMDBMergeAlgorithme ()
    {
    }
	
	

	/**
	 * @see MRG_IMergeAlgorithme#SetHeight(int)
	 */
	public void SetHeight(int aHeight) 
	{
		iHeight = aHeight;
	}

	public void SetMaxHeight(int aHeight)
	{
		iMaxHeight = aHeight;
	}

	/**
	 * @see MRG_IMergeAlgorithme#SetWidth(int)
	 */
	public void SetWidth(int aWidth) 
	{
		iWidth = aWidth;
	}

	/**
	 * @see MRG_IMergeAlgorithme#SetMargin(int)
	 */
	public void SetMargin(int aMargin) 
	{
		iMargin = aMargin;
	}

	/**
	 * @see MRG_IMergeAlgorithme#SetGap(int)
	 */
	public void SetGap(int aGap) 
	{
		iGap = aGap;
	}

	/**
	 * @see MRG_IMergeAlgorithme#SetMinimumFillPercentage(int)
	 */
	public void SetMinimumFillPercentage(int aMinFill) 
	{
		iMinFill = aMinFill;
	}

	public MRG_TMergerResult[] Merge( MRG_IBB[] aBBs ) 
	throws 
		Exception
	{
		// aBBs must be non-null; an empty array returns the shared empty result.
		if (aBBs.length <= 0)
		{
			return sDummyResult;
		}
		MRG_TMDB mdb = null;
		Vector mdbMergeResult = null;
		Vector fatJobResult = null;
		int[] boxNrArr = null;
		try
		{
			for (int i = 0; i < aBBs.length; i++)
			{
				MRG_IBB  bb = aBBs[ i ];
				MRG_TMergerResult fatResult = PreCheck( bb );
				if (null != fatResult)
				{
					if (fatJobResult == null)
					{
						fatJobResult = new Vector( aBBs.length );
					}
					fatJobResult.addElement( fatResult );
				}
				else
				{
					// The MDB is created lazily, so an input made only of oversized jobs never
					// touches the native library.
					if (null == mdb)
					{
						mdb = CreateDummyMDB( iHeight );
						// Holds, for each input index, the box id that AddBB returned, so that
						// merged quadruplets can be traced back to their MRG_IBB.
						boxNrArr = new int [ aBBs.length ];
					}
					String prio = bb.GetPriority();
					int iPrio = MRG_TMDB.sLowPrio;
					// Only the first character counts: "i…" gives immediate, "h…" gives high, and
					// anything else, including an empty string, stays low. For example, "high"
					// gives sHighPrio.
					if (prio.length () > 0)
					{
						char c = prio.charAt (0);
						if (c == "i".charAt( 0 )) iPrio = MRG_TMDB.sImmPrio;
						else if (c == "h".charAt( 0 )) iPrio = MRG_TMDB.sHighPrio;
					}
					boxNrArr[ i ] = mdb.AddBB( bb.GetVSize(), 
							                   bb.GetHSize(), 
							                   bb.GetTurn()?1:0,
							                   iPrio
							                 );
					MRG_TDBG.Type( 4,
								   "  added box (v,h,turn) :" + bb.GetVSize () + 
								   ":" + bb.GetHSize () +
								   ":" + bb.GetTurn ()
						         );
				}
			}
			if (null != mdb)
			{
				mdbMergeResult = mdb.Merge();
			}
		}
		finally
		{
			// Runs even when AddBB or Merge throws, so the native handle and the temporary MDB
			// file are released on every path.
			if (null != mdb)
			{
				mdb.Free();
				mdb = null;
			}
		}
		// Reached when no box was oversized and the MDB produced no layout, since Merge may return
		// null in its height search.
		if ((null == fatJobResult) && (null == mdbMergeResult))
		{
			return sDummyResult;
		}
		int totalFilmCnt = 0;
		int offset = 0;
		if (null != fatJobResult)
		{
			totalFilmCnt += fatJobResult.size();
		}
		if (null != mdbMergeResult)
		{
			totalFilmCnt += mdbMergeResult.size();
		}
		MRG_TDBG.TypeC( 2, this, "merge returned films:" + totalFilmCnt );
		
		// Single-job films fill the first slots, and MDB films start at offset.
		MRG_TMergerResult [] result = new MRG_TMergerResult[ totalFilmCnt ];
		if (null != fatJobResult)
		{
			for (int i = 0; i < fatJobResult.size(); i++)
			{
				result[ i ] = (MRG_TMergerResult)fatJobResult.elementAt( i );
			}
			offset = fatJobResult.size();
		}
		if (null != mdbMergeResult)
		{
			int thisFilmCnt = 0;
			for (Enumeration eFilms =  mdbMergeResult.elements(); eFilms.hasMoreElements(); )
			{
				//
				// new film
				//
				int [] thisMerge =  (int[]) eFilms.nextElement();
				int rightMost = 0;
				int bottomMost = 0;
				// Each quadruplet is one box, so 12 ints give a result with 3 entries.
				MRG_TMergerResult r = new MRG_TMergerResult( thisMerge.length/4, iHeight, iWidth );
				
				for (int i = 0; i < thisMerge.length; i += 4)
				{
					// four-tuple of (vPos, hPos, rot, boxId) repetition
					//  thisMerge[i  ] = vpos
					//  thisMerge[i+1] = hpos
					//	thisMerge[i+2] = rot
					//  thisMerge[i+3] = box id
					//
	
					MRG_TMergePosition mp  = new MRG_TMergePosition
												   ( thisMerge[ i ], 
			                                         thisMerge[ i + 1 ], 
			                                         thisMerge[ i + 2 ] 
			                                       );
					// A linear search turns the MDB box id back into the input position.
					MRG_IBB bb = aBBs[ FindJobNr( boxNrArr, thisMerge[ i + 3 ]) ];
					
					r.AddEntry( bb, mp);
					int bottom = mp.iVPos + bb.GetVSize();
					int right = mp.iHPos + bb.GetHSize();
					// rotated boxes have their sizes swapped
					if (mp.iRot % 180 != 0)
					{
						bottom = mp.iVPos + bb.GetHSize ();
						right  = mp.iHPos + bb.GetVSize ();					
					}
					
					// Tracks the far edges over all boxes on this film, which determine its size
					// below.
					if (right > rightMost) 
					{
						rightMost = right;
					}
					if (bottom > bottomMost) 
					{
						bottomMost = bottom;
					}
				}
				// film dimensions = rightmost + gap+margin
				r.SetWidth( rightMost  + iGap + iMargin );
				// Adds only one gap plus one margin to the extent; for example, bottomMost 500,
				// gap 5 and margin 10 give height 515.
				r.SetHeight( bottomMost + iGap + iMargin);
				
				result[ offset + thisFilmCnt++] = r;
			}
		}
		
		return result;
	}
	
	
	
	
	/**
	 * Returns a one-job film result for a box that does not fit the film shrunk by 2*margin with
	 * the box padded by 2*gap (fit <= 0), or null so the caller passes the box to the MDB.
	 */
	private  MRG_TMergerResult PreCheck( MRG_IBB aBB )
	{
		MRG_TMergerResult fatJobResult = null;
		byte fit;
		if (iHeight <= 0)
		{
			fit = MRG_TUtlMethods.LineInLine( iWidth - 2*iMargin, 
											  aBB.GetHSize() + 2*iGap, 
		                                      aBB.GetVSize()+2*iGap, 
		                                      aBB.GetTurn()
		                                    );
		}
		else
		{
			fit = MRG_TUtlMethods.BoxInBox( iHeight - 2*iMargin, 
											  iWidth - 2*iMargin, 
											  aBB.GetVSize()+2*iGap, 
											  aBB.GetHSize()+2*iGap, 
											  aBB.GetTurn()
		                                    );
		}
		if (fit <= 0) 
		{
			// the job doesn't fit with margin and gap: place it alone on a film.
			// If turning is allowed, the job is turned unless the check against
			// the full film (without margin and gap) returns 1.
			boolean turn = false;
			int height = iHeight;
			if (aBB.GetTurn())
			{
				byte fullFit;
				if (iHeight <= 0)
				{
					fullFit = MRG_TUtlMethods.LineInLine( iWidth, aBB.GetHSize(), aBB.GetVSize(), true );
				}
				else
				{
					fullFit = MRG_TUtlMethods.BoxInBox( iHeight, iWidth, aBB.GetVSize(), aBB.GetHSize(), true );
				}
				// A turnable box is rotated 90 degrees unless the unpadded check against the whole
				// film returns exactly 1.
				turn = (fullFit != 1);
			}
			int hPos;
			int vPos;
			if (!turn)
			{
				// Centres the box horizontally; for example, width 1000 and size 1100 give -50,
				// which is clamped to 0 below.
				hPos = (iWidth - aBB.GetHSize())/2;
				// With no fixed height, the film becomes the box height plus two margins, and the
				// box sits at the top margin.
				if (height <= 0)
				{
					vPos = iMargin;
					height = aBB.GetVSize() + 2 * iMargin;
				}
				else
				{
					vPos = (iHeight - aBB.GetVSize())/2;
				}
			}
			else
			{
				hPos = (iWidth - aBB.GetVSize())/2;
				if (height <= 0)
				{
					vPos = iMargin;
					height = aBB.GetHSize() + 2 * iMargin;
				}
				else
				{
					vPos = (iHeight - aBB.GetHSize())/2;
				}	
			}
			if (hPos < 0)
			{
				hPos = 0;
			}
			if (vPos < 0)
			{
				vPos = 0;
			}
			MRG_TMergePosition mp  = new MRG_TMergePosition( vPos, hPos, turn?90:0 );
			// Uses the height worked out above, which stays iHeight when the film height is fixed.
			fatJobResult = new MRG_TMergerResult( 1, height, iWidth );
			fatJobResult.AddEntry( aBB, mp );
			fatJobResult.SetRemark( "MDB:Ignored margin/gap while placing large job (<" + aBB.GetId() + "/>)." ); 
		}
		if (null != fatJobResult)
		{
			MRG_TDBG.Type( 2,"   Large job placed without intervention of MDB" );
		}
		return fatJobResult;
	}
	
	
	
	private final MRG_TMDB CreateDummyMDB( int aHeight ) throws Exception
	{
		MRG_TDBG.TypeC( 2, this, "Interfacing towards MDB" );
	
		// The height goes in as the vertical dimension, and no file name is given, so MRG_TMDB
		// generates a temporary file that Free deletes.
		MRG_TMDB r = new MRG_TMDB
				        (aHeight, iWidth, iMargin, iGap, iMinFill, iMaxHeight
				        );
		MRG_TDBG.TypeC( 2, this, "  using temp file:" + r.GetFileName() );

		if (MRG_TDBG.OnLevel( 5 ))
		{
			MRG_TDBG.Type( 5,  "created MRG_TMDB height:" +aHeight );				
			MRG_TDBG.Type( 5,  "                 width :" +iWidth );				
			MRG_TDBG.Type( 5,  "                margin :" +iMargin );				
			MRG_TDBG.Type( 5,  "                   gap :" +iGap );				
			MRG_TDBG.Type( 5,  "               minFill :" +iMinFill );				
		}
		return r;
	}
	
	
	
    /**
     * Returns the first index holding aVal, or -1 when no entry matches.
     */
    private final static int FindJobNr( int [] aArr, int aVal )
    {
    	int index = -1;
    	for (int i = 0; i < aArr.length; i++)
    	{
    		if (aArr[ i ] == aVal)
    		{
    			index = i;
    			break;
    		}
    	}
    	return index;
    }

}
