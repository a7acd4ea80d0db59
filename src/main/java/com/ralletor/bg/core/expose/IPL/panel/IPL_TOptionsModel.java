/*
 * Options model that reports the output section as disabled, allows public parameters, and permits
 * launch only when both the plate setting and press configuration options are set.
 */
package com.ralletor.bg.core.expose.IPL.panel;

import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.Component;

public class IPL_TOptionsModel extends TGF_TDefaultOptionsModel {

    public boolean IsOutputSectionDisabled(){return true;}
	
	public boolean OKToLaunch()
	{
		String plateSetting;
		String pressConfig;
		
		try {
			plateSetting = (String)getOption("PlateSettingFile");
			pressConfig = (String)getOption("PressConfigFile");
		} catch( Exception _e )
		{
			return false;
		}
		
		// A whitespace-only value counts as unset; an error dialog is shown.
		if(plateSetting==null || plateSetting.trim().isEmpty()){
			Msg.error((Component) null,"Plate setting file not selected", new Object[0]);
			return false;
		}
		if(pressConfig==null || pressConfig.trim().isEmpty()){
			Msg.error((Component) null,"Press Configuration file not selected", new Object[0]);
			return false;
		}
		return true;
	}
    
	public boolean getAllowPublicParameters(){return true;} 
}
