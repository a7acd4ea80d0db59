/*
 * Lays out the output tab with a configuration group and a resolution group side by side, plus
 * empty filler panels that take up spare width and height. update runs the base update first and
 * stops there if no master is selected. Otherwise it refreshes the resolution group, applies the
 * resubmit restriction to it, and shows the plate size in the configuration group only when the
 * model reports merging enabled. The options model passed in is cast to FRPCDI_IOptionsModel and
 * to FRPCDI_TRipOptionsModel, so it must be of both types.
 */
package com.ralletor.bg.core.expose.fripcdi.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsModel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOutputPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * This panel provides an interface for settings in the "output" tab. This is
 * used by FRPCDI_TRipOptionsPanel
 */
public class FRPCDI_TRipOutputPanel extends FRPGen_TRipOutputPanel
{

  private static final long serialVersionUID = 1L;
  private FRPCDI_TResolutionGroup iResolutionGroup;

	/**
	 * Constructor
	 */
	public FRPCDI_TRipOutputPanel(FRPGen_TRipOptionsModel _optionsModel)
	{
  		super(_optionsModel);

		iOptionsModel = _optionsModel;

		iResolutionGroup = new FRPCDI_TResolutionGroup((FRPCDI_IOptionsModel) iOptionsModel);

		/*
		 * Layout the frame
		 */
		JPanel p = this;
		p.setOpaque(false);

		GridBagLayout gbl = new GridBagLayout();
		p.setLayout(gbl);

		GridBagConstraints gridBagConst = new GridBagConstraints();

		gridBagConst.gridx = 0;
		gridBagConst.gridy = 0;
		gridBagConst.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(iConfigurationGroup, gridBagConst);
		p.add(iConfigurationGroup);

		gridBagConst.gridx = 1;
		gridBagConst.anchor = GridBagConstraints.NORTH;
		gbl.setConstraints(iResolutionGroup, gridBagConst);
		p.add(iResolutionGroup);

		// This filler in column 2 has weightx 10 and takes all extra width, which keeps both
		// groups at their preferred widths on the left.
		gridBagConst.gridx = 2;
		gridBagConst.weightx = 10.0;
		gridBagConst.fill = GridBagConstraints.HORIZONTAL;
		JPanel jp = new JPanel();
		jp.setOpaque(false);
		gbl.setConstraints(jp, gridBagConst);
		p.add(jp);

		// A second filler in row 2, leaving row 1 empty, with weighty 10 takes extra height and
		// keeps the groups at the top.
		gridBagConst.gridy = 2;
		gridBagConst.weighty = 10.0;
		gridBagConst.fill = GridBagConstraints.VERTICAL;
		jp = new JPanel();
		jp.setOpaque(false);
		gbl.setConstraints(jp, gridBagConst);
		p.add(jp);

		TGFS_TDBG.Type(2, " FRPCDI_TRipOutputPanel: Construction done.");
	}

	/**
	 * update the panel with the model's current values
	 * 
	 * @throws TGC_EFripInfoException
	 */
	public void update() throws TGC_EFripInfoException
	{
		TGFS_TDBG.Type(2, " FRPCDI_TRipOutputPanel: Update started.");

		super.update();

		if(iOptionsModel.getCurrMasterName() == null)
		  return;
		
		iResolutionGroup.update();
		// Applied right after the group's update, so it is the last state set on the sub panels
		// each time.
		iResolutionGroup.disableForResubmitPanel();

      // The cast needs the model to be a FRPCDI_TRipOptionsModel; plate size is shown only when
      // merging is enabled.
      boolean mergeEnabled = ((FRPCDI_TRipOptionsModel) iOptionsModel).mergingEnabled();
      iConfigurationGroup.setVisiblePlateSize(mergeEnabled);
      
		TGFS_TDBG.Type(2, " FRPCDI_TRipOutputPanel: Update done.");
	}

	public void launch()
	{
		// no additional work for this panel
	}

}
