/*
 * Swing panel that edits a Kongsberg table device's connection settings: server host, optional
 * agent, and optional hub client credentials. The constructor builds the fields, then update()
 * loads any existing device into them. createDevice() writes the host into Id2, wrapped in an
 * agent URI when an agent is named, and stores the hub flag, client id and encrypted client secret
 * as properties; update() reverses this mapping and decrypts the secret. isDeviceValid() requires
 * a server, and also a client id and secret when the hub box is checked.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceSettingsPanel;
import com.dorviza.server.dev.clt.DEV_TAgentUtils;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;
import com.dorviza.server.dev.tab.TAB_TEncryption;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JLabel;

public class D_TKongsbergTableSettingsPanel extends D_TDeviceSettingsPanel
{
	private BG_TTextField					mServer;
	private BG_TCheckBox					mKongsbergHub;
	private BG_TTextField					mClientId;
	private BG_TPasswordField				mClientSecret;
	
	public D_TKongsbergTableSettingsPanel(DEV_TDevice device, DEV_TProxy deviceProxy, JButton button, BG_TParameterGroup parameterGroup)
	{
		super("TAB", device, deviceProxy, button);
		
		setOpaque(false);
		
		// Sizes are in text columns: 15 for the host, 50 for the credentials.
		mServer = new BG_TTextField(15);
		mKongsbergHub = new BG_TCheckBox(Loc.translate("devices.checkbox.KONGSBERGHUB"));
		mClientId = new BG_TTextField(50);
		mClientSecret = new BG_TPasswordField(50);
		
		// Without a caller-supplied group, a new one is created so every container below shares
		// the same group.
		if (parameterGroup == null)
			parameterGroup = new BG_TParameterGroup(true);

		setLayout(new BG_TPageBoxLayout());
		
		if (isAgentFunctionalitySupported())
			add(new BG_TParameterContainer(parameterGroup, getAgentPane(), getAgentLabel(), 1));
		
		add(new BG_TParameterContainer(parameterGroup, mServer, new JLabel(Loc.translate("devices.label.SERVER")), 1));
		
		// Clicking the hub box re-evaluates which credential fields are enabled.
		mKongsbergHub.addActionListener(new HubActionHandler());

		// One listener instance observes edits in all three text fields.
		DocumentHandler dh = new DocumentHandler();
		mServer.getDocument().addDocumentListener(dh);
		mClientId.getDocument().addDocumentListener(dh);
		mClientSecret.getDocument().addDocumentListener(dh);
		
		add(new BG_TParameterContainer(parameterGroup, mKongsbergHub));
		add(new BG_TParameterContainer(parameterGroup, mClientId, new JLabel(Loc.translate("devices.label.CLIENT_ID")), 1));
		add(new BG_TParameterContainer(parameterGroup, mClientSecret, new JLabel(Loc.translate("devices.label.CLIENT_SECRET")), 1));
		
		if (isAgentFunctionalitySupported())
			add(new BG_TParameterContainer(parameterGroup, getAgentPane(), getAgentLabel(), 1));
		
		// update() runs last because it fills fields and toggles enabled states that must already
		// exist.
		updateAgentStatusIcon();
		
		update();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceSettingsPanel#createDevice()
	 */
	public DEV_TDevice createDevice()
	{
		// A name is generated only when the base device has none. For example, server "cutter01"
		// and agent "hall" give the name "cutter01 @ hall", and Id2 becomes the agent URI built
		// from both.
		DEV_TDevice device = super.createDevice();
		String agent = getAgent().getText().trim();
		String server = mServer.getText().trim();
		String name = device.getName();
		
		if (!agent.isEmpty())
		{
			if (name == null)
				device.setName(server + " @ " + agent);
			
			device.setId2(DEV_TAgentUtils.buildAgentUriString(agent, server));
		}
		else
		{
			if (name == null)
				device.setName(server);

			device.setId2(server);
		}
		
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		
		// With the hub unchecked, the client id and secret are stored as empty strings, so typed
		// credentials are discarded.
		boolean hub = mKongsbergHub.isSelected();
		properties.put("KongsbergHub", hub);
		properties.put("ClientId", hub ? mClientId.getText() : "");
		
		String password = "";
		if (hub)
		{
			try
			{
				// The secret is stored only in encrypted form. If encryption throws, an empty
				// secret is stored and the trace is printed.
				password = TAB_TEncryption.encryptSymmetric(mClientSecret.getText());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		properties.put("ClientSecret", password);
		
		device.setProperties(properties);
				
		return device;
	}
	
	private class HubActionHandler implements ActionListener
	{
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			updateEnabledState();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceSettingsPanel#isDeviceValid()
	 */
	public boolean isDeviceValid()
	{
		// The server and client id are trimmed before the emptiness check, but the secret is not.
		// A secret of a single space therefore passes, while an id of spaces fails.
		boolean valid = true;
		
		if (mServer.getText().trim().isEmpty())
			valid = false;
		else if (mKongsbergHub.isSelected() && (mClientId.getText().trim().isEmpty() || (mClientSecret.getPassword().length == 0)))
			valid = false;
		
		return valid;
	}
	
	/**
	 * Updates the dialog
	 */
	private void update()
	{
		// A null device means a new device; the fields stay empty and only the enabled state is
		// set.
		DEV_TDevice device = getDevice();
		
		if (device == null)
		{
			updateEnabledState();
			return;
		}
		
		// An agent URI in Id2 is split back into host and agent, and a warning is shown if that
		// agent is not accessible.
		if (DEV_TAgentUtils.isForAgent(device.getId2()))
		{
			String agent = DEV_TAgentUtils.getAgentNameFromUri(device.getId2());
			String server = DEV_TAgentUtils.getDeviceHostFromUri(device.getId2());
			
			mServer.setText(server);
			getAgent().setText(agent);
			
			showAgentWarning(!isAgentAccessible(agent));
		}
		else
			mServer.setText(device.getId2());
		
		// The box is checked only when the stored value is the Boolean.TRUE instance; a missing
		// property leaves it unchecked.
		mKongsbergHub.setSelected(device.getProperties().get("KongsbergHub") == Boolean.TRUE);
		
		String clientId = (String)device.getProperties().get("ClientId");
		if (clientId == null)
			clientId = "";
		
		mClientId.setText(clientId);
		
		// A stored secret that fails to decrypt is shown as an empty field, not as the stored
		// ciphertext.
		String password = (String)device.getProperties().get("ClientSecret");
		if (password == null)
			password = "";
		else
		{
			try
			{
				password = TAB_TEncryption.decryptSymmetric(password);
			}
			catch (Exception ex)
			{
				password = "";
				ex.printStackTrace();
			}
		}
		
		mClientSecret.setText(password);
		
		updateEnabledState();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceSettingsPanel#updateEnabledState()
	 */
	protected void updateEnabledState()
	{
		// Client id and secret are editable only while the hub box is checked.
		super.updateEnabledState();
		
		mClientId.setEnabled(mKongsbergHub.isSelected());
		mClientSecret.setEnabled(mKongsbergHub.isSelected());
	}
}
