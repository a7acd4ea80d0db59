/*
 * Places a BW colour panel and a job options panel side by side, both built on the same IDTask
 * options model, and refreshes them together.
 */
package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class IDTask_TColorPanel extends JPanel
{
  private static final long serialVersionUID = 1L;

  protected IDTask_TOptionsModel iModel;

  protected FlexProof_TBWColorPanel iBWColorPanel;
  protected FlexProof_TJobOptionsPanel iJobOptions;

  public IDTask_TColorPanel( IDTask_TOptionsModel aModel)
  {
  	iModel = aModel;
	iBWColorPanel = new FlexProof_TBWColorPanel( iModel);
	iJobOptions = new FlexProof_TJobOptionsPanel( iModel);
  	
  	layoutOnPanel();
  }

  public void layoutOnPanel()
  {
  	GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    this.setLayout( gbl);
    this.setOpaque( false);
    gbc.gridx = 0;
    gbc.gridheight = 1; 
    gbc.gridy = 0;
    gbc.weightx = 1;
    // Equal weights with BOTH fill let the two panels split the width evenly and take the full
    // height.
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbl.setConstraints( iBWColorPanel, gbc);
    this.add( iBWColorPanel);

    gbc.gridx = 1;
    gbl.setConstraints( iJobOptions, gbc);
    this.add( iJobOptions);
    // The titled border wraps the job options panel's existing border.
    iJobOptions.setBorder( BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Loc.translate("frpproof.output.caption.JOBOPTIONS")),iJobOptions.getBorder()));
    
    TGFS_TDBG.Type(2, " FlexProof_TColorPanel: Construction done.");
  }

  public void update()
  {
    iBWColorPanel.update();
    // The sample and reverse options are hidden on every update, just before the job options panel
    // refreshes.
    iJobOptions.setVisibleSampleOption( false);
    iJobOptions.setVisibleReverse( false);
    iJobOptions.update();
  }

}
