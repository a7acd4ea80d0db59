/*
 * Pools bundles of server proxies for one host so callers can borrow a TResource, use its proxies,
 * and then return it or discard it. The provider wraps a TResourcePool whose size comes from the
 * system property elm.proxyprovider.max, or 4 when that property is missing or not a number. Each
 * TResource opens a proxy only when its getter is first called, and Free cancels all ten proxies
 * it may hold when the pool expires the resource. LocationResolverServerProvider reuses a
 * resource's config and container proxies and sends job, customer and misc-setting lookups through
 * a plug-in, which must be set before those calls.
 */
package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.io.dim.server.DIM_TProxy;
import com.ralletor.bg.core.marks.server.MARKS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.dorviza.server.dev.clt.DEV_TProxy;
import com.dorviza.server.utl.SN_TLocationResolver;

import java.util.Hashtable;

public class ELM_TProxyProvider {
    private final TResourcePool iResourcePool;
    private final String iBSServer;

    public ELM_TProxyProvider(final String bs_server) {
        super();
        iBSServer = bs_server;
        iResourcePool = new TResourcePool(iBSServer, Integer.getInteger("elm.proxyprovider.max", 4));
    }

    /**
     * Holds only the pool's own debug data, stored under the key "ResourcePool".
     */
    Hashtable<String, Object> GetDebugInfo() {
        final Hashtable<String, Object> debugInfo = new Hashtable<String, Object>(5);
        debugInfo.put("ResourcePool", iResourcePool.GetDebugInfo());
        return debugInfo;
    }

    public void Stop(final long timeoutMillis) {
        iResourcePool.ShutDown(timeoutMillis);
    }

    public String GetBSServer() {
        return iBSServer;
    }

    /**
     * A borrowed resource should go back through ReturnResource, or through GiveUpResource if its
     * connections are no longer usable.
     */
    public TResource BorrowResource() {
        return iResourcePool.CheckOut();
    }

    public void ReturnResource(final TResource resource) {
        if (resource != null)
            iResourcePool.CheckIn(resource);
    }

    /**
     * ThrowOut runs only for a non-null resource. ExpireResource is called in either case, but it
     * ignores null itself, so a null argument changes nothing. For a real resource it cancels the
     * open proxy connections through Free.
     */
    public void GiveUpResource(final TResource resource) {
        if (resource != null)
            iResourcePool.ThrowOut(resource);
        iResourcePool.ExpireResource(resource);
    }

    /**
     * The pool name, the 3600000 value and the size (passed twice) go straight to the
     * DB_TResourcePool constructor.
     */
    private static class TResourcePool extends DB_TResourcePool<TResource> {
        private final String iHost;

        TResourcePool(final String host, int size) {
            super("ProxyProvider", 3600000L, size, size);
            iHost = host;
        }

        @Override
        public TResource CreateResource() {
            return new TResource(iHost);
        }

        @Override
        public void ExpireResource(final TResource resource) {
            if (resource != null)
                resource.Free();
        }

        /**
         * Always accepts the resource, so validation never rejects one. Broken connections are
         * only dropped when a caller uses GiveUpResource.
         */
        @Override
        public boolean ValidateResource(final TResource resource) {
            return true;
        }
    }

    /**
     * Holds one lazily created proxy per server type, all aimed at the same host. Each getter
     * builds its proxy on first call and returns that same instance afterwards.
     */
    public static final class TResource {
        private String iHost;
        private DIM_TProxy iDIMProxy;
        private DEV_TProxy iDevicesProxy;
        private CFS_TProxy iCFSProxy;
        private CW_TProxy iCWProxy;
        private FS_TProxy iFSProxy;
        private MARKS_TProxy iMarksProxy;
        private CMS_TProxy iCMSProxy;
        private AT_TProxy iATProxy;
        private TM_TProxy iTMProxy;
        private Logon_TProxy iLogonProxy;
        private LocationResolverServerProvider iLocationResolverProvider;

        private TResource(final String host) {
            iHost = host;
        }

        /**
         * Each field is set back to null after cancelling, so a later getter call would open a new
         * proxy rather than reuse a cancelled one. The location resolver provider is left in
         * place.
         */
        private void Free() {
            if (iDIMProxy != null) {
                iDIMProxy.CancelConnection();
                iDIMProxy = null;
            }
            if (iDevicesProxy != null) {
                iDevicesProxy.CancelConnection();
                iDevicesProxy = null;
            }
            if (iCFSProxy != null) {
                iCFSProxy.CancelConnection();
                iCFSProxy = null;
            }
            if (iCWProxy != null) {
                iCWProxy.CancelConnection();
                iCWProxy = null;
            }
            if (iFSProxy != null) {
                iFSProxy.CancelConnection();
                iFSProxy = null;
            }
            if (iMarksProxy != null) {
                iMarksProxy.CancelConnection();
                iMarksProxy = null;
            }
            if (iCMSProxy != null) {
                iCMSProxy.CancelConnection();
                iCMSProxy = null;
            }
            if (iATProxy != null) {
                iATProxy.CancelConnection();
                iATProxy = null;
            }
            if (iTMProxy != null) {
                iTMProxy.CancelConnection();
                iTMProxy = null;
            }
            if (iLogonProxy != null) {
                iLogonProxy.CancelConnection();
                iLogonProxy = null;
            }
        }

        public String GetHost() {
            return iHost;
        }

        public DIM_TProxy GetDIMProxy() {
            if (iDIMProxy == null)
                iDIMProxy = new DIM_TProxy(iHost);
            return iDIMProxy;
        }

        public DEV_TProxy GetDevicesProxy() {
            if (iDevicesProxy == null)
                iDevicesProxy = new DEV_TProxy(iHost);
            return iDevicesProxy;
        }

        public MARKS_TProxy GetMarksProxy() {
            if (iMarksProxy == null)
                iMarksProxy = new MARKS_TProxy(iHost);
            return iMarksProxy;
        }

        /**
         * Besides the proxy, this registers cacheable config paths taken from the lower-cased
         * product tree name. For example, "BG_Prog_Main" becomes "bg_prog_main", which adds
         * "Resources/bg_prog_main". Because "bg_prog_" is found at index 0, the suffix after it
         * also adds "Resources/tname_main". Checked exceptions are rethrown as RuntimeException.
         */
        public CFS_TProxy GetCFSProxy() {
            if (iCFSProxy == null)
                try {
                    iCFSProxy = new CFS_TProxy(iHost, false);
                    final String prodTreeName = BG_TUtils.ProductTreeName().toLowerCase();
                    iCFSProxy.addCacheabledPath("Resources/" + prodTreeName);
                    final String BG_PROGNAME_PREFIX = "bg_prog_";
                    final int idx = prodTreeName.indexOf(BG_PROGNAME_PREFIX);
                    if (idx >= 0)
                        iCFSProxy.addCacheabledPath("Resources/tname_" + prodTreeName.substring(idx + BG_PROGNAME_PREFIX.length()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            return iCFSProxy;
        }

        public CW_TProxy GetCWProxy() {
            if (iCWProxy == null)
                iCWProxy = new CW_TProxy(iHost);
            return iCWProxy;
        }

        public FS_TProxy GetFSProxy() {
            if (iFSProxy == null)
                iFSProxy = new FS_TProxy(iHost);
            return iFSProxy;
        }

        /**
         * Like the other getters that can fail, this wraps the constructor's checked exception in
         * a RuntimeException, so callers need no throws clause.
         */
        public CMS_TProxy GetCMSProxy() {
            if (iCMSProxy == null)
                try {
                    iCMSProxy = new CMS_TProxy(iHost);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            return iCMSProxy;
        }

        public AT_TProxy GetATProxy() {
            if (iATProxy == null)
                try {
                    iATProxy = new AT_TProxy(iHost);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            return iATProxy;
        }

        public TM_TProxy GetTMProxy() {
            if (iTMProxy == null)
                try {
                    iTMProxy = new TM_TProxy(iHost);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            return iTMProxy;
        }

        public Logon_TProxy GetLogonProxy() {
            if (iLogonProxy == null)
                try {
                    iLogonProxy = new Logon_TProxy(iHost);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            return iLogonProxy;
        }

        /**
         * Building this provider also creates the CFS and container proxies if they are not open
         * yet. The resolver then shares those same instances with this resource.
         */
        public LocationResolverServerProvider GetLocationResolverServerProvider() {
            if (iLocationResolverProvider == null)
                iLocationResolverProvider = new LocationResolverServerProvider(GetCFSProxy(), GetCWProxy());
            return iLocationResolverProvider;
        }
    }

    /**
     * iPlugin and iTName start as null and are set only through the setters. GetJob, GetCustomer
     * and both misc-setting methods dereference iPlugin, so setPlugin must be called first or they
     * throw NullPointerException.
     */
    public static class LocationResolverServerProvider extends SN_TLocationResolver.SN_ILocationResolverMethProvider {
        private final CFS_TProxy iCFSProxy;
        private final CW_TProxy iCWProxy;
        private ELM_IPlugIn iPlugin;
        private T_TName iTName;

        private LocationResolverServerProvider(final CFS_TProxy cfsProxy, final CW_TProxy cwProxy) {
            iCFSProxy = cfsProxy;
            iCWProxy = cwProxy;
        }

        public CFS_TProxy GetCFSProxy() {
            return iCFSProxy;
        }

        public CW_TProxy GetContainerProxy() {
            return iCWProxy;
        }

        public T_TName GetTName() {
            return iTName;
        }

        public void setPlugin(final ELM_IPlugIn plugin) {
            iPlugin = plugin;
        }

        public void setTName(final T_TName tName) {
            iTName = tName;
        }

        /**
         * Casts whatever the plug-in returns, so a result of a different type fails with
         * ClassCastException.
         */
        public J_TJobWrapper GetJob(final String jobUUID) throws Exception {
            return (J_TJobWrapper) iPlugin.GetJobInfo(jobUUID);
        }

        public J_TCustomerWrapper GetCustomer(final String customerId) throws Exception {
            return (J_TCustomerWrapper) iPlugin.GetCustomerInfo(customerId);
        }

        /**
         * Builds the same "elm"/"miscretr" request map that ELM_TProxy.MakeRPC builds, but hands
         * it to the plug-in's DoDirectRPC instead of a network client. Hashtable rejects null
         * values, so a null prefix or index throws NullPointerException here. A reply that is not
         * a BG_TDataBlock, or a block of size 0, gives null.
         */
        public byte[] RetrieveMiscSetting(final String aPrefix, final String aPartialIndex) throws Exception {
            byte[] rval = null;
            final Hashtable cmd = new Hashtable(4);
            cmd.put("ElemType", "elm");
            cmd.put("M", "miscretr");
            cmd.put("P1", aPrefix);
            cmd.put("P2", aPartialIndex);
            final Object temp = iPlugin.DoDirectRPC(cmd);
            if (temp instanceof BG_TDataBlock && ((BG_TDataBlock) temp).GetSize() > 0)
                rval = ((BG_TDataBlock) temp).GetData();
            return rval;
        }

        /**
         * Sends a "miscstore" request with the data wrapped as P3. Whatever the plug-in returns is
         * discarded, so a failed store can only show up as an exception.
         */
        public void StoreMiscSetting(final String aPrefix, final String aPartialIndex, final byte[] aData) throws Exception {
            final Hashtable cmd = new Hashtable(4);
            cmd.put("ElemType", "elm");
            cmd.put("M", "miscstore");
            cmd.put("P1", aPrefix);
            cmd.put("P2", aPartialIndex);
            cmd.put("P3", new BG_TDataBlock(aData));
            iPlugin.DoDirectRPC(cmd);
        }
    }
}
