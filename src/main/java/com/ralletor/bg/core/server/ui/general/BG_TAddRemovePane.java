/*
 * Lays out a caller-supplied component above a bottom bar. The bar holds add, remove, edit,
 * move-up and move-down buttons, a strip for extra action buttons, and an info text line that
 * stays hidden until text is set. All five standard buttons start hidden; callers fetch them
 * through the getters, attach actions and make them visible. On Mac OS X the buttons show
 * fixed-height icons and segmented client properties. There, any visibility change of a button, or
 * a change of this pane's "JButton.buttonType" property, reruns configureButtons to reassign
 * segment positions and borders. On other platforms the buttons carry translated captions and no
 * listeners are attached.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class BG_TAddRemovePane extends BG_TPageBox
{
	/**
	 * The main content placed above the bottom bar; null means only the bar is shown.
	 */
	private Component mComponent;
	/**
	 * The info text above the button row; setComponent re-adds it after the main component so it
	 * always stays last.
	 */
	private Component mBottomComponent;

	private JButton mAddButton;
	private JButton mRemoveButton;
	private JButton mEditButton;
	private JButton mMoveUpButton;
	private JButton mMoveDownButton;

	/**
	 * Assigned only on Mac OS X, where configureButtons sets its border; the other branch groups
	 * these three buttons in a local box.
	 */
	private JPanel mAddRemoveButtonContainer;
	private JPanel mUpDownButtonContainer;
	private JPanel mActionButtonContainer;

	/**
	 * Width of the strut that addActionButton puts between consecutive action components.
	 */
	private int mButtonGap = 5;

	private BG_TInfoTextArea mInfoTextArea;

	public BG_TAddRemovePane()
	{
		this(null);
	}

	public BG_TAddRemovePane(final Component component)
	{
		setOpaque(false);
		setGap(5);
		
		/* Buttons */
		if(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
			putClientProperty("JButton.buttonType", "segmentedGradient");
		else
			putClientProperty("JButton.buttonType", "segmented");

		// The button type must already be set on this pane here, because createButton copies it
		// onto each button.
		mAddButton = createButton();
		mRemoveButton = createButton();
		mEditButton = createButton();
		mMoveUpButton = createButton();
		mMoveDownButton = createButton();

		mActionButtonContainer = new BG_TParameterBox();
		mInfoTextArea = new BG_TInfoTextArea(null);
		mInfoTextArea.setVisible(false);

		// Both branches wrap the info text and the button row in a page box stored as
		// mBottomComponent; only the Mac branch uses icons, segmented borders and an initially
		// hidden move row.
		if(BG_TSystem.MAC_OS_X)
		{
			/* Icons instead of text */
			mAddButton.setIcon(createFixedHeightIcon(BG_TImageIcon.LoadImageFor("mac_plus")));
			mRemoveButton.setIcon(createFixedHeightIcon(BG_TImageIcon.LoadImageFor("mac_min")));
			mEditButton.setIcon(createFixedHeightIcon(BG_TImageIcon.LoadImageFor("mac_edit")));
			mMoveUpButton.setIcon(createFixedHeightIcon(BG_TImageIcon.LoadImageFor("mac_up")));
			mMoveDownButton.setIcon(createFixedHeightIcon(BG_TImageIcon.LoadImageFor("mac_down")));
			mInfoTextArea.setBorder(new EmptyBorder(0, 0, 5, 0));

			/* Layout */
			final String buttonType = (String) getClientProperty("JButton.buttonType");
			mUpDownButtonContainer = new BG_TLineBox();
			if("segmentedGradient".equals(buttonType))
				mUpDownButtonContainer.setBorder(BG_TBorderFactory.createSegmentedGradientBorder());
			mUpDownButtonContainer.add(mMoveUpButton);
			mUpDownButtonContainer.add(mMoveDownButton);
			// Stays hidden until configureButtons finds a visible move button.
			mUpDownButtonContainer.setVisible(false);

			mAddRemoveButtonContainer = new BG_TLineBox();
			if("segmentedGradient".equals(buttonType))
				mAddRemoveButtonContainer.setBorder(BG_TBorderFactory.createSegmentedGradientBorder());
			mAddRemoveButtonContainer.add(mAddButton);
			mAddRemoveButtonContainer.add(mRemoveButton);
			mAddRemoveButtonContainer.add(mEditButton);

			final BG_TLineBox bottom = new BG_TLineBox();

			bottom.add(mAddRemoveButtonContainer);
			bottom.add(Box.createHorizontalStrut(5));
			bottom.add(mUpDownButtonContainer);
			bottom.add(Box.createHorizontalGlue());
			bottom.add(mActionButtonContainer);

			final BG_TPageBox container = new BG_TPageBox();
			container.add(mInfoTextArea);
			container.add(bottom);
			mBottomComponent = container;
		}
		else
		{

			mAddButton.setText(Loc.translate("applications.caption.ADD"));
			mRemoveButton.setText(Loc.translate("applications.caption.REMOVE"));
			mEditButton.setText(Loc.translate("applications.caption.EDIT"));
			mMoveUpButton.setText(Loc.translate("applications.caption.MOVE_UP"));
			mMoveDownButton.setText(Loc.translate("applications.caption.MOVE_DOWN"));
			mInfoTextArea.setBorder(new EmptyBorder(0, 0, 5, 0));

			/* Layout */
			final BG_TParameterBox buttonBox = new BG_TParameterBox(5);
			buttonBox.add(mAddButton);
			buttonBox.add(mRemoveButton);
			buttonBox.add(mEditButton);

			mUpDownButtonContainer = new BG_TParameterBox(5);
			mUpDownButtonContainer.add(mMoveUpButton);
			mUpDownButtonContainer.add(mMoveDownButton);

			final BG_TParameterBox bottom = new BG_TParameterBox();
			bottom.add(buttonBox);
			bottom.add(Box.createHorizontalGlue());
			bottom.add(mUpDownButtonContainer);
			bottom.add(mActionButtonContainer);

			final BG_TPageBox container = new BG_TPageBox();
			container.add(mInfoTextArea);
			container.add(bottom);
			mBottomComponent = container;
		}
		
		// The bar is added before setComponent because a null component makes setComponent return
		// early (mComponent is still null), which would otherwise leave the pane empty.
		add(mBottomComponent, "Horizontal");
		
		setComponent(component);
		
		// Listeners are attached only on Mac OS X, so configureButtons runs only there; the client
		// property set earlier in the constructor changed before any listener existed and
		// triggered nothing.
		if(BG_TSystem.MAC_OS_X)
		{
			// One handler serves all five buttons: their show and hide overrides fire "visible",
			// so every setVisible call re-segments the row.
			VisibilityHandler visibilityHandler = new VisibilityHandler();
			mAddButton.addPropertyChangeListener(visibilityHandler);
			mRemoveButton.addPropertyChangeListener(visibilityHandler);
			mEditButton.addPropertyChangeListener(visibilityHandler);
			mMoveUpButton.addPropertyChangeListener(visibilityHandler);
			mMoveDownButton.addPropertyChangeListener(visibilityHandler);

			addPropertyChangeListener("JButton.buttonType", new PropertyChangeHandler());
		}
	}

	/**
	 * Rebuilds the children as component, then bottom bar; passing the current instance does
	 * nothing, and null leaves just the bar. validate lays out the new children at once.
	 */
	public void setComponent(final Component newComponent)
	{
		if(mComponent == newComponent)
			return;

		removeAll();
		if(newComponent != null)
			add(newComponent, "Vertical");
		add(mBottomComponent, "Horizontal");

		this.mComponent = newComponent;
		validate();
	}

	public JButton getAddButton()
	{
		return mAddButton;
	}

	public JButton getRemoveButton()
	{
		return mRemoveButton;
	}

	public JButton getEditButton()
	{
		return mEditButton;
	}

	public JButton getMoveUpButton()
	{
		return mMoveUpButton;
	}

	public JButton getMoveDownButton()
	{
		return mMoveDownButton;
	}

	/**
	 * Adds c to the right-hand action strip with a strut of mButtonGap before every component
	 * except the first; three calls give c1, strut, c2, strut, c3.
	 */
	public void addActionButton(Component c)
	{
		if(mActionButtonContainer.getComponentCount() > 0)
			mActionButtonContainer.add(Box.createHorizontalStrut(mButtonGap));
		mActionButtonContainer.add(c);
	}

	/**
	 * Null hides the area; any non-null text, even an empty string, shows it.
	 */
	public void setInfoText(String text)
	{
		mInfoTextArea.setText(text);
		mInfoTextArea.setVisible(text != null);
	}

	/**
	 * Each button starts hidden. On Mac it copies the pane's current button type, starts as a lone
	 * "only" segment and takes no focus.
	 */
	private JButton createButton()
	{
		final Button b = new Button();
		b.setVisible(false);
		b.putClientProperty("hideActionText", Boolean.TRUE);

		if(BG_TSystem.MAC_OS_X)
		{
			b.putClientProperty("JButton.buttonType", (String) getClientProperty("JButton.buttonType"));
			b.putClientProperty("JButton.segmentPosition", "only");
			b.setFocusable(false);
		}

		return b;
	}

	/**
	 * Reapplies the pane's button type to all five buttons and swaps the container borders to
	 * match. It then assigns segment positions among the visible buttons only.
	 */
	private void configureButtons()
	{
		final String buttonType = (String) getClientProperty("JButton.buttonType");
		
		mAddButton.putClientProperty("JButton.buttonType", buttonType);
		mRemoveButton.putClientProperty("JButton.buttonType", buttonType);
		mEditButton.putClientProperty("JButton.buttonType", buttonType);

		mMoveUpButton.putClientProperty("JButton.buttonType", buttonType);
		mMoveDownButton.putClientProperty("JButton.buttonType", buttonType);

		if("segmentedGradient".equals(buttonType))
		{
			mAddRemoveButtonContainer.setBorder(BG_TBorderFactory.createSegmentedGradientBorder());
			mUpDownButtonContainer.setBorder(BG_TBorderFactory.createSegmentedGradientBorder());
		}
		else
		{
			mAddRemoveButtonContainer.setBorder(null);
			mUpDownButtonContainer.setBorder(null);
		}

		final List<JButton> buttons = new ArrayList<JButton>(3);
		if(mAddButton.isVisible())
			buttons.add(mAddButton);
		if(mRemoveButton.isVisible())
			buttons.add(mRemoveButton);
		if(mEditButton.isVisible())
			buttons.add(mEditButton);

		if(buttons.size() > 0)
		{
			// With "segmentedGradient", the last visible button gets "only" and the rest "middle";
			// if add and edit are visible, add is "middle" and edit is "only".
			if("segmentedGradient".equals(buttonType))
			{
				buttons.get(buttons.size()-1).putClientProperty("JButton.segmentPosition", "only");
				for(int i=0; i < buttons.size()-1; i++)
					buttons.get(i).putClientProperty("JButton.segmentPosition", "middle");
			}
			else
			{
				// Otherwise one visible button is "only", two become first and last, and three
				// become first, middle, last.
				if(buttons.size() == 1)
				{
					buttons.get(0).putClientProperty("JButton.segmentPosition", "only");
				}
				else
				{
					buttons.get(0).putClientProperty("JButton.segmentPosition", "first");
					for(int i=1; i < buttons.size()-1; i++)
						buttons.get(i).putClientProperty("JButton.segmentPosition", "middle");
					buttons.get(buttons.size()-1).putClientProperty("JButton.segmentPosition", "last");
				}
			}
		}

		// The move buttons are treated as a pair. Under the gradient type, up is always "middle"
		// and down "only". Otherwise both visible gives first and last, and a single visible one
		// leaves both as "only". Once either is visible, the row container is shown.
		if(mMoveUpButton.isVisible() || mMoveDownButton.isVisible())
		{
			if("segmentedGradient".equals(buttonType))
			{
				mMoveUpButton.putClientProperty("JButton.segmentPosition", "middle");
				mMoveDownButton.putClientProperty("JButton.segmentPosition", "only");
			}
			else
			{
				if(mMoveUpButton.isVisible() && mMoveDownButton.isVisible())
				{
					mMoveUpButton.putClientProperty("JButton.segmentPosition", "first");
					mMoveDownButton.putClientProperty("JButton.segmentPosition", "last");
				}
				else
				{
					mMoveUpButton.putClientProperty("JButton.segmentPosition", "only");
					mMoveDownButton.putClientProperty("JButton.segmentPosition", "only");
				}
			}
			mUpDownButtonContainer.setVisible(true);
		}
	}

	/**
	 * Pads or crops an icon to 12 pixels tall, keeping its width and centring it at y = (12 -
	 * height) / 2. A 16-pixel icon is drawn at y = -2, losing two rows at top and bottom. An
	 * 8-pixel icon is drawn at y = 2. Icons already 12 tall are returned unchanged.
	 */
	private static Icon createFixedHeightIcon(ImageIcon source)
	{
		final int height = 12;
		if(source.getIconHeight() == height)
			return source;

		final BufferedImage img = new BufferedImage(source.getIconWidth(), height, BufferedImage.TYPE_4BYTE_ABGR);
		final Graphics2D g = img.createGraphics();
		final int y = (height-source.getIconHeight()) / 2;
		g.drawImage(source.getImage(), 0, y, null);
		g.dispose();
		return new ImageIcon(img);
	}

	private static class Button extends BG_TButton
	{
		public void setAction(Action action)
		{
			// super.setAction takes the icon and text from the Action, so both are saved and
			// restored to keep the icon or caption set in the constructor.
			final Icon icon = getIcon();
			final String text = getText();
			super.setAction(action);
			setIcon(icon);
			setText(text);
		}

		/**
		 * Component.setVisible goes through show and hide, so these overrides make setVisible fire
		 * the "visible" property change that VisibilityHandler listens for.
		 */
		public void show()
		{
			super.show();
			firePropertyChange("visible", false, true);
		}

		public void hide()
		{
			super.hide();
			firePropertyChange("visible", true, false);
		}

		/**
		 * On Mac OS X with the "segmented" type, all three sizes are 8 pixels narrower; a
		 * preferred width of 40 becomes 32.
		 */
		public Dimension getMinimumSize()
		{
			final Dimension size = super.getMinimumSize();
			if(BG_TSystem.MAC_OS_X && "segmented".equals((String) getClientProperty("JButton.buttonType")))
				size.width -= 8;
			return size;
		}

		public Dimension getPreferredSize()
		{
			final Dimension size = super.getPreferredSize();
			if(BG_TSystem.MAC_OS_X && "segmented".equals((String) getClientProperty("JButton.buttonType")))
				size.width -= 8;
			return size;
		}

		public Dimension getMaximumSize()
		{
			final Dimension size = super.getMaximumSize();
			if(BG_TSystem.MAC_OS_X && "segmented".equals((String) getClientProperty("JButton.buttonType")))
				size.width -= 8;
			return size;
		}
	}

	/**
	 * Reruns configureButtons when the pane's button type changes, so a caller can switch between
	 * "segmented" and "segmentedGradient" after construction.
	 */
	private class PropertyChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			if("JButton.buttonType".equals(e.getPropertyName()))
				configureButtons();
		}
	}

	private class VisibilityHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			if("visible".equals(e.getPropertyName()))
				configureButtons();
		}
	}
}
