/*
 * Asks the user for a device category, then shows a modal dialog whose content is the settings
 * panel for that category, and returns the device that was added through the device proxy. The
 * static editDevice call blocks on setVisible until the dialog closes, then reads the result that
 * yes() stored. The yes button steps through the panel's pages while hasNext reports more,
 * relabelling itself Continue or Add. On the last page it builds the device, checks the name
 * length for two categories and submits it. On errors it shows a message and returns without
 * calling super.yes().
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.D_TCDIDeviceSettingsPanel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.egidp.D_TEGIDPSettingsPanel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.genidp.D_TGENIDPSettingsPanel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.hpidp.D_THPIDPSettingsPanel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.D_TKongsbergTableSettingsPanel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.tiff.D_TTIFFDeviceSettingsPanel;
import com.dorviza.server.dev.clt.DEV_EException;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.Window;

/**
 * This class implements a dialog to add a new device
 */
public class D_TDeviceEditDialog extends BG_TAlertDialog {				
	
	// the device proxy
	private DEV_TProxy mDeviceProxy = null;
			
	// the resulting device
	private DEV_TDevice mDevice = null;
	
	// the card to edit the device properties
	private D_TAbstractDeviceSettingsPanel mSettingsCard = null; 		
			
	/**
	 * @param parent
	 * @param deviceProxy
	 */
	public static DEV_TDevice editDevice(final Window parent, final DEV_TProxy deviceProxy, final CFS_TProxy configProxy, final FS_TProxy fileProxy)
	{
		// Category selection happens in its own dialog; a null result means no category was
		// chosen, so no edit dialog is built and null is returned.
		final String categoryName = D_TDeviceCategoryDialog.selectCategory(parent); 
		if (categoryName == null)
			return null;
		D_TDeviceEditDialog dialog = new D_TDeviceEditDialog(parent, deviceProxy, configProxy, fileProxy, categoryName);						
		// The constructor makes the dialog modal, so this call blocks until it closes; getDevice
		// then returns mDevice, which is set only by a successful add in yes().
		dialog.setVisible(true);									
		return dialog.getDevice();
	}
	
	/**
	 * @param parent
	 * @param deviceProxy
	 */
	private D_TDeviceEditDialog(final Window parent, final DEV_TProxy deviceProxy, final CFS_TProxy configProxy, final FS_TProxy fileProxy, final String categoryName)
	{ 
		super(parent);
		setModal(true);
		mDeviceProxy = deviceProxy;					
		// categoryName must be one of these six values, because mSettingsCard is dereferenced
		// below without a null check.
		if ("CDI".equals(categoryName)) {
			setMessage(Loc.translate("devices.message.ADD_CDI_IMAGER"));
			setInfo(Loc.translate("devices.info.CONFIGURE_CDI_IMAGER"));
			// Each panel receives the yes button. HPIDP, EGIDP and GENIDP panels also receive this
			// dialog, CDI and Kongsberg panels receive null, and the TIFF panel gets the config
			// and file proxies plus true.
			mSettingsCard = new D_TCDIDeviceSettingsPanel(null, deviceProxy, getYesButton(), null);
			setTitle(Loc.translate("devices.title.NEW_CDI_IMAGER"));
		}
		else if ("TIFF".equals(categoryName)) {
			setMessage(Loc.translate("devices.message.ADD_TIFF_DEVICE"));
			setInfo(Loc.translate("devices.info.CONFIGURE_TIFF_DEVICE"));
			mSettingsCard = new D_TTIFFDeviceSettingsPanel(null, deviceProxy, configProxy, fileProxy, getYesButton(), true);
			setTitle(Loc.translate("devices.title.NEW_TIFF_DEVICE"));			
		}
		else if ("TAB".equals(categoryName)) {
			setMessage(Loc.translate("devices.message.ADD_KONGSBERG_TABLE"));
			setInfo(Loc.translate("devices.info.CONFIGURE_KONGSBERG_TABLE"));
			mSettingsCard = new D_TKongsbergTableSettingsPanel(null, deviceProxy, getYesButton(), null);
			setTitle(Loc.translate("devices.title.NEW_KONGSBERG_TABLE"));
		}
		else if ("HPIDP".equals(categoryName)) {
			setMessage(Loc.translate("devices.message.ADD_HPIDP_DEVICE"));
			setInfo(Loc.translate("devices.info.CONFIGURE_HPIDP_DEVICE"));
			mSettingsCard = new D_THPIDPSettingsPanel(null, deviceProxy, getYesButton(), this);
			setTitle(Loc.translate("devices.title.NEW_HPIDP_DEVICE"));
		}
		else if ("EGIDP".equals(categoryName)) {
			setMessage(Loc.translate("devices.message.ADD_EGIDP_DEVICE"));
			setInfo(Loc.translate("devices.info.CONFIGURE_EGIDP_DEVICE"));
			mSettingsCard = new D_TEGIDPSettingsPanel(null, deviceProxy, getYesButton(), this);
			setTitle(Loc.translate("devices.title.NEW_EGIDP_DEVICE"));
		}
		else if ("GENIDP".equals(categoryName)) {
			setMessage(Loc.translate("devices.message.ADD_GENIDP_DEVICE"));
			setInfo(Loc.translate("devices.info.CONFIGURE_GENIDP_DEVICE"));
			mSettingsCard = new D_TGENIDPSettingsPanel(null, deviceProxy, getYesButton(), this);
			setTitle(Loc.translate("devices.title.NEW_GENIDP_DEVICE"));			
		}
		
		setOptionalContent(mSettingsCard);		
		// The first label depends on the panel: a panel with further pages starts with Continue,
		// and a single-page panel starts with Add.
		if (mSettingsCard.hasNext())
			getYesButton().setText(Loc.translate("applications.caption.CONTINUE"));
		else
			getYesButton().setText(Loc.translate("applications.caption.ADD"));
		getYesButton().setVisible(true);
		// Yes starts disabled, and nothing in this class enables it again.
		getYesButton().setEnabled(false);
		getCancelButton().setVisible(true);	
		pack();
		// The packed size becomes the minimum, so the dialog cannot be shrunk below its content.
		setMinimumSize(getSize());
		// A null argument centres the dialog on the screen.
		setLocationRelativeTo(null);    		
	}
	
	/** 
	 * show the next panel or add the device
	 * @see com.ralletor.bg.core.server.ui.general.BG_TAlertDialog#yes()
	 */
	public void yes()
	{
		// This reads back the same panel that was set as the optional content in the constructor.
		D_TAbstractDeviceSettingsPanel settingsCard = (D_TAbstractDeviceSettingsPanel) getOptionalContent();
		if (settingsCard.hasNext())
		{
			// Advances one page, then recomputes the label, so the last page shows Add and the
			// next click takes the else branch.
			settingsCard.next();
			if (settingsCard.hasNext())				
				getYesButton().setText(Loc.translate("applications.caption.CONTINUE"));
			else
				getYesButton().setText(Loc.translate("applications.caption.ADD"));
		}
		else
		{
    		try
    		{
    			DEV_TDevice device = settingsCard.createDevice();
        		// Only CDI and TIFF names are limited, and the trimmed length is what counts. A
        		// 65-character name shows an error and returns before the proxy is called, while
        		// 64 passes. A null name skips the check.
        		if (("CDI".equals(device.getCategory()) || "TIFF".equals(device.getCategory())) && device.getName() != null && device.getName().trim().length() > 64) {        			
        			Msg.error(this, Loc.translate("devices.message.DEVICE_NAME_TOO_LONG"));         			
        			return;
        		}
    			// The device returned by the proxy, not the locally built one, becomes the
    			// dialog's result.
    			mDevice = mDeviceProxy.addDevice(device);
    		}
    		catch (DEV_EException.DeviceNameExists e)
    		{
    			// A duplicate name gets its own message; returning here leaves mDevice unset and
    			// the dialog unconfirmed.
    			Msg.error(this, Loc.translate("devices.message.DEVICE_NAME_EXISTS"));	
    			return;
    		}
			catch (Exception e)
			{
				e.printStackTrace();				    			
    			// Any other failure is printed and shown with the exception's localized message.
    			Msg.exerr(this, Loc.translate("devices.message.ADDING_DEVICE_FAILED"), e.getLocalizedMessage(), e);
    			return;
    		}		
			// Reached only after addDevice returned without throwing.
			super.yes();
		}
	}

    /**
     * @return the Device
     */
    private DEV_TDevice getDevice()
    {
		// This is null when the dialog was cancelled or no add succeeded.
		return mDevice; 
    }   
}
