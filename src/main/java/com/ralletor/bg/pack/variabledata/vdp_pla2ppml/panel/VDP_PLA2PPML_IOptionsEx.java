package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.beans.PropertyChangeListener;

/**
 * This extends the standard object for setting/getting the VDP step parameters with property change notification.
 */
public interface VDP_PLA2PPML_IOptionsEx extends VDP_PLA2PPML_IOptions
{
	///////////////////////////////////////////////////////////////
	//
	// Interface Methods
	//
	///////////////////////////////////////////////////////////////

	public void addPropertyChangeListener(String aOption, PropertyChangeListener aListener);
	/**
	 * Turns change notification on or off for one option, for the listeners added above.
	 */
	public void setFireEvent(String aOption, boolean aFire);

	public int getNrGrids();
	public void setGridIdx(int aIdx);
	public int getGridIdx();
	public void AddGrid();
	public void RemoveGrid();
	public BG_TURL getOneUpURL();
}
