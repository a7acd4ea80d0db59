/*
 * Supplies a file chooser's folder tree for one agent by querying the DEV proxy about that agent's
 * file system. findRoots builds the sorted root list from the agent's containers. getResources
 * lists a folder's children, getResourceForUrl resolves one URL, and createNewFolder creates a
 * child folder. The agent and proxy provider are fixed at construction, and a null proxy is
 * treated as an empty file system. Most proxy failures are printed or swallowed, giving empty
 * arrays, null or a resource built from the URL alone.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceCompare;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.utl.SortVector;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.util.Enumeration;
import java.util.Hashtable;

public class UPLC_TAgentResourceMgr extends FileResourceMgr {

    /**
     * Agent passed to every proxy call; may be null when the settings panel has no agents.
     */
    private final String iAgent;
    private final PL_TProxyProvider iProxyProvider;


    public UPLC_TAgentResourceMgr(String pAgent, PL_TProxyProvider pProxyProvider) {
        this.iAgent = pAgent;
        this.iProxyProvider = pProxyProvider;
    }


    public IResource[] getResources(IResource element, boolean onlyFolders) {
        // The empty array is the result for leaves and for failed queries.
        IResource[] lRes = new IResource[0];

        // only folders contain children!

        if (element.isLeaf())
            return lRes;

        // Non-leaf elements must be FileResource instances, since this cast happens before the
        // try.
        FileResource lFolder = (FileResource) element;
        try {
            DEV_TProxy pProxy = this.getDEVProxy();
            BG_TList infos;
            if (pProxy == null)
                infos = new BG_TList();
            else
                infos = pProxy.getAgentFileChildren(this.iAgent, lFolder.getURL(), false);
            lRes = infosToResources(infos);
        } catch (Exception ex) {
            ex.printStackTrace();
            lRes = new IResource[0];
        }
        return lRes;
    }


    public IResource getResourceForUrl(BG_TURL url) {
        IResource res = null;
        try {
            // Roots are answered by the inherited getLocIfRoot without a proxy call.
            res = this.getLocIfRoot(url);
            if (res != null)
                return res;

            DEV_TProxy pProxy = this.getDEVProxy();
            if (pProxy != null) {
                BG_TFileInfo info = pProxy.getAgentFileInfo(this.iAgent, url);
                res = new FileResource(info);
            }
        } catch (Exception ex) {
            res = null;
        }

        // With no proxy or on failure, it falls back to a resource built from the URL alone, so
        // the result is never null.
        if (res != null)
            return res;
        else
            return new FileResource(url);
    }


    /**
     * This variant creates nothing and returns null.
     */
    public IResource createNewFolder(IResource element) throws Exception {
        return null;
    }


    public IResource createNewFolder(IResource element, String name) throws Exception {
        // A null element passes the cast and is then rejected with an exception, as is a container
        // without a URL.
        FileResource container = (FileResource) element;
        if (element == null)
            throw new Exception("Cannot create new folder: FileResource not defined");

        BG_TURL url = container.getURL();
        if (url == null)
            throw new Exception("Cannot create new folder: URL not defined");
        BG_TURL childUrl = url.Child(name);


        try {
            DEV_TProxy proxy = this.getDEVProxy();
            // Only an "OK" reply counts. A null proxy or any other reply throws, and the catch
            // below prints it and returns null, so agent-side failures never reach the caller.
            if ("OK".equals(proxy == null ? null : proxy.getAgentCreateFolder(this.iAgent, childUrl))) {
                return new FileResource(childUrl, false);
            } else {
                throw new Exception("Cannot create new folder on Agent");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    @SuppressWarnings({"unchecked"})
    protected void findRoots() throws Exception {
        try {
            DEV_TProxy pProxy = this.getDEVProxy();
            Hashtable<?, ?> containers;
            if (pProxy == null)
                containers = new Hashtable<>();
            else
                containers = pProxy.getAgentFileContainers(this.iAgent);
            // Each container is a Hashtable with "Name", "URL" and "status" entries; the capacity
            // matches the container count.
            this.iRoots = new SortVector(new ResourceCompare(), containers.size());
            Enumeration<?> elements = containers.elements();
            while (elements.hasMoreElements()) {
                Hashtable<?, ?> container = (Hashtable<?, ?>) elements.nextElement();
                try {
                    String cName = (String) container.get("Name");
                    BG_TURL cURL = (BG_TURL) container.get("URL");
                    String cReadable = (String) container.get("status");
                    // An entry with values of the wrong type fails its cast and is skipped on its
                    // own, without losing the others.
                    this.iRoots.addElement(new FileResource(cName, cURL, cReadable));
                } catch (Exception ex) {
                    // ignore
                }
            }
            // Sorted with ResourceCompare so roots show in a stable order.
            this.iRoots.Sort();
        } finally {
            // If the proxy call throws before iRoots was ever assigned, an empty root list is left
            // in place while the exception still propagates.
            if (this.iRoots == null)
                this.iRoots = new SortVector(new ResourceCompare(), 1);
        }
    }


    private DEV_TProxy getDEVProxy() throws Exception {
        return this.iProxyProvider.getResource(DEV_TProxy.class);
    }

}
