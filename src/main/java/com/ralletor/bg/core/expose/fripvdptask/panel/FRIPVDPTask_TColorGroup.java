package com.ralletor.bg.core.expose.fripvdptask.panel;

import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IOptionsModel;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/** This class takes care of the layout of all controls regarding CMS selection etc. **/
public class FRIPVDPTask_TColorGroup extends JPanel
{
    private static final long serialVersionUID = 1L;
    protected FRPProof_IOptionsModel iOptionsModel;
    protected FRIPVDPTask_TColorManPanel iColorManPanelVDP;
    
    /** FRIPVDPTask_TColorGroup constructor. **/
    public FRIPVDPTask_TColorGroup( FRPProof_IOptionsModel iModel)
    {
    	super();
    	iOptionsModel = iModel;

        // register for property changes
    	ColorPropertyChangeListener myListener = new ColorPropertyChangeListener();
    	// Only "Conf" changes reach this group, and each one that really changes the value reruns
    	// update().
    	iOptionsModel.addPropertyChangeListener("Conf", myListener);

        //instantiate and init the color management panel
    	iColorManPanelVDP = new FRIPVDPTask_TColorManPanel( iOptionsModel );

    	layoutPanel();
    }

    /** This method takes care of the layout **/
    protected void layoutPanel()
    {
        JPanel layoutPanel = this;
        layoutPanel.setLayout(new GridBagLayout());
        GridBagConstraints constraints  = new GridBagConstraints();
        constraints.gridx =             0;
        constraints.gridy =             0;
        constraints.weightx =           1.0;
        constraints.weighty =           1.0;
        constraints.insets =            new Insets(0, 0, 0, 0);
        constraints.anchor =            GridBagConstraints.NORTHWEST;
        constraints.fill =              GridBagConstraints.BOTH;
        
        layoutPanel.add(iColorManPanelVDP, constraints);
    }

    /** This method updates the control values and enabled state **/
    public void update()
    {
        // look for the composite plug-in
        // set the default if not present in options
        if ( iOptionsModel.getOption("Composite") == null )
        {
            // The default is written only when the option is absent, so an existing Composite
            // value is kept.
            iOptionsModel.setOption( "Composite", new BG_TUInt32( 1L ) );// 1 = composite
        }

        // convert old string type option to new integer type
        String cms = (String)iOptionsModel.getOption("ColorManagement");
        if ( cms != null )
        {
            // Matching ignores case, and any other string leaves Use as it is. The string option
            // is not removed, so this mapping runs again on every update.
            if      ( cms.toLowerCase().equals("no_cms") )      {  iOptionsModel.setOption( "Use", new Integer( 0 ) );  }
            else if ( cms.toLowerCase().equals("strategy") )    {  iOptionsModel.setOption( "Use", new Integer( 1 ) );  }
            else if ( cms.toLowerCase().equals("profile") )     {  iOptionsModel.setOption( "Use", new Integer( 2 ) );  }
        }
        // Runs after the option changes above, so the child panel reads the converted Use value.
        iColorManPanelVDP.update();
    }

    /** Inner class PropertyChangeListener **/
    protected class ColorPropertyChangeListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            TGFS_TDBG.Type( 2, " FRIPVDPTask_TColorGroup: PropertyChange." );
            String tPropertyName = e.getPropertyName();

            // if the old value is the same as the new value,
            // break out of the update
            String tHot1 = e.getOldValue() == null ? null : e.getOldValue().toString();
            String tHot2 = e.getNewValue() == null ? null : e.getNewValue().toString();
            if ( tHot1 != null && tHot1.equals(tHot2) )
                return;
            try
            {
                // A null property name is treated like a Conf change.
                if (tPropertyName == null || tPropertyName.equals("Conf") )
                {
                    TGFS_TDBG.Type( 2, "          Configuration has changed." );
                    update();
                }
            }// end try
            catch (Exception ex)
            {
                // Failures from update() are printed and swallowed, so they never leave the
                // listener.
                ex.printStackTrace();
            }// end catch
        }
    }// end listener class
}// end FRIPVDPTask_TColorGroup
