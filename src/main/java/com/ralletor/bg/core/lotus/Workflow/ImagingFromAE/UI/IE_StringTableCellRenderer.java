/*
 * Renders cells with the default text rendering plus a 5-pixel empty border on the left.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.UI;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class IE_StringTableCellRenderer extends DefaultTableCellRenderer 
{
	private static final long serialVersionUID = 1L;
	private Border iSimpleBorder; 
	
	public IE_StringTableCellRenderer() 
	{
		super();
    	iSimpleBorder = BorderFactory.createEmptyBorder( 0, 5, 0, 0);
	}

    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus,	int row, int column) 
    {
    	Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    	// Setting the border here replaces the focus border the superclass assigns to a focused
    	// cell, so focused cells get the padding instead.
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
