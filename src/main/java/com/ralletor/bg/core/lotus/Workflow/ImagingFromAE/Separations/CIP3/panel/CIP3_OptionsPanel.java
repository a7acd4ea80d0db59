/*
 * Shows a CIP3 options model as a tabbed editor. The constructor creates one sub-panel per tab,
 * all sharing the same model, but tabs are added to the tab pane only on the first call to
 * update(), because which tabs appear depends on the model at that time. Every update() then
 * refreshes all sub-panels in a fixed order. The "layers" tab is added only when the model asks
 * for processing steps, yet its panel is still created and refreshed every time.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel.IESep_PDFObjectsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel.IESep_TransformationsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_DocumentInksPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_GeneralPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_ProcStepPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_TabbedPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

/**
 * file description : The main option panel
 *
 */
public class CIP3_OptionsPanel extends TGF_TAbstractOptionsPanel
// ***************************************************************************
{
	private static final long serialVersionUID = 1L;
	/**
	 * Set on the first update() so that buildPanel() runs once and tabs are never added twice.
	 */
	private boolean buildPanel = false;
	/**
	 * Field initializers run after super(...) returns, so getModel() is called once the superclass
	 * constructor has finished; the cast fails if it returns anything other than a
	 * CIP3_OptionsModel.
	 */
	private CIP3_OptionsModel iModel = (CIP3_OptionsModel) getModel();
	//Tabs
	private IE_TabbedPanel iTabs = null;
	private IE_GeneralPanel iGeneralPanel = null;
    private IESep_TransformationsPanel iTransformationsPanel = null;
    private IESep_PDFObjectsPanel iPDFObjectsPanel = null;
	private IE_DocumentInksPanel iDocumentInksPanel = null;
    private IE_ProcStepPanel iLayersPanel = null;
	private CIP3_SizesAndOffsetsPanel iSizesAndOffsetsPanel = null;
	private CIP3_ProductionDataPanel iProductionDataPanel = null;
	private CIP3_PaperDataPanel iPaperDataPanel = null;
	private CIP3_OutputPanel iOutputPanel = null;
	private CIP3_RenderingPanel iRenderingPanel = null;
	private CIP3_SummaryPanel iSummaryPanel = null;

	/** Resource database used by imaging from AE module. */
	private static final String IMAGING_LOC = "IE_FromAE";

    /**
     * Runs once when the class is loaded, before any instance exists, so the resource database is
     * registered before the sub-panels call Loc.translate.
     */
    static
    // -------------------------------------------------------------------------------------
    {
      Loc.addDatabase(IMAGING_LOC);
    }

	/**
	 * Creates the panel with a new CIP3 options model.
	 */
	public CIP3_OptionsPanel()
	// -------------------------------------------------------------------------------------
	{
		super(new CIP3_OptionsModel());

		//Create tabs
		initializeComponents();
	}

	/**
	 * Initialize all the components
	 */
	private void initializeComponents()
	// -------------------------------------------------------------------------------------
	{
		// Only ever reached from the constructor, so iTabs is still null here and the tab pane is
		// always created.
		if (iTabs == null)
		iTabs = new IE_TabbedPanel(2);

	    // Each sub-panel gets the same model instance, so all tabs read and write one shared set
	    // of options.
	    iGeneralPanel = new IE_GeneralPanel(iModel);
        iTransformationsPanel = new IESep_TransformationsPanel(iModel);
	    iPDFObjectsPanel = new IESep_PDFObjectsPanel(iModel);
	    iDocumentInksPanel = new IE_DocumentInksPanel(iModel);
        iLayersPanel = new IE_ProcStepPanel(iModel);
	    iSizesAndOffsetsPanel = new CIP3_SizesAndOffsetsPanel(iModel);
	    iProductionDataPanel = new CIP3_ProductionDataPanel(iModel);
	    iPaperDataPanel = new CIP3_PaperDataPanel(iModel);
	    iOutputPanel = new CIP3_OutputPanel(iModel);
        iRenderingPanel = new CIP3_RenderingPanel(iModel);
	    iSummaryPanel = new CIP3_SummaryPanel(iModel);
	}

	/**
	 * Builds the panel.
	 */
	private void buildPanel()
	// --------------------------------------------------------------------------------------------
	{
		// Called only from update(), which guards it with the buildPanel flag.
		this.setLayout(new BorderLayout());
		this.add(BorderLayout.CENTER, iTabs);

		iTabs.addTab("general", iGeneralPanel);
        iTabs.addTab("transformations", iTransformationsPanel);
	    iTabs.addTab("PDFObjects", iPDFObjectsPanel);
        // Decided once, when the panel is first built; a later change in the model does not add or
        // remove this tab.
        if (iModel.showProcessingSteps())
        {
          iTabs.addTab("layers", iLayersPanel);
        }
	    iTabs.addTab("documentInks", iDocumentInksPanel);
	    iTabs.addTab("sizesAndOffsets", iSizesAndOffsetsPanel);
	    iTabs.addTab("productionData", iProductionDataPanel);
	    iTabs.addTab("paperData", iPaperDataPanel);

	    iTabs.addTab("fileoutput", iOutputPanel);
        iTabs.addTab("rendering", iRenderingPanel);
	    iTabs.addTab("summary", iSummaryPanel);
	}

	/**
	 * Update the tab panels when the options model changes.
	 */
	public void update()
	// --------------------------------------------------------------------------------------------
	{
	  // Tabs are built lazily on the first update() instead of in the constructor.
	  if (!buildPanel)
	  {
	    buildPanel = true;
	    buildPanel();
	  }

	  updateAllTabs();
	}

	/**
	 * Update the panels
	 */
	private void updateAllTabs()
	// --------------------------------------------------------------------------------------------
	{
	  iGeneralPanel.update();

	  iTransformationsPanel.update();
	  iPDFObjectsPanel.update();
	  iDocumentInksPanel.update();
	  // Refreshed even when the "layers" tab was not added.
	  iLayersPanel.update();

	  iSizesAndOffsetsPanel.update();
	  iProductionDataPanel.update();
	  iPaperDataPanel.update();

	  iOutputPanel.update();
      iRenderingPanel.update();
	  iSummaryPanel.update();
	}

	/**
	 * Method isPackable.
	 *
	 * @return boolean
	 */
	public boolean isPackable()
	// --------------------------------------------------------------------------------------------
	{
		// Always true, whatever the state of the model or the tabs.
		return true;
	}

}
