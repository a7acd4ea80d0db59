package com.ralletor.bg.print.impose.imp2ft.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

class imp2ft_TOptionsModel extends TGF_TDefaultOptionsModel {
   /**
    * Forces the panel to disable the output section
    */
	public boolean IsOutputSectionDisabled(){
		// Returns constant true, so the output section stays disabled whatever options are set.
		return true;
	}
}
