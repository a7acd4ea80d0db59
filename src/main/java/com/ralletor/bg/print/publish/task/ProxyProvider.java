/*
 * Keeps a lazily created pool of TResource objects, each holding connections to the services of
 * one BS server host. Callers borrow a resource, then return it, or give it up after an error. The
 * pool is built on the first borrowResource and dropped by BGFree, after which the next borrow
 * builds a fresh one. Each TResource creates each proxy on its first request and cancels every
 * open connection when it is expired.
 */
package com.ralletor.bg.print.publish.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.dorviza.jdf.srv.JDF_TProxy;

import java.util.Vector;

/**
 * ProxyProvider is a resource pool for proxies.
 *
 */
class ProxyProvider
    implements BG_IFreeable
{
    /**
     * Null until the first borrowResource and again after BGFree.
     */
    private TResourcePool iResourcePool;
    private String iBSServer;

    /**
     * Constructor.
     *
     * @param aBSServer BS Server host.
     */
    public ProxyProvider(String aBSServer)
    {
        super();
        iBSServer = aBSServer;
    }

    @Override
    public void BGFree()
    {
        if (iResourcePool != null)
        {
            // After shutdown the field is cleared, so returnResource and giveUpResource do nothing
            // until borrowResource creates a new pool.
            iResourcePool.ShutDown(false);
            iResourcePool = null;
        }
    }

    /**
     * Get debug information about the status of this provider.
     *
     * @return Vector containing individual status records.
     */
    @SuppressWarnings("unchecked")
    Vector getDebugInfo()
    {
        // When no pool exists yet, an empty vector is returned rather than null.
        return (iResourcePool == null) ? new Vector(0) : iResourcePool.GetDebugInfo();
    }

    /**
     * Get BS Server of this ProxyProvider.
     *
     * @return BS Server host name.
     */
    public String getBSServer()
    {
        return iBSServer;
    }

    /**
     * Borrow a resource from the pool.
     *
     * @return Resource.
     */
    public TResource borrowResource()
    {
        if (iResourcePool == null)
        {
            // Created on first use with the stored host and a size of 4.
            iResourcePool = new TResourcePool(iBSServer, 4);
        }

        // The cast holds because CreateResource builds only TResource objects.
        return (TResource) iResourcePool.CheckOut();
    }

    /**
     * Return a resource to the pool.
     *
     * @param aResource
     */
    public void returnResource(TResource aResource)
    {
        // Null resources are ignored, as is any call made while no pool exists.
        if (aResource != null)
        {
            if (iResourcePool != null)
            {
                iResourcePool.CheckIn(aResource);
            }
        }
    }

    /**
     * Give up resource after encountering an exception.
     *
     * @param aResource
     */
    public void giveUpResource(TResource aResource)
    {
        if (aResource != null)
        {
            if (iResourcePool != null)
            {
                // The resource is removed from the pool and then expired, which cancels its proxy
                // connections, so it is not handed out again.
                iResourcePool.ThrowOut(aResource);
                iResourcePool.ExpireResource(aResource);
            }
        }
    }

    /**
     * Resource pool implementation.
     *
     */
    private static class TResourcePool
        extends DB_TResourcePool
    {
        private String iHost;

        TResourcePool(String aHost, int aSize)
        {
            // The pool is named ProxyProvider, receives 3,600,000 (60 * 60 * 1000 computed in long
            // arithmetic), and gets aSize for both of the last two arguments.
            super("ProxyProvider", (60 * 60 * 1000L), aSize, aSize);
            iHost = aHost;
        }

        @Override
        public Object CreateResource()
        {
            return new TResource(iHost);
        }

        @Override
        public boolean ValidateResource(Object aResource)
        {
            // Every pooled resource is accepted as valid without its connections being checked.
            return true;
        }

        @Override
        public void ExpireResource(Object aResource)
        {
            // Errors while freeing are swallowed, so expiring a resource cannot throw back into
            // the pool or into giveUpResource.
            try
            {
                if (aResource != null)
                {
                    ((TResource) aResource).Free();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Resource pooled by the ProxyProvider.
     *
     */
    static final class TResource
    {
        /**
         * Each proxy field stays null until its getter first runs and is reset to null by Free, so
         * a freed resource rebuilds its connections on demand.
         */
        private String iHost;
        private AT_TProxy iATProxy;
        private TM_TProxy iTMProxy;
        private CFS_TProxy iCFSProxy;
        private J_TProxy iJobProxy;
        private EB_TSender iEBSender;
        private MS_TProxy iMSProxy;
        private CMS_TProxy iCMSProxy;
        private JDF_TProxy iJDFProxy;

        private TResource(String aHost)
        {
            iHost = aHost;
        }

        /**
         * Cancels the connection of each proxy that was created and clears its field; proxies that
         * were never requested are skipped.
         */
        private void Free()
        {
            if (iATProxy != null)
            {
                iATProxy.CancelConnection();
                iATProxy = null;
            }
            if (iTMProxy != null)
            {
                iTMProxy.CancelConnection();
                iTMProxy = null;
            }
            if (iCFSProxy != null)
            {
                iCFSProxy.CancelConnection();
                iCFSProxy = null;
            }
            if (iJobProxy != null)
            {
                iJobProxy.CancelConnection();
                iJobProxy = null;
            }
            if (iEBSender != null)
            {
                iEBSender.CancelConnection();
                iEBSender = null;
            }
            if (iMSProxy != null)
            {
                iMSProxy.CancelConnection();
                iMSProxy = null;
            }
            if (iCMSProxy != null)
            {
                iCMSProxy.CancelConnection();
                iCMSProxy = null;
            }
            if (iJDFProxy != null)
            {
                iJDFProxy.CancelConnection();
                iJDFProxy = null;
            }
        }

        /**
         * Get host of this resource.
         *
         * @return host name.
         */
        public String getHost()
        {
            return iHost;
        }

        /**
         * Get Event Broker Sender for this resource.
         *
         * @return Event Broker Sender
         * @throws Exception
         */
        public EB_TSender getEBSender() throws Exception
        {
            // Like every getter in this class, it throws when the host is null; otherwise it
            // creates the proxy once and returns the same instance on later calls.
            if (iEBSender == null)
            {
                if (iHost == null)
                {
                    throw new Exception("BS Server undefined.");
                }
                iEBSender = new EB_TSender(iHost);
            }
            return iEBSender;
        }

        /**
         * Get Ticket Proxy for this resource.
         *
         * @return Ticket Proxy
         * @throws Exception
         */
        public AT_TProxy getTicketProxy() throws Exception
        {
            if (iATProxy == null)
            {
                if (iHost == null)
                {
                    throw new Exception("BS Server undefined.");
                }
                iATProxy = new AT_TProxy(iHost);
            }
            return iATProxy;
        }

        /**
         * Get Task Manager Proxy for this resource.
         *
         * @return Task Manager Proxy
         * @throws Exception
         */
        public TM_TProxy getTMProxy() throws Exception
        {
            if (iTMProxy == null)
            {
                if (iHost == null)
                {
                    throw new Exception("BS Server undefined.");
                }
                iTMProxy = new TM_TProxy(iHost);
            }
            return iTMProxy;
        }

        /**
         * Get Config Server Proxy for this resource.
         *
         * @return Config Server Proxy
         * @throws Exception
         */
        public CFS_TProxy getCFSProxy() throws Exception
        {
            if (iCFSProxy == null)
            {
                if (iHost == null)
                {
                    throw new Exception("BS Server undefined.");
                }
                iCFSProxy = new CFS_TProxy(iHost);
            }
            return iCFSProxy;
        }

        /**
         * Get Job Proxy for this resource.
         *
         * @return Job Proxy
         * @throws Exception
         */
        public J_TProxy getJobProxy() throws Exception
        {
            if (iJobProxy == null)
            {
                if (iHost == null)
                {
                    throw new Exception("BS Server undefined.");
                }
                iJobProxy = new J_TProxy(iHost);
            }
            return iJobProxy;
        }

        /**
         * Get MS Proxy for this resource.
         *
         * @return MS Proxy
         * @throws Exception
         */
        public MS_TProxy GetMSProxy() throws Exception
        {
            if (iMSProxy == null)
            {
                if (iHost == null)
                {
                    throw new Exception("BS Server undefined");
                }
                iMSProxy = new MS_TProxy(iHost);
            }
            return iMSProxy;
        }

        public CMS_TProxy getCMSProxy() throws Exception
        {
            if (iCMSProxy == null)
            {
                if (iHost == null)
                {
                    throw new Exception("BS Server undefined");
                }
                iCMSProxy = new CMS_TProxy(iHost);
            }
            return iCMSProxy;
        }

        public JDF_TProxy getJDFProxy() throws Exception
        {
            if (iJDFProxy == null)
            {
                if (iHost == null)
                {
                    throw new Exception("BS Server undefined");
                }
                iJDFProxy = new JDF_TProxy(iHost);
            }
            return iJDFProxy;
        }
    }
}
