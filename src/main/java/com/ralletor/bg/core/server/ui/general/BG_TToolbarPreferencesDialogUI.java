/*
 * Builds a preferences window in which each tab is a toggle button in a top toolbar paired with a
 * component in the centre panel. mButtons and mComponents are parallel lists kept at the same
 * index. Only the component at mVisibleIndex is visible. The ButtonGroup allows just one button to
 * be selected, and ActionHandler moves visibility to match the selection.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

class BG_TToolbarPreferencesDialogUI implements BG_TPreferencesDialogUI
{
	private JToolBar mToolbar;
	private JPanel mContainer;
	private ButtonGroup mButtonGroup;
	private ArrayList<JToggleButton> mButtons;
	private ArrayList<Component> mComponents;
	/**
	 * Stays at -1 until the first tab is added.
	 */
	private int mVisibleIndex = -1;

	public BG_TToolbarPreferencesDialogUI(JFrame window)
	{
		mButtons = new ArrayList<>();
		mComponents = new ArrayList<>();
		mButtonGroup = new ButtonGroup();
		mToolbar = new BG_TToolbar();
		mToolbar.setLayout(new BG_TToolbarLayout(mToolbar));
		mToolbar.add(Box.createHorizontalStrut(5));
		mContainer = new JPanel();
		mContainer.setOpaque(true);
		mContainer.setBackground(new Color(window.getBackground().getRGB()));
		window.setLayout(new BorderLayout());
		window.add(new BG_TToolbarContainer(window, mToolbar), BorderLayout.NORTH);
		window.add(mContainer, BorderLayout.CENTER);
	}

	@Override public void addTab(String label, Icon icon, Component component)
	{
		JToggleButton button = new JToggleButton(label, icon);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setIconTextGap(0);
		button.setFocusable(false);
		button.setFont(UIManager.getFont("Button.font").deriveFont(11.0f));
		mToolbar.add(button);
		mButtonGroup.add(button);
		mButtons.add(button);

		if (component != null)
		{
			// Each page starts hidden; only the selected tab's page is made visible.
			component.setVisible(false);
			mContainer.add(component, BorderLayout.CENTER);
		}

		// A null is stored here too, so that indices still match the button list.
		mComponents.add(component);

		// The first tab added is selected and shown at once, giving the dialog a visible page from
		// the start.
		if (mButtonGroup.getButtonCount() == 1)
		{
			button.setSelected(true);

			if (component != null) component.setVisible(true);

			mVisibleIndex = 0;
		}

		button.addActionListener(new ActionHandler());
	}

	private class ActionHandler implements ActionListener
	{
		@Override public void actionPerformed(ActionEvent e)
		{
			JToggleButton button = (JToggleButton) e.getSource();

			// Ignores events in which the button ended up not selected.
			if (!button.isSelected()) return;

			int selectedIndex = mButtons.indexOf(button);

			// Clicking the tab that is already shown changes nothing.
			if (selectedIndex == mVisibleIndex) return;

			if (mVisibleIndex >= 0)
			{
				Component component = mComponents.get(mVisibleIndex);

				if (component != null) component.setVisible(false);
			}

			Component component = mComponents.get(selectedIndex);

			if (component != null) component.setVisible(true);

			mVisibleIndex = selectedIndex;
		}
	}
}
