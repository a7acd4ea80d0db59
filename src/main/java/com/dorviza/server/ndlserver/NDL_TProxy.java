/*
 * Gives callers a typed, blocking client for a remote service, reached through one BGM_TClient
 * whose address is set in the constructor from the front-end server and the service name in
 * sNDLServer. Every method sends one RPC and casts the untyped reply to the type the caller
 * expects, so a reply of another type surfaces as a ClassCastException in the caller. Most lookups
 * go through the single "Query" method, with a subtype string as the first element of the argument
 * array. The other calls use their own method names.
 */
package com.dorviza.server.ndlserver;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;
import java.util.Vector;

public class NDL_TProxy
{
	private static final String sNDLServer = "ndlserver";
    /**
     * One client per proxy instance, and every method uses it, so CancelConnection applies to the
     * same connection all the other calls go through.
     */
    private BGM_TClient     iNDLServer       = new BGM_TClient ();

    // Hashtable name tags
    public static String    sResults            = "Results";
    public static String    sOutputs            = "Outputs";
    public static String    sStatus             = "STATUS";
    public static String    sStatus_Succes      = "SUCCESS";

    public NDL_TProxy (String iFrontEndServer)
    {
        // Connection specified at construction 
        iNDLServer.SetConnectionAddress (iFrontEndServer, sNDLServer);
    }
    
    public void CancelConnection ()
    { 
        if (iNDLServer != null) {
        	iNDLServer.CancelConnection ();
        }
    }
    
    @SuppressWarnings("unchecked")
	public Hashtable<String, Object> runTicket (final AT_TTicket aTicket) throws Exception
    {
        // The ticket is sent as the only argument, and the reply is returned unchecked as a
        // string-keyed table.
        return (Hashtable<String, Object>)iNDLServer.RPC ("RunTicket", aTicket);
    }


    @SuppressWarnings("unchecked")
	public Vector<Hashtable<String, Object>> SheetIteratorInfo(final BG_TURL aPalURL)
	throws Exception
	{
		return (Vector<Hashtable<String, Object>>)iNDLServer.RPC("Query", new Object []  { "SNR", aPalURL }); 
 	}
	
    @SuppressWarnings("unchecked")
	public Hashtable<String, Object> SheetIteratorInfoExt(final BG_TURL aPalURL)
	throws Exception
	{
		// Same Query call as SheetIteratorInfo but with a different subtype string; the reply is
		// cast to a single table rather than to a vector of tables.
		return (Hashtable<String, Object>)iNDLServer.RPC("Query", new Object []  { "SNREXT", aPalURL }); 
 	}

    @SuppressWarnings("unchecked")
	public Vector<Hashtable<String, Object>> SheetIteratorInfoJDF(final BG_TURL aPalURL)
	throws Exception
	{
		return (Vector<Hashtable<String, Object>>)iNDLServer.RPC("Query", new Object []  { "SNRJDF", aPalURL }); 
 	}

    public BG_TUInt32 SheetIteratorSheets(final BG_TList aSheetURLs, final Vector aPageNumbers)
    throws Exception
    {
		// The sheet list and the page-number vector go as the second and third elements of the
		// query array, and the reply is cast to BG_TUInt32.
		return (BG_TUInt32) iNDLServer.RPC("Query", new Object []  { "SNRSheets", aSheetURLs, aPageNumbers }); 
    }

    @SuppressWarnings("unchecked")
	public Hashtable<String, Object> SheetIteratorTemplateInfo(final BG_TURL aDefaultTemplateURL)
	throws Exception
	{
		return (Hashtable<String, Object>)iNDLServer.RPC("Query", new Object []  { "TemplateInfo", aDefaultTemplateURL }); 
 	}
	
    @SuppressWarnings("unchecked")
	public Hashtable<String, Object> SheetIteratorTemplateInfo(final BG_TURL aDefaultTemplateURL, final boolean aIncludeDuplexInfo)
	throws Exception
	{
		// Same query name as the one-argument overload; the flag is appended as a third element,
		// boxed to Boolean by the array initializer.
		return (Hashtable<String, Object>)iNDLServer.RPC("Query", new Object []  { "TemplateInfo", aDefaultTemplateURL, aIncludeDuplexInfo}); 
 	}

    public Integer VDPDatabaseInfo(final BG_TURL aDatabaseURL)
    throws Exception
    {
		return (Integer) iNDLServer.RPC("Query", new Object []  { "VDPDBINFO", aDatabaseURL }); 
    }

    public boolean CheckStamps(final BG_TURL aDatabaseURL, final String aMainST,
    									final String aBackST, final String aTurnST)
    throws Exception
    {
		// Unlike the Query calls, the arguments are passed straight to RPC rather than wrapped in
		// an Object array, and the Boolean reply is unboxed to the primitive return.
		return (Boolean)iNDLServer.RPC("CheckStamps", aDatabaseURL, aMainST, 
							aBackST, aTurnST); 
    }

    @SuppressWarnings("unchecked")
	public Vector<String> GetPALFilesList()
    throws Exception
    {
		// Sends no arguments, and the reply is cast to a vector of strings.
		return (Vector<String>) iNDLServer.RPC("ListPALFiles"); 
    }

    @SuppressWarnings("unchecked")
	public Hashtable<String, Object> GetPALProperties(final String aPalFile)
	throws Exception
	{
		return (Hashtable<String, Object>)iNDLServer.RPC ("PALProperties",  
																new Object [] { aPalFile } );
	}

    public boolean PALExists(final String aPalFile)
	throws Exception
	{
		return (Boolean)iNDLServer.RPC ("PALExists",  
																new Object [] { aPalFile } );
	}

    @SuppressWarnings("unchecked")
    public Hashtable<String, Vector<String>> GetAllFonts ()
    throws Exception
    {
        // Expects a hashtable from the rpc-call: hashtable keys are
        // the font types, the corresponding element is a vector with
        // all the font names.
        return (Hashtable<String, Vector<String>>) iNDLServer.RPC ("GetAllFonts");
    }
}
