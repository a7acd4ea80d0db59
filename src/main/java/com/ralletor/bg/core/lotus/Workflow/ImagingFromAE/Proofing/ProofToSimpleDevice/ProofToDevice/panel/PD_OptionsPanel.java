/*
 * Assembles the Proof To Device options as a tabbed panel over one shared PD_OptionsModel, which
 * every child tab receives at construction. The tab layout is built lazily, on the first update()
 * call and not in the constructor. Each update() first refreshes the model's ticket. For a default
 * ticket it selects the first valid proof workflow; otherwise it refreshes the media for the
 * current workflow. It then refreshes every tab, and the model stays marked as not fully updated
 * until all tabs are done.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.panel.PSD_OptionsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel.IEPrf_DocumentInksPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_PDFObjectsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_ProcStepPanel;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.util.Vector;

/**
 * Holds the "Proof To Device" container panel and its children tabs.
 */
public class PD_OptionsPanel extends PSD_OptionsPanel
{
    private   static final long         serialVersionUID = 1L;
    /**
     * Guards buildPanel() so the layout and tabs are set up only once, on the first update().
     */
    private              boolean        buildPanel       = false;

    /**
     * This initializer runs after super(...) returns and before the constructor body. It holds
     * what getModel() returns, cast to PD_OptionsModel, and is set by the time
     * initializeComponents() reads it.
     */
    private   PD_OptionsModel           iModel            = (PD_OptionsModel)getModel();

    private   PD_ProoferPanel           iProoferPanel;
    private   IE_PDFObjectsPanel        iPDFObjectsPanel;
    private   IEPrf_DocumentInksPanel   iDocumentInksPanel;
    private   IE_ProcStepPanel          iLayersPanel;
    private   PD_ColorPanel             iColorPanel;
    private   PD_OutputPanel            iOutputPanel;
    private   PD_RenderingPanel         iRenderingPanel;
    private   PD_VerificationPanel      iVerificationPanel;
    private   PD_SummaryPanel           iSummaryPanel;

    /**
     * Registers the IE_FromAE localization database once, when the class is loaded, before any
     * instance exists.
     */
    static
    {
        Loc.addDatabase("IE_FromAE");
    }

    public PD_OptionsPanel()
    {
        super(new PD_OptionsModel());

        initializeComponents();
    }

    /**
     * Every tab is created against the same iModel, so all of them read and write through that one
     * model.
     */
    private void initializeComponents()
    {
        iProoferPanel      = new PD_ProoferPanel(iModel);
        iPDFObjectsPanel   = new IE_PDFObjectsPanel(iModel);
        iDocumentInksPanel = new IEPrf_DocumentInksPanel(iModel);
        iLayersPanel       = new IE_ProcStepPanel(iModel);
        iColorPanel        = new PD_ColorPanel(iModel);
        iOutputPanel       = new PD_OutputPanel(iModel);
        iRenderingPanel    = new PD_RenderingPanel(iModel);
        iVerificationPanel = new PD_VerificationPanel(iModel);
        iSummaryPanel      = new PD_SummaryPanel(iModel);
    }

    /**
     * iTabs and the general and transformations panels come from the superclass. The add order
     * below is the tab order the user sees.
     */
    private void buildPanel()
    {
        setLayout(new BorderLayout());

        add(BorderLayout.CENTER, iTabs);
        
        iTabs.addTab("general",         iGeneralPanel);
        iTabs.addTab("proofer",         iProoferPanel);
        iTabs.addTab("transformations", iTransformationsPanel);
        iTabs.addTab("PDFObjects",      iPDFObjectsPanel);
        // The layers tab is optional. When showProcessingSteps() is false, the tab is still
        // created and still updated in updateAllTabs(), but it is never shown.
        if (iModel.showProcessingSteps())
        {
        iTabs.addTab("layers",          iLayersPanel);
        }        
        iTabs.addTab("documentInks",    iDocumentInksPanel);
        iTabs.addTab("color",           iColorPanel);
        iTabs.addTab("output",          iOutputPanel);
        iTabs.addTab("rendering",       iRenderingPanel);
        iTabs.addTab("verification",    iVerificationPanel);
        iTabs.addTab("summary",         iSummaryPanel);
    }

    /**
     * Overwrites parent update method.
     * Updates all its child tabs.
     */
    @Override
    public void update()
    {
        if (!buildPanel)
        {
            buildPanel = true;

            buildPanel();
        }

        // Stays false from here until every tab has been refreshed at the end of this method.
        iModel.setPanelFullyUpdated(false);

        if (iModel.isDefaultTicket())
        {
        
        	// default proof workflow is to be at index 0
        	try {
	        	// For a default ticket, the first entry of the valid workflow list becomes the
	        	// ProofWorkflow option. If the list is empty or reading it throws, the option is
	        	// left as it is. The ticket is then updated for whatever workflow is selected.
	        	Vector validProoferWorkflows = iModel.getValidProoferWorkflows();
	        	if (validProoferWorkflows.size() > 0) {
	        		
	        		iModel.setOption("ProofWorkflow", validProoferWorkflows.get(0));
	        	}
        	}
        	catch (Exception e) {
        		// do nothing
        	}
        	
        	iModel.updateTicketForSelectedProofWorkflow();
        }
        else
        {
            // A non-default ticket's ProofWorkflow option is not touched here; the media variant
            // of the ticket update is called instead.
            iModel.updateTicketForSelectedProofWorkflowMedia();
        }

        // Tabs are refreshed only after the ticket update, so they show the values it has just
        // set.
        updateAllTabs();

        iModel.setPanelFullyUpdated(true);
    }

    /**
     * Calls update() on all eleven child tabs, including the layers tab even when it was not added
     * to iTabs.
     */
    private void updateAllTabs()
    {
        iGeneralPanel.update();
        iProoferPanel.update();
        iTransformationsPanel.update();
        iPDFObjectsPanel.update();
        iDocumentInksPanel.update();
        iLayersPanel.update();
        iColorPanel.update();
        iOutputPanel.update();
        iRenderingPanel.update();
        iVerificationPanel.update();
        iSummaryPanel.update();
    }
}
