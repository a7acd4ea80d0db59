/*
 * Holds one toolbar item, centred horizontally between two glue spacers. On macOS it adds a
 * caption label underneath. The label exists only on macOS, and EnabledStateHandler keeps it
 * enabled exactly when the current item is enabled. setItem moves that listener from the old item
 * to the new one and copies the item's tooltip onto the container.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class BG_TToolbarItemContainer extends JComponent
{
	private JLabel mLabel;
	private Component mItem;
	private JComponent mItemContainer;
	private EnabledStateHandler mEnabledStateHandler;

	public BG_TToolbarItemContainer()
	{
		super();

		mEnabledStateHandler = new EnabledStateHandler();
		setLayout(new BG_TPackedBorderLayout(true, false));
		mItemContainer = new JPanel();
		mItemContainer.setOpaque(false);
		mItemContainer.setLayout(new BoxLayout(mItemContainer, BoxLayout.LINE_AXIS));
		add(mItemContainer, BorderLayout.CENTER);

		// The label, its emphasized UI and its 11-point font are created only here, so mLabel
		// stays null on every other platform.
		if (BG_TSystem.MAC_OS_X)
		{
			mLabel = new JLabel();
			mLabel.setUI(new BG_TEmphasizedLabelUI());
			mLabel.setHorizontalAlignment(SwingConstants.CENTER);
			mLabel.setFont(UIManager.getFont("Button.font").deriveFont(11.0f));

			if ((BG_TSystem.SNOW_LEOPARD) || (BG_TSystem.LEOPARD) || (BG_TSystem.TIGER) || (BG_TSystem.LION) || (BG_TSystem.MOUNTAIN_LION) || (BG_TSystem.MAVERICKS))
			{
				setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			}
			else
			{
				// On macOS releases not named in the list, the top border is removed and the
				// vertical gap is set to -4 so the label tucks 4 pixels closer to the item.
				setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
				((BorderLayout) getLayout()).setVgap(-4);
			}

			add(mLabel, BorderLayout.SOUTH);
		}
	}

	public BG_TToolbarItemContainer(Component item)
	{
		this();

		setItem(item);
	}

	public void setItem(Component item)
	{
		if (mItem != null)
		{
			mItemContainer.remove(mItem);
			// Unhooked so that the previous item can no longer change the label's enabled state.
			mItem.removePropertyChangeListener("enabled", mEnabledStateHandler);
		}

		if (item instanceof JComponent) setToolTipText(((JComponent) item).getToolTipText());

		// The label starts with the new item's current enabled state, because the listener only
		// reports later changes.
		if (mLabel != null) mLabel.setEnabled(item.isEnabled());

		// Clears the old glue spacers as well, so that repeated calls do not pile up spacers.
		mItemContainer.removeAll();
		mItemContainer.add(Box.createHorizontalGlue());
		mItemContainer.add(item);
		mItemContainer.add(Box.createHorizontalGlue());
		item.addPropertyChangeListener("enabled", mEnabledStateHandler);

		mItem = item;
	}

	public void setText(String text)
	{
		// Only macOS has a label, so on other platforms the text is dropped.
		if (BG_TSystem.MAC_OS_X) mLabel.setText(text);
	}

	public void setTextVisible(Boolean visible)
	{
		if (mLabel != null) mLabel.setVisible(visible);

		if (BG_TSystem.MAC_OS_X)
		{
			// The listed releases keep their fixed 4-pixel border whether the label is shown or
			// not.
			if ((BG_TSystem.SNOW_LEOPARD) || (BG_TSystem.LEOPARD) || (BG_TSystem.TIGER) || (BG_TSystem.LION) || (BG_TSystem.MOUNTAIN_LION) || (BG_TSystem.MAVERICKS)) return;

			// Without a visible label, the bottom border shrinks from 4 pixels to 1.
			if (visible) setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
			else setBorder(BorderFactory.createEmptyBorder(0, 4, 1, 4));
		}
	}

	private class EnabledStateHandler implements PropertyChangeListener
	{
		@Override public void propertyChange(PropertyChangeEvent e)
		{
			if ((e.getPropertyName().equals("enabled")) && (mLabel != null)) mLabel.setEnabled((Boolean) e.getNewValue());
		}
	}
}
