/*
 * Supplies one device family's queue views, coloring rules, gap, progress and estimate providers,
 * and device icon to the device UI. Each device id lazily gets one queue monitor, and the list and
 * table models are built on that monitor and cached under the same id. Every monitor reports queue
 * state through one shared observer and connection changes through one shared handler, and both
 * feed the base class through setQueueState. Event-broker messages about a removed or updated
 * device drop all three cached objects for that id, and a broker reconnect refreshes every
 * monitor. dispose unregisters from the broker and disposes every cached model and monitor.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IEstimateProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IGapProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IProgressProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IQueueStateObserver;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TAbstractPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TColoringRulesEvaluator;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueListModel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueTableModel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ListModel;

public class D_TKongsbergPlugin extends D_TAbstractPlugin
{
    /**
     * Container the device proxy is looked up from on every getDevicesProxy call.
     */
    private BG_IResourceContainer mContext;
    /**
     * Monitor cache keyed by device.getId(); getQueueMonitor is the only place entries are
     * created, so all models for one device share a single monitor.
     */
    private Hashtable<String, D_TKongsbergQueueMonitor> mQueueMonitors = new Hashtable<String, D_TKongsbergQueueMonitor>();
    
    /**
     * Model caches keyed by the same id as the monitors; an entry removed from one of these maps
     * is disposed right after.
     */
    private Hashtable<String, D_TDeviceQueueTableModel> mQueueTableModels = new Hashtable<String, D_TDeviceQueueTableModel>();
    private Hashtable<String, D_TDeviceQueueListModel> mQueueListModels = new Hashtable<String, D_TDeviceQueueListModel>();

    /**
     * One observer and one connection handler serve every monitor; they tell devices apart by the
     * device or event source they receive.
     */
    private QueueObserver mQueueObserver = new QueueObserver();
    private ConnectionHandler mConnectionHandler = new ConnectionHandler();
    
    /**
     * Registered in the constructor as both broker event handler and broker connection listener,
     * and unregistered in dispose.
     */
    private EventBrokerHandler mEventBrokerHandler;
    
    public D_TKongsbergPlugin(BG_IResourceContainer context)
    {
        mContext = context;
        
        mEventBrokerHandler = new EventBrokerHandler();
        
        try
        {
            // A registration failure is printed and swallowed, so the plugin still builds but then
            // never sees device removals, updates or broker reconnects.
            BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
            BG_TEBListener.GetInstance().addConnectionListener(mEventBrokerHandler);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public JPanel getQueuePanel(DEV_TDevice device)
    {
        // This plugin offers no custom queue panel.
        return null;
    }

    @Override
    public Icon getDeviceIcon(DEV_TDevice device)
    {
        try
        {
            // Proxy calls use getId2, while the caches in this class are keyed by getId.
            String deviceId = device.getId2();
            // get() blocks the calling thread until the async preview request finishes.
            BG_TDataBlock image = getDevicesProxy().getTablePreviewAsync(deviceId).get();
            
            byte[] bytes = image.GetData();
            
            Image img = Toolkit.getDefaultToolkit().createImage(bytes);
            return new ImageIcon(img);
        }
        catch (Exception e)
        {
            // Any failure, such as a null proxy or a failed request, ends here and the method
            // returns null, meaning no icon.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public DEV_TDevice editInfo(Window parent, DEV_TDevice device)
    {
        // Editing is handed to the info dialog, and its result is returned unchanged.
        return D_TKongsbergInfoDialog.edit(parent, device, getDevicesProxy());
    }

    @Override
    public BG_TTemplate[] getColoringRulesTemplates()
    {
        List<BG_TTemplate> templates = D_TKongsbergQueueFilter.getTemplates();
        
        // The array is pre-sized so toArray fills it instead of allocating a new one.
        BG_TTemplate[] templateArray = new BG_TTemplate[templates.size()];
        templates.toArray(templateArray);
        
        return templateArray;
    }

    @Override
    public BG_TRelationship[] getColoringRulesRelationships()
    {
        // No relationships are offered for coloring rules.
        return null;
    }

    @Override
    public BG_IPredicate getDefaultColoringRulesPredicate()
    {
        // Default rule compares each entry's CreationDate against a default date rule.
        return new BG_TComparisonPredicate("CreationDate", new BG_TDateRule());
    }

    @Override
    public D_TColoringRulesEvaluator getColoringRulesEvaluator()
    {
        return new D_TColoringRulesEvaluator(D_TKongsbergQueueFilter.getPredicateEvaluator());
    }

    @Override
    public D_IGapProvider getGapProvider()
    {
        return new GapProvider();
    }

    @Override
    public ListModel<D_TQueueEntry> getQueueListModel(DEV_TDevice device)
    {
        // Lazily built; later calls for the same device id return the same model instance.
        D_TDeviceQueueListModel model = mQueueListModels.get(device.getId());
        
        if (model == null)
        {
            D_TKongsbergQueueMonitor queueMonitor = getQueueMonitor(device);
            model = new D_TDeviceQueueListModel(queueMonitor, device);
            
            mQueueListModels.put(device.getId(), model);
        }
        
        return model;
    }

    @Override
    public D_TDeviceQueueTableModel getQueueTableModel(DEV_TDevice device)
    {
        D_TDeviceQueueTableModel model = mQueueTableModels.get(device.getId());
        
        if (model == null)
        {
            D_TKongsbergQueueMonitor queueMonitor = getQueueMonitor(device);
            model = new D_TDeviceQueueTableModel(queueMonitor);
            
            mQueueTableModels.put(device.getId(), model);
        }
        
        return model;
    }

    @Override
    public Hashtable<String, Object> getDeviceProperties(DEV_TDevice device)
    {
        // getQueueMonitor creates and starts a monitor for an unseen device, so even a property
        // query or listener change opens that device's monitor.
        D_TKongsbergQueueMonitor queueMonitor = getQueueMonitor(device);
        return queueMonitor.getProperties();
    }

    @Override
    public void addDevicePropertyChangeListener(DEV_TDevice device, PropertyChangeListener listener)
    {
        D_TKongsbergQueueMonitor queueMonitor = getQueueMonitor(device);
        queueMonitor.addPropertyChangeListener(listener);
    }

    @Override
    public void removeDevicePropertyChangeListener(DEV_TDevice device, PropertyChangeListener listener)
    {
        D_TKongsbergQueueMonitor queueMonitor = getQueueMonitor(device);
        queueMonitor.removePropertyChangeListener(listener);
    }

    @Override
    public void refresh(boolean restart)
    {
        // Every cached monitor is refreshed with true whatever restart is; restart is only passed
        // on to the base class.
        for (D_TKongsbergQueueMonitor queueMonitor : mQueueMonitors.values())
        {
            queueMonitor.refresh(mQueueObserver, true);
        }
        
        super.refresh(restart);
    }

    @Override
    public void dispose()
    {
        try
        {
            // Removes the two registrations made in the constructor; a failure is printed and the
            // rest of the teardown still runs.
            BG_TEBListener.GetInstance().removeConnectionListener(mEventBrokerHandler);
            BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // Models are disposed and cleared before the monitors they were built on.
        for (D_TDeviceQueueTableModel tableModel : mQueueTableModels.values())
        {
            tableModel.dispose();
        }
        
        mQueueTableModels.clear();

        for (D_TDeviceQueueListModel listModel : mQueueListModels.values())
        {
            listModel.dispose();
        }
        
        mQueueListModels.clear();
        
        for (D_TKongsbergQueueMonitor queueMonitor : mQueueMonitors.values())
        {
            queueMonitor.dispose();
        }
        
        mQueueMonitors.clear();
    }

    @Override
    public D_IProgressProvider getProgressProvider()
    {
        return D_TKongsbergUtilities.createProgressProvider();
    }
    
    @Override
    public D_IEstimateProvider getEstimateProvider()
    {
        return D_TKongsbergUtilities.createEstimateProvider();
    }
    
    private DEV_TProxy getDevicesProxy()
    {
        try
        {
            // Returns null when the lookup throws; the exception is printed.
            return mContext.getResource(DEV_TProxy.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return null;
    }

    private D_TKongsbergQueueMonitor getQueueMonitor(DEV_TDevice device)
    {
        D_TKongsbergQueueMonitor queueMonitor = mQueueMonitors.get(device.getId());
        
        if (queueMonitor == null)
        {
            // A new monitor is stored before its first refresh, so calls made during that refresh
            // find it instead of building a second one.
            queueMonitor = new D_TKongsbergQueueMonitor(device, getDevicesProxy());
            
            mQueueMonitors.put(device.getId(), queueMonitor);
            
            // The first refresh passes false, unlike refresh(boolean), which passes true; the
            // connection handler is attached only after this refresh.
            queueMonitor.refresh(mQueueObserver, false);
            queueMonitor.addConnectionListener(mConnectionHandler);
        }
        
        return queueMonitor;
    }
    
    private class QueueObserver implements D_IQueueStateObserver
    {
        /**
         * @see com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IQueueStateObserver#queueStateUpdate(java.lang.Object, com.dorviza.server.dev.clt.DEV_TDevice, int)
         */
        @Override
        public void queueStateUpdate(Object source, DEV_TDevice device, int queueState)
        {
            // Forwards each queue-state report from any monitor straight to the base class.
            setQueueState(device, queueState);
        }
    }
    
    private class ConnectionHandler implements D_TDeviceQueueMonitor.ConnectionListener
    {
        /**
         * @see com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.ConnectionListener#connectionLost(com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.ConnectionEvent)
         */
        @Override
        public void connectionLost(D_TDeviceQueueMonitor.ConnectionEvent event)
        {
            D_TKongsbergQueueMonitor queueMonitor = (D_TKongsbergQueueMonitor)event.getSource();
            // Connection loss sets the device's queue state to the fixed code 2 without refreshing
            // the monitor.
            setQueueState(queueMonitor.getDevice(), 2);
        }
        
        /**
         * @see com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.ConnectionListener#connectionRestored(com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.ConnectionEvent)
         */
        @Override
        public void connectionRestored(D_TDeviceQueueMonitor.ConnectionEvent event)
        {
            D_TKongsbergQueueMonitor queueMonitor = (D_TKongsbergQueueMonitor)event.getSource();
            // On reconnect the monitor is refreshed, and the new state arrives through the shared
            // observer.
            queueMonitor.refresh(mQueueObserver, false);
        }
    }
    
    /**
     * Gap between two adjacent entries is the upper entry's EstimatedAfterLastCopy plus the lower
     * entry's EstimatedBeforeFirstCopy.
     */
    private class GapProvider implements D_IGapProvider
    {
        @Override
        public int getGap(D_TQueueEntry above, D_TQueueEntry below)
        {
            // Example: above has EstimatedAfterLastCopy 30 and below has EstimatedBeforeFirstCopy
            // 15, giving 45; a null entry or a missing key adds 0, so two nulls give 0, and
            // intValue drops any fraction.
            int gap = 0;
            
            if (above != null)
            {
                Hashtable<String, Object> properties = above.getProperties();
                
                Number afterCopied = (Number)properties.get("EstimatedAfterLastCopy");
                
                if (afterCopied != null)
                {
                    gap += afterCopied.intValue();
                }
            }
            
            if (below != null)
            {
                Hashtable<String, Object> properties = below.getProperties();
                
                Number beforeCopy = (Number)properties.get("EstimatedBeforeFirstCopy");
                
                if (beforeCopy != null)
                {
                    gap += beforeCopy.intValue();
                }
            }
            
            return gap;
        }
    }
    
    private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
    {
        /**
         * @see com.ralletor.bg.core.server.eventbroker.EB_IHandler#HandleEvent(java.util.Hashtable)
         */
        @Override
        public void HandleEvent(Hashtable<?, ?> msg)
        {
            // Messages whose Type is not exactly "DEV", including a missing Type, are ignored.
            if ("DEV".equals(msg.get("Type")) == false)
            {
                return;
            }
            
            Object operation = msg.get("Operation");
            
            // Only these two operations are handled; any other operation is ignored.
            if ("DeviceRemoved".equals(operation))
            {
                String deviceId = (String)msg.get("ID");
                removeDeviceFromCache(deviceId);
            }
            else if ("DeviceUpdated".equals(operation))
            {
                DEV_TDevice device = (DEV_TDevice)msg.get("Device");
                // An update is handled as a removal, so the next request for that id builds a
                // fresh monitor and models from the device it is given.
                removeDeviceFromCache(device.getId());
            }
        }
        
        /**
         * Removes and then disposes the monitor, list model and table model for the id; any that
         * are not cached are skipped.
         */
        private void removeDeviceFromCache(String deviceId)
        {
            D_TKongsbergQueueMonitor queueMonitor = mQueueMonitors.get(deviceId);
            
            if (queueMonitor != null)
            {
                mQueueMonitors.remove(deviceId);
                queueMonitor.dispose();
            }
            
            D_TDeviceQueueListModel queueListModel = mQueueListModels.get(deviceId);
            
            if (queueListModel != null)
            {
                mQueueListModels.remove(deviceId);
                queueListModel.dispose();
            }
            
            D_TDeviceQueueTableModel queueTableModel = mQueueTableModels.get(deviceId);
            
            if (queueTableModel != null)
            {
                mQueueTableModels.remove(deviceId);
                queueTableModel.dispose();
            }
        }

        /**
         * @see com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener#connectionLost(com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent)
         */
        @Override
        public void connectionLost(EB_TConnectionEvent event)
        {
        }

        /**
         * @see com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener#connectionRestored(com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent)
         */
        @Override
        public void connectionRestored(EB_TConnectionEvent event)
        {
            // A broker reconnect refreshes every cached monitor through the outer refresh; losing
            // the connection needs no action here.
            refresh(false);
        }
    }
}
