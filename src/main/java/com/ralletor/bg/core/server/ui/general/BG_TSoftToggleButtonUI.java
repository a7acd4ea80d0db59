/*
 * Toggle button UI that paints through a hidden JToggleButton inside a JToolBar, copying the
 * button's model state, text and icon on each paint. A selected button is drawn as an unselected
 * rollover delegate in blue, and an unselected one in the inactive text color.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class BG_TSoftToggleButtonUI extends BasicToggleButtonUI
{

	private JToggleButton mButtonDelegate;

	public BG_TSoftToggleButtonUI()
	{
		super();

		mButtonDelegate = new JToggleButton();

		// Place the delegate in a tool bar, so it is painted like a tool bar button
		JToolBar toolBar = new JToolBar();
		toolBar.add(mButtonDelegate);
	}



	@Override
	protected void installDefaults(AbstractButton b)
	{
		super.installDefaults(b);
		b.setFocusable(false);
		b.setOpaque(false);
		// The button borrows the delegate's border so its insets match the delegate that is
		// painted in its place.
		b.setBorder(mButtonDelegate.getBorder());
	}



	// Use the UI of a adequate button to paint such a button
	@Override
	public void paint(Graphics g, JComponent parent)
	{
		AbstractButton button = (AbstractButton)parent;

		mButtonDelegate.setBounds(button.getBounds());
		mButtonDelegate.getParent().setBounds(button.getBounds());

		ButtonModel model = button.getModel();

		mButtonDelegate.getModel().setArmed(model.isArmed());
		mButtonDelegate.getModel().setEnabled(model.isEnabled());
		mButtonDelegate.getModel().setPressed(model.isPressed());
		mButtonDelegate.getModel().setRollover(model.isRollover());
		mButtonDelegate.getModel().setSelected(model.isSelected());

		mButtonDelegate.setText(button.getText());
		mButtonDelegate.setIcon(button.getIcon());

		if (mButtonDelegate.getModel().isSelected()) {
			// Paint as rollover
			Color color = new Color (0x0066CC);
			mButtonDelegate.setForeground(color);
			// Selection is cleared on the delegate only; the button's own model keeps it, and the
			// next paint copies it again.
			mButtonDelegate.getModel().setSelected(false);
			mButtonDelegate.getModel().setRollover(true);
		}
		else {
			// Copied into a new Color so the foreground is a plain Color rather than a possible
			// UIResource, which defaults installation could replace.
			Color color = new Color (UIManager.getColor("textInactiveText").getRGB());
			mButtonDelegate.setForeground(color);
		}

		UIManager.getUI(mButtonDelegate).paint(g, mButtonDelegate);
	}

}
