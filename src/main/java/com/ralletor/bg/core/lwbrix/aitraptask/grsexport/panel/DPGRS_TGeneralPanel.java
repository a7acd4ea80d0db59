package com.ralletor.bg.core.lwbrix.aitraptask.grsexport.panel;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * The general options panel.
 */

public class DPGRS_TGeneralPanel extends JPanel
{
    private DPGRS_TOptionsModel iModel;

    /** Build the panel
     *
     * @param inOptionsModel The options model
     * @throws Exception
     */
    public DPGRS_TGeneralPanel( DPGRS_TOptionsModel inOptionsModel ) throws Exception
    {
        // The panel uses 5-pixel horizontal and vertical gaps between its regions.
        super( new BorderLayout( 5, 5 ) );

        iModel = inOptionsModel;
        // The listener is registered before the controls are built, and every model property
        // change re-runs checkEnabledControls.
        iModel.addPropertyChangeListener( new ModelListener() );

        Build();
    }

    /** This is the panel builder method.  It creates the panel's layout.
     */
    private void Build()
    {
        JPanel panel = new JPanel( new GridBagLayout() );

        add( panel, BorderLayout.NORTH );
    }

    /** Updates the panel */
    public void update() {}


    /** Updates the enabled state of the controls.*/
    private void checkEnabledControls()
    {
    }

    /** instances of the listener are used to track the model changes.*/
    private class ModelListener
    implements PropertyChangeListener
    {
        public void propertyChange( PropertyChangeEvent inEvent )
        {
            checkEnabledControls();
        }
    }

    /*** Static Initializer
     *
     */
    static
    {
        // Runs once when the class loads, so the "fpgrsexport" localization database is registered
        // before any panel is built.
        Loc.addDatabase("fpgrsexport");
    }

}
