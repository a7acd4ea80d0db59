/*
 * Builds a modal, non-resizable alert dialog inside BG_TOptionDialog's content area. The layout is
 * a GridBagLayout panel with an icon in column 0 and, in column 1, a message, a smaller info text
 * and an optional extra component in rows 0, 1 and 2. Each text row stays hidden until it gets
 * non-empty text, and the icon stays hidden while it is null. The title is stored apart from what
 * the window shows, so on Mac OS X, where titles start hidden, setTitle only records it until
 * setTitleVisible(true) applies it.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * This is a generic alert dialog with an icon and title and a small text area.
 */
public class BG_TAlertDialog extends BG_TOptionDialog {
	
	/**
	 * Spans all three rows in column 0 and starts hidden; initialize makes it visible through
	 * setIcon.
	 */
	private JLabel mIcon;
	private JTextArea mMessage;
	private JTextArea mInfo;
	private boolean mTitleVisible;
	/**
	 * Last value given to setTitle, kept while the title is hidden so that setTitleVisible(true)
	 * can restore it.
	 */
	private String mTitle;
	private Component mOptionalContent;
	
	/**
	 * Run directly, this shows a sample save-changes prompt with a checkbox as the optional
	 * content and three visible buttons.
	 */
	public static void main(final String[] args) { // for testing purposes
		BG_TAlertDialog dialog;
		
		dialog = new BG_TAlertDialog((JFrame)null);
		dialog.setMessage("Do you want to save the changes you made in the document \u201cUntitled\u201d?");
		dialog.setInfo("Your changes will be lost if you don't save them.");
		
		JCheckBox box = new JCheckBox("Do not ask again.");
		box.setBorder(BorderFactory.createEmptyBorder());
		
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(0, 0, 5, 0));
		panel.add(box, BorderLayout.NORTH);
		dialog.setOptionalContent(panel);
		
		dialog.getYesButton().setVisible(true);
		dialog.getYesButton().setText("Save...");
		dialog.getCancelButton().setVisible(true);
		dialog.getNoButton().setVisible(true);
		dialog.getNoButton().setText("Don't Save");
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
	
	public BG_TAlertDialog() {
		initialize();
	}
	
	public BG_TAlertDialog(final Window window) {
		super(window);
		initialize();
	}
	
	public void setMessage(final String message) {
	    
		mMessage.setText(message);
		// Null or empty text hides the row so it takes no space in the grid.
		mMessage.setVisible(message != null && message.length() > 0);
	}
	
	public void setInfo(final String info) {
		mInfo.setText(info);
		mInfo.setVisible(info != null && info.length() > 0);
	}
	
	public void setOptionalContent(final Component optionalContent) {
		// Only one optional component is held, so any previous one is taken out of the content
		// panel before the new one is placed.
		if (mOptionalContent != null) {
			((JPanel)getContent()).remove(mOptionalContent);
		}
		
		mOptionalContent = optionalContent;
		
		// A null argument just clears the slot.
		if (mOptionalContent != null) {
			GridBagConstraints constraints = new GridBagConstraints();
			// Row 2 of column 1 sits under the message and info rows and takes all spare space in
			// both directions.
			constraints.gridx = 1;
			constraints.gridy = 2;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.fill = GridBagConstraints.BOTH;
			// Negative insets pull a BG_IInsetable outward by its reported margin. For example, a
			// top margin of 4 gives an inset of -4, shifting the component 4 pixels up so that
			// margin does not add to the gap above it.
			if (mOptionalContent instanceof BG_IInsetable) {
			    Insets insetableMarginInsets = ((BG_IInsetable) mOptionalContent).getInsetableMarginInsets();
			    
	            if (insetableMarginInsets != null) {
	                constraints.insets = new Insets(-insetableMarginInsets.top, -insetableMarginInsets.left, -insetableMarginInsets.bottom, -insetableMarginInsets.right);
	            }
			}
			((JPanel)getContent()).add(mOptionalContent, constraints);
		}
	}
	
	public void setIcon(final Icon icon) {
		mIcon.setIcon(icon);
		mIcon.setVisible(icon != null);
	}
	
	public void setTitleVisible(final boolean titleVisible) {
		mTitleVisible = titleVisible;
		// Hiding sets the window title to an empty string but leaves mTitle unchanged.
		if (mTitleVisible) {
			super.setTitle(mTitle);
		} else {
			super.setTitle("");
		}
	}

	public boolean isTitleVisible() {
		return mTitleVisible;
	}

	@Override
	public void setTitle(final String title) {
		mTitle = title;
		// While hidden, the title is only stored, and the window keeps showing an empty title.
		if (mTitleVisible) {
			super.setTitle(title);
		}
	}
	
	@Override
	public String getTitle() {
		// Reports an empty title while hidden, matching what the window shows.
		return mTitleVisible ? mTitle : "";
	}
	
	public Component getOptionalContent() {
		return mOptionalContent;
	}

	@Override
	public void pack() {
		// The first pass gives the line-wrapped text areas their width, and the second applies the
		// heights that width produces.
		super.pack();
		super.pack();
	}

	//--- PRIVATE METHODS -----------------------------------------------------
	
	private void initialize() {
		setResizable(false);
		setModal(true);
		
		// On Mac OS X titles start hidden; elsewhere they show.
		if (BG_TSystem.MAC_OS_X) {
			mTitleVisible = false;
		} else {
			mTitleVisible = true;
		}
		
		// icon
		mIcon = new JLabel();
		
		if (BG_TSystem.MAC_OS_X) {
			mIcon.setBorder(new EmptyBorder(0, 9, 0, 19));
		} else {
			mIcon.setBorder(new EmptyBorder(0, 6, 0, 19));
		}
		mIcon.setVisible(false);
		
		// message (bold text on Mac OS X)
		mMessage = new JTextArea();
		mMessage.setOpaque(false);
		mMessage.setEditable(false);
		mMessage.setFocusable(false);
		mMessage.setLineWrap(true);
		mMessage.setWrapStyleWord(true);
		mMessage.setBorder(new EmptyBorder(0, 0, 8, 0));
		mMessage.setVisible(false);
		
		// On Mac OS X the message is bold and narrower at 26 columns; elsewhere it uses 42
		// columns, which sets its preferred width before wrapping.
		if (BG_TSystem.MAC_OS_X) {
			mMessage.setColumns(26);
			mMessage.setFont(mMessage.getFont().deriveFont(Font.BOLD));
		} else {
			mMessage.setColumns(42);
		}
		
		// info (small text)
		mInfo = new JTextArea();
		mInfo.setOpaque(false);
		mInfo.setEditable(false);
		mInfo.setFocusable(false);
		// Asks look-and-feels that honour this client property for the smaller control variant.
		mInfo.putClientProperty("JComponent.sizeVariant", "small");
		mInfo.setLineWrap(true);
		mInfo.setWrapStyleWord(true);
		mInfo.setBorder(new EmptyBorder(0, 0, 14, 0));
		mInfo.setVisible(false);
		
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		if (!BG_TSystem.MAC_OS_X) {
			panel.setBorder(new EmptyBorder(5, 0, 0, 0));
		}
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		// The icon spans the message, info and optional-content rows and stays in the top-left
		// corner.
		constraints.gridheight = 3;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		panel.add(mIcon, constraints);
		
		constraints.gridx = 1;
		constraints.gridheight = 1;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(mMessage, constraints);
		
		// Info goes in row 1 and reuses the message's column, weight and fill.
		constraints.gridy++;
		panel.add(mInfo, constraints);
		
		setContent(panel);
		// Defaults to the look-and-feel question icon; through setIcon this also makes the label
		// visible.
		setIcon(UIManager.getIcon("OptionPane.questionIcon"));
	}
}
