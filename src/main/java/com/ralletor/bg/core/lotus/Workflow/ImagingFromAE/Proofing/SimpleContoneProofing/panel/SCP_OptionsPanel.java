/*
 * Owns the shared set of option sub-panels for simple contone proofing, each built on the same
 * model. The constructor creates the tab container and all sub-panels but adds none of them, so a
 * subclass must place them in iTabs. update refreshes every sub-panel in a fixed order between two
 * calls that mark the model as not fully and then fully updated.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.panel.PSD_PDFObjectsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel.IEPrf_TransformationsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_DocumentInksPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_GeneralPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_ProcStepPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_TabbedPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

public class SCP_OptionsPanel extends TGF_TAbstractOptionsPanel {

	private static final long serialVersionUID = 1L;
	private SCP_OptionsModel iModel;
	
	/**
	 * Rotation choices in degrees handed to the transformations panel.
	 */
	private static String[] sRotations = new String[] { "0", "90", "180", "270" };

	static { Loc.addDatabase("IE_FromAE"); }

	protected IE_TabbedPanel iTabs;

	protected IE_GeneralPanel iGeneralPanel;
	protected IEPrf_TransformationsPanel iTransformationsPanel;
	protected PSD_PDFObjectsPanel iPDFObjectsPanel;	
	protected IE_DocumentInksPanel iDocumentInksPanel;
	protected IE_ProcStepPanel iLayersPanel;
	protected SCP_OutputPanel iOutputPanel;
	protected SCP_RenderingPanel iRenderingPanel;
	protected SCP_SummaryPanel iSummaryPanel;

	public SCP_OptionsPanel(SCP_OptionsModel aModel) {
		super(aModel);

		// The model must be stored before initializeComponents, which passes iModel to every
		// sub-panel.
		iModel = aModel;
		iTabs = new IE_TabbedPanel(2);

		// Sub-panels are only created here; layout is left to subclasses.
		initializeComponents();
	}

	private void initializeComponents() {
		iGeneralPanel = new IE_GeneralPanel(iModel);
		iTransformationsPanel = new IEPrf_TransformationsPanel(iModel, sRotations);
		iPDFObjectsPanel = new PSD_PDFObjectsPanel(iModel);
		iDocumentInksPanel = new IE_DocumentInksPanel(iModel);
		iLayersPanel = new IE_ProcStepPanel(iModel);
		iOutputPanel = new SCP_OutputPanel(iModel);		
		iRenderingPanel = new SCP_RenderingPanel(iModel);
		iSummaryPanel = new SCP_SummaryPanel(iModel);
	}

	public void update() {
		// If any sub-panel update throws, the model stays marked as not fully updated, because the
		// true flag is set only after all tabs finish.
		iModel.setPanelFullyUpdated(false);
		updateAllTabs();
		iModel.setPanelFullyUpdated(true);
	}

	/**
	 * The summary panel is refreshed last, after every panel that edits the options it summarizes.
	 */
	private void updateAllTabs() {
		iGeneralPanel.update();
		iTransformationsPanel.update();
		iPDFObjectsPanel.update();
		iDocumentInksPanel.update();
		iLayersPanel.update();		
		iOutputPanel.update();
		iRenderingPanel.update();	
		iSummaryPanel.update();
	}

	public boolean isPackable() {
		return true;
	}
}
