/*
 * Keeps the change listeners for action bar models and leaves size and item lookup to subclasses.
 * Subclasses call fireModelChanged after they alter their data.
 */
package com.ralletor.bg.core.server.ui.components.actionbar;

import java.util.ArrayList;
import java.util.List;

public abstract class AB_TAbstractModel implements AB_IModel {
  @Override
  public abstract AB_IObject getValueAt(int index);

  @Override
  public abstract int getSize();

  /**
   * Duplicates are allowed, and each registration gets its own call.
   */
  private List<AB_IModelChangeListener> iListeners = new ArrayList<AB_IModelChangeListener>(5);

  @Override
  public void addChangeListener(AB_IModelChangeListener lModel) {
    iListeners.add(lModel);
  }

  @Override
  public void removeChangeListener(AB_IModelChangeListener lModel) {
    if (iListeners.contains(lModel)) {
      iListeners.remove(lModel);
    }
  }

  protected void fireModelChanged() {
    for (AB_IModelChangeListener lModel : iListeners) {
      lModel.modelChanged();
    }
  }

}
