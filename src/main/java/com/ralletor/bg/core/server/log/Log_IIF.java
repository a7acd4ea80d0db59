/*
 * Holds the string keys shared inside this package for talking to the log service: the service
 * name "LogServer" and the method names that Log_TProxy sends through RPC. Interface fields are
 * implicitly public static final, so the modifiers here add nothing. The interface itself is
 * package-private.
 */
package com.ralletor.bg.core.server.log;

//------------------------------------------------------------------------------
// interface declaration
//------------------------------------------------------------------------------
interface Log_IIF 
{	
	static final String sServerName 	= "LogServer";
	static final String sMeth			= "M";
	static final String sP1				= "P1";
	static final String sP2				= "P2";
	static final String sP3				= "P3";
	static final String sP4				= "P4";
	static final String sP5				= "P5";
	static final String sStopIt			= "StopIt";
	static final String sNrLinesURL		= "nrLinesUrl";
	static final String sReadLinesURL	= "readLinesUrl";
	static final String sWriteLinesURL	= "writeLinesUrl";
	static final String sReadLogURL     = "readLogUrl";
	static final String sNrLinesTID	= "nrLinesTaskId";
	static final String sReadLinesTID	= "readLinesTaskId";
	static final String sWriteLinesTID	= "writeLinesTaskId";
	static final String sReadLogTID     = "readLogTaskId";
	static final String sDeleteLogTID   = "deleteLogTaskId";
	static final String sURLForTID	= "UrlForTaskId";
	/**
	 * From here on the short codes are sent as method names, so each value must stay equal to the
	 * name the server expects.
	 */
	public static final String sGetFilesLst = "GFL"; // Get Files List
	static final String sIsLoggingEnabled = "iLE";
	static final String sEnableLogging = "enableLogging";
	static final String sSizeTID		= "ST";
	static final String sReadBlockTID	= "RBT";
	static final String sSizeURL		= "SU";
	static final String sReadBlockURL	= "RBU";
	static final String sCloseURL		= "CU";
	static final String sHelp			= "Help";	
}
