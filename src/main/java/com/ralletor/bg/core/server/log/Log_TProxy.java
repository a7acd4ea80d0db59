/*
 * Wraps a BGM_TClient bound to the "LogServer" service and exposes log operations as typed RPC
 * calls, each with a Log_IIF method key and its own timeout. Logs are addressed either by URL or
 * by task id, and most operations come in matching pairs for counting lines, reading lines or
 * blocks, sizes and writes. Text replies are decoded as UTF-8, except in readLogUrl, which honours
 * a byte order mark. All writes share doWriteOperation. That method keeps a cached enabled flag,
 * so after a refusal each later write first asks the server again before it sends anything.
 */
package com.ralletor.bg.core.server.log;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.utl.bom.BOM;
import com.dorviza.utl.bom.BOMInputStream;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The Java proxy class that hides the loggin BGM-ware interface.
 *
 */
public final class Log_TProxy implements Closeable 
{
	public BGM_TClient iServer;
	
	/**
	 * Starts true, so the first write is tried without asking first. It becomes false only when
	 * the server refuses a write with Log_ELoggingDisabledException, and isLoggingEnabled
	 * refreshes it on later writes.
	 */
	private boolean iLoggingEnabled = true;

	//------------------------------------------------------------------------------
	public Log_TProxy(String aURL)
	{
		// This constructor only sets the address; it does not connect.
		iServer = new BGM_TClient();
		iServer.SetConnectionAddress(aURL, Log_IIF.sServerName);
	}

	//------------------------------------------------------------------------------
	public Log_TProxy(String aURL, boolean noReconnect) throws Exception
	{
		iServer = new BGM_TClient();
		iServer.SetConnectionAddress(aURL, Log_IIF.sServerName);
		// The flag is inverted: passing false reconnects at once, and any failure escapes as an
		// exception.
		if( !noReconnect )
			iServer.Reconnect();
	}

	//------------------------------------------------------------------------------
	@Override
	public void close() throws IOException
	{
		// Lets the proxy be used in try-with-resources; closing cancels the connection.
		CancelConnection();
	}

	//------------------------------------------------------------------------------
	public void CancelConnection()
	{
		iServer.CancelConnection();
	}

	//------------------------------------------------------------------------------
	public boolean isLoggingEnabled() throws Exception
	{
		// Anything other than Boolean.FALSE, including null or a reply of another type, counts as
		// enabled.
		return ( ! Boolean.FALSE.equals( iServer.RPC( 20000, Log_IIF.sIsLoggingEnabled )));
	}
	
	//------------------------------------------------------------------------------
	public boolean enableLogging( final boolean pValue ) throws Exception
	{
		// The flag is sent as the string 1 or 0. The cached iLoggingEnabled is not updated here,
		// and a null reply throws when it is unboxed.
		return ((Boolean) iServer.RPC( 20000, Log_IIF.sEnableLogging, new Object[] { (pValue ? "1" : "0") }));
	}

	//------------------------------------------------------------------------------
	public BG_TUInt32 nrLinesUrl( final BG_TURL aURL ) throws Exception
	{
		return (BG_TUInt32)iServer.RPC(60000, Log_IIF.sNrLinesURL, new Object[]{aURL});
	}

	//------------------------------------------------------------------------------
	public BG_TUInt32 nrLinesTaskId( final String aTaskId) throws Exception
	{
		return (BG_TUInt32)iServer.RPC(60000, Log_IIF.sNrLinesTID, new Object[]{aTaskId});
	}

	//------------------------------------------------------------------------------
	//	Reads from a log file a bunch of lines, starting from a given position, and returns it in a string variable.
	//------------------------------------------------------------------------------
	public String readLinesUrl( final BG_TURL aURL, final BG_TUInt32 aFirstLine, final BG_TUInt32 aNumOfLines ) throws Exception
	{
		// Get the data in raw form:
		BG_TDataBlock lDataBlock = (BG_TDataBlock)iServer.RPC(60000, Log_IIF.sReadLinesURL, new Object[]{aURL, aFirstLine, aNumOfLines} );
		
		// Convert data to java String format (Unicode):
		String lString = null;
		// Only bytes 0 to GetSize of the data array are decoded.
		lString = new String( lDataBlock.GetData(), 0, lDataBlock.GetSize(), StandardCharsets.UTF_8 );

		// Return:
		return lString;
	}
	
	//------------------------------------------------------------------------------
    //	Reads from a log file a bunch of lines, starting from a given position, and returns it in a string variable.
    //------------------------------------------------------------------------------
    public String readLinesTaskId( final String aTaskId, final BG_TUInt32 aFirstLine, final BG_TUInt32 aNumOfLines ) throws Exception
    {
        BG_TDataBlock lDataBlock = (BG_TDataBlock)iServer.RPC(60000, Log_IIF.sReadLinesTID, new Object[]{aTaskId, aFirstLine, aNumOfLines} );      
        String lString = null;
        lString = new String( lDataBlock.GetData(), 0, lDataBlock.GetSize(), StandardCharsets.UTF_8 );
        return lString;
    }
	 
    public BG_TDataBlock ReadBlockTaskId(String aTaskId, int aFirst, int aSize) throws Exception
    {
        // Block reads use a longer 90 s timeout, and the offset and size are boxed to Integer for
        // transport.
        return (BG_TDataBlock)iServer.RPC(90000, Log_IIF.sReadBlockTID, 
                                    new Object[] {aTaskId, Integer.valueOf(aFirst), Integer.valueOf(aSize)});
    }

    public BG_TDataBlock ReadBlockUrl(BG_TURL aURL, int aFirst, int aSize) throws Exception
    {
        return (BG_TDataBlock)iServer.RPC(90000, Log_IIF.sReadBlockURL, 
                                    new Object[] {aURL, Integer.valueOf(aFirst), Integer.valueOf(aSize)});
    }
    
    public void CloseUrl(BG_TURL aURL) throws Exception
    {
       iServer.RPC(30000, Log_IIF.sCloseURL, new Object[] {aURL});
    }		
	 
	 
	//------------------------------------------------------------------------------
	public int SizeTaskId( final String aTaskId) throws Exception
	{
		// The reply must be an Integer; any other type throws ClassCastException.
		return ((Integer)iServer.RPC(60000, Log_IIF.sSizeTID, new Object[] {aTaskId})).intValue();
	}
	
	//------------------------------------------------------------------------------
	public int SizeUrl( final BG_TURL aURL) throws Exception
	{
		return ((Integer)iServer.RPC(60000, Log_IIF.sSizeURL, new Object[] {aURL})).intValue();
	}
	
	//------------------------------------------------------------------------------
	public Boolean writeLinesUrl( final BG_TURL pURL, final String pString ) throws Exception
	{
		// The text is encoded as UTF-8, the same charset the line readers use to decode.
		return ( doWriteOperation( Log_IIF.sWriteLinesURL, pURL, new BG_TDataBlock( pString.getBytes( StandardCharsets.UTF_8 ) ) ) ) ;
	}

	//------------------------------------------------------------------------------
	public Boolean writeLinesTaskId( final String pTaskId, final String pString ) throws Exception
	{
		return ( doWriteOperation( Log_IIF.sWriteLinesTID, pTaskId, new BG_TDataBlock( pString.getBytes( StandardCharsets.UTF_8 ) ) ) ) ;
	}

    //------------------------------------------------------------------------------
    public Boolean WriteData( final BG_TURL pURL, final BG_TDataBlock data ) throws Exception
    {
        return ( doWriteOperation( Log_IIF.sWriteLinesURL, pURL, data ) );
    }     
    
    //------------------------------------------------------------------------------
    public Boolean WriteData( final String pTaskId, final BG_TDataBlock data ) throws Exception
    {
        return ( doWriteOperation( Log_IIF.sWriteLinesTID, pTaskId, data ) );
    }      
    
    private Boolean doWriteOperation( final String pMethodName, final Object pParam, final BG_TDataBlock pDataBlock ) throws Exception
    {
       try
       {
          // If a previous write was refused, ask the server first, so writes resume once logging
          // is turned back on.
          if( ! iLoggingEnabled )
             iLoggingEnabled = isLoggingEnabled();
          // Example: after a refusal, the next call asks isLoggingEnabled; if that returns false,
          // no write RPC is sent and FALSE is returned.
          if( iLoggingEnabled )
             return ((Boolean) iServer.RPC( 50000, pMethodName, new Object[] { pParam, pDataBlock })); 
       }
       catch( BG_EException e )
       {
          // Only the disabled-logging error, recognised by its subclass name, is absorbed; any
          // other BG_EException is rethrown, and other exception types pass straight out.
          if( ! Log_ELoggingDisabledException.class.getSimpleName().equals( e.GetSubClassName() ))
             throw e;
          //----------
          //	the call was blocked by Log-Server, because logging was not enabled: remember this fact.
          //	Keep in mind, that it might have been enabled in between, and we cannot do anything about it.
          iLoggingEnabled = false; 
          //----------
       }
   
       // Reached when no write was sent or the server refused it.
       return (Boolean.FALSE);
    }
    
	//------------------------------------------------------------------------------
	public byte[] readBytesUrl( final BG_TURL aURL ) throws Exception
	{
		BG_TDataBlock lDataBlock = (BG_TDataBlock)iServer.RPC(60000, Log_IIF.sReadLogURL, new Object[]{aURL} );
		return lDataBlock.GetData();
	}

	//------------------------------------------------------------------------------
	public String readLogUrl( final BG_TURL aURL ) throws Exception
	{
	    final byte lData[] = readBytesUrl( aURL );

		// Skip a byte order mark, if present, and decode with its charset:
		int			lStartOffset = 0;
		int			lLength = lData.length;
		// UTF-8 is the fallback when no mark is found. With a 2-byte mark, the offset becomes 2,
		// the length shrinks by 2 and the charset named by the mark is used.
		String		lEncoding = "UTF-8";
		
		InputStream	lInputStream = new ByteArrayInputStream( lData );
		BOMInputStream lInputBOMStream = new BOMInputStream( lInputStream );
		BOM lBOM = lInputBOMStream.getBOM();
		if ( lBOM != null )
		{
		    lStartOffset += lBOM.getByteCount();
		    lLength -= lBOM.getByteCount();
		    lEncoding = lBOM.getCharsetName();
		}
		// The stream serves only to detect the mark; decoding works on the original array.
		lInputBOMStream.close();
		
		return new String( lData, lStartOffset, lLength, lEncoding );
	}

	//------------------------------------------------------------------------------
	public String defaultCharset() throws Exception
	{
		// The method name is a literal here, not a Log_IIF key.
		return ((String) iServer.RPC( 30000, "defaultCharset" ));
	}
	
	//------------------------------------------------------------------------------
	public String readLogTaskId( final String aTaskId) throws Exception
	{
		// Get the data in raw form:
		BG_TDataBlock lDataBlock = (BG_TDataBlock)iServer.RPC(60000, Log_IIF.sReadLogTID, new Object[]{aTaskId} );

		// Convert data to java String format (Unicode):
		String lString = null;
		lString = new String( lDataBlock.GetData(), 0, lDataBlock.GetSize(), StandardCharsets.UTF_8 );

		// Return:
		return lString;
	}

	//------------------------------------------------------------------------------
	public BG_TURL URLforTaskId( final String aTaskId) throws Exception
	{
		// The Boolean selects the URL variant; LocalURLforTaskId sends TRUE under the same key.
		return (BG_TURL)iServer.RPC(30000, Log_IIF.sURLForTID, new Object[]{aTaskId, Boolean.FALSE });
	}
	
	//------------------------------------------------------------------------------
	public BG_TURL LocalURLforTaskId( final String aTaskId) throws Exception
	{
		return (BG_TURL)iServer.RPC(30000, Log_IIF.sURLForTID, new Object[]{aTaskId, Boolean.TRUE });
	}
	
	//------------------------------------------------------------------------------
	public Boolean deleteLogTaskId(String aTaskId) throws Exception
	{
		return (Boolean)iServer.RPC(30000, Log_IIF.sDeleteLogTID, new Object[]{aTaskId} );
	}
	
	//------------------------------------------------------------------------------
	//  Returns the list of URLs of the files matching the filter "aNamePattern",
	//  searching from the folder specified by "aDirURL". The sub-folders named in
	//  "aFoldToExcl", the file type "aFileType" and the recursion flag "aRecurs"
	//  are passed on to the Log-Server.
	//------------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	public List<String> getFilesList( final String aDirURL, final String aNamePattern,
								final String aFileType, final List<String> aFoldToExcl, final boolean aRecurs) throws Exception
	{
		// The recursion flag is boxed explicitly. The reply is cast unchecked, so element types
		// are not verified here.
		return (List<String> )iServer.RPC(30000, Log_IIF.sGetFilesLst, new Object[]{aDirURL, aNamePattern, aFileType, aFoldToExcl, aRecurs? Boolean.TRUE : Boolean.FALSE} );
	}
}
