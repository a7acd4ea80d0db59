package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.widget.WFE_TGridWidget;

import java.awt.Point;

/**
 * Helpers for placing nodes on the scene.
 */
public class WFE_TSceneUtils
{
	private WFE_TSceneUtils()
	{
	}

	/**
	 * @return the grid point nearest to the given location, e.g. (37, 12) gives (32, 16) on a
	 *         16 x 16 grid
	 */
	public static Point snapNodeToGrid(Point aLocation)
	{
		int w = WFE_TGridWidget.GRID_SIZE.width;
		int h = WFE_TGridWidget.GRID_SIZE.height;
		return new Point(Math.round((float) aLocation.x / w) * w, Math.round((float) aLocation.y / h) * h);
	}
}
