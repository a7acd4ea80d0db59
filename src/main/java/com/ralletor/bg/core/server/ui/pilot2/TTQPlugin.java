package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * TTQPlugin allows to show that there is an problem at the tgf-client to
 * communicate with the tgf-server. It shows a description of the problem.
 * TTQPlugin is a singleton.
 * 
 * 
 */
class TTQPlugin extends PL_IPlugin {
	/**
	 * singleton instance
	 */
	private static TTQPlugin sInstance = null;

	/**
	 * Returns the singleton instance.
	 */
	public static TTQPlugin getInstance() {
		// Lazy creation without synchronization; calls must come from a single thread such as the
		// event dispatch thread.
		if (sInstance == null) {
			sInstance = new TTQPlugin();
		}
		return sInstance;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#init(com.ralletor.bg.core.server
	 * .ui.pilot2.PL_IFrameContext)
	 */
	@Override
	public void init(PL_IFrameContext pFrameContext) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#show()
	 */
	@Override
	public void show() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#hide()
	 */
	@Override
	public void hide() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#destroy()
	 */
	@Override
	public void destroy() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#getPanel()
	 */
	@Override
	public JPanel getPanel() {
		// Unlike DummyErrorPlugin, a new panel and text area are built on every call, so each call
		// returns a distinct component.
		JPanel panel = new JPanel();
		if (BG_TSystem.MAC_OS_X) {
			panel.setOpaque(true);
			panel.setBackground(Color.WHITE);
		}

		JTextArea textfield = new JTextArea(Loc.translate("tgf.fatal.SERVERUNREACHABLE",
				"EventBroker"));
		textfield.setEditable(false);
		// Runs after the macOS branch, so on macOS the text area matches the white panel,
		// elsewhere the panel's default background.
		textfield.setBackground(panel.getBackground());

		if (BG_TSystem.MAC_OS_X) {
			textfield.setFont(textfield.getFont().deriveFont(Font.BOLD));
			textfield.setForeground(new Color(0x808080));
		}

		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		// Default constraints give no fill or weight, so the text area keeps its preferred size
		// and sits centred in the panel.
		gbl.setConstraints(textfield, gbc);
		panel.add(textfield);

		return panel;
	}
}
