/*
 * Provides a fixed-size Swing icon that paints itself as one solid rectangle in a single colour,
 * at the position Swing passes in.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A simple Icon like a rectangle
 */
class PS_InkIcon implements Icon
{
	private Color patchColor;
	private int mWidth;
	private int mHeight;
	
	public PS_InkIcon ( int width, int height, Color color )
	{
		mWidth = width;
		mHeight = height;
		patchColor = color;
	}
	
	@Override
	public void paintIcon( Component comp, Graphics g, int x, int y )
	{
		// The graphics colour is left set to the patch colour after painting.
		g.setColor( patchColor );
		g.fillRect( x, y , mWidth, mHeight );
	}
	
	@Override
  public int getIconWidth()
	{
		return mWidth;
	}

	@Override
  public int getIconHeight()
	{
		return mHeight;
	}
}
