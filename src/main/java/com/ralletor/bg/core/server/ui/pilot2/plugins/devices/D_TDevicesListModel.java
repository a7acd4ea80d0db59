/*
 * Holds a Swing list model of devices for the chosen categories, filled from the proxy at
 * construction and on refresh, and kept current from device events delivered by the shared event
 * broker listener. The handler filters events by type and category and posts add, update and
 * remove work onto the Swing event thread. There the device vector changes and listeners are
 * notified. New devices are placed after the last device of their category, so each category stays
 * adjacent. When the hide flag is set, TIFF devices without queue support are kept out.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * Lists devices. Automatically updates itself when devices are added, modified or
 * removed. Uses the event broker to get this information and calls the fireXXXInterval methods of
 * javax.swing.AbstractListModel.
 * <p>
 * Do not forget to call the dispose() method when no longer needed.
 * <p>
 * By default, this model shows not monitored tiff devices. It is also possible to hide them.
 */
public class D_TDevicesListModel extends AbstractListModel<DEV_TDevice>
{
    private DEV_TProxy mProxy;
    private Vector<DEV_TDevice> mDevices;
    private String[] mCategories;
    /**
     * Every constructor reaches the four-argument one, which overwrites this initial value, and
     * the shorter constructors pass false.
     */
    private boolean mHideNotMonitoredTiffDevices = true;
    private EventBrokerHandler mEventBrokerHandler;

    /**
     * Registers a Type=DEV filter with the shared broker listener once, when the class loads; a
     * failure is printed and the class still loads.
     */
    static
    {
        try
        {
            Hashtable filter = new Hashtable();
            filter.put("Type", "DEV");
            BG_TEBListener.GetInstance().AddFilter(filter);
        }
        catch (java.lang.Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Will list all devices, regardless of their category. */
    public D_TDevicesListModel(DEV_TProxy proxy)
    {
        // A single "ALL" category is passed to the proxy as a category, and the event handler
        // treats it as a wildcard.
        this(proxy, "ALL");
    }

    public D_TDevicesListModel(DEV_TProxy proxy, String category)
    {
        this(proxy, new String[]{category});
    }

    public D_TDevicesListModel(DEV_TProxy proxy, String[] categories)
    {
        this(proxy, categories, false);
    }

    public D_TDevicesListModel(DEV_TProxy proxy, String[] categories, boolean hideNotMonitoredTiffDevices)
    {
        mProxy = proxy;
        mCategories = categories;
        mHideNotMonitoredTiffDevices = hideNotMonitoredTiffDevices;
        // The list is filled before the handler is registered.
        initializeDevices();
        mEventBrokerHandler = new EventBrokerHandler();
        try
        {
            BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
        }
        catch (java.lang.Exception e)
        {
            e.printStackTrace();
        }
    }

    public int getSize()
    {
        return mDevices.size();
    }

    public DEV_TDevice getElementAt(int i)
    {
        return mDevices.get(i);
    }

    public DEV_TProxy getProxy()
    {
        return mProxy;
    }

    public String[] getCategories()
    {
        return mCategories;
    }

    public void addDevice(DEV_TDevice device)
    {
        // Duplicates are ignored; indexOf relies on DEV_TDevice.equals.
        if (indexOf(device) >= 0)
        {
            return;
        }
        if ("TIFF".equals(device.getCategory()) && mHideNotMonitoredTiffDevices && !isTiffDeviceMonitored(device))
        {
            return;
        }
        // Inserts right after the last device of the same category, or appends when there is none.
        // Example: adding CDI c to [CDI a, TAB b] gives [CDI a, CDI c, TAB b].
        int index = lastIndexOfCategory(device.getCategory());
        if (index == -1)
        {
            index = mDevices.size();
        }
        else
        {
            index++;
        }

        mDevices.add(index, device);
        fireIntervalAdded(this, index, index);
    }

    public void updateDevice(DEV_TDevice device)
    {
        // A listed device is replaced in place, unless it is a TIFF device that has lost queue
        // support while the hide flag is set, in which case it is removed by id. An unlisted
        // device is added only if it is TIFF and allowed, so unlisted devices of other categories
        // are ignored.
        int index = indexOf(device);
        if (index >= 0)
        {
            boolean nmTiffDevice = false;
            if ("TIFF".equals(device.getCategory()) && mHideNotMonitoredTiffDevices)
            {
                if (!isTiffDeviceMonitored(device))
                {
                    removeDevice(device.getId());
                    nmTiffDevice = true;
                }
            }
            if (!nmTiffDevice)
            {
                mDevices.set(index, device);
                fireContentsChanged(this, index, index);
            }
        }
        else
        {
            if ("TIFF".equals(device.getCategory()) && (!mHideNotMonitoredTiffDevices || isTiffDeviceMonitored(device)))
            {
                addDevice(device);
            }
        }
    }

    public int indexOf(DEV_TDevice device)
    {
        return mDevices.indexOf(device);
    }

    public void refresh()
    {
        try
        {
            // The old size is taken before the vector is replaced, so the removal event covers
            // exactly the rows listeners last saw; the add event then covers the reloaded rows.
            int oldSize = mDevices.size();
            mDevices = new Vector<DEV_TDevice>();
            if (oldSize > 0)
            {
                fireIntervalRemoved(this, 0, oldSize - 1);
            }
            initializeDevices();
            if (mDevices.size() > 0)
            {
                fireIntervalAdded(this, 0, mDevices.size() - 1);
            }
        }
        catch (java.lang.Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only detaches the event handler; the current list contents stay as they are.
     */
    public void dispose()
    {
        try
        {
            BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    private int indexOf(String deviceID)
    {
        // Matches by id with equals, so a null id throws NullPointerException.
        for (int i = 0; i < mDevices.size(); i++)
        {
            DEV_TDevice dev = mDevices.get(i);
            if (deviceID.equals(dev.getId()))
            {
                return i;
            }
        }
        return -1;
    }

    private void removeDevice(String deviceID)
    {
        int index = indexOf(deviceID);
        if (index < 0)
        {
            return;
        }
        mDevices.remove(index);
        fireIntervalRemoved(this, index, index);
    }

    private int lastIndexOfCategory(String category)
    {
        for (int i = mDevices.size() - 1; i >= 0; i--)
        {
            DEV_TDevice dev = mDevices.get(i);
            if (category.equals(dev.getCategory()))
            {
                return i;
            }
        }
        return -1;
    }

    private void initializeDevices()
    {
        // Devices are grouped in the order of mCategories. Any exception discards everything
        // loaded so far and leaves an empty list.
        try
        {
            mDevices = new Vector<DEV_TDevice>();
            for (int i = 0; i < mCategories.length; i++)
            {
                String category = mCategories[i];
                if (mHideNotMonitoredTiffDevices)
                {
                    if (category.equals("TIFF"))
                    {
                        Vector devices = (Vector) mProxy.listDevices(category, false);
                        Iterator deviceIter = devices.iterator();
                        while (deviceIter.hasNext())
                        {
                            DEV_TDevice device = (DEV_TDevice) deviceIter.next();
                            if (isTiffDeviceMonitored(device))
                                mDevices.add(device);
                        }
                    }
                    else
                    {
                        mDevices.addAll(mProxy.listDevices(category, false));
                    }
                }
                else
                {
                    mDevices.addAll(mProxy.listDevices(category, false));
                }
            }
        }
        catch (java.lang.Exception e)
        {
            e.printStackTrace();
            mDevices = new Vector<DEV_TDevice>();
        }
    }

    private static boolean isTiffDeviceMonitored(DEV_TDevice device)
    {
        return D_TDeviceUtilities.isQueueSupported(device);
    }

    private class EventBrokerHandler implements EB_IHandler
    {
        /**
         * Only the filtering happens here. Each list change is deferred with invokeLater, so the
         * mutation and the fire calls run on the Swing event thread.
         */
        public void HandleEvent(final Hashtable busObj)
        {
            if (!"DEV".equals(busObj.get("Type")))
            {
                return;
            }
            final Object operation = busObj.get("Operation");
            if ("DeviceRemoved".equals(operation))
            {
                String category = (String) busObj.get("Category");
                // && binds tighter than ||, so this matches either the single "ALL" wildcard or a
                // listed category. Example: {"ALL", "TIFF"} is not a wildcard and matches only a
                // category equal to "ALL" or "TIFF".
                if (mCategories.length == 1 && mCategories[0].equals("ALL") || Arrays.asList(mCategories).contains(category))
                {
                    final String deviceID = (String) busObj.get("ID");
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            removeDevice(deviceID);
                        }
                    });
                }
            }
            else if ("DeviceAdded".equals(operation))
            {
                // Add and update events carry the whole device, while remove events carry only the
                // ID and Category.
                final DEV_TDevice device = (DEV_TDevice) busObj.get("Device");
                String category = device.getCategory();
                if (mCategories.length == 1 && mCategories[0].equals("ALL") || Arrays.asList(mCategories).contains(category))
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            addDevice(device);
                        }
                    });
                }
            }
            else if ("DeviceUpdated".equals(operation))
            {
                final DEV_TDevice device = (DEV_TDevice) busObj.get("Device");
                String category = device.getCategory();
                if (mCategories.length == 1 && mCategories[0].equals("ALL") || Arrays.asList(mCategories).contains(category))
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            updateDevice(device);
                        }
                    });
                }
            }
        }
    }
}
