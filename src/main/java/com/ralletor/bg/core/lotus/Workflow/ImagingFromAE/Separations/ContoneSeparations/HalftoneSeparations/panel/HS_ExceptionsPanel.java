/*
 * Reuses the contone exceptions panel for halftone separations, turning on the screening display
 * and allowing public parameters in both the exceptions criteria table and the separations
 * preview.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel.CS_ExceptionsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel.CS_OptionsModel;

public class HS_ExceptionsPanel extends CS_ExceptionsPanel {

	public HS_ExceptionsPanel(CS_OptionsModel pModel) {
		super(pModel);
		
		//Show the type of screening option.
		iShowScreening = true;
		
		//Can this Table contain public parameters?
		iExceptionsCriteriaTable.setAllowPublicParameterSupport(true);
		
		iSeparationsPreviewPanel.setAllowPublicParameterSupport(true);
	}
	

}
