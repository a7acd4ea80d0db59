/*
 * Client-side proxy that forwards hot-folder operations to a remote "HotFolders" service through
 * one BGM_TClient. Each instance method builds a Hashtable with the operation name under "M" and
 * its arguments under "P1" to "P4", sends it through RPC and casts the reply to the type the
 * caller expects. The constructor fixes the address before any call, and CancelConnection releases
 * it. The static GetFileTypes works apart from that client: it reads task and hot-folder settings
 * from the configuration server through CFS_TProxy and keeps the resulting file-type list in a
 * static field for later calls.
 */
package com.ralletor.bg.core.server.hotfolders.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HF_TProxy
{
	/**
	 * The one client that every instance method sends through; it is usable only after the
	 * constructor has set its address.
	 */
	private BGM_TClient iBGMClient = new BGM_TClient();
	
	public HF_TProxy(String pIp) throws Exception
	{
		// Pairs the given IP with the service name HotFolders; every later RPC from this proxy
		// goes to that address.
		this.iBGMClient.SetConnectionAddress(pIp, "HotFolders");
	}
	
	public void CancelConnection()
	{
		this.iBGMClient.CancelConnection();;
	}
	
	public void StopIt() throws Exception
	{
		Hashtable param = new Hashtable(1);
		param.put("M", "stopit");
		// Uses the RPC overload without a leading number and discards the reply.
		this.iBGMClient.RPC(param);
	}
	
	public boolean IsHotFolder(BG_TURL pURL) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", "IsHotFolder");
		param.put("P1", pURL);
		// The reply is unboxed from Boolean, so a null reply throws NullPointerException and any
		// other type throws ClassCastException.
		return (Boolean)this.iBGMClient.RPC(-1, param);
	}

	public int GetHotFoldersCount() throws Exception
	{
		// Unlike the other calls, this sends the bare string "GHFC" instead of a parameter
		// Hashtable, with 10000 as the first argument; reading the reply as Number accepts any
		// numeric type, e.g. a Long 7 gives 7.
		return ((Number)this.iBGMClient.RPC(10000,"GHFC")).intValue();
	}

	public Vector GetHotFolders() throws Exception
	{
		Hashtable param = new Hashtable(1);
		param.put("M", "GetHotFoldersSimple");
		return (Vector)this.iBGMClient.RPC(-1, param);
	}
	
	public Vector<Hashtable<String, Object>> HotFolders() throws Exception
	{
		Hashtable param = new Hashtable(1);
		param.put("M", "GetHotFoldersFull");
		return (Vector)this.iBGMClient.RPC(-1, param);
	}
	
	public Vector HotFolders(String pFileTypes) throws Exception
	{
		Hashtable param = new Hashtable(1);
		param.put("M", "GetHotFoldersFull");
		// Sends the same operation name as the no-argument overload, so the only difference the
		// server sees is whether P1 holds a file-type string.
		param.put("P1", pFileTypes);
		return (Vector)this.iBGMClient.RPC(-1, param);
	}
	
	public Vector HotFoldersElement() throws Exception
	{
		Hashtable param = new Hashtable(1);
		param.put("M", "HotFolders");
		return (Vector)this.iBGMClient.RPC(-1, param);
	}
	
	public Vector HotFoldersElement(String pFileTypes) throws Exception
	{
		Hashtable param = new Hashtable(1);
		param.put("M", "HotFolders");
		param.put("P1", pFileTypes);
		return (Vector)this.iBGMClient.RPC(-1, param);
	}
	
	public Hashtable GetFullDB() throws Exception
	{
		Hashtable param = new Hashtable(1);
		param.put("M", "GFDB");
		Object response = this.iBGMClient.RPC(-1, param);
		// Any reply that is not a Hashtable, null included, becomes null here rather than a
		// ClassCastException.
		if (response instanceof Hashtable)
			return (Hashtable)response;
		else
			return null;
	}
	
	public boolean DisableHotFolder(BG_TURL pURL) throws Exception
	{
		Hashtable param = new Hashtable(2);
		// "DisableHF" acts on the one folder and returns a flag, while DisableSubHotFolders below
		// sends "Disable" and gets back a Vector.
		param.put("M", "DisableHF");
		param.put("P1", pURL);
		return ((Boolean)this.iBGMClient.RPC(-1, param)).booleanValue();
	}
	
	public boolean EnableHotFolder(BG_TURL pURL) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", "EnableHF");
		param.put("P1", pURL);
		return ((Boolean)this.iBGMClient.RPC(-1, param)).booleanValue();
	}
	
	public Vector DisableSubHotFolders(BG_TURL pURL) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", "Disable");
		param.put("P1", pURL);
		return (Vector)this.iBGMClient.RPC(-1, param);
	}
	
	public Vector EnableSubHotFolders(BG_TURL pURL) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", "Enable");
		param.put("P1", pURL);
		return (Vector)this.iBGMClient.RPC(-1, param);
	}
	
	public Vector DisableAllHotFolders() throws Exception
	{
		Hashtable param = new Hashtable(1);
		param.put("M", "DisableAll");
		return (Vector)this.iBGMClient.RPC(-1, param);
	}
	
	public Vector EnableAllHotFolders() throws Exception
	{
		Hashtable param = new Hashtable(1);
		param.put("M", "EnableAll");
		return (Vector)this.iBGMClient.RPC(-1, param);
	}
	
	public Vector<String> ListHotSubFolderNames(BG_TURL pURL) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", "ListHotSubFolders");
		param.put("P1", pURL);
		// These two sub-folder lookups pass 6000 as the first RPC argument where most calls pass
		// -1.
		return (Vector)this.iBGMClient.RPC(6000, param);
	}
	
	public Vector<BG_TURL> GetHotSubFolders(BG_TURL pURL) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", "GetHotSubFolders");
		param.put("P1", pURL);
		return (Vector)this.iBGMClient.RPC(6000, param);
	}
	
	public Vector<Hashtable<String, Object>> GetHotSubFoldersLimitedInfo(BG_TURL pURL) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", "GetHotSubFoldersLimitedInfo");
		param.put("P1", pURL);
		return (Vector)this.iBGMClient.RPC(-1, param);
	}
	
	public Vector GetHotSubFoldersAllInfo(BG_TURL pURL) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", "GetHotSubFoldersAllInfo");
		param.put("P1", pURL);
		return (Vector)this.iBGMClient.RPC(-1, param);
	}
	
	public int AddHotFolder(BG_TURL pURL, Hashtable pConfiguration) throws Exception
	{
		Hashtable param = new Hashtable(4);
		param.put("M", "AddHotFolder");
		param.put("P1", pURL);
		// The default hot-folder class name is sent as the type, always paired with P4 "Task".
		param.put("P2", "com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder");
		param.put("P3", pConfiguration);
		param.put("P4", "Task");
		Integer resultInt = (Integer)this.iBGMClient.RPC(-1, param);
		return resultInt.intValue();
	}
	
	public int AddHotFolder(BG_TURL pURL, String pHFType, Hashtable pConfiguration) throws Exception
	{
		Hashtable param = new Hashtable(4);
		param.put("M", "AddHotFolder");
		param.put("P1", pURL);
		param.put("P2", pHFType);
		param.put("P3", pConfiguration);
		// P4 "Task" is added only for the default class name; any other type is sent without P4. A
		// null pHFType throws NullPointerException here.
		if (pHFType.equals("com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder"))
			param.put("P4", "Task");
		Integer resultInt = (Integer)this.iBGMClient.RPC(-1, param);
		return resultInt.intValue();
	}
	
	public int AddHotFolder(BG_TURL pURL, String pHFType, Hashtable pConfiguration, String pType) throws Exception
	{
		Hashtable param = new Hashtable(4);
		param.put("M", "AddHotFolder");
		param.put("P1", pURL);
		param.put("P2", pHFType);
		param.put("P3", pConfiguration);
		// Hashtable rejects null values, so a null pType leaves P4 out rather than storing it.
		if (pType!=null)
			param.put("P4", pType);
		Integer resultInt = (Integer)this.iBGMClient.RPC(-1, param);
		return resultInt.intValue();
	}
	
	public int RemoveHotFolder(BG_TURL pURL) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", "RemoveHotFolder");
		param.put("P1", pURL);
		// P2 FALSE is the only thing that separates this call from RemoveHotFolderQuick, which
		// sends TRUE.
		param.put("P2", Boolean.FALSE);
		Integer resultInt = (Integer)this.iBGMClient.RPC(-1, param);
		return resultInt.intValue();
	}
	
	public int RemoveHotFolderQuick(BG_TURL pURL) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", "RemoveHotFolder");
		param.put("P1", pURL);
		param.put("P2", Boolean.TRUE);
		Integer resultInt = (Integer)this.iBGMClient.RPC(-1, param);
		return resultInt.intValue();
	}
	
	public int CopyHotFolder(BG_TURL pSourceURL, BG_TURL pDestinationURL) throws Exception
	{
		Hashtable param = new Hashtable(3);
		param.put("M", "CHF");
		param.put("P1", pSourceURL);
		param.put("P2", pDestinationURL);
		return ((Integer)this.iBGMClient.RPC(-1, param)).intValue();
	}
	
	public Hashtable GetHotFolder(BG_TURL pURL) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", "GetHotFolder");
		param.put("P1", pURL);
		return (Hashtable)this.iBGMClient.RPC(-1, param);
	}
	
	public Hashtable GetConfig(BG_TURL pURL) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", "GetConfig");
		param.put("P1", pURL);
		// GetConfig and GetConfigQuick differ only in this flag: FALSE here, TRUE in the quick
		// variant.
		param.put("P2", Boolean.FALSE);
		return (Hashtable)this.iBGMClient.RPC(-1, param);
	}
	
	public Hashtable GetConfigQuick(BG_TURL pURL) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", "GetConfig");
		param.put("P1", pURL);
		param.put("P2", Boolean.TRUE);
		return (Hashtable)this.iBGMClient.RPC(-1, param);
	}
	
	public int SetConfig(BG_TURL pURL, Hashtable pConfiguration) throws Exception
	{
		Hashtable param = new Hashtable(3);
		param.put("M", "SetConfig");
		param.put("P1", pURL);
		param.put("P2", pConfiguration);
		return ((Integer)this.iBGMClient.RPC(-1, param)).intValue();
	}
	
	public int Add2Config(BG_TURL pURL, Hashtable pConfiguration) throws Exception
	{
		Hashtable param = new Hashtable(3);
		param.put("M", "Add2Config");
		param.put("P1", pURL);
		param.put("P2", pConfiguration);
		return ((Integer)this.iBGMClient.RPC(-1, param)).intValue();
	}
	
	public int CopyHotFolderConfig(BG_TURL pSourceURL,BG_TURL pDestinationURL) throws Exception
	{
		// Defaults: the lock is not copied and the poll interval is.
		return CopyHotFolderConfig(pSourceURL,pDestinationURL,false,true);
	}
	
	public int CopyHotFolderConfig(BG_TURL pSourceURL,BG_TURL pDestinationURL,boolean pCopyLock) throws Exception
	{
		return CopyHotFolderConfig(pSourceURL,pDestinationURL,pCopyLock,true);
	}
	
	public int CopyHotFolderConfig(BG_TURL pSourceURL,BG_TURL pDestinationURL,boolean pCopyLock, boolean pCopyPollInterval) throws Exception
	{
		Hashtable param = new Hashtable(5);
		param.put("M", "CopyConfig");
		param.put("P1", pSourceURL);
		param.put("P2", pDestinationURL);
		// Both flags are autoboxed to Boolean because the Hashtable stores only objects.
		param.put("P3", pCopyLock);
		param.put("P4", pCopyPollInterval);
		int returnVal = ((Integer)this.iBGMClient.RPC(-1, param)).intValue();
		return returnVal;
	}
	
	public void SetPollInterval(int pInterval) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", "SPI");
		// The int is autoboxed to Integer; the server's reply is ignored.
		param.put("P1", pInterval);
		this.iBGMClient.RPC(-1, param);
	}
	
	public int Restore12HotFolder(BG_TURL pURL, Hashtable pConfiguration) throws Exception
	{
		Hashtable param = new Hashtable(3);
		param.put("M", "RS12");
		param.put("P1", pURL);
		param.put("P2", pConfiguration);
		Integer resultInt = (Integer)this.iBGMClient.RPC(-1, param);
		return resultInt.intValue();
	}
	
	public Hashtable StoreCriticalData() throws Exception
	{
		Hashtable param = new Hashtable(1);
		param.put("M", "StoreCriticalData");
		return (Hashtable)this.iBGMClient.RPC(-1, param);
	}
	
	public int ReStoreCriticalData(Hashtable pCriticalData) throws Exception
	{
		Hashtable param = new Hashtable(1);
		param.put("M", "ReStoreCriticalData");
		param.put("P1", pCriticalData);
		return ((Integer)this.iBGMClient.RPC(-1, param)).intValue();
	}

	public Object StoreHotfolders(BG_TURL pHierarchy) throws Exception
	{
		Hashtable param = new Hashtable(2);
		param.put("M", (String)"StoreHF");
		param.put("P1", pHierarchy);
		// Returned without a cast, so the caller gets whatever object the server sends.
		return this.iBGMClient.RPC(-1, param);
	}

	public int RestoreHotfolders(BG_TURL pHierarchy, Object pHotFolders) throws Exception
	{
		Hashtable param = new Hashtable(3);
		param.put("M", (String)"RestoreHF");
		param.put("P1", pHierarchy);
		param.put("P2", pHotFolders);
		return ((Integer)this.iBGMClient.RPC(-1, param)).intValue();
	}
	
	public int ContainerRelocated(BG_TURL pOldLocation, BG_TURL pNewLocation) throws Exception
	{
		Hashtable param = new Hashtable(3);
		param.put("M", "CR");
		param.put("P1", pOldLocation);
		param.put("P2", pNewLocation);
		return ((Integer)this.iBGMClient.RPC(-1, param)).intValue();
	}
	

	/**
	 * Shared by all callers in the class; once it is non-null it is never rebuilt, so later
	 * changes on the configuration server are not seen.
	 */
	private static Vector sFileTypes;
	public static Vector GetFileTypes(String pIP){
		CFS_TProxy proxy = null;
		// The list is built only on the first call, or again when an earlier attempt left it null,
		// which happens if creating CFS_TProxy threw.
		if (sFileTypes == null) 
		{
			BG_TList formats;
			BG_TList excludedfolders;
			try
			{
				proxy = new CFS_TProxy(pIP);
				Vector<String> excludedDH = null;
				try		
				{
					// If either lookup throws, the exclusion list falls back to empty and the
					// extra list starts empty.
					excludedDH = (Vector<String>)proxy.Get("Servers/HotFolders/ExcludedFileTypes");
					// Extra file types seed the list directly, so they skip the per-task and
					// global exclusion checks applied below.
					sFileTypes = (Vector<String>)proxy.Get("Servers/HotFolders/ExtraFileTypes");
				}	
				catch (BG_EException e) 
				{
					excludedDH = new Vector<String>();
				}
				if (sFileTypes == null)
					sFileTypes = new Vector<String>();
				try		
				{
					// Each key under Tasks/Instances/ names one task instance, whose settings are
					// read below.
					com.ralletor.bg.core.server.bgtypes.BG_TList hfInstances = proxy.KeysAt("Tasks/Instances/");
					for (Enumeration e2 = hfInstances.elements(); e2.hasMoreElements(); )
					{
						String tHF = (String)e2.nextElement();
						boolean visible = false;
						try
						{
							// A missing Visible entry leaves visible false and the task is
							// skipped; a null value would throw on unboxing and end the scan
							// through the outer catch, leaving the types gathered so far cached.
							visible = (Boolean)proxy.Get("Tasks/Instances/" + tHF + "/Visible");
						}
						catch (BG_EException e)
						{
							
						}
						if (visible)
						{
							try
							{	
								formats = (BG_TList)proxy.Get("Tasks/Instances/" + tHF + "/InputFormats");
								try {
									excludedfolders = (BG_TList)proxy.Get("Tasks/Instances/" + tHF + "/Excluded/HotFolders");
								}
								catch(BG_EException e) {
									// A task with no excluded hot-folder entry gets a one-element
									// list holding an empty string in place of an empty list.
									excludedfolders = new BG_TList();
									excludedfolders.addElement("");
								};
								for (Enumeration e3 = formats.elements(); e3.hasMoreElements(); )
								{
									String fileType = (String)e3.nextElement();
									// A format is added only when it is not "-", not already
									// listed, reported as -1 by indexOf2 on the task's exclusions
									// and not in the global exclusion list; e.g. formats [pdf, -,
									// pdf, tif] with tif excluded add pdf once.
									if (!fileType.equals("-") && 
											!sFileTypes.contains(fileType) &&
											excludedfolders.indexOf2(fileType) == -1   
											&& !excludedDH.contains(fileType))
										sFileTypes.addElement(fileType);
								}
							}
							catch (BG_EException e)
							{
								// A task whose InputFormats lookup fails is skipped, and the loop
								// goes on with the next instance.
								continue;	
							}
						}
					}
				}
				catch (BG_EException e)
				{
					// If the instance keys cannot be read, only the extra file types remain in the
					// list.
					e.printStackTrace();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The config connection is released on every path once the proxy exists, including
				// after an exception.
				if (proxy!=null)
					proxy.CancelConnection();
			}
		}
		// This returns the cached Vector itself, so a caller that changes it changes what every
		// later caller gets; the result is null if the proxy could not be created.
		return sFileTypes;	
	}
}
