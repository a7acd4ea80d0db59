package com.ralletor.bg.core.server.ui.general;

import javax.swing.DefaultListSelectionModel;

/**
 * The only difference {@link DefaultListSelectionModel} and this implementation has is the behaviour when
 * inserting indices into the selection model ({@link #insertIndexInterval(int, int, boolean)}).
 *
 */
public class BG_TDefaultListSelectionModel extends DefaultListSelectionModel {

  public BG_TDefaultListSelectionModel() {
    super();
  }

  @Override
  public void insertIndexInterval(int index, int length, boolean before) {
    // In single selection mode the base class leaves inserted indices unselected, while other
    // modes copy the neighbour's state. The mode is switched just for this call and restored in
    // finally.
    int lSelectionMode = getSelectionMode();

    if (lSelectionMode != SINGLE_SELECTION) {
      setSelectionMode(SINGLE_SELECTION);
      try {
        super.insertIndexInterval(index, length, before);
      } finally {
        setSelectionMode(lSelectionMode);
      }
    } else {
      super.insertIndexInterval(index, length, before);
    }
  }
}
