/*
 * Client-side proxy for the container server: each public method forwards to a remote procedure of
 * the same name through one BGM_TClient and casts the returned object to its declared type. The
 * nested exception classes serialize themselves by wrapping their parent's packed form in a named
 * header and trailer. The connection address is set in the constructor, and Reconnect and
 * CancelConnection pass straight through to the client.
 */
package com.ralletor.bg.core.server.containerserver.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

public class CW_TProxy
{
    /**
     * Packs as a "BG_EException" header, the base class's fields, then a matching trailer;
     * BG_UnPack must extract in the same order or the stream falls out of step.
     */
    public static class CW_EException extends BG_EException
    {
        @Override
        public void BG_Pack(BG_IOutputStream pOutputStream) throws IOException
        {
            pOutputStream.InsertClassHeader(BG_EException.class.getSimpleName());
            super.BG_Pack(pOutputStream);
            pOutputStream.InsertClassTrailer(BG_EException.class.getSimpleName());
        }

        @Override
        public void BG_UnPack(BG_IInputStream pInputStream) throws IOException
        {
            pInputStream.ExtractClassHeader(BG_EException.class.getSimpleName());
            super.BG_UnPack(pInputStream);
            pInputStream.ExtractClassTrailer(BG_EException.class.getSimpleName());
        }
    }
    /**
     * Like the other subclasses below, the frame it writes is named after CW_EException, not after
     * this class: packing yields header CW_EException, header BG_EException, base fields, trailer
     * BG_EException, trailer CW_EException, and unpacking reads back in that order.
     */
    public static class CW_EAccessDeniedException extends CW_EException
    {
        @Override
        public void BG_Pack(BG_IOutputStream pOutputStream) throws IOException
        {
            pOutputStream.InsertClassHeader(CW_EException.class.getSimpleName());
            super.BG_Pack(pOutputStream);
            pOutputStream.InsertClassTrailer(CW_EException.class.getSimpleName());
        }

        @Override
        public void BG_UnPack(BG_IInputStream pInputStream) throws IOException
        {
            pInputStream.ExtractClassHeader(CW_EException.class.getSimpleName());
            super.BG_UnPack(pInputStream);
            pInputStream.ExtractClassTrailer(CW_EException.class.getSimpleName());
        }
    }
    public static class CW_EAccountDisabledException extends CW_EException
    {
        @Override
        public void BG_Pack(BG_IOutputStream pOutputStream) throws IOException
        {
            pOutputStream.InsertClassHeader(CW_EException.class.getSimpleName());
            super.BG_Pack(pOutputStream);
            pOutputStream.InsertClassTrailer(CW_EException.class.getSimpleName());
        }

        @Override
        public void BG_UnPack(BG_IInputStream pInputStream) throws IOException
        {
            pInputStream.ExtractClassHeader(CW_EException.class.getSimpleName());
            super.BG_UnPack(pInputStream);
            pInputStream.ExtractClassTrailer(CW_EException.class.getSimpleName());
        }
    }
    public static class CW_EAccountLockedOutException extends CW_EException
    {
        @Override
        public void BG_Pack(BG_IOutputStream pOutputStream) throws IOException
        {
            pOutputStream.InsertClassHeader(CW_EException.class.getSimpleName());
            super.BG_Pack(pOutputStream);
            pOutputStream.InsertClassTrailer(CW_EException.class.getSimpleName());
        }

        @Override
        public void BG_UnPack(BG_IInputStream pInputStream) throws IOException
        {
            pInputStream.ExtractClassHeader(CW_EException.class.getSimpleName());
            super.BG_UnPack(pInputStream);
            pInputStream.ExtractClassTrailer(CW_EException.class.getSimpleName());
        }
    }
    public static class CW_EAccountExpiredException extends CW_EException
    {
        @Override
        public void BG_Pack(BG_IOutputStream pOutputStream) throws IOException
        {
            pOutputStream.InsertClassHeader(CW_EException.class.getSimpleName());
            super.BG_Pack(pOutputStream);
            pOutputStream.InsertClassTrailer(CW_EException.class.getSimpleName());
        }

        @Override
        public void BG_UnPack(BG_IInputStream pInputStream) throws IOException
        {
            pInputStream.ExtractClassHeader(CW_EException.class.getSimpleName());
            super.BG_UnPack(pInputStream);
            pInputStream.ExtractClassTrailer(CW_EException.class.getSimpleName());
        }
    }
    public static class CW_ELogonFailureException extends CW_EException
    {
        @Override
        public void BG_Pack(BG_IOutputStream pOutputStream) throws IOException
        {
            pOutputStream.InsertClassHeader(CW_EException.class.getSimpleName());
            super.BG_Pack(pOutputStream);
            pOutputStream.InsertClassTrailer(CW_EException.class.getSimpleName());
        }

        @Override
        public void BG_UnPack(BG_IInputStream pInputStream) throws IOException
        {
            pInputStream.ExtractClassHeader(CW_EException.class.getSimpleName());
            super.BG_UnPack(pInputStream);
            pInputStream.ExtractClassTrailer(CW_EException.class.getSimpleName());
        }
    }
    public static class CW_EUnknownHostException extends CW_EException
    {
        @Override
        public void BG_Pack(BG_IOutputStream pOutputStream) throws IOException
        {
            pOutputStream.InsertClassHeader(CW_EException.class.getSimpleName());
            super.BG_Pack(pOutputStream);
            pOutputStream.InsertClassTrailer(CW_EException.class.getSimpleName());
        }

        @Override
        public void BG_UnPack(BG_IInputStream pInputStream) throws IOException
        {
            pInputStream.ExtractClassHeader(CW_EException.class.getSimpleName());
            super.BG_UnPack(pInputStream);
            pInputStream.ExtractClassTrailer(CW_EException.class.getSimpleName());
        }
    }

	/**
	 * One client per proxy, created with the field; every RPC below and both connection calls
	 * share it.
	 */
	private BGM_TClient iSrv = new BGM_TClient();

	public CW_TProxy(String pURL)
	{
		// The second argument is the server name given to the client alongside the URL; it equals
		// CW_IIF.sServerName but is written here as a literal.
		iSrv.SetConnectionAddress(pURL, "Containerserver");
	}

    public void Reconnect() throws UnknownHostException, IOException, Exception
    {
        iSrv.Reconnect();
    }

    public void CancelConnection()
    {
        iSrv.CancelConnection();
    }

	/**
	 * Sends the path and names as a positional argument array; the reply is cast to an untyped
	 * Hashtable, so a reply of another type throws ClassCastException here.
	 */
	public Hashtable AddLocal(String pLocalPath, String pOpName, String pName) throws Exception
	{
		return (Hashtable)iSrv.RPC("AddLocal", new Object[]{pLocalPath, pOpName, pName});
	}

	public Hashtable AddLocalDir(String pRemotePath, String pFolderName) throws Exception
	{
		return (Hashtable)iSrv.RPC("AddLocalDir", new Object[]{pRemotePath, pFolderName});
	}

	public Hashtable AddRemJob(String pComputer, String pShare) throws Exception
	{
		return (Hashtable)iSrv.RPC("AddRemJob", new Object[]{pComputer, pShare});
	}

	/**
	 * Shares the remote name "AddRemJob" with the two-argument overload; only the number of
	 * arguments sent differs.
	 */
	public Hashtable AddRemJob(String pContext, String pURL, String pTicket) throws Exception
	{
		return (Hashtable)iSrv.RPC("AddRemJob", new Object[]{pContext, pURL, pTicket});
	}

	/**
	 * Arguments are sent as given: the computer name, then a BG_TURL and a BG_TUInt32, in that
	 * order.
	 */
	public Hashtable RemJob(String pComputer, BG_TURL pURL, BG_TUInt32 pLocalPath) throws Exception
	{
		return (Hashtable)iSrv.RPC("RemJob", new Object[]{pComputer, pURL, pLocalPath});
	}

	/**
	 * Calls with no argument array; the reply is cast to an untyped Vector.
	 */
	public Vector GetDisksAndContainers() throws Exception
	{
		return (Vector)iSrv.RPC("GetDisksAndContainers");
	}

	public Vector GetNetworkNeighborhood() throws Exception
	{
		return (Vector)iSrv.RPC("GetNetworkNeighborhood");
	}

	/**
	 * The single Hashtable argument is wrapped in a one-element array before sending.
	 */
	public Vector GetComputers(Hashtable pUsername) throws Exception
	{
		return (Vector)iSrv.RPC("GetComputers", new Object[]{pUsername});
	}

	public Vector GetSharesOnComputer(String pComputer) throws Exception
	{
		return (Vector)iSrv.RPC("GetSharesOnComputer", new Object[]{pComputer});
	}

	public Hashtable<String,Hashtable<String,Object>> GetJobContainers() throws Exception
    {
        // Defaults to requesting unzipped data; the container monitor fills its cache through this
        // overload.
        return GetJobContainers( true );
    }

    public Hashtable<String,Hashtable<String,Object>> GetJobContainers(Boolean pUnzip) throws Exception
    {
        // Passes pUnzip as the method's parameter and marks the request as zipped through the
        // builder; the reply is cast unchecked, so a wrongly shaped table fails only when its
        // entries are read.
        BGM_TRequest request = BGM_TRequest.builder().method("GetJobContainers", pUnzip).zipped().build();
        return (Hashtable<String,Hashtable<String,Object>>) iSrv.RPC(request);
    }

    public Hashtable<String,Object> FindParentContainer(BG_TURL pURL) throws Exception
    {
        // This and the next three calls pass the URL as a single argument rather than inside an
        // array.
        return (Hashtable<String,Object>) iSrv.RPC("FindParentContainer", pURL);
    }

    public Hashtable<String,Object> IsJobContainer(BG_TURL pURL) throws Exception
    {
        return (Hashtable<String,Object>) iSrv.RPC("IsJobContainer", pURL);
    }

    public Boolean InJobContainer(BG_TURL pURL) throws Exception
    {
        return (Boolean) iSrv.RPC("InJobContainer", pURL);
    }

    public Integer GetContainerSize(BG_TURL pURL) throws Exception
    {
        // A null reply casts to null, so callers unboxing the Integer get a NullPointerException.
        return (Integer)iSrv.RPC("GetContainerSize", pURL);
    }

	public Hashtable CreateDefaultContainer() throws Exception
	{
	    // Unlike GetDefaultContainer, the reply is cast directly, so a non-table reply throws
	    // here.
	    return (Hashtable) iSrv.RPC("CreateDefaultContainer");
	}

    public Hashtable GetDefaultContainer() throws Exception
    {
        Object resultAsObjetc = iSrv.RPC("GetDefaultContainer");
        // Any reply that is not a Hashtable, null included, yields null instead of throwing, so
        // callers must check for null.
        if( resultAsObjetc instanceof Hashtable )
        {
            return (Hashtable) resultAsObjetc;
        }
        return null;
    }
}
