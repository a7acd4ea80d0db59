/*
 * Top-level options panel for a CDI launch. It creates its own FRPCDI_TExpOptionsModel, hands it
 * to the superclass, and adds an output tab wrapping an FRPCDI_TExpOutputPanel. update refreshes
 * the superclass and then the output panel. It then adds or removes the merge tab from the model's
 * mergingEnabled flag and enables separate inks to match. Failures are reported through Msg
 * instead of being thrown. launch runs the superclass launch and then the output panel's.
 */
package com.ralletor.bg.core.expose.fripcdi.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

//
// Options panel used when launching FRIP_CDI from Color Define/Capture Server.
//

public class FRPCDI_TExpOptionsPanel extends FRPGen_TExpOptionsPanel {
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L; 
    public FRPCDI_TExpOptionsPanel () {
        super(new FRPCDI_TExpOptionsModel());
        // Fetches the model back from the superclass, which is expected to hold the instance
        // passed to super above.
        FRPCDI_TExpOptionsModel iOptionsModel = (FRPCDI_TExpOptionsModel) getModel();
        
        // These localization databases must be added before the tab caption below is translated.
        Loc.addDatabase("FRPCDI");
        Loc.addDatabase("tgc");  
        Loc.addDatabase("imposesm");  
        
        iOutputPanel = new FRPCDI_TExpOutputPanel(iOptionsModel);
        JPanel panel = new JPanel(new BorderLayout() );
        panel.setOpaque(false);
        panel.setBorder( new EmptyBorder(5,5,5,5) );
        panel.add( "Center", iOutputPanel);
        iTabGroup.addTab(Loc.translate("tgc.tab.output"), panel );
        
        //Layout
        setLayout( new BorderLayout() );                        
        add("Center", iTabGroup);  
        
        TGFS_TDBG.Type(2, " FRPCDI_TExpOptionsPanel: Construction done.");
    }


    // Override of update. 
    public void update () {
        TGFS_TDBG.Type(2, " FRPCDI_TExpOptionsPanel: Update started.");
        try
        {
            super.update();
            
            iOutputPanel.update();
            FRPCDI_TExpOptionsModel iOptionsModel = (FRPCDI_TExpOptionsModel) getModel();
            
            // only add the tab for merging when merging is enabled
            boolean merging = iOptionsModel.mergingEnabled();
            
            // Check existence of merge panel
            int mergePanelPosition = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
            
            // The tab is added only when it is missing, so repeated updates do not duplicate it.
            // The component used is the merge panel's parent container, inserted at position 3.
            if (merging && (mergePanelPosition < 0))
                iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), null, iMergePanel.getParent(), "", 3 );
            
            // Removing the tab also clears the "Merge" option, so a hidden tab cannot leave
            // merging switched on for launch.
            if ((merging == false) && (mergePanelPosition >= 0))
            {   // Hide tab in expose panel
                iTabGroup.removeTabAt(mergePanelPosition);
                iOptionsModel.setOption("Merge", Boolean.FALSE);
            }
            
            iInksPanel.setSeparateInksEnabled(merging);
        }
        catch (TGC_EDispatcherNotRunning e) {
            // Handlers run from most specific to Throwable, so update never propagates an error to
            // its caller.
            e.printStackTrace();
            Msg.error(this,e.getMnemonic(),new Object[]{e.getDispatcherNode(),e.getInfoPort()});
        }
        catch (TGC_EFripInfoException e) {
            e.printStackTrace();
            Msg.error(this,e.getMnemonic(),new Object[]{e.getKey(),e.getReason()});
        }
        catch (Throwable e) {
            e.printStackTrace();
            Msg.error(this,"FRPGen_TExpOptionsPanel.update:" + e.toString(),new Object[]{});
        }
        
        TGFS_TDBG.Type(2, " FRPCDI_TExpOptionsPanel: Update done.");
    }
    

    public void launch() {
        try
        {
            // The output panel launches only if the superclass launch succeeds. Any exception is
            // printed and not shown to the user.
            super.launch();
            iOutputPanel.launch();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
}
