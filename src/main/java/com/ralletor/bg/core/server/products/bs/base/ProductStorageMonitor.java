/*
 * Tracks whether cloud product storage is enabled, and tells PropertyChangeListeners under
 * "productStorageEnabled" only when that value actually changes. A lazily created singleton checks
 * a license flag once at construction; without it, every query returns false and nothing is
 * registered. The first query reads the config value and caches it, and event broker messages and
 * background re-reads then keep the cache current. Both update paths apply their result on the
 * Swing event thread through setProductStorageEnabled.
 */
package com.ralletor.bg.core.server.products.bs.base;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class ProductStorageMonitor
{
	/**
	 * Only the exact value "Y" selects "ldev"; an unset or any other value gives "v1". This is
	 * fixed once, at class load.
	 */
	private static final String CLOUD_ENV = "Y".equals(System.getenv("EG_EC_LDEV")) ? "ldev" : "v1";
	private static final String CFS_PATH_PRODUCT_STORAGE_ENABLED = "Resources/EskoCloud-" + CLOUD_ENV + "/Products/enabled";

	private static ProductStorageMonitor sInstance;

	private boolean iProductStorageSupported;
	/**
	 * Tri-state cache: null means not read yet, so the first isProductStorageEnabled call queries
	 * the config server and later calls return the cached value.
	 */
	private Boolean iProductStorageEnabled;

	private PropertyChangeSupport iPropertyChangeSupport = new PropertyChangeSupport(this);
	private EventBrokerHandler iEventBrokerHandler;
	private EventBrokerConnectionHandler iEventBrokerConnectionHandler;

	public static synchronized ProductStorageMonitor getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new ProductStorageMonitor();
		}

		return sInstance;
	}

	public synchronized boolean isProductStorageEnabled()
	{
		if (!iProductStorageSupported)
		{
			return false;
		}

		if (iProductStorageEnabled != null)
		{
			return iProductStorageEnabled;
		}

		try
		{
			Object	value = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class).Get(CFS_PATH_PRODUCT_STORAGE_ENABLED);
			// Only a real Boolean.TRUE counts as enabled; a string "true", null or any other
			// object caches false.
			iProductStorageEnabled = Boolean.TRUE.equals(value);
			return iProductStorageEnabled.booleanValue();
		}
		catch (CFS_TProxy.CFS_EValueNotSet e)
		{
			// A missing key is cached as disabled, so later calls do not query the config server
			// again.
			iProductStorageEnabled = Boolean.FALSE;
			return iProductStorageEnabled.booleanValue();
		}
		catch (Exception x)
		{
			// Dont know what to do with this
			throw new RuntimeException(x);
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener pcl)
	{
		iPropertyChangeSupport.addPropertyChangeListener(pcl);
	}

	public void removePropertyChangeListener(PropertyChangeListener pcl)
	{
		iPropertyChangeSupport.removePropertyChangeListener(pcl);
	}

	public synchronized void refresh()
	{
		if (!iProductStorageSupported)
		{
			return;
		}

		(new CheckProductStorageConfigurationWorker()).execute();
	}

	private ProductStorageMonitor()
	{
		// The license check happens only here; when it fails, no event listeners are added and
		// refresh and isProductStorageEnabled short-circuit for the life of the singleton.
		iProductStorageSupported = BG_TPerm.FlexInfo("aecloudproducts");

		if (iProductStorageSupported)
		{
			// Pick up on configured to enabled changes
			try
			{
				BG_TEBListener listener = BG_TEBListener.GetInstance();
				Hashtable queryInfo = new Hashtable();
				queryInfo.put("Type", "CloudMapper");
				// The filter asks the broker for CloudMapper events only, and HandleEvent checks
				// the type again itself.
				listener.AddFilter(queryInfo);

				iEventBrokerHandler = new EventBrokerHandler();
				iEventBrokerConnectionHandler = new EventBrokerConnectionHandler();

				listener.AddEBListener(iEventBrokerHandler);
				listener.addConnectionListener(iEventBrokerConnectionHandler);
			}
			catch(Exception x)
			{
				x.printStackTrace();;
			}
		}
	}

	private synchronized void setProductStorageEnabled(Boolean aProductStorageEnabled)
	{
		// The argument must be non-null. Against a null cache, equals gives false, so the first
		// value always fires with an old value of null.
		if (!(aProductStorageEnabled.equals(iProductStorageEnabled)))
		{
			Boolean	oldValue = iProductStorageEnabled;
			iProductStorageEnabled = aProductStorageEnabled;
			iPropertyChangeSupport.firePropertyChange("productStorageEnabled", oldValue, iProductStorageEnabled);
		}
	}

	private class EventBrokerHandler implements EB_IHandler
	{
		public void HandleEvent(Hashtable<?, ?> info)
		{
			if (!"CloudMapper".equals(info.get("Type")))
			{
				return;
			}

			if (!"PSSch".equals(info.get("Operation")))
			{
				return;
			}

			// The cast requires the event's "enabled" entry to be a Boolean or null; null would
			// make setProductStorageEnabled fail on equals.
			final Boolean	enabled = (Boolean) info.get("enabled");

			// This defers the update to the Swing event thread, so listeners are always notified
			// there, whichever path triggered the change.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					setProductStorageEnabled(enabled);
				}
			});

		}
	}

	private class EventBrokerConnectionHandler implements EB_IConnectionListener
	{
		public void connectionLost(EB_TConnectionEvent aEvent)
		{
			// Nothing to do
		}

		public void connectionRestored(EB_TConnectionEvent aEvent)
		{
			// A refresh only matters once a value is cached; until then, the next
			// isProductStorageEnabled call reads the config fresh anyway.
			if (iProductStorageEnabled != null)
			{
				// It could be that we missed some PSSch event, so refresh
				refresh();
			}
		}
	}

	private class CheckProductStorageConfigurationWorker extends SwingWorker<Boolean, Void>
	{
		@Override
		protected Boolean doInBackground() throws Exception
		{
			Object value = null;

			try
			{
				value = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class).Get(CFS_PATH_PRODUCT_STORAGE_ENABLED);
			}
			catch (CFS_TProxy.CFS_EValueNotSet e)
			{
				value = Boolean.FALSE;
			}

			// This applies the same rule as isProductStorageEnabled: a missing key or any non-TRUE
			// value yields false.
			return Boolean.TRUE.equals(value);
		}

		@Override
		protected void done()
		{
			try
			{
				// get() wraps any failure from doInBackground; that failure is printed and the
				// cached value stays unchanged.
				Boolean enabled = get();
				setProductStorageEnabled(enabled);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}
}
