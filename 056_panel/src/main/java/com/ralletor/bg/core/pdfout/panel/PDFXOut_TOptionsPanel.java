/*
 * Builds the PDFX options dialog as a JTabbedPane of seven tabs, with a use case panel above it.
 * The constructor creates the model and a PDFXOut_TMVController, and registers the controller as a
 * property change listener on the model. The separations inks tab is built but not added; the
 * controller swaps it with the composite inks tab at index 3 when "outputtype" changes. update
 * refreshes each sub-panel and lets the controller sync the inks tab and the use case panel.
 * launch hands off to the controller, which saves whichever inks panel is active.
 */
package com.ralletor.bg.core.pdfout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TCMSPanel;
import com.ralletor.bg.core.apdlout.panel.APDL_TUseCasesPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TAdvancedPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TProcessingPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Contains all tabs of this plug'n options panel.
 * Implements IOptionsPanel.
 */
public class PDFXOut_TOptionsPanel
    extends TGF_TAbstractOptionsPanel
    implements PDFXOut_IOptionsPanel
{
    static {
        // Provides the "apdlout" captions that the constructor translates for the tab titles.
        Loc.addDatabase("apdlout");
    }

    private PDFXOut_TOptionsModel    iModel;
    protected PDFXOut_TMVController  iController;
    private JTabbedPane              iTabGroup;
    private PDFXOut_TOutputPanel     iOutputTab;
    private PDFXOut_TDevicePanel     iDeviceTab;
    private APDL_TCMSPanel           iColorMgtPanel;
    private PSOut_TProcessingPanel   iProcessingTab;
    private PDFXOut_TCompressionPanel iCompressionTab;
    private PSOut_TAdvancedPanel     iAdvancedTab;
    private TGC_InkPanel             iP_compositeInks;
    private TGC_InkPanel             iP_separateInks;
    private JPanel                   iCompositeTab;      // Wrapper for the composite inks panel
    private JPanel                   iSeparationsTab;    // Wrapper for the separate inks panel
    private APDL_TUseCasesPanel      iUseCasePanel = null;

    public PDFXOut_TOptionsPanel() throws Exception
    {
        // The superclass constructor receives the new model, and it is read back through getModel
        // and cast below.
        super(new PDFXOut_TOptionsModel());

        System.out.println ("PDFXOut: PDFXOut_TOptionsPanel");

        iModel = (PDFXOut_TOptionsModel)getModel();
        // The controller is registered before the tabs are built; its callbacks reach the tabs
        // through the getters, which return null until the fields below are assigned.
        iController = new PDFXOut_TMVController(iModel, this);
        iModel.addPropertyChangeListener(iController);

        iTabGroup       = new JTabbedPane();

        iOutputTab      = new PDFXOut_TOutputPanel(iModel);
        iDeviceTab      = new PDFXOut_TDevicePanel(iModel);
        iColorMgtPanel  = APDL_TCMSPanel.createPanel(iModel);
        iProcessingTab  = new PSOut_TProcessingPanel(iModel);
        iCompressionTab = new PDFXOut_TCompressionPanel(iModel);
        iAdvancedTab    = new PSOut_TAdvancedPanel(iModel);
        iUseCasePanel   = new APDL_TUseCasesPanel(iModel, this);

        // Two independent ink panels are built, and only one of them is on screen at a time,
        // depending on the output type.
        iP_compositeInks = createCompositeInksPanel();
        iP_separateInks = createSeparateInksPanel();

        JPanel wrapperOutput = new JPanel(new BorderLayout());
        wrapperOutput.setBorder(new EmptyBorder(5, 5, 5, 5));
        wrapperOutput.add("Center", iOutputTab);

        iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.output"),
                         wrapperOutput);

        JPanel wrapperDevice = new JPanel(new BorderLayout());
        wrapperDevice.setBorder(new EmptyBorder(5, 5, 5, 5));
        wrapperDevice.add("Center", iDeviceTab);

        iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.device"),
                         wrapperDevice);

        JPanel wrapperCMS = new JPanel(new BorderLayout());
        wrapperCMS.setBorder(new EmptyBorder(5, 5, 5, 5));
        wrapperCMS.add("Center", iColorMgtPanel);

        iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.cms2"),
                         wrapperCMS);
        
        iCompositeTab = new JPanel(new BorderLayout());
        iCompositeTab.setBorder(new EmptyBorder(3, 5, 2, 5));
        iCompositeTab.add("Center", iP_compositeInks);
        // This must be the fourth tab added (index 3), because the controller checks the title at
        // index 3 and removes or inserts the inks and separations tabs there; adding a tab before
        // it would stop the swap.
        iTabGroup.addTab(Loc.translate("apdlout.ps.caption.inks"),
                iCompositeTab);
        
        //The separations tab is swapped in by the controller depending on the output type
        iSeparationsTab = new JPanel(new BorderLayout());
        iSeparationsTab.setBorder(new EmptyBorder(3, 5, 2, 5));
        iSeparationsTab.add("Center", iP_separateInks);        

        JPanel wrapperProcessing = new JPanel(new BorderLayout());
        wrapperProcessing.setBorder(new EmptyBorder(5, 5, 5, 5));
        wrapperProcessing.add("Center", iProcessingTab);

        iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.processing"),
                         wrapperProcessing);

        JPanel wrapperCompression = new JPanel(new BorderLayout());
        wrapperCompression.setBorder(new EmptyBorder(5, 5, 5, 5));
        wrapperCompression.add("Center", iCompressionTab);
        iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.compression"),
                         wrapperCompression);

        JPanel wrapperAdvanced = new JPanel(new BorderLayout());
        wrapperAdvanced.setBorder(new EmptyBorder(5, 5, 5, 5));
        wrapperAdvanced.add("Center", iAdvancedTab);
        iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.workaround"),
                         wrapperAdvanced);
        // The tab group fills the centre and the use case wrapper sits in the north region.
        setLayout(new BorderLayout());

        add("Center", iTabGroup);

        // Create and add the use case panel
        // It will be visible only when default ticket is used and user just has opened the dialog
        JPanel wrapperUseCase = new JPanel(new BorderLayout());
        wrapperUseCase.setBorder(new EmptyBorder(5, 0, 5, 0));
        wrapperUseCase.add("Center", iUseCasePanel);
        add("North", wrapperUseCase);
    }
    
    protected TGC_InkPanel createCompositeInksPanel(){
        // Unlike the separations panel, this one hides the second option flag, ignores ink index,
        // uses PARENT_CHILD selection and locks the merge column; the separations panel leaves
        // those settings at the TGC_InkPanel defaults.
        TGC_InkPanel l_InkPanel = new TGC_InkPanel(iModel, "InkSelection", true, true, true, false);        
        // Register the GRx and IMP plug-ins in the inkPanel
        l_InkPanel.addPlugin(this.getModel().GetGrxPlugIn());
        l_InkPanel.addPlugin(this.getModel().GetIMPPlugIn());
        // Set inkselection panel options
        l_InkPanel.setOptionsVisible(true, false, false, false);
        l_InkPanel.setInksFromInputs(true);
        l_InkPanel.setInkEditable(false);
        l_InkPanel.setScreeningEditable(false);
        l_InkPanel.setInkTypeEditable(false);
        l_InkPanel.setIgnoreInkIndex(true);
        l_InkPanel.setInkSelectionMode(TGC_InkTableModel.EInkSelectionMode.PARENT_CHILD);
        l_InkPanel.setMergeColEditable(false);
        return l_InkPanel;
    }
    
    protected TGC_InkPanel createSeparateInksPanel(){
        TGC_InkPanel l_InkPanel = new TGC_InkPanel(iModel, "InkSelection", true, true, true, false);        
        // Register the GRx and IMP plug-ins in the inkPanel
        l_InkPanel.addPlugin(this.getModel().GetGrxPlugIn());
        l_InkPanel.addPlugin(this.getModel().GetIMPPlugIn());
        // Set inkselection panel options
        l_InkPanel.setOptionsVisible(true, true, false, false);
        l_InkPanel.setInksFromInputs(true);
        l_InkPanel.setInkEditable(false);
        l_InkPanel.setScreeningEditable(false);
        l_InkPanel.setInkTypeEditable(false);
        return l_InkPanel;
    }   

    public JTabbedPane getTabGroup() {
        return iTabGroup;
    }

    public PDFXOut_TOutputPanel getOutputPanel() {
        return iOutputTab;
    }

    public PDFXOut_TDevicePanel getDevicePanel() {
        return iDeviceTab;
    }

    public APDL_TCMSPanel getColorMgtPanel() {
        return iColorMgtPanel;
    }

    public PSOut_TProcessingPanel getProcessingPanel() {
        return iProcessingTab;
    }

    public PDFXOut_TCompressionPanel getCompressionPanel() {
        return iCompressionTab;
    }

    public PSOut_TAdvancedPanel getAdvancedPanel() {
        return iAdvancedTab;
    }
    
    /**
     * Returns the ink panel itself, which the controller saves and updates; getCompositeTab
     * returns the wrapper that actually sits in the tab group and is what gets removed or
     * inserted.
     */
    public TGC_InkPanel getCompositePanel() {
      return iP_compositeInks;
    }
    
    public TGC_InkPanel getSeparationsPanel() {
      return iP_separateInks;
    }    

    public JPanel getSeparationsTab() {
        return iSeparationsTab;
    } 

    public JPanel getCompositeTab() {
      return iCompositeTab;
    }

    public APDL_TUseCasesPanel getUseCasePanel() {
      return iUseCasePanel;
    }

    public void update()
    {
        iOutputTab.update();
        iDeviceTab.update();
        // The controller's update swaps the inks tab to match "outputtype", shows or hides the use
        // case panel, and can show the output directory warning, which it shows at most once per
        // controller.
        iController.update();
        iColorMgtPanel.update();
        iProcessingTab.update();
        iCompressionTab.update();
        iAdvancedTab.update();
    }

    public void launch()
    {
        // The controller marks showUseCase as true in the ticket info and then saves the composite
        // or separations inks panel; any exception is printed and not rethrown.
        try {
          iController.launch();
        } catch (Exception ex) {
          ex.printStackTrace();
        }

    }
}//eoc
