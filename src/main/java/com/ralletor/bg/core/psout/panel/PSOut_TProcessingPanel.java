package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TPreRipPanel;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class PSOut_TProcessingPanel extends JPanel
{
  //
  // Translation table
  //

  static
  {
      // Loads the "apdlout" translations once, before CaptionForTab or the constructor translates
      // anything.
      Loc.addDatabase("apdlout");
  }

  //
  // Members
  //

  private PSOut_TOptionsModel iModel;
  
  // Prerip panel
  private APDL_TPreRipPanel iP_PreripPanel;

  //
  // Constructor
  //

  public PSOut_TProcessingPanel(PSOut_TOptionsModel anOptionsModel)
    throws Exception
  {
    super();
    iModel = anOptionsModel;
    initialize();
  }

  //
  // Interface
  //

  /*
  ** Create the interface
  */
  private void initialize()
  {
    //
    // Layout
    //

    setLayout(new GridBagLayout());

    GridBagConstraints constraints = null;

    // Prerip panel
    iP_PreripPanel = new APDL_TPreRipPanel(iModel);
    constraints = new GridBagConstraints();
    constraints.insets = new Insets(5,5,5,5);
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.BOTH;
    add(iP_PreripPanel, constraints);

    // Push component to top
    constraints = new GridBagConstraints();
    // The empty panel in row 1 takes all spare width and height, keeping the pre-rip panel at the
    // top left.
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.gridwidth = 2;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    add(new JPanel(), constraints);
  }

  /*
  ** Get the caption for this tab.
  */
  public static String CaptionForTab()
  {
    return Loc.translate("apdlout.caption.processing");
  }

  /*
  ** Update the values from the model
  */
  public void update()
  {
    // Value for prerip panel
    iP_PreripPanel.update();
  }
}
