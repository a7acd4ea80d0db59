/*
 * Extends the general expose panel with a screening group placed in its grid. update and
 * unscreenedUpdate each refresh the inherited panel and attach the Grx and IMP plug-ins to the
 * group. They then refresh the group in the matching mode and refresh whichever distortion panel
 * enabledTrapDistortion selects.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;

public class FRPGen_TExpSetterGeneralPanel extends FRPGen_TExpGeneralPanel {
	private static final long	serialVersionUID	= 1L;
 	private FRPGen_TExpOptionsModel		iOptionsModel;
	private FRPGen_TScreeningGroup		iScreeningGroup;

	public FRPGen_TExpSetterGeneralPanel(FRPGen_TExpOptionsModel aModel) {
		super(aModel);
		iOptionsModel = aModel;
		iScreeningGroup = new FRPGen_TScreeningGroup(iOptionsModel, iRightSideLayout);
		setterLayoutOnPanel();
		
	}

	/**
	 * Places the group at column 1, row 2, two columns wide, with both weights 1.0 so it takes
	 * spare space. GridBagLayout.setConstraints copies iConstraints. Re-adding a component already
	 * in this container moves it, so repeating this from update does not duplicate the group.
	 */
	private void setterLayoutOnPanel() {

		iConstraints.weightx = 1.0;
		iConstraints.weighty = 1.0;
		iConstraints.gridwidth = 2;
		iConstraints.gridheight = 1;
		iConstraints.gridy = 2;
		iConstraints.gridx = 1;

		iLayout.setConstraints(iScreeningGroup, iConstraints);
		add(iScreeningGroup);
	}
	
	public void update() throws TGC_EFripInfoException{
		super.update();
		
		iScreeningGroup.addPlugIn(iOptionsModel.GetGrxPlugIn());
		iScreeningGroup.addPlugIn(iOptionsModel.GetIMPPlugIn());
		iScreeningGroup.update();
		if (!enabledTrapDistortion) {
			iDistortionPanel.update();
		} else {
			iDistortionExtPanel.updateExt();
		}
		
		setterLayoutOnPanel();
	}
	
	public void unscreenedUpdate() throws TGC_EFripInfoException {
		super.update();
		iScreeningGroup.addPlugIn(iOptionsModel.GetGrxPlugIn());
		iScreeningGroup.addPlugIn(iOptionsModel.GetIMPPlugIn());
		iScreeningGroup.unscreenedUpdate();
		if (!enabledTrapDistortion) {
			iDistortionPanel.update();
		} else {
			iDistortionExtPanel.updateExt();
		}
	}
	
	public FRPGen_TScreeningGroup returnDotGroup() {
		return iScreeningGroup;
	}
}
