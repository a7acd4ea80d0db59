/*
 * Paints a 14 by 14 Swing icon showing an RGB color as a filled square or circle inside a
 * one-pixel white border. A negative component paints a red cross instead, and setCircle switches
 * the shape.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/*
 * This class implements an icon that displays 
 * a color. The icon is a rectangular or round box filled with the color
 */
public class IE_ColorIcon implements Icon  {
	
	private int iHeight = 14;
	private int iWidth = 14;
	/**
	 * Components are floats expected in 0 to 1; any negative one marks the color as unknown.
	 */
	float[] iRGB = new float[3];
	private boolean iCircle = false;
	
	/**
	 * A null argument fails on unboxing, so callers must pass all three values.
	 */
	public IE_ColorIcon(Double r, Double g, Double b){
		iRGB[0] = r.floatValue();
		iRGB[1] = g.floatValue();
		iRGB[2] = b.floatValue();	
	}

	public int getIconHeight() {
		return iHeight;
	}

	public int getIconWidth() {
		return iWidth;
	}

	public void paintIcon(Component cmp, Graphics gr, int x, int y) {
		try {
			if( !this.isValid(iRGB)) {
				paintUnknown(cmp, gr, x, y);
				return;
			}
			gr.setColor(Color.WHITE);
			if( iCircle )
				gr.fillOval(x, y, iWidth, iHeight);
			else
				gr.fillRect(x, y, iWidth, iHeight);
			// A component above 1 makes this Color constructor throw; the catch below prints it,
			// leaving only the white background painted.
			gr.setColor(new Color(iRGB[0], iRGB[1], iRGB[2]));
			if( iCircle )
				gr.fillOval(x+1, y+1, iWidth-2, iHeight-2);
			else
				gr.fillRect(x+1, y+1, iWidth-2, iHeight-2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	private boolean isValid(float[] rgb) {
		return rgb[0] >= 0 && rgb[1] >=0 && rgb[2] >= 0;
	}

	private void paintUnknown(Component cmp, Graphics gr, int x, int y)
	{
		gr.setColor(Color.RED);
		// Two diagonals from corner to corner form the cross.
		gr.drawLine( x+0, y+0, x+iWidth-1, y+iHeight-1);
		gr.drawLine( x+iWidth-1, y+0, x+0, y+iHeight-1);
	}
	
	public void setCircle(boolean aCircle) {
		this.iCircle = aCircle;
	} //setCircle

} //IE_ColorIcon
