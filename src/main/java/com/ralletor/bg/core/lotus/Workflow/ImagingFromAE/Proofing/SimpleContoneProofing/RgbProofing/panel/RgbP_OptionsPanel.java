/*
 * Arranges the RGB proofing options as tabs built from the sub-panels created by the parent panel.
 * The layout and tabs are added lazily on the first update, after which every update delegates to
 * the parent to refresh all sub-panels.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.RgbProofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.panel.SCP_OptionsPanel;

import java.awt.BorderLayout;

/**
 * The main RgbProofing panel
 */

public class RgbP_OptionsPanel extends SCP_OptionsPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Guards buildPanel so tabs are added only once across repeated update calls.
	 */
	private boolean buildPanel = false;
	/**
	 * Field initializers run after the superclass constructor, so getModel already returns the
	 * RgbP_OptionsModel passed to super.
	 */
	private RgbP_OptionsModel iModel = (RgbP_OptionsModel) getModel();

	public RgbP_OptionsPanel() {
		super(new RgbP_OptionsModel());
	}

	private void buildPanel() {
		this.setLayout(new BorderLayout());
		this.add(BorderLayout.CENTER, iTabs);		

		iTabs.addTab("general", iGeneralPanel);
		iTabs.addTab("transformations", iTransformationsPanel);
		iTabs.addTab("PDFObjects", iPDFObjectsPanel);
		// The layers tab is shown only when the model asks for it, but the parent's update still
		// refreshes that panel either way.
		if (iModel.showProcessingSteps()) {
			iTabs.addTab("layers", iLayersPanel);
		}
		iTabs.addTab("documentInks", iDocumentInksPanel);
		iTabs.addTab("fileoutput", iOutputPanel);
		iTabs.addTab("rendering", iRenderingPanel);
		iTabs.addTab("summary", iSummaryPanel);
	}

	/**
	 * Building must come before super.update so that the first refresh fills panels that are
	 * already placed in the tabs.
	 */
	public void update() {
		if (buildPanel == false) {
			buildPanel = true;
			buildPanel();
		}

		super.update();
	}

}
