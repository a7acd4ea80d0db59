package com.ralletor.bg.core.io.scc.task.sccclean_task;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

/**
 * Options of the SccClean task: the ticket's options, read and written by name.
 */
public class SCCClean_TOptionsModel extends TGF_TAbstractOptionsModel {

    public Object getOption(String name) {
        return getOptions().get(name);
    }

    public Object setOption(String name, Object value) {
        return getOptions().put(name, value);
    }

    /**
     * The panel reads the contourize and clean switches as text, so a ticket without them gets
     * the exact contour and no cleaning.
     */
    public void update() {
        if (getOption("SccCleanTask.StraightenExact") == null) {
            setOption("SccCleanTask.StraightenExact", Boolean.TRUE);
        }
        if (getOption("SccCleanTask.StraightenType") == null) {
            setOption("SccCleanTask.StraightenType", "None");
        }
        if (getOption("SccCleanTask.DoCleaning") == null) {
            setOption("SccCleanTask.DoCleaning", Boolean.FALSE);
        }
    }
}
