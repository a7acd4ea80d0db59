package com.ralletor.bg.core.server.ui.components.actionbar;

/**
 * AB_TActionBar rebuilds all of its buttons on each notification.
 */
public interface AB_IModelChangeListener {
  
  /**
   * Notifies a change in model
   */
  
  public void modelChanged();
}
