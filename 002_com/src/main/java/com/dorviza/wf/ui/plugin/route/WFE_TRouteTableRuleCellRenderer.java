/*
 * Lets one object act as both renderer and editor for route-table cells whose values are
 * WFR_TRouteRule objects. Both paths ask the layout factory for the rule's layout under the
 * configured attribute and use the component it returns. When a cell is rendered while both
 * focused and selected, an edit of that cell is scheduled, so the table switches it into editing.
 * Editing stores the rule in mRule, which getCellEditorValue returns. If the editor component is a
 * WFE_IRouteCellWrapper, its initial focus is requested afterwards.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/*
 * Renderer/editor for cells in WFE_TRouteTable's rule columns.
 * This is both a renderer and an editor; the actual components are
 * provided by the rule layouts of the layout factory.
 */


public class WFE_TRouteTableRuleCellRenderer
        extends AbstractCellEditor
        implements TableCellEditor, TableCellRenderer
{
    /**
     * Makes the component opaque so its background is actually painted, and adds the 3-pixel side
     * padding. It then copies the table's selection colours when selected, or its normal colours
     * otherwise; the focus flag has no effect on the result.
     */
    static public void decorateForRendering( JComponent oComponent, JTable oTable, boolean bSelected, boolean aboFocus )
    {
        oComponent.setOpaque( true );
        oComponent.setBorder( DEFAULT_BORDER );
        if ( bSelected )
        {
            oComponent.setBackground( oTable.getSelectionBackground() );
            oComponent.setForeground( oTable.getSelectionForeground() );
        }
        else
        {
            oComponent.setBackground( oTable.getBackground() );
            oComponent.setForeground( oTable.getForeground() );
        }
    }

    public WFE_TRouteTableRuleCellRenderer( WFR_TRouteAttribute oAttribute, WFE_TRouteLayoutFactory oFactory )
    {
        mAttribute      = oAttribute;
        mLayoutFactory  = oFactory;
    }

    /*
     *  TableCellRenderer implementation
     */

    public Component getTableCellRendererComponent( final JTable oTable, Object oValue, boolean bSelected, boolean aboFocus, final int iRow, final int iCol )
    {
	    // Only rule values are handled; any other value, null included, prints a message and
	    // yields no component.
	    if ( !( oValue instanceof WFR_TRouteRule) )
        {
            System.out.println( "WFE_TRouteTableCellRenderer: We expect rules as values!" );
            return null;
        }

        //  Start editing the focused, selected cell
        if ( aboFocus && bSelected )
        {
            // Deferred with invokeLater so the edit starts after the current rendering pass has
            // finished rather than inside it.
            SwingUtilities.invokeLater( new Runnable() {
                public void run()
                {
                    oTable.editCellAt( iRow, iCol );
                }
            } );
        }

        WFR_TRouteRule  oRule = (WFR_TRouteRule)oValue;
        // The layout is looked up for each call from the rule and the attribute, so cells in one
        // column can get different components.
        return mLayoutFactory.getRuleLayout( oRule, mAttribute ).renderTableCell( oTable, oRule, bSelected, aboFocus );
    }

    /*
     *  TableCellEditor implementation (see AbstractCellEditor):
     */

    public Component getTableCellEditorComponent( JTable oTable, Object oValue, boolean bSelected, int iRow, int iCol )
    {
        if ( !( oValue instanceof WFR_TRouteRule) )
        {
            System.out.println( "WFE_TRouteTableCellRenderer: We expect rules as values!" );
            return null;
        }

        // Remembered as the editor value; getCellEditorValue hands back this same rule object.
        mRule = (WFR_TRouteRule)oValue;
        Component oResult = mLayoutFactory.getRuleLayout( mRule, mAttribute ).editTableCell( oTable, mRule, bSelected );

        // Focus is requested later because JTable adds the returned editor to its hierarchy only
        // after this method returns, and a component that is not yet displayable cannot take
        // focus.
        final WFE_IRouteCellWrapper oWrapper = ( oResult instanceof WFE_IRouteCellWrapper ) ? (WFE_IRouteCellWrapper)oResult : null;
        if ( oWrapper != null )
            SwingUtilities.invokeLater( new Runnable() {
                public void run() { oWrapper.requestInitialFocus(); }
            } );
        return oResult;
    }

    public Object getCellEditorValue()
    {
        return mRule;
    }

    /**
     * Empty border with no top or bottom inset and 3 pixels left and right.
     */
    private static Border   DEFAULT_BORDER = BorderFactory.createEmptyBorder( 0, 3, 0, 3 );

    private WFR_TRouteRule  mRule;

    private WFR_TRouteAttribute     mAttribute;
    private WFE_TRouteLayoutFactory mLayoutFactory;
}
