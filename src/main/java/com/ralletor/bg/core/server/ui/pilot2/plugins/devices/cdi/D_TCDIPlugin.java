/*
 * Supplies CDI devices with queue views, coloring rule definitions, an info editor and a gap
 * calculation, and keeps its per-device caches in step with device events. For each device ID it
 * lazily creates one queue monitor, shared by a table model and a list model, and caches all three
 * in hashtables keyed by that ID. Queue state from the monitors reaches setQueueState through the
 * shared QueueObserver. ConnectionHandler sets state 2 when a monitor loses its connection and
 * refreshes the monitor when the connection returns. Event broker messages of type DEV evict cache
 * entries: DeviceUpdated does so at once on the calling thread, while DeviceRemoved first
 * deactivates the monitor and then evicts after 4000 ms on a single background daemon thread.
 * dispose detaches from the broker and disposes every cached model and monitor.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi;

import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IGapProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IQueueStateObserver;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TAbstractPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TColoringRulesEvaluator;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueListModel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueTableModel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.Color;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class D_TCDIPlugin extends D_TAbstractPlugin
{	
	/**
	 * Runs once when the class loads, before any instance registers its handler; a failure is only
	 * printed, so the class still loads.
	 */
	static
	{
		try
		{
			// Add filter to the event broker to receive only device related events.
			Hashtable filter = new Hashtable();
			filter.put("Type", "DEV");
			BG_TEBListener.GetInstance().AddFilter(filter);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Queried on every getDevicesProxy call rather than caching the proxy.
	 */
	private BG_IResourceContainer mContext;
	/**
	 * Keyed by device.getId(); entries are created on first request and leave only through
	 * RemoveFromCacheTask or dispose. These maps are touched from the broker thread, the executor
	 * thread and UI callers.
	 */
	private Hashtable<String, D_TCDIQueueMonitor> mQueueMonitors = new Hashtable<String, D_TCDIQueueMonitor>();
	private Hashtable<String, D_TDeviceQueueTableModel> mQueueTableModels = new Hashtable<String, D_TDeviceQueueTableModel>();
	private Hashtable<String, D_TDeviceQueueListModel> mQueueListModels = new Hashtable<String, D_TDeviceQueueListModel>();
	/**
	 * One observer shared by all monitors, so every monitor's state lands in setQueueState.
	 */
	private QueueObserver mQueueObserver = new QueueObserver();
	private ConnectionHandler mConnectionHandler = new ConnectionHandler();
	
	/**
	 * The same instance is registered in the constructor and removed in dispose; removal needs
	 * that identical object.
	 */
	private EventBrokerHandler mEventBrokerHandler;

	/**
	 * Created on first use by executeTask.
	 */
	private NamedExecutor mExecutor;	
	
	/**
	 * If registration fails, the error is printed and the plugin still works, but it gets no
	 * device events or reconnect refreshes.
	 */
	public D_TCDIPlugin(BG_IResourceContainer context)
	{
		super();
		
		mContext = context;

		mEventBrokerHandler = new EventBrokerHandler();
		try
		{
			// Attach this plugin to the event broker as listener to react to certain device related events.
			BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
			BG_TEBListener.GetInstance().addConnectionListener(mEventBrokerHandler);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public DEV_TDevice editInfo(Window parent, DEV_TDevice device)
	{
		// The proxy passed here is null if the resource lookup failed.
		return D_TCDIInfoDialog.edit(parent, device, getDeviceIcon(device), getDevicesProxy());
	}	
		
	public JPanel getQueuePanel(DEV_TDevice device)
	{
		// The panel reuses the cached table model, so every panel for one device shows the same
		// model.
		return new QueuePanel(device, getQueueTableModel(device));
	}
	
	public Icon getDeviceIcon(DEV_TDevice device)
	{
		return BG_TImageIcon.LoadImageFor("device.generic-imager"); //$NON-NLS-1$
	}
	
	public BG_IPredicate getDefaultColoringRulesPredicate()
	{
		return new BG_TComparisonPredicate("JOBSIZE", new BG_TMeasureRule());
	}
	
	public BG_TTemplate[] getColoringRulesTemplates()
	{
		// The array has exactly the list's size, so toArray fills it in place.
		List templates = D_TCDIQueueFilter.getTemplates();
		BG_TTemplate[] array = new BG_TTemplate[templates.size()];
		templates.toArray(array);
		return array;
	}
	
	public BG_TRelationship[] getColoringRulesRelationships()
	{
		return D_TCDIQueueFilter.getRelationships();
	}
	
	public D_TColoringRulesEvaluator getColoringRulesEvaluator()
	{
		return new D_TColoringRulesEvaluator(D_TCDIQueueFilter.getPredicateEvaluator());
	}
	
	public boolean isEtaSupported(DEV_TDevice device)
	{
		return !D_TCDIUtilities.isVersionPre14_1(device);
	}
	
	public D_IGapProvider getGapProvider()
	{
		return new GapProvider();
	}
	
	/**
	 * The first call for a device ID may create and refresh its monitor via getQueueMonitor; later
	 * calls return the same cached model.
	 */
	public ListModel<D_TQueueEntry> getQueueListModel(DEV_TDevice device)
	{
		D_TDeviceQueueListModel model = mQueueListModels.get(device.getId());
		if (model == null)
		{
			D_TCDIQueueMonitor monitor = getQueueMonitor(device);
			model = new D_TDeviceQueueListModel(monitor, device);
			mQueueListModels.put(device.getId(), model);
		}
		return model;
	}
	
	public D_TDeviceQueueTableModel getQueueTableModel(DEV_TDevice device)
	{
		D_TDeviceQueueTableModel model = mQueueTableModels.get(device.getId());
		if (model == null)
		{
			D_TCDIQueueMonitor monitor = getQueueMonitor(device);
			// Built on the same monitor as the list model for this device, so both views reflect
			// one entry list.
			model = new D_TDeviceQueueTableModel(monitor);
			mQueueTableModels.put(device.getId(), model);
		}
		return model;
	}
	
	public Hashtable<String, Object> getDeviceProperties(DEV_TDevice device)
	{
	    // Callers get null here, not an empty table.
	    return null;
	}
	
	public void addDevicePropertyChangeListener(DEV_TDevice device, PropertyChangeListener l)
	{
		// There are no device properties in the CDI plugin.
	}
	
	public void removeDevicePropertyChangeListener(DEV_TDevice device, PropertyChangeListener l)
	{
		// There are no device properties in the CDI plugin.
	}
	
	public void refresh(boolean force)
	{
		// Each cached monitor is refreshed with the shared observer and the caller's force flag
		// before the base class refresh runs.
		Iterator it = mQueueMonitors.values().iterator();
		while (it.hasNext())
		{
			D_TCDIQueueMonitor monitor = (D_TCDIQueueMonitor)it.next();
			monitor.refresh(mQueueObserver, force);
		}
		
		super.refresh(force);
	}
	
	public void dispose()
	{		
		try
		{
			// Detaching first stops further events from evicting or refreshing entries while the
			// caches are being torn down.
			BG_TEBListener.GetInstance().removeConnectionListener(mEventBrokerHandler);
			BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// The models are disposed before the monitors they were built on.
		Iterator<D_TDeviceQueueTableModel> it1 = mQueueTableModels.values().iterator();
		while (it1.hasNext())
		{
			D_TDeviceQueueTableModel model = it1.next();
			model.dispose();
		}
		mQueueTableModels.clear();
		
		Iterator<D_TDeviceQueueListModel> it2 = mQueueListModels.values().iterator();
		while (it2.hasNext())
		{
			D_TDeviceQueueListModel model = it2.next();
			model.dispose();
		}
		mQueueListModels.clear();
		
		Iterator<D_TCDIQueueMonitor> it3 = mQueueMonitors.values().iterator();
		while (it3.hasNext())
		{
			D_TCDIQueueMonitor monitor = it3.next();
			monitor.dispose();
		}
		mQueueMonitors.clear();
	}
	
	/**
	 * Returns null when the lookup throws, and callers receive that null as is.
	 */
	private DEV_TProxy getDevicesProxy()
	{
		DEV_TProxy proxy = null;
		try
		{
			proxy = mContext.getResource(DEV_TProxy.class);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return proxy;
	}
	
	/**
	 * The monitor is cached before its initial refresh, so later lookups for this ID during or
	 * after that refresh find it rather than creating a second one.
	 */
	private D_TCDIQueueMonitor getQueueMonitor(DEV_TDevice device)
	{
		D_TCDIQueueMonitor monitor = mQueueMonitors.get(device.getId());
		if (monitor == null)
		{
			monitor = new D_TCDIQueueMonitor(device, getDevicesProxy());
			mQueueMonitors.put(device.getId(), monitor);
			
			// Get the initial list of queue entries.
			monitor.refresh(mQueueObserver, false);
			
			// Listen to the connection status of the remote device.
			monitor.addConnectionListener(mConnectionHandler);

		}
		
		return monitor;
	}
	
	/**
	 * With one worker, delayed removals run one after another: three DeviceRemoved events arriving
	 * together evict their devices after about 4, 8 and 12 seconds.
	 */
	private void executeTask(Runnable runnable)
	{
		if (mExecutor == null)
		{
			mExecutor = new NamedExecutor("D_TCDIPlugin");
		}
		mExecutor.execute(runnable);
	}

	
	private static class NamedExecutor extends ThreadPoolExecutor
	{
		public NamedExecutor(String name)
		{
			// Zero core threads, at most one thread and an unbounded queue: tasks queue up and run
			// on a single thread that exits after 60 seconds idle.
			super(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory(name));
		}
		
		private static class NamedThreadFactory implements ThreadFactory
		{
			private String mName;

			public NamedThreadFactory(String name)
			{
				mName = name;
			}

			/**
			 * Every thread gets the same name, and as daemons they do not keep the JVM alive while
			 * a delayed removal is still sleeping.
			 */
			public Thread newThread(Runnable runnable)
			{
				Thread thread = new Thread(runnable, mName);
				thread.setDaemon(true);
				return thread;
			}
		};	
	}
	
	private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
	{
		public void HandleEvent(Hashtable<?, ?> message)
		{
			// The type is checked again here, and operations other than the two below are ignored.
			if (!"DEV".equals(message.get("Type")))
			{
				return;
			}

			Object operation = message.get("Operation");
			// The monitor is deactivated at once, but its cache entries stay for 4000 ms before
			// removal on the executor thread.
			if ("DeviceRemoved".equals(operation))
			{
				String deviceId = (String)message.get("ID");
				
				// Deactivate the queue monitor of the removed device.
				D_TCDIQueueMonitor monitor = mQueueMonitors.get(deviceId);
				if (monitor != null)
				{
					monitor.setActive(false);
				}
				
				// Remove the device from the cache after a delay.
				RemoveFromCacheTask task = new RemoveFromCacheTask(deviceId, 4000);
				executeTask(task);
				return;
			}			
			
			if ("DeviceUpdated".equals(operation))
			{
				// The device is taken from the message, and its entries are dropped on this
				// thread, so the next model request builds a fresh monitor from the updated device
				// object.
				DEV_TDevice device = (DEV_TDevice)message.get("Device");
				String deviceId = device.getId();
				
				// Immediately remove the device from the queue monitors cache.
				RemoveFromCacheTask task = new RemoveFromCacheTask(deviceId);
				task.run();
				return;
			}
		}
		
		/**
		 * Nothing to do when the broker connection drops; recovery happens in connectionRestored.
		 */
		public void connectionLost(EB_TConnectionEvent evt)
		{
		}
		
		public void connectionRestored(EB_TConnectionEvent evt)
		{
			// Refreshes all cached monitors without forcing once broker events flow again.
			D_TCDIPlugin.this.refresh(false);
		}
	}
	
	private class ConnectionHandler implements D_TDeviceQueueMonitor.ConnectionListener
	{
		public void connectionLost(D_TDeviceQueueMonitor.ConnectionEvent evt)
		{
			D_TCDIQueueMonitor monitor = (D_TCDIQueueMonitor)evt.getSource();
			// State 2 is passed to the base class for the monitor's device.
			D_TCDIPlugin.this.setQueueState(monitor.getDevice(), 2);
		}
		
		public void connectionRestored(D_TDeviceQueueMonitor.ConnectionEvent evt)
		{
			D_TCDIQueueMonitor monitor = (D_TCDIQueueMonitor)evt.getSource();
			// Reloads this one monitor's entries, which reports its state again through the shared
			// observer.
			monitor.refresh(mQueueObserver, false);
		}
	}
	
	private class QueueObserver implements D_IQueueStateObserver
	{		
		public void queueStateUpdate(Object invoker, DEV_TDevice device, int queueState)
		{
			D_TCDIPlugin.this.setQueueState(device, queueState);
		}
	}
	
	private class GapProvider implements D_IGapProvider
	{
		/**
		 * The gap is the previous job's UI_POSTTIME plus the next job's UI_PRETIME, and a missing
		 * job or value adds 0. For example, posttime 5 and pretime 3 give 8, and a null outjob
		 * gives 5; intValue drops fractions, so 2.7 counts as 2.
		 */
		public int getGap(D_TQueueEntry injob, D_TQueueEntry outjob)
		{
			int resolution = 0;
			if (injob != null)
			{
				Number posttime = (Number)(injob.getProperties().get("UI_POSTTIME"));
				if (posttime != null)
				{
					resolution += posttime.intValue();
				}				
			}
			
			if (outjob != null)
			{
				Number pretime = (Number)(outjob.getProperties().get("UI_PRETIME"));
				if (pretime != null)
				{
					resolution += pretime.intValue();
				}
			}
			
			return resolution;
		}
	}
	
	private class QueuePanel extends JPanel
	{
		private DEV_TDevice mDevice;
		private D_TDeviceQueueTableModel mQueueTableModel;
		
		private D_TCDIQueueTable mQueueTable;
		
		private JTextArea mDetails;
		
		public QueuePanel(DEV_TDevice device, D_TDeviceQueueTableModel model)
		{
			super();
			mDevice = device;
			mQueueTableModel = model;
			
			mQueueTable = new D_TCDIQueueTable(mQueueTableModel);
			
			// Stays an empty table if the lookup throws, including when the proxy is null, so the
			// area then shows "{}".
			Hashtable deviceProperties = new Hashtable();
			try
			{
				deviceProperties = getDevicesProxy().getCDIProperties(device.getId2());
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			BG_TScrollPane queuePane = new BG_TScrollPane(mQueueTable);
			queuePane.setBorder(new EmptyBorder(0, 0, 0, 0));
			
			mDetails = new JTextArea();
			mDetails.setColumns(30);
			mDetails.setLineWrap(true);
			mDetails.setWrapStyleWord(true);
			
			JTextArea properties = new JTextArea();
			properties.setColumns(30);
			properties.setLineWrap(true);
			properties.setWrapStyleWord(true);
			properties.setText(String.valueOf(deviceProperties));
			
			// Lays out top to bottom: the queue table, then the details header and text, then the
			// properties header and text.
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			add(queuePane);
			
			JLabel detailsHeader = new JLabel("Details:");
			detailsHeader.setBorder(new MatteBorder(1, 0, 0, 0, Color.GRAY));
			add(detailsHeader);
			add(mDetails);
			
			JLabel propertiesHeader = new JLabel("Properties:");
			propertiesHeader.setBorder(new MatteBorder(1, 0, 0, 0, Color.GRAY));
			add(propertiesHeader);
			add(properties);
			
			mQueueTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
		}
		
		private class ListSelectionHandler implements ListSelectionListener
		{
			public void valueChanged(ListSelectionEvent event)
			{
				int selectedRow = mQueueTable.getSelectedRow();				
		        // A value of -1 means nothing is selected, so the details text is cleared.
		        if (selectedRow == -1)
		        {
		        	mDetails.setText("");
		        	return;
		        }
		        
		        // The view row is converted to a model row before the model is read.
		        selectedRow = mQueueTable.convertToModel(selectedRow);
		        
		        // Column 0 is read as the entry's detail table; when it is null, the previous
		        // details text stays.
		        Hashtable details = (Hashtable)mQueueTableModel.getValueAt(selectedRow, 0);
		        if (details != null)
		        {
		        	mDetails.setText(String.valueOf(details));
		        }
			}
		}
	}
	
	/**
	 * Removes one device's monitor and models from the caches, after an optional wait in
	 * milliseconds.
	 */
	private class RemoveFromCacheTask implements Runnable
	{
		private String mDeviceId;
		private long mDelay;
		
		public RemoveFromCacheTask(String deviceId)
		{
			this(deviceId, 0);
		}
		
		public RemoveFromCacheTask(String deviceId, long delay)
		{
			mDeviceId = deviceId;
			mDelay = delay;
		}
		
		public void run()
		{
			// Wait the specified delay before removing the device from the cache.
			if (mDelay > 0)
			{
				try
				{
					// If the sleep is interrupted, the wait ends early and the removal still runs.
					Thread.sleep(mDelay);
				}
				catch (InterruptedException ex)
				{
				}
			}
			
			removeDeviceFromCache(mDeviceId);
		}
		
		/**
		 * Each entry is taken out of its map before it is disposed, and absent entries are
		 * skipped, so a second call for the same ID does nothing.
		 */
		private void removeDeviceFromCache(String deviceId)
		{
			D_TCDIQueueMonitor monitor = mQueueMonitors.get(deviceId);
			if (monitor != null)
			{
				mQueueMonitors.remove(deviceId);
				monitor.dispose();
			}
			
			D_TDeviceQueueListModel listModel = mQueueListModels.get(deviceId);
			if (listModel != null)
			{
				mQueueListModels.remove(deviceId);
				listModel.dispose();
			}
			
			D_TDeviceQueueTableModel modelTable = mQueueTableModels.get(deviceId);
			if (modelTable != null)
			{
				mQueueTableModels.remove(deviceId);
				modelTable.dispose();
			}
		}
	}
}
