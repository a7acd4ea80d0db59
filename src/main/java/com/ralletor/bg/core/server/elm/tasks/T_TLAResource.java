/*
 * Holds one host's set of remote helper clients plus an XML parser, each created on first request
 * and reused afterwards. Instances are created and expired by the plugin's resource pool, and
 * tasks use the getters while they have one checked out. Free releases the clients and resets the
 * fields, so a later getter call builds a fresh client.
 */
package com.ralletor.bg.core.server.elm.tasks;

import belronix.FileTransferer;
import belronix.JobFolderAdmin;
import belronix.TaskReporter;
import belronix.TicketLauncher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

 public class T_TLAResource 
{

    /**
     * The host is passed to every client constructor; the plugin's pool supplies the bg.server
     * system property here.
     */
    private String			  	iHost;
    private TicketLauncher      iTL;
    private TaskReporter        iTR;
    private JobFolderAdmin      iJA;
    private FileTransferer      iFT;

	private DocumentBuilder iParser;
    
	T_TLAResource( String aHost )
	{
		iHost = aHost;
	}

	/**
	 * Each client that exists is freed and its field set to null; the file transferer is only
	 * dropped, with no Free call.
	 */
	void Free()
	{
	    if ( iTL != null )
	    {
	        iTL.Free();
	        iTL = null;
	    }
	    if ( iTR != null )
	    {
	        iTR.Free();
	        iTR = null;
	    }
	    if ( iFT != null )
	    {
	        iFT = null;
	    }
	    if ( iJA != null )
	    {
	        iJA.Free();
	        iJA = null;
	    }
	}

	public JobFolderAdmin GetJobFolderAdmin() throws Exception
	{
	    if ( iJA == null )
	    {
	        iJA = new JobFolderAdmin( iHost );
	    }
	    
	    return iJA;
	} // GetJobFolderAdmin
	
	public TicketLauncher GetTicketLauncher() throws Exception
	{
	    if ( iTL == null )
	    {
	        iTL = new TicketLauncher( iHost );
	    }
	    
	    return iTL;
	} // GetTicketLauncher
	
	public TaskReporter GetTaskReporter() throws Exception
	{
	    if ( iTR == null )
	    {
	        iTR = new TaskReporter( iHost );
	    }
	    
	    return iTR;
	} // GetTaskReporter
	
	FileTransferer GetFileTransferer() throws Exception
	{
	    if ( iFT == null )
	    {
	        iFT = new FileTransferer( iHost );
	    }
	    
	    return iFT;
	} // GetFileTransferer
	
	/**
	 * The parser is built once with external general and parameter entities and XInclude turned
	 * off, so references to outside content are not resolved during parsing.
	 */
	public DocumentBuilder GetDocumentBuilder() throws Exception
	{
		if ( iParser == null )
		{
			DocumentBuilderFactory aFac = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			aFac.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			aFac.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			aFac.setXIncludeAware( false );
			iParser = aFac.newDocumentBuilder();
		}
		
		return iParser;
	}

} // T_TLAResource
