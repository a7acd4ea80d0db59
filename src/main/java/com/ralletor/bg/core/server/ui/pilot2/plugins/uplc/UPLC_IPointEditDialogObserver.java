package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.dorviza.server.buc.clt.BUC_TPoint;

/**
 * Interface for the observer/s of an UPLC_TPointEditDialog
 */
public interface UPLC_IPointEditDialogObserver {
    /**
     * Called when the editing has been stopped.
     * @param point the resulting point.
     */
    void editingStopped(BUC_TPoint point);
    /**
     * Called when the editing has been canceled.
     */
    void editingCanceled();
}
