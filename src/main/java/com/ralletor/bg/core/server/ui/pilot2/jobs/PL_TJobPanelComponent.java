/*
 * Base for one tab panel of a job editor: package code hands it a shared clipboard map, a proxy
 * provider and the job, and setting the job triggers the subclass's Init. Subclasses supply Init,
 * Save, getName and SetTemplateJob, while copying from a template first records that template's
 * ID. Save's error-handling flag counts only when a subclass opts in.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.util.Hashtable;

public abstract class PL_TJobPanelComponent extends BG_TInsetablePanel {
    private PL_TJobElement iJob;
    private String iCopyFrom = null;
    boolean[] iCopy = null;
    /**
     * Held by reference from SetClipBoard, so entries are shared with every other holder of the
     * same map.
     */
    private Hashtable<String, Object> iClipboard;
    private PL_TProxyProvider iProxyProvider = null;
    protected boolean iErrorHandledInSave = false;
    
    /** Creates a new instance of PL_TJobPanelComponent */
    public PL_TJobPanelComponent() {
        setBorder(BG_TBorderFactory.createDefaultTabBorder());
    }
    
    /* package */ void SetClipBoard(Hashtable<String, Object> clipBoard) {
        iClipboard = clipBoard;
    }
    
    /* package */ void setProxyProvider(PL_TProxyProvider proxyProvider) {
        iProxyProvider = proxyProvider;
    }
    
    public PL_TProxyProvider getProxyProvider() {
        return iProxyProvider;
    }
    
    public Object GetClipBoardElement(String key) {
        if (iClipboard == null) {
            return null;
        }
        if (!iClipboard.containsKey(key)) {
            return null;
        }
        // Hashtable.get already yields null for a missing key, so both checks end in null.
        return iClipboard.get(key);
    }
    
    public void SetClipBoardElement(String key, Object value) throws Exception {
        if (iClipboard == null) {
            throw new Exception("No clipboard initialized");
        }
        // Hashtable rejects null keys and values with a NullPointerException.
        iClipboard.put(key, value);
    }
    
    public void ClearClipBoardElement(String key) throws Exception {
        if (iClipboard == null) {
            throw new Exception("No clipboard initialized");
        }
        iClipboard.remove(key);
    }
    
    /* package */ void SetJob(PL_TJobElement job) {
        iJob = job;
        // Init runs after iJob is assigned, so Init can read GetJob.
        Init();
    }
    
    protected PL_TJobElement GetJob() {
        return iJob;
    }
    
    protected boolean IsValid() {
        return true;
    }
    
    protected void CopyFromJob(PL_TJobElement templateJob) {
        if (templateJob != null) {
            // The ID is cast to String and throws ClassCastException if it is another type.
            iCopyFrom = (String) templateJob.GetUniqueID();
        } else {
            iCopyFrom = null;
        }
        // Called even with null, after iCopyFrom has been cleared.
        SetTemplateJob(templateJob);
    }
    
    protected void SetToCopy(boolean[] tabs2copy) {
        iCopy = tabs2copy;
    }
    
    public boolean[] GetToCopy() {
        return iCopy;
    }
    
    public String GetTemplateJobID() {
        return iCopyFrom;
    }
    
    public void SetURL(BG_TURL url) {}
    
    public abstract void SetTemplateJob(PL_TJobElement aTemplateJob);
    
    public abstract void Init();
    
    public abstract String Save();
    
    @Override
    public abstract String getName();
    
    public void Show() {}
    
    public void Hide() {}
    
    public boolean performsErrorHandlingInSave() {
        return false;
    }
    
    public final boolean isErrorHandledInSave() {
        // With the default false from performsErrorHandlingInSave, this returns false whatever
        // iErrorHandledInSave holds.
        if (performsErrorHandlingInSave()) {
            return iErrorHandledInSave;
        }
        return false;
    }
}
