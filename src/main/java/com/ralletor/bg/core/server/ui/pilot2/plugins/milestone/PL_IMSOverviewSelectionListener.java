package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;

/**
 * Listener for milestone and job selections in the milestone overview.
 */
public interface PL_IMSOverviewSelectionListener {
    /**
     * Called when milestone selection changes.
     *
     * @param elements       Selected milestones.
     */
    void milestonesSelected(MS_TWrapper[] elements);

    /**
     * Called when job select changes.
     *
     * @param job    Selected job.
     */
    void jobSelected(PL_TJobElement job);
}
