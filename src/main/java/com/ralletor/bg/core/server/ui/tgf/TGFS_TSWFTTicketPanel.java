/*
 * Shows a ticket by filling the panel with one ticket options panel built on the model's main
 * part. The model must be non-null at construction, when this panel registers as its property
 * change listener; BGFree removes that listener, and PostInitialization must be called afterwards
 * to pass setup on to the options panel.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * This panel is used to display a ticket.
 */
class TGFS_TSWFTTicketPanel extends JPanel implements PropertyChangeListener, BG_IFreeable
{
  private TGFS_TNewTicketModel      iModel;
  private TGFS_TTicketOptionsPanel2 iOptionsPanel;

  TGFS_TSWFTTicketPanel(TGFS_TNewTicketModel aModel)
  {
    super();

    iModel = aModel;
    iModel.addPropertyChangeListener(this);

    Build();
  }

  public void BGFree()
  {
    // BGFree clears iModel, so the null check lets a second BGFree call return without failing.
    if(iModel != null) iModel.removePropertyChangeListener(this);
    iModel = null;
    iOptionsPanel = null;
  }

  private void Build()
  {
    // create the options panel:
    iOptionsPanel = new TGFS_TTicketOptionsPanel2(iModel.iMain, (byte) 3);
    iOptionsPanel.setBorder(null);

    // create the panel:
    setLayout(new BorderLayout());
    this.add(iOptionsPanel, BorderLayout.CENTER);
  }

  /**
   * Model events arrive here but are ignored, so the shown ticket is not refreshed.
   */
  public void propertyChange(PropertyChangeEvent aEvent)
  {
  }

  void PostInitialization()
  {
    iOptionsPanel.PostInitialization();
  }
}
