/*
 * Ink panel for a job with a cap on the number of inks, read from a system property, that also
 * allows empty defaults; the no-argument form turns on auto-detect, the ink model and empty
 * tables.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels;

import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;

public class PL_TInkPanel extends TGC_InkPanel {
    private static final int MAX_NR_INKS;

    public PL_TInkPanel() {
        this(true, false, true, true);
    }

    public PL_TInkPanel(boolean autoDetect, boolean useFixedListLayout, boolean showInkModel, boolean useEmptyTables) {
        super(autoDetect, useFixedListLayout, showInkModel, useEmptyTables);
        this.setMaxNrInks(MAX_NR_INKS);
        this.allowEmptyDefaults(true);
    }

    static {
        // Integer.getInteger reads the pilot.jobpanel.maxinks system property and falls back to 64
        // when it is unset or not a valid integer.
        MAX_NR_INKS = Integer.getInteger("pilot.jobpanel.maxinks", 64);
    }
}
