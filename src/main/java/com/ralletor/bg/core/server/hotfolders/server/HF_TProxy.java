/*
 * Client-side proxy for the HotFolders server: each instance method builds a Hashtable whose "M"
 * entry names a remote operation and whose "P1" to "P4" entries carry its arguments, sends it
 * through the one BGM_TClient created in the constructor, and casts the reply to the type the
 * caller expects. A reply of another type therefore surfaces as a ClassCastException in the
 * caller, and a null reply where an int or boolean is returned surfaces as a NullPointerException
 * on unboxing. The static GetFileTypes works apart from any instance: it opens its own CFS_TProxy
 * to the named master, builds the list of file types once, and caches it in sFileTypes for all
 * later calls.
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

/**
 * HotFolders interface.
 */
public class HF_TProxy
{
	/**
	 * Process-wide cache shared by every caller of GetFileTypes; it stays null until a build gets
	 * past opening the config connection.
	 */
	private static Vector sFileTypes;
	/**
	 * The only connection the instance methods use, opened with the server name and "HotFolders";
	 * CancelConnection closes it.
	 */
	private BGM_TClient iBGMClient;

	/**
	 * Constructor.
	 *
	 * @param sServerName
	 * @throws Exception
	 */
	public HF_TProxy(String sServerName) throws Exception
	{
		// The connection is opened eagerly, so any failure in BGM_TClient is thrown from this
		// constructor.
		iBGMClient = new BGM_TClient(sServerName, "HotFolders");
	}

	/**
	 * Cancel.
	 */
	public void CancelConnection()
	{
		iBGMClient.CancelConnection();
	}

	/**
	 * Stop it.
	 * @throws Exception
	 */
	public void StopIt() throws Exception
	{
		Hashtable rpc = new Hashtable(1);
		rpc.put("M", "stopit");
		// Uses the RPC overload without a leading number, and the reply is discarded.
		iBGMClient.RPC(rpc);
	}

	/**
	 * Is hotfolder?
	 *
	 * @param URL
	 * @throws Exception
	 */
	public boolean IsHotFolder(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "IsHotFolder");
		rpc.put("P1", URL);
		// The reply must be a Boolean; it is unboxed on return.
		return (Boolean) iBGMClient.RPC(-1, rpc);
	}

	/**
	 * Get hotfolders count.
	 * @throws Exception
	 */
	public int GetHotFoldersCount() throws Exception
	{
		// Unlike the other methods, the request is the bare string "GHFC" rather than a Hashtable,
		// and any Number reply is accepted and truncated with intValue.
		return ((Number) iBGMClient.RPC(10000, "GHFC")).intValue();
	}

	//
	// Simple hotfolder info
	//
	public Vector GetHotFolders() throws Exception
	{
		Hashtable rpc = new Hashtable(1);
		rpc.put("M", "GetHotFoldersSimple");
		return (Vector) iBGMClient.RPC(-1, rpc);
	}

	//
	// Full hotfolder info
	//
	public Vector<Hashtable<String,Object>> HotFolders() throws Exception
	{
		Hashtable rpc = new Hashtable(1);
		rpc.put("M", "GetHotFoldersFull");
		// The cast is unchecked, so element types are not verified here; a wrong element only
		// fails where the caller reads it.
		return (Vector<Hashtable<String,Object>>) iBGMClient.RPC(-1, rpc);
	}

	//
	// Full hotfolder info (from a certain sub tree)
	//
	public Vector HotFolders(String sRoot) throws Exception
	{
		Hashtable rpc = new Hashtable(1);
		rpc.put("M", "GetHotFoldersFull");
		// Same operation as HotFolders() but with P1 set; without P1 the request is identical to
		// the no-argument version.
		rpc.put("P1", sRoot);
		return (Vector) iBGMClient.RPC(-1, rpc);
	}

	public Vector HotFoldersElement() throws Exception
	{
		Hashtable rpc = new Hashtable(1);
		rpc.put("M", "HotFolders");
		return (Vector) iBGMClient.RPC(-1, rpc);
	}

	public Vector HotFoldersElement(String Folder) throws Exception
	{
		Hashtable rpc = new Hashtable(1);
		rpc.put("M", "HotFolders");
		// Adds the folder as P1; HotFoldersElement() sends the same request without it.
		rpc.put("P1", Folder);
		return (Vector) iBGMClient.RPC(-1, rpc);
	}

	public Hashtable GetFullDB() throws Exception
	{
		Hashtable rpc = new Hashtable(1);
		rpc.put("M", "GFDB");
		Object result = iBGMClient.RPC(-1, rpc);
		// Any reply that is not a Hashtable, null included, gives null instead of the
		// ClassCastException the other methods would raise.
		if (result instanceof Hashtable)
		{
			return ((Hashtable) result);
		}
		return null;
	}

	public boolean DisableHotFolder(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "DisableHF");
		rpc.put("P1", URL);
		return (Boolean) iBGMClient.RPC(-1, rpc);
	}

	public boolean EnableHotFolder(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "EnableHF");
		rpc.put("P1", URL);
		return (Boolean) iBGMClient.RPC(-1, rpc);
	}

	public Vector DisableSubHotFolders(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "Disable");
		rpc.put("P1", URL);
		return (Vector) iBGMClient.RPC(-1, rpc);
	}

	public Vector EnableSubHotFolders(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "Enable");
		rpc.put("P1", URL);
		return (Vector) iBGMClient.RPC(-1, rpc);
	}

	public Vector DisableAllHotFolders() throws Exception
	{
		Hashtable rpc = new Hashtable(1);
		rpc.put("M", "DisableAll");
		return (Vector) iBGMClient.RPC(-1, rpc);
	}

	public Vector EnableAllHotFolders() throws Exception
	{
		Hashtable rpc = new Hashtable(1);
		rpc.put("M", "EnableAll");
		return (Vector) iBGMClient.RPC(-1, rpc);
	}

	public Vector<String> ListHotSubFolderNames(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "ListHotSubFolders");
		rpc.put("P1", URL);
		// Passes 6000 as the first RPC argument, where most methods here pass -1; GetHotSubFolders
		// does the same.
		return (Vector<String>) iBGMClient.RPC(6000, rpc);
	}

	public Vector<BG_TURL> GetHotSubFolders(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "GetHotSubFolders");
		rpc.put("P1", URL);
		return (Vector<BG_TURL>) iBGMClient.RPC(6000, rpc);
	}

	//
	// Get folders URLs with limited info
	//
	public Vector<Hashtable<String,Object>> GetHotSubFoldersLimitedInfo(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "GetHotSubFoldersLimitedInfo");
		rpc.put("P1", URL);
		return (Vector<Hashtable<String,Object>>) iBGMClient.RPC(-1, rpc);
	}

	//
	// List of FileURLs + complete config of each HotFolder
	//
	public Vector GetHotSubFoldersAllInfo(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "GetHotSubFoldersAllInfo");
		rpc.put("P1", URL);
		return (Vector) iBGMClient.RPC(-1, rpc);
	}

	public int AddHotFolder(BG_TURL URL, Hashtable PropList) throws Exception
	{
		Hashtable rpc = new Hashtable(4);
		rpc.put("M", "AddHotFolder");
		rpc.put("P1", URL);
		// The default hotfolder class name is sent with the fixed instance "Task"; the
		// three-argument overload sends "Task" only when its clazz equals this same name.
		rpc.put("P2", "com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder");
		rpc.put("P3", PropList);
		rpc.put("P4", "Task");

		return (Integer) iBGMClient.RPC(-1, rpc);
	}

	public int AddHotFolder(BG_TURL URL, String clazz, Hashtable PropList) throws Exception
	{
		Hashtable rpc = new Hashtable(4);
		rpc.put("M", "AddHotFolder");
		rpc.put("P1", URL);
		rpc.put("P2", clazz);
		rpc.put("P3", PropList);
		// Calling equals on clazz means a null clazz throws NullPointerException before anything
		// is sent.
		if (clazz.equals("com.ralletor.bg.core.server.hotfolders.server.defaulthf.HF_THotFolder"))
		{
			rpc.put("P4", "Task");
		}
		return (Integer) iBGMClient.RPC(-1, rpc);
	}

	public int AddHotFolder(BG_TURL URL, String clazz, Hashtable PropList, String instance) throws Exception
	{
		Hashtable rpc = new Hashtable(4);
		rpc.put("M", "AddHotFolder");
		rpc.put("P1", URL);
		rpc.put("P2", clazz);
		rpc.put("P3", PropList);
		// A null instance leaves P4 out of the request entirely; no default is filled in.
		if (instance != null)
		{
			rpc.put("P4", instance);
		}
		return (Integer) iBGMClient.RPC(-1, rpc);
	}

	public int RemoveHotFolder(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "RemoveHotFolder");
		rpc.put("P1", URL);
		// P2 false is the only difference from RemoveHotFolderQuick, which sends true.
		rpc.put("P2", false);
		return (Integer) iBGMClient.RPC(-1, rpc);
	}

	public int RemoveHotFolderQuick(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "RemoveHotFolder");
		rpc.put("P1", URL);
		rpc.put("P2", true);
		return (Integer) iBGMClient.RPC(-1, rpc);
	}

	public int CopyHotFolder(BG_TURL URL, BG_TURL NewURL) throws Exception
	{
		Hashtable rpc = new Hashtable(3);
		rpc.put("M", "CHF");
		rpc.put("P1", URL);
		rpc.put("P2", NewURL);
		return (Integer) iBGMClient.RPC(-1, rpc);
	}

	public Hashtable GetHotFolder(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "GetHotFolder");
		rpc.put("P1", URL);
		return (Hashtable) iBGMClient.RPC(-1, rpc);
	}

	public Hashtable GetConfig(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "GetConfig");
		rpc.put("P1", URL);
		// P2 false is the only difference from GetConfigQuick, which sends true.
		rpc.put("P2", false);
		return (Hashtable) iBGMClient.RPC(-1, rpc);
	}

	public Hashtable GetConfigQuick(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "GetConfig");
		rpc.put("P1", URL);
		rpc.put("P2", true);
		return (Hashtable) iBGMClient.RPC(-1, rpc);
	}

	public int SetConfig(BG_TURL URL, Hashtable props) throws Exception
	{
		Hashtable rpc = new Hashtable(3);
		rpc.put("M", "SetConfig");
		rpc.put("P1", URL);
		rpc.put("P2", props);
		return (Integer) iBGMClient.RPC(-1, rpc);
	}

	public int Add2Config(BG_TURL URL, Hashtable props) throws Exception
	{
		Hashtable rpc = new Hashtable(3);
		rpc.put("M", "Add2Config");
		rpc.put("P1", URL);
		rpc.put("P2", props);
		return (Integer) iBGMClient.RPC(-1, rpc);
	}

	public int CopyHotFolderConfig(BG_TURL from, BG_TURL to) throws Exception
	{
		// Defaults are full=false and cache=true; the three-argument overload fixes only
		// cache=true.
		return CopyHotFolderConfig(from, to, false, true);
	}

	public int CopyHotFolderConfig(BG_TURL from, BG_TURL to, boolean full) throws Exception
	{
		return CopyHotFolderConfig(from, to, full, true);
	}

	public int CopyHotFolderConfig(BG_TURL from, BG_TURL to, boolean full, boolean cache) throws Exception
	{
		Hashtable rpc = new Hashtable(5);
		rpc.put("M", "CopyConfig");
		rpc.put("P1", from);
		rpc.put("P2", to);
		rpc.put("P3", new Boolean(full));
		rpc.put("P4", new Boolean(cache));
		return (Integer) iBGMClient.RPC(-1, rpc);
	}

	public void SetPollInterval(int n) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "SPI");
		rpc.put("P1", new Integer(n));
		// The reply is discarded, so only an exception reports a failure.
		iBGMClient.RPC(-1, rpc);
	}

	//
	// Restore 1.2 containers
	//
	public int Restore12HotFolder(BG_TURL URL, Hashtable props) throws Exception
	{
		Hashtable rpc = new Hashtable(3);
		rpc.put("M", "RS12");
		rpc.put("P1", URL);
		rpc.put("P2", props);
		return (Integer) iBGMClient.RPC(-1, rpc);
	}

	public Hashtable StoreCriticalData() throws Exception
	{
		Hashtable rpc = new Hashtable(1);
		rpc.put("M", "StoreCriticalData");
		return (Hashtable) iBGMClient.RPC(-1, rpc);
	}

	public int ReStoreCriticalData(Hashtable h) throws Exception
	{
		Hashtable rpc = new Hashtable(1);
		rpc.put("M", "ReStoreCriticalData");
		rpc.put("P1", h);
		return (Integer) iBGMClient.RPC(-1, rpc);
	}

	public Object StoreHotfolders(BG_TURL URL) throws Exception
	{
		Hashtable rpc = new Hashtable(2);
		rpc.put("M", "StoreHF");
		rpc.put("P1", URL);
		// The reply is returned uncast, so whatever type the server sends reaches the caller;
		// RestoreHotfolders accepts any Object as P2.
		return iBGMClient.RPC(-1, rpc);
	}

	public int RestoreHotfolders(BG_TURL URL, Object obj) throws Exception
	{
		Hashtable rpc = new Hashtable(3);
		rpc.put("M", "RestoreHF");
		rpc.put("P1", URL);
		rpc.put("P2", obj);
		return (Integer) iBGMClient.RPC(-1, rpc);
	}

	public int ContainerRelocated(BG_TURL from, BG_TURL to) throws Exception
	{
		Hashtable rpc = new Hashtable(3);
		rpc.put("M", "CR");
		rpc.put("P1", from);
		rpc.put("P2", to);
		return (Integer) iBGMClient.RPC(-1, rpc);
	}

	//
	// Input file types of all visible tasks, minus the excluded ones (cached)
	//
	public static Vector GetFileTypes(String master)
	{
		// A config connection is opened only when the cache is still null; once sFileTypes is set,
		// the master argument is ignored.
		CFS_TProxy cfs = null;
		if (sFileTypes == null)
		{
			Vector excluded = null;
			BG_TList excf = null;
			try
			{
				cfs = new CFS_TProxy(master);
				try
				{
					// If either lookup throws, sFileTypes starts as an empty Vector below.
					excluded = (Vector) cfs.Get("Servers/HotFolders/ExcludedFileTypes");
					sFileTypes = (Vector) cfs.Get("Servers/HotFolders/ExtraFileTypes");
				}
				catch (BG_EException ee)
				{
					// excluded is defaulted only when the lookup threw; a lookup that returned
					// normally keeps its reply.
					if (excluded == null)
					{
						excluded = new Vector();
					}
				}
				if (sFileTypes == null)
				{
					sFileTypes = new Vector();
				}
				try
				{
					// Every task instance key under "Tasks/Instances/" is scanned, and the types
					// of all visible tasks are merged into one list.
					Vector v = cfs.KeysAt("Tasks/Instances/").toVector();
					Enumeration enume = v.elements();
					while (enume.hasMoreElements())
					{
						String task = (String) enume.nextElement();

						// Starts false so a task whose Visible key throws is treated as hidden and
						// skipped.
						boolean visible = false;
						try
						{
							visible = (Boolean) cfs.Get("Tasks/Instances/" + task + "/Visible");
						}
						catch (BG_EException ex)
						{
						}
						if (visible)
						{
							try
							{
								// If InputFormats cannot be read, the catch below skips this task
								// and the scan goes on with the next one.
								BG_TList keys = (BG_TList) cfs.Get("Tasks/Instances/" + task + "/InputFormats");
								// get excluded HotFolders per task
								// if key not exist, as default we have at least one excluded HotFolder
								try
								{
									excf = (BG_TList) cfs.Get("Tasks/Instances/" + task + "/Excluded/HotFolders");
								}
								catch (BG_EException ee)
								{
									excf = new BG_TList();
									excf.addElement("");
								}
								Enumeration enume2 = keys.elements();
								while (enume2.hasMoreElements())
								{
									String fileType = (String) enume2.nextElement();
									// A type is added only if it is not "-", is not already in the
									// list, so the list holds no duplicates, is not in this task's
									// excluded list, and is not in the global excluded list. For
									// example, with task A giving [pdf, -, tif], task B giving
									// [pdf], and a global excluded list of [tif], the list gains
									// pdf only once.
									if (!fileType.equals("-"))
									{
										if (!sFileTypes.contains(fileType))
										{
											if (excf.indexOf2(fileType) == -1)
											{
												if (!excluded.contains(fileType))
												{
													sFileTypes.addElement(fileType);
												}
											}
										}
									}
								}
							}
							catch (BG_EException ee1)
							{
							}
						}
					}
				}
				catch (BG_EException ee)
				{
					// A failure listing the task keys ends the scan, but the list built so far
					// stays cached and is not rebuilt.
					ee.printStackTrace();
				}
			}
			catch (Exception e)
			{
				// Covers failures such as opening CFS_TProxy; in that case sFileTypes may still be
				// null.
				e.printStackTrace();
			}
			finally
			{
				// The connection opened here is cancelled on every path once it exists, because
				// only the list, not the connection, is kept.
				if (cfs != null)
				{
					cfs.CancelConnection();
				}
			}
		}
		// The returned Vector is the shared cache, so changes a caller makes are seen by later
		// callers. It is null if the config could not be reached, and then the next call tries again.
		return sFileTypes;
	}
}
