/*
 * Keeps one cached TGC_IFripInfo object per device name, built by reflection from a class name
 * read from the config server, and tells registered listeners when a device goes up or down.
 * Callers use the static getInstance(device), which goes through the lazily created singleton and
 * builds and caches the object on a miss. The class name comes from the device instance's FripInfo
 * key, or, if that is absent, from the FripInfo key of the device's type.
 * DispatcherSettingsChanged and DispatcherStopped drop the cached entry so the next lookup
 * rebuilds it, then notify listeners. LoadFripInstances fills the cache for a whole list of
 * devices in one pass.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TGFS_TFripInfo {
    /**
     * Config paths built from these parts: for device D1 of type T, the type is read at
     * "Devices/Instances/D1/Class", and the class name at "Devices/Instances/D1/FripInfo" or
     * "Devices/Classes/T/FripInfo".
     */
    private static final String sDevicesInstancesKey = "Devices/Instances/";
    private static final String sSubTypeKey = "/Class";
    private static final String sDevicesClassesKey = "Devices/Classes/";
    private static final String sFripInfoKey = "FripInfo";

    /**
     * Constructor signature every loaded FripInfo class must have, (device name, config proxy);
     * without it getConstructor throws and the load fails.
     */
    private static final Class sClassArr[] = {String.class, CFS_TProxy.class};
    
	//Singleton stuff
	private static TGFS_TFripInfo sInstance;
    /**
     * Maps a device name to its built TGC_IFripInfo; entries are removed when the device's
     * settings change or its dispatcher stops.
     */
    private Hashtable iInstances = new Hashtable(10);
    /**
     * Registered listeners, kept free of duplicates; adding and firing lock on this vector itself.
     */
    private Vector iDeviceStateListeners = new Vector(10);

	private boolean iInitialized = false;
	synchronized boolean IsInitialized() { return iInitialized;}
	/**
	 * Returns the previous flag, so only the first caller gets false.
	 */
	synchronized boolean SetInitialized() {
		boolean sAlreadyCreated = iInitialized;
		iInitialized=true;
		return sAlreadyCreated;
	}
	
	static TGFS_TFripInfo GetInstance(){
		//Make sure sInstance gets created
		if(sInstance==null) {
			// The second null check inside the class lock stops two threads that both saw null
			// from each creating an instance.
			synchronized (TGFS_TFripInfo.class) {
				//In the meanwhile someone else might have modified sInstance...
				if(sInstance==null){
					sInstance=new TGFS_TFripInfo();
				}
			}
		}
		return sInstance;
	}
	
    private TGFS_TFripInfo() {
    }

    void DispatcherSettingsChanged(String device) {
        TGFS_TDBG.TypeC(0, this, "DispatcherSettingsChanged:", device);
        iInstances.remove(device); // renew next call
        // Passes up=true, while DispatcherStopped passes false.
        fireDeviceStateChange(device, true);
    }

    void DispatcherStopped(String device) {
        TGFS_TDBG.TypeC(0, this, "DispatcherStopped:", device);
        iInstances.remove(device); // renew next call
        fireDeviceStateChange(device, false);
    }

    public void AddDeviceStateListener(TGFS_IDeviceStateListener listener) {
        synchronized (iDeviceStateListeners) {
            if (!iDeviceStateListeners.contains(listener)) {
                iDeviceStateListeners.addElement(listener);
            }
        }
    }

    public void RemoveDeviceStateListener(TGFS_IDeviceStateListener listener) {
        iDeviceStateListeners.removeElement(listener);
    }

    protected void fireDeviceStateChange(String device, boolean up) {
        TGFS_TDBG.TypeC(1, this, "fireDeviceStateChange started.");
        try {
            TGFS_IDeviceStateListener[] array = null;

            // We must take as less time as possible to prevent synchronising problems
            synchronized (iDeviceStateListeners) {
                // Copies the listeners under the lock, then calls them outside it, so a listener
                // that registers or removes listeners does not block or disturb the loop.
                array = new TGFS_IDeviceStateListener[iDeviceStateListeners.size()];
                iDeviceStateListeners.copyInto(array);
            }

            // Now safely fire the listeners
            for (int i = 0; i < array.length; i++) {
                TGFS_TDBG.TypeC(1, this, "triggering listener:" + array[i].getClass().getName());
                array[i].DeviceStateChanged(device, up);
            }
        }
        catch (Throwable t) {
            // A throwing listener ends the loop, so later listeners are not notified, and the
            // error is only printed, never passed to the caller.
            t.printStackTrace();
        }
        TGFS_TDBG.TypeC(1, this, "fireDeviceStateChange done.");
    }

    public static TGC_IFripInfo getInstance(String device) throws TGC_EFripInfoException {
        return GetInstance().GetFripInfo(device);
    }

    private TGC_IFripInfo GetFripInfo(String pDevice) throws TGC_EFripInfoException {
        // Null and empty names are rejected with IllegalArgumentException before any lookup.
        if (pDevice == null) {
            throw new IllegalArgumentException("device <null>");
        }
        if (pDevice.equals("")) {
            throw new IllegalArgumentException("device <>");
        }
        TGC_IFripInfo result = (TGC_IFripInfo) iInstances.get(pDevice);
        // A cache hit returns without locking; on a miss the lookup is repeated under the instance
        // lock so only one thread builds the object.
        if (result == null) {
            TGFS_TDBG.TypeC(0, this, "Re-GetFripInfo for ", pDevice);
            synchronized (this) {
                result = (TGC_IFripInfo) iInstances.get(pDevice);
                if (result == null) {
                	CFS_TProxy localProxy = Finder.getConfigServer();
                    // A null class name makes loadFripInstance resolve it from the config; if
                    // loading throws, nothing is cached and the next call tries again.
                    result = loadFripInstance(localProxy, pDevice, null);
                    iInstances.put(pDevice, result);
                }
            }
        }
        return result;
    }

    private static TGC_IFripInfo loadFripInstance(CFS_TProxy pProxy, String pDevicesubClass, String pClassName) throws TGC_EFripInfoException {
		String classname=null;
        // An explicit class name wins; otherwise the instance-level FripInfo key is tried, and if
        // it yields null the type-level key is used.
        if (pClassName != null) {
            classname = pClassName;
       } else {
    	   classname = getFripInfoClassNameOfDevice(pDevicesubClass, pProxy);
            if (classname == null) {
                classname = getFripInfoClassNameOfDeviceType(getTypeOfDevice(pDevicesubClass,pProxy), pProxy);
            }
        }
		Class FripInfoClass = null;
        try {
        	FripInfoClass = TGFS_TClassLoader.LoadClass(classname);
            Constructor constr = FripInfoClass.getConstructor(sClassArr);
            Object[] cArgs = {pDevicesubClass,pProxy};
            return (TGC_IFripInfo) constr.newInstance(cArgs);
        } catch (InvocationTargetException ite) {
            if (TGFS_TDBG.OnLevel(1)) {
                ite.printStackTrace();
            }
            Throwable target = ite.getTargetException();
            if (target instanceof TGC_EFripInfoException) {
                throw (TGC_EFripInfoException) target;
            } else {
                throw new TGC_EFripInfoException(pDevicesubClass, target.toString(), target);
            }
        } catch (Exception e) {
            if (TGFS_TDBG.OnLevel(1)) {
                e.printStackTrace();
            }
            // If the failure is a TGC_EDispatcherNotRunning, listeners are told the device is
            // down, but only once the singleton exists.
            if(e instanceof TGC_EDispatcherNotRunning && sInstance!=null){
            	sInstance.fireDeviceStateChange(pDevicesubClass, false);
            }
            throw new TGC_EFripInfoException(classname, e.toString(), e);
        }
    }

    /**
     * Returns the names of the devices now in the cache, whether found there or newly built; a
     * device that fails to build is left out silently, printed only at debug level 2.
     */
    Vector LoadFripInstances(CFS_TProxy pProxy, String pClassName, Vector pClassInstances) throws Exception {
        Vector rc = new Vector(pClassInstances.size() + 1);
        try {
            // The default class and its constructor are resolved once; failures here go to the
            // caller.
            Class FripInfoClass = TGFS_TClassLoader.LoadClass(pClassName);
            Constructor constr = FripInfoClass.getConstructor(sClassArr);
            // Slot 0 is overwritten with each device name before use, so one argument array serves
            // the whole loop.
            Object[] cArgs = {null,pProxy};
            for (int i = 0; i < pClassInstances.size(); i++) {
                String sInstanceName = (String) pClassInstances.elementAt(i);
                if (((TGC_IFripInfo) iInstances.get(sInstanceName)) == null) {
                    cArgs[0] = sInstanceName;
                    try {
                        String special_class = getFripInfoClassNameOfDevice(sInstanceName, pProxy);

                        String msg = "Get Dispatcher info for " + sInstanceName;
                        TGFS_TDBG.Type(0, msg," started...");
                        TGC_IFripInfo newInstance;
                        // A device with its own FripInfo key is built from that class instead of
                        // the default one.
                        if (special_class != null) {
                        	newInstance = loadFripInstance(pProxy,sInstanceName,special_class);
                        } else {
                        	newInstance = (TGC_IFripInfo) constr.newInstance(cArgs);
                        }
                        TGFS_TDBG.Type(0, msg," done...");
                        iInstances.put(sInstanceName, newInstance);
                        rc.addElement(sInstanceName);
                    } catch (Throwable t) {
                        if (TGFS_TDBG.OnLevel(2)) {
                            t.printStackTrace();
                        }
                    }
                } else {
                    rc.addElement(sInstanceName);
                }
            }
            return rc;
        } catch (Exception e) {
            throw e;
        }
    }

    /**************************
    Static helpers
     **************************/
    private static final String getTypeOfDevice(String pInstance, CFS_TProxy pProxy) throws TGC_EFripInfoException {
        StringBuffer full_key = new StringBuffer(60);
        // For instance D1 this reads "Devices/Instances/D1/Class".
        full_key.append(sDevicesInstancesKey).append(pInstance).append(sSubTypeKey);
        return GetConfigInfo(full_key.toString(), pProxy);
    }

    /**
     * Returns null when the instance has no FripInfo key or when any error occurs, since all
     * errors are swallowed; null makes the caller fall back to the type-level class.
     */
    private static final String getFripInfoClassNameOfDevice(String pInstance, CFS_TProxy pProxy) {
    	String instanceFripInfo = null;
    	try{
	        StringBuffer subkey = new StringBuffer(60);
	        subkey.append(sDevicesInstancesKey).append(pInstance);
	        Enumeration keys = pProxy.KeysAt(subkey.toString()).elements();
	        while (keys.hasMoreElements()) {
	            // Compares each key name directly under the instance node with "FripInfo".
	            if (sFripInfoKey.equals(keys.nextElement())) {
	                StringBuffer full_key = new StringBuffer(70);
	                full_key.append(subkey).append("/").append(sFripInfoKey);
	                instanceFripInfo = GetConfigInfo(full_key.toString(), pProxy);
	            }
	        }
    	}catch(Throwable t){
    		// do nothing
    	}
        return instanceFripInfo;
    }

    private static final String getFripInfoClassNameOfDeviceType(String pType, CFS_TProxy pProxy) throws TGC_EFripInfoException {
        StringBuffer full_key = new StringBuffer(60);
        full_key.append(sDevicesClassesKey).append(pType).append("/").append(sFripInfoKey);
        return GetConfigInfo(full_key.toString(), pProxy);
    }


    /**
     * A BG_EException is wrapped with its message, anything else, such as a value that is not a
     * String, with its toString, always together with the key.
     */
    private static final String GetConfigInfo(String pKey, CFS_TProxy pProxy) throws TGC_EFripInfoException {
        String result = null;
        try {
            result = (String) pProxy.Get(pKey);
        } catch (BG_EException bge) {
            if (TGFS_TDBG.OnLevel(4)) {
                bge.printStackTrace();
            }
            throw new TGC_EFripInfoException(pKey, bge.getMessage());
        } catch (Exception e) {
            if (TGFS_TDBG.OnLevel(4)) {
                e.printStackTrace();
            }
            throw new TGC_EFripInfoException(pKey, e.toString());
        }
        return result;
    }
}
