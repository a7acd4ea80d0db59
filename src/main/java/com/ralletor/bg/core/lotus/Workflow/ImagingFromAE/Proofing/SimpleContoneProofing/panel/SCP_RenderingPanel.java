/*
 * Adds resampling and anti-aliasing controls to the inherited rendering panel. The panel stacks
 * the inherited centerscan container, a spacer, the anti-alias controls, a separator and the
 * inherited advanced settings. On the first update it hands the smart name template to the
 * resampling options and disables them for JDF input. It refreshes them on every update and
 * whenever the AntiAliasing option changes.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_RenderingPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_ResamplingOptions;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import javax.swing.Box;

public class SCP_RenderingPanel extends IE_RenderingPanel {

	private SCP_OptionsModel iModel;
	
	protected IE_ResamplingOptions iResampleOptions;

	private boolean initialized = false;
	
	public SCP_RenderingPanel(SCP_OptionsModel aModel) {
		super(aModel);

		iModel = aModel;
		// The listener is registered before iResampleOptions is created, so the listener relies on
		// no AntiAliasing change arriving during construction.
		iModel.addOptionChangeListener(new RenderingPanelListener());

		initializeComponents();
		buildOnPanel();
	}

	private void initializeComponents() {
		iResampleOptions = new IE_ResamplingOptions(iModel, iSNTemplate, iLayout, 4);
	}

	private void buildOnPanel() {
		this.add(iCenterscanContainer);
		this.add(Box.createVerticalStrut(10));
		this.add(iResampleOptions.getAntiAliasContainer());
		this.add(TGC_TParameterSeparator.createGradientSeparator());
		this.add(iAdvancedSettingsContainer);
	}
	
	public void update() {
		super.update();

		if (initialized == false) {

			// This is deferred to the first update so it runs after super.update.
			iResampleOptions.setSNTemplate(iSNTemplate);

			String inputType = iModel.getInputType();
			// The null check lets a missing input type leave the controls enabled. Nothing shown
			// re-enables them after a JDF disable.
			if (inputType != null && inputType.equalsIgnoreCase("JDF") == true) {
				iResampleOptions.setEnabled(false);
			}

			initialized = true;
		}
				
		// Runs on every update, unlike the one-time setup above.
		iResampleOptions.update();
	}
	
	private class RenderingPanelListener implements TGF_IOptionChangeListener {
		public void optionChange(TGF_TOptionChangeEvent theEvent) {
			
			String optionName = theEvent.getOptionName();

			// Only an exact, case-sensitive AntiAliasing name triggers a refresh.
			if (optionName.equals("AntiAliasing")) {
				iResampleOptions.update();
			}
		}
	}
}
