/*
 * A device plugin that opens the info dialog for editing and keeps one queue monitor and one list
 * model per device id. Both are created on first request and cached in two tables. The first
 * request that needs a monitor creates it and refreshes it at once with the shared observer, which
 * passes queue-state changes to setQueueState. refresh() re-polls every cached monitor before
 * calling the superclass. Several plugin hooks return null or do nothing.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.egidp;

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

public class D_TEGIDPPlugin extends D_TAbstractPlugin
{
	private BG_IResourceContainer mContext;
	private QueueObserver mQueueObserver;
	
	/**
	 * Both tables are keyed by DEV_TDevice.getId(), so devices with the same id share one monitor
	 * and one model.
	 */
	private Hashtable<String, D_TEGIDPQueueMonitor> mQueueMonitors = new Hashtable<String, D_TEGIDPQueueMonitor>();
	private Hashtable<String, D_TEGIDPQueueListModel> mQueueListModels = new Hashtable<String, D_TEGIDPQueueListModel>();
	
	public D_TEGIDPPlugin(BG_IResourceContainer context)
	{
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
		// The device proxy is looked up on each call and may be null if the lookup failed.
		return D_TEGIDPInfoDialog.edit(parent, device, getDeviceIcon(device), getDevicesProxy());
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
		// Repeated calls for the same device id return the same model, so all views of that device
		// share one list. The first call may also create the device's monitor.
		D_TEGIDPQueueListModel model = mQueueListModels.get(device.getId());
		
		if(model == null)
		{
			D_TEGIDPQueueMonitor queueMonitor = getQueueMonitor(device);
			model = new D_TEGIDPQueueListModel(queueMonitor, device);
			mQueueListModels.put(device.getId(), model);
		}
		
		return model;
	}
	
	@Override
	public Hashtable<String, Object> getDeviceProperties(DEV_TDevice device)
	{
		// Can create and refresh a monitor if none exists yet for this device.
		return getQueueMonitor(device).getProperties();
	}
	
	@Override
	public void addDevicePropertyChangeListener(DEV_TDevice device, PropertyChangeListener listener)
	{
	}
	
	@Override
	public void removeDevicePropertyChangeListener(DEV_TDevice device, PropertyChangeListener pcl)
	{
	}
	
	@Override
	public TableModel getQueueTableModel(DEV_TDevice device)
	{
		return null;
	}
	
	@Override
	public void refresh(boolean forwardRequest)
	{
		// Only devices whose monitor was already created through getQueueMonitor are refreshed
		// here.
		for (D_TEGIDPQueueMonitor queueMonitor : mQueueMonitors.values())
		{
			queueMonitor.refresh(mQueueObserver);
		}
		
		super.refresh(forwardRequest);
	}
	
	@Override
	public void dispose()
	{
	}
	
	
	/* 
	 * Private
	 */
	private DEV_TProxy getDevicesProxy()
	{
		try
		{
			// Any exception from the lookup is printed, and the method returns null.
			return mContext.getResource(DEV_TProxy.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	private D_TEGIDPQueueMonitor getQueueMonitor(DEV_TDevice device)
	{
		D_TEGIDPQueueMonitor queueMonitor = mQueueMonitors.get(device.getId());
		
		if (queueMonitor == null)
		{
			queueMonitor = new D_TEGIDPQueueMonitor(device, getDevicesProxy());
			mQueueMonitors.put(device.getId(), queueMonitor);
			// Refreshed immediately so the new monitor loads its queue and reports its state
			// through the shared observer.
			queueMonitor.refresh(mQueueObserver);
		}
		
		return queueMonitor;
	}

	
	/* 
	 * Private Class
	 */

	private class QueueObserver implements D_IQueueStateObserver
	{
		@Override
		public void queueStateUpdate(Object source, DEV_TDevice device, int state)
		{
			// Passes the state on to the setQueueState inherited from D_TAbstractPlugin; the
			// source argument is not used.
			setQueueState(device, state);
		}
	}

}
