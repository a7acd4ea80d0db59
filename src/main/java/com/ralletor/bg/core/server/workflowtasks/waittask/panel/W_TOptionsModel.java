/*
 * Options model for the wait task; it reports the output section as disabled.
 */
package com.ralletor.bg.core.server.workflowtasks.waittask.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

class W_TOptionsModel extends TGF_TDefaultOptionsModel 
{
	public boolean
	IsOutputSectionDisabled() { return true; }
}
