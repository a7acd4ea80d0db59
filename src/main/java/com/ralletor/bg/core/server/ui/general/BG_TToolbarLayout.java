/*
 * Lays toolbar children out left to right, with no limit on total width but with the box's own
 * maximum height, so a toolbar can stretch across its parent without growing taller.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BoxLayout;

public class BG_TToolbarLayout extends BoxLayout
{
	public BG_TToolbarLayout(Container target)
	{
		super(target, BoxLayout.LINE_AXIS);
	}

	@Override public Dimension maximumLayoutSize(Container target)
	{
		return new Dimension(Integer.MAX_VALUE, super.maximumLayoutSize(target).height);
	}
}
