/*
 * Holds one hot folder's URL, display name, type, executer, enabled state, owning job name and
 * configuration table. A dirty flag records whether the URL, type, executer or configuration was
 * changed through a setter. It is built either empty or from a server description Hashtable, and
 * GetConfig fetches the configuration from the hot-folder proxy on first use.
 */
package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class HF_THFWrapper implements Serializable {
    BG_TURL iURL;
    Hashtable iConfig = null;
    String iJobName;
    String iName;
    String iExecuter;
    String iType;
    Boolean iEnabled = Boolean.TRUE;
    Boolean iDirty = Boolean.FALSE;
    boolean iConfigRetrieved = false;

    public HF_THFWrapper() {
        // An empty wrapper counts its configuration as already retrieved, so GetConfig returns
        // null without asking the server until SetConfig supplies one.
        iConfig = null;
        iConfigRetrieved = true;
    }

    public HF_THFWrapper(Hashtable aHashtable,
            J_TProxy aProxy) {
        // The URL is read from the "element" key and the type from "type". "enabled" is optional,
        // and the wrapper stays enabled when it is absent.
        iURL = (BG_TURL) aHashtable.get("element");
        iName = iURL.FileName();
        if (aHashtable.containsKey("enabled")) {
            iEnabled = (Boolean) aHashtable.get("enabled");
        }
        iType = (String) aHashtable.get("type");
        try {
            // Element 0 tells whether the URL is inside a job, and element 1 is then taken as the
            // job name. Any failure of the lookup leaves the job name null instead of failing
            // construction.
            Vector v = aProxy.InsideJob(iURL, true);
            if (((Boolean) v.elementAt(0)).booleanValue()) {
                iJobName = (String) v.elementAt(1);
            } else {
                iJobName = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            iJobName = null;
        }
    }

    public synchronized boolean isDirty() {
        if (iDirty) {
            return true;
        }
        return false;
    }

    public synchronized void SetDirty(boolean aDirty) {
        if (aDirty) {
            iDirty = Boolean.TRUE;
        } else {
            iDirty = Boolean.FALSE;
        }
    }

    public synchronized void ClearDirty() {
        iDirty = Boolean.FALSE;
    }

    public String GetJobName() {
        return iJobName;
    }

    public String GetName() {
        return iName;
    }

    public BG_TURL GetURL() {
        return iURL;
    }

    public String GetType() {
        return iType;
    }

    public String GetExecuter() {
        return iExecuter;
    }

    public void SetURL(BG_TURL aURL) {
        iURL = aURL;
        SetDirty(true);
    }

    public void SetType(String aType) {
        iType = aType;
        SetDirty(true);
    }

    public void SetExecuter(String aExecuter) {
        iExecuter = aExecuter;
        SetDirty(true);
    }

    public boolean isEnabled() {
        return iEnabled.booleanValue();
    }

    public Hashtable GetConfig(HF_TProxy aProxy) {
        // On failure iConfigRetrieved stays false, so the next call asks the proxy again. The flag
        // is set only after a successful fetch, even when that fetch returned null.
        if (!iConfigRetrieved) {
            try {
                iConfig = aProxy.GetConfigQuick(iURL);
                iConfigRetrieved = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return iConfig;
    }

    public void SetConfig(Hashtable aConfig) {
        iConfigRetrieved = true;
        iConfig = aConfig;
        SetDirty(true);
    }

    /**
     * Unlike the other setters this does not mark the wrapper dirty. It returns true only on a
     * real change: going from enabled to disabled gives true, while disabling an already disabled
     * wrapper gives false.
     */
    public boolean SetEnabled(boolean aEnabled) {
        if (aEnabled != iEnabled.booleanValue()) {
            iEnabled = aEnabled ? Boolean.TRUE : Boolean.FALSE;
            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object aObj) {
        System.out.println("ABABABABABABABAB???:HF_THFWrapper.equals");
        if (!(aObj instanceof HF_THFWrapper)) {
            return false;
        }

        HF_THFWrapper wrapper = (HF_THFWrapper) aObj;

        // Wrappers are equal when their URLs are equal, whatever their other fields hold, and
        // ArrayList.indexOf relies on this.
        if (!wrapper.GetURL().equals(iURL)) {
            return false;
        }

        return true;
    }
}
