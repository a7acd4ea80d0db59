/*
 * Read-only view of a template: its name, width and height, four margins, and its grids as a
 * collection of DFE_ISnRGrid.
 */
package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Collection;

public interface DFE_ISnRTemplate
{
	public String getName();
	
	public double getHeight();
	
	public double getWidth();

	public double getTopMargin();
	
	public double getBottomMargin();
	
	public double getLeftMargin();
	
	public double getRightMargin();
	
	public Collection<? extends DFE_ISnRGrid> getGrids();
}
