/*
 * Connects HP Indigo Press devices to the device panel: it opens the info dialog for editing and
 * serves per-device queue list models and properties. Queue monitors and list models are cached by
 * device id and created lazily. Each new monitor is refreshed at once with the shared
 * QueueObserver, and refresh hands that observer to every cached monitor again before the base
 * refresh runs. The observer forwards each queue state change to setQueueState. The panel, icon,
 * table, coloring rule and gap provider methods return null, and the property listener methods do
 * nothing.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.hpidp;

import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IGapProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IQueueStateObserver;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TAbstractPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TColoringRulesEvaluator;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.table.TableModel;

public class D_THPIDPPlugin extends D_TAbstractPlugin
{

    /**
     * Resource lookup used to fetch the device proxy on each call to getDevicesProxy.
     */
    private BG_IResourceContainer mContext;

    /**
     * Queue monitor for each HP Indigo Press,
     * used to get the latest status from the hp indigo press.
     */
    private Hashtable<String, D_THPIDPQueueMonitor> mQueueMonitors;

    /**
     * Lists that holds the jobs and status for all HP Indigo Presses.
     */
    private Hashtable<String, D_THPIDPQueueListModel> mQueueListModels;
    
    /**
     * Observer that updates the queue state of a device.
     */
    private QueueObserver mQueueObserver;

   
    
	public D_THPIDPPlugin(BG_IResourceContainer context)
	{
		super();
		
		mQueueMonitors = new Hashtable<String, D_THPIDPQueueMonitor>();
		mQueueListModels = new Hashtable<String, D_THPIDPQueueListModel>();
		
		mContext = context;
		
		mQueueObserver = new QueueObserver();
		
	}

	@Override
	public JPanel getQueuePanel(DEV_TDevice device)
	{
		return null;
	}
	
	@Override
	public Icon getDeviceIcon(DEV_TDevice device)
	{
		return null;
	}

	@Override
	public DEV_TDevice editInfo(Window parent, DEV_TDevice device)
	{
		// getDeviceIcon returns null, so the dialog gets no icon; the proxy is looked up afresh
		// for each edit.
		return D_THPIDPInfoDialog.edit(parent, device, getDeviceIcon(device), getDevicesProxy());
	}

	@Override
	public BG_TTemplate[] getColoringRulesTemplates()
	{
		return null;
	}

	@Override
	public BG_TRelationship[] getColoringRulesRelationships()
	{
		return null;
	}

	@Override
	public BG_IPredicate getDefaultColoringRulesPredicate()
	{
		return null;
	}

	@Override
	public D_TColoringRulesEvaluator getColoringRulesEvaluator()
	{
		return null;
	}

	@Override
	public D_IGapProvider getGapProvider()
	{
		return null;
	}

	@Override
	public ListModel<D_TQueueEntry> getQueueListModel(DEV_TDevice device)
	{
		// One list model per device id: a later call for the same id returns the cached model,
		// which shares that device's cached monitor.
		D_THPIDPQueueListModel queueListModel = mQueueListModels.get(device.getId());
		
		if (queueListModel == null)
		{
			D_THPIDPQueueMonitor queueMonitor = getQueueMonitor(device);
			
			queueListModel = new D_THPIDPQueueListModel(queueMonitor, device);
			mQueueListModels.put(device.getId(), queueListModel);
		}
		
		return queueListModel;
	}

	@Override
	public Hashtable<String, Object> getDeviceProperties(DEV_TDevice device)
	{
		// Creates and refreshes a monitor first if the device has none yet.
		return getQueueMonitor(device).getProperties();
	}

	@Override
	public void addDevicePropertyChangeListener(DEV_TDevice device, PropertyChangeListener listener)
	{
		
	}

	@Override
	public void removeDevicePropertyChangeListener(DEV_TDevice device, PropertyChangeListener listener)
	{
		
	}

	@Override
	public void refresh(boolean reloadSettings)
	{
		// Only monitors already created are refreshed; a device never asked for its queue or
		// properties has none.
		for(D_THPIDPQueueMonitor qm : mQueueMonitors.values())
		{
			// give the queue monitors the queue observer, so they will 
			// fire events when something is happening with the printer.
			qm.refresh(mQueueObserver);
		}

		super.refresh(reloadSettings);
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public TableModel getQueueTableModel(DEV_TDevice device)
	{
		return null;
	}

	//
	// Private methods

	
    /**************************************************************************
     * 
     * get the device proxy that is registered in the context. 
     * 
     * @return device_proxy
     * 
     **************************************************************************/
    private DEV_TProxy getDevicesProxy()
    {
        DEV_TProxy proxy ; 
        
        try
        {
            // A failed lookup is logged and null is returned, which is then passed on to the
            // dialog or to a new monitor.
            proxy = mContext.getResource(DEV_TProxy.class);
        }
        catch (Exception e)
        {
            proxy = null ; 
            e.printStackTrace();
        }
        
        return proxy ; 
    }
    
	
    
    /**************************************************************************
     * 
     * get the queue monitor for the device 
     * 
     * @param device
     * @return queue monitor   
     * 
     **************************************************************************/
    private D_THPIDPQueueMonitor getQueueMonitor(DEV_TDevice device)
    {
        D_THPIDPQueueMonitor queueMonitor = mQueueMonitors.get(device.getId());
        
        if (queueMonitor == null)
        {
            queueMonitor = new D_THPIDPQueueMonitor(device, getDevicesProxy());
            mQueueMonitors.put(device.getId(), queueMonitor);
            // A new monitor is refreshed right away with the shared observer, so its state is
            // current before it is first returned.
            queueMonitor.refresh(mQueueObserver);
        }
        
        return queueMonitor;
    }


    private class QueueObserver implements D_IQueueStateObserver
    {
        public QueueObserver()
        {
        }

        @Override
        public void queueStateUpdate(Object theSource, DEV_TDevice theDevice, int theQueueState)
        {
            // The source is ignored; the state goes straight to setQueueState together with the
            // device the monitor reported.
            setQueueState(theDevice, theQueueState);
        }
    }
    
}
