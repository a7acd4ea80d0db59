/*
 * Callbacks for option changes identified by panel ID, a show-TVI flag, and graph repaints.
 */
package com.ralletor.bg.core.dgc.editor;

interface COptionsHandler
{
	public int opionChanged(CAL_TOptionsPanelID iID, boolean iRegisterChange);
	public boolean getShowTVI();
	public void setShowTVI(boolean _showTVI);
	public void repaintGraphs();
}
