/*
 * Keeps two string options, a status value and status notes, in the option map inherited from the
 * base class, and reads and writes them straight through that map. update() gives both options an
 * empty string wherever they hold null. The addItem overloads pass default values down to the
 * nine-argument form. That form writes them into a shared GridBagConstraints and adds the
 * component to a container that uses GridBagLayout.
 */
package com.ralletor.bg.core.server.products.bs.task.mps.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;

public class MPS_TOptionsModel extends TGF_TAbstractOptionsModel
{
    public static final String OPT_STATUS_VALUE = "StatusValue"; // String
    public static final String OPT_STATUS_NOTES = "StatusNotes"; // String


    public MPS_TOptionsModel()
    {
    }


    public boolean getAllowPublicParameters()
    {
        return true;
    }


    public boolean IsOutputSectionDisabled() { return true; }


    @Override
    public Object getOption( final String option )
    {
        // Returns null for an option that was never set, which update() relies on.
        return getOptions().get( option );
    }


    @Override
    public Object setOption( final String option, final Object value )
    {
        return getOptions().put( option, value );
    }


    // Makes sure both options hold a value, defaulting to an empty string
    public void update()
    {
        if( getOption( OPT_STATUS_VALUE ) == null )
            setOption( OPT_STATUS_VALUE, "" );

        if( getOption( OPT_STATUS_NOTES ) == null )
            setOption( OPT_STATUS_NOTES, "" );
    }


    void addItem( Container container, JComponent item, GridBagConstraints gbc, 
                         Insets insets, int x, int y )
    {
        // Width 0 equals GridBagConstraints.REMAINDER, so by default the item is the last one in
        // its row.
        addItem( container, item, gbc, insets, x, y, 0 );
    }


    void addItem( Container container, JComponent item, GridBagConstraints gbc, 
                  Insets insets, int x, int y, int gridwidth )
    {
        addItem( container, item, gbc, insets, x, y, gridwidth, /* WEST */ 17 );
    }


    void addItem( Container container, JComponent item, GridBagConstraints gbc, 
                  Insets insets, int x, int y, int gridwidth, int anchor )
    {
        addItem( container, item, gbc, insets, x, y, gridwidth, anchor, /* NONE */ 0 );
    }


    void addItem( Container container, JComponent item, GridBagConstraints gbc, 
                         Insets insets, int x, int y, int gridwidth, int anchor, int fill )
    {
        // The caller's gbc is changed in place. Fields not set here, such as weightx and weighty,
        // keep whatever values an earlier caller left in them.
        gbc.insets = insets;
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = gridwidth;
        gbc.anchor = anchor;
        gbc.fill = fill;

        ((GridBagLayout)container.getLayout()).setConstraints( item, gbc );
        container.add( item );
    }
}
