/*
 * A BorderLayout whose maximum size equals its preferred size along each packed axis and is
 * unbounded along the others.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

public class BG_TPackedBorderLayout extends BorderLayout
{
	private boolean mPackWidth;
	private boolean mPackHeight;
	
	public BG_TPackedBorderLayout(boolean packWidth, boolean packHeight)
	{
		mPackWidth = packWidth;
		mPackHeight = packHeight;
	}

	public Dimension maximumLayoutSize(Container container)
	{
		Dimension p = preferredLayoutSize(container);
		if (!mPackWidth)
		{
			// For example, with only packWidth set and a preferred size of 200x50, the result is
			// 200 wide and Integer.MAX_VALUE high.
			p.width = Integer.MAX_VALUE;
		}
		if (!mPackHeight)
		{
			p.height = Integer.MAX_VALUE;
		}
		return p;
	}
}
