/*
 * Builds a modal, non-resizable alert dialog with an icon column on the left. To its right are a
 * wrapped message, a smaller info line and an optional caller-supplied component, each hidden
 * until given content. The dialog starts with the look and feel's question icon. The title is kept
 * apart from the window title and reaches the window only while title visibility is on, which
 * defaults to off on Mac OS X.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class BG_TAlertDialog extends BG_TOptionDialog
{
	private JLabel mIcon;
	private JTextArea mMessage;
	private JTextArea mInfo;

	/**
	 * The requested title is kept in mTitle even while hidden, so turning visibility on later
	 * shows it.
	 */
	private boolean mTitleVisible;
	private String mTitle;

	private JPanel mIconContainer;
	private JPanel mOptionalContentContainer;

	private Component mOptionalContent;

	private BG_TLineBox mContent;
	/**
	 * Gap between the icon column and the text column before setOptionalContent adjusts it.
	 */
	private int mIconTextGap;

	/**
	 * Sample save prompt that fills the message, info, optional content and three buttons.
	 */
	public static void main(String[] args)
	{
		BG_TAlertDialog dialog = new BG_TAlertDialog((JFrame) null);
		dialog.setMessage("Do you want to save the changes you made in the document \u201cUntitled\u201d?");
		dialog.setInfo("Your changes will be lost if you don't save them.");
		BG_TCheckBox cb = new BG_TCheckBox("Do not ask again");
		BG_TLineBox container = new BG_TLineBox();
		container.setBorder(new EmptyBorder(0, 0, 5, 0));
		container.add(cb);
		dialog.setOptionalContent(container);
		dialog.getYesButton().setVisible(true);
		dialog.getYesButton().setText("Save...");
		dialog.getCancelButton().setVisible(true);
		dialog.getNoButton().setVisible(true);
		dialog.getNoButton().setText("Don't Save");
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	public BG_TAlertDialog()
	{
		super();
		initialize();
	}

	public BG_TAlertDialog(Window owner)
	{
		super(owner);
		initialize();
	}

	/**
	 * The column count sets the preferred width at which the message wraps.
	 */
	public void setMessageColumns(int columns)
	{
		mMessage.setColumns(columns);
	}

	/**
	 * Null or empty text hides the message, so its bottom padding takes no space either.
	 */
	public void setMessage(String message)
	{
		mMessage.setText(message);
		mMessage.setVisible(message != null && message.length() > 0);
	}

	public void setInfo(String info)
	{
		mInfo.setText(info);
		mInfo.setVisible(info != null && info.length() > 0);
	}

	/**
	 * Replaces the previous content and recomputes the icon-to-text gap. For a BG_IInsetable with
	 * margin insets, the gap shrinks by their left inset; a gap of 19 and a left inset of 4 give
	 * 15. Any other component, or null, restores the full gap.
	 */
	public void setOptionalContent(Component component)
	{
		if(mOptionalContent != null)
		{
			mOptionalContentContainer.remove(mOptionalContent);
			repaint();
		}
		mOptionalContent = component;
		if(mOptionalContent != null)
			mOptionalContentContainer.add(mOptionalContent, "Both");

		Insets i = null;
		if(mOptionalContent instanceof BG_IInsetable)
			i = ((BG_IInsetable) mOptionalContent).getInsetableMarginInsets();
		if(i != null)
			mContent.setGap(mIconTextGap - i.left);
		else
			mContent.setGap(mIconTextGap);

		mOptionalContentContainer.setVisible(component != null);
	}

	public void setIcon(Icon icon)
	{
		mIcon.setIcon(icon);
		mIconContainer.setVisible(icon != null);
	}

	/**
	 * Turning visibility off blanks the window title but keeps mTitle; turning it on pushes
	 * mTitle, which is null if setTitle was never called.
	 */
	public void setTitleVisible(boolean visible)
	{
		mTitleVisible = visible;
		if(mTitleVisible)
			super.setTitle(mTitle);
		else
			super.setTitle("");
	}

	public boolean isTitleVisible()
	{
		return mTitleVisible;
	}

	/**
	 * Always stores the title but forwards it to the window only while titles are visible.
	 */
	public void setTitle(String title)
	{
		mTitle = title;
		if(mTitleVisible)
			super.setTitle(mTitle);
	}

	/**
	 * Reports the empty string while the title is hidden, matching what the window shows.
	 */
	public String getTitle()
	{
		if(mTitleVisible)
			return mTitle;
		else
			return "";
	}

	public Component getOptionalContent()
	{
		return mOptionalContent;
	}

	/**
	 * Runs after the superclass is built in both constructors. The final setIcon call is what
	 * first makes the icon column visible, provided the look and feel supplies a question icon.
	 */
	private void initialize()
	{
		setResizable(false);
		setHeightForWidth(true);
		setModal(true);

		if(BG_TSystem.MAC_OS_X)
			mTitleVisible = false;
		else
			mTitleVisible = true;

		mIconTextGap = BG_TSwingUtilities.toPixels(19);

		mIcon = new JLabel();
		if(BG_TSystem.MAC_OS_X)
			mIcon.setBorder(new EmptyBorder(0, 9, 0, 0));
		else
			mIcon.setBorder(new EmptyBorder(0, BG_TSwingUtilities.toPixels(6), 0, 0));

		mIconContainer = new BG_TPageBox();
		mIconContainer.add(mIcon, "None");
		mIconContainer.setVisible(false);

		mMessage = new BG_TTextArea();
		mMessage.setOpaque(false);
		mMessage.setEditable(false);
		mMessage.setFocusable(false);
		mMessage.setLineWrap(true);
		mMessage.setWrapStyleWord(true);
		mMessage.setBorder(new EmptyBorder(0, 0, BG_TSwingUtilities.toPixels(8), 0));
		mMessage.setVisible(false);
		if(BG_TSystem.MAC_OS_X)
		{
			// On Mac the message uses fewer columns and a bold font; other platforms get 42 plain
			// columns.
			mMessage.setColumns(26);
			mMessage.setFont(mMessage.getFont().deriveFont(Font.BOLD));
		}
		else
		{
			mMessage.setColumns(42);
		}

		mInfo = new BG_TTextArea();
		mInfo.setOpaque(false);
		mInfo.setEditable(false);
		mInfo.setFocusable(false);
		mInfo.putClientProperty("JComponent.sizeVariant", "small");
		mInfo.setLineWrap(true);
		mInfo.setWrapStyleWord(true);
		mInfo.setBorder(new EmptyBorder(0, 0, BG_TSwingUtilities.toPixels(14), 0));
		mInfo.setVisible(false);

		mOptionalContentContainer = new BG_TPageBox();
		mOptionalContentContainer.setVisible(false);

		BG_TPageBox textContainer = new BG_TPageBox();
		textContainer.add(mMessage, "Horizontal");
		textContainer.add(mInfo, "Horizontal");
		textContainer.add(mOptionalContentContainer, "Both");

		// The content row starts with mIconTextGap between icon and text; setOptionalContent later
		// changes that gap.
		mContent = new BG_TLineBox(mIconTextGap);
		if(!BG_TSystem.MAC_OS_X)
			mContent.setBorder(new EmptyBorder(BG_TSwingUtilities.toPixels(5), 0, 0, 0));
		mContent.add(mIconContainer, "Vertical");
		mContent.add(textContainer, "Both");
		setContent(mContent);

		setIcon(UIManager.getIcon("OptionPane.questionIcon"));
	}
}
