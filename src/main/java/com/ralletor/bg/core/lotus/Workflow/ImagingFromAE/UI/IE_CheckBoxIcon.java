/*
 * Presents a check box as a Swing Icon, so its image can be painted wherever an icon is accepted.
 * Each setSelected or setIndeterminate call discards the current check box and builds a new one in
 * the requested state, so the painted state is whatever the last of these calls set. The reported
 * height takes iVerticalAlignment pixels off the preferred height. Painting shifts the graphics
 * origin before drawing and shifts it back afterwards.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.UI;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;

public class IE_CheckBoxIcon implements Icon
{
	private BG_TCheckBox iCheckBox;
	/**
	 * Pixels cut from the preferred height; initCheckBox raises it to 7 on Mac, and nothing lowers
	 * it again.
	 */
	private int iVerticalAlignment = 5;

	public IE_CheckBoxIcon() 
	{
		super();
		initCheckBox(false, false);		
	}
	
	private void initCheckBox(boolean indeterminate, boolean isSelected) 
	{
		iCheckBox = new BG_TCheckBox();
		iCheckBox.setOpaque(false);
		if (indeterminate)
		{
			iCheckBox.setSelected(false);
			iCheckBox.setIndeterminate();					
		}
		else
		{
			iCheckBox.setSelected(isSelected);
		}
		iCheckBox.setBackground(Color.white);
		Dimension dimension = iCheckBox.getPreferredSize();
		if (BG_TUtils.RunningOnMac())
			iVerticalAlignment = 7;  
		iCheckBox.setBounds(0, 0, dimension.width, dimension.height - iVerticalAlignment);   // the height is reduced to fit the icon
	}
  
	public int getIconHeight() 
	{
		return iCheckBox.getPreferredSize().height - iVerticalAlignment; 
	}
  
	public int getIconWidth() 
	{
		return iCheckBox.getPreferredSize().width;    
	}
	
	public void paintIcon(Component component, Graphics graphics, int x, int y) 
	{
		// On Mac the x and y arguments are ignored and the box is drawn one pixel right of the
		// current origin.
		if (BG_TUtils.RunningOnMac())
		{
			graphics.translate(1,0);
			iCheckBox.paint(graphics);
			graphics.translate(-1,0);
		}
		else
		{
			graphics.translate(x,y);
			iCheckBox.paint(graphics);
			graphics.translate(-x,-y);
		}
	}

	public void setSelected(boolean b) 
	{
		initCheckBox(false, b);
	}
	
	public void setIndeterminate() 
	{
		initCheckBox(true, false);
	}

	public boolean getIndeterminate() 
	{
		return iCheckBox.isIndeterminate();
	}

	public void invalidate()
	{
		iCheckBox.repaint();
	}
}
