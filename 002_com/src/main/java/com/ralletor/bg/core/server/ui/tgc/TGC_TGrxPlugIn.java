/*
 * Answers page range, ink, job size and distortion requests for a fixed set of file types. It asks
 * the file server once per URL for ten named properties and keeps the answer in a per-instance
 * cache. Each public getter looks up the URL string in iFiles, calls fillcache on a miss, and then
 * reads its own vector or sub-table from the cached entry. fillcache groups the raw answer into an
 * inks vector, a page list, a job-size table and a distortion table. getPageRange also folds the
 * cached page numbers into runs of consecutive pages, working on a sorted copy.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides page range, ink, job size and distortion information for the Grx-File Format
 * and the other file types listed in <tt>sTypes</tt>.
 * File information is queried once from the file server and cached per URL.
 */
public class TGC_TGrxPlugIn implements TGC_IPagePlugIn, TGC_IInkPlugIn, TGC_IJobSizePlugIn, TGC_IDistortionPlugIn
{
  /**
   * Type names accepted by knows. The match is exact and case-sensitive, so a lower-case variant
   * of any name is not known.
   */
  private static String[] sTypes = { "GRA", "GRC", "GRI", "GRM", "GRQ", "GRR", "GRT", "GRS",
                             "LC", "LP",
                             "CT",
                             "GRO",
                             "STA", "PLA",
                             "BG_PLA",
                             "PDFSC", "PDFPLA", "PDFSTA",
                             "ArtP" };

  private static Hashtable sPagesTable = new Hashtable();
  private static final String sPagesKey = "Pages";
  static { sPagesTable.put( sPagesKey, BG_TAnyNull.sInstance ); }
  private static Hashtable sInksTable = new Hashtable();
  private static final String sInksKey = "Inks";
  static { sInksTable.put( sInksKey, BG_TAnyNull.sInstance ); }

  private static final String sHSize = "HSize";
  private static final String sVSize = "VSize";
  private static final String sRMargin = "RightMargin";
  private static final String sLMargin = "LeftMargin";
  private static final String sTMargin = "TopMargin";
  private static final String sBMargin = "BottomMargin";

  private static final String sVDist = "VScale";
  private static final String sHDist = "HScale";

  protected Vector iTypes;

  private static final String sPageRange = "PageRange";
  private static final String sInks = "Inks";
  private static final String sJobSize = "JobSize";
  private static final String sDistortion = "Distortions";
  /**
   * Cache of file info, keyed by the URL string. Entries are never removed, so each URL is queried
   * from the file server only until one query succeeds per instance.
   */
  private Hashtable iFiles;

  /**
   * Constructor
   */
  public TGC_TGrxPlugIn()
  {
    // Copied into an instance vector so that knows can use Vector.contains, which compares with
    // equals.
    iTypes = new Vector( sTypes.length );
    for ( int index = 0; index < sTypes.length; ++index )
      iTypes.addElement( sTypes[ index ]);
    iFiles = new Hashtable();
  }

  /**
   * Return true if this type is supported by the TGRX plugin.
   */
  public boolean knows(String aType)
  {
    return iTypes.contains( aType );
  }

  public Vector getPageRange( BG_TURL aTURL ) throws Exception
  {
    // The cache is keyed by the URL's string form, so two URL objects with the same text share one
    // entry.
    Hashtable file = (Hashtable)iFiles.get( aTURL.toString() );
    if ( file == null )
    {
      fillcache( aTURL );
      file = ( Hashtable )iFiles.get( aTURL.toString() );
    }
    // The cache holds single page numbers, and they are folded into ranges again on every call
    // rather than cached as ranges.
    return getPageRangeFromFileInfo( ( Vector )file.get( sPageRange ) );
  }

  /**
   * Turns a list of page numbers into two-element vectors holding the first and last page of each
   * run of consecutive pages. For example, 3, 1, 2, 5, 7, 8 sorts to 1, 2, 3, 5, 7, 8 and gives
   * [1,3], [5,5] and [7,8]. An empty list gives an empty result.
   */
  private Vector getPageRangeFromFileInfo( Vector aVector )
  {
    Vector pageRanges = new Vector();
    SortVector sortVector = new SortVector( new BG_TUInt32Compare(  ) );

    
    // Filter out all NULL entries from given aVector
    Enumeration elements = aVector.elements();
    while (elements.hasMoreElements())
    {
      Object elem = elements.nextElement();
      if (elem != null)
      {
        sortVector.addElement( elem );
      }
    }
    
    sortVector.Sort(  );
    Vector lastRange = null;
    // Starting at -2 puts page 0 two steps away, so page 0 or any higher first page always opens a
    // new range.
    int lastPage = -2;
    Enumeration pages = sortVector.elements();
    while( pages.hasMoreElements() ) 
    {
      BG_TUInt32 element = ( BG_TUInt32 )pages.nextElement(  );
      int    currentPage = element.intValue(  );
      // A gap of 2 or more closes the previous range with its last page and opens a new one. A
      // repeated page has a difference of 0 and stays in the current range.
      if ( currentPage - lastPage > 1 )
      {
        if ( lastRange != null )
        {
            lastRange.addElement( new BG_TUInt32( lastPage ) );
            pageRanges.addElement( lastRange );
        }
        lastRange = new Vector( 2 );
        lastRange.addElement( new BG_TUInt32( currentPage ) );
      }
      lastPage   = currentPage;
    }
    // The loop closes a range only when a gap follows, so the final open range is closed here.
    if ( lastRange != null )
    {
      lastRange.addElement( new BG_TUInt32( lastPage ) );
      pageRanges.addElement( lastRange );
    }
    return pageRanges;
  }

  public Vector getInks( BG_TURL aTURL ) throws Exception
  {
    Hashtable zFile = ( Hashtable )iFiles.get( aTURL.toString() );
    if ( zFile == null )
    {
      fillcache( aTURL );
      zFile = ( Hashtable )iFiles.get( aTURL.toString() );
    }
    // Returns the cached vector itself, so changes the caller makes show up in later calls for the
    // same URL.
    return ( Vector )zFile.get( sInks );
  }

  public double[] getJobSize( BG_TURL aTURL ) throws Exception
  {
    // Stays {0, 0} when the lookup or the cache fill throws. If only the second sum fails, index 0
    // keeps its value because it was set before the exception.
    double[] jobSize = { 0.0, 0.0 };
    try
    {
      Hashtable zFile = ( Hashtable )iFiles.get( aTURL.toString() );
      if ( zFile == null )
      {
        fillcache( aTURL );
        zFile = ( Hashtable )iFiles.get( aTURL.toString() );
      }
      Hashtable zJobSize = ( Hashtable )zFile.get( sJobSize );
      Double hsize = ( Double )zJobSize.get( sVSize );
      Double tmar = ( Double )zJobSize.get( sTMargin );
      Double bmar = ( Double )zJobSize.get( sBMargin );
      // Index 0 sums VSize with the top and bottom margins, for example 100 + 5 + 5 = 110. Index 1
      // below sums HSize with the left and right margins.
      jobSize[ 0 ] = hsize.doubleValue() + tmar.doubleValue() + bmar.doubleValue();
      Double vsize = ( Double )zJobSize.get( sHSize );
      Double Lmar = ( Double )zJobSize.get( sLMargin );
      Double Rmar = ( Double )zJobSize.get( sRMargin );
      jobSize[ 1 ] = vsize.doubleValue() + Lmar.doubleValue() + Rmar.doubleValue();
    }
    catch ( Exception e )
    {
        // The exception is printed and not rethrown, so callers get the zero or partly filled
        // result instead of a failure.
        e.printStackTrace();
    }
    return jobSize;
  }

  public Double[] getDistortions( BG_TURL aTURL ) throws Exception
  {
    Double[] distortions = { new Double( 0.0 ), new Double( 0.0 ) };
    Hashtable zFile = ( Hashtable )iFiles.get( aTURL.toString() );
    if ( zFile == null )
    {
      fillcache( aTURL );
      zFile = ( Hashtable )iFiles.get( aTURL.toString() );
    }
    Hashtable zDistortion = ( Hashtable )zFile.get( sDistortion );
    // Index 0 holds the VScale value and index 1 the HScale value. Unlike in getJobSize, failures
    // here propagate to the caller.
    distortions[ 0 ] = ( Double )zDistortion.get( sVDist );
    distortions[ 1 ] = ( Double )zDistortion.get( sHDist );
    return distortions;
  }

  /**
   * fill file information cache
   */
  private void fillcache( BG_TURL aTURL ) throws Exception
  {
    // Hashtable rejects null values. If the server's answer lacks any of the ten requested keys,
    // one of the puts below throws NullPointerException, and the URL stays uncached and is queried
    // again on the next call.
    Hashtable file = new Hashtable();
    Hashtable jobSize = new Hashtable();
    Hashtable distortion = new Hashtable();
    Hashtable query = new Hashtable();

    query.put( sVDist, BG_TAnyNull.sInstance );
    query.put( sHDist, BG_TAnyNull.sInstance );

    FS_TProxy fs = Finder.getFileServer();

    query.put( sVSize, BG_TAnyNull.sInstance );
    query.put( sHSize, BG_TAnyNull.sInstance );
    query.put( sLMargin, BG_TAnyNull.sInstance );
    query.put( sRMargin, BG_TAnyNull.sInstance );
    query.put( sTMargin, BG_TAnyNull.sInstance );
    query.put( sBMargin, BG_TAnyNull.sInstance );
    query.put( sInksKey, BG_TAnyNull.sInstance );
    query.put( sPagesKey, BG_TAnyNull.sInstance );
    // All properties are requested in one server call, and the answer is read back under the same
    // key names.
    Hashtable fileInfo = fs.Query( aTURL, query );

    file.put( sInks, (Vector) fileInfo.get( sInksKey ) );
    file.put( sPageRange, fileInfo.get( sPagesKey ) );

    jobSize.put( sVSize, fileInfo.get( sVSize ) );
    jobSize.put( sHSize, fileInfo.get( sHSize ) );
    jobSize.put( sLMargin, fileInfo.get( sLMargin ) );
    jobSize.put( sRMargin, fileInfo.get( sRMargin ) );
    jobSize.put( sTMargin, fileInfo.get( sTMargin ) );
    jobSize.put( sBMargin, fileInfo.get( sBMargin ) );
    file.put( sJobSize, jobSize );

    distortion.put( sVDist, fileInfo.get( sVDist ) );
    distortion.put( sHDist, fileInfo.get( sHDist ) );

    file.put( sDistortion, distortion );
    // The entry is stored only after every group is built, so an earlier failure leaves no partial
    // entry.
    iFiles.put( aTURL.toString(), file );
  }

  /**
   * Orders values for SortVector by their int value, with null counted as smallest in lessThan.
   * getPageRangeFromFileInfo removes nulls before sorting, so the null branches are not reached
   * from there.
   */
  private class BG_TUInt32Compare implements Compare
  {
    BG_TUInt32Compare()
    {
      super();
    }

    public boolean lessThan(Object a, Object b)
    {
      if( a == null )
        return true;
      if( b == null )
        return false;
      return( ( ( BG_TUInt32 )a ).intValue() < ( ( BG_TUInt32 )b ).intValue() );
    }

    public boolean lessThanOrEqual(Object a, Object b)
    {
      if( a == null )
        return false;
      if( b == null )
        return false;
      return( ( ( BG_TUInt32 )a ).intValue() <= ( ( BG_TUInt32 )b ).intValue() );
    }
  }

}
