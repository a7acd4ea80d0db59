package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.dev.clt.DEV_TAgentUtils;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JLabel;

/** 
 * Common panel that can be used for device settings. Defines a text field for the server
 * that can be used by the plugin panel elements
 *
 */
public class D_TCommonDeviceSettingsPanel extends D_TDeviceSettingsPanel {
	/** Text field containing the device server */
	private BG_TTextField mServer;
	
	/**
	 * Creates the panel
	 * 
	 * @param title
	 * @param device
	 * @param deviceProxy
	 */
	public D_TCommonDeviceSettingsPanel(String title, DEV_TDevice device, DEV_TProxy deviceProxy, JButton mAgentButton, BG_TParameterGroup paramGroup) {
		super(title, device, deviceProxy, mAgentButton);
		setOpaque(false);

		// Five columns sets only the preferred width of the field.
		mServer = new BG_TTextField(5);
		
		BG_TParameterGroup group = paramGroup;

		// 1. Use a new parameter group if none is given.
		if (null == group)
			group = new BG_TParameterGroup(true);
		
		// 2. Compose the complete add device panel.
		setLayout(new BG_TPageBoxLayout());
		
		// Without agent support the server row is the only one on the panel.
		if (isAgentFunctionalitySupported()) {
			BG_TParameterContainer agentPanel = new BG_TParameterContainer(group, getAgentPane(), getAgentLabel(), 1);
			add(agentPanel);
		}
		
		BG_TParameterContainer serverPanel = new BG_TParameterContainer(group, mServer,new JLabel(Loc.translate("devices.label.SERVER")), 1);
		add(serverPanel);
		mServer.getDocument().addDocumentListener(new D_TDeviceSettingsPanel.DocumentHandler());
		// Runs after the document listener is attached, so filling the field goes through the
		// handler as well.
		update();
	}

	protected BG_TTextField getServer() {
		return mServer;
	}
	
	/**
	 *  Updates the field texts to the current state of the device.
	 */
	private void update() {
		DEV_TDevice device = getDevice();
		if (device == null) return;
		String server;
		// split server and agent for devices on an agent or just show host for workstation devices
		if (DEV_TAgentUtils.isForAgent(device.getId2())) {
			String agent = DEV_TAgentUtils.getAgentNameFromUri(device.getId2());
			server = DEV_TAgentUtils.getDeviceHostFromUri(device.getId2());
			mServer.setText(server);
			getAgent().setText(agent);
			showAgentWarning(!isAgentAccessible(agent));
		}
		else {
			mServer.setText(device.getId2());
		}
	}

	/** @return a new device constructed with current dialog entries.
	 */
	@Override
	public DEV_TDevice createDevice() {
		DEV_TDevice newDevice = super.createDevice();
		// add the server setting to the ID2 or ID2@AGENT
		String server = getAgent().getText().trim();
		String deviceHost = mServer.getText().trim();
		String name = newDevice.getName();
		if (!server.isEmpty()) {
			if (name == null)
				newDevice.setName(deviceHost + " @ " + server);
			newDevice.setId2(DEV_TAgentUtils.buildAgentUriString(server,deviceHost));
		}
		else {
			if (name == null)
				newDevice.setName(deviceHost);
			newDevice.setId2(deviceHost);
		}
		// The returned device always carries a properties table, empty if none was set.
		if (newDevice.getProperties() == null) {
			newDevice.setProperties(new Hashtable<>());
		}
		return newDevice;
	}

	/**
	 * Checks if the data input by the user represents a valid device.
	 * 
	 * @return True if it is valid, false otherwise.
	 */
	@Override
	public boolean isDeviceValid() {
		// Only the server field is checked; the agent field may stay empty.
		return !mServer.getText().trim().isEmpty();
	}
}
