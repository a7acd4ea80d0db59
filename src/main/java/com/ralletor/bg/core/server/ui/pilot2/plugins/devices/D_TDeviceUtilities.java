/*
 * Provides the per-device text, icons, sort orders and finish-time estimates that the device lists
 * display, through static factories that hand out private implementations. Most values come from
 * looking up the device's plugin in a D_IPluginProvider by the device's category string. The
 * plugin then supplies the queue list model, the queue state or a device property table.
 * Finish-time estimates start at the current time and walk the queue in order, adding each entry's
 * remaining seconds and the gap between consecutive entries. Among the providers, only the
 * category formatter keeps mutable state: a translation cache guarded by synchronization.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.dorviza.server.dev.clt.DEV_TDevice;

import java.awt.image.ImageObserver;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ListModel;

public class D_TDeviceUtilities
{
    /**
     * Returns true if all given queue entries reference the same device or if there is less than two queue entries at
     * all.
     */
    public static boolean areSameDevice(Collection<D_TQueueEntry> collection)
    {
        if (collection.size() < 2)
            return true;
        Iterator i = collection.iterator();
        DEV_TDevice device = null;
        while (i.hasNext())
        {
            D_TQueueEntry queueEntry = (D_TQueueEntry) i.next();
            // The first entry's device becomes the reference, and each later device is compared
            // with it by equals, so the loop stops at the first mismatch.
            if (device == null)
            {
                device = queueEntry.getDevice();
            }
            else
            {
                if (!device.equals(queueEntry.getDevice()))
                {
                    return false;
                }
            }
        }
        return true;
    }

    public static BG_IFormatter<DEV_TDevice> createDeviceCategoryFormatter()
    {
        return new DeviceCategoryFormatter();
    }

    public static BG_IFormatter<DEV_TDevice> createDeviceNameFormatter()
    {
        return new DeviceNameFormatter();
    }

    public static BG_IFormatter<DEV_TDevice> createQueueSizeProvider(D_IPluginProvider pluginProvider)
    {
        return new QueueSizeProvider(pluginProvider);
    }

    public static BG_IFormatter<DEV_TDevice> createQueueSizeUnitFormatter(D_IPluginProvider pluginProvider)
    {
        return new QueueSizeUnitFormatter(pluginProvider);
    }

    public static BG_IFormatter<DEV_TDevice> createEtaProvider(D_IPluginProvider pluginProvider)
    {
        return new EtaProvider(pluginProvider);
    }

    public static BG_IIconProvider<DEV_TDevice> createStatusIconProvider(D_IPluginProvider pluginProvider, ImageObserver observer)
    {
        return new StatusIconProvider(pluginProvider, observer);
    }

    public static Comparator<DEV_TDevice> createDeviceCategoryComparator()
    {
        return new DeviceCategoryComparator();
    }

    public static Comparator<DEV_TDevice> createDeviceNameComparator()
    {
        return new DeviceNameComparator();
    }

    /**
     * Estimates when the device's whole queue ends. For each entry it adds the remaining estimate
     * in seconds when positive, and from the second entry on it adds the plugin's gap between the
     * previous entry and this one when positive. Example: entries of 120 and 60 seconds with a gap
     * of 30 give now plus 210 seconds. An empty queue yields the current time, while a missing
     * plugin or queue model yields null.
     */
    public static Date getEstimatedFinishedDate(DEV_TDevice device, D_IPluginProvider pluginProvider)
    {
        D_IPlugin plugin = pluginProvider.getPlugin(device.getCategory());
        if (plugin == null)
            return null;
        ListModel queueListModel = plugin.getQueueListModel(device);
        if (queueListModel == null)
            return null;
        D_IGapProvider gapProvider = plugin.getGapProvider();
        Calendar estimatedFinishedDate = Calendar.getInstance();
        for (int i = 0; i < queueListModel.getSize(); i++)
        {
            D_TQueueEntry lastJob = null;
            // The first entry has no predecessor, so no gap is added before it.
            if (i > 0)
                lastJob = (D_TQueueEntry) queueListModel.getElementAt(i - 1);
            D_TQueueEntry queueEntry = (D_TQueueEntry) queueListModel.getElementAt(i);

            int remainingEstimate = queueEntry.getRemainingEstimate();
            if (remainingEstimate > 0)
                estimatedFinishedDate.add(Calendar.SECOND, remainingEstimate);

            if (gapProvider != null && lastJob != null)
            {
                int gap = gapProvider.getGap(lastJob, queueEntry);
                if (gap > 0)
                    estimatedFinishedDate.add(Calendar.SECOND, gap);
            }
        }
        return estimatedFinishedDate.getTime();
    }


    /**
     * Calculates the date for which a job in the queue is finished. Takes job execution times and gaps into account.
     * Returns null if the device plugin or the queue list model is not available. Returns the end of the whole queue
     * if the given job is not inside the queue.
     */
    public static Date getEstimatedFinishedDate(D_TQueueEntry job, D_IPluginProvider pluginProvider)
    {
        // Uses the same accumulation as the device overload but walks the queue of the job's own
        // device. Example: if the job is the second of three entries of 120, 60 and 90 seconds
        // with gaps of 30, the result is now plus 210 seconds.
        DEV_TDevice device = job.getDevice();
        D_IPlugin plugin = pluginProvider.getPlugin(device.getCategory());
        if (plugin == null)
            return null;
        D_IGapProvider gapProvider = plugin.getGapProvider();

        ListModel queueListModel = plugin.getQueueListModel(device);
        if (queueListModel == null)
            return null;
        Calendar estimatedFinishedDate = Calendar.getInstance();
        for (int i = 0; i < queueListModel.getSize(); i++)
        {
            D_TQueueEntry lastJob = null;
            if (i > 0)
                lastJob = (D_TQueueEntry) queueListModel.getElementAt(i - 1);
            D_TQueueEntry queueEntry = (D_TQueueEntry) queueListModel.getElementAt(i);

            int remainingEstimate = queueEntry.getRemainingEstimate();
            if (remainingEstimate > 0)
                estimatedFinishedDate.add(Calendar.SECOND, remainingEstimate);

            if (gapProvider != null && lastJob != null)
            {
                int gap = gapProvider.getGap(lastJob, queueEntry);
                if (gap > 0)
                    estimatedFinishedDate.add(Calendar.SECOND, gap);
            }
            // The check comes after the additions, so the job's own estimate and the gap before it
            // are included; if no entry equals the job, the loop adds up the entire queue.
            if (queueEntry.equals(job))
                break;
        }
        return estimatedFinishedDate.getTime();
    }


    /**
     * Only TIFF devices can be reported as lacking a queue, and only when the property is exactly
     * Boolean.FALSE; a missing property or any other value counts as supported.
     */
    public static boolean isQueueSupported(DEV_TDevice device)
    {
        if ("TIFF".equals(device.getCategory()))
        {
            Object monitorOutputAsPlateQueue = device.getProperties().get("MonitorOutputAsPlateQueue");
            return !Boolean.FALSE.equals(monitorOutputAsPlateQueue);   // true by default
        }
        return true;
    }

    private static class DeviceCategoryFormatter implements BG_IFormatter<DEV_TDevice>
    {
        /**
         * Maps the raw category to its translated text; null translations are stored too, so the
         * containsKey check below avoids translating them again.
         */
        private HashMap<String, String> mLocalizedCategories;

        public DeviceCategoryFormatter()
        {
            mLocalizedCategories = new HashMap<String, String>();
        }

        /**
         * Synchronized because the shared cache is a plain HashMap that getString both reads and
         * writes.
         */
        public synchronized String getString(DEV_TDevice data)
        {
            String category = mLocalizedCategories.get(data.getCategory());
            if (category == null && !mLocalizedCategories.containsKey(data.getCategory()))
            {
                category = Loc.translate("devices.category." + data.getCategory());
                mLocalizedCategories.put(data.getCategory(), category);
            }
            return category;
        }
    }

    private static class DeviceNameFormatter implements BG_IFormatter<DEV_TDevice>
    {
        public String getString(DEV_TDevice data)
        {
            return data.getName();
        }
    }

    private static class QueueSizeProvider implements BG_IFormatter<DEV_TDevice>
    {
        private D_IPluginProvider mPluginProvider;

        public QueueSizeProvider(D_IPluginProvider pluginProvider)
        {
            mPluginProvider = pluginProvider;
        }

        /**
         * Returns an empty string when there is no plugin or no queue model. It returns null for
         * the HPIDP, EGIDP and GENIDP categories and for TIFF devices without queue support.
         * Otherwise it returns the number of queue entries as a decimal string, for example "3".
         */
        public String getString(DEV_TDevice data)
        {
            String category = data.getCategory();
            D_IPlugin plugin = mPluginProvider.getPlugin(category);
            if (plugin == null)
                return "";
            if ("HPIDP".equals(category) || "EGIDP".equals(category) || "GENIDP".equals(category))
            {
                return null;
            }
            if ("TIFF".equals(category))
            {
                if (!isQueueSupported(data))
                {
                    return null;
                }
            }
            ListModel queueListModel = plugin.getQueueListModel(data);
            if (queueListModel == null)
            {
                return "";
            }
            return String.valueOf(queueListModel.getSize());
        }
    }

    private static class QueueSizeUnitFormatter implements BG_IFormatter<DEV_TDevice>
    {
        /**
         * The plugin provider is ignored; the unit depends only on the category.
         */
        public QueueSizeUnitFormatter(D_IPluginProvider pluginProvider)
        {
        }

        public String getString(DEV_TDevice data)
        {
            // The test runs endsWith on the literal, so it matches when the literal ends with the
            // category. Besides the exact name, a suffix such as "DI" also selects this branch,
            // and a null category throws NullPointerException.
            if ("CDI".endsWith(data.getCategory()))
            {
                return "plates";
            }
            else
            if ("TAB".endsWith(data.getCategory()))
            {
                return "jobs";
            }
            else if ("HPIDP".endsWith(data.getCategory()))
            {
                return "";
            }
            else if ("EGIDP".endsWith(data.getCategory()))
            {
                return "";
            }
            else if ("GENIDP".endsWith(data.getCategory()))
            {
                return null;
            }
            else if ("TIFF".endsWith(data.getCategory()))
            {
                if (isQueueSupported(data))
                {
                    return "plates";
                }
                else
                {
                    return null;
                }
            }

            // Categories matched by none of the branches throw instead of yielding a unit.
            throw new IllegalArgumentException("Unknown device category " + data.getCategory());
        }
    }

    private static class EtaProvider implements BG_IFormatter<DEV_TDevice>
    {
        private D_IPluginProvider mPluginProvider;
        private DateFormat mDateFormat;

        public EtaProvider(D_IPluginProvider pluginProvider)
        {
            mPluginProvider = pluginProvider;
            // A short time-only format in the default locale, so only the clock time is shown,
            // with no day, even for an estimate past midnight.
            mDateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        }

        /**
         * Returns null when there is no plugin or the plugin reports ETA unsupported for this
         * device. It returns "--" when no estimate can be made because the queue model is missing,
         * and otherwise the formatted time of the whole queue's end.
         */
        public String getString(DEV_TDevice data)
        {
            String category = data.getCategory();
            D_IPlugin plugin = mPluginProvider.getPlugin(category);
            if ((plugin == null) || !(plugin.isEtaSupported(data)))
            {
                return null;
            }
            Date date = getEstimatedFinishedDate(data, mPluginProvider);
            if (date == null)
            {
                return "--";
            }
            else
            {
                return mDateFormat.format(date);
            }
        }
    }

    private static class StatusIconProvider implements BG_IIconProvider<DEV_TDevice>
    {
        private D_IPluginProvider mPluginProvider;
        private BG_TImageIcon mBusyIcon;
        private BG_TImageIcon mRefreshIcon;

        public StatusIconProvider(D_IPluginProvider pluginProvider, ImageObserver observer)
        {
            // Only the busy and refresh icons are built once, kept, and given the observer when
            // one is passed; every other icon is fetched per call through LoadImageFor.
            mPluginProvider = pluginProvider;
            mBusyIcon = new BG_TImageIcon("device_status_busy");
            if (observer != null)
            {
                mBusyIcon.setImageObserver(observer);
            }
            mRefreshIcon = new BG_TImageIcon("device_status_throbber");
            if (observer != null)
            {
                mRefreshIcon.setImageObserver(observer);
            }
        }

        public Icon getIcon(DEV_TDevice data)
        {
            String category = data.getCategory();

            D_IPlugin plugin = mPluginProvider.getPlugin(category);
            // Queue state takes precedence over the category: 2 yields the offline icon and 1 the
            // refresh icon. A missing plugin counts as state 0, which falls through to the
            // category checks.
            int queueState = plugin == null ? 0 : plugin.getQueueState(data);
            if (queueState == 2)
            {
                // offline check
                return BG_TImageIcon.LoadImageFor("device_status_offline");
            }
            if (queueState == 1)
            {
                // refreshing queue
                return mRefreshIcon;
            }

            if ("TIFF".equals(category))
            {
                return BG_TImageIcon.LoadImageFor("device_status_folder");
            }
            else if ("CDI".equals(category))
            {
                return BG_TImageIcon.LoadImageFor("device_status_idle");
            }
            else if ("TAB".equals(category))
            {
                D_IPlugin tab = mPluginProvider.getPlugin(category);
                if (tab == null)
                    return BG_TImageIcon.LoadImageFor("device_status_offline");
                // Reads Status and PauseReason from the plugin's property table; a missing Status
                // with no pause reason falls to the final offline icon.
                Hashtable statusInfos = tab.getDeviceProperties(data);
                String status = (String) statusInfos.get("Status");
                String pauseReason = (String) statusInfos.get("PauseReason");
                // Any pause reason other than "None" counts as paused even when Status is not
                // PAUSED. Example: Status BUSY with PauseReason StopAtSafety gives the safety
                // icon, and with any other reason it gives the paused icon.
                boolean pausedOrPauseReason = pauseReason != null && !"None".equals(pauseReason);
                if ("PAUSED".equals(status) || pausedOrPauseReason)
                {
                    if (pausedOrPauseReason && "StopAtSafety".equals(pauseReason))
                    {
                        return BG_TImageIcon.LoadImageFor("device_status_safety_activated");
                    }
                    return BG_TImageIcon.LoadImageFor("device_status_paused");
                }
                else if ("IDLE".equals(status))
                {
                    return BG_TImageIcon.LoadImageFor("device_status_idle");
                }
                else if ("BUSY".equals(status))
                {
                    return mBusyIcon;
                }
                else if ("OFF".equals(status))
                {
                    return BG_TImageIcon.LoadImageFor("device_status_off");
                }
                else
                    return BG_TImageIcon.LoadImageFor("device_status_offline");
            }
            else if ("HPIDP".equals(category) || "EGIDP".equals(category))
            {
                D_IPlugin hpidp = mPluginProvider.getPlugin(category);
                if (hpidp == null)
                    return BG_TImageIcon.LoadImageFor("device_status_offline");

                Hashtable statusInfo = hpidp.getDeviceProperties(data);
                // Idle maps to idle, Running to the busy icon, Stopped or Down to off, and Setup
                // or Cleanup to paused; Unknown, a missing value and anything else give offline.
                String deviceStatus = (String) statusInfo.get("DeviceStatus");
                if ("Idle".equals(deviceStatus))
                {
                    return BG_TImageIcon.LoadImageFor("device_status_idle");
                }
                else if ("Running".equals(deviceStatus))
                {
                    return mBusyIcon;
                }
                else if ("Stopped".equals(deviceStatus) || "Down".equals(deviceStatus))
                {
                    return BG_TImageIcon.LoadImageFor("device_status_off");
                }
                else if ("Setup".equals(deviceStatus) || "Cleanup".equals(deviceStatus))
                {
                    return BG_TImageIcon.LoadImageFor("device_status_paused");
                }
                else if ("Unknown".equals(deviceStatus))
                {
                    return BG_TImageIcon.LoadImageFor("device_status_offline");
                }
                else
                {
                    return BG_TImageIcon.LoadImageFor("device_status_offline");
                }
            }
            else if ("GENIDP".equals(category))
            {
                return BG_TImageIcon.LoadImageFor("device_status_folder");
            }
            else
            {
                // Categories outside TIFF, CDI, TAB, HPIDP, EGIDP and GENIDP throw.
                throw new IllegalArgumentException("unknown category " + data.getCategory());
            }
        }

        public Icon getPrototypeIcon()
        {
            return BG_TImageIcon.LoadImageFor("device_status_idle");
        }
    }

    private static class DeviceCategoryComparator implements Comparator<DEV_TDevice>
    {
        /**
         * Reuses the caching category formatter, so devices sort by translated category text
         * rather than the raw category string.
         */
        private DeviceCategoryFormatter mFormatter = (DeviceCategoryFormatter) D_TDeviceUtilities.createDeviceCategoryFormatter();

        public int compare(DEV_TDevice o1, DEV_TDevice o2)
        {
            return mFormatter.getString(o1).compareTo(mFormatter.getString(o2));
        }
    }

    private static class DeviceNameComparator implements Comparator<DEV_TDevice>
    {
        public int compare(DEV_TDevice o1, DEV_TDevice o2)
        {
            // Orders by device name, ignoring letter case.
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }
}
