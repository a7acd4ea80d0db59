/*
 * Lays out the CDI output tab in a grid. The configuration group sits on the left across two rows,
 * the resolution and compression groups are stacked on the right, and a spacer below absorbs extra
 * height. update refreshes the superclass and then, when a device is set, performs the remaining
 * steps. It shows the plate size only when merging is enabled and refreshes the resolution and
 * compression controls. It also takes the compression value from dispatcher queue settings or
 * falls back to the ticket. A listener on the model's "Resolution" property refreshes the
 * resolution group on each change.
 */
package com.ralletor.bg.core.expose.fripcdi.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOutputPanel;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCompressionComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JPanel;

 // Panel containing all controls and buttons on the FRIP Options panel. 

public class FRPCDI_TExpOutputPanel extends FRPGen_TExpOutputPanel {
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;

    public FRPCDI_TExpOutputPanel(FRPCDI_TExpOptionsModel iModel) {
        super(iModel);
        iOptionsModel               = iModel;       
            
        iResolutionGroup            = new FRPCDI_TResolutionGroup(iModel);
        iCompComboBox               = new TGC_TCompressionComboBox(iModel.getMergeModel());
        iCompPanel                  = new TGC_TLabelFieldCardLayout(iCompComboBox);
        BG_TGroup                       group = new BG_TGroup(TGC_TCompressionComboBox.CaptionForLabel());
        group.add( iCompPanel );
        // Keeps the resolution group, and with it the actual resolution, in step with later
        // resolution changes made in the model.
        iOptionsModel.addPropertyChangeListener("Resolution", new CDIExpOutputPropertyChangeListener());
   
        JPanel topPane = this;
        topPane.setLayout( new GridBagLayout() );
        
        GridBagLayout gbl = (GridBagLayout)topPane.getLayout();  
        GridBagConstraints c = new GridBagConstraints();        
        
        //Layout
        c.fill = GridBagConstraints.BOTH;
        c.weightx    = 5;
        c.gridx         = 0;
        c.gridy         = 0;
        // Spanning rows 0 and 1 puts the configuration group beside both right-hand groups. Fill
        // BOTH with a vertical weight lets it grow with the panel.
        c.gridheight    = 2;
        c.weighty       =1.0;
        c.weightx       =1.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        gbl.setConstraints( iConfigurationGroup, c);
        topPane.add( iConfigurationGroup );
        
        c.gridx         = 1;
        c.gridy         = 0;
        c.fill          = GridBagConstraints.HORIZONTAL;
        // The constraints object is reused, so this 3-pixel left gap also applies to the
        // compression group and the spacer added later.
        c.insets        = new Insets(0,3,0,0);
        c.weighty       = 0.0d;
        c.weightx       = 1.0d;
      
        // Resets the row span. Otherwise the resolution group would inherit the span of 2 set for
        // the configuration group.
        c.gridheight   = 1;
        gbl.setConstraints(iResolutionGroup, c);
        topPane.add(iResolutionGroup);
            
        c.gridx         = 1;
        c.gridy         = 1;
        c.fill          = GridBagConstraints.HORIZONTAL;
        c.weighty       = 0d;
        c.weightx       = 0d;
        gbl.setConstraints( group, c);
        topPane.add( group );
              
        c.gridx         = 0;
        c.gridy         = 2;
        // The large vertical weight gives most leftover height to the spacer, which pushes the
        // groups to the top.
        c.weighty       =10.0;
        c.weightx       =1.0;
        c.gridheight    =1;
        
        c.fill = GridBagConstraints.VERTICAL;
   
        /*
         *  Add an invisible spacer below the groups.
         */
        JPanel spacer = new JPanel();
        spacer.setOpaque(false);
        gbl.setConstraints( spacer, c);
        topPane.add( spacer );
        
        TGFS_TDBG.Type(2, " FRPCDI_TExpOutputPanel: Construction done.");
    }


    public void update() throws TGC_EFripInfoException{
        TGFS_TDBG.Type(2, " FRPCDI_TExpOutputPanel: Update started.");

        super.update();   
      


        String device = iOptionsModel.getDevice();
        // Without a device there is nothing device-specific to refresh. Only the superclass update
        // has run at this point.
        if( device == null ){
            return;
        }
            
        boolean mergingEnabled = ((FRPCDI_TExpOptionsModel)iOptionsModel).mergingEnabled();
            
        if (mergingEnabled)
            iConfigurationGroup.setVisiblePlateSize(true);
        else
            iConfigurationGroup.setVisiblePlateSize(false);
      
      
        // Runs after the plate size visibility is set, and only when a device is present.
        iResolutionGroup.update();
        iCompComboBox.update(device);

            
        Hashtable tab = iOptionsModel.getDispatcherQueueSettings();
      
        // A dispatcher compression value wins and is tagged with the dispatcher icon. Otherwise
        // the ticket is shown as the source with an empty value.
        if (tab.containsKey("Compression")) {        
            String compression =  (String)tab.get("Compression");
            iCompPanel.update(iDispatcherIcon, compression);
        } else{
            iCompPanel.update(TGC_TOptionSource.TICKET, new String(""));
        }
       
        TGFS_TDBG.Type(2, " FRPCDI_TExpOutputPanel: Update done.");
    }

    /**
     * Nothing to do at launch, so the call from the options panel has no effect here.
     */
    public void launch()
    {
        
    }
    //
    // To give resolution panel to subpanel:
    //
    public  FRPCDI_TResolutionGroup returnResolutionGroup()
    {
        return iResolutionGroup;    
    }
    //
    // Private property change listener.
    //
    private class CDIExpOutputPropertyChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            // The flag is local, so each event starts unissued. A null property name counts as a
            // match and triggers the resolution refresh.
            boolean issued = false;
            TGFS_TDBG.Type(2, " FRPCDI_TExpOutputPanel: PropertyChange.");

            String property = e.getPropertyName();

            // An exception from the refresh is printed and swallowed, so it does not reach the
            // code that fired the event.
            try {                
                if( property == null || (!issued && ( property.equals( "Resolution" ) ) ) ) {
                    TGFS_TDBG.Type(2, "          Resolution has changed.");
                    iResolutionGroup.update();   
                    issued = true;
                }
            }
            catch( Exception ex ) {
                ex.printStackTrace();
            }


            try {                
                if( property == null || (!issued && (property.equals( "Conf" ) ) ) ) {
                    issued = true;
                }
            }
            catch( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }

    //
    // Members.
    //
    private     FRPCDI_TResolutionGroup 	iResolutionGroup;
    /**
     * The combo box uses the merge model's data, and the card layout panel wraps it to show the
     * value together with its source.
     */
    private     TGC_TCompressionComboBox    iCompComboBox;
    private     TGC_TLabelFieldCardLayout   iCompPanel;

}
