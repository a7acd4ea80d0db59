/*
 * Supplies a split pane look whose divider is a toolbar-like strip. The components passed to the
 * constructor are laid out left to right in it, with a gripper on the right that shows the
 * vertical resize cursor. createDefaultDivider builds the strip, and the divider thickness is set
 * to the strip's preferred height. The background is a gradient whose colors are chosen once, when
 * the class loads, from the operating system flags in BG_TSystem.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

// Handle multiple items in the divider of a splitter
public class BG_TContainerSplitPaneUI extends BG_TDefaultSplitPaneUI {
	/**
	 * Each element is added to the divider as a Component; any other type fails with
	 * ClassCastException when the divider is built.
	 */
	private Object[] mDividerItems;

	private static Color GRIPPER_LINE_COLOR;
	private static Color GRADIENT_LINE_COLOR;
	private static Color GRADIENT_TOP_COLOR;
	private static Color GRADIENT_BOTTOM_COLOR;

	static {
		// One palette for the listed Mac OS X releases, a lighter one for all other systems; the
		// gripper color is the same in both.
		if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {

			GRIPPER_LINE_COLOR = new Color(0x80, 0x80, 0x80);
			GRADIENT_LINE_COLOR = new Color(0xa5, 0xa5, 0xa5);
			GRADIENT_TOP_COLOR = new Color(0xe8, 0xe8, 0xe8);
			GRADIENT_BOTTOM_COLOR = new Color(0xd1, 0xd1, 0xd1);

		} else {

			GRIPPER_LINE_COLOR = new Color(0x80, 0x80, 0x80);
			GRADIENT_LINE_COLOR = new Color(0xc6, 0xc6, 0xc6);
			GRADIENT_TOP_COLOR = new Color(0xf4, 0xf4, 0xf4);
			GRADIENT_BOTTOM_COLOR = new Color(0xe3, 0xe3, 0xe3);
		}
	}

	public BG_TContainerSplitPaneUI(Object[] dividerItems) {
		mDividerItems = dividerItems;
	}

	@SuppressWarnings("serial")
	public BasicSplitPaneDivider createDefaultDivider() {
		return new SplitPaneDivider(this);
	}

	@SuppressWarnings("serial")
	private class SplitPaneDivider extends BasicSplitPaneDivider {
		public SplitPaneDivider(BasicSplitPaneUI ui) {
			super(ui);
			setLayout(new BorderLayout());
			// Use no cursor of its own for the divider; the gripper shows the resize cursor.
			setCursor(null);
			DividerContainer dc = new DividerContainer();
			add(dc, BorderLayout.CENTER);
			// The divider thickness follows the strip's preferred height, so the items and the
			// one-pixel top and bottom lines fit exactly.
			ui.getSplitPane().setDividerSize(dc.getPreferredSize().height);
		}
	}

	@SuppressWarnings("serial")
	private class DividerContainer extends JComponent {
		private Paint mGradient;

		public DividerContainer() {
			setOpaque(false);
			setBorder(new MatteBorder(1, 0, 1, 0, GRADIENT_LINE_COLOR));

			JPanel cp = new JPanel();
			cp.setLayout(new BoxLayout(cp, BoxLayout.LINE_AXIS));
			cp.setOpaque(false);
			cp.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
			for (Object item : mDividerItems) {
				cp.add((Component)item);
			}
			setLayout(new BorderLayout());
			add(cp, BorderLayout.CENTER);
			add(new Gripper(), BorderLayout.EAST);
			// Computed once from the preferred height minus the two border lines; GradientPaint is
			// acyclic, so a taller divider keeps the bottom color below that point.
			mGradient = new GradientPaint(0f, 0f, GRADIENT_TOP_COLOR, 0f, getPreferredSize().height - 2,
			                                     GRADIENT_BOTTOM_COLOR);
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();

			if (BG_TSystem.MAC_OS_X) {
				g2.setPaint(mGradient);
				g2.fillRect(0, 0, getWidth(), getHeight());
			} else {
				// Draw basic background
				int width = getWidth();
				int height = getHeight();
				// Elsewhere the upper and lower halves use the theme's toolbar gradients, sized
				// for the current height.
				g2.setPaint(BG_TTheme.createToolbarTopGradient(height));
				g2.fillRect(0, 0, width, height / 2);
				g2.setPaint(BG_TTheme.createToolbarBottomGradient(height));
				g2.fillRect(0, height / 2, width, height);
			}

			g2.dispose();
			super.paintComponent(g);
		}

	}

	@SuppressWarnings("serial")
	private class Gripper extends JComponent {
		public Gripper() {
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
			setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
			// Seven pixels tall, just enough for the three grip lines.
			setPreferredSize(new Dimension(16, 7));
			setMaximumSize(new Dimension(16, Integer.MAX_VALUE));
		}

		@Override
		public void paintComponent(Graphics g) {
			Graphics g2 = g.create();

			Insets insets = getInsets();

			// Draw grip lines
			g2.setColor(GRIPPER_LINE_COLOR);
			// Centers three lines three pixels apart. Example: height 21 gives y3 = 7, y2 = 10 and
			// y1 = 13, spanning rows 7 to 13.
			final int y3 = (getHeight() - 7) / 2;
			final int y2 = y3 + 3;
			final int y1 = y2 + 3;
			g2.drawLine(insets.left, y3, getWidth() - insets.right, y3);
			g2.drawLine(insets.left, y2, getWidth() - insets.right, y2);
			g2.drawLine(insets.left, y1, getWidth() - insets.right, y1);
			g2.dispose();
			super.paintComponent(g);
		}
	};
}
