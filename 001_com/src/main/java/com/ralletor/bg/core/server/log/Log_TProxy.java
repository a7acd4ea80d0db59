package com.ralletor.bg.core.server.log;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.utl.bom.BOM;
import com.dorviza.utl.bom.BOMInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Client side of the Log Server. 
 *
 * This piece of software has to be instantiated on the side where the methods of the Log Server have to be called.
 * After that the proxy has been instantiated, Methods of the Server can be called. The Log Server contains routines au support 
 * the pre- and postflight information for the various system entities.
 * 
 */
public final class Log_TProxy
{
    public BGM_TClient iServer;

    /** 
     * Constructor that takes a host to make a connection with. Take into account DNS is not available on
     * every system so beware for that.
     *
     * @param pHostAddress representing the remote address.
     * @exception Exception BGM_TClient
     * @throws Exception
     */
    public Log_TProxy(String pHostAddress) throws Exception
	{
		iServer = new BGM_TClient(pHostAddress, Log_IIF.sServerName);
	} // Log_TProxy()

    /**
     * Method to cancel connection with server.
     */
	public void CancelConnection()
	{ 
		iServer.CancelConnection();
	} // CancelConnection()


	/**
	 * Method returning the number of lines present in a given Loggingfile resource
	 *
	 * @param pjobID : Resource identifying the Loggingfile resource
	 * @return BG_TUInt32
	 * @exception Exception
	 * @throws Exception
	 */	
	public BG_TUInt32 nrLinesUrl(BG_TURL pjobID) throws Exception
    {
		com.ralletor.bg.core.server.bgtypes.BG_TUInt32 Res = (com.ralletor.bg.core.server.bgtypes.BG_TUInt32) iServer.RPC(60*1000, Log_IIF.sNrLinesURL, new Object[] {pjobID});
        return Res;
    } // nrLinesUrl
    
    /**
     * Method returning the number of lines present in a given Loggingfile resource
     *
     * @param pjobID : JobID identifying the Loggingfile resource
     * @return BG_TUInt32
     * @exception Exception
     * @throws Exception
     */  
    public BG_TUInt32 nrLinesTaskId(String pjobID) throws Exception
    {
        com.ralletor.bg.core.server.bgtypes.BG_TUInt32 Res = (com.ralletor.bg.core.server.bgtypes.BG_TUInt32) iServer.RPC(60*1000, Log_IIF.sNrLinesTID, new Object[] {pjobID});
        return Res;
    } // nrLinesTaskId
    
	/**
	 * Method returning A string reprensenting the actual contents of a given Loggingfile resource
	 *
	 * @return String
	 * @param pjobID : Resource identifying the Loggingfile resource
	 * @param startLine in the range of 0 to length of file
	 * @param endLine in the range of 0 to length of file
	 * @exception Exception
	 * @throws Exception
	 */	
	public String readLinesUrl(BG_TURL pjobID, BG_TUInt32 startLine, BG_TUInt32 endLine) throws Exception
	{
		BG_TDataBlock lData = (BG_TDataBlock) iServer.RPC(60*1000, Log_IIF.sReadLinesURL, new Object[] {pjobID,startLine,endLine});
		return new String(lData.GetData(), 0, lData.GetSize(), "UTF-8");
	} // readLinesUrl

    /**
     * Method returning A string reprensenting the actual contents of a given Loggingfile resource
     *
     * @return String
     * @param pjobID : JobID identifying the Loggingfile resource
     * @param startLine in the range of 0 to length of file
     * @param endLine in the range of 0 to length of file
     * @exception Exception
     * @throws Exception
     */ 
    public String readLinesTaskId(String pjobID, BG_TUInt32 startLine, BG_TUInt32 endLine) throws Exception
    {
        BG_TDataBlock lData = (BG_TDataBlock) iServer.RPC(60*1000, Log_IIF.sReadLinesTID, new Object[] {pjobID,startLine,endLine});
        return new String(lData.GetData(), 0, lData.GetSize(), "UTF-8");
    } // readLinesTaskId
    

    /**
     * Method to read the contents of a resource identified by an URL.
     * Reads (a part of) the file contents of the logfileresource indicated by the given URL and returns the contents  
     * as a Datablock
     *
     * @return BG_TDataBlock
     * @param pURL: URL identifying the Loggingfile resource
     * @param pStartpos: integer specifying the offset in the file from where the data should be read
     * @param pnbrofbytes: integer specifying the amount of bytes that should be read
     * @exception Exception
     * @throws Exception
     */ 
	public BG_TDataBlock ReadBlockUrl(BG_TURL pURL, int pStartpos, int pnbrofbytes) throws Exception
	{
		return (BG_TDataBlock) iServer.RPC(90*1000, Log_IIF.sReadBlockURL, new Object[] {pURL,new Integer(pStartpos),new Integer(pnbrofbytes)});
	} // ReadBlockUrl()

    public  BG_TDataBlock ReadBlockTaskId(String pJobId, int pStartpos, int pnbrofbytes) throws Exception
	{
		return (BG_TDataBlock) iServer.RPC(90*1000, Log_IIF.sReadBlockTID, new Object[] {pJobId,new Integer(pStartpos),new Integer(pnbrofbytes)});
	} // ReadBlockTaskId()
	
    /**
     * Method to close the contents of a resource identified by an URL.
     * Closes file in buffer...
     *
     * @param pURL: URL identifying the Loggingfile resource
     * @exception Exception
     * @throws Exception
     */ 
	public void CloseUrl(BG_TURL pURL) throws Exception
	{
		iServer.RPC(30*1000, Log_IIF.sCloseURL, new Object[] {pURL});
	} // CloseUrl()

    /**
     * Method to get the size of a resource identified by an URL
     *
     * @return int
     * @param pURL: URL identifying the Loggingfile resource
     * @exception Exception
     * @throws Exception
     */ 
	public int SizeUrl(BG_TURL pURL) throws Exception
	{
		return ((Integer) iServer.RPC(60*1000, Log_IIF.sSizeURL, new Object[] {pURL})).intValue();
	} // SizeUrl()

    /**
     * Method to get the size of a resource identified by a task id
     *
     * @return int
     * @param pJobId: task id identifying the Loggingfile resource
     * @exception Exception
     * @throws Exception
     */ 
	public int SizeTaskId(String pJobId) throws Exception
	{
		return ((Integer) iServer.RPC(60*1000, Log_IIF.sSizeTID, new Object[] {pJobId})).intValue();	    
	} // SizeTaskId()
	
	/**
	 * Method appending the given text string to a Loggingfile. The text is sent UTF-8 encoded.
	 * The result will be a boolean value indicating succes or failure
	 *
	 * @return Boolean
	 * @param pjobID : Resource identifying the Loggingfile resource
	 * @param text : text, parts divided by linefeeds
	 * @exception Exception
	 * @throws Exception
	 */	
	public Boolean writeLinesUrl(BG_TURL pjobID, String text) throws Exception
	{
		byte[] lData = text.getBytes("UTF-8");
		Boolean Result = (Boolean) iServer.RPC(50*1000, Log_IIF.sWriteLinesURL, new Object[] {pjobID,(new BG_TDataBlock(lData))});
		return Result;
	} // writeLinesUrl

    /**
     * Method appending the given text string to a Loggingfile. The text is sent UTF-8 encoded.
     * The result will be a boolean value indicating succes or failure
     *
     * @return Boolean
     * @param pjobID : JobID identifying the Loggingfile resource
     * @param text : text, parts divided by linefeeds
     * @exception Exception
     * @throws Exception
     */ 
    public Boolean writeLinesTaskId(String pjobID, String text) throws Exception
    {
        byte[] lData = text.getBytes("UTF-8");
        Boolean Result = (Boolean) iServer.RPC(50*1000, Log_IIF.sWriteLinesTID, new Object[] {pjobID,(new BG_TDataBlock(lData))});
        return Result;
    } // writeLinesTaskId
    

    /**
     * Method appending the given datablock to a Loggingfile.
     * The result will be a boolean value indicating succes or failure.
     *
     * @return Boolean
     * @param pURL : URL identifying the Loggingfile resource
     * @param pData : DataBlock containing the data to append
     * @exception Exception
     * @throws Exception
     */
	 public Boolean WriteData(BG_TURL pURL, BG_TDataBlock pData) throws Exception
	 {
		 return (Boolean) iServer.RPC(50 * 1000, Log_IIF.sWriteLinesURL, new Object[] {pURL, pData});
	 } // WriteData()

    /**
     * Method appending the given datablock to a Loggingfile.
     * The result will be a boolean value indicating succes or failure.
     *
     * @return Boolean
     * @param pJobId : JobId identifying the Loggingfile resource
     * @param pData : DataBlock containing the data to append
     * @exception Exception
     * @throws Exception
     */
     public Boolean WriteData(String pJobId, BG_TDataBlock pData) throws Exception
     {
         return (Boolean) iServer.RPC(50 * 1000, Log_IIF.sWriteLinesTID, new Object[] {pJobId, pData});
     } // WriteData()

     /**
      * Method returning the content of a resource, identified by the url.
      * The results are returned as raw bytes
      *
      * @return byte[]
      * @param pjobID : Representing the Resource identifier.
      * @exception Exception
      * @throws Exception
      */
	 public byte[] readBytesUrl(BG_TURL pjobID) throws Exception
	 {
		 BG_TDataBlock lData = (BG_TDataBlock) iServer.RPC(60 * 1000, Log_IIF.sReadLogURL, new Object[] {pjobID});
		 return lData.GetData();
	 }
	 
	 /**
	  * Method returning the content of a resource, identified by the url.
	  * The charset of a leading BOM is used to produce the String, UTF-8 otherwise.
	  *
	  * @return String
	  * @param pjobID : Representing the Resource identifier.
	  * @exception Exception
	  * @throws Exception
	  */
	 public String readLogUrl(BG_TURL pjobID) throws Exception
	 {
		byte[] lData = readBytesUrl(pjobID);
		int pos = 0;
		int size = lData.length;
		String lCharsetName = "UTF-8";
		InputStream inputStream = new ByteArrayInputStream(lData);
		BOM bom = new BOMInputStream(inputStream).getBOM();

		if(bom != null)
		{
			pos = bom.getByteCount();
			size = size - bom.getByteCount();
			lCharsetName = bom.getCharsetName();
		}

		return new String(lData, pos, size, lCharsetName);
	 }
	 
	 public String defaultCharset() throws Exception
	 {
		return (String) iServer.RPC(30 * 1000, "defaultCharset");
	 }
	 
    /**
     * Method returning the content of a resource, identified by the task id.
     * The results are returned as a UTF-8 decoded String
     *
     * @return String
     * @param pjobID : Representing the Resource identifier.
     * @exception Exception
     * @throws Exception
     */
     public String readLogTaskId(String pjobID) throws Exception
     {
        BG_TDataBlock lData = (BG_TDataBlock) iServer.RPC(60 * 1000, Log_IIF.sReadLogTID, new Object[] {pjobID});
        return new String(lData.GetData(), 0, lData.GetSize(), "UTF-8");
     } // readLogTaskId

     /**
      * Method returning the URL of the logfile of the given task id.
      *
      * @return BG_TURL
      * @param pjobID : Representing the Resource identifier.
      * @exception Exception
      * @throws Exception
      */
	public BG_TURL URLforTaskId(String pjobID) throws Exception
	{
		return (BG_TURL) iServer.RPC(30 * 1000, Log_IIF.sURLForTID, new Object[] {pjobID});
	}
	     
    /**
     * Method removing the logfile of the given job.
     * The results are returned in a boolean, true if success
     *
     * @return boolean
     * @param pjobID : Representing the Resource identifier.
     * @exception Exception
     * @throws Exception
     */
     public Boolean deleteLogTaskId(String pjobID) throws Exception
     {
        return (Boolean) iServer.RPC(30 * 1000, Log_IIF.sDeleteLogTID, new Object[] {pjobID});
     } // deleteLogTaskId

    /**
     * Method returning a list of file or resource names, selected on the server side.
     *
     * @return Vector of names
     * @exception Exception
     * @throws Exception
     */
    public Vector<String> getFilesList(String pjobticket, String pMode, String pExcept, Vector<String> pFilters, boolean pFilterIncl) throws Exception
     {
  		return (Vector<String>) iServer.RPC(30*1000, Log_IIF.sGetFilesLst, new Object[] {pjobticket, pMode, pExcept, pFilters, Boolean.valueOf(pFilterIncl)});

     }

} // Log_TProxy
