/*
 * Builds the options panel for non-imposed approval export: the base export panel with a new
 * FRPApproval_TExpOptionsModel, plus an Output tab. update refreshes the base panel and the output
 * panel. It then shows or hides the merge tab from the device's merge flag and derives the
 * Registration option from Merge. launch derives Registration again before the base and output
 * panels write back. Errors are reported through Msg and printed, but the panel is not cancelled.
 */
package com.ralletor.bg.core.proof.fripapproval.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class FRPApproval_TExpOptionsPanel extends FRPGen_TExpOptionsPanel

{
	private static final long serialVersionUID = 1L;
    /**
     * Kept as a field so launch can set Registration without casting getModel again.
     */
    private FRPApproval_TExpOptionsModel model;


    /**
     * Constructor for FRPApproval_TExpOptionsPanel.
     */
    public FRPApproval_TExpOptionsPanel()
    {
        super( new FRPApproval_TExpOptionsModel(), true); 
        Loc.addDatabase("FlexProof");
        Loc.addDatabase("FRPApproval");
        Loc.addDatabase("tgc");
        Loc.addDatabase("imposesm");  
        
        // getModel returns the model passed to super, so this cast holds.
        model = ((FRPApproval_TExpOptionsModel)getModel());
                
        // create the output panel
        iOutputPanel = new FRPApproval_TExpOutputPanel(model);
        
        JPanel OutputPanel = new JPanel(new BorderLayout());
        OutputPanel.setOpaque(false);
        OutputPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        OutputPanel.add("Center", iOutputPanel);
        // Appended after the tabs the base panel has already built, so Output is last.
        iTabGroup.addTab(Loc.translate("tgc.tab.output"), OutputPanel);

        // add the tabPanel
        setLayout(new BorderLayout());
        add("Center", iTabGroup);
        TGFS_TDBG.Type(2, " FRPApproval_TExpOptionsPanel: Construction done.");
        
        // no separate inks for approval
        iInksPanel.setSeparateInksEnabled(false);
    }

    /**
     * Updates the panel.
     */
    public void update()
    {
        TGFS_TDBG.Type(2, " FRPApproval_TExpOptionsPanel: Update started.");
        try
        {
            super.update();            
            iOutputPanel.update();      
                        
            // Shadows the field, but it is the same model object.
            FRPApproval_TExpOptionsModel model = ((FRPApproval_TExpOptionsModel)getModel());  
            boolean bMergingEnabled = model.mergingEnabled();
            // indexOfTab returns -1 when the merge tab is absent, which drives both checks below.
            int index = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
            //if merging enabled and there's no merging tab 
            if(bMergingEnabled && index < 0 ){
                // Re-inserts the merge panel's container at position 3, so it sits fourth among
                // the tabs.
                iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), null, iMergePanel.getParent(), "", 3);
                                                   
            }
            //if merging is disabled and the merging tab is present
            if( !bMergingEnabled && index >= 0)
                iTabGroup.removeTabAt(index);
            
             iGeneralPanel.setReversePanelVisible(false);  
             
             //registration depends on merging
             if(Boolean.TRUE.equals(model.getOption("Merge")))
                 model.setOption("Registration", "N");
             else
                 model.setOption("Registration", BG_TAnyNull.sInstance);
        }
        catch (TGC_EDispatcherNotRunning ex)
        {
            ex.printStackTrace();
            Msg.error(this, ex.getMnemonic(), ex.getDispatcherNode(), ex.getInfoPort());
            
        }
        catch (TGC_EFripInfoException ex)
        {
            ex.printStackTrace();
            Msg.error(this, ex.getMnemonic(), ex.getKey(), ex.getReason());
           
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            Msg.error(this, "FRPApproval_TExpOptionsPanel.update:" + t.toString());
            
        }
        // Logged even after an error, because each catch falls through to here.
        TGFS_TDBG.Type(2, " FRPApproval_TExpOptionsPanel: Update done.");
    }

    /**
     * Launches the panel.
     */
    public void launch()
    {
        // Registration is set again from the current Merge value: "N" when merging, BG_TAnyNull
        // otherwise (also when no Merge is set).
        try
        {
            //registration depends on merging
            if(Boolean.TRUE.equals(model.getOption("Merge")))
                model.setOption("Registration", "N");
            else
                model.setOption("Registration", BG_TAnyNull.sInstance);
            
            // Runs after Registration is set, so the base launch sees the value derived from
            // Merge.
            super.launch();            
            // Skipped if the base launch throws, since both calls share one try block.
            iOutputPanel.launch();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
}
