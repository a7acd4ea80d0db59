/*
 * Renders table cells right-aligned (trailing) with a 5-pixel empty border on the right, and shows
 * null values as "-".
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.UI;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class IE_IntegerTableCellRenderer extends DefaultTableCellRenderer 
{
	private static final long serialVersionUID = 1L;
	private Border iSimpleBorder; 
	
	public IE_IntegerTableCellRenderer() 
	{
		super();
    	// One border instance is shared by every cell this renderer paints.
    	iSimpleBorder = BorderFactory.createEmptyBorder( 0, 0, 0, 5);
    	setHorizontalAlignment(SwingConstants.TRAILING);
	}

    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus,	int row, int column) 
    {
       	Component component;
    	// Null becomes the text "-" so missing numbers show a dash rather than a blank cell.
    	if (value == null)
    	{
    		component = super.getTableCellRendererComponent(table, "-", isSelected, hasFocus, row, column);
    	}
    	else
    	{
    		component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    	}
    	// The superclass returns this renderer, a JLabel, so the border is set here. This replaces
    	// any focus border the superclass set for a focused cell.
    	if (component instanceof JComponent) 
    	{
    	    JComponent jcomponent = (JComponent) component;
    	    jcomponent.setBorder(iSimpleBorder);
    	    return jcomponent;
    	}
    	else
    	{
    		return component;
    	}
    }
    

 }
