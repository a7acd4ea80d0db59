/*
 * Receives the outcome of editing: the name used when editing stops, or cancellation.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

public interface PL_ISNEditDialogObserver {
   public abstract void editingStopped(PL_TSNName usedName);
   public abstract void editingCanceled();
}
