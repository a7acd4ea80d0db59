/*
 * Client-side proxy for the container server. Each public method makes one RPC call on a shared
 * BGM_TClient, passing a remote method name and its arguments, then casts the reply to the
 * declared return type. The constructor sets the connection address, and Reconnect and
 * CancelConnection pass straight through to the client. The nested exception classes write and
 * read their state inside named header and trailer frames, so Pack and UnPack of each class must
 * stay mirror images.
 */
package com.ralletor.bg.core.server.containerserver.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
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
	 * One client serves every call made through this proxy instance. This class does no locking of
	 * its own, so concurrent use depends on what BGM_TClient allows.
	 */
	private BGM_TClient iSrv = new BGM_TClient();

	/**
	 * Wraps the base exception's packed state in a frame labelled with the superclass's simple
	 * name "BG_EException". UnPack extracts the same label, so the header, body and trailer steps
	 * must stay in this order on both sides.
	 */
	public static class CW_EException extends BG_EException
	{
		public void BG_Pack(BG_IOutputStream pOS) throws IOException
		{
			pOS.InsertClassHeader(BG_EException.class.getSimpleName());
			super.BG_Pack(pOS);
			pOS.InsertClassTrailer(BG_EException.class.getSimpleName());
		}

		public void BG_UnPack(BG_IInputStream pIS) throws IOException
		{
			pIS.ExtractClassHeader(BG_EException.class.getSimpleName());
			super.BG_UnPack(pIS);
			pIS.ExtractClassTrailer(BG_EException.class.getSimpleName());
		}
	}

	/**
	 * Adds an outer "CW_EException" frame around the parent's frame. Packing gives header
	 * CW_EException, header BG_EException, base data, trailer BG_EException, trailer
	 * CW_EException. UnPack consumes them in that same order. All six subclasses write these same
	 * labels.
	 */
	public static class CW_EAccessDeniedException extends CW_EException
	{
		public void BG_Pack(BG_IOutputStream pOS) throws IOException
		{
			pOS.InsertClassHeader(CW_EException.class.getSimpleName());
			super.BG_Pack(pOS);
			pOS.InsertClassTrailer(CW_EException.class.getSimpleName());
		}

		public void BG_UnPack(BG_IInputStream pIS) throws IOException
		{
			pIS.ExtractClassHeader(CW_EException.class.getSimpleName());
			super.BG_UnPack(pIS);
			pIS.ExtractClassTrailer(CW_EException.class.getSimpleName());
		}
	}

	/**
	 * Same two-level framing as CW_EAccessDeniedException; the frame labels do not name this
	 * subclass.
	 */
	public static class CW_EAccountDisabledException extends CW_EException
	{
		public void BG_Pack(BG_IOutputStream pOS) throws IOException
		{
			pOS.InsertClassHeader(CW_EException.class.getSimpleName());
			super.BG_Pack(pOS);
			pOS.InsertClassTrailer(CW_EException.class.getSimpleName());
		}

		public void BG_UnPack(BG_IInputStream pIS) throws IOException
		{
			pIS.ExtractClassHeader(CW_EException.class.getSimpleName());
			super.BG_UnPack(pIS);
			pIS.ExtractClassTrailer(CW_EException.class.getSimpleName());
		}
	}

	/**
	 * Same two-level framing as the other CW_EException subclasses.
	 */
	public static class CW_EAccountLockedOutException extends CW_EException
	{
		public void BG_Pack(BG_IOutputStream pOS) throws IOException
		{
			pOS.InsertClassHeader(CW_EException.class.getSimpleName());
			super.BG_Pack(pOS);
			pOS.InsertClassTrailer(CW_EException.class.getSimpleName());
		}

		public void BG_UnPack(BG_IInputStream pIS) throws IOException
		{
			pIS.ExtractClassHeader(CW_EException.class.getSimpleName());
			super.BG_UnPack(pIS);
			pIS.ExtractClassTrailer(CW_EException.class.getSimpleName());
		}
	}

	/**
	 * Same two-level framing as the other CW_EException subclasses.
	 */
	public static class CW_EAccountExpiredException extends CW_EException
	{
		public void BG_Pack(BG_IOutputStream pOS) throws IOException
		{
			pOS.InsertClassHeader(CW_EException.class.getSimpleName());
			super.BG_Pack(pOS);
			pOS.InsertClassTrailer(CW_EException.class.getSimpleName());
		}

		public void BG_UnPack(BG_IInputStream pIS) throws IOException
		{
			pIS.ExtractClassHeader(CW_EException.class.getSimpleName());
			super.BG_UnPack(pIS);
			pIS.ExtractClassTrailer(CW_EException.class.getSimpleName());
		}
	}

	/**
	 * Same two-level framing as the other CW_EException subclasses.
	 */
	public static class CW_ELogonFailureException extends CW_EException
	{
		public void BG_Pack(BG_IOutputStream pOS) throws IOException
		{
			pOS.InsertClassHeader(CW_EException.class.getSimpleName());
			super.BG_Pack(pOS);
			pOS.InsertClassTrailer(CW_EException.class.getSimpleName());
		}

		public void BG_UnPack(BG_IInputStream pIS) throws IOException
		{
			pIS.ExtractClassHeader(CW_EException.class.getSimpleName());
			super.BG_UnPack(pIS);
			pIS.ExtractClassTrailer(CW_EException.class.getSimpleName());
		}
	}

	/**
	 * Same two-level framing as the other CW_EException subclasses.
	 */
	public static class CW_EUnknownHostException extends CW_EException
	{
		public void BG_Pack(BG_IOutputStream pOS) throws IOException
		{
			pOS.InsertClassHeader(CW_EException.class.getSimpleName());
			super.BG_Pack(pOS);
			pOS.InsertClassTrailer(CW_EException.class.getSimpleName());
		}

		public void BG_UnPack(BG_IInputStream pIS) throws IOException
		{
			pIS.ExtractClassHeader(CW_EException.class.getSimpleName());
			super.BG_UnPack(pIS);
			pIS.ExtractClassTrailer(CW_EException.class.getSimpleName());
		}
	}
	
	public CW_TProxy(String pAddress)
	{
		super();
		// The caller supplies only the address; the service name "Containerserver" is fixed for
		// every proxy.
		iSrv.SetConnectionAddress(pAddress, "Containerserver");
	}

	public void Reconnect()  throws UnknownHostException, IOException, Exception
	{
		iSrv.Reconnect();
	}

	public void CancelConnection()
	{
		iSrv.CancelConnection();
	}
	
	@SuppressWarnings("unchecked")
	public Hashtable AddLocal(String pType, String pLocal, String pRemote) throws Exception
	{
		// Arguments travel as an Object array in declared order. The remote name string must match
		// the server's method exactly.
		return (Hashtable) iSrv.RPC("AddLocal", new Object[] {pType, pLocal, pRemote});
	}

	@SuppressWarnings("unchecked")
	public Hashtable AddLocalDir(String pLocal, String pRemote) throws Exception
	{
		return (Hashtable) iSrv.RPC("AddLocalDir", new Object[] {pLocal, pRemote});
	}

	@SuppressWarnings("unchecked")
	public Hashtable AddRemJob(String pRemote, String pHint) throws Exception
	{
		return (Hashtable) iSrv.RPC("AddRemJob", new Object[] {pRemote, pHint});
	}

	@SuppressWarnings("unchecked")
	public Hashtable AddRemJob(String pRemote, String pHint, String pAddlHint) throws Exception
	{
		// Uses the same remote name as the two-argument overload, but sends a three-element array.
		return (Hashtable) iSrv.RPC("AddRemJob", new Object[] {pRemote, pHint, pAddlHint});
	}

	@SuppressWarnings("unchecked")
	public Hashtable RemJob(String pHint, BG_TURL pId, BG_TUInt32 pStatus) throws Exception
	{
		return (Hashtable) iSrv.RPC("RemJob", new Object[] {pHint, pId, pStatus});
	}

	@SuppressWarnings("unchecked")
	public Vector GetDisksAndContainers() throws Exception
	{
		// Calls the RPC form that takes only a name, with no argument array.
		return (Vector) iSrv.RPC("GetDisksAndContainers");
	}

	@SuppressWarnings("unchecked")
	public Vector GetNetworkNeighborhood() throws Exception
	{
		return (Vector) iSrv.RPC("GetNetworkNeighborhood");
	}

	@SuppressWarnings("unchecked")
	public Vector GetComputers(Hashtable pDetails) throws Exception
	{
		return (Vector) iSrv.RPC("GetComputers", new Object[] {pDetails});
	}

	@SuppressWarnings("unchecked")
	public Vector GetSharesOnComputer(String pOnComputer) throws Exception
	{
		return (Vector) iSrv.RPC("GetSharesOnComputer", new Object[] {pOnComputer});
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, Hashtable<String, Object>> GetJobContainers() throws Exception
	{
		// Sends Boolean.TRUE as a single object rather than in an array, so this call is
		// equivalent to GetJobContainers(Boolean.TRUE).
		return (Hashtable<String,Hashtable<String,Object>>) iSrv.RPC("GetJobContainers", Boolean.TRUE);
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, Hashtable<String, Object>> GetJobContainers(Boolean pDuplicatesToo) throws Exception
	{
		return (Hashtable<String,Hashtable<String,Object>>) iSrv.RPC("GetJobContainers", pDuplicatesToo);
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> FindParentContainer(BG_TURL pHint) throws Exception
	{
		// Generic casts are not checked at runtime. A reply map with other value types fails only
		// when its entries are read later.
		return (Hashtable<String,Object>) iSrv.RPC("FindParentContainer", pHint);
	}

	@SuppressWarnings("unchecked")
	public Hashtable IsJobContainer(BG_TURL pToTest) throws Exception
	{
		return (Hashtable) iSrv.RPC("IsJobContainer", pToTest);
	}

	@SuppressWarnings("unchecked")
	public Boolean InJobContainer(BG_TURL pToTest) throws Exception
	{
		return (Boolean) iSrv.RPC("InJobContainer", pToTest);
	}

	@SuppressWarnings("unchecked")
	public Integer GetContainerSize(BG_TURL pToTest) throws Exception
	{
		// A null reply yields null, while a reply of any other non-Integer type throws
		// ClassCastException here.
		return (Integer) iSrv.RPC("GetContainerSize", pToTest);
	}

	@SuppressWarnings("unchecked")
	public Hashtable CreateDefaultContainer() throws Exception
	{
		return (Hashtable) iSrv.RPC("CreateDefaultContainer");
	}

	@SuppressWarnings("unchecked")
	public Hashtable GetDefaultContainer() throws Exception
	{
		Object hResult = iSrv.RPC("GetDefaultContainer");
		// Any reply that is not a Hashtable, including null, becomes null instead of throwing a
		// cast error.
		return (hResult instanceof Hashtable ? (Hashtable) hResult : null);
	}
}
