/*
 * Read-only view of one grid: four boundaries, repeat counts and gaps in each direction, repeat
 * cell size, trim box clipping, bleed, rotation and stagger settings. The interface fixes no units
 * or ranges, and rotation and stagger mode are plain ints.
 */
package com.ralletor.bg.core.dpc.dfe_api;

public interface DFE_ISnRGrid
{
	public double getTopBoundary();
	
	public double getBottomBoundary();
	
	public double getLeftBoundary();
	
	public double getRightBoundary();
	
	public int getNumberOfHorizontalRepeats();
	
	public int getNumberOfVerticalRepeats();
	
	public double getHorizontalGap();
	
	public double getVerticalGap();
	
	public double getRepeatCellWidth();
	
	public double getRepeatCellHeight();
	
	public boolean isClipOnTrimBox();
	
	public double getBleed();
	
	public int getRotation();

	public int getStaggerMode();
	
	public boolean isPartialStaggering();
	
	public int getStaggerRepetition();
	
	public double getStaggerOffset();
}
