package com.ralletor.bg.core.server.ui.pilot2;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dummy error plugin class. This plugin shows the user a message describing
 * the problem that occurred instead of the real contents.
 * This is a singleton class.
 * 
 * 
 */
class DummyErrorPlugin extends PL_IPlugin {

	/**
	 * singleton instance
	 */
	private static DummyErrorPlugin sInstance = null;

	/**
	 * JLabel containing error message
	 */
	private JLabel iLabel = null;

	/**
	 * JPanel which will be returned by getPanel method
	 */
	private JPanel iPanel = null;

	/**
	 * Returns the singleton instance. Instantiate this plug-in if not done yet.
	 * 
	 * @param pErrorInfo
	 *            the error message to be shown
	 * 
	 */

	public static DummyErrorPlugin getInstance(String pErrorInfo) {
		if (sInstance == null) {
			sInstance = new DummyErrorPlugin();
		}
		// The text is replaced on every call, so the single shared instance always shows the
		// latest error and earlier messages are lost.
		sInstance.SetText(pErrorInfo);
		return sInstance;
	}

	/**
	 * Creates a new {@link DummyErrorPlugin}.
	 */

	DummyErrorPlugin() {
		iLabel = new JLabel();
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

	/**
	 * Sets the text to be shown by this dummy plug-in.
	 * 
	 * @param pText
	 *            The String containing the message
	 */
	private void SetText(String pText) {
		iLabel.setText(pText);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#getPanel()
	 */
	@Override
	public JPanel getPanel() {
		// Built once and reused; later SetText calls still show here because iLabel is the same
		// label object added below.
		if (iPanel == null) {
			iPanel = new JPanel(new GridBagLayout());
			JLabel intro = new JLabel(
					"Could not show the contents due to the following exception : ");
			GridBagConstraints con = new GridBagConstraints();
			con.weightx = 1;
			con.fill = GridBagConstraints.HORIZONTAL;
			iPanel.add(intro, con);
			// The message label goes in the second row, and weighty 1 gives it all spare vertical
			// space while the intro row keeps its height.
			con.gridy = 1;
			con.weighty = 1;
			con.fill = GridBagConstraints.BOTH;
			iPanel.add(iLabel, con);
		}
		return iPanel;
	}

	/**
	 * This takes a PL_IPlugin, so it overloads Object.equals and is chosen only when the
	 * argument's static type is PL_IPlugin; any DummyErrorPlugin gives true, null gives false.
	 */
	public boolean equals(PL_IPlugin pOtherPlugin) {
		boolean result = false;

		if (pOtherPlugin instanceof DummyErrorPlugin) {
			result = true;
		}
		return result;
	}
}
