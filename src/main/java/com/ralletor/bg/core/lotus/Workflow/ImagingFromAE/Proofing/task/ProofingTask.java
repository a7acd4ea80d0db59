/*
 * Declares a task for the proofing workflow that adds no behaviour of its own and is built exactly
 * like its parent imaging task.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.task;

import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TManager;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TResourcePool;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.task.ImagingFromAETask;

public class ProofingTask extends ImagingFromAETask {
    
    
    /**
     * Constructor
     * 
     * @param pool TaskPool
     * @param parent Manager
     */
    public ProofingTask(PM_TResourcePool pool, PM_TManager parent) {
            // Passes the pool and managing parent straight to the parent constructor.
            super( pool, parent);  
    }
}
