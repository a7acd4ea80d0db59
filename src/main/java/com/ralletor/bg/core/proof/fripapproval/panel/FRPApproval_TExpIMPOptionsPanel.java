/*
 * Builds the tabbed options panel for an imposition approval export. Its model is an
 * FRPApproval_TExpIMPOptionsModel, whose GRS sub-model drives the General, Advanced and Output
 * panels. The Sheets panel uses the IMP2GRS sub-model, and the Inks panel uses the ink selection.
 * The five tabs are always added in a fixed order. update refreshes each sub-panel in turn, and on
 * any error it reports the error through Msg and calls Cancel. launch writes each sub-panel's
 * values back, inks through save.
 */
package com.ralletor.bg.core.proof.fripapproval.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpAdvancedPanel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpSetterGeneralPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSheetsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class FRPApproval_TExpIMPOptionsPanel extends TGF_TAbstractOptionsPanel
{
    /**
     * The tabGroup.
     */
    protected JTabbedPane tabGroup;

    /**
     * The GeneralPanel.
     */
    protected FRPGen_TExpSetterGeneralPanel iGeneralPanel;

    /**
     * The AdvancedPanel.
     */
    protected FRPGen_TExpAdvancedPanel iAdvancedPanel;

    /**
     * The InksPanel.
     */
    protected TGC_InkPanel iInksPanel;
    
    
    protected TGC_TSheetsPanel iSheetsPanel;
    /**
     * The OutputPanel.
     */
    protected FRPApproval_TExpOutputPanel iOutputPanel;
    /**
     * The same object as getModel(), cast once in the constructor so its IMP-specific getters can
     * be reached.
     */
    FRPApproval_TExpIMPOptionsModel iModel;

    /**
     * Constructor for FRPApproval_TExpIMPOptionsPanel.
     */
    public FRPApproval_TExpIMPOptionsPanel()
    {
        // The model is created in the super call. The localization databases are registered before
        // any Loc.translate call below, so tab captions resolve.
        super(new FRPApproval_TExpIMPOptionsModel());
        Loc.addDatabase("FRPApproval");
        Loc.addDatabase("tgc");
        Loc.addDatabase("FRPGen");
        iModel = (FRPApproval_TExpIMPOptionsModel)getModel();
                       
        // create the general panel
        iGeneralPanel = new FRPGen_TExpSetterGeneralPanel((FRPApproval_TExpOptionsModel)iModel.GetGRSModel());
        
        // create the advanced panel
        iAdvancedPanel = new FRPGen_TExpAdvancedPanel((FRPApproval_TExpOptionsModel)iModel.GetGRSModel());
        
        // create the output panel
        iOutputPanel = new FRPApproval_TExpOutputPanel((FRPApproval_TExpOptionsModel)iModel.GetGRSModel());
        
        iSheetsPanel = new TGC_TSheetsPanel(iModel.getIMP2GRSModel());

        // create the InkPanel
        iInksPanel = createSeparationPanel();
        iInksPanel.setOptionsVisible(true,false,true,true);
        iInksPanel.setHideTechsOptionDefault(false);
        
        // Keeps ink separation switched off for approval output, after the default options above
        // are set.
        iInksPanel.setSeparateInksEnabled(false);

        // add all components as Tabs
        tabGroup = new JTabbedPane();

        //GENERAL
        JPanel CommonPanel = new JPanel(new BorderLayout());
        CommonPanel.setOpaque(false);
        CommonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        CommonPanel.add("Center", iGeneralPanel);
        // Tab order is General, Advanced, Inks, Sheets, Output. Only the General tab gets a
        // tooltip.
        tabGroup.addTab(Loc.translate("tgc.tab.general"), null, CommonPanel, "General Options");
        //ADVANCED
        JPanel AdvancedPanel = new JPanel(new BorderLayout());
        AdvancedPanel.setOpaque(false);
        AdvancedPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        AdvancedPanel.add("Center", iAdvancedPanel);
        tabGroup.addTab(Loc.translate("tgc.tab.advanced"), AdvancedPanel);        
        //INKS
        JPanel InksPanel = new JPanel(new BorderLayout());
        InksPanel.setOpaque(false);
        InksPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        InksPanel.add("Center", iInksPanel);
        tabGroup.addTab(Loc.translate("tgc.tab.inks"), InksPanel);
        //Sheets
        JPanel SheetsPanel = new JPanel(new BorderLayout());
        SheetsPanel.setOpaque(false);
        SheetsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        SheetsPanel.add("Center", iSheetsPanel);
        // The Sheets caption comes from the panel class itself rather than from a Loc key.
        tabGroup.addTab(TGC_TSheetsPanel.CaptionForTab(), SheetsPanel);
        //OUTPUT
        JPanel OutputPanel = new JPanel(new BorderLayout());
        OutputPanel.setOpaque(false);
        OutputPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        OutputPanel.add("Center", iOutputPanel);
        tabGroup.addTab(Loc.translate("tgc.tab.output"), OutputPanel);

        // add the tabPanel
        setLayout(new BorderLayout());
        add("Center", tabGroup);
    }

    /**
     * Constructs the inkpanel for separation
     */
    protected TGC_InkPanel createSeparationPanel()
    {
                
    	// Configures an ink panel that takes its inks from the job inputs with ink names locked.
    	// Screening and ink type stay editable, changes are marked, and all inks are merged into
    	// one table.
    	TGC_InkPanel inkPanel = new TGC_InkPanel(iModel.getInkSelection(), "InkSelection", true,true, true, false);        
        inkPanel.addPlugin(getModel().GetIMPPlugIn());
        inkPanel.setInksFromInputs(true);
        inkPanel.setInkEditable(false);
        inkPanel.setScreeningEditable(true);
        inkPanel.setInkTypeEditable(true);
        inkPanel.setIsLicensed(true);
        inkPanel.setMarkChanged(true);
        inkPanel.setMergeType(TGC_InkTableModel.EMergeType.ALL_INKS);
        inkPanel.setOpaque(false);
        return inkPanel;
    }
    
    /**
     * Updates the panel.
     */
    public void update()
    {
        try
        {            
            iGeneralPanel.update();            
            iAdvancedPanel.update();
            iInksPanel.update();            
            iSheetsPanel.update();
            iOutputPanel.update();
            // These two general-panel settings are applied after every sub-panel update, so they
            // override whatever those updates set.
            iGeneralPanel.enableDistFromFile(false);            
            iGeneralPanel.setReversePanelVisible(false);            
        }
        catch (TGC_EDispatcherNotRunning ex)
        {
            ex.printStackTrace();
            Msg.error(this, ex.getMnemonic(), ex.getDispatcherNode(), ex.getInfoPort());
            // Any update failure cancels the whole options panel instead of showing partly
            // refreshed tabs.
            Cancel();
        }
        catch (TGC_EFripInfoException ex)
        {
            ex.printStackTrace();
            Msg.error(this, ex.getMnemonic(), ex.getKey(), ex.getReason());
            Cancel();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            Msg.error(this, "FRPApproval_TExpIMPOptionsPanel.update:" + t.toString());
            Cancel();
        }
    }

    /**
     * Launches the panel.
     */
    public void launch()
    {
        // The calls share one try block. If one throws, the panels after it are not written back;
        // for example, an exception in the Advanced launch skips Output, Inks and Sheets. The
        // error is only printed, and no message or Cancel follows.
        try
        {
            iGeneralPanel.launch();
            iAdvancedPanel.launch();
            iOutputPanel.launch();            
            iInksPanel.save();            
            iSheetsPanel.launch();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
}
