/*
 * Caches whether job storage is enabled and tells property-change listeners under
 * "jobStorageEnabled" whenever the cached value changes. The class is a lazily created singleton,
 * and its constructor runs a BG_TPerm.FlexInfo check; when that check fails, no event-broker
 * listeners are registered and isJobStorageEnabled returns false. The first isJobStorageEnabled
 * call reads the configuration server on the caller's thread. Later changes come either from
 * broker events, which are passed to the Swing event thread with invokeLater, or from refresh,
 * which reads the same path on a SwingWorker thread and applies the result in done().
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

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

/**
 * Keeps track of job storage being enabled or not.
 */
public class PL_TJobStorageMonitor
{
    /**
     * Evaluated once at class load: the variable "EG_EC_LDEV" equal to "Y" selects "ldev", and any
     * other value or no value selects "v1".
     */
    private static final String CLOUD_ENV = "Y".equals(System.getenv("EG_EC_LDEV")) ? "ldev" : "v1";

    /**
     * Path read by both the synchronous lookup and the background worker.
     */
    private static final String CFS_PATH_JOB_STORAGE_ENABLED = "Resources/EskoCloud-"+CLOUD_ENV+"/Nearline/enabled";
    private static PL_TJobStorageMonitor sInstance;

    /**
     * Fixed at construction; when it is false, isJobStorageEnabled and refresh both return at
     * once.
     */
    private boolean iJobStorageSupported;
    /**
     * Null means not yet read, which lets the first query load the value lazily and lets
     * connectionRestored skip refreshing until a value is known.
     */
    private Boolean iJobStorageEnabled;
    private PropertyChangeSupport iPropertyChangeSupport = new PropertyChangeSupport(this);

    private EventBrokerHandler iEventBrokerHandler;
    private EventBrokerConnectionHandler iEventBrokerConnectionHandler;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized PL_TJobStorageMonitor getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new PL_TJobStorageMonitor();
        }

        return sInstance;
    }

    public synchronized boolean isJobStorageEnabled()
    {
        if (!iJobStorageSupported)
        {
            // job storage is not supported by the user, so we should ignore
            // the job storage configuration value.
            return false;
        }

        if (iJobStorageEnabled != null)
        {
            return iJobStorageEnabled.booleanValue();
        }

        // Blocking read on the caller's thread; the cached result spares later calls a server
        // round trip.
        try
        {
            final CFS_TProxy cfsProxy = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
            final Object o = cfsProxy.Get(CFS_PATH_JOB_STORAGE_ENABLED);
            // Any value other than Boolean.TRUE, including null or the string "true", counts as
            // disabled.
            iJobStorageEnabled = Boolean.TRUE.equals(o);
            return iJobStorageEnabled;
        }
        catch (CFS_TProxy.CFS_EValueNotSet e)
        {
            // okay, value not set defaults to disabled
            iJobStorageEnabled = Boolean.FALSE;
            return iJobStorageEnabled;
        }
        catch (Exception e)
        {
            // Other failures are rethrown unchecked and the cache stays null, so the next call
            // retries the read.
            throw new RuntimeException(e);
        }
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener)
    {
        iPropertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener)
    {
        iPropertyChangeSupport.removePropertyChangeListener(listener);
    }

    public synchronized void refresh()
    {
        if (!iJobStorageSupported)
        {
            return;
        }
        
        // Returns immediately; the result reaches the cache and the listeners later, through the
        // worker's done().
        new CheckJobStorageConfigurationWorker().execute();
    }



    private PL_TJobStorageMonitor()
    {
        // When this is false, no filter and no broker listeners are registered, so no pushed
        // updates ever arrive.
        iJobStorageSupported = BG_TPerm.FlexInfo("aecloudjobs");
        if (iJobStorageSupported)
        {
            try
            {
                final BG_TEBListener eventBroker = BG_TEBListener.GetInstance();

                final Hashtable<String, String> filter = new Hashtable<String, String>();
                // The filter limits delivered events to Type CloudMapper, and HandleEvent checks
                // the type again.
                filter.put("Type", "CloudMapper");

                eventBroker.AddFilter(filter);

                iEventBrokerHandler = new EventBrokerHandler();
                iEventBrokerConnectionHandler = new EventBrokerConnectionHandler();

                eventBroker.AddEBListener(iEventBrokerHandler);
                eventBroker.addConnectionListener(iEventBrokerConnectionHandler);
            }
            catch (Exception e)
            {
                // Registration failures are only printed; the monitor then works from lazy reads
                // and explicit refreshes alone.
                e.printStackTrace();
            }
        }
    }

    /**
     * Fires only on a real change: null to TRUE fires, TRUE to TRUE does nothing. Both callers run
     * on the Swing event thread, so listeners are notified there.
     */
    private synchronized void setJobStorageEnabled(final Boolean enabled)
    {
        if (!enabled.equals(iJobStorageEnabled))
        {
            final Boolean oldValue = iJobStorageEnabled;
            iJobStorageEnabled = enabled;
            iPropertyChangeSupport.firePropertyChange("jobStorageEnabled", oldValue, enabled);
        }
    }



    private class EventBrokerHandler implements EB_IHandler
    {
        @Override
        public void HandleEvent(@SuppressWarnings("rawtypes") final Hashtable event)
        {
            // Only CloudMapper events whose Operation is "NLSCh" carry the flag; all other events
            // are ignored.
            if (!"CloudMapper".equals(event.get("Type")))
            {
                return;
            }

            if (!"NLSCh".equals(event.get("Operation")))
            {
                return;
            }

            final Boolean enabled = (Boolean) event.get("enabled");
            // Moves the update onto the Swing event thread so that listeners see it on that
            // thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    setJobStorageEnabled(enabled);
                }
            });
        }
    }

    private class EventBrokerConnectionHandler implements EB_IConnectionListener
    {
        @Override
        public void connectionLost(final EB_TConnectionEvent anEvent)
        {
        }

        @Override
        public void connectionRestored(final EB_TConnectionEvent anEvent)
        {
            // Refreshes only once a value is cached; before that, the next isJobStorageEnabled
            // call reads fresh anyway.
            if (iJobStorageEnabled != null)
            {
                refresh();
            }
        }
    }

    private class CheckJobStorageConfigurationWorker extends SwingWorker<Boolean, Void>
    {
        @Override
        protected Boolean doInBackground() throws Exception
        {
            Object o = null;
            try
            {
                final CFS_TProxy cfsProxy = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
                o = cfsProxy.Get(CFS_PATH_JOB_STORAGE_ENABLED);
            }
            catch(CFS_TProxy.CFS_EValueNotSet e)
            {
                // An unset value means disabled, as in the synchronous path; other exceptions
                // surface through get() in done().
                o = Boolean.FALSE;
            }

            return Boolean.TRUE.equals(o);
        }

        @Override
        protected void done()
        {
            try
            {
                // get() rethrows background failures; these are printed and the cached value is
                // left unchanged.
                final Boolean enabled = get();
                setJobStorageEnabled(enabled);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }


    }
}
