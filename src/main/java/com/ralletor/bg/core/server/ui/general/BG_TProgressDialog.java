/*
 * Builds a progress dialog on top of the alert dialog. A grid-bag panel holds a progress bar, a
 * stage label and an info label in rows 0 to 2, and it becomes the dialog's optional content.
 * Callers may put one extra component in row 3. The label setters hide a label whose text is null
 * or empty, so its row takes no space.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

public class BG_TProgressDialog extends BG_TAlertDialog {
	
	private BG_TProgressBar mProgressBar;
	private JLabel mStage;
	private JLabel mProgressInfo;
	/**
	 * The caller's component now in row 3, kept so the next call can remove it before adding its
	 * replacement.
	 */
	private Component mOptionalProgressContent;
	
	public BG_TProgressDialog(Window owner) {
		super(owner);
		intialize();
	}
	
	public JProgressBar getProgressBar() {
		return mProgressBar;
	}
	
	public void setStage(String stage) {
		mStage.setText(stage);
		mStage.setVisible((stage != null) && (stage.length() > 0));
	}

	public void setProgressInfo(String progressInfo) {
		mProgressInfo.setText(progressInfo);
		mProgressInfo.setVisible((progressInfo != null) && (progressInfo.length() > 0));
	}
	
	public void setOptionalProgressContent(Component optionalProgressContent) {
		// The cast relies on the optional content still being the panel that intialize installed.
		if (mOptionalProgressContent != null) {
			((JPanel)getOptionalContent()).remove(mOptionalProgressContent);
		}
		
		mOptionalProgressContent = optionalProgressContent;
		
		if (mOptionalProgressContent != null) {
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 3;
			gbc.weightx = 1;
			// Weights of 1 let this row take the panel's spare width and height, unlike the fixed
			// rows above it.
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.BOTH;
			((JPanel)getOptionalContent()).add(mOptionalProgressContent, gbc);
		}
	}
	
	private void intialize() {
		this.setTitleVisible(true);
		
		// Outside macOS the dialog shows its title but no icon.
		if (!BG_TSystem.MAC_OS_X) {
			this.setIcon(null);
		}
		
		mProgressBar = new BG_TProgressBar();
		
		mStage = new InfoLabel();
		mProgressInfo = new InfoLabel();
		
		JPanel optionalProgressContent = new JPanel();
		optionalProgressContent.setLayout(new GridBagLayout());
		if (!BG_TSystem.MAC_OS_X) {
			optionalProgressContent.setBorder(new EmptyBorder(5, 0, 0, 0));
		}
		
		GridBagConstraints gbc;
		
		// One constraints object serves all three rows. GridBagLayout copies constraints when a
		// component is added, so changing gridy and insets afterwards only affects the later rows.
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		optionalProgressContent.add(mProgressBar, gbc);
		gbc.gridy = 1;
		gbc.insets.top = 3;
		optionalProgressContent.add(mStage, gbc);
		gbc.gridy = 2;
		gbc.insets.top = 2;
		optionalProgressContent.add(mProgressInfo, gbc);
		
		this.setOptionalContent(optionalProgressContent);
	}

	/**
	 * Labels that report zero minimum and preferred width, so long stage or info text never widens
	 * the dialog; each label gets only the width its row's horizontal fill gives it.
	 */
	private class InfoLabel extends JLabel {
		public InfoLabel() {
			// Asks look and feels that honour this client property to draw the text in their small
			// size.
			this.putClientProperty("JComponent.sizeVariant", "small");
		}
		
		@Override
		public Dimension getMinimumSize() {
			Dimension minSize = super.getMinimumSize();
			minSize.width = 0;
			return minSize;
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension prefSize = super.getPreferredSize();
			prefSize.width = 0;
			return prefSize;
		}
	}
	
}
