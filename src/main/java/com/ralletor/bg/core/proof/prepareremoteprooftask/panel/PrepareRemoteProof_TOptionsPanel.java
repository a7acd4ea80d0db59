/*
 * Builds an options panel over a new PrepareRemoteProof_TModel, keeps a typed reference to it, and
 * lays out one empty label that takes up spare vertical space.
 */
package com.ralletor.bg.core.proof.prepareremoteprooftask.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

public class PrepareRemoteProof_TOptionsPanel extends TGF_TAbstractOptionsPanel
{	
  PrepareRemoteProof_TModel iModel;
  

  public PrepareRemoteProof_TOptionsPanel()
  { 
    super(new PrepareRemoteProof_TModel());

    iModel = (PrepareRemoteProof_TModel) getModel();

    layoutonPanel();
  }


  /**
    * layoutonPanel - method to place the components on the panel.
  */
  private void layoutonPanel() 
  {
    GridBagLayout grid = new GridBagLayout();
    setLayout(grid);		
    GridBagConstraints gbc = new GridBagConstraints ();

    /* Layout grid constraints============================= */
    gbc.gridx = 0;
    // Overwritten below, so the filler label sits in row 1.
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.gridheight = 1;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.NONE;
    /* adds an empty filler label to the panel */
    JLabel lb = new JLabel();
    gbc.gridy = 1;
    // The large vertical weight lets the filler absorb extra height, keeping other content at the
    // top.
    gbc.weighty = 10d;
    gbc.fill = GridBagConstraints.VERTICAL;
    grid.setConstraints (lb,gbc);
    add(lb);

  }

  /**
   * Left empty, so nothing is refreshed from the model.
   */
  public void update() {}

 
}
