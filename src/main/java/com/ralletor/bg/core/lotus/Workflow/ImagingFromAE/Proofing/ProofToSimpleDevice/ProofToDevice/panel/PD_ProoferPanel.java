package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.panel.PSD_ProoferPanel;

/**
 * The proofer tab (contains info about the selected Proof Workflow)
 */
public class PD_ProoferPanel extends PSD_ProoferPanel
{
	public PD_ProoferPanel(PD_OptionsModel model)
	{
		super(model);
	}
	
	/**
	 * Overrides "ProofWorkflow Info" label text
	 * @return the resource key <code>ie.proofer.label.ProofWorkflowInfo</code>
	 */
	@Override
	protected String getWorkflowInfoLabel()
	{
		// Only the resource key of the workflow info label differs from the base proofer tab.
		return "ie.proofer.label.ProofWorkflowInfo";
	}
}
