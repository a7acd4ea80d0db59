/*
 * Adds TIFF device support to the device plugin framework. It keeps one queue monitor, one list
 * model and one table model per device id, all created on first request, and both models read the
 * same monitor. Monitors report queue states through a shared observer, and their connection
 * losses and restorations also set queue states. An event-broker handler, registered in the
 * constructor and removed in dispose, drops cached objects when a device is removed and refreshes
 * a cached monitor when its device is updated. dispose releases all cached models and monitors.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.tiff;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IGapProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IQueueStateObserver;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TAbstractPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TColoringRulesEvaluator;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueListModel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueTableModel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceUtilities;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.table.TableModel;

public class D_TTIFFPlugin extends D_TAbstractPlugin {
    /**
     * Keyed by device id and filled only by getQueueMonitor, so the list and table models for one
     * id always wrap the same monitor.
     */
    private Hashtable<String, D_TTIFFQueueMonitor> mQueueMonitors;
    private Hashtable<String, D_TDeviceQueueListModel> mQueueListModels;
    private Hashtable<String, D_TDeviceQueueTableModel> mQueueTableModels;

    private BG_IResourceContainer mContext;
    private QueueObserver mQueueObserver;
    private ConnectionHandler mConnectionHandler;
    private EventBrokerHandler mEventBrokerHandler;

    // **********************************************************
    // Constructor

    public D_TTIFFPlugin(BG_IResourceContainer context) {
        mQueueMonitors = new Hashtable<>();
        mQueueListModels = new Hashtable<>();
        mQueueTableModels = new Hashtable<>();
        mQueueObserver = new QueueObserver();
        mConnectionHandler = new ConnectionHandler();
        mContext = context;
        mEventBrokerHandler = new EventBrokerHandler();
        // A registration failure is only printed, so the plugin is still built but then gets no
        // removal or update events and no broker-reconnect refresh.
        try {
            // One handler object is registered both for events and for connection changes, and
            // dispose removes it from both lists.
            BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
            BG_TEBListener.GetInstance().addConnectionListener(mEventBrokerHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // **********************************************************
    // D_TAbstractPlugin methods

    public JPanel getQueuePanel(DEV_TDevice device) {
        return null;
    }

    public Icon getDeviceIcon(DEV_TDevice device) {
        return null;
    }

    public DEV_TDevice editInfo(Window parent, DEV_TDevice device) {
        // The proxies come from the resource getters, which return null when lookup fails, so the
        // dialog may receive null proxies.
        return D_TTIFFInfoDialog.edit(parent, device, getDevicesProxy(), getFSProxy(), getCFSProxy());
    }

    public BG_TTemplate[] getColoringRulesTemplates() {
        return null;
    }

    public BG_TRelationship[] getColoringRulesRelationships() {
        return null;
    }

    public BG_IPredicate getDefaultColoringRulesPredicate() {
        return null;
    }

    public D_TColoringRulesEvaluator getColoringRulesEvaluator() {
        return null;
    }

    public D_IGapProvider getGapProvider() {
        // A new instance is made on every call; it holds no state and reads the gap from each
        // entry's device.
        return new GapProvider();
    }

    public ListModel<D_TQueueEntry> getQueueListModel(DEV_TDevice device) {
        // The first call for a device id creates the monitor through getQueueMonitor, which
        // refreshes it at once; later calls return the cached model, so the device must not be
        // null.
        D_TDeviceQueueListModel model = mQueueListModels.get(device.getId());
        if (model == null) {
            D_TTIFFQueueMonitor queueMonitor = getQueueMonitor(device);
            model = new D_TDeviceQueueListModel(queueMonitor, device);
            mQueueListModels.put(device.getId(), model);
        }
        return model;
    }

    public void refresh(boolean forced) {
        // One failing monitor does not stop the loop: its exception is printed, its device gets
        // queue state 2, and the rest are still refreshed before the superclass refresh runs.
        Enumeration<D_TTIFFQueueMonitor> e = mQueueMonitors.elements();
        while (e.hasMoreElements()) {
            D_TTIFFQueueMonitor monitor = e.nextElement();
            try {
                monitor.refresh(mQueueObserver, forced);
            } catch (Exception ex) {
                ex.printStackTrace();
                setQueueState(monitor.getDevice(), 2);
            }
        }
        super.refresh(forced);
    }

    public Hashtable<String, Object> getDeviceProperties(DEV_TDevice device) {
        return null;
    }

    public void addDevicePropertyChangeListener(DEV_TDevice device, PropertyChangeListener listener) {
    }

    public void removeDevicePropertyChangeListener(DEV_TDevice device, PropertyChangeListener listener) {
    }

    public TableModel getQueueTableModel(DEV_TDevice device) {
        // Follows the same lazy pattern as getQueueListModel and uses the same cached monitor, so
        // a list and a table for one device share the data.
        D_TDeviceQueueTableModel model = mQueueTableModels.get(device.getId());
        if (model == null) {
            D_TTIFFQueueMonitor queueMonitor = getQueueMonitor(device);
            model = new D_TDeviceQueueTableModel(queueMonitor);
            mQueueTableModels.put(device.getId(), model);
        }
        return model;
    }

    public int getQueueState(DEV_TDevice device) {
        Hashtable<?, ?> deviceInfo = device.getPropertiesEx();
        if (deviceInfo != null) {
            // Only an explicit Boolean.FALSE returns 2. A missing key, null, Boolean.TRUE or a
            // String such as "false" falls through to the superclass state.
            Object hasLicense = deviceInfo.get("hasLicense");
            if (Boolean.FALSE.equals(hasLicense)) {
                return 2;
            }
        }
        return super.getQueueState(device);
    }

    @Override
    public boolean isEtaSupported(DEV_TDevice device) {
        // Relies on the same queue-support check that the monitor uses to choose between listing
        // the queue and only checking the output folder.
        return D_TDeviceUtilities.isQueueSupported(device);
    }

    public void dispose() {
        try {
            // Unregistering comes first, so broker callbacks no longer reach the maps while they
            // are being emptied below.
            BG_TEBListener.GetInstance().removeConnectionListener(mEventBrokerHandler);
            BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Table and list models are disposed before the monitors they read from, and each map is
        // cleared after its loop.
        for (D_TDeviceQueueTableModel model : mQueueTableModels.values()) {
            model.dispose();
        }
        mQueueTableModels.clear();
        for (D_TDeviceQueueListModel model : mQueueListModels.values()) {
            model.dispose();
        }
        mQueueListModels.clear();
        for (D_TTIFFQueueMonitor monitor : mQueueMonitors.values()) {
            monitor.dispose();
        }
        mQueueMonitors.clear();
    }

    // **********************************************************
    // Private methods

    private D_TTIFFQueueMonitor getQueueMonitor(DEV_TDevice device) {
        D_TTIFFQueueMonitor monitor = mQueueMonitors.get(device.getId());
        // A monitor is created at most once per id. It is refreshed with the shared observer
        // before the connection handler is attached.
        if (monitor == null) {
            monitor = new D_TTIFFQueueMonitor(device, getDevicesProxy(), getFSProxy());
            mQueueMonitors.put(device.getId(), monitor);
            monitor.refresh(mQueueObserver, false);
            monitor.addConnectionListener(mConnectionHandler);
        }
        return monitor;
    }

    private DEV_TProxy getDevicesProxy() {
        try {
            // A lookup failure is printed and null is returned; getFSProxy and getCFSProxy follow
            // the same pattern.
            return mContext.getResource(DEV_TProxy.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private FS_TProxy getFSProxy() {
        try {
            return mContext.getResource(FS_TProxy.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private CFS_TProxy getCFSProxy() {
        try {
            return mContext.getResource(CFS_TProxy.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // **********************************************************
    // GapProvider class

    private class GapProvider implements D_IGapProvider {
        public int getGap(D_TQueueEntry entry, D_TQueueEntry predecessor) {
            // 180 is used when the device property is missing or not an Integer; a Long 240, for
            // example, still yields 180. The predecessor is not read.
            int gap = 180;
            Object o = entry.getDevice().getProperties().get("DefaultEstimatedGapTime");
            if (o instanceof Integer) {
                gap = ((Integer) o).intValue();
            }
            return gap;
        }
    }

    // **********************************************************
    // QueueObserver class

    private class QueueObserver implements D_IQueueStateObserver {
        public void queueStateUpdate(Object source, DEV_TDevice device, int queueState) {
            // Receives the states that the monitors report during refresh and turns them into the
            // plugin's per-device state.
            setQueueState(device, queueState);
        }
    }

    // **********************************************************
    // ConnectionHandler class

    private class ConnectionHandler implements D_TDeviceQueueMonitor.ConnectionListener {
        public void connectionLost(D_TDeviceQueueMonitor.ConnectionEvent event) {
            // The cast holds because this handler is attached only to D_TTIFFQueueMonitor
            // instances in getQueueMonitor.
            D_TTIFFQueueMonitor monitor = (D_TTIFFQueueMonitor) event.getSource();
            setQueueState(monitor.getDevice(), 2);
        }

        public void connectionRestored(D_TDeviceQueueMonitor.ConnectionEvent event) {
            D_TTIFFQueueMonitor monitor = (D_TTIFFQueueMonitor) event.getSource();
            try {
                // Reconnection triggers a non-forced refresh; if it throws, the device is set to
                // queue state 2.
                monitor.refresh(mQueueObserver, false);
            } catch (Exception e) {
                e.printStackTrace();
                setQueueState(monitor.getDevice(), 2);
            }
        }
    }

    // **********************************************************
    // EventBrokerHandler class

    private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener {
        public void HandleEvent(Hashtable<?, ?> event) {
            // Only "DEV" events are handled, which matches the filter installed by the monitor
            // class's static block.
            if (!"DEV".equals(event.get("Type"))) {
                return;
            }
            Object op = event.get("Operation");
            if ("DeviceRemoved".equals(op)) {
                removeDeviceFromCache((String) event.get("ID"));
            } else if ("DeviceUpdated".equals(op)) {
                DEV_TDevice device = (DEV_TDevice) event.get("Device");
                // Only TIFF devices that already have a cached monitor are updated. The new device
                // is set before refresh so that the refresh reads the updated properties.
                if ("TIFF".equals(device.getCategory())) {
                    String id = device.getId();
                    D_TTIFFQueueMonitor monitor = mQueueMonitors.get(id);
                    if (monitor != null) {
                        monitor.setDevice(device);
                        monitor.refresh(mQueueObserver, false);
                    }
                }
            }
        }
        /**
         * Nothing happens on broker loss; each monitor reports its own connection events.
         */
        public void connectionLost(EB_TConnectionEvent evt) {
        }

        public void connectionRestored(EB_TConnectionEvent evt) {
            // Calls the outer plugin's refresh, so every cached monitor gets a non-forced refresh
            // after the broker reconnects.
            refresh(false);
        }

        private void removeDeviceFromCache(String id) {
            // Each map is checked separately, so a device with only some cached objects is still
            // cleaned up; an unknown id changes nothing.
            D_TTIFFQueueMonitor monitor = mQueueMonitors.get(id);
            if (monitor != null) {
                mQueueMonitors.remove(id);
                monitor.dispose();
            }
            D_TDeviceQueueListModel listModel = mQueueListModels.get(id);
            if (listModel != null) {
                mQueueListModels.remove(id);
                listModel.dispose();
            }
            D_TDeviceQueueTableModel tableModel = mQueueTableModels.get(id);
            if (tableModel != null) {
                mQueueTableModels.remove(id);
                tableModel.dispose();
            }
        }
    }
}
