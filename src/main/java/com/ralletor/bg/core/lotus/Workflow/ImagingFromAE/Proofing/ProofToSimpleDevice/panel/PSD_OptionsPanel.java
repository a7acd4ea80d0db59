/*
 * Swing panel for the simple-device proofing options. It builds a tab for each option group on a
 * PSD_OptionsModel and refreshes them all on update(). The tabs are added on the first update.
 * Each update then sets up the ticket from the selected proof workflow before it refreshes every
 * sub panel.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel.IEPrf_TransformationsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_DocumentInksPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_GeneralPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_ProcStepPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_TabbedPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.util.Vector;

public class PSD_OptionsPanel extends TGF_TAbstractOptionsPanel {
	private static final long serialVersionUID = 1L;

	static {
		// Loads the "IE_FromAE" translations once per class, before any instance translates tab or
		// message keys.
		Loc.addDatabase("IE_FromAE");
	}

	// Whether the tabs have been added to the panel
	private boolean buildPanel = false;
	// The model containing the ticket options
	private PSD_OptionsModel iModel;

	// #########################################################################
	// Private attributes
	// #########################################################################

	protected static String[] sRotations = new String[] {"0", "90", "270", "180", "minimal"};

	// The tabs
	protected IE_TabbedPanel iTabs;
	// The sub panels inside the tabs
	// general panel
	protected IE_GeneralPanel iGeneralPanel;
	// the proof workflow panel
	private PSD_ProoferPanel iProoferPanel;
	// transformations panel
	protected IEPrf_TransformationsPanel iTransformationsPanel;
	// Objects panel
	private PSD_PDFObjectsPanel iPDFObjectsPanel;
	// Ink panel
	private IE_DocumentInksPanel iDocumentInksPanel;
	// Layers panel
	private IE_ProcStepPanel iLayersPanel;
	// Output panel
	private PSD_OutputPanel iOutputPanel;
	// Rendering panel
	private PSD_RenderingPanel iRenderingPanel;
	// Summary panel
	private PSD_SummaryPanel iSummaryPanel;

	// #########################################################################
	// Public constructors
	// #########################################################################

	/**
	 * Creates the panel with its own model; the tabs are added on the first update.
	 */
	public PSD_OptionsPanel() {
		super(new PSD_OptionsModel());
		// Keeps the typed model so panel code can call the PSD_OptionsModel methods without
		// casting each time.
		iModel = (PSD_OptionsModel) getModel();

		iTabs = new IE_TabbedPanel(2);

		this.initializeComponents();
		// These five sub panels are created only in this constructor; the others come from
		// initializeComponents, which both constructors share.
		iProoferPanel     = new PSD_ProoferPanel(iModel);
		iDocumentInksPanel = new IE_DocumentInksPanel(iModel);
		iLayersPanel      = new IE_ProcStepPanel(iModel);
		iOutputPanel      = new PSD_OutputPanel(iModel);
		iRenderingPanel   = new PSD_RenderingPanel(iModel);
	}

	public PSD_OptionsPanel(PSD_OptionsModel model) {
		super(model);
		iModel = model;

		iTabs = new IE_TabbedPanel(2);

		this.initializeComponents();
		buildPanel = true;
	}

	// #########################################################################
	// Private methods
	// #########################################################################
	private void initializeComponents() {
		iGeneralPanel          = new IE_GeneralPanel(iModel);
		iTransformationsPanel  = new IEPrf_TransformationsPanel(iModel, sRotations);
		iPDFObjectsPanel       = new PSD_PDFObjectsPanel(iModel);
		iSummaryPanel          = new PSD_SummaryPanel(iModel);

	}

	private void buildPanel() {
		this.setLayout(new BorderLayout());

		this.add("Center", iTabs);

		iTabs.addTab("general", iGeneralPanel);
		iTabs.addTab("proofer", iProoferPanel);
		iTabs.addTab("transformations", iTransformationsPanel);

		iTabs.addTab("PDFObjects", iPDFObjectsPanel);
		// The layers tab is added only when the model shows processing steps, but updateAllTabs
		// refreshes iLayersPanel in either case.
		if (iModel.showProcessingSteps())
			iTabs.addTab("layers", iLayersPanel);
		iTabs.addTab("documentInks", iDocumentInksPanel);

		iTabs.addTab("output", iOutputPanel);
		iTabs.addTab("rendering", iRenderingPanel);

		iTabs.addTab("summary", iSummaryPanel);

	}

	// #########################################################################
	// Public methods
	// #########################################################################

	public void update() {
		if (!buildPanel) {
			buildPanel = true;
			buildPanel();
		}

		// The model is marked not fully updated while the ticket and tabs are being refreshed, and
		// marked updated again only after every tab has run.
		iModel.setPanelFullyUpdated(false);

		if (iModel.isDefaultTicket()) {

			// Default to the first valid proof workflow
			try {
				// For a default ticket, the first name in natural order is selected. If the list
				// is empty or loading throws, the ProofWorkflow option stays as it was.
				Vector<String> workflows = iModel.getValidProoferWorkflows();
				if (workflows.size() > 0)
					iModel.setOption("ProofWorkflow", workflows.get(0));
			} catch (Exception e) {
			}

			// Copies media, orientation, copies and scaling from the selected workflow. Other
			// tickets only get the substrate size refreshed, so the user's settings stay.
			iModel.updateTicketForSelectedProofWorkflow();
		} 
		else {
			iModel.updateTicketForSelectedProofWorkflowMedia();
		}

		updateAllTabs();

		iModel.setPanelFullyUpdated(true);
	}

	private void updateAllTabs() {
		iGeneralPanel.update();
		iProoferPanel.update();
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

} // end PSD_OptionsPanel
