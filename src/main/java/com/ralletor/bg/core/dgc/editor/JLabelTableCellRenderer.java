package com.ralletor.bg.core.dgc.editor;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * allows using the JLabels in table
 *
 */
class JLabelTableCellRenderer extends DefaultTableCellRenderer
{
    /**
     * Renderer to delegate to; if null, this DefaultTableCellRenderer itself is used
     */
    private TableCellRenderer   mDefaultRenderer;

    /**
     * Label which receives the properties of the rendered value.
     */
    private JLabel              mLabel;

    //================================ Methods ================================
    /**
     * Constructor
     * @param   aDefaultRenderer    Renderer to delegate to, may be null
     */
    public JLabelTableCellRenderer( TableCellRenderer aDefaultRenderer )
    {
        // With null, the DefaultTableCellRenderer this class extends does the base rendering.
        mDefaultRenderer = aDefaultRenderer;
        // make it once for all
        mLabel = new JLabel();
        mLabel.setOpaque( true );
    }

    /**
     * Sets the label text, icon and tooltip according to whatever is being drawn in certain grid cell
     * @param   aTable      table that performs renedring and needs renderer to draw its contents
     * @param   aValue      Anyting that is beeing drawn in our cell: might be a label
     * @param   aIsSelected whether that cell is selected or not
     * @param   anHasFocus  whether that cell is focused or no
     * @param   aRow        Row of the displayed table grid cell
     * @param   aColumn     Colum of the displayed table grid cell
     * @returns the rendering component
     */
    public Component getTableCellRendererComponent( JTable aTable,
                                                    Object aValue,
                                                    boolean aIsSelected,
                                                    boolean anHasFocus,
                                                    int aRow,
                                                    int aColumn )
    {
        Component component;

        if( mDefaultRenderer != null )
        {
            component = mDefaultRenderer.getTableCellRendererComponent( aTable, aValue, aIsSelected, anHasFocus, aRow, aColumn );
        }
        else
        {
            component =  super.getTableCellRendererComponent( aTable, aValue, aIsSelected, anHasFocus, aRow, aColumn );
        }

        // When the base renderer returns a JLabel, that component itself receives the properties
        // and is returned, replacing the label made in the constructor.
        if( component instanceof JLabel )
        {
            mLabel = ( JLabel )component;
        }

        // A JLabel value supplies text, icon, tooltip, and alignment. Any other value is shown via
        // toString, with null shown as empty text.
        if( aValue instanceof JLabel )
        {
            JLabel anotherLabel = ( JLabel )aValue;
            mLabel.setText( anotherLabel.getText() );
            mLabel.setIcon( anotherLabel.getIcon() );
            mLabel.setToolTipText( anotherLabel.getToolTipText() );
            mLabel.setHorizontalTextPosition( anotherLabel.getHorizontalTextPosition() );
            mLabel.setHorizontalAlignment( anotherLabel.getHorizontalAlignment() );
        }
        else
        {
            mLabel.setText( ((aValue == null) ? "" : aValue.toString() ) );
            // The rendering component is reused across cells, so an icon and tooltip left by a
            // previous JLabel cell must be cleared.
            mLabel.setIcon( null );
            mLabel.setToolTipText( null );
        }

        return( component );
    }
}
