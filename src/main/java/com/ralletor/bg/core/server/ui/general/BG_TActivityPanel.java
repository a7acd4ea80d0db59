/*
 * Panel that shows the progress of one activity: an icon, a message, a progress bar with a cancel
 * button beside it, and two small info lines below, laid out with one reused GridBagConstraints.
 * The cancel button calls cancel(), which does nothing here and can be overridden by a subclass,
 * and then disables itself. The stage and info labels hide when they are empty and report zero
 * width, and the panel's preferred width is fixed at 400.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

public class BG_TActivityPanel extends JPanel
{
	private JLabel mIcon;
	private JLabel mMessage;
	private BG_TProgressBar mProgressBar;
	private JLabel mStage;
	private JLabel mProgressInfo;
	private JButton mCancelButton;


	public BG_TActivityPanel()
	{
		initialize();
		// A single space keeps the stage and info labels visible; setStage and setProgressInfo
		// hide a label only for null or "".
		setMessage(" ");
		setStage(" ");
		setProgressInfo(" ");
	}


	public void setIcon( Icon aIcon )
	{
		mIcon.setIcon(aIcon);
	}

	public void setMessage( String aMessage )
	{
		mMessage.setText(aMessage);
	}

	public JProgressBar getProgressBar()
	{
		return mProgressBar;
	}

	public void setStage( String aStage )
	{
		mStage.setText(aStage);
		mStage.setVisible( aStage != null && aStage.length() > 0 );
	}

	public void setProgressInfo( String aInfo )
	{
		mProgressInfo.setText(aInfo);
		mProgressInfo.setVisible( aInfo != null && aInfo.length() > 0 );
	}

	@SuppressWarnings("boxing")
	@Override
	public Dimension getPreferredSize()
	{
		Dimension hSize = super.getPreferredSize();
		// Height still comes from the layout; only the width is forced to 400, whatever the text
		// length.
		hSize.width = 400;
		return hSize;
	}

	/**
	 * Called when the user presses the cancel button.
	 */

	public void cancel()
	{
	}

    private void initialize()
	{
		setBorder(new EmptyBorder(10, 10, 10, 10));

		mIcon = new JLabel();
		mMessage = new JLabel();

		// Look and feels that honour "JComponent.sizeVariant" draw this control smaller; others
		// ignore the property.
		mMessage.putClientProperty("JComponent.sizeVariant", "small");

		mProgressBar = new BG_TProgressBar();

		mProgressBar.putClientProperty("JComponent.sizeVariant", "mini");
		mStage = new InfoLabel();

		mStage.putClientProperty("JComponent.sizeVariant", "mini");
		mProgressInfo = new InfoLabel();

		mProgressInfo.putClientProperty("JComponent.sizeVariant", "mini");
		mCancelButton = new JButton();

		// On Mac OS X the button shows a borderless grey icon with no focus; elsewhere it shows a
		// translated text caption.
		if (BG_TSystem.MAC_OS_X) {
			mCancelButton.setIcon(new BG_TImageIcon("remove-in-grey-circle"));
			mCancelButton.setBorderPainted(false);
			mCancelButton.setBorder(BorderFactory.createEmptyBorder());
			mCancelButton.setContentAreaFilled(false);
			mCancelButton.setFocusable(false);
		} else{ 
			mCancelButton.setText(Loc.translate("applications.caption.CANCEL"));
		}
		mCancelButton.addActionListener(new CancelAction());

		setLayout(new GridBagLayout());
		GridBagConstraints hGbc = new GridBagConstraints();
		hGbc.gridx = 0;
		hGbc.gridy = 0;
		// The icon sits in column 0 and spans rows 0 to 2 (message, bar, stage); the info line in
		// row 3 lies outside that span.
		hGbc.gridheight = 3;
		hGbc.fill = GridBagConstraints.HORIZONTAL;
		hGbc.insets.right = 13;
		add(mIcon, hGbc);

		hGbc.gridx = 1;
		hGbc.gridy = 0;
		hGbc.weightx = 1.0;
		hGbc.gridheight = 1;
		hGbc.insets.right = 0;
		hGbc.fill = GridBagConstraints.HORIZONTAL;
		add(mMessage, hGbc);

		// hGbc is reused, so each add keeps the earlier settings unless a setting is changed. Here
		// the bar goes to column 1, row 1, with a top inset of 3.
		hGbc.gridy++;
		hGbc.insets.top = 3;
		add(mProgressBar, hGbc);

		// The cancel button shares the bar's row in column 2; weightx 0 gives all spare width to
		// the bar.
		hGbc.gridx++;
		hGbc.insets.left = 5;
		hGbc.weightx = 0.0;
		add(mCancelButton, hGbc);

		// The stage label returns to column 1, row 2, and still has top inset 3 from the bar row.
		hGbc.gridx = 1;
		hGbc.gridy++;
		hGbc.insets.left = 0;
		add(mStage, hGbc);      

		hGbc.gridy++;
		hGbc.insets.top = 2;
		add(mProgressInfo, hGbc);
	}

	private class CancelAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			cancel();
			// Disabling the button stops repeated clicks from calling cancel() again; nothing in
			// this class enables it again.
			mCancelButton.setEnabled(false);
		}
	}

	/** This class is a JLabel with the minimum and preferred size ignoring the width
	 */

	@SuppressWarnings("boxing")
	private class InfoLabel extends JLabel
	{ 
		public Dimension getMinimumSize()
		{
			Dimension hSize = super.getMinimumSize();
			// A zero width keeps long text from widening the column; the label is clipped to the
			// width that the other components set.
			hSize.width = 0;
			return hSize;
		}

		public Dimension getPreferredSize()
		{
			Dimension hSize = super.getPreferredSize();
			hSize.width = 0;
			return hSize;
		}
	}
}
