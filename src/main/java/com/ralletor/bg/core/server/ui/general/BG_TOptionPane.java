/*
 * Builds a dialog button bar: a help button, then a row holding a container for caller-added
 * action components and an optional throbber, horizontal glue, and the standard option buttons.
 * All six option buttons and the help button start hidden, and the option buttons get localized
 * captions. Callers fetch them through the getters to show them and attach listeners. Button gap
 * and minimum width depend on the platform, and the option buttons are ordered differently on Mac
 * OS X.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBoxLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A selectable set of buttons with actions such as 'yes', 'no', 'cancel' etc.
 * Typical applications make use of it in dialogs.
 */
public class BG_TOptionPane extends BG_TLineBox
{
	public static enum Option
	{
		YES,
		NO,
		CANCEL,
		APPLY,
		YES_TO_ALL,
		NO_TO_ALL
	}
	
	private JButton mYesButton;
	private JButton mNoButton;
	private JButton mCancelButton;
	private JButton mApplyButton;
	private JButton mYesToAllButton;
	private JButton mNoToAllButton;
	private JButton mHelpButton;
	
	/**
	 * Created lazily by getThrobber and null until then, which addActionButton and dispose both
	 * check.
	 */
	private BG_TThrobber mThrobber;
	
	/**
	 * Holds components from addActionButton at the left of the row, with the throbber kept last
	 * once it exists.
	 */
	private BG_TLineBox mActionButtonContainer;

	/**
	 * Horizontal spacing between buttons, shared by both button containers and by this pane's own
	 * layout.
	 */
	private int mButtonGap;
	/**
	 * Lower bound for each option button's preferred width, read by OptionButton.getPreferredSize.
	 */
	private int mMinimumButtonWidth;
	
	public BG_TOptionPane()
	{
		if (BG_TSystem.MAC_OS_X)
		{
			// These older Mac OS X releases use a wider gap and a narrower minimum width than
			// later ones.
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD)
			{
				mButtonGap = 17;
				mMinimumButtonWidth = 80;
			}
			else
			{
				mButtonGap = 12;
				mMinimumButtonWidth = 96;
			}
			// The button's side margin insets are subtracted from the gap; for example, a gap of
			// 17 with left and right insets of 3 becomes 11.
			Insets insets = (new BG_TButton()).getInsetableMarginInsets();
			if (insets != null)
			{ 				
				mButtonGap -= insets.left + insets.right;
			}
		}
		else
		{
			// Elsewhere the values are converted with BG_TSwingUtilities.toPixels instead of being
			// used as fixed pixel counts.
			mButtonGap = BG_TSwingUtilities.toPixels(5);
			mMinimumButtonWidth = BG_TSwingUtilities.toPixels(75);
		}
		
		mYesButton       = new OptionButton(Option.YES);
		mNoButton        = new OptionButton(Option.NO);
		mCancelButton    = new OptionButton(Option.CANCEL);
		mApplyButton     = new OptionButton(Option.APPLY);
		mYesToAllButton  = new OptionButton(Option.YES_TO_ALL);
		mNoToAllButton   = new OptionButton(Option.NO_TO_ALL);
		mHelpButton      = new BG_THelpButton();

		mHelpButton.setVisible(false);
		
		mActionButtonContainer = new BG_TLineBox(mButtonGap);

		JPanel panel = new BG_TLineBox(mButtonGap);
			
		// On Mac OS X the YES button goes rightmost and NO leftmost; other platforms put YES
		// first.
		if (BG_TSystem.MAC_OS_X)
		{
			panel.add(mNoButton);
			panel.add(mNoToAllButton);
			panel.add(mYesToAllButton);
			panel.add(mApplyButton);
			panel.add(mCancelButton);
			panel.add(mYesButton);
		}
		else
		{
			panel.add(mYesButton);
			panel.add(mYesToAllButton);
			panel.add(mNoButton);
			panel.add(mNoToAllButton);
			panel.add(mCancelButton);
			panel.add(mApplyButton);
		}
		
		// Action components sit at the left and option buttons at the right, with horizontal glue
		// between them.
		BG_TLineBox lineBox = new BG_TLineBox();
		lineBox.add(mActionButtonContainer, "None");
		lineBox.add(Box.createHorizontalGlue(), "Horizontal");
		lineBox.add(panel, "None");
		
		setLayout(new BG_TLineBoxLayout(mButtonGap));
		
		// The help button comes first, to the left of the whole row.
		add(mHelpButton);
		add(lineBox, "Horizontal");
	}
	
	public JButton getYesButton()
	{
		return mYesButton;
	}

	public JButton getNoButton()
	{
		return mNoButton;
	}

	public JButton getCancelButton()
	{
		return mCancelButton;
	}

	public JButton getApplyButton()
	{
		return mApplyButton;
	}

	public JButton getYesToAllButton()
	{
		return mYesToAllButton;
	}

	public JButton getNoToAllButton()
	{
		return mNoToAllButton;
	}

	public JButton getHelpButton()
	{
		return mHelpButton;
	}

	/**
	 * The first call creates the throbber hidden and appends it to the action container; later
	 * calls return the same instance.
	 */
	public BG_TThrobber getThrobber()
	{
		if (null == mThrobber)
		{
			mThrobber = new BG_TThrobber();
			mThrobber.setVisible(false);
			if (BG_TSystem.MAC_OS_X)
			{
				mThrobber.setBorder(new EmptyBorder(0, 3, 0, 0));
			}
			mActionButtonContainer.add(mThrobber);
		}
		return mThrobber;
	}
	
	public void addActionButton(Component component)
	{
		// Insert before the throbber, which stays the last component
		int index = mActionButtonContainer.getComponentCount();
		// For example, with two action components plus the throbber, the count is 3 and the new
		// component goes at index 2, just before the throbber.
		if (null != mThrobber)
		{
			--index;
		}
		mActionButtonContainer.add(component, null, index);
	}

	/**
	 * Only the throbber needs releasing, and only if getThrobber ever created it.
	 */
	public void dispose()
	{
		if (null != mThrobber)
		{
			mThrobber.dispose();
		}
	}
	
	private class OptionButton extends BG_TButton
	{
		public OptionButton(Option option)
		{
			setVisible(false);
			switch (option)
			{
				case YES:
					setText(Loc.translate("applications.caption.OK"));
					break;
				case NO:
					setText(Loc.translate("applications.caption.NO"));
					break;
				case CANCEL:
					setText(Loc.translate("applications.caption.CANCEL"));
					break;
				case APPLY:
					setText(Loc.translate("applications.caption.APPLY"));
					break;
				case YES_TO_ALL:
					setText(Loc.translate("applications.caption.YESTOALL"));
					break;
				case NO_TO_ALL:
					setText(Loc.translate("applications.caption.NOTOALL"));	
					break;
			}
		}
		
		/**
		 * Minimum equals preferred, so layouts cannot shrink a button below its text width or
		 * mMinimumButtonWidth.
		 */
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}

	    public Dimension getPreferredSize()
	    {
	    	Dimension dimension = super.getPreferredSize();
	    	// For example, a natural width of 60 with a minimum of 80 yields 80, while a natural
	    	// width of 110 stays 110.
	    	dimension.width = Math.max(mMinimumButtonWidth, dimension.width);
	    	return dimension;
	    }

    	public Dimension getMaximumSize()
	    {
	    	Dimension dimension = super.getMaximumSize();
	    	// An unbounded width lets a layout stretch the button horizontally; the height keeps
	    	// the superclass maximum.
	    	dimension.width = Integer.MAX_VALUE;
	    	return dimension;
	    }
	}
}
