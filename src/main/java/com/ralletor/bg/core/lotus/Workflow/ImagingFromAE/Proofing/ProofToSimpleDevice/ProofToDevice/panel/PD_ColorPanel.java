/*
 * Color panel that keeps the inherited strategy list in step with the selected proof workflow. The
 * constructor registers a listener on the model. When the "ProofWorkflow" option changes, the
 * listener refreshes the strategy panel, but only if the model reports a valid workflow. Changes
 * to any other option are ignored.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel.IEPrf_ColorPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

/**
 * GUI class for the Color panel of the Proof to Device window.
 */

public class PD_ColorPanel extends IEPrf_ColorPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Kept with its subclass type so the listener can call validProofWorkflowSelected.
     */
    protected PD_OptionsModel iModel = null;

    public PD_ColorPanel(PD_OptionsModel iModel) {
        super(iModel);
        this.iModel = iModel;
        iModel.addOptionChangeListener(new WorkflowChangeListener());
    }

    private class WorkflowChangeListener implements TGF_IOptionChangeListener {
        @Override
        public void optionChange(TGF_TOptionChangeEvent aEvent) {
            if (aEvent.getOptionName().equals("ProofWorkflow") && iModel.validProofWorkflowSelected())
                iStrategyPanel.updateStrategies();
        }
    }
}
