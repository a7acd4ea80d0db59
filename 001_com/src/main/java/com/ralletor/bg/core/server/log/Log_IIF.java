package com.ralletor.bg.core.server.log;

/**
 * Interface for the process toe manage LogFiles.
 * Other processes can read to check error messages, ...
 * Other processes can append to insert progress information.
 *
 *@see com.ralletor.bg.core.server.log.Log_TProxy
 */

interface Log_IIF
{
    public	final static	String	sServerName		= "LogServer";
    public	final static	String	sMeth			= "M";
    public	final static	String	sP1				= "P1";
    public	final static	String	sP2				= "P2";
    public	final static	String	sP3				= "P3";
    public	final static	String	sP4				= "P4";
    public	final static	String	sP5				= "P5";
    public	final static	String	sStopIt			= "StopIt";


    // METHODS

	public final static String sNrLinesURL		= "nrLinesUrl";			// (i/p) : URL : BG_TURL													(o/p) : "BG_TUInt32"
	public final static String sReadLinesURL	= "readLinesUrl";		// (i/p) : URL : BG_TURL, BG_TUInt32, BG_TUInt32							(o/p) : "BG_TDataBlock"
    public final static String sWriteLinesURL	= "writeLinesUrl";	    // (i/p) : URL : BG_TURL, BG_TDataBlock										(o/p) : "Boolean"
    public final static String sReadLogURL    	= "readLogUrl";	    	// (i/p) : URL : BG_TURL													(o/p) : "BG_TDataBlock"

	public final static String sNrLinesTID		= "nrLinesTaskId";		// (i/p) : "String"															(o/p) : "BG_TUInt32"
	public final static String sReadLinesTID	= "readLinesTaskId";	// (i/p) : "String", BG_TUInt32, BG_TUInt32									(o/p) : "BG_TDataBlock"
	public final static String sWriteLinesTID	= "writeLinesTaskId";   // (I/P) : "String", BG_TDataBlock											(o/p) : "Boolean"
    public final static String sReadLogTID    	= "readLogTaskId";	    // (i/p) : "String"															(o/p) : "BG_TDataBlock"
    public final static String sDeleteLogTID   	= "deleteLogTaskId";	// (i/p) : "String"															(o/p) : "Boolean"
    public final static String sURLForTID    	= "UrlForTaskId";	    // (i/p) : "String"															(o/p) : "BG_TURL"

	/**
	 * Returns a Vector of file or resource names.
	 * (i/p) : "String", "String", "String", Vector, Boolean			(o/p) : Vector
	 */
	public final static String sGetFilesLst		= "GFL";

  /** closes all data belonging tot the URL given
  *
  */
	public final static String sCloseURL	= "CU";
	public final static String sSizeURL		= "SU";
	public final static String sReadBlockURL= "RBU";

  /** size and block reads for the Task-Id given
  *
  */
	public final static String sSizeTID			= "ST";
	public final static String sReadBlockTID	= "RBT";

    public final static String sHelp		= "Help";

} // Log_IIF
