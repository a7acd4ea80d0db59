/*
 * Callback interface for milestone model changes: one milestone added, removed or updated, or a
 * change to the milestone definitions.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;

import java.util.EventListener;

/**
 * A listener for milestone model changes.
 */
public interface PL_IMSModelListener extends EventListener {
    void milestoneAdded(MS_TWrapper milestone);

    void milestoneRemoved(MS_TWrapper milestone);

    void milestoneUpdated(MS_TWrapper milestone);

    /**
     * Takes an array of definitions, unlike the other three callbacks, which each take one
     * milestone.
     */
    void milestoneDefinitionsChanged(MS_TNameWrapper[] definitions);
}
