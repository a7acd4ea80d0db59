package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class provides Device Class plug-in functionalities, using
 * the plug-in classes loaded through TGFS_TClassLoader.
 * 
 */
abstract class  TGFS_TDeviceClassPlugInSupport
{
	private static final String sDevicesClassesKey = "Devices/Classes";
	private static final String sDeviceClassPlugInKey = "/DevicesPlugIn"; 
	private static final String sSep = "/";
	/**
	 * Calls for the list of plug-in, instantiate it and retrieve from one the list of devices.<br>
	 * Returns, for each Device plug-in, an array containing devices originating from plug-ins.<br>
	 * An array is returned only if the carrying list isn't empty.
	 * 
	 * @return a Hashtable indexed by device class key with its associated list of devices;
	 *         null if there's no such plug-in.
	 */
	static Hashtable<String, String[]> GetDevicesPerClass()
	{
		// This stays null until a plug-in returns a non-empty list, so callers get null rather
		// than an empty table.
		Hashtable result = null;
		
		// Let's get the list of devices plug-in.
		Hashtable plugins = ReadDeviceClassPlugIns();
		
		if (plugins != null)
		{
			/*
			 * For each of them, load the class and access 'GetDevicesList'. 
			 */
			StringBuffer buffer = new StringBuffer(80);
			for (Iterator iter = plugins.keySet().iterator();iter.hasNext();)
			{
				String key = (String)iter.next();
				String name = (String)plugins.get(key);
				try
				{
					// Each plug-in is loaded and instantiated anew on every call through its
					// no-argument constructor. A plug-in that fails is printed and skipped, and
					// the rest still run.
					Class cls = TGFS_TClassLoader.LoadClass(name);
					TGFS_IDeviceClassPlugIn provider = 
						(TGFS_IDeviceClassPlugIn)cls.newInstance();
					// The buffer is shared across the loop and is cleared before each prefix is
					// built.
					buffer.setLength(0);
					buffer.append("IDeviceClassPlugIn:").append(key);
					String prefix = buffer.toString();
					// Simple trace.
					System.out.print(prefix);
					System.out.println(":started");
					String[] devices = provider.GetDevicesList(key);
					if (devices != null  &&  devices.length > 0)
					{
						// This one has some. 
						if (result == null)
						{
							// Instantiate enough room. 
							result = new Hashtable(plugins.size());
						}
						result.put(key, devices);
					}
					// Simple trace.
					System.out.print(prefix);
					System.out.println(":done");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}
		}
		
		return result;
	}
	/**
	 * 
	 * @return a Hashtable indexed by plug-ins key with their current implementation.<br>
	 *         Null if no plug-in exists.
	 */
	private static Hashtable<String, String> ReadDeviceClassPlugIns()
	{
		Hashtable result = null;
		try
		{
			CFS_TProxy cfsProxy = Finder.getConfigServer();
			BG_TList allKeys = cfsProxy.KeysAt(sDevicesClassesKey);
			
			String name;
			String key;
			Enumeration en;
			StringBuffer buffer = new StringBuffer(80);
			for (en = allKeys.elements();en.hasMoreElements();)
			{
				key = (String)en.nextElement();
				// Let's try to get the name (key).
				buffer.setLength(0);
				name = null;
				// The path is "Devices/Classes/<key>/DevicesPlugIn", for example key "X" gives
				// "Devices/Classes/X/DevicesPlugIn".
				buffer.append(sDevicesClassesKey).append(sSep);
				buffer.append(key).append(sDeviceClassPlugInKey);
				try
				{
					// A missing entry, a failed read or a non-String value leaves name null, and
					// that key is skipped.
					name = (String)cfsProxy.Get(buffer.toString());
				}
				catch (Exception e)
				{
					// No problem.
				}
				
				if (name != null)
				{
					// This is a real input.
					if (result == null)
					{
						// Instantiate a pile large enough.
						result = new Hashtable(allKeys.size());
					}
					result.put(key, name);
				}
			}
		}
		catch (Exception e)
		{
			// If listing the keys fails, whatever was collected so far is returned, which may be
			// null.
			e.printStackTrace();
		}
		return result;
	}
}
