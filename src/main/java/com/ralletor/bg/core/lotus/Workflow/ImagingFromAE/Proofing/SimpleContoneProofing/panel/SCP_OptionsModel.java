/*
 * Intermediate simple contone proofing model that only forwards construction to its parent.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel.IEPrf_OptionsModel;

public class SCP_OptionsModel extends IEPrf_OptionsModel {

	public SCP_OptionsModel() {
		super();
	}
}
