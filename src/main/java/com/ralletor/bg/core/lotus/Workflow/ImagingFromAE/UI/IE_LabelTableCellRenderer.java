/*
 * Shows cell values that are themselves JLabels by returning that label with a 4-pixel left
 * padding; any other value gets the default rendering.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.UI;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class IE_LabelTableCellRenderer extends DefaultTableCellRenderer 
{
	private static final long serialVersionUID = 1L;
	private Border iLabelBorder;; 
	
	public IE_LabelTableCellRenderer(  ) 
	{
		super();
    	iLabelBorder = BorderFactory.createEmptyBorder( 0, 4, 0, 0);
	}
	
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
    	if (value instanceof JLabel) 
    	{
    		// The label from the table model is changed and returned as is. The selection and
    		// focus colouring of the superclass is therefore not applied, and the border stays set
    		// on the model's label.
    		JLabel label = (JLabel) value;
    		label.setBorder(iLabelBorder);
    	    return (Component) label;
    	}
    	else
    	{
    		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    	}
    }
 }
