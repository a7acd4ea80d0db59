/*
 * Options panel for contone separations that shows the settings pages as tabs over one shared
 * CS_OptionsModel. The no-argument constructor creates the model and every tab, and it defers
 * adding the tabs to the first update(). The model constructor creates only the tabs shared
 * through initializeComponents and marks the panel as already built. Each update() refreshes the
 * model's output context definitions, then every tab, then the badge counts on the corrections and
 * exceptions tabs. A listener on the model recomputes those two badges whenever their options
 * change, so they also stay current between updates.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel.IESep_OutputPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel.IESep_PDFObjectsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel.IESep_RenderingPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel.IESep_TransformationsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_DocumentInksPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_GeneralPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_ProcStepPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_TabbedPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BorderLayout;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class CS_OptionsPanel extends TGF_TAbstractOptionsPanel {
    private static final long serialVersionUID = 1L;
    /**
     * False until the tabs are added. update() checks this flag so that buildPanel() runs at most
     * once.
     */
    private boolean buildPanel = false;
    private CS_OptionsModel iModel;
    // tabs
    protected IE_TabbedPanel iTabs;
    protected IE_GeneralPanel iGeneralPanel;
    protected IESep_TransformationsPanel iTransformationsPanel;
    protected IESep_PDFObjectsPanel iPDFObjectsPanel;
    protected IE_DocumentInksPanel iDocumentInksPanel;
    protected IE_ProcStepPanel iLayersPanel;
    protected CS_SeparationsPanel iSeparationsPanel;
    protected CS_CorrectionsPanel iCorrectionsPanel;
    protected CS_ExceptionsPanel iExceptionsPanel;
    protected IESep_OutputPanel iOutputPanel;
    protected IESep_RenderingPanel iRenderingPanel;
    protected CS_SummaryPanel iSummaryPanel;
    /**
     * Title indent given to the corrections and exceptions tabs so they read as sub-tabs of
     * separations.
     */
    protected static int sSubTabIndent = 20;

    static {
        // loads the IE_FromAE localization properties
        Loc.addDatabase("IE_FromAE");
    }

    public CS_OptionsPanel() {
        super(new CS_OptionsModel());

        // the (IESep_) Options model has already been created by superclass
        // we do not create a new one but only re-use the existing one with a cast
        iModel = (CS_OptionsModel) getModel();

        // create the global tab container
        iTabs = new IE_TabbedPanel(2);

        // create all the individual tabs
        initializeComponents();
        // These five tabs are created only in this constructor, not in initializeComponents, so
        // the model constructor leaves them unset.
        iOutputPanel = new CS_OutputPanel(iModel);
        iRenderingPanel = new CS_RenderingPanel(iModel);
        iSeparationsPanel = new CS_SeparationsPanel(iModel);
        iExceptionsPanel = new CS_ExceptionsPanel(iModel);
        iSummaryPanel = new CS_SummaryPanel(iModel);

        // Keeps the tab badges in step with option changes that happen outside update().
        ExceptionsPanelListener l = new ExceptionsPanelListener();
        iModel.addOptionChangeListener(l);
    }

    public CS_OptionsPanel (CS_OptionsModel model) {
        super(model);
        iModel = model;
        iTabs = new IE_TabbedPanel(2);

        // create all the individual tabs
        initializeComponents();

        ExceptionsPanelListener l = new ExceptionsPanelListener();
        iModel.addOptionChangeListener(l);

        // update() must not build the tabs for this panel
        buildPanel = true;
    }

    /**
     * Creates the tabs shared by both constructors, each bound to the same model.
     */
    private void initializeComponents() {
        iGeneralPanel = new IE_GeneralPanel(iModel);
        iTransformationsPanel = new IESep_TransformationsPanel(iModel);
        iPDFObjectsPanel = new IESep_PDFObjectsPanel(iModel);
        iLayersPanel = new IE_ProcStepPanel(iModel);
        iDocumentInksPanel = new IE_DocumentInksPanel(iModel);
        iCorrectionsPanel = new CS_CorrectionsPanel(iModel);
    }

    /**
     * The order of addTab calls is the display order. The layers tab appears only when the model
     * shows processing steps.
     */
    private void buildPanel() {
        // this panel has containers for the individual tabs
        this.setLayout(new BorderLayout());
        this.add("Center", iTabs);

        // add all the sub panels as individual tabs
        iTabs.addTab("general", iGeneralPanel);
        iTabs.addTab("transformations", iTransformationsPanel);
        iTabs.addTab("PDFObjects", iPDFObjectsPanel);
        if (iModel.showProcessingSteps())
            iTabs.addTab("layers", iLayersPanel);
        iTabs.addTab("documentInks", iDocumentInksPanel);
        iTabs.addTab("fileoutput", iOutputPanel);
        iTabs.addTab("rendering", iRenderingPanel);
        iTabs.addTab("separations", iSeparationsPanel);
        iTabs.addTab("corrections", iCorrectionsPanel);
        // Indexes are looked up by key after adding, because the optional layers tab shifts the
        // positions of later tabs.
        iTabs.setTabTitleIndent(iTabs.getIndex("corrections"), sSubTabIndent);
        iTabs.addTab("exceptions", iExceptionsPanel);
        iTabs.setTabTitleIndent(iTabs.getIndex("exceptions"), sSubTabIndent);
        iTabs.addTab("summary", iSummaryPanel);
    }

    public void update() {
        // build the tabs on the first update
        if (!buildPanel) {
            // The flag is set before building, so the tabs are added only once.
            buildPanel = true;
            buildPanel();
        }

        // first update output context definitions
        iModel.updateOutputContextDefinitions();

        // after that update all tabs
        updateAllTabs();
        // Badges are recomputed from the model only after the tabs have updated.
        updateCorrectionsTabTitle();
        updateExceptionsTabTitle();
    }

    private void updateAllTabs() {
        iGeneralPanel.update();
        iTransformationsPanel.update();
        iPDFObjectsPanel.update();
        iDocumentInksPanel.update();
        // Uses the same check as buildPanel, so the layers panel is updated only when its tab is
        // shown.
        if (iModel.showProcessingSteps())
            iLayersPanel.update();
        iOutputPanel.update();
        iRenderingPanel.update();
        iSeparationsPanel.update();
        iCorrectionsPanel.update();
        iExceptionsPanel.update();
        iSummaryPanel.update();
    }


    private void updateCorrectionsTabTitle() {
        // A curve that is neither empty nor None adds 1. A Minimum or Maximum range adds 1, and
        // any other non-None range adds 2, so a curve plus such a range gives 3.
        int numCorrections = 0;

        String correctionCurve = (String)iModel.getOption("CorrectionCurve");
        if (!StringUtils.isEmpty(correctionCurve) && !StringUtils.equalsIgnoreCase(correctionCurve, "None"))
            numCorrections++;

        String rangeCorrection = (String)iModel.getOption("RangeCorrection");
        if (rangeCorrection != null && !StringUtils.equalsIgnoreCase(rangeCorrection, "None")) {
            if (StringUtils.equalsIgnoreCase(rangeCorrection, "Minimum") || StringUtils.equalsIgnoreCase(rangeCorrection, "Maximum")) 
                numCorrections++;
            else
                numCorrections += 2;
        }

        iTabs.setTabBadgeContent(iTabs.getIndex("corrections"), numCorrections);
    }

    private void updateExceptionsTabTitle() {
        // The badge shows how many exception rules are stored, or 0 when the option is unset.
        Vector<Hashtable<String, Object>> exceptionRules = (Vector<Hashtable<String, Object>>)iModel.getOption("SeparationsExceptionsCriteria");
        if (exceptionRules == null)
            iTabs.setTabBadgeContent(iTabs.getIndex("exceptions"), 0);
        else
            iTabs.setTabBadgeContent(iTabs.getIndex("exceptions"), exceptionRules.size());
    }

    private class ExceptionsPanelListener implements TGF_IOptionChangeListener {
        /**
         * Handles only the options that drive the two badges, comparing names ignoring case. Any
         * other change is ignored.
         */
        public void optionChange(TGF_TOptionChangeEvent changeEvent) {
            String optionChanged = changeEvent.getOptionName();

            if (optionChanged.equalsIgnoreCase("SeparationsExceptionsCriteria")) {
                updateExceptionsTabTitle();
                return;
            }
            if (optionChanged.equalsIgnoreCase("CorrectionCurve") || optionChanged.equalsIgnoreCase("RangeCorrection")) {
                updateCorrectionsTabTitle();
                return;
            }
        }
    }

    public boolean isPackable() {
        return true;
    }
}
