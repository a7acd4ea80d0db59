/*
 * Hands out pooled TResource objects for one BS server host. Each TResource opens its proxies to
 * that host on first use. The pool is built lazily by borrowResource. Callers pair each borrow
 * with returnResource, and a resource that failed is also passed to giveUpResource so it is thrown
 * out and freed. BGFree shuts the pool down and clears it, so a later borrow starts a new pool.
 */
package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.util.Vector;

class DFE_TProxyProvider implements BG_IFreeable {

    /**
     * The pool stays null until the first borrowResource call and again after BGFree.
     */
    private TResourcePool iResourcePool;
    private String iBSServer;

    public DFE_TProxyProvider(String aBSServerName) {
        iBSServer = aBSServerName;
    }

    @Override
    public void BGFree() {
        // Free the resource pool
        if (iResourcePool != null) {
            iResourcePool.ShutDown(false);
            iResourcePool = null;
        }
    }

    Vector getDebugInfo() {
        // Before the first borrow, or after BGFree, this yields an empty vector instead of
        // querying a pool.
        return iResourcePool == null ? new Vector(0) : iResourcePool.GetDebugInfo();
    }

    public String getBSServer() {
        return iBSServer;
    }

    public TResource borrowResource() {
        if (iResourcePool == null) {
            // The value 4 is passed for both size arguments of the pool constructor.
            iResourcePool = new TResourcePool(iBSServer, 4);
        }

        // CheckOut returns Object. The cast holds because CreateResource below only builds
        // TResource instances.
        return (TResource) iResourcePool.CheckOut();
    }

    public void returnResource(TResource lResource) {
        if (lResource != null) {
            // A null resource, for example from a failed borrow, is ignored.
            iResourcePool.CheckIn(lResource);
        }
    }

    public void giveUpResource(TResource lResource) {
        if (lResource != null) {
            iResourcePool.ThrowOut(lResource);
        }
        // Runs after ThrowOut, so the dropped resource's open proxies are cancelled through Free.
        // If the argument is null, ExpireResource's own null check makes this a no-op.
        iResourcePool.ExpireResource(lResource);
    }

    private static class TResourcePool extends DB_TResourcePool {

        private String iHost;

        TResourcePool(String aHost, int aConnectionPoolSize) {
            super("ProxyProvider", 3600000L, aConnectionPoolSize, aConnectionPoolSize);
            iHost = aHost;
        }

        @Override
        public Object CreateResource() {
            // Creating a resource opens no connection, because TResource only stores the host.
            return new TResource(iHost);
        }

        @Override
        public boolean ValidateResource(Object aConnection) {
            // Every resource is accepted as valid; no connection check is made.
            return true;
        }

        @Override
        public void ExpireResource(Object aConnection) {
            // Exceptions from Free are swallowed, so expiring a resource never throws out of the
            // pool.
            try {
                if (aConnection != null) {
                    ((TResource) aConnection).Free();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Holds at most one proxy of each kind for a single host. Each proxy is created by its getter
     * on first use and reused after that.
     */
    final static class TResource {

        private String iHost;
        private AT_TProxy iATProxy;
        private TM_TProxy iTMProxy;
        private CFS_TProxy iCFSProxy;
        private J_TProxy iJobProxy;
        private EB_TSender iEBSender;

        private TResource(String aHost) {
            iHost = aHost;
        }

        /**
         * Cancels every opened connection and nulls its field. A later getter call would then open
         * a fresh proxy.
         */
        private void Free() {
            if (iATProxy != null) {
                iATProxy.CancelConnection();
                iATProxy = null;
            }

            if (iTMProxy != null) {
                iTMProxy.CancelConnection();
                iTMProxy = null;
            }

            if (iCFSProxy != null) {
                iCFSProxy.CancelConnection();
                iCFSProxy = null;
            }

            if (iJobProxy != null) {
                iJobProxy.CancelConnection();
                iJobProxy = null;
            }

            if (iEBSender != null) {
                iEBSender.CancelConnection();
                iEBSender = null;
            }
        }

        public String getHost() {
            return iHost;
        }

        public EB_TSender getEBSender()
                throws Exception {
            // Same pattern in every getter: create on the first call and return the cached proxy
            // afterwards. A null host fails with "BS Server undefined." before any connection is
            // attempted.
            if (iEBSender == null) {
                if (iHost == null) {
                    throw new Exception("BS Server undefined.");
                }
                iEBSender = new EB_TSender(iHost);
            }
            return iEBSender;
        }

        public AT_TProxy getTicketProxy()
                throws Exception {
            if (iATProxy == null) {
                if (iHost == null) {
                    throw new Exception("BS Server undefined.");
                }
                iATProxy = new AT_TProxy(iHost);
            }
            return iATProxy;
        }

        public TM_TProxy getTMProxy()
                throws Exception {
            if (iTMProxy == null) {
                if (iHost == null) {
                    throw new Exception("BS Server undefined.");
                }
                iTMProxy = new TM_TProxy(iHost);
            }
            return iTMProxy;
        }

        public CFS_TProxy getCFSProxy()
                throws Exception {
            if (iCFSProxy == null) {
                if (iHost == null) {
                    throw new Exception("BS Server undefined.");
                }
                iCFSProxy = new CFS_TProxy(iHost);
            }
            return iCFSProxy;
        }

        public J_TProxy getJobProxy()
                throws Exception {
            if (iJobProxy == null) {
                if (iHost == null) {
                    throw new Exception("BS Server undefined.");
                }
                iJobProxy = new J_TProxy(iHost);
            }
            return iJobProxy;
        }
    }
}
