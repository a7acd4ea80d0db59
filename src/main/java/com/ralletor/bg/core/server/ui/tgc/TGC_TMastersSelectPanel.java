/*
 * Shows the masters list in a panel and, when a tabbed pane is given, enables every tab after the
 * first only while the model's current master name is non-null. Tab state follows the model's
 * master property change events, and update() re-reads the current name before refreshing the
 * list.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Panel for the select of masters.
 */
public class TGC_TMastersSelectPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  private TGC_TMastersList iMasterList;
  private TGC_TMastersModel iModel;
  private JTabbedPane iParent;

  public static String CaptionForTab(int aTIdx) {
    // Indices other than 0, 1 and 2 leave the caption null.
    String lTypeOfJob = null;
    if (aTIdx == 0) {
      lTypeOfJob = Loc.translate("tgc.tab.film");
    }
    else if (aTIdx == 1) {
      lTypeOfJob = Loc.translate("tgc.tab.plate");
    }
    else if (aTIdx == 2) {
      lTypeOfJob = Loc.translate("tgc.tab.proof");
    }
    return lTypeOfJob;
  }

  public TGC_TMastersSelectPanel(TGC_TMastersModel aModel, JTabbedPane aParent)  {
    super(new BorderLayout());

    setOpaque(false);
    iModel = aModel;
    iParent = aParent;
    // The listener is registered only with a parent, because EnableTabs dereferences iParent.
    if (iParent != null) {
      iModel.addPropertyChangeListener(new MasterSelectListener());
    }
    iMasterList = new TGC_TMastersList(iModel);
    add("Center", iMasterList);
  }

  public void update() {
    if (iParent != null) {
      EnableTabs(iModel.getCurrMasterName());
    }
    iMasterList.update();
  }

  public void launch() {
  }

  private void EnableTabs(String aVal) {
    // Any non-null name enables the tabs, including the sNoCurrMaster placeholder that the model's
    // update() sets.
    boolean lEnabled = (aVal != null);
    // Starting at 1 leaves the first tab enabled at all times.
    for (int i = 1; i < iParent.getTabCount(); i++) {
      iParent.setEnabledAt(i, lEnabled);
    }
  }

  private class MasterSelectListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent aEvent) {
      if (aEvent.getPropertyName().equals(TGC_TMastersModel.sMasterProperty)) {
        String lVal = (String) aEvent.getNewValue();
        EnableTabs(lVal);
      }
    }
  } // of class MasterSelectListener
} // of class TGC_TMastersSelectPanel
