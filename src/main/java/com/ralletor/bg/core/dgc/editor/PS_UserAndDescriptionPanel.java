/*
 * Builds a one-row form: a label and a single-line field for the user name, then a label and a
 * wrapping text area for the reason. The constructor fills both inputs and leaves them enabled;
 * setReadOnly toggles both together, setUserDescription refills them, and the getters return the
 * current text.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Displays the user and a description string in an editable Panel
 */
class PS_UserAndDescriptionPanel extends JPanel
{
	private JTextField mUser;
	private JTextArea mDescription;
	
	public PS_UserAndDescriptionPanel(String user,String description)
	{
		JLabel jLabel1 = new JLabel(Loc.translate("dgceditor.prsync.label.changedby"));
		String userStr = user;
		// fall back to the logged-in user name
		if (userStr==null || userStr.isEmpty()) userStr = System.getProperty("user.name");
		mUser = new JTextField(userStr, 10);
		// Pinning the minimum and maximum to the preferred size stops BoxLayout from resizing the
		// user field, so spare row width goes to the description.
		mUser.setMinimumSize(mUser.getPreferredSize());
		mUser.setMaximumSize(mUser.getPreferredSize());
		JLabel jLabel2 = new JLabel(Loc.translate("dgceditor.prsync.label.reason"));
		mDescription = new JTextArea(description ,1, 20);
		mDescription.setLineWrap(true);
		mDescription.setBorder(mUser.getBorder());
		// The description's height is capped at its preferred height, so it only widens in the
		// row.
		mDescription.setMaximumSize(new Dimension(32767, mDescription.getPreferredSize().height));

		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS)); 
		add(jLabel1);
		add(Box.createHorizontalStrut(5));
		add(mUser);
		add(Box.createHorizontalStrut(10));
		add(jLabel2);
		add(Box.createHorizontalStrut(5));
		add(mDescription);

		setReadOnly(false);
	}
	public void setReadOnly(boolean readOnly)
	{
		// Read-only is done by disabling both inputs.
		mUser.setEnabled(!readOnly);
		mDescription.setEnabled(!readOnly);
	}
	public void setUserDescription(String user,String description)
	{
		mUser.setText(user);
		mDescription.setText(description);
	}
	public String getUser() { return mUser.getText(); }
	public String getDescription() { return mDescription.getText(); }
	
};
