/*
 * Builds the tabbed options dialog for IMP to PostScript output, around an IMP2PS_TOptionsModel
 * and the PSOut_TOptionsModel it wraps. The constructor registers an IMP2PS_TMVController as a
 * property listener on both the wrapped PostScript model and the IMP2GRS model. It then creates
 * each sub-panel against one of those models and places it in a JTabbedPane, with the use-case
 * panel on the north edge. The controller reaches back through getTabGroup and getOutputPanel to
 * enable or disable rotation, alignment and the tiling and mock-up tabs. update and launch pass
 * the call on to the sub-panels and the controller in a fixed order.
 */
package com.ralletor.bg.core.psout.panel.imp;

import com.ralletor.bg.core.apdlout.panel.APDL_TCMSPanel;
import com.ralletor.bg.core.apdlout.panel.APDL_TUseCasesPanel;
import com.ralletor.bg.core.psout.panel.PSOut_IOptionsPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TAdvancedPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TCompressionPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TDevicePanel;
import com.ralletor.bg.core.psout.panel.PSOut_TMVController;
import com.ralletor.bg.core.psout.panel.PSOut_TOptionsModel;
import com.ralletor.bg.core.psout.panel.PSOut_TOutputPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TProcessingPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TIMPTilingPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TImposeProofOptionsPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class IMP2PS_TOptionsPanel extends TGF_TAbstractOptionsPanel implements PSOut_IOptionsPanel
{
    /**
     * Both model fields are taken from getModel() in the constructor; iGRSModel is the
     * PSOut_TOptionsModel that iModel wraps, and most PostScript panels bind to it instead of to
     * iModel.
     */
    IMP2PS_TOptionsModel iModel;
    PSOut_TOptionsModel iGRSModel;      // base
    /**
     * Set once in the constructor; update and launch forward to it between the panel calls.
     */
    protected PSOut_TMVController iController;
    private JTabbedPane iTabGroup;
    protected TGC_TImposeProofOptionsPanel iImposeProofPanel;
    protected TGC_TMockUpPanel iMockUpPanel;
    protected TGC_TIMPTilingPanel iTilingPanel;
    private PSOut_TOutputPanel iP_output;
    private APDL_TCMSPanel iColorMgtPanel;
    private PSOut_TProcessingPanel iP_processing;
    private PSOut_TCompressionPanel iP_compression;
    private PSOut_TDevicePanel iP_device;
    private PSOut_TAdvancedPanel iP_advanced;
    private TGC_InkPanel iP_inks;
    private JPanel iInksTab;
    /**
     * Built in the constructor around the separation panel but not placed in iTabGroup there; it
     * is reached only through getSeparationsTab.
     */
    private JPanel iSeparationsTab;
    private TGC_InkPanel iP_separate;
    private APDL_TUseCasesPanel iUseCasePanel;
    

    public IMP2PS_TOptionsPanel() throws Exception
    {
        // Starts from a fresh IMP2PS_TOptionsModel, which itself wraps a new PSOut_TOptionsModel.
        this(new IMP2PS_TOptionsModel());
    }


    public IMP2PS_TOptionsPanel(IMP2PS_TOptionsModel aModel) throws Exception
    {
        super(aModel);
        // These databases are added before any Loc.translate call below, because several tab
        // captions are looked up in them.
        Loc.addDatabase("psoutimp");
        Loc.addDatabase("apdlout");
        iModel = (IMP2PS_TOptionsModel) getModel();
        iGRSModel = (PSOut_TOptionsModel) iModel.GetGRSModel();
        // Registering the controller on both models means a change of paper, scale, impose proof,
        // tile or layer selection on either model triggers its compatibility check.
        iController = new IMP2PS_TMVController(iModel, this);
        iGRSModel.addPropertyChangeListener(iController);
        iModel.getIMP2GRSModel().addPropertyChangeListener(iController);
        
        iTabGroup = new JTabbedPane();
        JPanel tEntry;
        // The ink factories read iModel, so they must run after iModel is assigned above.
        iP_inks = createInkPanel();
        iP_separate = createSeparationPanel();
        // Unlike the other PostScript panels, the output panel is bound to the IMP2PS model; the
        // controller later toggles its rotation and alignment controls.
        iP_output = new IMP2PS_TOutputPanel(iModel);
        iColorMgtPanel = APDL_TCMSPanel.createPanel(iGRSModel);
        iP_processing = new PSOut_TProcessingPanel(iGRSModel);
        iP_compression = new PSOut_TCompressionPanel(iGRSModel);
        iP_device = new PSOut_TDevicePanel(iGRSModel);
        iP_advanced = new PSOut_TAdvancedPanel(iGRSModel);
        iUseCasePanel = new APDL_TUseCasesPanel(iGRSModel, this);
        // The impose-proof, mock-up and tiling panels are bound to the IMP2GRS model, which also
        // holds the impose-proof, tiling and TrimBox state the controller checks for these tabs.
        iImposeProofPanel = new TGC_TImposeProofOptionsPanel(iModel.getIMP2GRSModel(), iModel.getIMP2GRSModel(), iModel.getIMP2GRSModel());
        iMockUpPanel = new TGC_TMockUpPanel(iModel.getIMP2GRSModel());
        iTilingPanel = new TGC_TIMPTilingPanel(iModel.getIMP2GRSModel());
        
        tEntry = new JPanel(new BorderLayout());
        tEntry.setBorder(new EmptyBorder(5,5,5,5));
        tEntry.add("Center", iP_output);
        iTabGroup.addTab(PSOut_TOutputPanel.CaptionForTab(), tEntry);

        tEntry = new JPanel(new BorderLayout());
        tEntry.setBorder(new EmptyBorder(5,5,5,5));
        tEntry.add("Center", iP_device);
        iTabGroup.addTab(PSOut_TDevicePanel.CaptionForTab(), tEntry);

        tEntry = new JPanel(new BorderLayout());
        tEntry.setBorder(new EmptyBorder(5,5,5,5));
        tEntry.add("Center", iColorMgtPanel);
        iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.cms2"), tEntry);

        
        iInksTab = new JPanel(new BorderLayout());
        iInksTab.setBorder(new EmptyBorder(5,5,5,5));
        iInksTab.add("Center", iP_inks);
        iTabGroup.addTab(Loc.translate("apdlout.ps.caption.inks"), iInksTab);

        iSeparationsTab = new JPanel(new BorderLayout());
        iSeparationsTab.setBorder(new EmptyBorder(5,5,5,5));
        iSeparationsTab.add("Center", iP_separate);

        tEntry = new JPanel(new BorderLayout());
        tEntry.setBorder(new EmptyBorder(5,5,5,5));
        tEntry.add("Center", iP_processing);
        iTabGroup.addTab(PSOut_TProcessingPanel.CaptionForTab(), tEntry);

        tEntry = new JPanel(new BorderLayout());
        tEntry.setBorder(new EmptyBorder(5,5,5,5));
        tEntry.add("Center", iP_compression);
        iTabGroup.addTab(PSOut_TCompressionPanel.CaptionForTab(), tEntry);

        iTabGroup.addTab(Loc.translate("apdlout.caption.advanced"), iP_advanced);

        JPanel tViewPanel = new JPanel(new BorderLayout());
        tViewPanel.add("Center", iUseCasePanel);
        add ("North", tViewPanel);

        tEntry = new JPanel(new BorderLayout());
        tEntry.setBorder(new EmptyBorder(5,5,5,5));
        tEntry.add("Center", iImposeProofPanel);
        iTabGroup.addTab(TGC_TImposeProofOptionsPanel.CaptionForTabImposition(), tEntry);
        
        tEntry = new JPanel(new BorderLayout());
        tEntry.setBorder(new EmptyBorder(5,5,5,5));
        tEntry.add("Center", iMockUpPanel);
        // The controller finds the mock-up and tiling tabs by these captions with indexOfTab, so
        // any other caption here means it finds no tab and skips enabling or disabling it.
        iTabGroup.addTab(TGC_TMockUpPanel.CaptionForTab(), tEntry);
        
        tEntry = new JPanel(new BorderLayout());
        tEntry.setBorder(new EmptyBorder(5,5,5,5));
        tEntry.add("Center", iTilingPanel);
        iTabGroup.addTab(TGC_TIMPTilingPanel.CaptionForTab(), tEntry);

        setLayout(new BorderLayout());
        add("Center", iTabGroup);
        JPanel tUseCasePanel = new JPanel(new BorderLayout());
        tUseCasePanel.setBorder(new EmptyBorder(0,0,0,0));
        tUseCasePanel.add("Center", iUseCasePanel);
        add ("North", tUseCasePanel);
    }


    /**
     * Builds the InkPanel for configuring inks, that is the list of spot and process channels.
     * This implementation is used in the input (IMP) version.
     */
    protected TGC_InkPanel createInkPanel()
    {
        // Compared with createSeparationPanel, this passes false as the second constructor flag
        // and shows only the first option group; in both, inks come from the inputs and ink,
        // screening and ink type are not editable.
        TGC_InkPanel tPanel =  new TGC_InkPanel(iModel.getInkSelection(), "InkSelection", false, true, true, false);
        tPanel.addPlugin(getModel().GetIMPPlugIn());
        tPanel.setOptionsVisible(true, false, false, false);
        tPanel.setInksFromInputs(true);
        tPanel.setInkEditable(false);
        tPanel.setScreeningEditable(false);
        tPanel.setInkTypeEditable(false);
        return tPanel;
    }
    
    /**
     * Builds the InkPanel for configuring spot channel separations. This implementation is used 
     * in the input (IMP) version.
     */
    protected TGC_InkPanel createSeparationPanel()
    {
        TGC_InkPanel tPanel =  new TGC_InkPanel(iModel.getInkSelection(), "InkSelection", true, true, true, false);
        tPanel.addPlugin(getModel().GetIMPPlugIn());
        tPanel.setOptionsVisible(true, true, false, false);
        tPanel.setInksFromInputs(true);
        tPanel.setInkEditable(false);
        tPanel.setScreeningEditable(false);
        tPanel.setInkTypeEditable(false);
        return tPanel;
    }
    
    
    @Override
    public JTabbedPane getTabGroup()
    {
        // Used by the controller to look up the tiling and mock-up tabs and set whether they are
        // enabled.
        return iTabGroup;
    }

    public TGC_InkPanel getInksPanel()
    {
    	return iP_inks;
    }
    
    public TGC_InkPanel getSeparationsPanel()
    {
    	return iP_separate;
    }
    
	public JPanel getSeparationsTab()
    {
        return iSeparationsTab;
    }
	
	public JPanel getInksTab()
	{
		return iInksTab;
	}
	
	@Override
    public PSOut_TOutputPanel getOutputPanel()
    {
        return iP_output;
    }

    public PSOut_TProcessingPanel getProcessingPanel()
    {
        return iP_processing;
    }

    public PSOut_TCompressionPanel getCompressionPanel()
    {
        return iP_compression;
    }

    public PSOut_TDevicePanel getDevicePanel()
    {
        return iP_device;
    }
    
    public PSOut_TAdvancedPanel getAdvancedPanel()
    {
        return iP_advanced;
    }

    public APDL_TUseCasesPanel getUseCasePanel()
    {
        return iUseCasePanel;
    }
    
    
	public void update()
    {
	    // The sub-panels refresh in this order inside one try block, so an exception from any of
	    // them is only printed and skips every refresh after it, including the controller's if the
	    // output or device panel fails.
	    try {
	        iP_output.update();
	        iP_device.update();
	        iController.update();
			iColorMgtPanel.update();
	        iP_processing.update();
	        iP_compression.update();
	        iP_advanced.update();
	        iImposeProofPanel.update();
            iTilingPanel.update();
            iMockUpPanel.update();
	    } 
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
    }

    public void launch ()
    {
        // As in update, the first exception ends the sequence and is only printed, so the panels
        // after it are not launched.
        try {
                iP_output.launch();
                iController.launch();
                iColorMgtPanel.launch();
                iP_advanced.launch();
                iImposeProofPanel.launch();
                iTilingPanel.launch();
                iMockUpPanel.launch();
        }
        catch (Exception e)
	    {
	        e.printStackTrace();
	    }

    }

}
