package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class BG_TInfoPane extends BG_TPageBox
{
	/***************************
	 * TYPES
	 ***************************/

	public static enum ComponentPlacementPolicy
	{
		/**
		 * Keeps preferred size of main component and places it leading (top-left).<br>
		 * Additional component width is fill horizontally by optional filler component that does not paint anything.
		 * Info text is placed under component and fill horizontally
		 */
		LEADING,
		/**
		 * Component is placed at top and info text under the component.
		 * Both are fill horizontally.
		 */
		FILL_HORIZONTAL,
		/**
		 * The component and the info text are fill horizontally and vertically.
		 * The component is placed at top.
		 */
		FILL_BOTH;
	}

	/***************************
	 * VARIABLES
	 ***************************/

	private JTextArea mInfo;
	private Component mComponent;
	private ComponentPlacementPolicy mComponentPlacementPolicy;
	private int mComponentInfoGap = 6;
	private int mInfoIndent = -1;

	/***************************
	 * CONSTRUCTORS
	 ***************************/

	public BG_TInfoPane(Component aComponent, String aInfo)
	{
		this(aComponent, aInfo, ComponentPlacementPolicy.FILL_HORIZONTAL);
	}

	public BG_TInfoPane(Component aComponent, String aInfo, ComponentPlacementPolicy aPolicy)
	{
		super();
		setOpaque(false);
		// The info area must exist before setComponent, because updateLayout adds it to the pane.
		mInfo = new BG_TInfoTextArea(aInfo);
		mComponent = null;
		mComponentPlacementPolicy = aPolicy;
		setComponent(aComponent);
		setInfo(aInfo);
	}

	/***************************
	 * OPERATIONS
	 ***************************/

	/**
	 * Sets the left indent of the info text.
	 * If set smaller than 0 no indent is used.
	 * 
	 * @param aInfoIndent
	 *            the left indent of the info text
	 */
	public void setInfoIndent(int aInfoIndent)
	{
		mInfoIndent = aInfoIndent;
		updateLayout();
	}

	public void setInfo(String aInfo)
	{
		mInfo.setText(aInfo);
		updateLayout();
	}

	public void setComponent(Component aComponent)
	{
		mComponent = aComponent;
		updateLayout();
	}

	@Override
	public void setEnabled(boolean aEnabled)
	{
		// Children are switched first, then the pane itself.
		Component[] children = getComponents();
		for (Component child : children)
		{
			child.setEnabled(aEnabled);
		}
		super.setEnabled(aEnabled);
	}

	/***************************
	 * HELPERS
	 ***************************/

	private void updateLayout()
	{
		// The pane is rebuilt from scratch on every setter call; removeAll keeps repeated calls
		// from stacking duplicate children.
		removeAll();
		Component usedComponent = mComponent;
		String componentConstraint = null;
		String infoConstraint = null;
		switch (mComponentPlacementPolicy)
		{
			case LEADING:
			{
				BG_TParameterBox pb = new BG_TParameterBox();
				pb.add(mComponent, "None");
				// The filler takes up the extra row width, so the main component keeps its
				// preferred width. It reports the main component's margin insets as its own.
				pb.add(new Filler(mComponent)); // Filler
				usedComponent = pb;
			}
				break;
			case FILL_HORIZONTAL:
			{
				BG_TParameterBox pb = new BG_TParameterBox();
				pb.add(mComponent, "Horizontal");
				usedComponent = pb;
			}
				break;
			// The component is added without a wrapping box, so the page box constraints alone
			// decide how it fills.
			case FILL_BOTH:
				// using page box fill policies
				componentConstraint = "Vertical";
				infoConstraint = "Horizontal";
				break;
			default:
				break;
		}

		// Both platforms subtract 3, so the default gap of 6 becomes 3 before any component insets
		// are taken off. The result may go negative.
		int leftIndent = mComponentInfoGap;
		if (BG_TSystem.MAC_OS_X)
		{
			leftIndent -= 3;
		}
		else
		{
			leftIndent -= 3;
		}
		if (mComponent instanceof BG_IInsetable)
		{
			Insets insets = ((BG_IInsetable) mComponent).getInsetableMarginInsets();
			if (insets != null)
				leftIndent -= insets.bottom;
		}
		setGap(leftIndent);
		// A negative indent is treated as 0.
		mInfo.setBorder(new EmptyBorder(0, mInfoIndent >= 0 ? mInfoIndent : 0, 0, 0));
		add(usedComponent, componentConstraint);
		add(mInfo, infoConstraint);
	}

	/***************************
	 * INNER CLASSES
	 ***************************/

	/**
	 * Does not paint anything.
	 */
	public static class Filler extends JComponent implements BG_IInsetable
	{
		private Component mInsetableDelegate;

		public Filler(Component aInsetableDelegate)
		{
			super();

			mInsetableDelegate = aInsetableDelegate;

			// Zero height with unbounded width lets the filler absorb horizontal space without
			// adding any height.
			setMinimumSize(new Dimension(0, 0));
			setPreferredSize(new Dimension(0, 0));
			setMaximumSize(new Dimension(Integer.MAX_VALUE, 0));
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			// do not paint anything
		}

		@Override
		public Insets getInsetableMarginInsets()
		{
			if (mInsetableDelegate instanceof BG_IInsetable)
				return ((BG_IInsetable) mInsetableDelegate).getInsetableMarginInsets();
			else
				return null;
		}
	}

}
