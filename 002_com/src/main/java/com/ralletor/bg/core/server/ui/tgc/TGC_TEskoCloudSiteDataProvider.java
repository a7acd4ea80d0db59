package com.ralletor.bg.core.server.ui.tgc;

import com.dorviza.server.cloud.map.clt.CM_TProxy;
import com.dorviza.server.cloud.map.clt.CM_TSite;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Data provider class for Esko Cloud Site combo box. This provider uses an Esko Cloud proxy to
 * retrieve all available sites.
 */
public class TGC_TEskoCloudSiteDataProvider extends TGC_TSmartCombo.TAbstractDataProvider {
    private CM_TProxy       mProxy;
    private List<CM_TSite>  mSitesEx;

    /**
     * Constructor.
     * @param aProxy a cloud map proxy
     */
    public TGC_TEskoCloudSiteDataProvider(CM_TProxy aProxy) {
        mProxy = aProxy;
    }

    /**
     * Return a site from its name.
     * @param aName the name of the cloud site
     * @return a CM_TSite object
     */
    public CM_TSite getSite(String aName) {
        for (CM_TSite lSite : getSites()) {
            // First site whose toString equals aName, or null. This is the same text getChoices
            // lists.
            if (aName.equals(lSite.toString())) {
                return lSite;
            }
        }
        return null;
    }

    @Override
    public Vector<?> getChoices(boolean aIncludeNonAscii) {
        List<CM_TSite> lSites = getSites();
        Vector<String> lSiteNames = new Vector<String>(lSites.size());
        for (CM_TSite lSite : lSites) {
            lSiteNames.add(lSite.toString());
        }
        return lSiteNames;
    }

    public boolean isRPC() {
        return true;
    }

    public String getRPCServer() {
        return "CloudMapper";
    }

    public String getRPCMethod() {
        return "listAllSites";
    }

    public Hashtable<String, Object> getRPCParameters() {
        Hashtable<String, Object> r = new Hashtable<String, Object>();
        // Passes false as its only parameter, as getSites does with getAllSitesEx.
        r.put("P1", Boolean.FALSE);
        return r;
    }

    /**
     * Construct and return the list of available sites
     */
    private List<CM_TSite> getSites() {
        // Loaded once and cached. A failure caches an empty list, so later calls do not retry and
        // getSite returns null.
        if (mSitesEx == null) {
            try {
                mSitesEx = mProxy.getAllSitesEx(false);
            } catch (Exception exc) {
                exc.printStackTrace();
                mSitesEx = new ArrayList<CM_TSite>();
            }
        }
        return mSitesEx;
    }
}
