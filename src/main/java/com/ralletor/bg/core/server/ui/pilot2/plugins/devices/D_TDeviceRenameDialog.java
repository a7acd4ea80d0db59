/*
 * Shows a modal dialog that lets the user rename a device and sends the new name to the server
 * through the proxy. The static rename call builds the dialog, blocks while it is visible, and
 * returns the same device object, which keeps the new name only when the update succeeded. yes()
 * changes the device in place first, then validates and updates it. Every failure path restores
 * the previous name, and for TIFF devices the previous second id, then returns without closing. A
 * document listener keeps the confirm button disabled while the field is empty.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.dev.clt.DEV_EException;
import com.dorviza.server.dev.clt.DEV_TAgentUtils;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class D_TDeviceRenameDialog extends BG_TOptionDialog
{	
	//------------------------------------------------------------------------
	// Constant(s)
	//------------------------------------------------------------------------
	
	//NONE
	
	//------------------------------------------------------------------------
	// Local static attribute(s)
	//------------------------------------------------------------------------
	
	//NONE
	
	//------------------------------------------------------------------------
	// Local attribute(s)
	//------------------------------------------------------------------------
	
	private DEV_TDevice mDevice;
	private DEV_TProxy mProxy;
	private BG_TTextField mName;
	
	//------------------------------------------------------------------------
	// Static method(s)
	//------------------------------------------------------------------------
	
	public static DEV_TDevice rename(Window window, DEV_TDevice device, DEV_TProxy proxy)
	{
		// The dialog is modal, so setVisible blocks until yes or cancel closes it, and the device
		// read afterwards reflects the outcome.
		D_TDeviceRenameDialog d = new D_TDeviceRenameDialog(window, device, proxy);
		d.setVisible(true);
	
		return d.getDevice();
	}
	  
	//------------------------------------------------------------------------
	// Constructor(s)
	//------------------------------------------------------------------------
	
	private D_TDeviceRenameDialog(Window window, DEV_TDevice device, DEV_TProxy proxy)
	{
		super(window);
		initialize(proxy, device);
	}
	
	//------------------------------------------------------------------------
	// Local method(s)
	//------------------------------------------------------------------------

	/**
	 * Override to rename the device before closing the dialog; the dialog
	 * stays open if the rename fails.
	 */
	@Override
	public void yes()
	{
		// The original name and second id are captured before any change so that every failure
		// branch can roll the device back.
		String name = mName.getText();
		String name0 = mDevice.getName();
		String id0 = mDevice.getId2();
		
		// An unchanged name skips the server update and simply closes the dialog.
		if(!name.equals(name0))
		{
			mDevice.setName(name);
			
			// For TIFF devices the second id follows the name: if it is an agent URI, it is
			// rebuilt with the same agent and the new name; otherwise it becomes the bare name.
			if("TIFF".equals(mDevice.getCategory()))				
			{
				String agent = DEV_TAgentUtils.getAgentNameFromUri(mDevice.getId2());
				if(agent == null) {
					mDevice.setId2(name);
				} else {
					mDevice.setId2(DEV_TAgentUtils.buildAgentUriString(agent, name));
				}
			}
			
			// The limit applies to the trimmed name for CDI and TIFF devices only, so a
			// 65-character name is rejected before any server call while a 64-character one
			// passes.
			if(("CDI".equals(mDevice.getCategory()) || "TIFF".equals(mDevice.getCategory())) && mDevice.getName() != null && mDevice.getName().trim().length() > 64)
			{
				Msg.error(this, Loc.translate("devices.message.DEVICE_NAME_TOO_LONG"));
				mDevice.setName(name0);
				
				if("TIFF".equals(mDevice.getCategory()))
					mDevice.setId2(id0);//Restore ID
				return;
			}
			
        	try
        	{
        		// The device is sent already holding the new name and, for TIFF, the rebuilt id.
        		mProxy.updateDevice(mDevice);
        		
        	}
        	catch (DEV_EException.DeviceNameExists e)
        	{
        		// A name clash gets its own message; the rollback and the return keep the dialog
        		// open for another attempt.
        		Msg.error(this, Loc.translate("devices.message.DEVICE_NAME_EXISTS"));
				mDevice.setName(name0);
				
				if("TIFF".equals(mDevice.getCategory()))
					mDevice.setId2(id0);//Restore ID
				return;
				
        	}	
			catch (Exception e) 
        	{
        		// Any other failure is logged and rolled back, and the exception's text is shown
        		// to the user.
        		e.printStackTrace();
        		mDevice.setName(name0);
        				
        		if("TIFF".equals(mDevice.getCategory()))
        			mDevice.setId2(id0);//Restore ID
        		Msg.exerr(this, Loc.translate("devices.message.FAILED_TO_RENAME_DEVICE"), e.getLocalizedMessage(), e);
        		return;
        	}
		} 
		// Reached only when the name is unchanged or the update succeeded.
		super.yes(); //Close dialog
	}
	
	private DEV_TDevice getDevice()
	{
		return mDevice;
	}
	
	/**
	 * Initializes this component.
	 */
	
	private void initialize( DEV_TProxy proxy, DEV_TDevice device)
	{
		mDevice = device;
		mProxy = proxy;
		
		setModal(true);
		setTitle(Loc.translate("devices.title.RENAME_DEVICE"));

		setResizable(false);
		
		// The listener is attached before the text is set, so filling in the current name below
		// runs the first enable check.
		mName = new BG_TTextField(30);
		mName.getDocument().addDocumentListener(new DocumentHandler());
		
		BG_TParameterGroup group = new BG_TParameterGroup(true);
		BG_TParameterContainer container = new BG_TParameterContainer(group, mName, 
				new JLabel(Loc.translate("applications.lab.NAME")), 1);
		
		setContent(container);
		
		getYesButton().setText(Loc.translate("applications.caption.RENAME"));
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		 
		String name = device.getName();
		mName.setText(name);
		 // Selecting everything lets typing replace the old name at once.
		 mName.selectAll();
		 
		 pack();
		 // A null reference centres the dialog on the screen.
		 setLocationRelativeTo(null);
	}
	
	
	//------------------------------------------------------------------------
	// Inner class(es)
	//------------------------------------------------------------------------
	
	private class DocumentHandler implements DocumentListener
	{
		public void insertUpdate(DocumentEvent e)
		{
			update();
		}
		 
		public void removeUpdate(DocumentEvent e)
		{
			update();
		}
		 
		public void changedUpdate(DocumentEvent e)
		{
			update();
		}
		 
		private void update()
		{
			// Any non-empty text enables the button, even spaces only; the trimmed length is
			// checked later in yes().
			getYesButton().setEnabled(mName.getText() != null && mName.getText().length() > 0);
		}
	}
}
