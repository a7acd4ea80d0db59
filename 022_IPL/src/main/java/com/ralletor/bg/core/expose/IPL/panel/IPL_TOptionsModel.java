/*
 * Options model for the IPL task. It reports the output section as disabled and allows public
 * parameters.
 */
package com.ralletor.bg.core.expose.IPL.panel;

import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.Component;

public class IPL_TOptionsModel extends TGF_TDefaultOptionsModel  {
	
    public boolean IsOutputSectionDisabled() {
        return true;
    }
	
	/**
	 * A launch proceeds only when both options are non-blank strings. A non-String value is caught
	 * and refused without a message. The plate is checked first, so at most one error is shown.
	 */
	public boolean OKToLaunch() {
		String lPlateName;
		String lPressConfig;
		try
		{
			lPlateName  = (String)getOption("PlateSettingFile");
			lPressConfig = (String)getOption("PressConfigFile");
		}
		catch (Exception e)
		{
			// options not readable as file names
			return false;
		}
		if ( ( lPlateName == null ) || lPlateName.trim().equals("") ) {
			Msg.error((Component)null, "Plate setting file not selected");
			return false;
		} 
		if ( ( lPressConfig == null ) || lPressConfig.trim().equals("") ) {
			Msg.error((Component)null, "Press Configuration file not selected");
			return false;
		} 
		return true;
   }
   
   public boolean getAllowPublicParameters() {
	     return true; 
   }
   
}
