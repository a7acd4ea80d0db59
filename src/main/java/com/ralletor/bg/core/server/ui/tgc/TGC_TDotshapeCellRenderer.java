/*
 * Draws dot shape entries of a combo list. An entry found as a key in the lookup table is shown
 * uppercased with its mapped name after an arrow, and disabled entries are greyed. An enabled
 * "job" entry turns orange when the owner has flagged the job as carrying no dot shape. The table
 * and that flag are set by the owning combo box after construction.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.utl.DisabledComboItem;

import java.awt.Color;
import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class TGC_TDotshapeCellRenderer extends BasicComboBoxRenderer
{

    private Hashtable dot;
    private boolean isEmpty = false;
	String job = "job";
    Color fore;

    public TGC_TDotshapeCellRenderer( Hashtable dot )
    {
        this.dot = dot;

        setOpaque( false );

        setBorder( new EmptyBorder( 1, 3, 1, 1 ) );

        // Keeps the default label foreground so unselected cells can return to it after a
        // selection or the orange colour.
        fore = new JLabel().getForeground();
    }

    public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
    {
        // Without a table the component is returned untouched, so it keeps whatever text and
        // colours the previous call left.
        if( dot == null )
        {
            return this;
        }

        if( isSelected )
        {
            setOpaque( true );
            setBackground( list.getSelectionBackground() );
            setForeground( list.getSelectionForeground() );
        } else
        {
            setOpaque( false );
            setBackground( list.getBackground() );
            setForeground( fore );
        }

        if( value == null )
        {
            setFont( list.getFont() );
            setText( "" );
            return this;
        }

        String longname, shortname;
        if(dot.containsKey( value.toString() ))
        {
            shortname = new String( dot.get( value.toString() ).toString() );
            // Example: a value "ellipse" mapped to "E" is shown as "ELLIPSE --> E".
            longname = new String( value.toString().toUpperCase() + " --> " + shortname );
        }
        else
        {
            longname = new String( value.toString() );
        }

        // Every non-null value must be a DisabledComboItem; a disabled one is greyed even when
        // selected, with its background reset to the list's own.
        if( !( (DisabledComboItem)value ).isEnabled() )
        {
            setBackground( list.getBackground() );
            setForeground( new Color( 180, 180, 180 ) );
        }
        else
        {
            if( value.toString().toLowerCase().equals( job ) && isEmpty )
            {
            	setForeground( new Color( 255, 130, 0 ) );
            }
        }

        setFont( list.getFont() );
        setText( longname );
        return this;
    }

    public void setHashtable( Hashtable dot )
    {
        this.dot = dot;
    }

    public void setJobDotshapeIsEmpty ( boolean isEmpty )
    {
        this.isEmpty = isEmpty;
    }

}
