package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;

/**
 * Border for creating a canvas with selectable sides
 */
public class BG_TSideBorder extends LineBorder
{

	private boolean iLeft, iTop, iRight, iBottom;



	/**
	 * Creates a border with the specified color,
	 * thickness and side selection
	 */
	public BG_TSideBorder(Color color,
			int thickness, boolean left, boolean top, boolean right,
			boolean bottom)
	{
		super(color, thickness);

		iLeft   = left;
		iTop    = top;
		iRight  = right;
		iBottom = bottom;
	}


	@Override
	public void paintBorder(Component c, Graphics g, int x, int y,	int width, int height)
	{
		// The caller's color is put back at the end because the same Graphics goes on to paint the
		// component.
		Color oldColor = g.getColor();
		g.setColor(lineColor);

		// If all sides are drawn is it possible to use drawRoundRect.
		// drawRoundRect has another behavior then drawLine, therefore
		// draw it seperate in this case.
		if (iLeft && iRight && iBottom && iTop) {
			// Each pass draws one 1-pixel ring inset by i. For example, thickness 2 on a 10x6 area
			// draws a 9x5 rectangle and then a 7x3 one.
			for(int i = 0; i < thickness; i++)  {
				if (!roundedCorners) {
					g.drawRect(x+i, y+i, width-i-i-1, height-i-i-1);
				}
				else {
					g.drawRoundRect(x+i, y+i, width-i-i-1, height-i-i-1, thickness, thickness);
				}
			}
		}
		else {
			// Partial borders are drawn with lines, one pixel row or column per pass, each pass
			// moving inward.
			if (iLeft) {
				for (int i = 0; i < thickness; i++) {
					g.drawLine(
							x + i,
							y + i,
							x + i,
							height - i - i - 1);
				}
			}
	
			if (iRight) {
				for (int i = 0; i < thickness; i++) {
					g.drawLine(
							width - i - i - 1,
							y + i,
							width - i - i - 1,
							height - i - i - 1);
				}
			}
	
			if (iBottom) {
				for (int i = 0; i < thickness; i++) {
					g.drawLine(
							x + i,
							height - i - i - 1,
							width - i - i - 1,
							height - i - i - 1);
				}
			}
	
			if (iTop) {
				for (int i = 0; i < thickness; i++) {
					g.drawLine(x + i, y + i, width - i - i - 1, y + i);
				}
			}
		}

		g.setColor(oldColor);
	}

}
