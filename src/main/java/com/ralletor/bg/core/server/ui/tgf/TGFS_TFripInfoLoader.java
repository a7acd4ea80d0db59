package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * TGFS_TFripInfoLoader loads the FripInfo instances of all known devices
 * in a background thread.
 */
class TGFS_TFripInfoLoader
	implements Runnable
{
	private static final String sDeviceClassKey 	= "Devices/Classes/";
	/**
	 * Includes the slash, giving the same "Devices/Classes/<class>/FripInfo" key that
	 * TGFS_TFripInfo reads.
	 */
	private static final String sFripInfoKey 	= "/FripInfo";

	static void StartLoading()
	{
		// This check alone can let two threads start. SetInitialized in run makes sure only one of
		// them loads.
		if (!TGFS_TFripInfo.GetInstance().IsInitialized())
		{
			Thread t = new Thread(new TGFS_TFripInfoLoader(), "FripInfoLoader");
			// a daemon thread does not keep the vm alive
			t.setDaemon(true);
			t.start();
		}
	}

	private TGFS_TFripInfoLoader()
	{
	}

	public void run()
	{
		TGFS_TDBG.TypeC(1, this, "run started");

		StringBuffer sb = null;
		CFS_TProxy connection = null;
		try
		{
			// A thread that gets true from SetInitialized skips all loading and only closes up.
			TGFS_TFripInfo fi = TGFS_TFripInfo.GetInstance();

			// check to see if the fi was initialized by another thread
			// so we don't create a duplicate instances of FripInfos

			if (!fi.SetInitialized())
			{
				sb = new StringBuffer(80);
				// Iterate through the devices per class and check the fripinfo entries
				Hashtable devicesPerClass = TGFS_TActions.ConstructDevicesPerClass(TGFS_TActions.GetDevices(), null);

				for (Enumeration e = devicesPerClass.keys(); e.hasMoreElements();)
				{
					// open single connection
					if (connection == null)
					{
						// Opened only once there is at least one class, and shared by all classes.
						connection = new CFS_TProxy(Finder.getHost());
					}
					String deviceClass = (String)e.nextElement();
					Vector devices = (Vector)devicesPerClass.get(deviceClass);
					Thread.yield();
					if(devices != null && devices.size() > 0)
					{
						sb.setLength(0);
						sb.append(sDeviceClassKey).append(deviceClass).append(sFripInfoKey);

						String fripInfoClassName = null;
						// A missing or unreadable class entry skips the class, and its devices are
						// not omitted.
						try	{ fripInfoClassName = (String)connection.Get(sb.toString()); }
						catch (Exception ede)
						{
						}
						if (fripInfoClassName != null)
						{
							// load the fripinfos of all devices of this class
							try
							{
								Vector loadedDevices = fi.LoadFripInstances(connection,fripInfoClassName, devices);
								// Devices that failed one by one are omitted from their class.
								// Equal sizes mean all loaded.
								if (loadedDevices.size() != devices.size())
								{
									for (Enumeration le=devices.elements(); le.hasMoreElements();)
									{
										String device = (String)le.nextElement();
										if (loadedDevices.contains(device))
											continue;  //ok there
										// not loaded, so omit the device
										TGFS_TActions.OmitDevice(deviceClass,device);
									}
								}
							}
							catch (java.lang.ClassNotFoundException cfe)
							{
								// it's one class so they all fall
								cfe.printStackTrace();
								// Any other exception is only printed, and those devices stay.
								for (Enumeration le=devices.elements(); le.hasMoreElements();)
								{
									String device = (String)le.nextElement();
									// not loaded, so omit the device
									TGFS_TActions.OmitDevice(deviceClass,device);
								}
							}
							catch (Exception iee)
							{
								iee.printStackTrace();
							}
						}
					}
				}
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Closed even when loading failed.
			if (connection != null)
				connection.CancelConnection();
		}
		TGFS_TDBG.TypeC(1, this, "run done");
	}
}
