/*
 * Button UI that mirrors a button's state onto a hidden JButton held in a JToolBar and lets the
 * look and feel paint that delegate instead. Before each paint it copies bounds, model flags, text
 * and icon to the delegate. getPreferredSize computes a compact size for the small size variant
 * only.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;

public class BG_TSoftButtonUI extends BasicButtonUI {

	private JButton mButtonDelegate;


	public BG_TSoftButtonUI() {
		super();

		mButtonDelegate = new JButton();

		// Place the delegate in a tool bar, so it is painted like a tool bar button
		JToolBar toolBar = new JToolBar();
		toolBar.add(mButtonDelegate);
	}



	@Override
	protected void installDefaults(AbstractButton b)
	{
		super.installDefaults(b);
		// Non-opaque, so the basic update step does not fill a background and only what the
		// delegate paints is visible.
		b.setOpaque(false);
	}



	// Use the UI of a adequate button to paint such a button
	@Override
	public void paint(Graphics g, JComponent parent)
	{
		AbstractButton button = (AbstractButton)parent;

		mButtonDelegate.setBounds(button.getBounds());
		// The tool bar parent gets the same bounds, so the delegate is laid out at the button's
		// size.
		mButtonDelegate.getParent().setBounds(button.getBounds());

		ButtonModel model = button.getModel();

		mButtonDelegate.getModel().setArmed(model.isArmed());
		mButtonDelegate.getModel().setEnabled(model.isEnabled());
		mButtonDelegate.getModel().setPressed(model.isPressed());
		mButtonDelegate.getModel().setSelected(model.isSelected());

		mButtonDelegate.setText(button.getText());
		mButtonDelegate.setIcon(button.getIcon());
		// Rollover is always on, so the delegate is painted in its hover appearance wherever the
		// mouse is.
		mButtonDelegate.getModel().setRollover(true);

		// UIManager.getUI builds a UI for the delegate from the current look and feel, and that UI
		// paints into the button's Graphics.
		UIManager.getUI(mButtonDelegate).paint(g, mButtonDelegate);
	}



	@Override
	public Dimension getPreferredSize(JComponent c)
	{
		AbstractButton button      = (AbstractButton)c;
		Object        sizeVariant = c.getClientProperty("JComponent.sizeVariant");

		if ("small".equals(sizeVariant)) {
			int width     = 0;
			int height    = 0;

			// Apply icon constraints
			if (button.getIcon() != null) {
				width  = button.getIcon().getIconWidth();
				height = button.getIcon().getIconHeight();
			}

			// Apply text constraints
			FontMetrics fontMetrics = c.getFontMetrics(c.getFont());

			if (button.getText() == null || button.getText().isEmpty()) {
				// Add nothing
			}
			else {
				// Example: a 16x16 icon, text 40 pixels wide, a gap of 4 and a font height of 15
				// give 60 by 16, which is returned as 68 by 18 after the offsets.
				width += fontMetrics.stringWidth(button.getText());

				if (button.getIcon() != null) {
					width += button.getIconTextGap();
				}
			}

			// Calculate largest icon and text height
			height = Math.max(height, fontMetrics.getHeight());

			// With no icon and empty text the width stays 0, so the regular preferred size is
			// used.
			if (width <= 0 || height <= 0) {
				return super.getPreferredSize(c);
			}

			// Add sizeVariant offset
			height += 2;

			if (button.getText() == null || button.getText().isEmpty()) {
				return new Dimension(width, height);
			}
			else {
				return new Dimension(width + 8, height);
			}
		}

		return super.getPreferredSize(c);
	}

}
