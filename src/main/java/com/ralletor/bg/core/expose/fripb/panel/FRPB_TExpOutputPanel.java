/*
 * Lays out the output tab. It holds the inherited configuration group, a delete-input check box
 * shown only when the model has a TIFFEXPOSURE option, and a basic option group beside them, with
 * empty labels that absorb spare space. layoutonpanel rebuilds the layout from scratch both at
 * construction and on every update, so it follows the model's current options. update gives
 * OutputPath a default, runs the inherited update, lays the panel out again, then refreshes the
 * basic group and the check box from the device and the DeleteInputFile option.
 */
package com.ralletor.bg.core.expose.fripb.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOutputPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

/**
 * Output tab of the expose options panels.
 */
//==============================================================================
public class FRPB_TExpOutputPanel
extends FRPGen_TExpOutputPanel implements FRPB_IOutputPanel {


    /**
     * Created on the merge model under the key DeleteInputFile, not on the options model itself.
     */
    private TGC_TCheckBox             iDeleteInput;
	private FRPB_TBasicGroup 		  iBasic;


	/**
	 * Constructor.
	 */
	//------------------------------------------------------------------------------
	public FRPB_TExpOutputPanel(FRPB_TExpOptionsModel pModel) {
		super(pModel);

		// Assigned before layoutonpanel runs, because that method reads the TIFFEXPOSURE option
		// from it.
		iOptionsModel = pModel;

		// Create some new components and put them on the panel.
		iDeleteInput = new TGC_TCheckBox(iOptionsModel.getMergeModel(),Loc.translate("frpb.output.caption.DeleteInputFile"),"DeleteInputFile");

		// Set extra options for base panel.
		iConfigurationGroup.setVisibleOutputGroup(false);
		iConfigurationGroup.setAllowPublicParametersOutputGroup(false);

		// create basic group.
		iBasic = new FRPB_TBasicGroup(pModel);

		// Must come after iDeleteInput and iBasic exist, since the layout adds both of them.
		layoutonpanel();
	}


	/**
	 * Layout on output panel
	 */
	//------------------------------------------------------------------------------
	private void layoutonpanel(){

		// Clearing first lets the calls from update replace the previous layout instead of adding
		// the components twice.
		removeAll();

        	// set grid bag layout.
        	GridBagLayout lGridBag = new GridBagLayout();
        	setLayout(lGridBag);
        	GridBagConstraints lConstraints = new GridBagConstraints();

		// add configuration group.
		lConstraints.gridx = 0;
		lConstraints.gridy = 0;
		lConstraints.weighty = 0.0;
		// lConstraints is reused, so weightx 10 carries over to every later component until the
		// fillers set it to 1. Columns 0 and 1 end with weight 10 and column 2 with weight 1, so
		// extra width splits about 10:10:1.
		lConstraints.weightx = 10.0;
		lConstraints.fill = GridBagConstraints.BOTH;
		lConstraints.anchor = GridBagConstraints.NORTHWEST;
		lGridBag.addLayoutComponent(iConfigurationGroup, lConstraints);
		add(iConfigurationGroup);

		// if tifffile exist..
		if (iOptionsModel.getOption("TIFFEXPOSURE") != null){

			// activate and add delete checkbuttons.
			lConstraints.gridx = 0;
			lConstraints.gridy = 1;
			lConstraints.fill = GridBagConstraints.NONE;
			lConstraints.anchor = GridBagConstraints.NORTHWEST;
			lGridBag.addLayoutComponent(iDeleteInput, lConstraints);
			add(iDeleteInput);
			// Public parameter support is enabled only when the check box is laid out; the else
			// branch turns it off.
			iDeleteInput.setAllowPublicParameterSupport(true);

			/** add filler. */
			JLabel filler = new JLabel();
			lConstraints.gridx = 0;
			lConstraints.gridy = 2;
			// Rows 0 and 1 keep weighty 0, so row 2 with weight 3 takes all extra height and keeps
			// the groups at the top.
			lConstraints.weighty = 3.0;
			lConstraints.anchor = GridBagConstraints.NORTHWEST;
			lConstraints.fill = GridBagConstraints.VERTICAL;
			lGridBag.addLayoutComponent(filler, lConstraints);
			add(filler);

			JLabel filler2 = new JLabel();
			lConstraints.gridx = 1;
			lConstraints.gridy = 2;
			lConstraints.weighty = 3.0;
			lConstraints.fill = GridBagConstraints.VERTICAL;
			lGridBag.addLayoutComponent(filler2, lConstraints);
			add(filler2);

		} else {

			iDeleteInput.setAllowPublicParameterSupport(false);

			/** add filler. */
			JLabel filler = new JLabel();
			lConstraints.gridx = 0;
			lConstraints.gridy = 1;
			// Without the check box, row 1 is the filler row. Its weight 4 takes all spare height
			// because row 0 stays at 0.
			lConstraints.weighty = 4.0;
			lConstraints.fill = GridBagConstraints.VERTICAL;
			lConstraints.anchor = GridBagConstraints.NORTHWEST;
			lGridBag.addLayoutComponent(filler, lConstraints);
			add(filler);

		}

		// add basic option group.
		lConstraints.gridx = 1;
		lConstraints.gridy = 0;
		// weighty is reset to 0 so that row 0 does not inherit the filler's vertical weight.
		lConstraints.weighty = 0.0;
		lConstraints.fill = GridBagConstraints.NONE;
		lGridBag.addLayoutComponent(iBasic, lConstraints);
		add(iBasic);


		/** add filler. */
		JLabel filler3 = new JLabel();
		lConstraints.gridx = 1;
		lConstraints.gridy = 1;
		lConstraints.weightx = 1;
		lConstraints.weighty = 0.0;
		lConstraints.fill = GridBagConstraints.NONE;
		lGridBag.addLayoutComponent(filler3, lConstraints);
		add(filler3);

		/** add filler. */
		JLabel filler4 = new JLabel();
		lConstraints.gridx = 2;
		lConstraints.gridy = 0;
		lConstraints.weightx = 1;
		lConstraints.fill = GridBagConstraints.VERTICAL;
		lGridBag.addLayoutComponent(filler4, lConstraints);
		add(filler4);

		// Printed on every layout, so it also appears on each update.
		TGFS_TDBG.Type(2," FRPBI_TExpOutputPanel: Construction done.");
	}


	/**
	 * Update of all panels.
	 */
	//------------------------------------------------------------------------------
	public void update() throws TGC_EFripInfoException{

		// update base panel.
		if (iOptionsModel.getOption("OutputPath") == null) {
			// default output path must be "".
			iOptionsModel.setOption("OutputPath", "");
		}

        	// Runs after OutputPath has been given a default, so the inherited update finds it
        	// set, at least to an empty string.
        	super.update();

		// The layout is rebuilt after the inherited update so the delete box appears or disappears
		// as TIFFEXPOSURE changes.
		layoutonpanel();

		String lDeviceLabel = iOptionsModel.getDevice();
		// With no device, the basic group and the delete box keep their previous state.
		if(lDeviceLabel == null) {
		   return;
		}

		iBasic.update(lDeviceLabel);
           try {
             // If DeleteInputFile is absent or not a Boolean, the cast or unboxing throws, and the
             // box is left unchanged.
             iDeleteInput.setSelected((Boolean)iOptionsModel.getOption("DeleteInputFile"));
            } catch (Exception e) {
		}

	}

	/**
	 * do launch stuff
	 */
	//------------------------------------------------------------------------------
	public void launch(){
		// The inherited launch runs first, then the basic group's launch.
		super.launch();
		iBasic.launch();
	}

}
