/*
 * Tracks the print queue of one TIFF device for the device plugin framework. A background step
 * either lists the device's jobs through the device proxy or, when the device has no queue
 * support, only checks that its output folder is reachable. retrieveQueueDone then installs the
 * result into the inherited mQueue. Broker events are filtered by category, then by device id, and
 * applied one by one to mQueue, with a queue or connection event fired for each change. Loading
 * the class adds a "DEV" type filter to the shared broker listener.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.tiff;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_TDateUtilities;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceUtilities;
import com.dorviza.server.dev.clt.DEV_TAgentUtils;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class D_TTIFFQueueMonitor extends D_TDeviceQueueMonitor {
    private PropertyChangeSupport mPropertyChangeSupport;

    static {
        // Runs once when the class loads; a failure is only printed and monitors can still be
        // created.
        try {
            Hashtable<String, String> filter = new Hashtable<>();
            filter.put("Type", "DEV");
            BG_TEBListener.GetInstance().AddFilter(filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // **********************************************************
    // Constructor

    public D_TTIFFQueueMonitor(DEV_TDevice device, DEV_TProxy proxy, FS_TProxy fsProxy) {
        super(device, proxy, fsProxy);
        mPropertyChangeSupport = new PropertyChangeSupport(this);
    }

    // **********************************************************
    // Public methods

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        mPropertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        mPropertyChangeSupport.removePropertyChangeListener(listener);
    }

    public int indexOf(BG_TURL url) {
        // Linear search on each entry's "URL" value. It returns the first match, or -1 if none
        // matches, and url must not be null.
        int idx = -1;
        for (int i = 0; i < mQueue.size(); i++) {
            BG_TURL _url = (BG_TURL) mQueue.get(i).get("URL");
            if (url.equals(_url)) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        mPropertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    // **********************************************************
    // D_TDeviceQueueMonitor methods

    protected Hashtable<String, Object> retrieveQueueInBackground(boolean forced) throws Exception {
        if (D_TDeviceUtilities.isQueueSupported(mDevice)) {
            Hashtable<String, Object> data = new Hashtable<>();
            Vector<Hashtable<String, Object>> queue = retrieveDeviceQueue(forced);
            data.put("queue", queue);
            return data;
        } else {
            // A reachable folder returns null, which retrieveQueueDone turns into an empty queue;
            // otherwise this throws with the folder URL in the message.
            if (checkIfOutputFolderAccessible()) {
                return null;
            }
            BG_TURL outputURL = (BG_TURL) mDevice.getProperties().get("OutputFolder");
            throw new RuntimeException("Output folder is not accessible: " + outputURL);
        }
    }

    protected void retrieveQueueDone(Hashtable<String, Object> data) {
        if (data == null) {
            mQueue = new Vector<>();
            return;
        }

        @SuppressWarnings("unchecked")
        Vector<Hashtable<String, Object>> queue = (Vector<Hashtable<String, Object>>) data.get("queue");
        if (queue != null) {
            // Entries are changed in place. An entry with only CountDown 300 gains
            // EstimatedCuttingTime 300, while one with EstimatedCuttingTime 120 keeps 120.
            Iterator<Hashtable<String, Object>> i = queue.iterator();
            while (i.hasNext()) {
                Hashtable<String, Object> entry = i.next();
                // Fall back to the count down when no estimated cutting time is given
                if (!(entry.get("EstimatedCuttingTime") instanceof Number)) {
                    Object o = entry.get("CountDown");
                    if (o instanceof Number) {
                        entry.put("EstimatedCuttingTime", o);
                    }
                }
            }
            mQueue = queue;
        } else {
            mQueue = new Vector<>();
        }
    }

    protected void handleEventBrokerEvent(Hashtable<?, ?> data) {
        if (!"TIFF".equals(data.get("Category"))) {
            return;
        }
        // Only TIFF-category events are passed on; the device-id check happens later in
        // handleEventBrokerEventLater.
        handleEventLater(data);
    }

    protected void handleEventBrokerEventLater(Hashtable<?, ?> data) {
        Object deviceId = data.get("Device");
        // Events for other devices are ignored; the "Device" value is compared against this
        // monitor's id.
        if (!mDevice.getId().equals(deviceId)) {
            return;
        }

        Object action = data.get("Action");
        if ("QueueEntryRemoved".equals(action)) {
            Hashtable<?, ?> params = (Hashtable<?, ?>) data.get("params");
            BG_TURL url = (BG_TURL) params.get("URL");
            if (url != null) {
                int idx = indexOf(url);
                if (idx >= 0) {
                    // Removes only the first entry with that URL and fires a type-2 queue event
                    // that carries the old index and the removed entry.
                    Hashtable<String, Object> entry = mQueue.remove(idx);
                    QueueEvent e = new QueueEvent(this, 2, idx, entry);
                    fireQueueEvent(e);
                }
            }
        } else if ("QueueEntryAdded".equals(action)) {
            Hashtable<?, ?> params = (Hashtable<?, ?>) data.get("params");
            BG_TURL url = (BG_TURL) params.get("URL");
            // An event whose URL is already queued is skipped, so a repeated add is not
            // duplicated. New entries are appended: with 3 entries, idx is 3.
            if (url != null && indexOf(url) == -1) {
                @SuppressWarnings("unchecked")
                Hashtable<String, Object> _params = (Hashtable<String, Object>) params;
                // Dates are converted in the event's own params table before it is copied, so that
                // table is changed too.
                convertQueueProperties(_params);
                Hashtable<String, Object> entry = new Hashtable<>();
                entry.putAll(_params);
                int idx = mQueue.size();
                mQueue.add(idx, entry);
                QueueEvent e = new QueueEvent(this, 0, idx, entry, null);
                fireQueueEvent(e);
            }
        } else if ("ConnectionLost".equals(action)) {
            // The connection event fires before the queue is cleared and the type-3 queue event is
            // sent, so listeners learn of the loss first.
            ConnectionEvent c = new ConnectionEvent(this, 0);
            fireConnectionEvent(c);
            mQueue.clear();
            QueueEvent q = new QueueEvent(this, 3);
            fireQueueEvent(q);
        } else if ("ConnectionRestored".equals(action)) {
            // Restoration only fires the connection event; the plugin's connection handler then
            // refreshes this monitor.
            ConnectionEvent c = new ConnectionEvent(this, 1);
            fireConnectionEvent(c);
        }
    }

    // **********************************************************
    // Private methods

    private Vector<Hashtable<String, Object>> retrieveDeviceQueue(boolean forced) throws Exception {
        String devId = mDevice.getId();
        String devId2 = mDevice.getId2();
        // Blocks on the asynchronous call. A response that is not a Vector gives an empty queue.
        Object resp = mProxy.listQueueTIFFAsync(devId2, devId, forced).get();
        if (!(resp instanceof Vector<?>)) {
            return new Vector<>();
        }
        @SuppressWarnings("unchecked")
        Vector<Hashtable<String, Object>> queue = (Vector<Hashtable<String, Object>>) resp;
        Vector<Hashtable<String, Object>> jobs = new Vector<>();
        for (Hashtable<String, Object> job : queue) {
            String status = (String) job.get("Status");
            // Jobs with any other status, including null, are kept. Each kept job is copied before
            // conversion, so the response's tables are left unchanged.
            if (!"FINISHED".equals(status) && !"ABORTED".equals(status)) {
                Hashtable<String, Object> entry = new Hashtable<>(job);
                convertQueueProperties(entry);
                jobs.add(entry);
            }
        }
        return jobs;
    }

    private void convertQueueProperties(Hashtable<String, Object> params) {
        convertDateProperty(params, "CreationDate");
        convertDateProperty(params, "ModificationDate");
    }

    private void convertDateProperty(Hashtable<String, Object> params, String propertyName) {
        // The value must be a String for the cast. Removing the key before parsing means a parse
        // failure leaves it absent rather than holding the raw text.
        String date = (String) params.get(propertyName);
        if (date != null) {
            params.remove(propertyName);
            try {
                params.put(propertyName, BG_TDateUtilities.parse(date));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean checkIfOutputFolderAccessible() {
        BG_TURL outputURL = (BG_TURL) mDevice.getProperties().get("OutputFolder");
        if (outputURL != null) {
            try {
                // Without an agent name the file-server proxy checks the folder, giving false when
                // that proxy is null. With one, the device proxy is asked, and only "OK" in any
                // letter case counts. Any exception or a missing OutputFolder gives false.
                String agentName = DEV_TAgentUtils.getAgentNameFromUri(mDevice.getId2());
                if (agentName == null || agentName.isEmpty()) {
                    return mFSProxy == null ? false : mFSProxy.DirectoryExists(outputURL);
                } else {
                    String resp = mProxy.getAgentFileExists(agentName, outputURL);
                    if ("OK".equalsIgnoreCase(resp)) {
                        return true;
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }
}
