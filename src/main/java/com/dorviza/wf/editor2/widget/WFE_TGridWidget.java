package com.dorviza.wf.editor2.widget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Background widget that draws the grid nodes snap to, over the whole visible scene.
 */
public class WFE_TGridWidget extends Widget
{
	/** Size of a grid cell. */
	public static final Dimension GRID_SIZE = new Dimension(16, 16);

	private static final Color GRID_COLOR = new Color(232, 232, 240);

	public WFE_TGridWidget(Scene aScene)
	{
		super(aScene);
		setVisible(false);
	}

	@Override
	protected Rectangle calculateClientArea()
	{
		// A 1×1 client area keeps the widget from adding to the scene's size; paintWidget draws
		// outside it, across the scene bounds.
		return new Rectangle(0, 0, 1, 1);
	}

	@Override
	protected void paintWidget()
	{
		Graphics2D g = getGraphics();
		Rectangle area = getScene().getBounds();
		if (area == null)
			return;
		g.setColor(GRID_COLOR);
		// Rounds the start down to a grid line. For x = 37: 37 % 16 = 5, so the first line is at
		// 32. Java's % keeps the sign, so for x = -37 the first line is at -32.
		int x0 = area.x - area.x % GRID_SIZE.width;
		int y0 = area.y - area.y % GRID_SIZE.height;
		for (int x = x0; x < area.x + area.width; x += GRID_SIZE.width)
			g.drawLine(x, area.y, x, area.y + area.height);
		for (int y = y0; y < area.y + area.height; y += GRID_SIZE.height)
			g.drawLine(area.x, y, area.x + area.width, y);
	}
}
