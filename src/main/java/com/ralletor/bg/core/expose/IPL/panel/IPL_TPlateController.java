/*
 * Reacts when a new plate setting is picked in the general panel's combo. It fetches that
 * setting's data from a server proxy for the host given by Finder. It then copies each non-empty
 * field into the shared options model and into the matching text field or combo of the panel. The
 * panel and model passed to the constructor are the shared state this listener writes to.
 */
package com.ralletor.bg.core.expose.IPL.panel;

import com.ralletor.bg.core.expose.IPL.Server.IPLS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;

//----------------------------------------------------------------------------
// IPL_TPlateController
//----------------------------------------------------------------------------
class IPL_TPlateController implements ItemListener {

	// fields
	private IPL_TGeneralPanel       iPanel;
	private TGF_TAbstractOptionsModel iModel;

	IPL_TPlateController(IPL_TGeneralPanel panel, TGF_TAbstractOptionsModel model) {
		iPanel = panel;
		iModel = model;
    }

	// methods
	public void itemStateChanged(ItemEvent e) {

		// Any exception after this point is only printed, so options already written before a
		// failure stay in place.
		try{
			// Only the SELECTED state change is handled. The DESELECTED event for the
			// previous item is ignored.
			if ( e.getStateChange()==ItemEvent.SELECTED ){		// ---------------------------- SELECTION
				String PlateSetting = (String)iPanel.iCIP3PlateSettingCombo.getSelectedItem();
				String Host = Finder.getHost();
				// A null or blank selection returns without changing the model.
				if ( PlateSetting == null ) return;
				PlateSetting = PlateSetting.trim();
				if ( PlateSetting.equals("") ) return;
				// A new proxy is built for each selection, using the host read just above.
				IPLS_TProxy Proxy = new IPLS_TProxy(Host);
				Hashtable Data=null;
				try{
					// If the fetch throws, PlateSettingFile is cleared and nothing else is
					// changed.
					Data = Proxy.GetCIPAdmData(PlateSetting);
				}catch(Exception ex){
					//Workarround that refresh the screen with the previous value of the Options
					// No previous value so remove the full_path for the plate setting file
					iModel.setOption("PlateSettingFile", "");
					return;
				}
				// If the model already holds this exact plate setting, the method returns so the
				// fields are not applied again, even though the data was already fetched.
				if ( iModel.getOption("PlateSettingFile").toString().equals(PlateSetting) ) return;

				// Each value below is copied only when it is non-empty. For example, if JobName is
				// "", the previous Cip_JobName option and job name text stay as they were.
				iModel.setOption("PlateSettingFile",PlateSetting);
				if ( !Data.get("JobName").toString().equals("")   ) {
					iModel.setOption("Cip_JobName",(String) Data.get("JobName"));
					iPanel.iCIP3JobName.setText((String) Data.get("JobName"));
				}
				if ( !Data.get("SheetName").toString().equals("") ) {
					iModel.setOption("Cip_SheetName",(String) Data.get("SheetName"));
					iPanel.iCIP3SheetName.setText((String) Data.get("SheetName"));
				}
				if ( !Data.get("JobCode").toString().equals("")  ) {
					iModel.setOption("Cip_JobCode",(String) Data.get("JobCode"));
					iPanel.iCIP3JobCode.setText((String) Data.get("JobCode"));
				}
				if ( !Data.get("Make").toString().equals("")     ) {
					iModel.setOption("Cip_Make",(String) Data.get("Make"));
					iPanel.iCIP3Make.setText((String) Data.get("Make"));
				}
				if ( !Data.get("Artist").toString().equals("")   ) {
					iModel.setOption("Cip_Artist",(String) Data.get("Artist"));
					iPanel.iCIP3Artist.setText((String) Data.get("Artist"));
				}
				if ( !Data.get("Customer").toString().equals("") ) {
					iModel.setOption("Cip_Customer",(String) Data.get("Customer"));
					iPanel.iCIP3Customer.setText((String) Data.get("Customer"));
				}
				if ( !Data.get("Software").toString().equals("") ) {
					iModel.setOption("Cip_Software",(String) Data.get("Software"));
					iPanel.iCIP3Software.setText((String) Data.get("Software"));
				}
				if ( !Data.get("Job_JobName").toString().equals("")) {
					// Job_JobName fills the OutputFileName option and the output filename field,
					// not a Cip_ option.
					iModel.setOption("OutputFileName",(String) Data.get("Job_JobName"));
					iPanel.iCIP3OutputFilename.setText((String) Data.get("Job_JobName"));
				}
				// PressConfigFile and PageSide are written only to the model here; their combos
				// are selected further down.
				if ( !Data.get("PressConfigFile").toString().equals("") ) {
					iModel.setOption("PressConfigFile",(String) Data.get("PressConfigFile"));
				}
				if ( !Data.get("PageSide").toString().equals("") ) {
					iModel.setOption("PageSide",(String) Data.get("PageSide"));
				}

				// The combo is selected only when the key is present and its value is non-empty,
				// with the raw value passed as the item.
				if(Data.containsKey("PressConfigFile") && !Data.get("PressConfigFile").toString().equals("")) {
					iPanel.iCIP3PressConfigCombo.setSelectedItem(Data.get("PressConfigFile"));
				}
				if(Data.containsKey("PageSide") && !Data.get("PageSide").toString().equals("")) {
					iPanel.iCIP3PageSideCombo.setSelectedItem(Data.get("PageSide"));
				}
			}
		} catch ( Exception ex ) { ex.printStackTrace(); }
	}
}
